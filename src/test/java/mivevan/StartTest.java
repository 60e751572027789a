/*
 * Covers start-up and shared helpers: the MIDlet's first screens, saving progress, key mapping and
 * multi-line text drawing. Each is checked on emulator objects or on small Canvas and Graphics
 * subclasses defined in the tests.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class StartTest
{
   @Test
   public void theStartShowsTheLogoThenAsksAboutSound()
   {
      final BheemWorld midlet = Emulator.startMidlet();
      Emulator.waitFor(() -> midlet.getDisplay().getCurrent() instanceof GameCanvas, 3000);
      final GameCanvas canvas = (GameCanvas) midlet.getDisplay().getCurrent();
      // The canvas starts in state 0 and moves on to the sound question (state 1) within 5000 ms.
      assertEquals(0, canvas.state);
      Emulator.waitFor(() -> canvas.state == 1, 5000);
      assertEquals("Enable Sound", canvas.optionScreen.label);
   }

   @Test
   public void progressIsKeptAcrossANewStore()
   {
      Emulator.boot();
      Helper store = new Helper();
      store.highestLevel = 4;
      store.bestScores[3] = 57;
      store.save(true);
      // A second Helper reads back what the first saved, so highestLevel and bestScores persist
      // across instances.
      Helper reopened = new Helper();
      assertEquals(4, reopened.highestLevel);
      assertEquals(57, reopened.bestScores[3]);
   }

   @Test
   public void gameActionKeysBecomeTheSharedCodesAndOthersPass()
   {
      Emulator.boot();
      Canvas device = new Canvas()
      {
         protected void paint(Graphics g)
         {
         }

         public int getGameAction(int key)
         {
            // The arrow and enter codes report game actions, 50 also reports UP, and all other
            // keys report none.
            switch (key)
            {
               case 38: return UP;
               case 40: return DOWN;
               case 37: return LEFT;
               case 39: return RIGHT;
               case 10: return FIRE;
               case 50: return UP;
               default: return 0;
            }
         }
      };
      KeyMapper mapper = KeyMapper.forCanvas(device);
      // Keys with game actions become -1 to -5, while -6, -7 and 53 pass unchanged. 50 stays 50
      // even though it reports UP.
      int[] keys = {38, 40, 37, 39, 10, -6, -7, 50, 53};
      int[] shared = {-1, -2, -3, -4, -5, -6, -7, 50, 53};
      for (int i = 0; i < keys.length; i++)
      {
         assertEquals(shared[i], mapper.map(keys[i]));
      }
   }

   @Test
   public void textBreaksAtCarriageReturnsAndPlacesTheBlockByItsAnchor()
   {
      Emulator.game();
      final Vector drawn = new Vector();
      // Records each drawString call as its position and anchor, followed by the string.
      Graphics g = new Graphics()
      {
         public void setFont(javax.microedition.lcdui.Font font)
         {
         }

         public void setColor(int rgb)
         {
         }

         public void drawString(String s, int x, int y, int anchor)
         {
            drawn.addElement(new int[] {x, y, anchor});
            drawn.addElement(s);
         }
      };
      TextDrawer.drawText(g, "Do You\rwant", 100, 50, Graphics.VCENTER | Graphics.RIGHT, 14, 3);
      assertEquals(4, drawn.size());
      assertEquals("Do You", drawn.elementAt(1));
      assertEquals("want", drawn.elementAt(3));
      int[] first = (int[]) drawn.elementAt(0);
      int[] second = (int[]) drawn.elementAt(2);
      // RIGHT places each line so that it ends at x 100. VCENTER centres the block on y 50, and
      // for two lines the block is 14 + fontHeight tall.
      assertEquals(100 - TextDrawer.font.stringWidth("Do You"), first[0]);
      assertEquals(100 - TextDrawer.font.stringWidth("want"), second[0]);
      assertEquals(50 - (14 + TextDrawer.fontHeight) / 2, first[1]);
      assertEquals(first[1] + 14, second[1]);
      // Lines are drawn with TOP | LEFT once their offsets are worked out.
      assertTrue(first[2] == (Graphics.TOP | Graphics.LEFT));
   }
}
