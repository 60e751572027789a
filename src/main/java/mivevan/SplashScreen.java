package mivevan;

import javax.microedition.lcdui.Image;

/**
 * The timed splash screens of states 0 and 2. GameCanvas loads the images, paints them and counts
 * the frames.
 */
public final class SplashScreen
{
   GameCanvas canvas;
   Image logoImage;
   Image menuBackImage;
   Image boyImage;
   Image nameImage;
   int boyX;
   int boyY;
   /**
    * The frames the current splash has been shown, compared with limit.
    */
   int counter;
   // frames each splash stays, about 2 s at the 50 ms frame
   int limit = 40;

   public SplashScreen(GameCanvas canvas)
   {
      this.canvas = canvas;
   }
}
