package mivevan;

/**
 * The main menu of state 3. GameCanvas builds its items and its ScrollMenu.
 */
public final class MenuScreen
{
   GameCanvas canvas;
   ScrollMenu menu;
   int itemCount;
   String[] menuItems;
   // true while a touch holds an item down
   boolean itemPressed;

   public MenuScreen(GameCanvas canvas)
   {
      this.canvas = canvas;
   }

   public final void handleKey(int key)
   {
      switch (key)
      {
         // -1 and -2 are up and down in Resources.keyCodes.
         case -1:
         case -2:
            menu.moveSelection(key);
            break;
         // Fire and the left soft key both pick the item. A key pick also ends any touch
         // highlight.
         case -5:
         case -6:
            itemPressed = false;
            pick(menu.getSelected());
            break;
         case -7:
            openText("Exit", 4);
            break;
         default:
            break;
      }
   }

   private void pick(int item)
   {
      switch (item)
      {
         case 0:
            // the grid opens on the first level that is still to be completed
            canvas.puzzleScreen.reset();
            // highestLevel counts completed levels, so as an index it is the next level to play.
            // After all 10 it is 10, and PuzzleScreen.begin clamps it to 9.
            canvas.puzzleScreen.selectedLevel = canvas.progress.highestLevel;
            canvas.state = 8;
            break;
         case 1:
            openText("Help", 5);
            break;
         case 2:
            openText("About", 6);
            break;
         case 3:
            // The item's label names what choosing it again will do.
            canvas.world.soundOn = !canvas.world.soundOn;
            if (canvas.world.soundOn)
            {
               // the frame loop starts the music again
               menuItems[3] = "Sound Off";
            }
            else
            {
               menuItems[3] = "Sound On";
               // sound_play returns early once soundOn is false, so it would not stop the clip
               // itself.
               canvas.world.sound_stop();
            }
            break;
         default:
            break;
      }
   }

   private void openText(String label, int state)
   {
      // reset comes first, so the new screen opens on its first line and its text is wrapped
      // again.
      canvas.optionScreen.reset();
      canvas.optionScreen.label = label;
      canvas.state = state;
   }
}
