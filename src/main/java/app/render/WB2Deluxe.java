package app.render;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. The game is created on the first start only; a start after a
 * pause keeps it.
 */
public final class WB2Deluxe extends MIDlet {
   private GameCanvas game;

   protected void startApp() {
      // The platform calls startApp again on every resume. pauseApp stops nothing, so the existing
      // loop simply keeps running.
      if (this.game == null) {
         this.game = new GameCanvas(this);
         // 50 ms a frame, fixed-delay scheduling
         BaseGame.screen.startRepaintLoop(50, 1);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      BaseGame.screen.stopRepaintLoop();
   }

   public void quit() {
      // The timer is stopped here because the platform does not call destroyApp after
      // notifyDestroyed.
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
