/*
 * Drives the game's screen: a timer repeatedly repaints the canvas, and each paint calls
 * game.render, either directly or through an offscreen image when the device is not
 * double-buffered. Key events reach the game unless Flags.halted is set, and hide and show
 * notifications pause and resume both the game and the repaint task. Periodic drawing starts only
 * after startRepaintLoop; the public exclude fields let callers leave one rectangle out of those
 * repaints. Each timer run also ticks SoundPlayer.
 */
package app.render;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas {
   private boolean running;
   private Timer timer;
   private Timer secondaryTimer;
   private TimerTask repaintTask;
   private TimerTask secondaryTask;
   private int interval;
   private int scheduleMode;
   private Image buffer;
   private Graphics bufferGraphics;
   public static int excludeHeight = 0;
   public static int excludeWidth = 0;
   public static int excludeX = 0;
   public static int excludeY = 0;
   private boolean firstPaint = true;
   private boolean secondaryActive = false;
   private BaseGame game;

   /**
    * The offscreen buffer is made only when the platform does not double-buffer, and it takes the
    * canvas size at construction.
    */
   public MainCanvas(BaseGame game) {
      if (!this.isDoubleBuffered()) {
         this.buffer = Image.createImage(this.getWidth(), this.getHeight());
         this.bufferGraphics = this.buffer.getGraphics();
      }

      this.game = game;
   }

   public final void paint(Graphics graphics) {
      // The first paint request draws nothing.
      if (this.firstPaint) {
         this.firstPaint = false;
      } else if (!Flags.halted) {
         if (this.isDoubleBuffered()) {
            this.game.render(graphics);
         } else {
            // Rendering goes to the offscreen graphics first, then the whole image is copied to
            // the screen in one call.
            this.game.render(this.bufferGraphics);
            // The offscreen image is copied with its corner at the canvas origin.
            DirectUtils.getDirectGraphics(graphics).drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
         }
      }
   }

   public final void keyPressed(int keyCode) {
      // Key codes pass through unchanged, and exceptions thrown by the game are swallowed here.
      try {
         int key = translateKey(keyCode);
         if (!Flags.halted) {
            this.game.onKey(key);
         }

         this.getGameAction(key);
      } catch (Exception e) {
      }
   }

   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      try {
         int key = translateKey(keyCode);
         if (!Flags.halted) {
            this.game.init();
         }

         this.getGameAction(key);
      } catch (Exception e) {
      }
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   /**
    * Clearing running makes pending timer runs return early, without repainting or ticking sound.
    */
   public final void hideNotify() {
      try {
         this.game.pause();
         this.pause();
      } catch (Exception e) {
      }
   }

   public final void showNotify() {
      try {
         // running is set again before game.update, so the next timer run draws.
         this.resume();
         this.game.update();
      } catch (Exception e) {
      }
   }

   public final void sizeChanged(int width, int height) {
      this.game.resume();
   }

   /**
    * Sleeps 50 ms at least once and at most six times (up to 300 ms) while table value 0 is
    * nonzero and still equals the canvas height.
    */
   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
      int attempts = 0;

      try {
         // give the device time to apply the new screen size
         do {
            ++attempts;
            Thread.sleep(50L);
         } while(BaseGame.getTableValue(0) != 0 && BaseGame.getTableValue(0) == this.getHeight() && attempts <= 5);
      } catch (Exception e) {
      }

   }

   /**
    * Replaces any loop already running, then schedules the repaint task from now; mode 1 uses
    * fixed-delay scheduling and every other mode fixed-rate.
    */
   public final void startRepaintLoop(int interval, int scheduleMode) {
      if (this.repaintTask != null) {
         this.stopRepaintLoop();
      }

      this.scheduleMode = scheduleMode;
      this.interval = interval;
      this.running = true;
      this.secondaryActive = false;
      this.repaintTask = new TimerTask() {
         private final MainCanvas screen = MainCanvas.this;

         public final void run() {
            if (!MainCanvas.isRunning(this.screen)) {
               return;
            }

            // in mode 4 a run that is already late by a whole interval is skipped
            if (MainCanvas.getScheduleMode(this.screen) == 4
                  && System.currentTimeMillis() - this.scheduledExecutionTime() >= MainCanvas.getInterval(this.screen)) {
               return;
            }

            // Sound ticks even when nothing is repainted, but not while halted.
            if (!Flags.halted) {
               SoundPlayer.tick();
            }

            if (!MainCanvas.isSecondaryActive(this.screen)) {
               // The strips are full-width above and below the rectangle, then left and right of
               // it within its rows; e.g. on 240x320 with the rectangle at 40,100 sized 160x80
               // they are 0,0,240,100; 0,180,240,140; 0,100,40,80; 200,100,40,80. Calling
               // serviceRepaints after each strip draws it before the next is queued.
               if (excludeHeight > 0 && excludeWidth > 0) {
                  // repaint only the parts of the screen around the excluded rectangle
                  if (excludeY > 0) {
                     this.screen.repaint(0, 0, this.screen.getWidth(), excludeY);
                     this.screen.serviceRepaints();
                  }

                  if (excludeY + excludeHeight < this.screen.getHeight()) {
                     this.screen.repaint(0, excludeY + excludeHeight, this.screen.getWidth(),
                           this.screen.getHeight() - (excludeY + excludeHeight));
                     this.screen.serviceRepaints();
                  }

                  if (excludeX > 0) {
                     this.screen.repaint(0, excludeY, excludeX, excludeHeight);
                     this.screen.serviceRepaints();
                  }

                  if (excludeX + excludeWidth < this.screen.getWidth()) {
                     this.screen.repaint(excludeX + excludeWidth, excludeY,
                           this.screen.getWidth() - (excludeX + excludeWidth), excludeHeight);
                     this.screen.serviceRepaints();
                  }
               } else {
                  this.screen.repaint();
                  this.screen.serviceRepaints();
               }
            }
         }
      };
      this.timer = new Timer();
      if (scheduleMode == 1) {
         this.timer.schedule(this.repaintTask, 0L, interval);
      } else {
         this.timer.scheduleAtFixedRate(this.repaintTask, 0L, interval);
      }

   }

   /**
    * Cancels the timer and task and clears the references; startRepaintLoop then builds a fresh
    * Timer, since a cancelled Timer cannot schedule again.
    */
   public final void stopRepaintLoop() {
      if (this.timer != null) {
         this.timer.cancel();
      }

      if (this.repaintTask != null) {
         this.repaintTask.cancel();
      }

      if (this.secondaryActive) {
         if (this.secondaryTimer != null) {
            this.secondaryTimer.cancel();
         }

         if (this.secondaryTask != null) {
            this.secondaryTask.cancel();
         }
      }

      this.secondaryTask = null;
      this.running = false;
      this.secondaryActive = false;
      this.secondaryTimer = null;
      this.timer = null;
      this.secondaryTimer = null;
   }

   public final void flush() {
      this.repaint();
      this.serviceRepaints();
   }

   private void pause() {
      this.running = false;
   }

   private void resume() {
      this.running = true;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   private static int translateKey(int keyCode) {
      return keyCode;
   }

   /**
    * These static accessors let the anonymous repaint task read this canvas's private fields.
    */
   public static boolean isRunning(MainCanvas screen) {
      return screen.running;
   }

   public static int getScheduleMode(MainCanvas screen) {
      return screen.scheduleMode;
   }

   public static int getInterval(MainCanvas screen) {
      return screen.interval;
   }

   public static boolean isSecondaryActive(MainCanvas screen) {
      return screen.secondaryActive;
   }
}
