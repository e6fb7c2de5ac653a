package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil2 {
    static {
        Bootstrap.init();
    }

    /**
     * Draws a source rectangle with an inline clamp. The region start is
     * clamped left/top (growing the span by the clamped pixels) and the width/
     * height are clamped to the source image edges, then drawn via drawRegion.
     */
    public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        // A negative start is moved to 0 and the span grows by the same amount, so the far edge
        // moves right instead of staying put.
        if (sx < 0) {
            sw = sw + (-sx);
            sx = 0;
        }
        if (sy < 0) {
            sh = sh + (-sy);
            sy = 0;
        }
        // Trims the span at the image edge, keeping the area passed to drawRegion inside the
        // source image.
        if (sx + sw > image.getWidth()) {
            sw = image.getWidth() - sx;
        }
        if (sy + sh > image.getHeight()) {
            sh = image.getHeight() - sy;
        }
        g.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, anchor);
    }

    /** Sets the current color from three RGB components. */
    public static void setRgbColor(Graphics g, int r, int green, int b) {
        g.setColor(r, green, b);
    }
}
