package mivevan;

import javax.microedition.lcdui.Canvas;

/**
 * Turns the device's key codes for the five game actions into the shared codes of
 * Resources.keyCodes. Every other code passes through unchanged.
 */
public final class KeyMapper
{
   private Canvas canvas;

   /**
    * Instances come only from forCanvas.
    */
   private KeyMapper(Canvas canvas)
   {
      this.canvas = canvas;
   }

   public static KeyMapper forCanvas(Canvas canvas)
   {
      return new KeyMapper(canvas);
   }

   public final int map(int key)
   {
      // digits keep their own meaning (2, 4, 6, 8 and 5 are handled as such)
      if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
      {
         return key;
      }
      int action;
      try
      {
         // getGameAction throws for a code that is not a valid key code, and such a code passes
         // through.
         action = canvas.getGameAction(key);
      }
      catch (IllegalArgumentException e)
      {
         return key;
      }
      // A key with no game action, 0 here, returns its own code.
      switch (action)
      {
         case Canvas.UP:
            return Resources.keyCodes[0];
         case Canvas.DOWN:
            return Resources.keyCodes[1];
         case Canvas.LEFT:
            return Resources.keyCodes[2];
         case Canvas.RIGHT:
            return Resources.keyCodes[3];
         case Canvas.FIRE:
            return Resources.keyCodes[4];
         default:
            return key;
      }
   }
}
