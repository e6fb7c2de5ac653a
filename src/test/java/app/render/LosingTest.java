package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class LosingTest {

   @Test
   public void outOfBallsLeadsBackToTheMapAndWithBothPlayersOutToTheSummaryAndTheMenu() {
      Phone.toMainMenu();
      Phone.toLevel(0);
      Phone.play();
      Canvas.comboMultiplier = 0;
      assertTrue(Phone.untilConfig(1792, 20));
      assertEquals(Integer.valueOf(1793), Config.stateStack.peek());
      assertEquals(0, Canvas.playerStats[1]);
      Phone.toMap();
      assertEquals(2, GameCanvas.screenState);

      Phone.choose(Phone.RIGHT);
      assertEquals(2, Canvas.levelIndex);
      Phone.play();
      Canvas.totalScore = 300;
      Canvas.comboMultiplier = 0;
      assertTrue(Phone.untilConfig(1792, 20));
      assertEquals(Integer.valueOf(1281), Config.stateStack.peek());
      Phone.untilPeak();
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1281, 20));
      assertTrue(PersistentPlayerData.topScores[0] >= 300);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }
}
