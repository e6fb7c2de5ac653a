/*
 * Draws images through GraphicsUtil and records each drawn area, clipped to graphics' current
 * clip, as x, y, width and height in a fixed short array. drawAll later draws one image once per
 * recorded area, clipped to it. graphics must be set before any add call, and reset empties the
 * list before the next batch.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RectBatch {
	public static Graphics graphics;
	/**
	 * Counts shorts, not rectangles, and rises by four per entry.
	 */
	private static int count; // number of used entries in rects
	/**
	 * 520 shorts hold 130 rectangles.
	 */
	public static short[] rects = new short[520]; // x, y, width, height per entry
	/**
	 * Largest count seen by drawAll, in shorts.
	 */
	public static int maxCount;

	public static void addImage(Image i, int x, int y) {
		GraphicsUtil.drawImageTopLeft(graphics, i, x, y);
		// When the array is full the image is still drawn, but its area is not recorded.
		if (count >= 520)
			return;
		int x1 = x + i.getWidth();
		int y1 = y + i.getHeight();
		// Clamps the image bounds to the clip. With a clip from 0 to 240 and a 20 px image at x
		// 230, the right edge 250 becomes 240 and the stored width is 10.
		if (graphics.getClipX() > x)
			x = graphics.getClipX();
		if (graphics.getClipY() > y)
			y = graphics.getClipY();
		if (graphics.getClipX() + graphics.getClipWidth() < x1)
			x1 = graphics.getClipX() + graphics.getClipWidth();
		if (graphics.getClipY() + graphics.getClipHeight() < y1)
			y1 = graphics.getClipY() + graphics.getClipHeight();
		// The cast to short wraps values outside -32768 to 32767.
		rects[count] = (short) x;
		rects[count + 1] = (short) y;
		rects[count + 2] = (short) (x1 - x);
		rects[count + 3] = (short) (y1 - y);
		count += 4;
	}

	public static void addImageRegion(Image i, int dx, int dy, int sx, int sy,
			int swi, int shi) {
		GraphicsUtil.drawImageRegion(graphics, i, dx, dy, sx, sy, swi, shi);
		if (count >= 520)
			return;
		int x1 = dx + swi;
		int y1 = dy + shi;
		// Same clamping as addImage, using the source region's width and height as the drawn size.
		if (graphics.getClipX() > dx)
			dx = graphics.getClipX();
		if (graphics.getClipY() > dy)
			dy = graphics.getClipY();
		if (graphics.getClipX() + graphics.getClipWidth() < x1)
			x1 = graphics.getClipX() + graphics.getClipWidth();
		if (graphics.getClipY() + graphics.getClipHeight() < y1)
			y1 = graphics.getClipY() + graphics.getClipHeight();

		rects[count] = (short) dx;
		rects[count + 1] = (short) dy;
		rects[count + 2] = (short) (x1 - dx);
		rects[count + 3] = (short) (y1 - dy);
		count += 4;
	}

	public static void reset() {
		count = 0;
	}

	/**
	 * Unlike the image methods, this stores the rectangle as given, without clamping it to the
	 * clip.
	 */
	public static void addRect(int x, int y, int wi, int hi) {
		if (count >= 520)
			return;
		rects[count] = (short) x;
		rects[count + 1] = (short) y;
		rects[count + 2] = (short) wi;
		rects[count + 3] = (short) hi;
		count += 4;
	}

	/**
	 * Clips %graphics% to each recorded rect and draws %image% at x, y
	 */
	public static void drawAll(Image image, int x, int y) {
		if (count > maxCount) {
			maxCount = count;
		}
		// Each pass sets the clip to one rectangle, so only the recorded areas of image are
		// painted; the clip stays at the last rectangle afterwards.
		for (int i = 0; i < count; i += 4) {
			GraphicsUtil.setClipRect(graphics, rects[i], rects[i + 1],
					rects[i + 2], rects[i + 3]);
			GraphicsUtil.drawImageTopLeft(graphics, image, x, y);
		}
	}
}
