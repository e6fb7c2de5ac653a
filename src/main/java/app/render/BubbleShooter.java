/*
 * Drives one enemy sprite through a mode state machine: 0 waits off screen, 3 plays a wobbling
 * entrance, 1 picks a random target and may lay a brick into layer 0 of Curves.grid, 2 glides to
 * that target, and 4 is a two-second hit pause. startLevel sets per-level timing and tables,
 * update advances the mode once per call and leaves frameIndex and direction for draw, and onTap
 * tests a tap against the shared x and y. While in modes 1 and 2 it drops bonuses every
 * dropInterval ms when the level has a drop set.
 */
package app.render;

public final class BubbleShooter {
   /**
    * Both level tables are indexed by Curves.bossIndex, which must be 0-4.
    */
   public static byte[] brickTypeByLevel = new byte[]{0, 0, 1, 1, 1};
   public static byte[] dropSetByLevel = new byte[]{0, 1, 1, 2, 2};
   /**
    * Indexed by dropSet (0-2). Row 0 is empty and never read, because update requires dropSet >
    * 0.
    */
   public static short[][] dropRolls = new short[][]{new short[0], {20, 13, 14, 18}, {17, 12, 19, 15, 18}};
   public static int countdown;
   public static int bonusTimer;
   public static int[] frameTable = new int[]{6, 7, 8, 9, 0, 1, 2, 3, 6, 4, 5, 3};
   public static int timeout = 2000;
   public static int frameIndex;
   public static int direction;
   public static int angle;
   public static int x;
   public static int y;
   public static int startX;
   public static int startY;
   public static int targetX;
   public static int targetY;
   public static int mode;
   public static int lives;
   public static short brickType;
   public static short dropSet;
   public static boolean active;
   public static long nextEventTime;
   public static long nextDropTime;
   public static long dropInterval;
   public static long startTime;
   public static boolean levelCleared;
   public static boolean shown;

   public static void startLevel(boolean isFreshStart) {
      levelCleared = false;
      lives = 5;
      frameIndex = 0;
      mode = 0;
      direction = 0;
      active = true;
      dropSet = 0;
      brickType = 1;
      timeout = 2000;
      startTime = 0;
      if(isFreshStart) {
         nextEventTime = Clock.elapsedTime() + 100000L;
         // For example, bossIndex 2 gives timeout 1600 ms and dropInterval 1700 ms.
         timeout = 1000 + (5 - Curves.bossIndex) * 200;
         dropInterval = 800 + (5 - Curves.bossIndex) * 300;
         dropSet = dropSetByLevel[Curves.bossIndex];
         brickType = brickTypeByLevel[Curves.bossIndex];
      } else {
         // A non-fresh start keeps the defaults above: 2000 ms glides, no drops and brick type 1,
         // with dropInterval left from the previous call.
         nextEventTime = Clock.elapsedTime() + 100000L;
      }

   }

