/*
 * Keeps a game clock in milliseconds that can start at an offset, freeze and resume, and that
 * ignores any forward jump of over one second between reads. It also holds shared screen values, a
 * vibration helper that swallows device errors and a seeded random generator.
 */
package app.render;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Clock {
   private static long startTime;
   /**
    * -1 means the clock is running; any other value is the frozen elapsed time.
    */
   private static long pausedTime;
   private static long lastTime;
   public static boolean vibrationEnabled = true;
   private static long seed;
   private static Display display;
   public static int screenWidth;
   public static int screenHeight;
   public static Graphics currentGraphics;

   public static void vibrate(int duration) {
      if (vibrationEnabled) {
         try {
            display = Display.getDisplay(BaseGame.midlet);
            display.vibrate(duration);
         } catch (Exception e) {
         }

      }
   }

   private static long now() {
      return System.currentTimeMillis();
   }

   public static void setOffset(long offset) {
      startTime = now() - offset;
      pausedTime = -1L;
      lastTime = offset;
   }

   public static void setPaused(boolean paused) {
      if (paused && pausedTime == -1L) {
         pausedTime = elapsedTime();
      } else if (!paused) {
         if (pausedTime != -1L) {
            // Rebasing startTime makes the elapsed time continue from the frozen value.
            startTime = now() - pausedTime;
            lastTime = pausedTime;
            pausedTime = -1L;
         }

      }
   }

   public static long elapsedTime() {
      if (pausedTime == -1L) {
         long elapsed = now() - startTime;
         // a jump of more than a second is not counted
         if (elapsed - 1000L > lastTime) {
            // startTime moves forward by the gap, so elapsed restarts near lastTime; e.g. with
            // lastTime 5000 and elapsed 8000, startTime shifts by 3000 and elapsed becomes about
            // 5000.
            startTime += elapsed - lastTime;
            elapsed = now() - startTime;
         }

         lastTime = elapsed;
         return elapsed;
      } else {
         return pausedTime;
      }
   }

   public static boolean isPaused() {
      return pausedTime != -1L;
   }

   public static void log(String message) {
      System.out.println(message);
   }

   public static final void setSeed(int value) {
      seed = value;
   }

   public static final int nextRandom() {
      // This is a 48-bit linear congruential step; the result is the top 8 of the 48 bits, so it
      // lies between 0 and 255.
      seed = (seed * 25214903917L + 11L) & 281474976710655L;
      return (int)(seed >>> 40);
   }
}
