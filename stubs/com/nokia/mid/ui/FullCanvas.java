// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a plain
// full-screen MIDP Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's rejects commands; this doesn't.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      super.setFullScreenMode(true);
   }
}