   public static boolean onTap(int tapX, int tapY) {
      if(active && mode != 3 && mode != 4) {
         // The hit box is 31 by 33 pixels around (x, y); mode 0 is excluded, so the sprite can't
         // be hit while it waits off screen.
         if((Math.abs(tapX - x) < 16) && (Math.abs(tapY - y) < 17) && mode != 0) {
            // On a boss level the life is only taken when the mode-4 pause ends; a hit taken with
            // one life or fewer left sets levelCleared at once.
            if(Curves.bossLevel) {
               mode = 4;
               nextEventTime = Clock.elapsedTime() + 2000L;
               if(lives <= 1) {
                  levelCleared = true;
               }
            } else {
               // Score falls by one point per 300 ms since startTime, floored at 10: 2000 ms gives
               // (14000 - 2000) / 300 = 40 points, added and shown as 2000.
               long points = (14000L - (Clock.elapsedTime() - startTime)) / 300L;
               if(points < 10L) {
                  points = 10L;
               }

               if(points <= 100L) {
                  Canvas.levelScore = (int)(Canvas.levelScore + points * 50L);
                  FloatingTextPool.addText(new StringBuffer().append("").append((int)(points * 50L)).toString(), tapX, tapY);
               }

               active = false;
            }

            Clock.vibrate(220);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static void update() {
      try {
         if(!active) {
            return;
         }

         long now = Clock.elapsedTime();
         // Drops happen only while roaming or gliding, with the type picked from the level's
         // dropRolls row by nextRandom() modulo its length.
         if(dropSet > 0 && (mode == 1 || mode == 2) && nextDropTime < now) {
            nextDropTime = now + dropInterval;
            BonusManager.spawnBonus(x, y, dropRolls[dropSet][Clock.nextRandom() % dropRolls[dropSet].length]);
         }

         int nextFrame = frameIndex;

         if(mode == 0) {
            x =  -50;
            // When the timer passes and Curves is not busy, the entrance is put off by another
            // 99999 ms; when busy, the sprite appears at x 107, a third of the way down the
            // screen, and the entrance starts.
            if(nextEventTime < now) {
               if(!Curves.isBusy()) {
                  nextEventTime = now + 99999L;
               } else {
                  countdown = 20;
                  bonusTimer = 0;
                  mode = 3;
                  angle = 0;
                  direction = 2;
                  x = 107;
                  y = Clock.screenHeight / 3;
                  targetX = x;
                  targetY = y;
               }
            }
         } else if(mode == 1) {
            // startTime stays 0 until the first mode-1 update after startLevel, so onTap scoring
            // counts from the end of the entrance.
            if(startTime == 0L) {
               startTime = now;
            }

            if(nextEventTime < now) {
               if(brickType > 0) {
                  // The brick goes one row below the sprite, in the same 19 by 16 pixel cells that
                  // start at (16, 38): x 60, y 100 gives column 2, row 3 + 1 = 4, index 46,
                  // written only if that cell is empty.
                  int column = (x - 16) / 19;
                  int row = (y - 38) / 16;

                  ++row;
                  if(column >= 0 && column < 11 && row >= 0 && row < 9) {
                     if(Curves.grid[0][row * 11 + column] == 0) {
                        Curves.grid[0][row * 11 + column] = brickType;
                        Curves.dirtyColumns[column] = true;
                     }
                  }
               }

               // nextEventTime becomes the glide start time that mode 2 measures from, and startX
               // and startY keep the glide origin.
               nextEventTime = now;
               startX = x;
               startY = y;
               targetX = 41 + Clock.nextRandom() % 160;
               targetY = 63 + Clock.nextRandom() % 144;
            }

            nextFrame = (int)(Clock.elapsedTime() / 200L % 8L);
            // This angle makes the frame land on 0 for direction 0 or 4 for direction 1 right now;
            // direction is then set to 2, so later calls keep that angle and the frame turns on
            // from there.
            if(direction == 0) {
               angle =  -nextFrame;
            }

            if(direction == 1) {
               angle = 4 - nextFrame;
            }

            nextFrame += angle;
            if(nextFrame < 0) {
               nextFrame += 8;
            }

            if(nextFrame >= 8) {
               nextFrame -= 8;
            }

            // Frames 4 to 7 fold back to 3 to 0, so the frame swings back and forth over four
            // values.
            if(nextFrame >= 4) {
               nextFrame = 7 - nextFrame;
            }

            direction = 2;
            // frameIndex still holds the previous frame, so the glide starts only once it has
            // reached 3 for a target to the right or 0 for one to the left.
            if(targetX > x && frameIndex == 3) {
               mode = 2;
            }

            if(targetX < x && frameIndex == 0) {
               mode = 2;
            }
         } else if(mode == 2) {
            // Linear glide over timeout ms; clamping makes x and y equal the target exactly, which
            // is what ends the glide and schedules the next pick 500 ms plus five times a random
            // value later.
            int currentDuration = (int)(now - nextEventTime);
            if(currentDuration > timeout) {
               currentDuration = timeout;
            }

            x = startX + (targetX - startX) * currentDuration / timeout;
            y = startY + (targetY - startY) * currentDuration / timeout;
            if(x == targetX && y == targetY) {
               mode = 1;
               nextEventTime = now + 500L + Clock.nextRandom() * 5;
            }

            // direction 2 means not yet chosen; it becomes 0 for a leftward glide and 1 otherwise,
            // picking the frameTable row used by draw.
            if(direction == 2) {
               if(x > targetX) {
                  direction = 0;
               } else {
                  direction = 1;
               }
            }

            nextFrame = (int)(Clock.elapsedTime() / 100L % 4L);
         } else if(mode == 3) {
            // bonusTimer climbs by 2 per update and, once past 80, countdown falls by one per
            // update from 20; at 0 the sprite starts roaming, and on the first two levels a dialog
            // and state change may also be pushed.
            if(countdown <= 0) {
               mode = 1;
               if(Curves.currentLevel < 2 && !Canvas.quickGame && Banner.enabled) {
                  if(Curves.currentLevel == 0) {
                     Config.showDialog(7, 1);
                  } else {
                     Config.showDialog(10, 1);
                  }

                  Canvas.startFreeze(0);
                  Config.setState(1792);
                  Config.pushPreviousState();
                  Config.pushState(1284);
               }
            }

            bonusTimer += 2;
            if(bonusTimer > 80 && countdown > 0) {
               --countdown;
            }
         } else if(mode == 4) {
            // Keeps pushing the drop time forward, so nothing is dropped while hit.
            nextDropTime = now + dropInterval;
            // When the two-second pause ends, one life is lost and the sprite returns to mode 1;
            // reaching zero lives removes it.
            if(nextEventTime < now) {
               mode = 1;
               if(lives > 0) {
                  --lives;
               }

               if(lives == 0) {
                  active = false;
               }
            }

            nextFrame = (int)(Clock.elapsedTime() / 100L % 2L);
         }

         frameIndex = nextFrame;
         return;
      } catch (Exception e) {
      }
   }

   public static void draw() {
      if(active) {
         // direction (0-2) picks a row of four entries in frameTable and frameIndex the entry; the
         // id maps to a 3-column sheet of 50 by 51 cells, so direction 1 with frameIndex 2 gives
         // entry 6, id 2, source (100, 0).
         int frameNum = (direction << 2) + frameIndex;
         int frameId = frameTable[frameNum];
         int srcX = frameId % 3 * 50;
         int srcY = frameId / 3 * 51;
         int drawY = y - 25;
         switch(mode) {
         case 1:
         case 2:
         case 4:
            RectBatch.addImageRegion(GameAssets.shooterSheet, x - 25, drawY, srcX, srcY, 50, 51);
            break;
         case 3:
            int rowOffset = 0;

            // Each one-pixel row is shifted along the sine table for a wobble
            for(int line = 0; line < 50; ++line) {
               Math.max(bonusTimer - line >> 1, 1);
               // Each row's shift is scaled by countdown, so the wobble shrinks to nothing as the
               // entrance ends.
               int drawX = x - 25 + countdown * (Canvas.sineTable[(bonusTimer + line) % Canvas.sineTable.length] - 10) / 20;
               RectBatch.addImageRegion(GameAssets.shooterSheet, drawX, drawY + line, srcX, srcY + line, 50, 1);
            }
         }
      }

   }

   /**
    * The first call shows the level-0 hint and arms a 15 s timer. After it expires, every call
    * hits all non-solid cells and spends a coin, because the timer is not re-armed.
    */
   public static void updateWarning() {
      if(Canvas.lastHintTime == 0L) {
         if(Curves.currentLevel == 0 && !Canvas.quickGame && Banner.enabled) {
            Config.showDialog(35, 1);
            Config.pushPreviousState();
            Config.pushState(1283);
            Config.setState(1792);
            RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
            Canvas.freezeActive = false;
            Canvas.gamePaused = true;
            Clock.setPaused(false);
         }

         Canvas.lastHintTime = Clock.elapsedTime() + 15000L;
      } else {
         if(Canvas.lastHintTime < Clock.elapsedTime()) {
            // Scans all 154 cells of layer 0 (11 by 14) and hits each occupied one whose type, the
            // low five bits, is not solid.
            for(int col = 0; col < 154; ++col) {
               if(Curves.grid[0][col] > 0 && !Curves.isSolidType(Curves.grid[0][col] & 31)) {
                  Curves.hitTile( -2, col);
               }
            }

            if(Canvas.coins > 0) {
               --Canvas.coins;
               PersistentPlayerData.totalCoinsCollected--;
            }
         }

      }
   }
}
