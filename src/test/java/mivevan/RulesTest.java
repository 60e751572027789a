/*
 * Checks the level rules directly on LevelScreen, GameCanvas and PlayerController. Each test
 * starts from a map replaced by 15 rows of 20 empty columns with a solid floor on row 13 and no
 * sprites. It then calls the collision, search and player methods step by step and compares tiles,
 * particles, indexes, states and positions.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of play, on a level started as the level select starts it, in a canvas that is not
 * shown, so that no frame runs between the steps.
 */
public class RulesTest
{
   private GameCanvas canvas;
   private LevelScreen gs;

   @Before
   public void startLevelOnAPlainMap()
   {
      // A new canvas is built over the emulator's world rather than taking the emulator's own
      // canvas.
      canvas = new GameCanvas(Emulator.game().world);
      canvas.puzzleScreen.startLevel(0);
      gs = canvas.gameScreen;
      gs.mapCols = 20;
      gs.levelMap = new byte[15][20];
      for (int c = 0; c < 20; c++)
      {
         // Tile 1 fills row 13, whose top at y 312 is where a 48 pixel tall player stands at y
         // 264.
         gs.levelMap[13][c] = 1;
      }
      // Sprites from level 1 are removed, so only those a test adds can interact.
      gs.enemies.removeAllElements();
      gs.pickups.removeAllElements();
   }

   private boolean hits(int side, int x, int y, boolean breaks)
   {
      // Every probe uses a 24 by 48 box and the same margins 3, 6, 6 and 8. The side is a shared
      // key code: -1 up, -2 down, -3 left, -4 right.
      return gs.collidesWithBox(side, x, y, 24, 48, 3, 6, 6, 8, breaks);
   }

   @Test
   public void aSolidTileBlocksEachSideOnlyWhenTheProbeReachesIt()
   {
      // The tile at row 5, column 5 covers pixels 120 to 143 on each axis. The right probe hits
      // from x 93 (93 + 24 + 3 = 120) but not from 92. The left probe hits from x 146 (146 - 3 =
      // 143) but not from 147, and the down probe hits from y 72 (72 + 48 = 120) but not from 71.
      gs.levelMap[5][5] = 3;
      assertTrue(hits(-4, 93, 96, false));
      assertFalse(hits(-4, 92, 96, false));
      assertTrue(hits(-3, 146, 96, false));
      assertFalse(hits(-3, 147, 96, false));
      assertTrue(hits(-2, 120, 72, false));
      assertFalse(hits(-2, 120, 71, false));
      assertTrue(hits(-1, 120, 145, false));
      assertFalse(hits(-1, 120, 146, false));
      // A box above the map gives false.
      assertFalse(hits(-1, 120, -40, false));
   }

   @Test
   public void bricksBreakAndAQuestionTileWakesItsSpriteOnce()
   {
      // Tile 17 only breaks when breaks is true; it then becomes empty and throws 9 particles.
      gs.levelMap[5][5] = 17;
      assertTrue(hits(-1, 120, 145, false));
      assertEquals(17, gs.levelMap[5][5]);
      assertTrue(hits(-1, 120, 145, true));
      assertEquals(0, gs.levelMap[5][5]);
      assertEquals(9, gs.particles.size());

      // Tile 42 hides a sprite placed on the same tile. The first hit turns it into 41 and shows
      // the sprite, and a second hit on 41 changes nothing and adds no particles.
      gs.levelMap[5][5] = 42;
      Sprite ball = new Sprite(canvas);
      ball.setup(64, 5, 5);
      gs.enemies.addElement(ball);
      assertFalse(ball.visible);
      assertTrue(hits(-1, 120, 145, true));
      assertEquals(41, gs.levelMap[5][5]);
      assertTrue(ball.visible);
      assertTrue(hits(-1, 120, 145, true));
      assertEquals(41, gs.levelMap[5][5]);
      assertEquals(9, gs.particles.size());
   }

   @Test
   public void theCollisionSideIsTakenFromThePlayerBox()
   {
      // The first four boxes touch the 24 by 48 box at 100, 100 and give sides 1, 3, 4 and 2; at x
      // 200 the box is clear and the result is -1.
      assertEquals(1, canvas.getCollisionSide(100, 100, 24, 48, 90, 146, 48, 12, 9));
      assertEquals(3, canvas.getCollisionSide(100, 100, 24, 48, 90, 90, 48, 12, 9));
      assertEquals(4, canvas.getCollisionSide(100, 100, 24, 48, 110, 110, 48, 12, 9));
      assertEquals(2, canvas.getCollisionSide(100, 100, 24, 48, 60, 110, 48, 12, 9));
      assertEquals(-1, canvas.getCollisionSide(100, 100, 24, 48, 200, 110, 48, 12, 9));
   }

