/*
 * Exercises the title flow and the main menu through the emulator. Each test reaches the menu by
 * answering the sound question. It then sends shared key codes (-1 up, -2 down, -5 fire, and -6
 * and -7, which the key mapper passes unchanged) or pointer events, and checks the canvas state,
 * the menu selection and the labels. The states seen here are 1 for the sound question, 2 just
 * after it is answered, 3 for the menu, 4 for the exit question, 5 for Help and 6 for About.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MenuTest
{
   /** Answers the sound question with the given key and waits for the menu. */
   static GameCanvas answerSound(int key)
   {
      // The state and the option screen are forced back to the sound question, so the helper works
      // whatever screen an earlier test left behind.
      final GameCanvas canvas = Emulator.game();
      Emulator.onLoop(canvas, () ->
      {
         canvas.state = 1;
         canvas.optionScreen.reset();
         canvas.optionScreen.label = "Enable Sound";
      });
      // The answer moves the canvas to state 2 at once; the menu (state 3) only comes later, hence
      // the wait of up to 5000 ms.
      Emulator.key(canvas, key);
      assertEquals(2, canvas.state);
      Emulator.waitFor(() -> canvas.state == 3, 5000);
      return canvas;
   }

   @Test
   public void yesAndNoEachReachTheMenuWithTheMatchingSoundLabel()
   {
      // Fire answers yes, and the sound item then offers the opposite of the current setting, so
      // it reads Sound Off.
      GameCanvas canvas = answerSound(-5);
      assertTrue(canvas.world.soundOn);
      assertEquals("Sound Off", canvas.menuScreen.menuItems[3]);
      canvas = answerSound(-7);
      assertFalse(canvas.world.soundOn);
      assertEquals("Sound On", canvas.menuScreen.menuItems[3]);
      assertEquals("Play", canvas.menuScreen.menuItems[0]);
   }

   @Test
   public void helpAndAboutShowTheirTextScrollAndGoBack()
   {
      GameCanvas canvas = answerSound(-7);
      // Down moves from Play to item 1, and fire opens it as Help.
      Emulator.key(canvas, -2);
      Emulator.key(canvas, -5);
      assertEquals(5, canvas.state);
      assertEquals("Help", canvas.optionScreen.label);
      // Two downs scroll the text to firstLine 2, and one up takes it back to 1.
      Emulator.key(canvas, -2);
      Emulator.key(canvas, -2);
      assertEquals(2, canvas.optionScreen.firstLine);
      Emulator.key(canvas, -1);
      assertEquals(1, canvas.optionScreen.firstLine);
      Emulator.key(canvas, -7);
      assertEquals(3, canvas.state);
      // The selection is still on item 1 after leaving Help, so one more down reaches About, whose
      // text opens scrolled to the top.
      Emulator.key(canvas, -2);
      Emulator.key(canvas, -5);
      assertEquals(6, canvas.state);
      assertEquals("About", canvas.optionScreen.label);
      assertEquals(0, canvas.optionScreen.firstLine);
      Emulator.key(canvas, -7);
      assertEquals(3, canvas.state);
   }

   @Test
   public void theSoundItemFlipsItsLabelAndTheSetting()
   {
      GameCanvas canvas = answerSound(-5);
      // Up from Play wraps to the last item, index 3, which is the sound item.
      Emulator.key(canvas, -1);
      assertEquals(3, canvas.menuScreen.menu.getSelected());
      Emulator.key(canvas, -5);
      assertFalse(canvas.world.soundOn);
      assertEquals("Sound On", canvas.menuScreen.menuItems[3]);
      // -6 toggles the sound item just as fire does.
      Emulator.key(canvas, -6);
      assertTrue(canvas.world.soundOn);
      assertEquals("Sound Off", canvas.menuScreen.menuItems[3]);
   }

   @Test
   public void aTapPicksAnItemButADragOnlyMovesTheHighlight()
   {
      final GameCanvas canvas = answerSound(-7);
      Emulator.onLoop(canvas, () ->
      {
         // The drag between press and release moves the highlight to item 1 without opening
         // anything, so the state stays 3.
         canvas.pointerPressed(120, 100);
         canvas.pointerDragged(120, 150);
         canvas.pointerReleased(120, 150);
      });
      assertEquals(3, canvas.state);
      assertEquals(1, canvas.menuScreen.menu.getSelected());
      Emulator.onLoop(canvas, () ->
      {
         // A press and release at one point is a tap, and at y 200 it opens About.
         canvas.pointerPressed(120, 200);
         canvas.pointerReleased(120, 200);
      });
      assertEquals(6, canvas.state);
   }

   @Test
   public void backAsksToExitAndNoStaysYesEnds() throws Exception
   {
      GameCanvas canvas = answerSound(-7);
      // Back on the menu asks to exit (state 4), and back again answers no.
      Emulator.key(canvas, -7);
      assertEquals(4, canvas.state);
      Emulator.key(canvas, -7);
      assertEquals(3, canvas.state);

      // The yes answer is checked on a started MIDlet, since its effect is read from the MIDlet
      // itself.
      final BheemWorld midlet = Emulator.startMidlet();
      Emulator.waitFor(() -> midlet.getDisplay().getCurrent() instanceof GameCanvas
                  && ((GameCanvas) midlet.getDisplay().getCurrent()).state == 1, 5000);
      GameCanvas own = (GameCanvas) midlet.getDisplay().getCurrent();
      Emulator.key(own, -7);
      Emulator.waitFor(() -> ((GameCanvas) midlet.getDisplay().getCurrent()).state == 3, 5000);
      Emulator.key(own, -7);
      Emulator.key(own, -5);
      // The destroyed flag is private to MIDlet, so it is read by reflection.
      java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(midlet));
   }

   @Test
   public void theMenuWrapsAtBothEnds()
   {
      GameCanvas canvas = Emulator.game();
      ScrollMenu menu = new ScrollMenu(canvas, 6);
      // With 6 items, moving up (-1) from 0 wraps to 5, and moving down (-2) from 5 wraps to 0.
      menu.moveSelection(-1);
      assertEquals(5, menu.getSelected());
      menu.moveSelection(-2);
      assertEquals(0, menu.getSelected());
      menu.moveSelection(-2);
      assertEquals(1, menu.getSelected());
   }

   @Test
   public void wrappingKeepsEveryWordWithinTheWidth()
   {
      Emulator.game();
      String text = Messages.messages[3];
      Vector lines = OptionScreen.wrap(text, 190);
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.size(); i++)
      {
         String line = (String) lines.elementAt(i);
         // Every wrapped line must fit within 190 pixels of the text font.
         assertTrue(line, TextDrawer.font.stringWidth(line) <= 190);
         joined.append(i == 0 ? "" : "\r").append(line);
      }
      assertTrue(lines.size() > 30);
      // The lines are joined with carriage returns, and every carriage return is then turned into
      // a space. Equality therefore shows that the wrap drops only the one space or carriage
      // return at each break and keeps every other character.
      assertEquals(text.replace('\r', ' '), joined.toString().replace('\r', ' '));
   }
}
