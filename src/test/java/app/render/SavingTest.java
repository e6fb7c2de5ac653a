package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class SavingTest {

   @Test
   public void progressAndOptionsSurviveRestartsAndSavesFromTheMenusAndANewAdventureWipesTheProgress() throws Throwable {
      // a first start: vibration off, saved before any adventure
      Phone.toMainMenu();
      toggleVibration();
      assertFalse(Clock.vibrationEnabled);
      // Each restart loads the game's classes anew but keeps the in-memory record stores, so each
      // step sees only what was saved.
      int[] saved = (int[]) InHost.restart(SavingTest.class, "clearTheFirstLevel", null);
      assertTrue(saved[0] > 0);
      InHost.restart(SavingTest.class, "turnVibrationOnBeforeContinue", saved);
      InHost.restart(SavingTest.class, "continueThenStartANewAdventure", saved);
   }

   /** The first record holds the factory profile; the game saves the cleared level. */
   static int[] clearTheFirstLevel(Object unused) {
      // a known player is asked about sound only
      Phone.toMainMenu();
      // The first start's saved options make this a known start, with no language question.
      assertTrue(GameCanvas.registered);
      assertFalse(Clock.vibrationEnabled);
      assertEquals(5, PersistentPlayerData.boyBalls);
      assertEquals(5, PersistentPlayerData.girlBalls);
      Phone.toLevel(0);
      Phone.play();
      Phone.sleep(600);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.breakAllBricks(2048));
      Phone.frames(30);
      // Two presses, as in AdventureTest: first to 2049, then on to the map.
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1795, 5));
      leaveTheMap();
      return profile();
   }

   /** Vibration on before Continue; then, after a quick game, off again: the adventure stays. */
   static void turnVibrationOnBeforeContinue(int[] saved) {
      Phone.toMainMenu();
      // What loads at start equals what was saved on leaving the map.
      assertArrayEquals(saved, profile());
      toggleVibration();
      assertTrue(Clock.vibrationEnabled);
      // A quick game in between must leave the saved adventure as it was.
      playAQuickGame();
      toggleVibration();
      assertFalse(Clock.vibrationEnabled);
      continueToTheMap(saved);
   }

   static void continueThenStartANewAdventure(int[] saved) {
      Phone.toMainMenu();
      assertFalse(Clock.vibrationEnabled);
      assertArrayEquals(saved, profile());
      continueToTheMap(saved);

      // new adventure, yes
      leaveTheMap();
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertEquals(2, GameCanvas.screenState);
      // Reads back what the new adventure saved: its progress and the adventure's hiscore are
      // gone.
      PersistentPlayerData.loadData();
      assertEquals(0, PersistentPlayerData.levelStars[0]);
      assertEquals(0, PersistentPlayerData.unlockedCount);
      assertEquals(0, PersistentPlayerData.topScores[0]);
   }

   private static void continueToTheMap(int[] saved) {
      Phone.press(Phone.FIRE);
      Phone.toMap();
      // Continue restores the saved total and each player's balls.
      assertEquals(saved[0], Canvas.gameScore);
      assertEquals(saved[1], Canvas.playerBalls[1]);
      assertEquals(saved[2], Canvas.playerBalls[2]);
      assertFalse(LevelData.isLocked(1));
   }

   /** From the main menu: a quick game played until no ball is left, then back to the menu. */
   private static void playAQuickGame() {
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilConfig(1025, 200));
      Phone.play();
      Phone.loseBalls();
      assertTrue(Phone.untilConfig(1280, 5));
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }

   /** Pause, main menu: the game saves the profile. */
   private static void leaveTheMap() {
      // Soft left, two down, fire: the pause menu's item for the main menu.
      Phone.press(Phone.SOFT_LEFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.untilScreen(4, 5));
   }

   /** Options, vibration, back: the game saves the profile. */
   private static void toggleVibration() {
      // Three down to options, fire; one down to vibration, fire; soft left goes back and saves.
      for (int i = 0; i < 3; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.SOFT_LEFT);
   }

   private static int[] profile() {
      // The fields compared across restarts; a change in any of them fails the next step.
      return new int[] { PersistentPlayerData.totalScore, PersistentPlayerData.boyBalls, PersistentPlayerData.girlBalls,
            PersistentPlayerData.unlockedCount, PersistentPlayerData.levelStars[0], PersistentPlayerData.levelStars[1] };
   }
}
