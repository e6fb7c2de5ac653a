/*
 * Checks the pause menu during a level. SOFT_LEFT switches to screen 4, and FIRE resumes to screen
 * 2 with freezeActive and gamePaused set, the countdown the test's name speaks of. Pausing again,
 * DOWN and FIRE open options, and SOFT_LEFT from there lands on the main menu.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class PauseTest {

   @Test
   public void pauseResumesWithACountdownAndItsOptionsLeadBackToTheMainMenu() {
      Phone.toMainMenu();
      Phone.toLevel(0);
      // the level's own countdown holds the clock too
      assertTrue(Canvas.freezeActive);
      assertTrue(Clock.isPaused());
      Phone.play();
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(4, GameCanvas.screenState);
      Phone.press(Phone.FIRE);
      assertEquals(2, GameCanvas.screenState);
      assertTrue(Canvas.freezeActive);
      assertTrue(Canvas.gamePaused);

      Phone.press(Phone.SOFT_LEFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(4, GameCanvas.rightSoftkey);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(-1, GameCanvas.rightSoftkey);
      // the main menu's seven items, not the pause menu's three
      for (int i = 0; i < 6; i++) {
         Phone.press(Phone.DOWN);
      }
      // From 0, six DOWN presses reach 6 only in a list of at least seven items; the pause menu's
      // three would have wrapped first.
      assertEquals(6, GameScreen.selectedIndex);
   }
}
