package app.render;

public final class LevelData {

	public static short[][] goalTargets; // talbes des etoiles d'un niveau
	public static byte[][] goalKinds; // type de chaque niveau
	public static int starOffsetX[] = { 4, 39, 21 };
	public static int starOffsetY[] = { 32, 32, 5 };
	public static boolean levelsLoaded = false;
	public static short[] mapX = { 61, 58, 55, 54, 58, 66, 74, 82,  // map x of each level
        90, 104, 120, 128, 135, 141, 148, 156, 161, 162, 155, 145, 144,
        146, 148, 146, 140, 132, 125, 124, 129, 125, 114, 108, 104, 99, 90,
        84, 89, 88, 79, 65, 63, 55, 46, 40, 42, 50, 61, 71, 75, 87 };
	public static short[] mapY = { 186, 179, 172, 164, 157, 162, 165, 162, 161, 156, 146, 141, // map y of each level
        136, 131, 126, 121, 115, 107, 99, 86, 72, 63, 55, 48, 42, 39, 45,
        54, 61, 73, 87, 95, 102, 108, 110, 103, 95, 86, 83, 83, 69, 68, 65,
        55, 45, 40, 38, 42, 32, 22 };
	public static int[] levelStates = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
	public static int revealedCount; // levels shown on the map so far
	public static String[] worldNames;
	public static boolean useCustomTitle; // if true: title built from text 99, else computed from level
	public static String levelTitle; // custom title if useCustomTitle is true
	public static String levelSubtitle; // custom title2 if customtitle is
	// true
	
	  // read levels details
	public static void loadLevels() {

		DataReader.openResource("levels.set");
		int tableCount = 51;

		byte b;
		// A header byte above 64 marks the longer index: 64 is removed and the table grows from 51
		// to 60 entries; the remainder is the count of bytes to skip before the offsets.
		if ((b = DataReader.readByte()) > 64) {
			b -= 64;
			tableCount = 60;
		}
		DataReader.skipBytes(b);

		// on lit l'index avec les offsets dans levels
		int[] offsets = new int[tableCount];

		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = DataReader.readShort();
		}

		// Only the first 50 offsets are used even when 60 were read.
		goalTargets = new short[50][];
		goalKinds = new byte[50][];

		int lastOffset = 0;
		for (int i = 0; i < 50; i++) {
			// Offsets are absolute, so only the gap since the last read is skipped, plus a 12-byte
			// prefix; lastOffset then counts that prefix and the 12 values read, e.g. offsets 0
			// and 40 give skips of 12 and 28.
			DataReader.skipBytes((offsets[i] - lastOffset) + 12);
			lastOffset = offsets[i] + 12 + 12;

			goalTargets[i] = new short[3];
			goalKinds[i] = new byte[3];

			for (int j = 0; j < 3; j++) {
				goalKinds[i][j] = (byte) DataReader.readShort();
				goalTargets[i][j] = DataReader.readShort();
				if (goalKinds[i][j] < 2) {
					// For flag values below 2 only bits 7 and up of the value are kept, shifted
					// down; e.g. 0x0380 becomes 7.
					goalTargets[i][j] = (short) ((goalTargets[i][j] & 0xff80) >> 7);
				}
			}
		}

