// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: hands out a
// DirectGraphics that draws through the plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Manipulation ignored, unlike Nokia's flip/rotate.
            g.drawImage(img, x, y, anchor);
         }
      };
   }
}
