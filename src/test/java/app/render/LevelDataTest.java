/*
 * Checks LevelData and PersistentPlayerData on their own: unlocking and locking in a table reset
 * to 50 levels, the star total that holds back a shooter's level, the loaded goals, and the order
 * of the hiscore tables.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level locking, the goals read from levels.set, and the hiscore table. */
@RunWith(InHost.class)
public class LevelDataTest {

   @Test
   public void unlockingMarksTheLevelNewAndRaisesTheHighestOpenLockingTakesItBack() {
      // After resizeAndReset(50) level 5 is locked; unlocking it sets its upper byte to -1 and the
      // unlocked count to 5, and opening the lower level 3 afterwards leaves that count at 5.
      PersistentPlayerData.resizeAndReset(50);
      assertTrue(LevelData.isLocked(5));
      LevelData.setLevelState(5, true);
      assertFalse(LevelData.isLocked(5));
      assertEquals(-1, PersistentPlayerData.levelStars[5] >> 8);
      assertEquals(5, PersistentPlayerData.unlockedCount);
      LevelData.setLevelState(3, true);
      assertEquals(5, PersistentPlayerData.unlockedCount);
      // every tenth level is the shooter's, open or not
      assertFalse(LevelData.isBossLevel(5));
      LevelData.setLevelState(9, true);
      assertTrue(LevelData.isBossLevel(9));
      // Locking resets the level's stored value to 0; index 50, past the 50 levels, also reads as
      // locked.
      LevelData.setLevelState(9, false);
      assertTrue(LevelData.isLocked(9));
      assertEquals(0, PersistentPlayerData.levelStars[9]);
      assertTrue(LevelData.isLocked(50));
   }

   @Test
   public void theShootersLevelWaitsForFifteenStarsABlock() {
      PersistentPlayerData.resizeAndReset(50);
      PersistentPlayerData.unlockedCount = 9;
      for (int level = 0; level < 4; level++) {
         PersistentPlayerData.levelStars[level] = 0x307;
      }
      PersistentPlayerData.levelStars[4] = 0x105;
      // Four levels at 0x307 and one at 0x105 give 14 stars and the shooter's level still waits; a
      // sixth level at 0x101 makes the total enough.
      assertEquals(14, PersistentPlayerData.getStarCount());
      assertTrue(LevelData.needsMoreStars());
      PersistentPlayerData.levelStars[5] = 0x101;
      assertFalse(LevelData.needsMoreStars());
      PersistentPlayerData.unlockedCount = 10;
      assertEquals(30, PersistentPlayerData.getUnlockCost());
   }

   @Test
   public void goalsAreReadWithBrickAndCoinCountsScaledDown() {
      Phone.start();
      LevelData.loadLevels();
      assertEquals(0, LevelData.goalKinds[0][0]);
      assertEquals(41, LevelData.goalTargets[0][0]);
      assertEquals(1, LevelData.goalKinds[0][1]);
      assertEquals(3, LevelData.goalKinds[0][2]);
      assertEquals(2750, LevelData.goalTargets[0][2]);
      assertEquals(2, LevelData.goalKinds[1][2]);
      assertEquals(3, LevelData.goalTargets[1][2]);
      assertEquals("Goals", ResultPanel.labels[0]);
   }

   @Test
   public void aHiscoreTakesItsPlaceInItsOwnTableAndEqualScoresGoAboveOlderOnes() {
      for (int i = 0; i < 6; i++) {
         PersistentPlayerData.topScores[i] = 0;
      }
      // Table 0 keeps its best three in slots 0 to 2 in falling order, and 100 and 0 stay out of
      // those slots.
      PersistentPlayerData.addHiscore(500, 0);
      PersistentPlayerData.addHiscore(900, 0);
      PersistentPlayerData.addHiscore(700, 0);
      PersistentPlayerData.addHiscore(100, 0);
      PersistentPlayerData.addHiscore(0, 0);
      assertEquals(900, PersistentPlayerData.topScores[0]);
      assertEquals(700, PersistentPlayerData.topScores[1]);
      assertEquals(500, PersistentPlayerData.topScores[2]);
      // The new 700 goes above the older one, pushing it and 500 down, so slot 2 still reads 700.
      PersistentPlayerData.addHiscore(700, 0);
      assertEquals(700, PersistentPlayerData.topScores[2]);
      // A score for table 1 lands at slot 3 and leaves table 0 untouched.
      PersistentPlayerData.addHiscore(300, 1);
      assertEquals(300, PersistentPlayerData.topScores[3]);
      assertEquals(900, PersistentPlayerData.topScores[0]);
   }
}
