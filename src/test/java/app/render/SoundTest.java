/*
 * Follows the map's music loop on channel 0 through the map, a level, a cleared level and the
 * pause menu. The loop plays on the map, is silent while the level is played and cleared, and
 * plays again once state 1795 is back. Pausing on the map stops it and resuming starts it again.
 * Muting from the pause menu's options and then continuing from the main menu leaves all seven
 * channels silent. playing reads private arrays of SoundManager and SoundPlayer through
 * reflection.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class SoundTest {

   @Test
   public void theMapsLoopPlaysOnTheMapAfterALevelAndAfterResumeNeverDuringALevelAndNotWithSoundOff() throws Exception {
      Phone.toMainMenu();
      Phone.press(Phone.FIRE);
      Phone.toMap();
      assertEquals(1, playing(0));
      // One step right on the map, so this plays the second level, not level 0.
      Phone.press(Phone.RIGHT);
      Phone.choose(Phone.LEFT);
      Phone.play();
      assertEquals(0, playing(0));
      Phone.sleep(600);
      Phone.press(Phone.FIRE);
      // Even after the last brick, with Config at 2048, the map's loop has not started.
      assertTrue(Phone.breakAllBricks(2048));
      assertEquals(0, playing(0));
      Phone.frames(30);
      // Thirty frames and two FIRE presses take the end-of-level screens back to the map, state
      // 1795.
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1795, 5));
      assertEquals(1, playing(0));

      // pause on the map, then resume
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(0, playing(0));
      Phone.press(Phone.FIRE);
      assertEquals(2, GameCanvas.screenState);
      assertEquals(1, playing(0));

      // pause, options, sound off, back to the main menu, continue
      Phone.press(Phone.SOFT_LEFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertTrue(GameCanvas.musicMuted);
      Phone.press(Phone.SOFT_LEFT);
      // Three UP presses move the main menu's selection to the item whose FIRE leads on to the
      // map.
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1795, 3000));
      // With sound off, every channel 0 to 6 must be silent, not just the map's.
      for (int channel = 0; channel < 7; channel++) {
         assertEquals(0, playing(channel));
      }
   }

   /** 1 while the channel's player plays, as SoundPlayer marks it. */
   private static int playing(int channel) throws Exception {
      Field slots = SoundManager.class.getDeclaredField("slots");
      Field states = SoundPlayer.class.getDeclaredField("states");
      // Both fields are private, so access is opened before get(null), which reads them as static
      // fields.
      slots.setAccessible(true);
      states.setAccessible(true);
      int slot = ((int[]) slots.get(null))[channel];
      // A channel's slot indexes SoundPlayer's states; a negative slot means no player, counted as
      // not playing.
      return slot < 0 ? 0 : ((int[]) states.get(null))[slot];
   }
}
