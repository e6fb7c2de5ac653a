// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the call the
// game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface declares many more methods.
 */
public interface DirectGraphics {

   /** Draws the image at x, y with the given anchor; manipulation 0 draws it as it is. */
   void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
