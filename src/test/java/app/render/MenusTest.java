/*
 * Walks the main menu with single key presses. UP from the first item wraps to the last one, and
 * the options item is then reached by index. In options, FIRE toggles the music mute, and a fresh
 * SaveData.load proves the toggle was written out. SOFT_LEFT leaves options. The help item then
 * scrolls while DOWN is held, and FIRE closes it back to screen 4.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class MenusTest {

   @Test
   public void optionsAreSavedTheHelpScrollsAndBackLeadsToTheMainMenu() {
      Phone.toMainMenu();
      Phone.press(Phone.UP);
      assertEquals(6, GameScreen.selectedIndex);
      // DOWN from 6 wraps to 0, and three more presses reach index 3, whose screen shows right
      // softkey 4.
      Phone.press(Phone.DOWN);
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      assertEquals(4, GameCanvas.rightSoftkey);
      Phone.press(Phone.FIRE);
      assertTrue(GameCanvas.musicMuted);
      // Cleared in memory so that only the reload below can set it again.
      GameCanvas.musicMuted = false;
      assertTrue(SaveData.load());
      assertTrue(GameCanvas.musicMuted);
      // a key with no meaning here changes nothing
      Phone.press(48);
      assertEquals(0, GameScreen.selectedIndex);
      assertEquals(4, GameCanvas.rightSoftkey);
      Phone.press(Phone.SOFT_LEFT);
      // Leaving options clears the right softkey back to -1.
      assertEquals(-1, GameCanvas.rightSoftkey);

      for (int i = 0; i < 4; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      assertTrue(GameCanvas.menu.visible);
      // Held rather than pressed, so the scroll goes on over 20 painted frames.
      Phone.hold(Phone.DOWN, 20);
      assertTrue(BitmapFont.scrollOffset > 0);
      Phone.press(Phone.FIRE);
      assertFalse(GameCanvas.menu.visible);
      assertEquals(4, GameCanvas.screenState);
   }
}
