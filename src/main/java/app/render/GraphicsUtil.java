package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin helpers over Graphics, plus two saved clip rectangles and the random warm-up.
 */
public final class GraphicsUtil {
    static {
        // The first use of any helper here also runs FontHolder.getDefault once, when the class
        // loads.
        FontHolder.getDefault();
    }

    /**
     * Draws a source rectangle with an inline clamp. The region start is
     * clamped left/top (shrinking the span and moving the destination by the
     * clamped pixels) and the width/height are clamped to the source image
     * edges, then drawn via drawRegion.
     */
    public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        // A negative start is moved to 0 and the span shrinks by the same amount, so the far edge
        // stays put and the part inside the image is drawn where it would have been.
        if (sx < 0) {
            // For example, sx -5, sw 20 and dx 10 become sx 0, sw 15 and dx 15.
            sw = sw - (-sx);
            dx = dx - sx;
            sx = 0;
        }
        if (sy < 0) {
            sh = sh - (-sy);
            dy = dy - sy;
            sy = 0;
        }
        // Trims the span at the image edge, keeping the area passed to drawRegion inside the
        // source image.
        if (sx + sw > image.getWidth()) {
            // For example, with an image 32 wide, sx 20 and sw 20 give sw 12.
            sw = image.getWidth() - sx;
        }
        if (sy + sh > image.getHeight()) {
            sh = image.getHeight() - sy;
        }
        g.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, anchor);
    }

    /** Draws the w by h area at sx, sy of the image with its top left corner at dx, dy. */
    public static void drawImageRegion(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h) {
        // Transform 0 draws the region neither rotated nor mirrored.
        drawImageRegion(g, image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageTopLeft(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the image centred in a w by h area at the origin. */
    public static void drawImageCentered(Graphics g, Image image, int w, int h) {
        g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draws the image centred across a width w, its top at y. */
    public static void drawImageTopCenter(Graphics g, Image image, int w, int y) {
        g.drawImage(image, w / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static int imageWidth(Image image) {
        return image.getWidth();
    }

    public static int imageHeight(Image image) {
        return image.getHeight();
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public static void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Sets the current color from one 0xRRGGBB value. */
    public static void setRgbColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    // Two independent clip slots, so a caller holding one can use drawing code that holds the
    // other.
    private static int[] savedClip = new int[4];
    private static int[] savedAltClip = new int[4];

    /**
     * The slot holds x, y, width and height, in the order setClip takes them.
     */
    private static void saveClip(Graphics g, int[] slot) {
        slot[0] = g.getClipX();
        slot[1] = g.getClipY();
        slot[2] = g.getClipWidth();
        slot[3] = g.getClipHeight();
    }

    public static void saveClip(Graphics g) {
        // Each slot holds one rectangle, so a second save before the restore overwrites the first.
        saveClip(g, savedClip);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    public static void saveAltClip(Graphics g) {
        saveClip(g, savedAltClip);
    }

    public static void restoreAltClip(Graphics g) {
        g.setClip(savedAltClip[0], savedAltClip[1], savedAltClip[2], savedAltClip[3]);
    }

    /** Seeds the game's random generator from the time and drops its first values. */
    public static void warmUpRandom() {
        // The cast keeps only the low 32 bits of the millisecond time.
        Clock.setSeed((int) System.currentTimeMillis());
        for (int i = 0; i < 8; i++) {
            Clock.nextRandom();
        }
    }

    /** Sets the current color from three RGB components. */
    public static void setColorComponents(Graphics g, int r, int green, int b) {
        g.setColor(r, green, b);
    }
}
