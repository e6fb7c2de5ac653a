package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as the phone does: the MIDlet is started, then each frame paints the screen and
 * each key goes through the screen's key handlers.
 */
final class Phone {
   /**
    * Key codes as the device sends them; 48 is the digit 0 key.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static Image display;

   /** Starts the MIDlet; its repaint timer is stopped so that the test paints the frames. */
   static void start() {
      display = Image.createImage(240, 320);
      new WB2Deluxe().startApp();
      // Stopped so that no timer paints between the test's own frames.
      BaseGame.screen.stopRepaintLoop();
   }

   static Graphics frames(int count) {
      Graphics g = display.getGraphics();
      for (int i = 0; i < count; i++) {
         BaseGame.screen.paint(g);
      }
      return g;
   }

   static void press(int key) {
      BaseGame.screen.keyPressed(key);
      // A frame between press and release lets the screen see the key held down.
      frames(1);
      BaseGame.screen.keyReleased(key);
      frames(1);
   }

   static void hold(int key, int count) {
      BaseGame.screen.keyPressed(key);
      frames(count);
      BaseGame.screen.keyReleased(key);
   }

   /** Paints frames until GameCanvas is in the given state; false after limit frames. */
   static boolean untilScreen(int screenState, int limit) {
      for (int i = 0; i < limit && GameCanvas.screenState != screenState; i++) {
         frames(1);
      }
      return GameCanvas.screenState == screenState;
   }

   /** Paints frames until Config has entered the given state; false after limit frames. */
   static boolean untilConfig(int state, int limit) {
      for (int i = 0; i < limit && Config.activeState != state; i++) {
         frames(1);
      }
      return Config.activeState == state;
   }

   /** From a start to the main menu: language (asked on a first start only), sound on, the splash. */
   static void toMainMenu() {
      start();
      // If screen 6 never comes within 400 frames, the language question is skipped.
      if (untilScreen(6, 400)) {
         press(FIRE);
      }
      untilScreen(7, 400);
      press(FIRE);
      untilScreen(5, 10);
      press(FIRE);
      untilScreen(4, 10);
   }

   /** Goes on through the dialogs, pressing fire at each, until the map is shown. */
   static void toMap() {
      throughDialogs(1795);
   }

   /** Goes on through the dialogs, pressing fire at each, until Config has entered state. */
   static void throughDialogs(int state) {
      // 3000 frames cap the walk.
      for (int i = 0; i < 3000 && Config.activeState != state; i++) {
         // Fire is pressed only once the banner is at its peak.
         if (Config.activeState == 1792 && Banner.atPeak) {
            press(FIRE);
         } else {
            frames(1);
         }
      }
   }

   /** From the main menu: continues the adventure and starts the level that many steps on. */
   static void toLevel(int level) {
      press(FIRE);
      toMap();
      for (int i = 0; i < level; i++) {
         press(RIGHT);
      }
      choose(LEFT);
   }

   /** On the map: opens the level panel and starts the level for the player on that side. */
   static void choose(int side) {
      press(FIRE);
      untilConfig(1797, 50);
      untilPeak();
      if (side == RIGHT) {
         press(RIGHT);
         untilPeak();
      }
      press(FIRE);
      untilConfig(1025, 20);
   }

   /** Breaks every brick the way the lightning breaks them until Config enters state, or waits for it. */
   static boolean breakAllBricks(int state) {
      for (int cell = 0; cell < 154; cell++) {
         while (Curves.grid[0][cell] != 0) {
            // Loops because a brick may need several hits; after each one, up to 25 frames let the
            // state arrive.
            Curves.hitTile(-2, cell);
            untilConfig(state, 25);
         }
      }
      // Then up to 3000 frames for the level to end.
      return untilConfig(state, 3000);
   }

   /**
    * The paddle stays still: the game loses its balls, and 5 launches the next ones, until play ends.
    * A quick game's board that the lost balls cleared leads on to another level (770, 1024).
    */
   static void loseBalls() {
      // A 60-second cap ends the loop if play never ends.
      long end = System.currentTimeMillis() + 60000;
      while ((Config.state == 1025 || Config.state == 770 || Config.state == 1024) && System.currentTimeMillis() < end) {
         playFrame(false);
      }
   }

   /**
    * One frame of play as a player plays it: with follow, the paddle follows the lowest ball with
    * the arrow keys, otherwise it stays still; 5 launches the next ball once it may go.
    */
   static void playFrame(boolean follow) {
      int best = -1;
      for (int i = 0; i < Curves.ballState.length; i++) {
         // The lowest ball is the one with the largest y.
         if (Curves.ballState[i] != 0 && (best < 0 || Curves.ballY[i] > Curves.ballY[best])) {
            best = i;
         }
      }
      if (best >= 0) {
         int d = follow ? Curves.ballX[best] - Curves.paddleX : 0;
         // a caught bonus 15 swaps left and right
         d = BonusManager.bonusActive[15] ? -d : d;
         // A dead zone of a third of the half-width keeps the paddle still near the ball.
         if (d > Curves.paddleHalfWidth / 3) {
            hold(RIGHT, 1);
         } else if (d < -Curves.paddleHalfWidth / 3) {
            hold(LEFT, 1);
         } else {
            frames(1);
         }
      } else if (Canvas.nextBallTime < Clock.elapsedTime()) {
         hold(FIRE, 1);
      } else {
         frames(1);
         sleep(20);
      }
   }

   static void untilPeak() {
      for (int i = 0; i < 200 && !Banner.atPeak; i++) {
         frames(1);
      }
   }

   /** Waits out the 3-2-1 countdown, then paints until the board has come in. */
   static void play() {
      // 3100 ms on the real clock cover the 3-2-1 countdown.
      sleep(3100);
      // startingLevel stays above -1 while the board comes in; 2000 frames cap the wait.
      for (int i = 0; i < 2000 && Canvas.startingLevel > -1; i++) {
         frames(1);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
