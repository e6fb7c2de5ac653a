package app.render;

import javax.microedition.lcdui.Graphics;

/**
 * Score texts that rise from where they were earned and vanish, and the HUD counters. Everything
 * is drawn into RectBatch.graphics with its area queued, so the next frame erases it.
 */
public final class FloatingTextPool {
   private static final int COUNT = 10;
   /** Frames a text lives, rising one pixel each. */
   private static final int LIFETIME = 20;
   /**
    * A null entry marks a free slot: addText fills the first null one and drawAll frees a slot
    * once its text has aged out.
    */
   private static char[][] texts = new char[COUNT][];
   private static int[] textX = new int[COUNT];
   private static int[] textY = new int[COUNT];
   private static int[] age = new int[COUNT];

   /**
    * Takes the first free slot, centred on x; with all slots busy the text is dropped.
    */
   public static void addText(String text, int x, int y) {
      for (int i = 0; i < COUNT; i++) {
         if (texts[i] == null) {
            texts[i] = GameCanvas.font.encodeText(text);
            textX[i] = x - GameCanvas.font.measureText(texts[i]) / 2;
            textY[i] = y;
            age[i] = 0;
            return;
         }
      }
   }

   public static void drawAll() {
      for (int i = 0; i < COUNT; i++) {
         if (texts[i] != null) {
            int y = textY[i] - age[i];
            GameCanvas.font.drawText(RectBatch.graphics, texts[i], textX[i], y, false);
            RectBatch.addRect(textX[i], y, GameCanvas.font.measureText(texts[i]), GameCanvas.font.lineHeight);
            // Age only advances while the game is not paused, so a paused text stays still. A text
            // is drawn at ages 0 to 20 and freed after its 21st draw, when age becomes 21.
            if (!Canvas.gamePaused && ++age[i] > LIFETIME) {
               texts[i] = null;
            }
         }
      }
   }

   public static void clearAll() {
      for (int i = 0; i < COUNT; i++) {
         texts[i] = null;
      }
   }

   /**
    * Draws shown with at least digits digits, centred on x, and returns the value to show next:
    * a quarter of the way on towards target, at least one.
    */
   public static int drawCountUp(Graphics g, int target, int shown, int digits, int x, int y) {
      StringBuffer text = new StringBuffer().append(shown);
      while (text.length() < digits) {
         text.insert(0, '0');
      }
      char[] codes = GameCanvas.font.encodeText(text.toString());
      int width = GameCanvas.font.measureText(codes);
      GameCanvas.font.drawText(g, codes, x - width / 2, y, false);
      RectBatch.addRect(x - width / 2, y, width, GameCanvas.font.lineHeight);
      // Integer division truncates toward zero, so within three of target the step is 0 and is
      // replaced by one. For example, target 100 and shown 0 give 25, then 43, then 57.
      int step = (target - shown) / 4;
      if (step == 0) {
         step = target > shown ? 1 : target < shown ? -1 : 0;
      }
      return shown + step;
   }
}
