package mivevan;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text screens: the sound question (state 1), the exit question (4), help (5) and about (6).
 * It draws label as a title and the message in a box under it, wrapped to the box and scrolled
 * by up and down.
 */
public final class OptionScreen
{
   GameCanvas canvas;
   String label;
   // the top of the text area
   int topY;
   // where a touch drag started and where it is now
   int pressY;
   int dragY;
   private int boxX;
   private int boxWidth;
   private int boxBottom;
   int firstLine;
   private String wrappedText;
   private Vector lines;

   public OptionScreen(GameCanvas canvas)
   {
      this.canvas = canvas;
      topY = 90 + canvas.bottomOffset / 2;
      boxX = TextDrawer.unit;
      boxWidth = canvas.screenWidth - 2 * boxX;
      // The box ends four units above the bottom of the screen.
      boxBottom = canvas.screenHeight - 4 * TextDrawer.unit;
   }

   /**
    * Starts a screen over at the top of its text, with no drag in progress.
    */
   public final void reset()
   {
      firstLine = 0;
      pressY = -1;
      dragY = -1;
      // A null wrappedText makes lines() wrap the text again on the next paint.
      wrappedText = null;
   }

   // Help is told apart for keypad and touch devices, as Messages orders it.
   private String text()
   {
      switch (canvas.state)
      {
         case 1:
            return Messages.messages[0];
         case 4:
            return Messages.messages[1];
         case 5:
            return Messages.messages[canvas.pointerSupported ? 4 : 3];
         default:
            return Messages.messages[2];
      }
   }

   private Vector lines()
   {
      String text = text();
      // The texts are compared by reference. The same String from Messages reuses the wrapped
      // lines, so wrapping only happens when the text changes.
      if (text != wrappedText)
      {
         wrappedText = text;
         // The text width leaves one unit of margin on each side of the box.
         lines = wrap(text, boxWidth - 2 * TextDrawer.unit);
      }
      return lines;
   }

   private int visibleLines()
   {
      // This counts whole lines only. For example, a 200 px box with a lineHeight of 14 shows 14
      // lines.
      return (boxBottom - topY) / TextDrawer.lineHeight;
   }

   /**
    * Breaks the text at each '\r' and wraps every part at spaces, so that no line is wider than
    * width. A single word wider than that gets a line of its own.
    */
   static Vector wrap(String text, int width)
   {
      Vector out = new Vector();
      int start = 0;
      // With <=, a text ending in '\r' gives a last empty line, and an empty text gives one empty
      // line.
      while (start <= text.length())
      {
         int end = text.indexOf('\r', start);
         if (end == -1)
         {
            end = text.length();
         }
         String line = "";
         int from = start;
         // With <=, the word that ends at end is taken too. Repeated spaces give empty words, so
         // the extra spaces stay in the line.
         while (from <= end)
         {
            int space = text.indexOf(' ', from);
            if (space == -1 || space > end)
            {
               space = end;
            }
            String word = text.substring(from, space);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && TextDrawer.font.stringWidth(joined) > width)
            {
               out.addElement(line);
               joined = word;
            }
            line = joined;
            from = space + 1;
         }
         out.addElement(line);
         start = end + 1;
      }
      return out;
   }

   public final void paint(Graphics g)
   {
      int centre = canvas.screenWidth / 2;
      // The label is drawn twice: the shadow (index 5) first, then the face (index 3) one pixel up
      // and to the left.
      TextDrawer.drawText(g, label, centre, topY - 3 * TextDrawer.unit, Graphics.HCENTER | Graphics.TOP, TextDrawer.lineHeight, 5);
      TextDrawer.drawText(g, label, centre - 1, topY - 3 * TextDrawer.unit - 1, Graphics.HCENTER | Graphics.TOP, TextDrawer.lineHeight, 3);
      g.setColor(40, 30, 20);
      g.fillRoundRect(boxX, topY - TextDrawer.unit / 2, boxWidth, boxBottom - topY + TextDrawer.unit, TextDrawer.unit, TextDrawer.unit);
      Vector all = lines();
      // Clipping to the line count keeps a short text from reading past its last line.
      int last = Math.min(all.size(), firstLine + visibleLines());
      for (int i = firstLine; i < last; i++)
      {
         TextDrawer.drawText(g, (String) all.elementAt(i), centre, topY + (i - firstLine) * TextDrawer.lineHeight, Graphics.HCENTER | Graphics.TOP, TextDrawer.lineHeight, 3);
      }
   }

   /**
    * Up and down scroll the text. In the questions, select, fire or the left soft key answers
    * yes and Back answers no; Back leaves help and about.
    */
   public final void handleKey(int key)
   {
      switch (key)
      {
         case -1:
            if (firstLine > 0)
            {
               firstLine--;
            }
            break;
         case -2:
            // Scrolling stops once the last line is in view, so firstLine never passes size minus
            // visibleLines.
            if (firstLine + visibleLines() < lines().size())
            {
               firstLine++;
            }
            break;
         case -5:
         case -6:
            // In help and about, fire does nothing.
            if (canvas.state == 1)
            {
               answerSound(true);
            }
            else if (canvas.state == 4)
            {
               canvas.world.exit();
            }
            break;
         case -7:
            if (canvas.state == 1)
            {
               answerSound(false);
            }
            else
            {
               // Back returns to the menu from the exit question, help and about.
               canvas.state = 3;
            }
            break;
         default:
            break;
      }
   }

   private void answerSound(boolean on)
   {
      canvas.world.soundOn = on;
      // Either answer goes on to the splash of state 2.
      canvas.state = 2;
   }
}
