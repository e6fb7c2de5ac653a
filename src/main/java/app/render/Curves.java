/*
 * Runs the simulation for a paddle-and-ball game whose targets sit in a layered grid of 11 columns
 * by 14 rows (154 cells, indexed row * 11 + column). Positions are kept in world units, 100000
 * wide and 130000 high, which scaleX and scaleY turn into pixels. startGame allocates the shared
 * arrays and calls loadLevel, which reads levels.set into targetGrid; applyTargetGrid then copies
 * that layout into grid. Each updateFrame call moves the paddle, shots and balls in four
 * sub-steps, and tiles change through bounceBall and hitTile. Tiles with type flag bit 1 feed two
 * timed ring queues, which call hitTile again later, and every grid change sets dirtyColumns for
 * its column.
 */
package app.render;

public final class Curves {
	/**
	 * Half-widths in world units: 8500 narrow, 13000 normal, 17500 wide; updateFrame picks one
	 * each frame from bonuses 16 and 6.
	 */
	public static int[] paddleWidths;
	public static int paddleSpeed;
	public static int[] columnCounts;
	/**
	 * One flag per grid column (11), set whenever a cell in that column changes; resetGrid and
	 * loadLevel set them all.
	 */
	public static boolean[] dirtyColumns;
	/**
	 * Per-type flags read from levels.set, indexed from 1: bit 0 marks a hard tile, bit 1 makes
	 * hitTile queue the neighbours, and bits 3 to 7 hold a type number that decides between
	 * isSolidType and isSwitchType.
	 */
	public static short[] tileTypes;
	/**
	 * Layers of 154 cells; layer 0 is the only one balls and shots touch. In a cell the low 5 bits
	 * are the type, bits 8 to 12 (mask 7936) a bonus id, and bit 5 (32) is set while the tile
	 * queue highlights the cell.
	 */
	public static short[][] grid;
	/**
	 * World units per pixel, derived in startGame; for example, a width of 240 gives 100000 / 240
	 * = 416.
	 */
	public static int scaleX;
	public static int scaleY;
	public static int maxBalls;
	public static int ballSize;
	public static int ballRadius;
	public static int[] ballX;
	public static int[] ballY;
	public static int[] ballVelX;
	public static int[] ballVelY;
	public static int[] ballState;
	public static int[] ballStuck;
	public static int[] ballSpeed;
	public static int[] ballOffsetX;
	public static int[] ballOffsetY;
	public static int[] shotX;
	public static int[] shotY;
	public static long nextShotTime;
	public static int shotSide;
	public static int paddleX;
	public static int paddleY;
	public static int paddleHalfWidth;
	public static int paddleReach;
	/**
	 * Grows while fastDrop is held, up to 1000; a paddle hit above 990 turns the ball into a power
	 * ball (state 2).
	 */
	public static int chargePower;
	public static int paddleVelocity;
	public static int cellHeight;
	public static int cellWidth;
	public static int comboCount;
	public static int lastTileType;
	public static boolean bossLevel;
	public static int bossIndex;
	public static int currentLevel;
	public static boolean levelFlag;
	/**
	 * 50 entries peaking at 100 in index 25; a paddle hit maps its offset from the paddle centre
	 * to an index, so centre hits leave steepest.
	 */
	public static byte[] bounceCurve;
	public static short[][] targetGrid;
	public static int backgroundId;
	public static int chargeCooldown;
	/**
	 * Up to 30 pending layer drops; each timer counts frames down from 20, and a full table drops
	 * the request.
	 */
	public static int[] fallTimers = new int[30];
	public static int[] fallColumns = new int[30];
	public static int[] fallRows = new int[30];
	/**
	 * 38 samples rising from 0 to 100 and back, indexed by elapsed time to give a smooth periodic
	 * value.
	 */
	public static byte[] waveTable = { 0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100,
			99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2 };
	public static boolean levelCleared;
	public static boolean fastDropActive;
	public static int paddleBaseY = 214;
	/**
	 * Ring of 20 cells; the slot at tileQueueHead always holds -1, which stops advanceTileQueue.
	 * tileQueueParams keeps the ball index handed on to queueDelayed.
	 */
	public static short[] tileQueue;
	public static short[] tileQueueParams;
	public static int tileQueueHead;
	public static int tileQueueTail;
	/**
	 * A time far in the future marks the queue as idle; queueTile restarts it only when it is more
	 * than 10000 ms away.
	 */
	public static long tileQueueTime = 99999999L;
	public static int tileQueuePhase;
	public static int tileQueueStepDelay = 40;
	public static int tileQueueFlashDelay = 60;
	/**
	 * Ring of 25 cells with their ball indices, ended by -1 like tileQueue and driven by
	 * delayedTime.
	 */
	public static short[] delayedTiles;
	public static short[] delayedBalls;
	public static int delayedHead;
	public static int delayedTail;
	public static long delayedTime = 99999999L;
	public static int delayedStartDelay = 1000;
	public static int delayedStepDelay = 300;
	public static boolean launched;
	public static Object activePath;
	public static boolean shooting;

