package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class BossTest {

   @Test
   public void theLastShooterBeatenLeadsToTheFinalScreenAndTheMenu() {
      Phone.toMainMenu();
      for (int level = 0; level < 49; level++) {
         PersistentPlayerData.levelStars[level] = 0x307;
      }
      PersistentPlayerData.unlockedCount = 49;
      PersistentPlayerData.questStarted = true;
      PersistentPlayerData.saveData();
      Phone.toLevel(49);
      // the stage dialog comes first, then play
      assertEquals(1792, Config.activeState);
      assertTrue(Curves.bossLevel);
      assertEquals(4, Curves.bossIndex);
      Phone.throughDialogs(1025);
      Phone.play();
      for (int i = 0; i < 300 && BubbleShooter.mode != 1; i++) {
         Phone.frames(1);
      }
      assertTrue(BubbleShooter.active);
      Phone.sleep(600);
      Phone.press(Phone.FIRE);
      Phone.frames(1);
      assertEquals(1, Canvas.activeBubbleCount);
      // the ball reaches the shooter at its last life
      BubbleShooter.lives = 1;
      Curves.ballX[0] = (BubbleShooter.x - 16 + 7) * Curves.scaleX;
      Curves.ballY[0] = (BubbleShooter.y - 38 + 7) * Curves.scaleY;
      Phone.frames(1);
      assertEquals(4, BubbleShooter.mode);
      // the shooter's last gifts fall, then five seconds of its portals before fire ends the level
      for (int i = 0; i < 1000 && Config.activeState == 1025; i++) {
         Phone.frames(1);
         Phone.sleep(20);
         if (i > 300 && Config.state == 1025) {
            Phone.press(Phone.FIRE);
         }
      }
      assertEquals(1282, Config.activeState);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }
}
