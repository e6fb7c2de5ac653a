/*
 * Keeps two short sprite animations: per-cell pops on the 11 by 14 grid, indexed row * 11 + col,
 * and a pool of 20 free particles. markPop, addParticle and addPopAt start them, and drawPops and
 * drawParticles, called each frame, draw the current frame, advance it on odd frameCounter values
 * while unpaused, and free it when done. initPopGrid and initParticles must run first, since the
 * arrays start null.
 */
package app.render;

public final class PopEffects {
   public static int[] popCounts = null;
   public static int[] popValues = null;
   public static int[] particleFrames = null;
   public static int[] particleX = null;
   public static int[] particleY = null;

   public static void initPopGrid() {
      popCounts = new int[154];
      popValues = new int[154];
   }

   public static void markPop(int col, int row, int value) {
      int idx = row * 11 + col;
      popCounts[idx] = 0;
      popValues[idx] = value;
   }

   public static void drawPops() {
      GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);

      for(int col = 0; col < 11; ++col) {
         for(int row = 0; row < 14; ++row) {
            int idx = row * 11 + col;
            if(popValues[idx] > 0) {
               drawPopCell(col, row, idx);
            }
         }
      }

   }

   private static void drawPopCell(int col, int row, int idx) {
      int px = 16 + col * 19;
      int py = 38 + row * 16;
      if(popCounts[idx] < 8) {
         int halfW = GameAssets.sideImage.getWidth() >> 1;
         int halfH = GameAssets.sideImage.getHeight() >> 2;
         // The sheet is split into 2 columns by 4 rows; frame n is cell (n & 1, n >> 1), so counts
         // 0 to 7 cover all eight cells.
         RectBatch.addImageRegion(GameAssets.sideImage, px - 9, py + 5, (popCounts[idx] & 1) * halfW, (popCounts[idx] >> 1) * halfH, halfW, halfH);
      }

      // Counters only advance on frames with bit 0 of frameCounter set and the game is not paused.
      if((Canvas.frameCounter & 1) == 1 && !Canvas.gamePaused) {
         ++popCounts[idx];
      }

      // A cell is freed once its count passes both 8 and value * 6: value 2 frees at count 13,
      // value 1 at count 9.
      if(popCounts[idx] > 8 && popCounts[idx] > popValues[idx] * 6) {
         popCounts[idx] = 0;
         popValues[idx] = 0;
      }

   }

   public static void initParticles() {
      particleFrames = new int[20];
      particleX = new int[20];
      particleY = new int[20];
   }

   public static void addParticle(int x, int y) {
      for(int i = 0; i < 20; ++i) {
         // A zero frame marks a free slot; when all 20 are in use, the new particle is dropped.
         if(particleFrames[i] == 0) {
            particleFrames[i] = 1;
            particleX[i] = x;
            particleY[i] = y;
            return;
         }
      }

   }

   public static void addPopAt(int gridIdx) {
      // Grid index 25 is column 3, row 2, giving a particle at (58, 55), 15 pixels up and left of
      // the cell's origin.
      addParticle(16 + gridIdx % 11 * 19 - 15, 38 + gridIdx / 11 * 16 - 15);
   }

   public static void drawParticles() {
      int halfW = GameAssets.keyImage.getWidth() >> 1;
      int halfH = GameAssets.keyImage.getHeight() >> 2;

      for(int i = 0; i < particleFrames.length; ++i) {
         if(particleFrames[i] > 0) {
            RectBatch.addImageRegion(GameAssets.keyImage, particleX[i], particleY[i], (particleFrames[i] & 1) * halfW, (particleFrames[i] >> 1) * halfH, halfW, halfH);
            if((Canvas.frameCounter & 1) == 1 && !Canvas.gamePaused) {
               ++particleFrames[i];
            }

            // Particles show frames 1 to 7 and are freed once frame 7 advances.
            if(particleFrames[i] > 7) {
               particleFrames[i] = 0;
            }
         }
      }

   }
}
