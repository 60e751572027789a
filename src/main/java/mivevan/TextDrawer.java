package mivevan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game's font. A '\r' in the text starts a new line.
 */
public final class TextDrawer
{
   // the layout unit that GameCanvas sets, in pixels
   static int unit;
   static int fontHeight;
   static int lineHeight;
   static Font font;

   public static void init()
   {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      fontHeight = font.getHeight();
      // This leaves two pixels between lines.
      lineHeight = fontHeight + 2;
   }

   /**
    * The anchor is a sum of Graphics constants and holds for the whole block of lines. The text is
    * placed here, so anchors that drawString rejects, such as VCENTER, work too. Colour 3 is the
    * face and every other index is the shadow.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int lineSpacing, int colourIndex)
   {
      g.setFont(font);
      g.setColor(colourIndex == 3 ? 0xFFF4D0 : 0x302010);
      int lines = 1;
      // For example, "a\rb\r" counts 3 lines.
      for (int i = text.indexOf('\r'); i != -1; i = text.indexOf('\r', i + 1))
      {
         lines++;
      }
      // Only the last line adds the font height. For example, 3 lines with spacing 14 and font
      // height 12 give 2 * 14 + 12 = 40.
      int height = (lines - 1) * lineSpacing + fontHeight;
      if ((anchor & Graphics.VCENTER) != 0)
      {
         // The whole block is centred, not just its first line.
         y -= height / 2;
      }
      else if ((anchor & Graphics.BOTTOM) != 0)
      {
         y -= height;
      }
      int start = 0;
      // With <=, a trailing '\r' draws an empty last line, which matches the count above.
      while (start <= text.length())
      {
         int end = text.indexOf('\r', start);
         if (end == -1)
         {
            end = text.length();
         }
         String line = text.substring(start, end);
         int left = x;
         if ((anchor & Graphics.HCENTER) != 0)
         {
            left -= font.stringWidth(line) / 2;
         }
         else if ((anchor & Graphics.RIGHT) != 0)
         {
            left -= font.stringWidth(line);
         }
         // Each line is drawn TOP | LEFT because x and y are already adjusted for the anchor.
         g.drawString(line, left, y, Graphics.TOP | Graphics.LEFT);
         y += lineSpacing;
         start = end + 1;
      }
   }
}
