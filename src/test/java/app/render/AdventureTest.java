/*
 * Plays level 1-1 through the Phone helpers: a ball is launched from the stock, every brick is
 * broken, and two FIRE presses carry the game through config states 2049 and 1795, after which
 * level 1 is open and level 0 has stars.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class AdventureTest {

   @Test
   public void aClearedLevelShowsItsGoalsAndScoreThenOpensLevelsOnTheMap() {
      Phone.toMainMenu();
      Phone.toLevel(0);
      assertEquals(0, Curves.currentLevel);
      assertEquals(1, Canvas.player);
      assertEquals(5, Canvas.ballStock);
      Phone.play();
      assertTrue(Canvas.remainingBricks > 0);
      // FIRE is pressed only after 600 ms; the launched ball then comes out of the stock, so 5
      // becomes 4 with one ball in play.
      Phone.sleep(600);
      Phone.press(Phone.FIRE);
      Phone.frames(2);
      assertEquals(4, Canvas.ballStock);
      assertEquals(1, Canvas.ballsInPlay);

      assertTrue(Phone.breakAllBricks(2048));
      assertTrue(Canvas.tilesDestroyed > 0);
      Phone.frames(30);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(2049, 5));
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1795, 5));
      assertTrue(PersistentPlayerData.unlockedCount >= 1);
      assertFalse(LevelData.isLocked(1));
      assertTrue(PersistentPlayerData.levelStars[0] >> 8 >= 1);
   }
}
