/*
 * Plays levels through the emulator. Helpers open the level grid, start a level, move the player
 * by rebuilding the level at a pixel and hold keys; the tests then wait on the player state and on
 * the level's gameState. In these tests player state 0 is standing, gameState 7 is play, 10 is the
 * clear panel, 13 follows a lost life and 9 is the game over panel. Tiles are 24 pixels, and y 264
 * is standing on the ground.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
   /** Starts level 1 from the grid and waits until the player stands. */
   static GameCanvas play()
   {
      final GameCanvas canvas = LevelSelectTest.openGrid(0);
      // Fire on the grid starts the level and switches the canvas to state 7.
      Emulator.key(canvas, -5);
      assertEquals(7, canvas.state);
      standing(canvas);
      return canvas;
   }

   static void standing(final GameCanvas canvas)
   {
      // Waits up to 5000 ms for player state 0.
      Emulator.waitFor(() -> canvas.gameScreen.player.state == 0, 5000);
   }

   /** Puts the player at a pixel as a respawn does. */
   static void respawn(final GameCanvas canvas, final int x, final int y)
   {
      Emulator.onLoop(canvas, () -> canvas.gameScreen.buildLevel(x, y));
   }

   static void hold(final GameCanvas canvas, final int key)
   {
      // Only the press is sent, so the key stays held for the frames that follow.
      Emulator.onLoop(canvas, () -> canvas.keyPressed(key));
   }

   static void waitForGameState(final GameCanvas canvas, final int gameState, long millis)
   {
      Emulator.waitFor(() -> canvas.gameScreen.gameState == gameState, millis);
   }

   /** Starts the selected level and plays it from the given column to the clear panel. */
   static void clearLevel(GameCanvas canvas, int column)
   {
      Emulator.key(canvas, -5);
      assertEquals(7, canvas.state);
      standing(canvas);
      // The level is rebuilt with the player on the ground at the given column, then right is held
      // until the clear panel shows, within 8000 ms.
      respawn(canvas, column * 24, 264);
      standing(canvas);
      hold(canvas, -4);
      waitForGameState(canvas, 10, 8000);
      // A last right key is sent on the panel, and both tests below then find its selection at 1.
      Emulator.key(canvas, -4);
   }

   @Test
   public void runningToTheEndShowsTheClearPanelAndNextOpensLevelTwo()
   {
      GameCanvas canvas = LevelSelectTest.openGrid(0);
      // Starting at column 100, the player runs on to within three columns of column 115, and
      // clearing level 1 raises highestLevel to 1.
      clearLevel(canvas, 100);
      LevelScreen gs = canvas.gameScreen;
      assertTrue(gs.player.x / 24 >= 115 - 3);
      assertEquals(1, canvas.progress.highestLevel);
      assertEquals(1, gs.selectedButton);
      // Right then fire takes the panel's next choice, which loads level 2 with 210 columns and
      // play running.
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -5);
      assertEquals(2, gs.levelNumber);
      assertEquals(7, gs.gameState);
      assertEquals(210, gs.mapCols);
   }

   @Test
   public void theLastLevelsClearPanelHasNoNextButton()
   {
      GameCanvas canvas = LevelSelectTest.openGrid(9);
      clearLevel(canvas, 325);
      LevelScreen gs = canvas.gameScreen;
      assertEquals(1, gs.selectedButton);
      // On the last level, right from selection 1 gives 0, as this panel has no Next button; left
      // and fire then start level 10 again.
      Emulator.key(canvas, -4);
      assertEquals(0, gs.selectedButton);
      Emulator.key(canvas, -3);
      Emulator.key(canvas, -5);
      assertEquals(10, gs.levelNumber);
      assertEquals(7, gs.gameState);
   }

   @Test
   public void coinsRaiseTheScoreAndTheViewFollows()
   {
      final GameCanvas canvas = play();
      hold(canvas, -4);
      Emulator.waitFor(() -> canvas.gameScreen.score >= 4, 5000);
      Emulator.key(canvas, -4);
      // The player's screen x, which is x plus the negative scroll offset, stays left of the
      // screen's middle, so the view has scrolled with the run.
      assertTrue(canvas.gameScreen.player.x + canvas.gameScreen.scrollOffsetX < canvas.screenWidth / 2);
   }

   @Test
   public void aQuestionTileReleasesTheBallPowerAndABallBreaksAWalker()
   {
      final GameCanvas canvas = play();
      final LevelScreen gs = canvas.gameScreen;
      // ballReady is cleared first, so the later wait can only pass through the power released
      // from the tile.
      gs.ballReady = false;
      respawn(canvas, 16 * 24, 264);
      standing(canvas);
      // Jumping under column 16 hits the question tile at row 9, which turns into tile 41.
      Emulator.key(canvas, -1);
      Emulator.waitFor(() -> gs.levelMap[9][16] == 41, 3000);
      // The player is put back at y 96, above the tile, and the wait expects the released power to
      // set ballReady.
      Emulator.onLoop(canvas, () -> gs.player.reset(16 * 24, 96));
      Emulator.waitFor(() -> gs.ballReady, 3000);
      respawn(canvas, 23 * 24, 264);
      standing(canvas);
      assertTrue(hasEnemy(gs, 52));
      // At column 23 a type 52 walker is present; fire throws the ball, and the walker must vanish
      // within 3000 ms.
      Emulator.key(canvas, -5);
      Emulator.waitFor(() -> !hasEnemy(gs, 52), 3000);
   }

   @Test
   public void aForwardJumpThatBumpsAPlateFromBelowKeepsMovingRight()
   {
      final GameCanvas canvas = play();
      final LevelScreen gs = canvas.gameScreen;
      respawn(canvas, 3 * 24, 264);
      standing(canvas);
      Emulator.onLoop(canvas, () ->
      {
         // The level is left with a single sprite, set up with 62, 4, 10, which the forward jump
         // bumps from below.
         gs.enemies.removeAllElements();
         Sprite plate = new Sprite(canvas);
         plate.setup(62, 4, 10);
         gs.enemies.addElement(plate);
      });
      hold(canvas, -4);
      Emulator.key(canvas, -1);
      // y below 250 shows the player has left the ground at 264. x is taken at that moment and
      // must have grown by the time the player lands.
      Emulator.waitFor(() -> gs.player.y < 250, 2000);
      int bumpX = gs.player.x;
      Emulator.waitFor(() -> gs.player.state == 0 || gs.player.state == 6, 3000);
      assertTrue(gs.player.x > bumpX);
   }

   @Test
   public void aPlateCarriesThePlayerAndTheViewButNotPastTheMapStart()
   {
      final GameCanvas canvas = play();
      final LevelScreen gs = canvas.gameScreen;
      final Sprite plate = new Sprite(canvas);
      Emulator.onLoop(canvas, () ->
      {
         // The player is placed at y 193 with the plate as the only sprite; reaching x 96 shows
         // the plate carrying it and scrolling the view.
         gs.buildLevel(2 * 24, 193);
         gs.enemies.removeAllElements();
         plate.setup(62, 2, 10);
         gs.enemies.addElement(plate);
      });
      Emulator.waitFor(() -> gs.player.x >= 4 * 24, 3000);
      assertTrue(gs.scrollOffsetX < 0);
      Emulator.onLoop(canvas, () ->
      {
         // State -3 and timer 8 * 24 carry the plate, and the player with it, back left here. At x
         // 24 or less the scroll offset must be exactly 0, not positive.
         plate.state = -3;
         plate.timer = 8 * 24;
      });
      Emulator.waitFor(() -> gs.player.x <= 24, 3000);
      assertEquals(0, gs.scrollOffsetX);
   }

   static boolean hasEnemy(LevelScreen gs, int type)
   {
      // Linear scan of the enemies for the first sprite of the given type.
      for (int i = 0; i < gs.enemies.size(); i++)
      {
         if (((Sprite) gs.enemies.elementAt(i)).type == type)
         {
            return true;
         }
      }
      return false;
   }

   @Test
   public void losingTheLastLifeShowsGameOverAndResetReplays()
   {
      GameCanvas canvas = play();
      LevelScreen gs = canvas.gameScreen;
      // With one life left, the respawn at column 36, y 96 costs that life, giving gameState 13
      // and then the game over panel (9).
      gs.livesLeft = 1;
      respawn(canvas, 36 * 24, 96);
      waitForGameState(canvas, 13, 3000);
      assertEquals(0, gs.livesLeft);
      waitForGameState(canvas, 9, 5000);
      // Two rights bring the selection round to 0, then left and fire replay level 1 with lives
      // back to 5.
      Emulator.key(canvas, -4);
      Emulator.key(canvas, -4);
      assertEquals(0, gs.selectedButton);
      Emulator.key(canvas, -3);
      Emulator.key(canvas, -5);
      assertEquals(7, gs.gameState);
      assertEquals(1, gs.levelNumber);
      assertEquals(5, gs.livesLeft);
   }

   @Test
   public void touchingAWalkerCostsALifeAndPlayGoesOnFromTheCheckpoint()
   {
      GameCanvas canvas = play();
      LevelScreen gs = canvas.gameScreen;
      int lives = gs.livesLeft;
      // Holding right from column 54 runs into a walker and costs one life.
      respawn(canvas, 54 * 24, 264);
      standing(canvas);
      hold(canvas, -4);
      waitForGameState(canvas, 13, 3000);
      Emulator.key(canvas, -4);
      assertEquals(lives - 1, gs.livesLeft);
      waitForGameState(canvas, 7, 5000);
      // Play resumes from the checkpoint at column 56, pixel 1344, not from where the life was
      // lost.
      assertEquals(56 * 24, gs.player.x);
      // Standing at column 25 costs a second life, so the count ends two below the start.
      respawn(canvas, 25 * 24, 264);
      waitForGameState(canvas, 13, 3000);
      assertEquals(lives - 2, gs.livesLeft);
   }
}
