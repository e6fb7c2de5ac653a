/*
 * Starts a quick game from the main menu's third item and follows it from board to board. There
 * are five balls in stock, and one is taken when the first ball launches by itself. Two boards are
 * cleared through breakAllBricks, each reaching 770 with the game score equal to the level score,
 * and play resumes at 1025. The remaining balls are then lost, and state 1280 files the total in
 * top score slot 3.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class QuickGameTest {

   @Test
   public void aQuickGameFromAFirstStartPlaysItsFiveBallsFromBoardToBoardThenShowsItsSummaryAndKeepsTheHiscore() {
      Phone.toMainMenu();
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1025, 200));
      assertTrue(Canvas.quickGame);
      assertEquals(5, Canvas.ballStock);
      assertTrue(Curves.currentLevel % 10 != 9);
      Phone.play();
      // the first ball waits on the paddle, then goes by itself
      for (int i = 0; i < 1000 && Canvas.ballsInPlay == 0; i++) {
         Phone.frames(1);
         Phone.sleep(10);
      }
      // 5 before the launch, 4 after it: the ball in play came from the stock.
      assertEquals(4, Canvas.ballStock);
      // a cleared board leads on to another level, which counts on from the total so far
      for (int board = 0; board < 2; board++) {
         assertTrue(Phone.breakAllBricks(770));
         assertEquals(Canvas.levelScore, Canvas.gameScore);
         assertTrue(Phone.untilConfig(1025, 20));
         Phone.play();
         Phone.sleep(600);
         // After the wait, FIRE launches the new board's first ball.
         Phone.press(Phone.FIRE);
      }
      Phone.loseBalls();
      assertTrue(Phone.untilConfig(1280, 5));
      assertTrue(PersistentPlayerData.totalScore > 0);
      assertEquals(PersistentPlayerData.totalScore, PersistentPlayerData.topScores[3]);
      // Slot 0, which the two-player adventure fills in LosingTest, stays empty after a quick
      // game.
      assertEquals(0, PersistentPlayerData.topScores[0]);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }
}