		// results recap text
		ResultPanel.labels = new String[3];
		ResultPanel.labels[0] = GameCanvas.font.decodeString(110);
		ResultPanel.labels[1] = GameCanvas.font.decodeString(111);
		ResultPanel.labels[2] = GameCanvas.font.decodeString(112);
	}

	public static void setLevelState(int levelId, boolean unlock) {
		if (levelId >= levelStates.length)
			return;
		if (unlock) {
				if (!isLocked(levelId))
					return;
				// States 0 and 1 are locked, 2 and 3 unlocked, so adding 2 unlocks while keeping
				// the low bit, which isBossLevel tests.
				levelStates[levelId] += 2;
				// give the level a default progress value if it has none
				if ((PersistentPlayerData.levelStars[levelId] >> 8) == 0)
					PersistentPlayerData.levelStars[levelId] = -256;
				// unlockedCount holds the highest unlocked index, not a count of unlocked levels.
				if (levelId > PersistentPlayerData.unlockedCount)
					PersistentPlayerData.unlockedCount = levelId;
		} else { // lock level
			if (isLocked(levelId))
				return;
			// Locking always decrements unlockedCount, whatever index is locked.
			PersistentPlayerData.unlockedCount--;
			levelStates[levelId] -= 2;
			PersistentPlayerData.levelStars[levelId] = 0;
		}
	}

	public static boolean isBossLevel(int levelIndex) {
		// Negative indexes return false; indexes past the table are not checked here.
		return levelIndex < 0 ? false : levelStates[levelIndex] == 1
				|| levelStates[levelIndex] == 3;
	}

	public static boolean needsMoreStars() {
		int minLevel =  PersistentPlayerData.getUnlockCost();
		int playerLvl = PersistentPlayerData.getStarCount();
		// True while the star count is below the unlock cost.
		return playerLvl < minLevel;
	}

	public static boolean isLocked(int levelIndex) {
		if (levelIndex >= levelStates.length)
			return true;
		switch (levelStates[levelIndex]) {
		case 0:
		case 1:
			return true;
		case 2:
		case 3:
			return false;
		default:
			return true;
		}
	}

	public static void loadLevelTitle(int levelIndex) {
		int titleId1 = 0;
		int titleId2 = 0;
		String title1;
		if (useCustomTitle) {
			int gemPos;
			if ((gemPos = (title1 = GameCanvas.font.decodeString(99)).indexOf("*GEM*")) < 0) {
				levelTitle = title1;
			} else
				levelTitle = title1.substring(0, gemPos - 1) + " " + PersistentPlayerData.getUnlockCost() + " "
						+ title1.substring(gemPos + 5);
			levelSubtitle = levelTitle;
			Config.leftDialogText = levelTitle;
			Config.rightDialogText = levelSubtitle;
			return;
		}
		final int titleIds[] = { 43, 46, 49, 51, 53, -2};
		// Levels above 4 use slot 5, whose -2 id sends both titles to the per-level strings
		// 115-119 and 120-124, chosen by index modulo 5.
		int titleSlot = levelIndex > 4 ? 5 : levelIndex;
		// A zero ball count for player 1 or 2 overrides the table with string 100 or 101.
		titleId1 = Canvas.playerBalls[1] == 0 ? 100 : titleIds[titleSlot];
		titleId2 = Canvas.playerBalls[2] == 0 ? 101 : titleIds[titleSlot] + 1;
		levelTitle = titleId1 < 0 ? GameCanvas.font.decodeString(115 + levelIndex % 5)
				: GameCanvas.font.decodeString(titleId1);
		levelSubtitle = titleId2 < 0 ? GameCanvas.font.decodeString(120 + levelIndex % 5)
				: GameCanvas.font.decodeString(titleId2);
		Config.leftDialogText = levelTitle;
		Config.rightDialogText = levelSubtitle;
	}

	public static String[] getMenuLabels() {
		String[] labels = new String[4];
		labels[0] = GameCanvas.font.decodeString(99);
		labels[1] = GameCanvas.font.decodeString(100);
		labels[2] = GameCanvas.font.decodeString(101);
		labels[3] = GameCanvas.font.decodeString(102);
		return labels;
	}

	public static void fillLevelInfo(int levelIndex) {
		String[] labels = getMenuLabels();
		loadWorldNames();
		ResultPanel.headerLines[0] = worldNames[levelIndex / 10];
		// Ten levels per world: index 23 shows world 3, "3-4".
		ResultPanel.headerLines[1] = labels[3] + " " + (1 + (levelIndex / 10)) + "-" + (1 + (levelIndex % 10));
		ResultPanel.headerLines[2] = "";
	}

	public static void loadWorldNames() {
		worldNames = new String[5];
		worldNames[0] = GameCanvas.font.decodeString(105);
		worldNames[1] = GameCanvas.font.decodeString(106);
		worldNames[2] = GameCanvas.font.decodeString(107);
		worldNames[3] = GameCanvas.font.decodeString(108);
		worldNames[4] = GameCanvas.font.decodeString(109);
	}
}
