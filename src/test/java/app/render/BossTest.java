/*
 * Opens the whole map by writing 0x307 into the first 49 levels, then beats two shooters. On level
 * 1-10 the score must enter the empty total exactly once; at map selection 49 the win leads
 * through state 1282 to screen 4. beatTheShooter runs one fight and expects config state 1792 when
 * it is called.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class BossTest {

   @Test
   public void aShooterBeatenCarriesItsLevelScoreOnceAndTheLastOneLeadsToTheFinalScreen() {
      Phone.toMainMenu();
      for (int level = 0; level < 49; level++) {
         PersistentPlayerData.levelStars[level] = 0x307;
      }
      PersistentPlayerData.unlockedCount = 49;
      PersistentPlayerData.questStarted = true;
      // The filled levels and counts are written to the record store before any level is entered.
      PersistentPlayerData.saveData();

      // level 1-10: its shooter beaten with balls left, from a total of 0
      Phone.toLevel(9);
      assertTrue(Curves.bossLevel);
      assertEquals(0, Curves.bossIndex);
      beatTheShooter();
      assertEquals(2049, Config.activeState);
      assertTrue(Canvas.levelScore > 0);
      assertEquals(Canvas.levelScore, PersistentPlayerData.totalScore);
      assertEquals(Canvas.levelScore, Canvas.gameScore);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1795, 5));
      assertFalse(LevelData.isLocked(10));

      // level 5-10, the last, further on the map
      for (int i = 0; i < 500 && Config.mapSelection < 49; i++) {
         // The 500-press cap ends the walk if mapSelection never reaches 49.
         Phone.press(Phone.RIGHT);
      }
      Phone.choose(Phone.LEFT);
      assertTrue(Curves.bossLevel);
      assertEquals(4, Curves.bossIndex);
      beatTheShooter();
      assertEquals(1282, Config.activeState);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }

   /** The stage dialog, then play until the level ends: the shooter's lives go, its gifts fall. */
   private static void beatTheShooter() {
      assertEquals(1792, Config.activeState);
      Phone.throughDialogs(1025);
      Phone.play();
      long start = System.currentTimeMillis();
      // The 90 second cap stops the loop if the fight never leaves state 1025, so the lives
      // assertion fails instead of the run hanging.
      while (Config.state == 1025 && System.currentTimeMillis() - start < 90000) {
         Phone.playFrame(true);
      }
      assertEquals(0, BubbleShooter.lives);
      Phone.frames(1);
   }
}
