/*
 * Plays a two-player adventure level until each player in turn runs out of balls, and checks the
 * way back to the map and then to the closing summary. The first player (index 1) loses level 0,
 * and Config passes 1792 and stacks 1793 before toMap. The second player then loses too. Their
 * level score is kept so it can be checked against top score slot 0, and the main menu follows
 * with both saved ball counts at 5.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class LosingTest {

   @Test
   public void outOfBallsLeadsBackToTheMapAndWithBothPlayersOutTheSummaryCountsTheLastLevelOnce() {
      Phone.toMainMenu();
      Phone.toLevel(0);
      Phone.play();
      Phone.loseBalls();
      assertTrue(Phone.untilConfig(1792, 20));
      // The dialog state 1792 is active, and the state under it on the stack decides what follows;
      // 1793 here leads back to the map.
      assertEquals(Integer.valueOf(1793), Config.stateStack.peek());
      assertEquals(0, Canvas.playerBalls[1]);
      Phone.toMap();
      assertEquals(2, GameCanvas.screenState);

      // H is out too: her level's score is the game's whole score, his unfinished one banks nothing
      Phone.choose(Phone.RIGHT);
      // The panel's right side is the second player's, so index 2 becomes current.
      assertEquals(2, Canvas.player);
      Phone.play();
      Phone.loseBalls();
      // Read before the dialogs, because the summary check compares the first top score against
      // this exact value.
      int score = Canvas.levelScore;
      assertTrue(score > 0);
      assertTrue(Phone.untilConfig(1792, 20));
      assertEquals(Integer.valueOf(1281), Config.stateStack.peek());
      // Waits until the banner has fully slid in, so the fire press lands on a shown dialog.
      Phone.untilPeak();
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1281, 20));
      // Slot 0 equals this level's score alone: the first player's unfinished level added nothing
      // and this one was not added twice.
      assertEquals(score, PersistentPlayerData.topScores[0]);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
      // the adventure starts over with 5 balls each, as saved
      assertEquals(5, PersistentPlayerData.boyBalls);
      assertEquals(5, PersistentPlayerData.girlBalls);
   }
}
