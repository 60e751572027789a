package mivevan;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level select of state 8: levels 1 to 10 as a grid of cells, a page of rows x columns at a
 * time. phase 0 snaps a drag back, 1 and 2 turn to the next and the previous page, 4 and 5 are a
 * drag that leans towards the previous or the next page, and 6 waits.
 */
public final class PuzzleScreen
{
   static final int LEVELS = 10;
   GameCanvas canvas;
   // 12 while the grid is on show; reset() clears it until begin() has placed the page
   int mode;
   int phase;
   int rows = 2;
   int columns = 3;
   int pageSize = rows * columns;
   /**
    * This is a rounded-up division: (10 + 6 - 1) / 6 = 2 pages, and page 2 holds levels 7 to 10.
    */
   int pages = (LEVELS + pageSize - 1) / pageSize;
   int page = 1;
   // the range of level indices on the current page
   int firstIndex;
   /**
    * lastIndex is exclusive.
    */
   int lastIndex;
   int cellWidth = 60;
   int cellHeight = 60;
   int columnGap = 15;
   int rowGap = 15;
   int gridX;
   int gridY;
   int dotSize = 8;
   int dotGap = 6;
   int bottomMargin = 40;
   int selectedLevel;
   // the cell under a touch, valid while moved is true
   int targetIndex;
   boolean moved;
   int touchX;
   int touchY;
   // how far a drag has shifted the grid; positive leans towards the next page
   int offset;
   int dragDeltaY;

   public PuzzleScreen(GameCanvas canvas)
   {
      this.canvas = canvas;
      // This centres the grid. On a 240 px screen, (240 - 180 - 30) / 2 = 15.
      gridX = (canvas.screenWidth - columns * cellWidth - (columns - 1) * columnGap) / 2;
      gridY = 80 + canvas.bottomOffset / 2;
   }

   public final void reset()
   {
      mode = 0;
      phase = 6;
      offset = 0;
      moved = false;
   }

   private void showPage(int number)
   {
      page = number;
      firstIndex = (page - 1) * pageSize;
      // The last page stops at LEVELS: page 2 gives 6 to 10.
      lastIndex = Math.min(firstIndex + pageSize, LEVELS);
      offset = 0;
      phase = 6;
      // An arrow turn has already selected a cell on the new page and keeps it. A drag turn moves
      // the selection to the page's first cell.
      if (selectedLevel < firstIndex || selectedLevel >= lastIndex)
      {
         selectedLevel = firstIndex;
      }
   }

   // A level can be played when its number is at most one above the highest completed.
   private boolean isOpen(int index)
   {
      // This is the same as index <= highestLevel. With highestLevel 1, indices 0 and 1 (levels 1
      // and 2) are open.
      return index + 1 <= canvas.progress.highestLevel + 1;
   }

