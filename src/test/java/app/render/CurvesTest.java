/*
 * Drives Curves.updateFrame and Curves.hitTile on level 1-1 with the board emptied, placing ball 0
 * by hand and stepping single frames. The last test checks how much a falling bonus paints and the
 * clamp in GraphicsUtil.drawImageRegion.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The ball, paddle and brick rules, on level 1-1 as the game sets it up. */
@RunWith(InHost.class)
public class CurvesTest {
   static final int EXPLOSIVE = 1, SOLID = 2, HARD = 3, RED = 5, BLUE = 6;

   @Before
   public void inALevelWithAnEmptyBoard() {
      // The level is entered only once per class loading; later tests just wipe its board and
      // balls.
      if (Curves.grid == null) {
         Phone.toMainMenu();
         Phone.toLevel(0);
         Phone.play();
      }
      for (int layer = 0; layer < 4; layer++) {
         for (int cell = 0; cell < 154; cell++) {
            Curves.grid[layer][cell] = 0;
         }
      }
      for (int ball = 0; ball < Curves.maxBalls; ball++) {
         Curves.ballState[ball] = 0;
      }
      // the paddle settles at its height
      for (int i = 0; i < 40; i++) {
         frame();
      }
   }

   private static void ball(int x, int y, int vx, int vy) {
      Curves.ballState[0] = 1;
      Curves.ballStuck[0] = 0;
      Curves.ballSpeed[0] = 2;
      Curves.ballX[0] = x;
      Curves.ballY[0] = y;
      Curves.ballVelX[0] = vx;
      Curves.ballVelY[0] = vy;
   }

   private static void frame() {
      Curves.updateFrame(false, false, false, false);
   }

   @Test
   public void thePaddleSendsTheBallUpToTheSideItHitsAndTheWallsSendItBack() {
      // The ball starts 100 above touching the paddle and moves down 100 a frame, so one frame
      // lands it a quarter of the paddle's width right of centre, then left of it.
      int top = Curves.paddleY - Curves.ballRadius - 100;
      ball(Curves.paddleX + Curves.paddleHalfWidth / 2, top, 0, 100);
      frame();
      assertTrue(Curves.ballVelY[0] < 0);
      assertTrue(Curves.ballVelX[0] > 0);
      ball(Curves.paddleX - Curves.paddleHalfWidth / 2, top, 0, 100);
      frame();
      assertTrue(Curves.ballVelY[0] < 0);
      assertTrue(Curves.ballVelX[0] < 0);
      ball(Curves.ballRadius + 100, 60000, -50, -50);
      frame();
      assertTrue(Curves.ballVelX[0] > 0);
      ball(50000, 500, 30, -60);
      frame();
      assertTrue(Curves.ballVelY[0] > 0);
   }

   @Test
   public void aBallLostBelowEndsTheBonusesAndTheNextWaits() {
      BonusManager.bonusActive[6] = true;
      // From y 129000 moving down 200 the ball is gone after one frame: it is off, bonus 6 ends
      // and the next ball waits at least 1500 ms.
      ball(50000, 129000, 0, 200);
      long now = Clock.elapsedTime();
      frame();
      assertEquals(0, Curves.ballState[0]);
      assertFalse(BonusManager.bonusActive[6]);
      assertTrue(Canvas.nextBallTime >= now + 1500);
   }

   @Test
   public void bricksBreakHardOnesWeakenSolidOnesStayAndExplosiveOnesTakeTheirNeighbours() {
      ball(0, 0, 0, -100);
      int score = Canvas.levelScore;
      int broken = Canvas.tilesDestroyed;
      // The value at bit 8 makes this brick drop a bonus, so one of types 1 to 6 must then appear
      // in the 20 bonus slots.
      Curves.grid[0][12] = RED | 1 << 8;
      assertTrue(Curves.hitTile(0, 12));
      assertEquals(0, Curves.grid[0][12]);
      assertEquals(score + 50, Canvas.levelScore);
      assertEquals(broken + 1, Canvas.tilesDestroyed);
      boolean coin = false;
      for (int i = 0; i < 20; i++) {
         coin |= BonusManager.bonusType[i] >= 1 && BonusManager.bonusType[i] <= 6;
      }
      assertTrue(coin);

      Curves.grid[0][13] = HARD;
      // A hard brick turns red instead of breaking, so hitTile returns false.
      assertFalse(Curves.hitTile(0, 13));
      assertEquals(RED, Curves.grid[0][13]);
      Curves.grid[0][14] = SOLID;
      assertFalse(Curves.hitTile(0, 14));
      assertEquals(SOLID, Curves.grid[0][14]);

      // a second brick of the same kind in a row counts as a combo
      Curves.grid[0][15] = RED;
      Curves.hitTile(0, 15);
      assertEquals(1, Curves.comboCount);

      // Cell 39 is left of 40, and cells 51 and 29 lie eleven after and before it. The blast
      // spreads over frames, so up to 200 frames 20 ms apart run until all three are empty, while
      // the solid brick at 29 stays.
      Curves.grid[0][40] = EXPLOSIVE;
      Curves.grid[0][39] = BLUE;
      Curves.grid[0][51] = BLUE;
      Curves.grid[0][29] = SOLID;
      assertFalse(Curves.hitTile(0, 40));
      assertEquals(EXPLOSIVE, Curves.grid[0][40] & 31);
      for (int i = 0; i < 200 && (Curves.grid[0][40] | Curves.grid[0][39] | Curves.grid[0][51]) != 0; i++) {
         frame();
         Phone.sleep(20);
      }
      assertEquals(0, Curves.grid[0][40]);
      assertEquals(0, Curves.grid[0][39]);
      assertEquals(0, Curves.grid[0][51]);
      assertEquals(SOLID, Curves.grid[0][29]);
   }

   @Test
   public void aFallingBonusIsDrawnFromItsOwnCellAndARegionStartingLeftOfAnImageOnlyDrawsWhatIsInside() {
      for (int i = 0; i < 20; i++) {
         BonusManager.bonusType[i] = 0;
      }
      Image screen = Image.createImage(240, 320);
      RectBatch.graphics = screen.getGraphics();
      // a brick holding bonus 5 drops it
      BonusManager.spawnBonus(100, 100, 5);
      BonusManager.updateBonuses();
      int[] row = new int[48];
      // Reads 48 pixels of row 104 from x 100: x 102 is painted and x 130 is still white, so the
      // bonus is drawn narrower than that.
      screen.getRGB(row, 0, 48, 100, 104, 48, 1);
      assertTrue(row[2] != -1);
      assertEquals(-1, row[30]);

      Image strip = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
      // Source x -1 with width 2 is clamped to x 0 and width 1, and the destination moves from 10
      // to 11, so only the red pixel lands, at x 11, while x 10 and 12 stay white (-1).
      GraphicsUtil.drawImageRegion(RectBatch.graphics, strip, 10, 10, -1, 0, 2, 1);
      screen.getRGB(row, 0, 3, 10, 10, 3, 1);
      assertEquals(-1, row[0]);
      assertEquals(0xFFFF0000, row[1]);
      assertEquals(-1, row[2]);
   }
}
