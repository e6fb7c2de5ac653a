/*
 * Checks a first start from the MIDlet launch: screen 1 after two frames, then 11, then the
 * language screen 6, where FIRE picks English. On the sound screen 7, DOWN then FIRE mutes the
 * music. On the splash, UP leaves it at 5, and FIRE reaches the main menu with its overlay hidden.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class StartTest {

   @Test
   public void firstStartShowsBothLogosAsksLanguageAndSoundThenTheSplashLeadsToTheMenu() {
      Phone.start();
      Phone.frames(2);
      assertEquals(1, GameCanvas.screenState);
      assertTrue(Phone.untilScreen(11, 100));
      assertTrue(Phone.untilScreen(6, 200));
      Phone.press(Phone.FIRE);
      assertEquals("EN", GameCanvas.langCode);
      assertTrue(Phone.untilScreen(7, 5));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(GameCanvas.musicMuted);
      assertTrue(Phone.untilScreen(5, 5));
      Phone.press(Phone.UP);
      assertEquals(5, GameCanvas.screenState);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
      assertFalse(GameCanvas.menu.visible);
   }
}
