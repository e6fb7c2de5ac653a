package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class SavingTest {

   @Test
   public void preferencesAndProgressSurviveARestartAndANewAdventureWipesTheProgress() {
      Phone.toMainMenu();
      // options: sound off, vibration off
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(GameCanvas.musicMuted);
      assertFalse(Clock.vibrationEnabled);
      PersistentPlayerData.levelStars[0] = 0x307;
      PersistentPlayerData.unlockedCount = 3;
      PersistentPlayerData.topScores[0] = 1234;
      PersistentPlayerData.questStarted = true;
      Canvas.playerStats[1] = 2;
      Canvas.playerStats[2] = 4;
      PersistentPlayerData.saveData();

      GameCanvas.musicMuted = false;
      Clock.vibrationEnabled = true;
      Phone.start();
      assertTrue(GameCanvas.registered);
      assertFalse(Clock.vibrationEnabled);
      assertEquals(0x307, PersistentPlayerData.levelStars[0]);
      assertEquals(3, PersistentPlayerData.unlockedCount);
      assertEquals(1234, PersistentPlayerData.topScores[0]);
      assertEquals(2, PersistentPlayerData.boyBalls);
      assertEquals(4, PersistentPlayerData.girlBalls);
      // a known player is asked about sound only
      assertTrue(Phone.untilScreen(7, 400));
      Phone.press(Phone.FIRE);
      Phone.untilScreen(5, 10);
      Phone.press(Phone.FIRE);
      Phone.untilScreen(4, 10);

      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertEquals(2, GameCanvas.screenState);
      PersistentPlayerData.loadData();
      assertEquals(0, PersistentPlayerData.levelStars[0]);
      assertEquals(0, PersistentPlayerData.unlockedCount);
      assertEquals(0, PersistentPlayerData.topScores[0]);
   }
}
