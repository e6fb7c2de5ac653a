/*
 * Holds the shared images, sprite-frame bounds and a table of text ids as static fields, loads
 * images through ResourceReader.loadImage and draws regions of them through GraphicsUtil.
 * loadCommonImages must run first, because it builds textStarts, which getText reads, and it sets
 * the ball images and Banner.barHeight. loadOptionalImage loads one image group per tag and is
 * called with rising tags until it returns false. getText picks a group in textTable and nextText
 * walks forward through it, and both keep their position in textIndex and textOffset. Many loads
 * are guarded by a null check, so repeated calls leave those images as they are.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameAssets {

	public static Image barImage;
	public static Image cursorImage;
	public static Image hintImage;
	public static Image levelImage;
	public static Image atlasImage;
	public static Image sideImage;
	public static Image frameImage;
	public static Image tabImage;
	public static Image paddleImage;
	public static Image chargeImage;
	public static Image labelImage;
	public static Image panelImage;
	public static Image boardImage;
	public static Image coinImage;
	public static Image lockImage;
	public static Image ballImage;
	public static Image ballHighlightImage;
	public static Image flagImage;
	public static Image keyImage;
	public static Image backgroundImage;
	public static Image bigBackgroundImage;
	public static Image[] frameImages;
	public static Image bannerImage;
	public static Image groundImage; // floor image
	public static Image stoneImage;
	public static Image arrowImage;
	public static Image pinImage;
	public static Image doorImage; // big level gate -
	// menu
	public static Image shooterSheet; // the shooter, 3 columns of 50 x 51 frames
	public static Image bulbImage; // lamp bulb
	public static Image lampImage; // lamp stand
	public static Image switchImage; // lamp on/off button
	public static Image bonusSheet; // the falling bonus items
	/**
	 * First sprite frame for forward and reverse play; setFrameRange sets both and drawSprite
	 * reads them.
	 */
	public static int frameStart;
	public static int frameEnd;
	public static Image spriteSheet; // menu world flag jumping
	// sprite
	public static int[] frameCycle = { 0, 1, 2, 3, 2, 1 };
	/**
	 * Start of the current group in textTable and the position inside that group; getText sets
	 * both and nextText advances textOffset.
	 */
	public static int textIndex;
	public static int textOffset;
	/**
	 * Null until buildTextIndex runs from loadCommonImages, and getText reads it, so text lookups
	 * must come after that call.
	 */
	public static int[] textStarts = null;
	/**
	 * Groups of ids for GameCanvas.font.decodeString, each closed by -1; every -1 counts as one
	 * group, so two -1 entries in a row make an empty group.
	 */
	public static int[] textTable = { 36, 37, -1, 38, 39, -1, 40, -1, 41, 42, -1, -1, 43, -1, 44, -1, 45, -1, 46, -1, 47, -1, 48, -1,
			49, -1, 50, -1, 51, -1, 52, -1, 53, -1, 54, -1, -1, 55, -1, 56, -1, 57, 58, 59, -1, 60, 61, 62, -1, 63, -1, 64, -1, -1, 83,
			-1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, 92, 93, 94, 95, 96, 97, -1, 131, -1, 98, -1, 99, 100, 101,
			102, -1, 103, 104, -1, -1, 105, 106, 107, 108, 109, -1, 110, 111, 112, -1, 113, 114, -1, -1, -1, -1, 60, -1,
			61, -1, 62, -1 };
	public static boolean gcRequested; // set after a GC triggered by a load failure
	/**
	 * Time of the System.gc call made by loadImageWithGc.
	 */
	public static long lastGcTime;

	/**
	 * PlayScreen calls this on its first loading frame; the ball images it loads are needed by the
	 * loading animation on the frames that follow.
	 */
	public static void loadCommonImages() {
		buildTextIndex();
		ballImage = ResourceReader.loadImage(41, 10);
		ballHighlightImage = ResourceReader.loadImage(45, 10);
		loadStoneImage();
		loadDoorImage();
		loadBarImage();
	}

	/**
	 * Returns false for tags above 13, which ends the step-by-step loading loop in PlayScreen.
	 */
	public static boolean loadOptionalImage(int tag) {
		// Tag 0 loads nothing, tags 8 and 13 both load the paddle images, and tag 9 keeps the
		// stone image if loadCommonImages already set it.
		switch (tag) {
		case 0:
			break;
		case 1:
			lockImage = ResourceReader.loadImage(46, 10);
			break;
		case 2:
			coinImage = ResourceReader.loadImage(47, 10);
			break;
		case 3:
			labelImage = ResourceReader.loadImage(48, 10);
			break;
		case 4:
			flagImage = ResourceReader.loadImage(49, 10);
			break;
		case 5:
			tabImage = ResourceReader.loadImage(38, 10);
			break;
		case 6:
			hintImage = ResourceReader.loadImage(34, 10);
			break;
		case 7:
			sideImage = ResourceReader.loadImage(52, 10);
			break;
		case 8:
			loadPaddleImages();
			break;
		case 9:
			loadStoneImage();
			break;
		case 10:
			shooterSheet = ResourceReader.loadImage(40, 10);
			break;
		case 11:
			keyImage = ResourceReader.loadImage(42, 10);
			break;
		case 12:
			bonusSheet = ResourceReader.loadImage(39, 10);
			break;
		case 13:
			loadPaddleImages();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Loads the paddle and charge images together, replacing any earlier ones.
	 */
	private static void loadPaddleImages() {
		paddleImage = ResourceReader.loadImage(50, 10);
		chargeImage = ResourceReader.loadImage(51, 10);
	}

	/**
	 * The two backgrounds load only while null, but the switch, bulb and lamp images are loaded
	 * again on every call.
	 */
	public static void loadBackgrounds() {
		if (bigBackgroundImage == null) {
			bigBackgroundImage = ResourceReader.loadImage(60, 18);
		}
		if (backgroundImage == null) {
			backgroundImage = ResourceReader.loadImage(30, 10);
		}
		switchImage = ResourceReader.loadImage(35, 10);
		bulbImage = ResourceReader.loadImage(36, 10);
		lampImage = ResourceReader.loadImage(37, 10);
	}

	/**
	 * Calls loadBackgrounds, then fills each missing tile image; frameImages is created and filled
	 * in one step, so a non-null array means all five loads were attempted.
	 */
	public static void loadTileImages() {
		loadBackgrounds();
		if (frameImage == null) {
			frameImage = ResourceReader.loadImage(22, 10);
		}
		if (frameImages == null) {
			frameImages = new Image[5];

			frameImages[0] = ResourceReader.loadImage(24, 10);
			frameImages[1] = ResourceReader.loadImage(25, 10);
			frameImages[2] = ResourceReader.loadImage(26, 10);
			frameImages[3] = ResourceReader.loadImage(27, 10);
			frameImages[4] = ResourceReader.loadImage(28, 10);
		}
		if (bannerImage == null) {
			bannerImage = ResourceReader.loadImage(29, 10);
		}
		if (groundImage == null) {
			groundImage = ResourceReader.loadImage(31, 10);
		}
		if (arrowImage == null) {
			arrowImage = ResourceReader.loadImage(32, 10);
		}
		if (pinImage == null) {
			pinImage = ResourceReader.loadImage(33, 10);
		}
	}

	private static void loadStoneImage() {
		if (stoneImage == null)
			stoneImage = ResourceReader.loadImage(44, 10);
	}

	/**
	 * Sets 3 and 4 give the same range, and any other value keeps the previous range.
	 */
	public static void setFrameRange(int set) {
		// frames d'animation des sprites
		switch (set) {
		case 0:
			frameStart = 0;
			frameEnd = 32;
			break;
		case 1:
			frameStart = 8;
			frameEnd = 39;
			break;
		case 2:
			frameStart = 14;
			frameEnd = 45;
			break;
		case 3:
			frameStart = 20;
			frameEnd = 51;
			break;
		case 4:
			frameStart = 20;
			frameEnd = 51;
			break;
		}
		// init sprites de flag si besoin
		if (spriteSheet != null) {
			return;
		}
		// The sheet loads only once and is read as an 8 by 8 grid, so a 200 by 160 sheet gives 25
		// by 20 pixel cells in Canvas.tileWidth and tileHeight.
		spriteSheet = ResourceReader.loadImage(53, 10);
		Canvas.tileWidth = spriteSheet.getWidth() >> 3;
		Canvas.tileHeight = spriteSheet.getHeight() >> 3;
	}

	/**
	 * The frame is the start plus offset minus 1, wrapped to 0 to 63; with start 8 and offset 3,
	 * frame 10 is column 2, row 1 of the grid.
	 */
	public static void drawSprite(Graphics g, int offset, int x, int y, boolean reverse) {
		int frameStart = reverse ? GameAssets.frameEnd : GameAssets.frameStart;
		int frame = (frameStart + offset - 1) & 63;
		int x2 = (frame & 7) * Canvas.tileWidth;
		int y2 = (frame >> 3) * Canvas.tileHeight;
		GraphicsUtil.drawImageRegion(g, spriteSheet, x, y, x2, y2, Canvas.tileWidth, Canvas.tileHeight);
	}

	private static void loadBarImage() {
		barImage = ResourceReader.loadImage(23, 10);
		// barHeight is half the bar image's height, so the bar must load before this runs.
		Banner.barHeight = barImage.getHeight() >> 1;
	}

	private static void loadDoorImage() {
		doorImage = ResourceReader.loadImage(43, 10);
	}

	/**
	 * Picks a frame every 250 ms from frameCycle, which runs 0, 1, 2, 3, 2, 1, and reads the image
	 * as a 2 by 2 grid; frame 3 uses x 35 and y 28. The offsets are fixed pixel values, while the
	 * cell size is half the image.
	 */
	public static void drawBackground(Graphics g, int x, int y) {
		int w = backgroundImage.getWidth() >> 1;
		int h = backgroundImage.getHeight() >> 1;
		int frame = frameCycle[(int) ((System.currentTimeMillis() / 250) % frameCycle.length)];
		int x2 = (frame & 1) * 35;
		int y2 = (frame >> 1) * 28;

		GraphicsUtil.drawImageRegion(g, backgroundImage, x, y, x2, y2, w, h);
	}

	/**
	 * Style i draws the strip of the ground image that starts at u[i], with width w[i] and full
	 * height; i must be 0 to 2.
	 */
	public static void drawPanel(Graphics g, int x, int y, int i) {
		// 3 styles
		int[] u = { 0, 75, 147 }; // x
		int[] w = { 75, 72, 60 }; // w
		GraphicsUtil.drawImageRegion(g, groundImage, x, y, u[i], 0, w[i],
				groundImage.getHeight());
	}

	// index of the first entry of each -1 terminated group in textTable
	private static void buildTextIndex() {
		// Counts the -1 terminators to size textStarts, then records each group's start and moves
		// pos past its terminator; for 36, 37, -1, 38, 39, -1 the first two starts are 0 and 3.
		if (textStarts != null)
			return;
		int count = 0;
		for (int i = 0; i < textTable.length; i++) {
			if (textTable[i] < 0)
				count++;
		}
		textStarts = new int[count];
		int pos = 0;
		for (int i = 0; i < textStarts.length; i++) {
			textStarts[i] = pos;
			while (textTable[pos++] >= 0)
				;
		}
	}

	/**
	 * A negative offset becomes 0, and an id past the last group prints a message and returns that
	 * message text instead of a lookup.
	 */
	public static String getText(int id, int offset) {
		if (offset < 0)
			offset = 0;
		if (id >= textStarts.length) {
			String str1;
			System.out.println(str1 = "texte hors range id:" + id);
			return str1;
		}
		textIndex = textStarts[id];
		textOffset = offset;
		return getCurrentText();
	}

	/**
	 * Decodes the entry at textIndex plus textOffset, the position last set by getText or
	 * nextText.
	 */
	public static String getCurrentText() {
		int id = textTable[textOffset + textIndex];
		return GameCanvas.font.decodeString(id);
	}

	/**
	 * Returns null and leaves the position unchanged when the next entry is the group's -1;
	 * otherwise it advances textOffset and decodes that entry. After getText(0, 0), one nextText
	 * gives the group's second id and the next call returns null.
	 */
	public static String nextText() {
		int next = textIndex + textOffset + 1;
		if (textTable[next] < 0)
			return null;
		int id = textTable[++textOffset + textIndex];
		return GameCanvas.font.decodeString(id);
	}

	/**
	 * The first failed load runs System.gc and sets gcRequested. Later failures do nothing until
	 * 10 seconds have passed; the failure after that clears the flag, so the failure after it
	 * collects again. Any successful load clears the flag, and a failed load returns null.
	 */
	public static Image loadImageWithGc(int tag, int data) {
		Image img = null;
		if ((img = ResourceReader.loadImage(tag, data)) == null) {
			long time = System.currentTimeMillis();
			if (gcRequested) {
				// ignore gc requests for 10secs
				if (time - lastGcTime > 10 * 1000L)
					gcRequested = false;
			} else {
				System.gc();
				gcRequested = true;
				lastGcTime = time;
			}
		} else
			gcRequested = false; // restore gc request when success
		return img;
	}

}
