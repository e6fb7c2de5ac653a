/*
 * Runs a scripted guide sprite: from the shooter's position it glides to the screen centre over
 * stepDuration ms with a sine sway, spawning a bonus above itself every stepInterval ms until ten
 * have been spawned. reset() must run first, then updatePhase is called each frame to move through
 * phases 1 to 4, and draw renders the sprite from the shared cursor fields. When dismissed is set,
 * draw also builds a ring of up to four copies once no bonuses are falling, and updatePhase keeps
 * returning false until that ring is cleared.
 */
package app.render;

public final class AimGuide {
   public static boolean ready = false;
   private static int ammoShown;
   private static boolean dismissed = false;
   /**
    * The first four entries are x steps and the last four are y steps for the same index, so
    * indices 0 to 3 point up, right, down and left.
    */
   public static int[] directionOffsets = new int[]{0, 1, 0, -1, -1, 0, 1, 0};
   private static boolean initialized;
   private static int phase;
   private static int step;
   private static int targetX;
   private static int targetY;
   private static int cursorX;
   private static int cursorY;
   private static int startX;
   private static int startY;
   private static int swayIndex;
   private static boolean swayDone;
   private static int originX;
   private static int originY;
   private static int stepDuration;
   private static int stepInterval;
   public static boolean firstDrawn = false;
   private static long now;
   private static long phaseStart;
   private static long lastStepTime;

   public static boolean updatePhase() {
      // Phase 1: initialization
      if(phase == 1) {
         // At the last shooter (bossIndex 4), dismissed keeps the result false until drawAmmo has
         // shown five items and key action -5 arrives.
         if(Curves.bossIndex == 4) {
            dismissed = true;
         }

         targetX = Clock.screenWidth / 2;
         targetY = Clock.screenHeight / 2;
         Clock.setPaused(true);
         phase = 2;
      } else if(phase == 2) {
         initPosition();
         phase = 3;

      // Phase 3: swaying and appearing
      } else if(phase == 3) {
         if(step < 1) {
            Clock.setPaused(false);
            drawStep();
            ++step;
            phaseStart = Clock.elapsedTime();
            lastStepTime = phaseStart;
         }

         if(cursorX != targetX || cursorY != targetY) {
            interpolatePosition();
         }

         now = Clock.elapsedTime();
         // With the 300 ms interval from reset, steps are more than 300 ms apart, so step 10 comes
         // at least 2700 ms after the first, after the 2000 ms glide has ended.
         if(now - lastStepTime > stepInterval && step != 10) {
            drawStep();
            ++step;
            lastStepTime = now;
         }

         // swayIndex only covers the first half of the sine table; at the half it is parked at 0
         // and swayDone stops any further updates to it.
         if(swayIndex >= Canvas.sineTable.length / 2) {
            swayIndex = 0;
            swayDone = true;
         }

         if(step == 10) {
            phase = 4;
         }
      }

      // Phase 4: finished once nothing is left to dismiss
      if(phase == 4 && !dismissed) {
         return true;
      } else {
         return false;
      }
   }

   private static void initPosition() {
      originX = BubbleShooter.x + (Clock.screenWidth - Clock.screenWidth) / 2;
      originY = BubbleShooter.y;
      cursorX = originX;
      cursorY = originY;
      startX = cursorX;
      startY = cursorY;
      ready = true;
   }

   private static void interpolatePosition() {
      now = Clock.elapsedTime();
      // Clamping elapsed lands the cursor exactly on the target: start 0, target 120 and duration
      // 2000 give 0 + 120 * 500 / 2000 = 30 at 500 ms.
      int elapsed = (int)(now - phaseStart);
      if(elapsed > stepDuration) {
         elapsed = stepDuration;
      }

      if(cursorX != targetX) {
         cursorX = startX + (targetX - startX) * elapsed / stepDuration;
      }

      if(!swayDone) {
         swayIndex = Canvas.sineTable.length * elapsed / stepDuration;
         swayIndex /= 2;
      }

      if(cursorY != targetY) {
         cursorY = startY + (targetY - startY) * elapsed / stepDuration;
      }

   }

   private static void drawStep() {
      int x = cursorX;
      int y = cursorY - 30 - (Canvas.sineTable[swayIndex] - 15);
      // reset() leaves firstDrawn alone, so only the first spawn since firstDrawn was last cleared
      // passes 9.
      if(firstDrawn) {
         BonusManager.spawnBonus(x, y, 1);
      } else {
         BonusManager.spawnBonus(x, y, 9);
         firstDrawn = true;
      }

   }

   /**
    * Must run before updatePhase: phase 0 matches no branch, and a stepDuration of 0 would make
    * interpolatePosition divide by zero.
    */
   public static void reset() {
      phase = 1;
      step = 0;
      swayDone = false;
      ready = false;
      stepDuration = 2000;
      stepInterval = 300;
      swayIndex = 0;
      cursorX = 0;
      cursorY = 0;
      startX = 0;
      startY = 0;
      targetX = 0;
      targetY = 0;
      lastStepTime = 0L;
      initialized = true;
      ammoShown = 0;
   }

   public static void draw() {
      int x = cursorX - 30;
      int y = cursorY - 30 - (Canvas.sineTable[swayIndex] - 15);
      if(dismissed && phase == 4 && Canvas.fallingBonuses == 0) {
         drawAmmo();
      }

      RectBatch.addImageRegion(GameAssets.groundImage, x, y, 147, 0, 60, 66);
   }

   private static void drawAmmo() {
      now = Clock.elapsedTime();
      if(initialized) {
         phaseStart = now;
         initialized = false;
      }

      int x = cursorX - 30;
      int y = cursorY - 30 - (Canvas.sineTable[swayIndex] - 15);

      for(int frame = 0; frame < 4; ++frame) {
         if(frame < ammoShown) {
            RectBatch.addImageRegion(GameAssets.groundImage, x + directionOffsets[frame] * 30, y + directionOffsets[frame + 4] * 30, 147, 0, 60, 66);
         }
      }

      // ammoShown reaches 5 after five seconds though only four copies are drawn, so the extra
      // second delays the key check below.
      if(now > phaseStart + 1000L && ammoShown < 5) {
         ++ammoShown;
         phaseStart = now;
      }

      if(ammoShown >= 5 && GameCanvas.keyAction ==  -5) {
         dismissed = false;
      }

   }
}
