package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class QuickGameTest {

   @Test
   public void aQuickGamePlaysRandomLevelsWithFiveBallsThenShowsItsSummaryAndKeepsTheHiscore() {
      Phone.toMainMenu();
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1025, 200));
      assertTrue(Canvas.aimLocked);
      assertEquals(5, Canvas.comboMultiplier);
      assertTrue(Curves.currentLevel % 10 != 9);
      Phone.play();
      Canvas.totalScore = 700;
      Canvas.comboMultiplier = 0;
      assertTrue(Phone.untilConfig(1280, 20));
      assertEquals(700, PersistentPlayerData.topScores[3]);
      assertEquals(0, PersistentPlayerData.topScores[0]);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }
}
