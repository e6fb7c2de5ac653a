package app.render;

public final class ResultPanel {
	public static int selected;
	public static int level;
	public static int tilesDestroyed;
	public static int coinsCollected;
	public static int largestCombo;
	public static int levelScore;
	public static String title;
	public static String[] labels;
	public static int[] goalValues = new int[3];
	public static int[] barValues = new int[3];
	public static int[] valuesByKind = new int[4];
	public static String[] headerLines = new String[3];

	public static int starsEarned = 0;

	/**
	 * Draws two header lines and three result rows, and marks the stars
	 * earned for the selected level.
	 * @param names the two header lines
	 * @param kinds frame index of each row's icon
	 * @param targets required value per row
	 * @param values achieved value per row, or null
	 * @param showTargets whether to show requirements in brackets
	 */
	public static void drawResults(String[] names, byte[] kinds,
								   short[] targets, int[] values,
								   boolean showTargets) {
		// Rows are placed from the top, and delta is the step between them; if three rows would
		// reach Banner.panelY, the step drops from 40 to 32, and if they still reach it, top is
		// moved up.
		int lineNr = 2; // extra spacing added to each line
		int bottom = 3 * (GameCanvas.font.lineHeight + lineNr) - 2;
		int left = Clock.screenWidth - 110 >> 1;
		int delta = 40;
		int top = bottom;
		if (top + delta * 3 > Banner.panelY) {
			delta -= 8;
			if (top + delta * 3 > Banner.panelY) {
				top = Banner.panelY - delta * 3;
			}
		}
		// The header starts one line lower when the panel leaves room, 70 pixels or more between
		// top and the panel.
		int y = Banner.panelY - top < 70 ? 0 : GameCanvas.font.lineHeight;
		for (int i = 0; i < 2; i++) {
			GameCanvas.font.drawTextAligned(Canvas.screenGraphics, GameCanvas.font.encodeText(names[i]), 0,
					y, GameCanvas.canvasWidth, false);
			y += GameCanvas.font.lineHeight + lineNr;
		}
		// Stars are written into the saved level state while drawing, so each row whose achieved
		// value meets its requirement sets bit i permanently.
		for (int i = 0; i < 3; i++) {
			if (values != null
					&& values[i] >= targets[i]) {
				PersistentPlayerData.levelStars[selected] |= (1 << i);
			}
		}
		// texts
		int maxLength = 3; // max length of result line
		String[] results = new String[3]; // text messages
		for (int i = 0; i < 3; i++) {
			if (values == null) {
				results[i] = "* " + targets[i];
			} else {
				results[i] = "* " + values[i];
			}
			// On a shooter level the values are hidden, so every row shows "?".
			if (Curves.bossLevel)
				results[i] = "?";
			if (results[i].length() > maxLength)
				maxLength = results[i].length();
		}
		// positions
		int sy = top;
		// A shooter level draws only a panel and an extra mark when the high bits of the star value
		// are positive, then stops before the rows are drawn.
		if (Curves.bossLevel) {
			int xr = Clock.screenWidth - 75 >> 1;
			int yr = Banner.panelY - top + GameAssets.groundImage.getHeight() >> 1;
			GameAssets.drawPanel(Canvas.screenGraphics, xr, yr, 0);
			if (PersistentPlayerData.levelStars[selected] >> 8 > 0) {
				GameAssets.drawPanel(Canvas.screenGraphics, xr + 8, yr + 6, 2);
			}
			return;
		}
		// normal mode result
		int elementLeft = left; // x
		// The door sheet holds four frames side by side, and kinds picks the frame; the
		// stone sheet holds three, one per row.
		int rightWidth = GameAssets.doorImage.getWidth() >> 2; // sub-image width
		int rightHeight = GameAssets.doorImage.getHeight(); // sub-image height
		int leftWidth = GameAssets.stoneImage.getWidth() / 3; // sub-image width
		int leftHeight = GameAssets.stoneImage.getHeight(); // sub-image height
		for (int i = 0; i < 3; i++) {
			// The stone icon and the "=" show for rows that are met, and for every row when there
			// are no achieved values.
			if (values == null
					|| values[i] >= targets[i]) {
				// left colums
				GraphicsUtil.drawImageRegion(Canvas.screenGraphics,
						GameAssets.stoneImage, elementLeft - 2, sy + 2, i * leftWidth, 0,
						leftWidth, leftHeight);
				// middle =
				GameCanvas.font.drawText(Canvas.screenGraphics, GameCanvas.font.encodeText("="),
						elementLeft + 30, sy + 10, false);
			}
			// right colums: text
			String ob = results[i];
			String obDesc = null;
			if (showTargets) {
				obDesc = "(" + targets[i] + ")";
			}
			int objectCountIndex = kinds[i];
			GraphicsUtil.drawImageRegion(Canvas.screenGraphics, GameAssets.doorImage,
					elementLeft + rightHeight + 14, sy + 2, objectCountIndex
							* rightWidth, 0, rightWidth, rightHeight);
			// value
			GameCanvas.font.drawText(Canvas.screenGraphics, GameCanvas.font
					.encodeText(ob), elementLeft + 78, sy, false);
			// The bracketed requirement sits one line below the value, shifted right.
			if (obDesc != null)// requirement on the next line
				GameCanvas.font.drawText(Canvas.screenGraphics,
						GameCanvas.font.encodeText(obDesc), elementLeft + 86, sy
								+ GameCanvas.font.lineHeight, false);
			sy += delta;
		}
	}
}