   @Test
   public void theFirstVisiblePickupIsFoundOrNone()
   {
      // Coins at these columns lie at x 48, 120, 480, 720, 960 and 1440.
      int[] cols = {2, 5, 20, 30, 40, 60};
      for (int i = 0; i < cols.length; i++)
      {
         Sprite coin = new Sprite(canvas);
         coin.setup(49, cols[i], 11);
         gs.pickups.addElement(coin);
      }
      int last = cols.length - 1;
      gs.scrollOffsetX = 0;
      // The result is the first coin whose screen x, column times 24 plus scrollOffsetX, is
      // visible. At -480 the coin at column 20 lands at 0, so the index is 2. At -1000 the coins
      // at columns 40 and 60 land at -40 and 440, neither visible, so the result is -1; an empty
      // range also gives -1.
      assertEquals(0, gs.findVisibleIndex(gs.pickups, 0, last));
      gs.scrollOffsetX = -480;
      assertEquals(2, gs.findVisibleIndex(gs.pickups, 0, last));
      gs.scrollOffsetX = -900;
      assertEquals(4, gs.findVisibleIndex(gs.pickups, 0, last));
      gs.scrollOffsetX = -1200;
      assertEquals(5, gs.findVisibleIndex(gs.pickups, 0, last));
      gs.scrollOffsetX = -1000;
      assertEquals(-1, gs.findVisibleIndex(gs.pickups, 0, last));
      assertEquals(-1, gs.findVisibleIndex(gs.pickups, 0, -1));
   }

   private void until(int state, int ticks, boolean jumping)
   {
      PlayerController player = gs.player;
      // Steps at most the given number of ticks, calling advance while jumping and update
      // otherwise, and stops as soon as the state is reached.
      for (int i = 0; i < ticks && player.state != state; i++)
      {
         if (jumping)
         {
            player.advance();
         }
         else
         {
            player.update();
         }
      }
      assertEquals(state, player.state);
   }

   @Test
   public void thePlayerChangesStateOnKeysLandingAndJumps()
   {
      PlayerController player = gs.player;
      player.reset(48, 96);
      // After a reset to y 96 in the air, up gives state 2, and updates bring the player down onto
      // the floor at y 264 in state 0.
      player.onKeyPressed(-1);
      assertEquals(2, player.state);
      until(0, 40, false);
      assertEquals(264, player.y);
      // Right gives 6 and its release gives 0. Left gives 1 facing left, key 52 gives 7 while left
      // is held, and releasing left returns to 1.
      player.onKeyPressed(-4);
      assertEquals(6, player.state);
      player.onKeyReleased(-4);
      assertEquals(0, player.state);
      player.onKeyPressed(-3);
      assertEquals(1, player.state);
      assertFalse(player.facingRight);
      player.onKeyPressed(52);
      assertEquals(7, player.state);
      player.onKeyReleased(-3);
      assertEquals(1, player.state);

      // Up while in state 1 gives 14, which reaches y 264 - 14 * 8 = 152 in state 15 and comes
      // back down to 264 in state 1.
      player.onKeyPressed(-1);
      assertEquals(14, player.state);
      until(15, 20, true);
      assertEquals(264 - 14 * 8, player.y);
      until(1, 20, true);
      assertEquals(264, player.y);

      // Right twice still gives 6, and up from it gives 8. Down after one frame gives 9, which
      // lands further right.
      player.onKeyPressed(-4);
      player.onKeyPressed(-4);
      assertEquals(6, player.state);
      player.onKeyPressed(-1);
      assertEquals(8, player.state);
      player.advance();
      player.onKeyPressed(-2);
      assertEquals(9, player.state);
      int x = player.x;
      until(0, 20, true);
      assertEquals(264, player.y);
      assertTrue(player.x > x);

      // A frozen player ignores up and stays in state 0.
      player.frozen = true;
      player.onKeyPressed(-1);
      assertEquals(0, player.state);
   }
}