   /**
    * Called every frame: it shows the page holding selectedLevel after a reset, and moves the
    * page turns and snap-backs along.
    */
   public final void begin()
   {
      // On a 240 px screen the step is 40, so a page turn takes 6 frames.
      int step = canvas.screenWidth / 6;
      if (mode != 12)
      {
         // after the last level's clear there is no next level to select
         selectedLevel = Math.min(Math.max(selectedLevel, 0), LEVELS - 1);
         showPage(selectedLevel / pageSize + 1);
         mode = 12;
         return;
      }
      switch (phase)
      {
         case 0:
            // The last step lands exactly on 0 instead of overshooting it.
            if (Math.abs(offset) <= step)
            {
               offset = 0;
               phase = 6;
            }
            else
            {
               offset -= offset > 0 ? step : -step;
            }
            break;
         case 1:
            offset += step;
            // showPage sets offset back to 0, so the new page takes the old page's place.
            if (offset >= canvas.screenWidth)
            {
               showPage(page + 1);
            }
            break;
         case 2:
            offset -= step;
            if (offset <= -canvas.screenWidth)
            {
               showPage(page - 1);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws the cells from..to-1, a screen width left (side -1) or right (+1) of the current page
    * and shifted by offset.
    */
   public final void drawPage(Graphics g, int from, int to, int side)
   {
      // While a touch rests on a cell, that cell is highlighted instead of the selection.
      int selected = moved ? targetIndex : selectedLevel;
      // The range is clipped to 0..LEVELS, so callers can pass neighbouring ranges that run past
      // the ends.
      for (int i = Math.max(from, 0); i < Math.min(to, LEVELS); i++)
      {
         // slot is the position on its own page, so a cell of the next or previous page lands on
         // the same grid spot one screen width over.
         int slot = i % pageSize;
         // For example, slot 4 is column 1, row 1: x = gridX + 75 and y = gridY + 75.
         int x = gridX + slot % columns * (cellWidth + columnGap) + side * canvas.screenWidth - offset;
         int y = gridY + slot / columns * (cellHeight + rowGap);
         if (i == selected)
         {
            g.setColor(255, 220, 0);
            g.fillRoundRect(x - 4, y - 4, cellWidth + 8, cellHeight + 8, 16, 16);
         }
         if (isOpen(i))
         {
            g.setColor(40, 120, 200);
         }
         else
         {
            g.setColor(110, 110, 110);
         }
         g.fillRoundRect(x, y, cellWidth, cellHeight, 12, 12);
         TextDrawer.drawText(g, String.valueOf(i + 1), x + cellWidth / 2, y + cellHeight / 3, Graphics.HCENTER | Graphics.TOP, TextDrawer.lineHeight, 3);
         if (!isOpen(i))
         {
            TextDrawer.drawText(g, "LOCKED", x + cellWidth / 2, y + cellHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP, TextDrawer.lineHeight, 5);
         }
      }
   }

   /**
    * Key releases: the arrows move the selection and turn the page at its edge, fire or the left
    * soft key starts the selected level, and Back returns to the main menu.
    */
   public final void onKey(int key)
   {
      if (key == -7)
      {
         canvas.state = 3;
         return;
      }
      // Arrows and fire are ignored until the page is placed and while it turns or snaps back
      // (phases 0 to 2). Back always works.
      if (mode != 12 || phase < 4)
      {
         return;
      }
      switch (key)
      {
         case -1:
            // Up and down move by a row. From 7, up gives 4, which is before firstIndex 6 and
            // turns back a page.
            select(selectedLevel - columns);
            break;
         case -2:
            select(selectedLevel + columns);
            break;
         case -3:
            select(selectedLevel - 1);
            break;
         case -4:
            select(selectedLevel + 1);
            break;
         case -5:
         case -6:
            startLevel(selectedLevel);
            break;
         default:
            break;
      }
   }

   private void select(int index)
   {
      // The selection never wraps past level 1 or level 10.
      if (index < 0 || index >= LEVELS)
      {
         return;
      }
      selectedLevel = index;
      // Moving off the page starts a turn. selectedLevel is already set, so showPage keeps it.
      if (index >= lastIndex)
      {
         phase = 1;
      }
      else if (index < firstIndex)
      {
         phase = 2;
      }
   }

   /**
    * A drag past a quarter of the screen turns the page, a shorter one snaps back, and a plain
    * tap on a cell starts that level.
    */
   public final void onPointerReleased(int x, int y)
   {
      // A turn happens only if there is a page on that side. On a 240 px screen the drag must be
      // over 60 px.
      if (phase == 5 && offset > canvas.screenWidth / 4 && page < pages)
      {
         phase = 1;
      }
      else if (phase == 4 && offset < -canvas.screenWidth / 4 && page > 1)
      {
         phase = 2;
      }
      else
      {
         phase = 0;
         // A tap needs a press on a cell, no drag flagged by the canvas, and a shift under a third
         // of a cell (20 px).
         if (moved && !canvas.dragged && Math.abs(offset) < cellWidth / 3)
         {
            selectedLevel = targetIndex;
            startLevel(targetIndex);
         }
      }
      // Clearing moved returns the highlight to selectedLevel.
      moved = false;
   }

   /**
    * Loads the images that the level needs, creates its sprite lists when they are missing, and
    * starts play. A locked level does not start.
    */
   void startLevel(int index)
   {
      // A locked level loads nothing and leaves the state unchanged.
      if (!isOpen(index))
      {
         return;
      }
      LevelScreen gs = canvas.gameScreen;
      try
      {
         // The images are loaded once and kept for later levels. One failed load skips the loads
         // after it, and the level still starts.
         if (gs.sceneImage == null)
         {
            gs.sceneImage = Image.createImage("/tiles.png");
         }
         if (gs.playerImage == null)
         {
            gs.playerImage = Image.createImage("/player.png");
         }
         if (gs.ballImage == null)
         {
            gs.ballImage = Image.createImage("/ball.png");
         }
      }
      catch (Exception e)
      {
      }
      // The lists are made once and kept across levels.
      if (gs.pickups == null)
      {
         gs.pickups = new Vector();
      }
      if (gs.enemies == null)
      {
         gs.enemies = new Vector();
      }
      if (gs.particles == null)
      {
         gs.particles = new Vector();
      }
      if (gs.effects == null)
      {
         gs.effects = new Vector();
      }
      // initLevel takes the level number counted from 1.
      gs.initLevel(index + 1);
      canvas.state = 7;
   }
}
