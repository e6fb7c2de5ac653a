/*
 * Draws the level map screen: a solid fill, a tiled animated lamp background, a frame image, an
 * animated bulb and switch, and a marker per level from LevelData and PersistentPlayerData.
 * drawPanel is the entry point; it computes originX, originY and scrollY, which drawSelection and
 * the marker loops then share. Every animation frame comes from System.currentTimeMillis, so
 * repeated calls animate without keeping any frame counter.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
	public static int originX, originY;
	public static int spriteOffsetX = 30;
	public static int spriteOffsetY = 245;
	public static int scrollY = 0;
	/**
	 * Each blink step lasts 130 ms, giving 0,1,2 and then a repeat.
	 */
	private static short[] blinkFrames = new short[] { 0, 1, 2 };
	/**
	 * Repeats frame 1 on the way back, so the switch goes up and down rather than jumping from 2
	 * to 0.
	 */
	private static short[] pulseFrames = new short[] { 0, 1, 2, 1 };
	public static short[] bobFrames;

	static {
		short[] firstTable = new short[] { -130, -85, -90, -200, -80, -190, -200,
				0, 70, -90, 20, -30 };
		short[] secondTable = new short[] { 50, 147, 90, 170, 210, 250, 290, 280,
				300, 310, 295, 0 };
		bobFrames = new short[] { 0, 1, 2, 3 };
	}

	/**
	 * Called with a negative step. The frame moves by step percent of the screen and the sprite by
	 * two thirds as much. With step -30 and width 240 the frame moves 72 px and the sprite 48 px.
	 */
	private static void drawSelection(int step) {
		int left = originX - step * GameCanvas.canvasWidth / 100;
		int top = originY + step * GameCanvas.screenHeight / 100;
		drawBackground(Canvas.screenGraphics, left, top);
		if (GameAssets.bigBackgroundImage == null)
			GameAssets.bigBackgroundImage = GameAssets.loadImageWithGc(60, 18);
		GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
				GameAssets.bigBackgroundImage, left, top);
		drawIcons(Canvas.screenGraphics, left, top);
		spriteOffsetX = 30;
		spriteOffsetY = 245;
		GameAssets.drawBackground(Canvas.screenGraphics, originX + spriteOffsetX
				- step * 2 * GameCanvas.canvasWidth / 300, originY + spriteOffsetY + step * 2 * GameCanvas.screenHeight / 300);
	}

	public static void drawPanel(int count, int selected) {
		// default height when the background image is not loaded
		int menuHeight = 283;
		if (GameAssets.bigBackgroundImage != null) {
			menuHeight = GameAssets.bigBackgroundImage.getHeight();
			// Shift binds looser than minus, so this is (width - imageWidth) / 2; a 240 px screen
			// and a 221 px image give 9.
			originX = GameCanvas.canvasWidth - GameAssets.bigBackgroundImage.getWidth() >> 1;
		} else {
			originX = GameCanvas.canvasWidth - 221 >> 1;
		}
		originY = GameCanvas.screenHeight - menuHeight >> 1;
		scrollY = 0;
		// no overlapping
		if (originY + (menuHeight - 13) > GameCanvas.screenHeight) {
			scrollY = GameCanvas.screenHeight - 270 - originY;
			originY = GameCanvas.screenHeight - 270;
		}
		GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth,
				GameCanvas.screenHeight);
		GraphicsUtil.setColorComponents(Canvas.screenGraphics, 43, 129, 193);
		GraphicsUtil.fillRectangle(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth,
				GameCanvas.screenHeight);
		// A negative count draws only the moving frame from drawSelection and skips all markers.
		if (count < 0) {
			drawSelection(count);
			return;
		}

		drawBackground(Canvas.screenGraphics, originX, originY);
		// frame
		GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
				GameAssets.bigBackgroundImage, originX, originY);
		drawIcons(Canvas.screenGraphics, originX, originY);
		GameAssets.drawBackground(Canvas.screenGraphics, originX + spriteOffsetX,
				originY + spriteOffsetY);
		// icons
		int idx = 0;
		// Only the first count levels get markers, and locked levels among them get none.
		for (idx = 0; idx < LevelData.levelStates.length && idx < count; idx++) {
			int x = LevelData.mapX[idx];
			int y = LevelData.mapY[idx] + scrollY;
			if (LevelData.isLocked(idx))
				continue;

			// A value of -1 in the bits above the low eight picks frames 0 or 1, and any other
			// value picks 2 or 3. Boss markers are larger, so they are offset by 13 px instead of
			// 4.
			if (PersistentPlayerData.levelStars[idx] >> 8 == -1) {
				if (LevelData.isBossLevel(idx)) {
					GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
							GameAssets.frameImages[1], x - 13, y - 13);
				} else {
					GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
							GameAssets.frameImages[0], x - 4, y - 4);
				}
			} else {
				if (LevelData.isBossLevel(idx)) {
					GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
							GameAssets.frameImages[3], x - 13, y - 13);
				} else {
					GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
							GameAssets.frameImages[2], x - 4, y - 4);
				}
			}
		}
		// remaining entries: mark every tenth one
		for (; idx < LevelData.levelStates.length; idx++) {
			// Past count, only indices 9, 19, 29 and so on are marked.
			if (idx % 10 != 9)
				continue;
			int x = LevelData.mapX[idx];
			int y = LevelData.mapY[idx] + scrollY;
			GraphicsUtil.drawImageTopLeft(Canvas.screenGraphics,
					GameAssets.frameImages[4], x - 13, y - 13);
		}
		GraphicsUtil.setClipRect(Canvas.screenGraphics, 0, 0, GameCanvas.canvasWidth,
				GameCanvas.screenHeight);
		// A negative selected draws the map without the detail panel.
		if (selected < 0)
			return;
		int sx = GameCanvas.canvasWidth - 75 >> 1; // x
		int sy = GameCanvas.screenHeight - 67; // y
		// On screens where the centered panel would start above y 230, it moves to the right edge
		// instead.
		if (sy < 230) {
			sx = GameCanvas.canvasWidth - 75; // x
		}
		if (Curves.bossLevel) {
			GameAssets.drawPanel(Canvas.screenGraphics, sx, sy, 0);
			if (PersistentPlayerData.levelStars[selected] >> 8 > 0) {
				GameAssets.drawPanel(Canvas.screenGraphics, sx + 8, sy + 6, 2);
			}
		} else {
			// frame
			GameAssets.drawPanel(Canvas.screenGraphics, sx, sy, 1);
			// 3 symbols
			int wi = GameAssets.stoneImage.getWidth() / 3; // sub-image width
			int hi = GameAssets.stoneImage.getHeight(); // sub-image height
			for (int i = 0; i < 3; i++) {
				// The stone sheet holds three frames side by side; frame i is drawn when its bit
				// in starBits is set for the level.
				if ((PersistentPlayerData.levelStars[selected] & Canvas.starBits[i]) > 0)
					GraphicsUtil.drawImageRegion(Canvas.screenGraphics,
							GameAssets.stoneImage, sx + LevelData.starOffsetX[i], sy
									+ LevelData.starOffsetY[i], i
									* wi, 0, wi, hi);
			}
		}

	}

	public static void drawIcons(Graphics g, int offsetX, int offsetY) {

		long curTime = System.currentTimeMillis();

		// The bulb sheet stacks three frames vertically, so the frame row is blinkFrame times a
		// third of the height.
		int blinkFrame = blinkFrames[(int) (curTime / 130 % blinkFrames.length)];
		int bulbWidth = GameAssets.bulbImage.getWidth();
		int bulbHeight = GameAssets.bulbImage.getHeight() / 3;
		GraphicsUtil.drawImageRegion(g, GameAssets.bulbImage, offsetX + 169, offsetY
				+ 8, 0, blinkFrame * bulbHeight, bulbWidth, bulbHeight);

		// At 750 ms a step, one 0,1,2,1 cycle takes 3 seconds.
		int pulseFrame = pulseFrames[(int) (curTime / 750 % pulseFrames.length)];
		int switchWidth = GameAssets.switchImage.getWidth();
		int switchHeight = GameAssets.switchImage.getHeight() / 3;
		GraphicsUtil.drawImageRegion(g, GameAssets.switchImage, offsetX + 180,
				offsetY + 211, 0, pulseFrame * switchHeight, switchWidth,
				switchHeight);
	}

	public static void drawBackground(Graphics g, int offsetX, int offsetY) {
		long curTime = System.currentTimeMillis();

		int lampWidth = GameAssets.lampImage.getWidth();
		// The lamp sheet stacks four frames vertically.
		int lampHeight = GameAssets.lampImage.getHeight() >> 2;

		int segmentWidth = lampWidth + (lampWidth >> 1);
		int segmentHeight = lampHeight << 2;
		// two extra tiles in each direction
		int columns = 2 + (GameCanvas.canvasWidth / segmentWidth);
		int rows = 2 + (GameCanvas.screenHeight / segmentHeight);

		int tableIndex = (int) (curTime / 200 % bobFrames.length);
		int curFrame = bobFrames[tableIndex];
		int vOffset = segmentHeight >> 2; // offset of the second tile

		// Brings offsetY into the range -segmentHeight+1 to 0, so tiling starts above the screen.
		// With a height of 40, 25 becomes -15 and -30 stays -30.
		offsetY = (offsetY % segmentHeight - segmentHeight) % segmentHeight;

		for (int y = 0; y < rows; y++) {
			int drawX = offsetX % segmentWidth - segmentWidth;
			for (int x = 0; x < columns; x++) {
				GraphicsUtil.drawImageRegion(g, GameAssets.lampImage, drawX, offsetY,
						0, curFrame * lampHeight, lampWidth, lampHeight);
				// The second lamp of a pair sits a quarter segment down and right and shows the
				// next frame.
				int curFrameClone = (curFrame + 1) & 3;
				GraphicsUtil.drawImageRegion(g, GameAssets.lampImage, drawX
						+ vOffset, offsetY + vOffset, 0,
						curFrameClone * lampHeight, lampWidth, lampHeight);
				// advance frame
				curFrame = (curFrameClone + 1) & 3;
				drawX += segmentWidth;
			}
			offsetY += segmentHeight;
		}
	}

}
