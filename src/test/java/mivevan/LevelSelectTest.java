/*
 * Tests the level-select grid on the shared emulator game, using key codes and taps sent on the
 * event thread. Each test reaches the grid from the menu's Play, with highestLevel set so the grid
 * opens where the test needs it. Because begin moves page turns along one step per frame, the
 * tests wait for the grid to be idle before they read or press anything.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelSelectTest
{
   /** Opens the grid from the menu's Play with the given progress. */
   static GameCanvas openGrid(int highestLevel)
   {
      // -7 answers no to the sound question. The highest level has to be set before Play, which
      // copies it into selectedLevel.
      final GameCanvas canvas = MenuTest.answerSound(-7);
      canvas.progress.highestLevel = highestLevel;
      Emulator.key(canvas, -5);
      assertEquals(8, canvas.state);
      waitForIdle(canvas);
      return canvas;
   }

   static void waitForIdle(final GameCanvas canvas)
   {
      // Mode 12 means begin has placed the page, and phase 6 means no turn or snap-back is
      // running. onKey ignores keys below phase 4 until this holds.
      Emulator.waitFor(() -> canvas.puzzleScreen.mode == 12 && canvas.puzzleScreen.phase == 6, 5000);
   }

   static void touch(final GameCanvas canvas, final int x, final int y, final int toX)
   {
      // Press, drag and release run in one step, so no frame moves the grid between them.
      Emulator.onLoop(canvas, () ->
      {
         canvas.pointerPressed(x, y);
         if (toX != x)
         {
            canvas.pointerDragged(toX, y);
         }
         canvas.pointerReleased(toX, y);
      });
   }

   @Test
   public void playOpensTheGridOnTheFirstLevelStillToComplete()
   {
      GameCanvas canvas = openGrid(0);
      assertEquals(1, canvas.puzzleScreen.page);
      assertEquals(0, canvas.puzzleScreen.selectedLevel);
      canvas = openGrid(7);
      // Level index 7 is on page 7 / 6 + 1 = 2, which covers indices 6 to min(12, 10) = 10.
      assertEquals(2, canvas.puzzleScreen.page);
      assertEquals(7, canvas.puzzleScreen.selectedLevel);
      assertEquals(6, canvas.puzzleScreen.firstIndex);
      assertEquals(10, canvas.puzzleScreen.lastIndex);
   }

   @Test
   public void arrowsTurnThePageAtItsEdgeButNotPastTheEnds()
   {
      GameCanvas canvas = openGrid(0);
      PuzzleScreen ps = canvas.puzzleScreen;
      // Left and up from index 0 fall below 0 and are refused. Right then down gives 1 + 3 = 4,
      // and one more down reaches 7, past lastIndex 6, which turns to page 2.
      Emulator.key(canvas, -3);
      Emulator.key(canvas, -1);
      assertEquals(0, ps.selectedLevel);
      assertEquals(6, ps.phase);
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -2);
      assertEquals(4, ps.selectedLevel);
      Emulator.key(canvas, -2);
      waitForIdle(canvas);
      assertEquals(2, ps.page);
      assertEquals(7, ps.selectedLevel);
      Emulator.key(canvas, -2);
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -4);
      assertEquals(9, ps.selectedLevel);
      assertEquals(2, ps.page);
      // From 9, up gives 6 and up again gives 3, which is below firstIndex 6, so the page turns
      // back to 1 and keeps 3.
      Emulator.key(canvas, -1);
      Emulator.key(canvas, -1);
      waitForIdle(canvas);
      assertEquals(1, ps.page);
      assertEquals(3, ps.selectedLevel);
   }

   @Test
   public void aLongDragTurnsThePageAndAShortOneSnapsBack()
   {
      GameCanvas canvas = openGrid(0);
      PuzzleScreen ps = canvas.puzzleScreen;
      // A 30-pixel drag is under a quarter of the 240-pixel width, so it snaps back. A rightward
      // drag on page 1 has no previous page. A 140-pixel leftward drag turns to page 2, and the
      // last one fails because page 2 is the last page.
      touch(canvas, 200, 120, 170);
      waitForIdle(canvas);
      assertEquals(1, ps.page);
      touch(canvas, 60, 120, 200);
      waitForIdle(canvas);
      assertEquals(1, ps.page);
      touch(canvas, 200, 120, 60);
      waitForIdle(canvas);
      assertEquals(2, ps.page);
      touch(canvas, 200, 120, 60);
      waitForIdle(canvas);
      assertEquals(2, ps.page);
      assertEquals(8, canvas.state);
   }

   @Test
   public void onlyLevelsUpToOneAboveTheHighestCompletedStart()
   {
      GameCanvas canvas = openGrid(1);
      // With highestLevel 1, only indices 0 and 1 are open, so index 2 refuses fire and the tap on
      // the third column.
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -5);
      assertEquals(8, canvas.state);
      touch(canvas, 190, 110, 190);
      assertEquals(8, canvas.state);
      // The tap left phase 0, so keys would be ignored until the snap-back ends.
      waitForIdle(canvas);
      Emulator.key(canvas, -3);
      Emulator.key(canvas, -6);
      assertEquals(7, canvas.state);
      assertEquals(2, canvas.gameScreen.levelNumber);
   }

   @Test
   public void levelOneStartsWithItsMapAndBackReturnsToTheGridThenTheMenu()
   {
      GameCanvas canvas = openGrid(0);
      touch(canvas, 45, 110, 45);
      assertEquals(7, canvas.state);
      LevelScreen gs = canvas.gameScreen;
      assertEquals(1, gs.levelNumber);
      assertEquals(115, gs.mapCols);
      assertNotNull(gs.sceneImage);
      assertEquals(1, gs.levelMap[13][0]);
      PlayTest.standing(canvas);
      Emulator.key(canvas, -7);
      assertEquals(8, canvas.state);
      LevelSelectTest.waitForIdle(canvas);
      assertEquals(0, canvas.puzzleScreen.selectedLevel);
      Emulator.key(canvas, -7);
      assertEquals(3, canvas.state);
   }

   @Test
   public void aClearedLevelOpensTheNextOneAlsoAfterARestart()
   {
      GameCanvas canvas = openGrid(0);
      PlayTest.clearLevel(canvas, 100);
      Emulator.key(canvas, -3);
      Emulator.key(canvas, -5);
      assertEquals(8, canvas.state);
      waitForIdle(canvas);
      assertEquals(1, canvas.puzzleScreen.selectedLevel);
      // A fresh Helper reads the store again, showing that the clear was saved.
      assertEquals(1, new Helper().highestLevel);
      Emulator.key(canvas, -5);
      assertEquals(7, canvas.state);
      assertEquals(2, canvas.gameScreen.levelNumber);
   }
}
