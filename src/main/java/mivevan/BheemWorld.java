package mivevan;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameCanvas and plays the music of each screen.
 */
public final class BheemWorld extends MIDlet
{
   private GameCanvas canvas;
   // set by the sound question and the menu's sound item
   boolean soundOn;
   private Player player;
   // the id of the clip that is playing, or -1
   private int playing = -1;

   protected void startApp()
   {
      // The canvas is made only once, so a startApp after pauseApp shows the same canvas with its
      // state kept.
      if (canvas == null)
      {
         canvas = new GameCanvas(this);
      }
      getDisplay().setCurrent(canvas);
   }

   protected void pauseApp()
   {
      sound_stop();
   }

   protected void destroyApp(boolean unconditional)
   {
      sound_stop();
   }

   public Display getDisplay()
   {
      return Display.getDisplay(this);
   }

   /**
    * Called every frame with the id of the screen's clip: 2 menus, 7 play, 9 game over and 10
    * level clear. A clip starts only when the id changes, and loops.
    */
   public void sound_play(int id)
   {
      if (!soundOn || id == playing)
      {
         return;
      }
      // sound_stop sets playing to -1, so the new id is stored after it.
      sound_stop();
      // playing is set before the clip loads. A clip that fails to load is then not tried again on
      // every frame.
      playing = id;
      try
      {
         InputStream in = getClass().getResourceAsStream("/sound" + id + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         // A loop count of -1 repeats the clip until it is stopped.
         player.setLoopCount(-1);
         player.start();
      }
      catch (Exception e)
      {
         player = null;
      }
   }

   public void sound_stop()
   {
      playing = -1;
      if (player != null)
      {
         try
         {
            player.stop();
         }
         catch (Exception e)
         {
         }
         // close still runs when stop throws.
         player.close();
         player = null;
      }
   }

   // Leaves the game from the exit question.
   void exit()
   {
      destroyApp(true);
      notifyDestroyed();
   }
}