	/**
	 * Replaces the grid with four empty layers and flags every column; dirtyColumns must already
	 * exist, so startGame has to run first.
	 */
	public static void resetGrid() {

		grid = new short[4][];
		for (int i = 0; i < 4; i++) {
			grid[i] = new short[154];
		}

		for (int i = 0; i < dirtyColumns.length; i++) {
			dirtyColumns[i] = true;
		}

	}

	/**
	 * With firstOnly false, only the first differing cell is copied and true returned, so repeated
	 * calls move the layout in one cell per call until false shows grid matches targetGrid. With
	 * firstOnly true, every difference is copied and the result is always true. Only rows 0 to 8
	 * are compared.
	 */
	public static boolean applyTargetGrid(boolean firstOnly) {
		MusicPlayer.playNext();
		for (int layer = 0; layer < targetGrid.length; layer++) {
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 11; col++) {
					if (grid[layer][row * 11 + col] != targetGrid[layer][row * 11 + col]) {
						grid[layer][row * 11 + col] = targetGrid[layer][row * 11 + col];
						dirtyColumns[col] = true;
						if (!firstOnly)
							return true;
					}
				}
			}
		}

		if (firstOnly)
			return true;

		return false;
	}

	/**
	 * Returns true while the level still has something to clear; updateFrame stores its negation
	 * as levelCleared. On boss levels only the BubbleShooter lives and cleared flag count.
	 */
	public static boolean isBusy() {

		if (bossLevel) {

			if ((BubbleShooter.lives <= 0) || (BubbleShooter.levelCleared)) {
				return false;
			}
			return true;
		}
		if (BubbleShooter.active) {
			return true;
		}

		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 154; x++) {
				// Hard tiles whose type points to itself are skipped, so a level holding only such
				// tiles counts as finished.
				if ((grid[y][x] > 0) && (!isSolidType(grid[y][x] & 31)))
					return true;
			}
		}
		return false;
	}

	public static boolean isReadyForNextLevel() {
		if (isBusy()) {
			return false;
		}

		// Any ball still in flight or stuck to the paddle holds back the next level.
		for (int i = 0; i < maxBalls; i++) {
			if (ballState[i] != 0)
				return false;
		}
		if ((bossLevel) && 
				((Canvas.ballStock != 0) || (Canvas.coins != 0))) {
			return AimGuide.updatePhase();
		}
		return true;
	}

	/**
	 * Reallocates every per-ball array, so all balls start at state 0, then reads level levelID
	 * from levels.set. The layout goes into targetGrid while grid is left empty.
	 */
	private static void loadLevel(int levelID) {
		ballOffsetX = new int[maxBalls];
		ballOffsetY = new int[maxBalls];
		ballX = new int[maxBalls];
		ballY = new int[maxBalls];
		ballStuck = new int[maxBalls];
		ballSpeed = new int[maxBalls];
		ballVelX = new int[maxBalls];
		ballVelY = new int[maxBalls];
		ballState = new int[maxBalls];
		chargePower = 0;
		chargeCooldown = 0;

		DataReader.openResource("levels.set");
		// The tile type table is parsed once per run; later loads only skip over it.
		if (tileTypes == null) {
			byte typeCount = DataReader.readByte();
			tileTypes = new short[typeCount + 1];
			for (int i = 1; i <= typeCount; i++) {
				tileTypes[i] = (short) DataReader.readUByte();
			}
		} else {
			DataReader.skipBytes(DataReader.readByte());
		}

		// The header holds 51 unsigned 16-bit offsets; this skips to entry levelID, reads it, then
		// skips the remaining entries plus the offset. For level 3 that is 6 bytes, the entry,
		// then 94 + offset bytes.
		DataReader.skipBytes(levelID * 2);
		DataReader.skipBytes((50 - levelID) * 2 + DataReader.readUShort());

		int background;
		// Level 50 reads its background byte but keeps the previous background.
		if (levelID == 50) {
			DataReader.readByte();
			background = backgroundId;
		} else {
			background = DataReader.readByte();
		}
		backgroundId = background;

		int backgroundType = DataReader.readByte();
		byte layerTotal = DataReader.readByte();

		short entryCount = DataReader.readShort();

		DataReader.readByte();

		byte bubbleShooter = DataReader.readByte();
		DataReader.skipBytes(21);

		grid = new short[layerTotal][];
		for (int j = 0; j < layerTotal; j++) {
			grid[j] = new short[154];
		}

		targetGrid = new short[layerTotal][];
		for (int j = 0; j < layerTotal; j++) {
			targetGrid[j] = new short[154];
		}

		for (int i1 = 0; i1 < entryCount; i1++) {
			short type;
			// Each entry is a column, a row and a layer count, followed by one type per layer
			// starting at layer 0.
			byte posX = DataReader.readByte();
			byte posY = DataReader.readByte();
			byte layerCount = DataReader.readByte();
			for (byte layer = 0; layer < layerCount; layer++) {
				type = (short) DataReader.readUByte();
				// bit 6 marks a second byte holding the high part of the tile value
				if ((type & 64) > 0) {
					// For example, a first byte of 69 with a second byte of 3 gives 5 + 768 = 773:
					// type 5 with bonus id 3.
					type = (short) (type - 64 + (DataReader.readUByte() << 8));
				}
				targetGrid[layer][posY * 11 + posX] = type;
			}
		}
		DataReader.close();

		for (int l = 0; l < dirtyColumns.length; l++) {
			dirtyColumns[l] = true;
		}
		bossLevel = false;
		// Levels 9, 19, 29, 39 and 49 are boss levels, with bossIndex 0 to 4; level 50 never is.
		if ((levelID + 1) % 10 == 0) {
			bossLevel = true;
			bossIndex = (levelID / 10);
		}
		if (levelID == 50) {
			bossLevel = false;
		}

		// Levels 0 to 9 use world 0, and so on; level 50 and above share world 4 with levels 40 to
		// 49.
		int world = (levelID >= 50) ? 4 : (levelID / 10);
		GameAssets.atlasImage = ResourceReader.loadImage(55 + world, 13 + world);
		GameAssets.cursorImage = ResourceReader.loadImage(54, 10);
		if (bossLevel) {
			backgroundType--;
		}

		GameAssets.panelImage = ImageGenerator.buildImage("back_" + background, "back_" + background + "_" + (backgroundType + 1));

		Canvas.setBackground(background);
		if (bubbleShooter == 0) {
			BubbleShooter.active = false;
		} else {
			BubbleShooter.startLevel(bossLevel);
		}
		short count;
		// A missing level or appear file falls back to MusicPlayer.defaultNotes; each file starts
		// with a count and one skipped short.
		if (!DataReader.openResource("level" + (levelID + 1) + ".hlb"))
			MusicPlayer.levelPattern = MusicPlayer.defaultNotes;
		else {
			count = DataReader.readShort();
			DataReader.readShort();

			MusicPlayer.levelPattern = new short[count];
			for (int l = 0; l < count; l++) {
				MusicPlayer.levelPattern[l] = DataReader.readShort();
			}
		}
		if (!DataReader.openResource("appear" + (Clock.nextRandom() % 20) + ".hlb"))
			MusicPlayer.appearPattern = MusicPlayer.defaultNotes;
		else {
			count = DataReader.readShort();
			DataReader.readShort();

			MusicPlayer.appearPattern = new short[count];
			for (int l = 0; l < count; l++) {
				MusicPlayer.appearPattern[l] = DataReader.readShort();
			}
		}
		currentLevel = levelID;
	}

	/**
	 * maxBalls is stored before loadLevel because loadLevel sizes the ball arrays from it; the
	 * shot, column and width arrays are created only on the first call.
	 */
	public static void startGame(int maxBalls, int targetWidth, int targetHeight, int startLevel) {
		System.out.println("************************************************");
		System.out.println("gameWidth = " + targetWidth + " gameHeight = " + targetHeight);
		System.out.println("************************************************");
		if (shotX == null) {
			shotX = new int[10];
			shotY = new int[10];

			dirtyColumns = new boolean[11];
			columnCounts = new int[11];

			paddleWidths = new int[3];
			paddleWidths[0] = 8500;
			paddleWidths[1] = 13000;
			paddleWidths[2] = 17500;
		}
		paddleSpeed = 2;

		if (bounceCurve == null) {
			bounceCurve = new byte[] { 45, 48, 52, 56, 60, 63, 66, 70, 73, 76, 78, 81,
				84, 86, 88, 90, 92, 93, 95, 96, 97, 98, 99, 99, 99, 100, 99, 99,
				99, 98, 97, 96, 95, 93, 92, 90, 88, 86, 84, 81, 78, 76, 73, 70,
				66, 63, 60, 56, 52, 48 };
		}

		Curves.maxBalls = maxBalls;
		lastTileType = 0;
		comboCount = 0;

		loadLevel(startLevel);

		// 11 columns of 9090 span 99990 of the 100000 world width; 13 rows of 8000 are the rows
		// that collisions test.
		cellWidth = 9090;
		cellHeight = 8000;

		scaleX = 100000 / targetWidth;
		scaleY = 130000 / targetHeight;
		paddleHalfWidth = paddleWidths[1];

		paddleReach = 12000;
		ballSize = 4000;
		ballRadius = ballSize / 2;

		paddleX = 50000;

		// For example, a height of 320 gives scaleY 406, so the paddle starts at 252 * 406 =
		// 102312.
		paddleY = 252 * scaleY;
		paddleVelocity = 0;

		initTileQueue();

		initDelayedQueue();
	}

	/**
	 * Raises each live ball's velocity by a tenth, truncated, and its speed level by one, up to
	 * level 5; a velocity of 100 becomes 110.
	 */
	public static void enlargeBalls() {
		for (int i = 0; i < maxBalls; i++) {
			if ((ballState[i] != 0) && (ballSpeed[i] < 5)) {
				ballVelX[i] = (ballVelX[i] * 11 / 10);
				ballVelY[i] = (ballVelY[i] * 11 / 10);
				ballSpeed[i] += 1;
			}
		}
	}

	/**
	 * The inverse step loses precision: 110 * 9 / 10 = 99, not 100.
	 */
	public static void shrinkBalls() {
		for (int i = 0; i < maxBalls; i++) {
			if ((ballState[i] != 0) && (ballSpeed[i] > 0)) {
				ballVelX[i] = (ballVelX[i] * 9 / 10);
				ballVelY[i] = (ballVelY[i] * 9 / 10);
				ballSpeed[i] -= 1;
			}
		}
	}

	/**
	 * Launches from the first free slot, and only while the level is still busy.
	 */
	public static boolean spawnBall() {
		if (!isBusy()) {
			return false;
		}
		for (int i = 0; i < maxBalls; i++) {
			if (ballState[i] == 0) {
				ballState[i] = 1;
				ballX[i] = paddleX;
				ballY[i] = (paddleY - ballRadius);
				ballStuck[i] = 0;
				ballSpeed[i] = 2;
				// Horizontal velocity lies in -200..200 and vertical in 0..-200 and is forced to
				// at least 60 upward; a sample of 10 gives -160 and -20, raised to -60.
				ballVelX[i] = (4 * waveTable[((int) (Clock.elapsedTime() / 100L % waveTable.length))] - 200);
				ballVelY[i] = (-2 * waveTable[((int) (Clock.elapsedTime() / 50L % waveTable.length))]);
				if (ballVelY[i] > -60) {
					ballVelY[i] = -60;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a 20-frame timer for the cell, after which updateFrame drops the upper layers into
	 * it.
	 */
	private static void scheduleFlash(int cell) {
		int x = cell % 11;
		int y = cell / 11;
		for (int b = 0; b < 30; b++) {
			if (fallTimers[b] == 0) {
				fallTimers[b] = 20;
				fallColumns[b] = x;

				fallRows[b] = y;
				return;
			}
		}
	}

	public static void updateFrame(boolean left, boolean right, boolean fastDrop, boolean ballHoming) {
		// Computed once per frame and again after each ball-tile hit, so the paddle bounce can
		// return balls to stock once the level is clear.
		levelCleared = !isBusy();

		long currentTime = Clock.elapsedTime();

		int paddleTargetY = paddleBaseY;
		// Keeps the paddle on screen: the target pixel row is lowered until the row plus 38 and
		// half the paddle image height fits.
		int paddleYDynamic = 38 + (GameAssets.paddleImage.getHeight() >> 1);
		if (paddleTargetY + paddleYDynamic > GameCanvas.screenHeight) {
			paddleTargetY = GameCanvas.screenHeight - paddleYDynamic;
		}
		paddleTargetY *= scaleY;
		if (BonusManager.bonusActive[17]) {
			paddleTargetY -= 100 * waveTable[((int) (currentTime / 50L % waveTable.length))];
		}
		// Eases 30% of the remaining gap each frame; a gap of 1000 closes by 300.
		paddleY += (paddleTargetY - paddleY) * 3 / 10;


		if (BonusManager.bonusActive[15]) {
			boolean swap = left;
			left = right;
			right = swap;
		}
		if (BonusManager.bonusActive[10]) {
			left = false;
			right = false;
			paddleVelocity = 0;
		}

		paddleHalfWidth = paddleWidths[1];
		// The wide paddle wins when bonuses 6 and 16 are both active.
		if (BonusManager.bonusActive[6]) {
			paddleHalfWidth = paddleWidths[2];
		} else if (BonusManager.bonusActive[16]) {
			paddleHalfWidth = paddleWidths[0];
		}

		// Holding both directions acts as fastDrop; fastDrop with one direction held is cancelled
		// and the move kept.
		if ((left && right) || (fastDrop)) {
			if (left != right) {
				fastDrop = false;
			} else {
				left = false;
				right = false;
				fastDrop = true;
			}
		}
		if (Canvas.coins == 0) {
			fastDrop = false;
		}
		// Recorded before the player check.
		fastDropActive = fastDrop;

		if ((!BonusManager.bonusActive[0]) && (Canvas.player == 2)) {
			fastDrop = false;
		}
		// drop upper layers into cells emptied earlier
		for (int u = 0; u < 30; u++) {
			if ((fallTimers[u] > 0) && 
					(--fallTimers[u] == 0)) {
				// One pass over layers 0 to 2 moves each tile down one layer, so a stack of three
				// drops fully into the emptied layer 0 cell.
				int cell = fallRows[u] * 11 + fallColumns[u];
				int b2 = 0;
				for (int y = 0; y < 3; y++) {
					if ((grid[y][cell] == 0) && (grid[(y + 1)][cell] != 0)) {
						grid[y][cell] = grid[(y + 1)][cell];

						grid[(y + 1)][cell] = 0;
						dirtyColumns[fallColumns[u]] = true;
						b2++;
					}
				}
				if (b2 > 0) {
					PopEffects.markPop(fallColumns[u], fallRows[u], b2);
				}
			}
		}
		// Both queues and the music advance once per frame, before any movement.
		advanceTileQueue();
		advanceDelayedQueue();
		MusicPlayer.playNext();


		boolean shotFired = false;
		// Four sub-steps per frame, each moving balls by four times their velocity, so fast balls
		// still meet cells they cross.
		for (int moveTicks = 0; moveTicks < 4; moveTicks++) {
			// Holding builds charge by 36 per sub-step, about seven frames to reach 1000;
			// releasing drains 56 per sub-step. A negative cooldown drains even while held and
			// climbs back by 4 per sub-step.
			if ((!fastDrop) || (chargeCooldown < 0)) {
				if (chargeCooldown < 0) {
					chargeCooldown += 4;
				} else {
					chargeCooldown = 0;
				}
				chargePower -= 56;
				if (chargePower < 0) {
					chargePower = 0;
				}
			} else {
				chargePower += 36;

				chargeCooldown = 0;
				if (chargePower > 1000) {
					chargeCooldown = 4;
					chargePower = 1000;
				}
			}
			for (int u = 0; u < 10; u++) {
				// A shotX of 0 marks a free slot; shots rise 2000 per sub-step and hit layer 0
				// with ball index -2.
				if (shotX[u] > 0) {
					int cell;
					if ((cell = shotY[u] / cellHeight) < 13) {
						cell = cell * 11 + shotX[u] / cellWidth;
						if ((grid[0][cell] & 31) > 0) {
							shotX[u] = 0;
							hitTile(-2, cell);
						}
					}
					shotY[u] -= cellHeight / 4;
					if (shotY[u] < 0) {
						shotX[u] = 0;
					}
				}
				else if ((BonusManager.bonusActive[4]) && 
						(!shotFired) && 
						(nextShotTime < Clock.elapsedTime())) {
					Canvas.lastShotSide = shotSide + 1;
					shotFired = true;
					shotX[u] = (paddleX - paddleHalfWidth + shotSide * 2 * paddleHalfWidth);
					shotY[u] = (paddleY);
					nextShotTime = (Clock.elapsedTime() + 400L);
					shotSide ^= 1;
				}
			}

			if ((!left) || (!right)) {
				// Reversing brakes by an extra 100 first; with paddleSpeed 2 each sub-step adds 36
				// and the speed is capped at 1500.
				if (left) {
					if (paddleVelocity > 60) {
						paddleVelocity -= 100;
					}
					paddleVelocity -= 10 + 13 * paddleSpeed;
					if (paddleVelocity < -500 + -500 * paddleSpeed) {
						paddleVelocity = (-500 + -500 * paddleSpeed);
					}
				} else if (right) {
					if (paddleVelocity < -60) {
						paddleVelocity += 100;
					}
					paddleVelocity += 10 + 13 * paddleSpeed;
					if (paddleVelocity > 500 + 500 * paddleSpeed) {
						paddleVelocity = (500 + 500 * paddleSpeed);
					}
				} else {
					// With no input the velocity decays to 85% per sub-step.
					paddleVelocity = (paddleVelocity * 85 / 100);
				}
			}
			paddleX += paddleVelocity;
			// Hitting a wall clamps the paddle and rebounds it at 30%; 1000 into the right wall
			// becomes -300.
			if (paddleX - paddleHalfWidth < 0) {
				paddleX = paddleHalfWidth;
				paddleVelocity = (-(paddleVelocity * 3 / 10));
			}
			if (paddleX + paddleHalfWidth > 100000) {
				paddleX = (100000 - paddleHalfWidth);
				paddleVelocity = (-(paddleVelocity * 3 / 10));
			}
			for (int u = 0; u < maxBalls; u++) {
				if (ballState[u] == 0) {
					continue;
				}
				// Stuck balls ride along at their saved offset; with bonus 2 they stay until
				// ballHoming is true.
				if (ballStuck[u] == 1) {
					ballX[u] = (paddleX + ballOffsetX[u]);
					ballY[u] = (paddleY + ballOffsetY[u]);
					if (BonusManager.bonusActive[2] && !ballHoming) {
						continue;
					}
					ballStuck[u] = 0;
				}
				// The offsets are reused here to keep the position before this move.
				ballOffsetX[u] = ballX[u];
				ballOffsetY[u] = ballY[u];

				if (BonusManager.bonusActive[18]) {
					ballVelX[u] += (Clock.nextRandom() % 32 - 16);
				}
				// A zero component is nudged to 1 so the ball never moves along a single axis.
				if (ballVelX[u] == 0) {
					ballVelX[u] = 1;
				}
				if (ballVelY[u] == 0) {
					ballVelY[u] = 1;
				}

				ballX[u] += 4 * ballVelX[u];
				ballY[u] += 4 * ballVelY[u];

				// Side walls reflect only outward motion, so a ball already turned back is not
				// flipped twice; any wall hit ends power state 2 and halves vertical speed.
				if ((ballX[u] - ballRadius < 0 && ballVelX[u] < 0) || (ballX[u] + ballRadius > 100000 && ballVelX[u] > 0)) {
					ballVelX[u] = (-ballVelX[u]);
					if (ballState[u] == 2) {
						ballVelY[u] /= 2;
						ballState[u] = 1;
					}
				}
				if (ballY[u] < 0) {
					ballY[u] = 0;
					ballVelY[u] = (-ballVelY[u]);
					if (ballState[u] == 2) {
						ballVelY[u] /= 2;
						ballState[u] = 1;
					}
				}

				if (ballY[u] + ballRadius > paddleY) {
					int n;
					if (((n = ballX[u]) < paddleX + paddleHalfWidth) && (n > paddleX - paddleHalfWidth) && (ballVelY[u] > 0)) {
						if (ballY[u] - ballRadius < paddleY) {
							// Maps the hit offset to 0..49; with half-width 13000, a hit 6500
							// right of centre gives 12 + 25 = 37, so velY = -172 and velX = 4 * 25
							// = 100, while a centre hit gives -200 and 0.
							int param = (n - paddleX) * bounceCurve.length / (2 * paddleHalfWidth) + bounceCurve.length / 2;
							ballVelY[u] = (-2 * bounceCurve[param]);
							ballVelX[u] = 4 * ((n - paddleX) * bounceCurve.length / paddleHalfWidth);
							// Speed level 2 is the neutral factor (8 + 2) / 10; level 5 scales by
							// 13 / 10.
							if (ballSpeed[u] != 2) {
								ballVelY[u] = (ballVelY[u] * (8 + ballSpeed[u]) / 10);

								ballVelX[u] = (ballVelX[u] * (8 + ballSpeed[u]) / 10);
							}
							if (levelCleared) {
								ballState[u] = 0;
								Canvas.ballStock += 1;
							} else if (BonusManager.bonusActive[2]) {
								ballStuck[u] = 1;
								ballOffsetX[u] = (ballX[u] - paddleX);
								ballOffsetY[u] = (ballY[u] - paddleY);
							} else if (chargePower > 990) {
								ballVelY[u] *= 2;
								ballState[u] = 2;
								for (int i1 = 0; i1 < 6; i1++) {
									Canvas.trailX[u][i1] = 0;
									Canvas.trailY[u][i1] = 0;
								}
								BonusManager.bonusActive[0] = false;

							}
							Canvas.paddleHit = true;
							Clock.vibrate(120);
							chargePower = 0;
						} else if ((ballY[u] - ballRadius < paddleY + paddleReach) && (((ballVelX[u] > 0) && (n < paddleX)) || ((ballVelX[u] < 0) && (n > paddleX)))) {

							ballVelX[u] = (-ballVelX[u]);

						}
					} else if ((BonusManager.bonusActive[8]) && (ballVelY[u] > 0)) {
						ballVelY[u] = (-ballVelY[u]);


						BonusManager.bonusActive[8] = false;
					}

				}

				int cell;
				if (((cell = bounceBall(u)) >= 0) && (grid[0][cell] > 0)) {
					levelCleared = !isBusy();

					hitTile(u, cell);
				}
				if (ballY[u] > 130000) {
					ballState[u] = 0;

					int other;
					// Setting other to 100 ends the search, so other stays below 100 only when no
					// ball is live.
					for (other = 0; other < maxBalls; other++) {
						if (ballState[other] != 0)
							other = 100;
					}
					// no ball left in play
					if (other < 100) {
						if (Canvas.ballStock > 0) {
							SoundManager.playChannel(1, 1);
						} else {
							SoundManager.playChannel(3, 1);
						}
						Clock.vibrate(320);

						BonusManager.resetBonuses();
						lastTileType = 0;
						Canvas.nextBallTime = (Clock.elapsedTime() + 1500L);
					}
				}
			}
		}
	}

	/**
	 * True for a hard tile whose stored number equals its own type, e.g. tileTypes[5] = 41 (5 << 3
	 * | 1); such tiles are never destroyed.
	 */
	public static boolean isSolidType(int type) {
		return ((tileTypes[type] & 1) > 0) && ((tileTypes[type] & 248) >> 3 == type);
	}

	/**
	 * A hard tile whose stored number names another type; a normal ball hit turns it into that
	 * type.
	 */
	private static boolean isSwitchType(int type) {
		return ((tileTypes[type] & 1) > 0) && ((tileTypes[type] & 248) >> 3 != type);
	}

	/**
	 * ball is a ball index for direct hits, -2 for shots and queued neighbours, and -1 for the
	 * queued origin cell. Returns true only when the tile was removed.
	 */
	public static boolean hitTile(int ball, int cell) {
		int type = 0;
		boolean hitFlag = false;
		if ((type = grid[0][cell] & 31) == 0) {
			return false;
		}
		if ((isSwitchType(type)) && (ball >= 0) && (ballState[ball] != 2)) {
			// 65504 keeps every bit above the type while the type is replaced.
			grid[0][cell] &= 65504;
			grid[0][cell] += (tileTypes[type] >> 3 & 31);
			dirtyColumns[(cell % 11)] = true;
		} else if (((tileTypes[type] & 1) != 0) && (((ball >= 0) && ((ball < 0) || (ballState[ball] != 2))) || (isSolidType(type)))) {
			if ((ball >= 0) && (ballState[ball] == 2)) {
				ballState[ball] = 1;
				ballVelY[ball] /= 2;
			}
		} else {
			if ((ball >= 0) && (ballState[ball] != 2)) {
				Canvas.levelScore += 50;
			} else {
				Canvas.levelScore += 100;
			}
			// explosive tile: queue the neighbouring tiles as well
			if ((tileTypes[type] & 2) > 0 && (ball != -1 || (ball >= 0 && ballState[ball] != 2))) {
				short offset = (short) (cell % 11);
				int left = -1;
				int right = 1;

				// Column 0 and column 10 skip the neighbour beyond the grid edge.
				if (offset == 0) {
					left = 0;
				}
				if (offset == 10) {
					right = 0;
				}
				queueTile((short) cell, (short) -1);
				int target = 0;

				for (short dy = -1; dy <= 1; dy++) {
					for (short dx = (short) left; dx <= right; dx++) {
						short cc;
						if (((cc = (short) (cell + dy * 11 + dx)) >= 0) && (cc <= 154)
								&& ((grid[0][cc] & 31) > 0) && (!isSolidType(grid[0][cc] & 31))
								&& (offset + dx < 11) && (cc != cell)) {
							queueTile(cc, (short) -2);
							target++;
						}
					}
				}
				// Brings the delayed queue forward by 300 ms per queued neighbour, when that is
				// sooner.
				extendDelayedTime(target);
			}
			// A normal ball leaves an explosive tile in place; the -1 release through the queues
			// removes it later, while neighbours queued with -2 can set off their own neighbours.
			if ((ball < 0) || ((tileTypes[type] & 2) == 0) || ((ball > -1) && (ballState[ball] == 2))) {
				if ((grid[0][cell] & 7936) > 0) {
					// The bonus appears at the cell's pixel position, 19 by 16 pixels per cell.
					BonusManager.spawnBonus(cell % 11 * 19 + 9, cell / 11 * 16, 
							(grid[0][cell] & 7936) >> 8);
				}
				grid[0][cell] = 0;
				Canvas.tilesDestroyed += 1;

				// Consecutive removals of one type build a combo: three type-4 tiles in a row
				// score combo bonuses of 10 and then 20.
				if (lastTileType == type) {
					showCombo(cell);
				} else {
					lastTileType = type;
					comboCount = 0;
				}

				scheduleFlash(cell);
				PopEffects.addPopAt(cell);
				Clock.vibrate(160);
				hitFlag = true;

				dirtyColumns[cell % 11] = true;
			}
		}

		return hitFlag;

	}

	private static final void showCombo(int cell) {
		comboCount += 1;
		if (comboCount > PersistentPlayerData.largestCombo) {
			PersistentPlayerData.largestCombo = comboCount;
		}
		

		Canvas.levelScore += 10 * comboCount;

		int x = cell % 11;
		int y = cell / 11;
		// Pixel position with the grid origin at (16, 39) and the label centred in its 19-pixel
		// column.
		FloatingTextPool.addText(":" + comboCount, 16 + x * 19 + 9, 39 + y * 16);
	}

	private static void initTileQueue() {
		tileQueue = new short[20];
		tileQueueParams = new short[20];
		tileQueue[0] = -1;
		tileQueueHead = 0;
		tileQueueTail = 0;
	}

	/**
	 * Cells already in the ring are ignored; the new entry is written at head, and the -1 after it
	 * marks the new end.
	 */
	private static void queueTile(short tile, short param) {
		for (int i = 0; i < 20; i++) {
			if (tileQueue[i] == tile) {
				return;
			}
		}
		tileQueue[tileQueueHead] = tile;
		tileQueueParams[tileQueueHead] = param;
		tileQueueHead += 1;
		if (tileQueueHead >= tileQueue.length) {
			tileQueueHead = 0;
		}
		tileQueue[tileQueueHead] = -1;
		tileQueueParams[tileQueueHead] = 0;

		long time;
		// Only an idle queue restarts, after tileQueueFlashDelay; a running one keeps its timing.
		if ((time = Clock.elapsedTime()) + 10000L < tileQueueTime) {
			tileQueueTime = (time + tileQueueFlashDelay);
		}
	}

	// alternates between highlighting the next queued tile and releasing it
	private static void advanceTileQueue() {
		long time;
		if ((time = Clock.elapsedTime()) > tileQueueTime) {
			// Phase 0 highlights the tail cell for 60 ms; phase 1 clears bit 32, hands the cell to
			// the delayed queue, and waits 40 ms before the next one.
			if (tileQueuePhase == 0) {
				if (tileQueue[tileQueueTail] != -1) {
					// The cell may already be empty; it is still handed on, and queueDelayed then
					// drops it.
					if (grid[0][tileQueue[tileQueueTail]] != 0) {
						if ((tileTypes[(grid[0][tileQueue[tileQueueTail]] & 31)] & 2) > 0) {
							grid[0][tileQueue[tileQueueTail]] |= 32;
						} else {
							grid[0][tileQueue[tileQueueTail]] |= 16416;
						}
						dirtyColumns[(tileQueue[tileQueueTail] % 11)] = true;
					}

					tileQueueTime = (time + tileQueueFlashDelay);
					tileQueuePhase = 1;
					return;
				}
				// An empty queue idles until queueTile restarts it.
				tileQueueTime = (time + 9999999L);
				return;
			}
			if (tileQueue[tileQueueTail] != -1) {
				grid[0][tileQueue[tileQueueTail]] &= ~32;
				dirtyColumns[(tileQueue[tileQueueTail] % 11)] = true;
				if (tileQueueParams[tileQueueTail] != 0) {
					queueDelayed(tileQueue[tileQueueTail], tileQueueParams[tileQueueTail]);
				}
				tileQueue[tileQueueTail] = -1;
				tileQueueParams[tileQueueTail] = 0;
			}
			tileQueueTail += 1;
			if (tileQueueTail >= tileQueue.length) {
				tileQueueTail = 0;
			}

			tileQueueTime = (time + tileQueueStepDelay);

			tileQueuePhase = 0;
		}
	}

	private static void initDelayedQueue() {
		delayedTiles = new short[25];
		delayedBalls = new short[25];
		delayedTiles[0] = -1;
		delayedBalls[0] = -1;
		delayedHead = 0;
		delayedTail = 0;
	}

	private static void extendDelayedTime(int count) {
		long time;
		// Three neighbours give now + 900 ms; a later or idle timer is pulled forward, an earlier
		// one is kept.
		if ((time = Clock.elapsedTime()) + count * delayedStepDelay < delayedTime) {
			delayedTime = (time + count * delayedStepDelay);
		}
	}

	/**
	 * Empty cells and cells already queued are skipped; an idle queue starts 1000 ms later.
	 */
	private static void queueDelayed(short tile, short ball) {
		if ((grid[0][tile] & 31) == 0) {
			return;
		}
		for (int i = 0; i < 25; i++) {
			if (delayedTiles[i] == tile) {
				return;
			}
		}
		delayedTiles[delayedHead] = tile;
		delayedBalls[delayedHead] = ball;
		delayedHead += 1;
		if (delayedHead >= delayedTiles.length) {
			delayedHead = 0;
		}
		delayedTiles[delayedHead] = -1;
		delayedBalls[delayedHead] = -1;

		long time;
		if ((time = Clock.elapsedTime()) + 10000L < delayedTime) {
			delayedTime = (time + delayedStartDelay);
		}
	}

	private static void advanceDelayedQueue() {
		long time;
		// One cell is hit every 300 ms with its stored ball index; an empty ring idles.
		if ((time = Clock.elapsedTime()) > delayedTime) {
			if (delayedTiles[delayedTail] != -1) {

				hitTile(delayedBalls[delayedTail], delayedTiles[delayedTail]);
				delayedTiles[delayedTail] = -1;
				delayedBalls[delayedTail] = -1;

				delayedTail += 1;
				if (delayedTail >= delayedTiles.length) {
					delayedTail = 0;
				}

				delayedTime = (time + delayedStepDelay);

				return;
			}
			delayedTime = (time + 9999999L);
		}
	}



	// checks the cells above, left, right and below the ball and deflects it off any tile found
	private static int bounceBall(int ball) {
		// Probes the ball's top, left, right and bottom edge points; only rows 0 to 12 and columns
		// 0 to 10 count. It returns the cell of the last probe, in that order, that found a tile.
		if (ballState[ball] <= 0) {
			return -1;
		}
		int[] cx = new int[4];
		int[] cy = new int[4];
		int[] cell = new int[4];
		int[] ctile = new int[4];
		cx[0] = (ballX[ball] / cellWidth);
		cy[0] = ((ballY[ball] - ballRadius) / cellHeight);

		cx[1] = ((ballX[ball] - ballRadius) / cellWidth);
		cy[1] = (ballY[ball] / cellHeight);
		cx[2] = ((ballX[ball] + ballRadius) / cellWidth);
		cy[2] = cy[1];
		cx[3] = cx[0];
		cy[3] = ((ballY[ball] + ballRadius) / cellHeight);
		int blockedDirs = 0;
		int highestCell = -1;
		for (int i = 0; i < 4; i++) {
			cell[i] = (cy[i] * 11 + cx[i]);
			if ((cy[i] < 13) && (cx[i] < 11)) {
				ctile[i] = (grid[0][cell[i]] & 31);
				if (ctile[i] > 0) {
					blockedDirs++;
					highestCell = cell[i];
				}
			} else {
				ctile[i] = 0;
			}
		}
		if (blockedDirs <= 0) {
			return -1;
		}


		// A power ball passes through non-solid tiles without turning. Otherwise a random ±1 nudge
		// to one velocity component stops repeated loops, and each axis is reflected only when
		// moving into a blocked side.
		if ((ballState[ball] != 2) || (isSolidType(grid[0][highestCell] & 31))) {
			if ((Clock.nextRandom() & 0x1) > 0) {
				if ((Clock.nextRandom() & 0x1) > 0) {
					ballVelY[ball] -= 1;
				} else {
					ballVelY[ball] += 1;
				}
			} else if ((Clock.nextRandom() & 0x1) > 0) {
				ballVelX[ball] -= 1;
			} else {
				ballVelX[ball] += 1;
			}
			if ((ctile[0] > 0) && (ballVelY[ball] < 0)) {
				ballVelY[ball] = (-ballVelY[ball]);
			} else if ((ctile[3] > 0) && (ballVelY[ball] > 0)) {
				ballVelY[ball] = (-ballVelY[ball]);
			}
			if ((ctile[1] > 0) && (ballVelX[ball] < 0)) {
				ballVelX[ball] = (-ballVelX[ball]);
			} else if ((ctile[2] > 0) && (ballVelX[ball] > 0)) {
				ballVelX[ball] = (-ballVelX[ball]);
			}
		}



		return highestCell;
	}

	/**
	 * Converts world units to pixels; paddleX 50000 with scaleX 416 gives 120.
	 */
	public static int getScaledPaddleX() {
		return paddleX / scaleX;
	}

	public static int getScaledPaddleY() {
		return paddleY / scaleY;
	}
	public static int getScaledPaddleWidth() {
		// Full paddle width in pixels, twice the half-width.
		return  (paddleHalfWidth + paddleHalfWidth) / scaleX;
	}
	public static int getScaledTolerance() {
		return paddleReach / scaleX;
	}
}
