package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as the phone does: the MIDlet is started, then each frame paints the screen and
 * each key goes through the screen's key handlers.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static Image display;

   /** Starts the MIDlet; its repaint timer is stopped so that the test paints the frames. */
   static void start() {
      display = Image.createImage(240, 320);
      new WB2Deluxe().startApp();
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

   /** From a first start to the main menu: language, sound on, the splash. */
   static void toMainMenu() {
      start();
      untilScreen(6, 400);
      press(FIRE);
      untilScreen(7, 10);
      press(FIRE);
      untilScreen(5, 10);
      press(FIRE);
      untilScreen(4, 10);
   }
}
