/*
 * Runs the game's screen flow as a frame-driven state machine over shared static fields: logo
 * screens, the language and sound menus, the splash prompt, the menu system and the play screen.
 * Each render call first applies any pending nextState through enterState. It then paints the
 * current screenState, polls that state's check method for the next state, and runs the exit hook
 * of the state being left. After that it draws softkeys and the bottom prompt, and can switch to
 * the pause menu. onKey maps keypad digits to negative direction codes that the state checks read,
 * and update, pause and render queue and play a sound request through flushAction.
 */
package app.render;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;

public final class GameCanvas extends BaseGame {
	/**
	 * screenState is painted and polled each frame, nextState is the pending state with -1 meaning
	 * none, and prevState records state 2 when the pause menu opens so command 133 can go back.
	 */
	public static int screenState, nextState, prevState;

	public static int canvasWidth, canvasHeight;
	public static int screenHeight;

	/**
	 * keyCode takes every key, remapped for keypad digits; keyAction only takes the first key
	 * after keyPending is armed and is cleared at the end of each render.
	 */
	public static int keyCode, keyAction;
	public static int counter;
	public static boolean keyPending;

	/**
	 * Counts render frames since the last reset; the logo and intro checks move on once it reaches
	 * 56.
	 */
	public static int tickCount = 0;
	public static int frameCount;

	public static Image splashImage = null;
	public static Image logoImage = null;
	public Image warningImage = null;

	public static boolean landscape = false;

	public static BitmapFont font;

	public static Image softkeyImage = null;
	public static int softkeyWidth, softkeyHeight;

	/**
	 * Softkey values are frame indexes into the softkey strip, with -1 hiding that softkey; the
	 * saved pair lets the pause menu restore the play screen's softkeys.
	 */
	public static int leftSoftkey, rightSoftkey;
	public static int savedLeftSoftkey, savedRightSoftkey;

	/**
	 * urlMode is 0 without a WAP-LINK property, 1 when it is "no" in any case, and 2 when it holds
	 * a link, which is then kept in baseUrl.
	 */
	public static int urlMode;
	public static String baseUrl;

	public static boolean registered;
	/**
	 * During state 2, render treats this flag like a right softkey press and opens the pause menu;
	 * pause() and refreshScreen() set it.
	 */
	public static boolean repaintRequested;
	/**
	 * While set, enterState does nothing and exitState skips its normal hooks, so the paused play
	 * screen is neither rebuilt nor torn down.
	 */
	public static boolean paused;
	public static WB2Deluxe gameMidlet;
	public static boolean gameActive;

	/**
	 * Set by drawSoftkeys each frame; -1 means the softkey was not drawn, so leftPressed and
	 * rightPressed ignore keys for hidden softkeys.
	 */
	public static int leftHit = -1;
	public static int rightHit = -1;

	public static BorderPanel menu;
	public PlayScreen subScreen;

	public static int lastCommand;

	/**
	 * A sound request is queued here by update() or pause() and played once by flushAction at the
	 * end of render.
	 */
	public static boolean soundRequested;
	public static int soundRequestType;
	public static int soundRequestId;

	/**
	 * Three identical groups of four eight-entry rows; within a group the rows differ only in
	 * their last value, 32 to 35.
	 */
	public static int[][][] menuLayout = {
			{ { 15, 11, 0, 24, 4, 17, 27, 32 }, { 15, 11, 0, 24, 4, 17, 27, 33 },
					{ 15, 11, 0, 24, 4, 17, 27, 34 }, { 15, 11, 0, 24, 4, 17, 27, 35 } },
			{ { 15, 11, 0, 24, 4, 17, 27, 32 }, { 15, 11, 0, 24, 4, 17, 27, 33 },
					{ 15, 11, 0, 24, 4, 17, 27, 34 }, { 15, 11, 0, 24, 4, 17, 27, 35 } },
			{ { 15, 11, 0, 24, 4, 17, 27, 32 }, { 15, 11, 0, 24, 4, 17, 27, 33 },
					{ 15, 11, 0, 24, 4, 17, 27, 34 }, { 15, 11, 0, 24, 4, 17, 27, 35 } } };

	public static String langCode;

	public static boolean musicMuted;
	public static boolean sfxMuted;

	/**
	 * Three slots, each with a value, a level, an enabled flag and five count and name entries;
	 * initDefaults fills them.
	 */
	public static boolean[] slotEnabled = new boolean[3];
	public static int[] slotValue = new int[3];
	public static int[] slotLevel = new int[3];
	public static int[][] slotCounts = new int[3][5];
	public static String[][] slotNames = new String[3][5];

	public static int menuIndex = 0;

	public static String gameObject = "";
	public static String[] strings;
	public static Vector langLines;
	public static int langCount;
	public static String[] langArray;

	/**
	 * Prompt state shared by startPrompt and paintPrompt; promptState is 0 when reset, 1 while
	 * showing and 2 once closed by its key.
	 */
	private static boolean promptVisible;
	private static boolean promptBoxed;
	private static boolean promptBlinking;
	private static boolean promptMarquee;
	private static int promptIndex;
	private static int lastPromptIndex;
	private static int promptCloseKey;
	public static int promptState;
	private static int scrollOffset;
	private static int promptWidth;

	private static void hideSoftkeys() {
		setSoftkeys(-1, -1);
	}

	private static void savePreferences() {
		SaveData.save();
	}

	static {
		String[] ss = { "", "", "", "", "", "" };
		// strings starts null, so the first loadLanguage has no old table to clear.
		strings = null;
	}

	private static int checkIntroDone() {
		// A registered game skips the language menu (state 6) and goes straight to the sound
		// question (state 7).
		if (tickCount >= 56) {
			if (GameCanvas.registered) {
				return 7;
			} else {
				return 6;
			}
		}
		return -1;
	}

	private static void enterLogo() {
		logoImage = loadImage("/logo.png");
		tickCount = 0;
		GameScreen.loadScreen(6);
	}

	private static void exitLogo() {
		logoImage = null;
	}

	private static void enterPmLogo() {
		logoImage = loadImage("/PMlogo.png");
		tickCount = 0;
		GameScreen.loadScreen(6);
	}

	private static void exitPmLogo() {
		logoImage = null;
	}

	private static int checkWelcomeDone() {
		// State 1 leads to 11, whose check returns 0 at once, and state 0 then runs its own
		// 56-frame wait.
		if (tickCount >= 56) {
			return 11;
		}
		return -1;
	}

	private static int getNoChange() {
		return -1;
	}

	public static Image loadImage(String name) {
		// Returns null for a missing or unreadable image instead of throwing.
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static void loadLanguage(String lang) {
		int count;
		InputStream stream;
		// Clears the old table before loading; if loading then fails, strings stays null and every
		// getString returns ".?.".
		if (strings != null) {
			for (int i = 0, n = strings.length; i < n; i++) {
				strings[i] = null;
			}
			strings = null;
		}
		try {
			stream = gameObject.getClass().getResourceAsStream("/LG_" + lang);
			DataInputStream din = new DataInputStream(stream);
			// big-endian 16-bit string count
			count = din.read() & 0xFF;
			// For example, bytes 0x01 0x02 give 258 strings.
			count <<= 8;
			count |= din.read() & 0xFF;
			strings = new String[count];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = readString(din);
			}
			din.close();
			GameCanvas.langCode = lang;
			SaveData.save();
		} catch (Exception ex) {
			return;
		}
	}

	public static String getString(int index) {
		try {
			// Any bad index or a missing table gives ".?." instead of an exception.
			return strings[index];
		} catch (Exception e) {
			return ".?.";
		}
	}

	public static void showNotice() {
		setSoftkeys(70, 1);
	}

	public static boolean openUrl(String address) {
		// The platform request and the quit run on a new thread, so openUrl returns true at once
		// without waiting; the app quits whether or not the request succeeds.
		new Thread() {
			private final String url;

			{
				url = address;
			}

			public final void run() {
				try {
					GameCanvas.gameMidlet.platformRequest("http://" + this.url);
					GameCanvas.gameMidlet.quit();
				} catch (Exception ex) {
					GameCanvas.gameMidlet.quit();
				}
			}
		}.start();
		return true;
	}

	public static void refreshScreen() {
		BaseGame.screen.flush();
		// In state 2 this flag opens the pause menu on the next render.
		repaintRequested = true;
	}

	public static void flushScreen() {
		BaseGame.screen.flush();
	}

	// -------Softkey layout and input.
	public static void setSoftkeys(int left, int right) {
		leftSoftkey = left;
		rightSoftkey = right;
	}

	private static void saveSoftkeys() {
		savedLeftSoftkey = leftSoftkey;
		savedRightSoftkey = rightSoftkey;
	}

	public static void restoreSoftkeys() {
		leftSoftkey = savedLeftSoftkey;
		rightSoftkey = savedRightSoftkey;
	}

	public static boolean leftPressed() {
		// Only counts while the left softkey was drawn this frame, and only for action -7;
		// rightPressed does the same with -6.
		if (leftHit != -1 && keyAction == -7) {
			return true;
		}
		return false;
	}

	public static boolean rightPressed() {
		if (rightHit != -1 && keyAction == -6) {
			return true;
		}
		return false;
	}

	private static void drawSoftkeys(Graphics graphics) {
		// The hit values are reset first, so a softkey hidden since the last frame stops reporting
		// presses.
		leftHit = -1;
		rightHit = -1;
		if (leftSoftkey == -1 && rightSoftkey == -1) {
			return;
		}
		if (leftSoftkey != -1) {
			// The frame index is scaled by softkeyWidth; for example, frame 2 with 30-pixel frames
			// gives 60.
			leftHit = leftSoftkey * softkeyWidth;
		}
		if (rightSoftkey != -1) {
			rightHit = rightSoftkey * softkeyWidth;
		}
		int top = canvasHeight - softkeyHeight - 2;
		// The left softkey frame is placed using canvasWidth - softkeyWidth - 2 and the right one
		// at 2, both 2 pixels above the bottom edge.
		int left = canvasWidth - softkeyWidth - 2;
		if (leftHit != -1) {
			GraphicsUtil.drawImageRegion(graphics, softkeyImage, left, top,
					leftHit, 0, softkeyWidth, softkeyHeight);
		}
		if (rightHit != -1) {
			GraphicsUtil.drawImageRegion(graphics, softkeyImage, 2, top,
					rightHit, 0, softkeyWidth, softkeyHeight);
		}
	}

	public GameCanvas(WB2Deluxe game) {
		super(game);
		gameMidlet = game;
		ResourceReader.setMode(0);
		GameCanvas.registered = false;
		// Defaults are set before SaveData.load runs, and registered takes that call's result.
		initDefaults();
		GameCanvas.registered = SaveData.load();
		PersistentPlayerData.resizeAndReset(50);
		PersistentPlayerData.loadData();
		gameActive = false;
		GraphicsUtil.warmUpRandom();
		repaintRequested = false;
		paused = false;
		BaseGame.screen.setFullScreenMode(true);
		canvasWidth = BaseGame.screen.getWidth();
		canvasHeight = BaseGame.screen.getHeight();
		setSoftkeys(-1, -1);
		keyCode = 0;
		keyAction = 0;
		keyPending = false;
		GameCanvas.musicMuted = false;
		SoundManager.resetChannels();
		// The URL mode must be known before the main menu is built, because buildMainMenu receives
		// urlMode > 0.
		loadUrlConfig();
		GameScreen.buildMainMenu(urlMode > 0);
		loadLangFile();
		// Uses langCode from the defaults or from the saved data.
		loadLanguage(GameCanvas.langCode);
		softkeyImage = loadImage("/softkey.png");
		// The softkey image is treated as a strip of five equal frames.
		softkeyWidth = GraphicsUtil.imageWidth(softkeyImage) / 5;
		softkeyHeight = GraphicsUtil.imageHeight(softkeyImage);
		warningImage = loadImage("/warning_landscape.png");
		font = new BitmapFont();
		font.loadFont("/font.bin");
		menu = new BorderPanel();
		menu.loadImages();
		menu.visible = false;
		// Enters state 1 (the first logo) immediately, so the first render already paints it.
		nextState = 1;
		tickCount = 0;
		enterState();
	}

	public final void resume() {
		canvasWidth = BaseGame.screen.getWidth();
		canvasHeight = BaseGame.screen.getHeight();
		// Landscape is the wider-than-tall case and also stops all sound channels.
		if (canvasWidth > canvasHeight) {
			GameCanvas.landscape = true;
			SoundManager.stopAllChannels();
		} else {
			GameCanvas.landscape = false;
		}
	}

	private static String getWapLink() {
		String link;
		try {
			link = gameMidlet.getAppProperty("WAP-LINK");
		} catch (Exception ex) {
			link = null;
		}
		return link;
	}

	public static String getAppTitle() {
		try {
			// An absent property appends as "null"; the "00.00.00" fallback is used only if an
			// exception is thrown.
			String title = gameMidlet
					.getAppProperty("MIDlet-" + "Name");
			String version = gameMidlet.getAppProperty("MIDlet-"
					+ "Version");
			StringBuffer sb;
			sb = new StringBuffer();
			sb.append(title);
			sb.append("\n");
			sb.append("V");
			sb.append(version);
			return sb.toString();
		} catch (Exception e) {
			return "00.00.00";
		}
	}

	public final void onKey(int code) {
		keyCode = code;
		// keyAction is set only once per arming of keyPending; later keys change keyCode alone
		// until init() or enterState arms it again.
		if (keyPending) {
			keyAction = code;
			keyPending = false;
			// map the numeric keypad to directional actions
			switch (code) {
			case KEY_NUM2:
				keyAction = -1;
				break;
			case KEY_NUM4:
				keyAction = -3;
				break;
			case KEY_NUM5:
				keyAction = -5;
				break;
			case KEY_NUM6:
				keyAction = -4;
				break;
			case KEY_NUM8:
				keyAction = -2;
				break;
			default:
				break;
			}
		}
		// keyCode is remapped the same way for every key; for example, keypad 6 gives -4 whether
		// or not an action was taken.
		switch (code) {
		case KEY_NUM2:
			keyCode = -1;
			break;
		case KEY_NUM4:
			keyCode = -3;
			break;
		case KEY_NUM5:
			keyCode = -5;
			break;
		case KEY_NUM6:
			keyCode = -4;
			break;
		case KEY_NUM8:
			keyCode = -2;
			break;
		default:
			break;
		}
		// Input is ignored in landscape, where render only shows the warning.
		if (landscape) {
			keyAction = 0;
			keyCode = 0;
		}
	}

	public final void init() {
		keyCode = 0;
		// Arms keyPending so that the next key also becomes a keyAction.
		keyPending = true;
	}

	public final void update() {
		// Queues sound channel 0 only while the menus (state 4) are showing with gameActive set.
		if (screenState == 4) {
			if (gameActive) {
				soundRequested = true;
				soundRequestType = 0;
				soundRequestId = 0;
			}
		}
	}

	public final void pause() {
		SoundManager.stopAllChannels();
		if (screenState == 4) {
			if (gameActive) {
				soundRequested = true;
				soundRequestType = 0;
				soundRequestId = 0;
			}
		}
		// Setting this makes render open the pause menu if the play screen is showing.
		repaintRequested = true;
	}

	public final void render(Graphics g) {
		canvasWidth = BaseGame.screen.getWidth();
		canvasHeight = BaseGame.screen.getHeight();
		screenHeight = canvasHeight;
		// screenHeight is refreshed from canvasHeight each frame before the orientation test.
		if (canvasWidth > screenHeight) {
			GameCanvas.landscape = true;
		} else {
			GameCanvas.landscape = false;
		}
		if (GameCanvas.landscape) {
			paintBackground(g, 0);
			GraphicsUtil.drawImageCentered(g, warningImage, canvasWidth,
					canvasHeight);
			// Calls pause() every landscape frame, so returning to portrait during play opens the
			// pause menu.
			pause();
			return;
		}
		// Applies the transition chosen on the previous frame before painting, so the new state's
		// enter hook runs first.
		enterState();
		paintState(g, screenState);
		// exitState runs after the poll, so the exit hook belongs to the state just left, and
		// enterState applies the new one on the next frame.
		nextState = getStateValue(screenState);
		exitState();
		// Drawn before the right-softkey test below, so rightPressed reflects this frame's
		// softkeys.
		drawSoftkeys(g);
		if (screenState != 2) {
			SoundManager.isActive = false;
		}
		if (screenState == 2 || screenState == 5 || screenState == 10) {
			paintPrompt(g);
		}
		// Switches to the pause menu directly, bypassing enter and exit hooks, so the play screen
		// object survives for command 133.
		if ((screenState == 2) && (rightPressed() || repaintRequested)) {
			saveSoftkeys();
			prevState = screenState;
			nextState = -1;
			screenState = 4;
			GameScreen.enterMenu(10);
			GameScreen.loadScreen(10);
			GameCanvas.paused = true;
			SoundManager.stopAllChannels();
			repaintRequested = false;
		}
		tickCount++;
		frameCount++;
		// Clears the action so that one key press is acted on in only one frame.
		keyAction = 0;
		flushAction();
	}

	private int getStateValue(int state) {
		// States without a case, including 9, 10 and 12, never request a change.
		switch (state) {
		case 0:
			return checkIntroDone();

		case 1:
			return checkWelcomeDone();

		case 2:
			return getSubState();

		case 3:
			// State 3 always leads back to the first logo state.
			return getOne();

		case 4:
			return handleCommand();

		case 5:
			return promptDone();

		case 6:
			return checkLanguageChosen();

		case 7:
			return checkSoundAnswered();

		case 8:
			return getNoChange();

		case 11:
			return getDefault();

		}
		return -1;
	}

	private void paintState(Graphics g, int state) {
		switch (state) {
		case 0:
			return;

		case 1:
			paintLogo(g);

			return;
		case 2:
			paintSub(g);
			return;

		case 3:
			return;

		case 4:
			paintMenus(g);
			return;

		case 5:
			paintSplash(g);
			return;

		case 6:
			paintLanguageMenu(g);
			return;

		case 7:
			paintSoundQuestion(g);
			return;

		case 11:
			paintPmLogo(g);
			return;

		}
	}

	private static void flushAction() {
		// Only type 0 is acted on, playing the requested channel; other types are dropped.
		if (soundRequested) {
			soundRequested = false;
			switch (soundRequestType) {
			case 0:
				SoundManager.playChannel(soundRequestId, -1);
				break;
			default:
				break;
			}
		}
	}

	private void enterState() {
		// While paused, a pending nextState stays queued and screenState does not change.
		if (paused) {
			return;
		}
		if (nextState == -1) {
			return;
		}
		switch (nextState) {
		case 0:
			resetTimer();
			break;
		case 1:
			enterLogo();
			break;
		case 2:
			enterSubScreen();
			break;
		case 4:
			enterMenus();
			break;
		case 5:
			enterSplash();
			break;
		case 6:
			enterLanguageMenu();
			break;
		case 7:
			enterSoundQuestion();
			break;
		case 11:
			enterPmLogo();
			break;
		case 12:
			enterSubScreen();
			break;
		default:
			break;
		}
		// The key fields are cleared and keyPending is armed so the new screen starts with no
		// leftover key and accepts the next press.
		screenState = nextState;
		nextState = -1;
		keyCode = 0;
		keyAction = 0;
		keyPending = true;
	}

	private void exitState() {
		if (nextState == -1) {
			return;
		}
		// Exit hooks are skipped while paused; only the sub screen sounds are stopped. This happens
		// on Resume (command 133) alone, so the sub screen resumes after the stop.
		if (paused) {
			if (subScreen != null) {
				SoundManager.stopAllChannels();
				PlayScreen.onResume();
			}
			return;
		}
		// States 3 and 4 have no exit work; state 7 falls out of the switch after hiding its
		// softkeys.
		switch (screenState) {
		case 0:
			clearBackground();
			return;
		case 1:
			exitLogo();
			return;
		case 2:
			exitSubScreen();
			return;
		case 3:
			return;
		case 4:
			return;
		case 5:
			exitSplash();
			return;
		case 6:
			savePreferences();
			return;
		case 7:
			hideSoftkeys();
			break;
		case 11:
			exitPmLogo();
			return;
		case 12:
			exitSubScreen();
			return;
		default:
			break;
		}
	}

	private static void clearBackground() {
		logoImage = null;
	}

	private static void enterLanguageMenu() {
		GameScreen.loadScreen(6);
		GameScreen.enterMenu(6);
		setSoftkeys(0, -1);
	}

	private static int checkLanguageChosen() {
		// Any choice in the language menu moves on to the sound question.
		if (GameScreen.updateMenu() != -1) {
			return 7;
		}
		return -1;
	}

	private static void paintLanguageMenu(Graphics graphics) {
		GameScreen.renderMenu(graphics);

	}

	private static void enterSoundQuestion() {
		GameScreen.loadScreen(7);
		GameScreen.enterMenu(7);
		setSoftkeys(0, -1);
	}

	private static int checkSoundAnswered() {
		if (GameScreen.updateMenu() != -1) {
			return 5;
		}
		return -1;
	}

	private static void paintSoundQuestion(Graphics graphics) {
		GameScreen.renderMenu(graphics);

	}

	private static void enterMenus() {
		gameActive = true;
		// When a command has already loaded another menu, it sets initialized, which keeps menu 0
		// from replacing that menu; the flag is cleared after one use.
		if (!GameScreen.initialized) {
			GameScreen.loadScreen(0);
			GameScreen.enterMenu(0);
		}
		GameScreen.initialized = false;
	}

	private static int handleCommand() {
		int result;
		// repaintRequested is cleared on every command so that a stale request cannot reopen the
		// pause menu.
		if ((result = GameScreen.updateMenu()) != -1) {
			repaintRequested = false;
			switch (result) {
			case 137:
				PersistentPlayerData.loadData();
				Canvas.resetAdventure();
				return 2;

			case 134:
				GameCanvas.paused = false;
				nextState = 4;
				// Setting screenState to 2 makes exitState hide and release the kept play screen
				// before the menus are entered.
				screenState = 2;
				GameScreen.initialized = true;
				GameScreen.loadScreen(1);
				GameScreen.enterMenu(1);
				GameScreen.popReturnScreen();
				return 4;

			case 136:
				GameCanvas.paused = false;
				nextState = 4;
				screenState = 2;
				return 4;

			case 100:
				lastCommand = 100;
				// Selection 1 opens menu 13 and stays in the menu state, with initialized set; any
				// other selection starts play.
				if (GameScreen.selectedIndex == 1) {
					GameScreen.initialized = true;
					GameScreen.loadScreen(13);
					GameScreen.enterMenu(13);
					return 4;
				}
				PersistentPlayerData.loadData();
				System.gc();
				return 2;
				
			case 101:
				lastCommand = 101;
				// Starts a fresh game with 5 balls and all scores at zero.
				Canvas.ballStock = 5;
				PersistentPlayerData.totalScore = 0;
				Canvas.gameScore = 0;
				Canvas.levelScore = 0;
				System.gc();
				return 2;
				
			case 133:
				GameCanvas.paused = true;
				// Returns to the play screen kept from before the pause, with its saved softkeys;
				// paused stays set, so enterState does not replace it.
				if (prevState == 2) {
					nextState = 2;
					screenState = 2;
					restoreSoftkeys();
					return 2;
				}
				break;
			case 131: // exit
				// Quits and still returns -1.
				gameMidlet.quit();
				break;
			}
		}
		return -1;
	}

	private static void paintMenus(Graphics graphics) {
		GameScreen.renderMenu(graphics);
	}

	private static void resetTimer() {
		tickCount = 0;
	}

	private static void paintLogo(Graphics graphics) {
		GraphicsUtil.setRgbColor(graphics, 5833049);
		GraphicsUtil.fillRectangle(graphics, 0, 0, BaseGame.screen.getWidth(),
				BaseGame.screen.getHeight());
		GraphicsUtil.drawImageCentered(graphics, logoImage, canvasWidth,
				canvasHeight);
	}

	private static void paintPmLogo(Graphics graphics) {
		GraphicsUtil.setRgbColor(graphics, 16777215);
		GraphicsUtil.fillRectangle(graphics, 0, 0, BaseGame.screen.getWidth(),
				BaseGame.screen.getHeight());
		GraphicsUtil.drawImageCentered(graphics, logoImage, canvasWidth,
				canvasHeight);
	}

	private static int getOne() {
		return 1;
	}

	private static int getDefault() {
		return 0;
	}

	private static String readString(DataInputStream din) {
		try {
			int count;
			int i;
			StringBuffer sb;
			sb = new StringBuffer(256);
			// Each string has a 16-bit big-endian length followed by one byte per character, so
			// only character codes 0 to 255 can be stored.
			count = din.read() & 0xFF;
			count <<= 8;
			count |= din.read() & 0xFF;
			for (i = 0; i < count; i++) {
				// The final empty string returned here on any exception stands in for a broken
				// entry.
				sb.append((char) din.read());
			}
			return new String(sb);
		} catch (Exception ex) {
			return new String("");
		}
	}

	private static int promptDone() {
		// The splash (state 5) leads to the menus once the prompt has been closed by its key.
		if (promptState == 2) {
			return 4;
		}
		return -1;
	}

	private static void enterSplash() {
		splashImage = loadImage("/splash.png");
		GameScreen.titleImage = ResourceReader.loadImage(19, 4);
		tickCount = 0;
		// Prompt string 30 is shown boxed and blinking (flags 1 and 2); it closes when the action
		// equals -5, the fire action from keypad 5.
		startPrompt(30, -5, 3);
		setSoftkeys(-1, -1);
	}

	private static void exitSplash() {
		splashImage = null;
	}

	private static void paintSplash(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		GraphicsUtil.drawImageTopLeft(graphics, splashImage, (canvasWidth
				- GraphicsUtil.imageWidth(splashImage))
				/ 2, (canvasHeight - GraphicsUtil.imageHeight(splashImage))
				/ 2);
		// The title sits 1% of the height from the top; for example, a height of 320 gives 3.
		int margin = (1 * canvasHeight) / 100;
		GraphicsUtil.drawImageTopCenter(graphics, GameScreen.titleImage,
				canvasWidth, margin);
	}

	private void enterSubScreen() {
		SoundManager.stopAllChannels();
		subScreen = new PlayScreen();
		// The new play screen is sized to the current canvas before it is shown.
		subScreen.onSizeChanged(canvasWidth, canvasHeight);
		subScreen.onShow();
		// A leftover repaint request would otherwise open the pause menu on the first play frame.
		repaintRequested = false;
		gameActive = false;
	}

	private void exitSubScreen() {
		subScreen.onHide();
		subScreen = null;
	}

	private int getSubState() {
		// The play screen's exit value is used directly as the next state, with -1 for staying.
		return subScreen.checkExit();
	}

	private void paintSub(Graphics graphics) {
		subScreen.paint(graphics);
	}

	private void loadLangFile() {
		try {
			langLines = new Vector();
			InputStream stream = getClass().getResourceAsStream("/lang.ini");
			StringBuffer sb = new StringBuffer();
			int read;
			// one entry per line, CR and LF both end a line
			while ((read = stream.read()) > 0) {
				// A zero byte ends the loop as well as the end of the stream.
				if (read != 13 && read != 10) {
					sb.append((char) read);
					continue;
				}
				// Empty lines are skipped, so CR LF pairs and blank lines add no entries; for
				// example, "EN\r\nFR" gives two entries.
				if (sb.length() != 0) {
					langLines.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
			}
			if (sb.length() != 0) {
				langLines.addElement(sb.toString());
			}
			stream.close();
			langCount = langLines.size();
			langArray = new String[langCount];
			for (int i = 0; i < langCount; i++) {
				langArray[i] = new String((String) langLines.elementAt(i));
			}
		} catch (Exception ex) {
			// On failure langCount is forced to 1, and langArray may not match it.
			langCount = 1;
		}
	}

	private void loadUrlConfig() {
		String link = null;
		try {
			System.gc();
			link = getWapLink();
		} catch (Exception ex) {
			link = null;
		} 
		if (link != null) {
			// Only the exact word "no", ignoring case, selects mode 1.
			if (link.toLowerCase().equals("no")) {
				urlMode = 1;
				baseUrl = new String("http://");
			} else {
				urlMode = 2;
				baseUrl = new String(link);
			}
		} else {
			urlMode = 0;
			baseUrl = new String("http://");
		}
	}

	private static void initDefaults() {
		GameCanvas.langCode = "EN";
		musicMuted = false;
		sfxMuted = false;
		slotValue[0] = 1;
		slotValue[1] = 1;
		slotValue[2] = 1;
		slotLevel[0] = 1;
		slotLevel[1] = 1;
		slotLevel[2] = 1;
		slotEnabled[0] = true;
		slotEnabled[1] = true;
		slotEnabled[2] = true;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				slotCounts[i][j] = 0;
				// Every name starts as a row of dots and every count as 0.
				slotNames[i][j] = new String("........");
			}
		}
	}

	private static void paintBackground(Graphics g, int color) {
		int sw, sh;
		sw = BaseGame.screen.getWidth();
		sh = BaseGame.screen.getHeight();
		GraphicsUtil.setClipRect(g, 0, 0, sw, sh);
		GraphicsUtil.fillRectColor(g, 0, 0, sw, sh, color);
	}

	public static void resetPrompt() {
		promptVisible = false;
		promptState = 0;
		promptIndex = 0;
		lastPromptIndex = -1;
		scrollOffset = 0;
	}

	private static void startPrompt(int index, int closeKey, int flags) {
		// The scroll position is kept when the same prompt restarts, so a marquee continues where
		// it was.
		if (index != lastPromptIndex) {
			scrollOffset = 0;
			promptIndex = index;
			lastPromptIndex = index;
		}
		// The width is measured for the current text, and paintPrompt uses it to know when the
		// marquee has fully passed.
		promptWidth = font.measureText(getString(promptIndex).toCharArray());
		promptCloseKey = closeKey;
		promptBoxed = false;
		promptBlinking = false;
		promptMarquee = false;
		// Bit 1 boxes the text, bit 2 makes it blink and bit 4 makes it scroll; for example, flags
		// 3 give boxed and blinking.
		if ((flags & 1) == 1) {
			promptBoxed = true;
		}
		if ((flags & 2) == 2) {
			promptBlinking = true;
		}
		if ((flags & 4) == 4) {
			promptMarquee = true;
		}
		promptVisible = true;
		promptState = 1;
	}

	private static void paintPrompt(Graphics g) {
		if (promptVisible) {
			if (promptBlinking) {
				font.blinking = true;
			}
			if (promptMarquee) {
				// scrolling marquee clipped to a frame between the softkeys
				int margin = 2;
				// With a width of 240 and 40-pixel softkeys, regionW is 120 - 48 = 72, capped at
				// the frame image width minus 8.
				int regionW = (canvasWidth / 2)
						- (softkeyWidth + 4 + 4);
				int iconW = GraphicsUtil.imageWidth(GameScreen.promptFrame);
				int iconH = GraphicsUtil.imageHeight(GameScreen.promptFrame);
				if (regionW > iconW - 8) {
					regionW = iconW - 8;
				}
				// The area spans 2 * regionW and is centred; with regionW 72 it starts at x 48 and
				// is 144 wide.
				int startX = (canvasWidth / 2) - regionW;
				int startY = (canvasHeight - font.lineHeight) - margin;
				// The left part of the frame image and its right end are drawn side by side, so
				// both frame edges show at any area width.
				GraphicsUtil.drawImageRegion(g, GameScreen.promptFrame, startX, startY, 0,
						0, regionW, iconH);
				GraphicsUtil.drawImageRegion(g, GameScreen.promptFrame, startX + regionW,
						startY, iconW - regionW, 0, regionW, iconH);
				int areaW = 2 * regionW;
				GraphicsUtil.saveClip(g);
				GraphicsUtil.setClipRect(g, startX, startY, areaW, iconH);
				// The text starts at the area's right edge and moves 2 pixels left each frame.
				font.drawStringIdAt(g, promptIndex, startX + areaW - scrollOffset, 
						startY, false);
				GraphicsUtil.restoreClip(g);
				scrollOffset += 2;
				// Wraps once the text has passed the left edge; for example, with an area of 144
				// and text 200 wide, the offset resets after passing 344, which takes 173 frames.
				if (scrollOffset > areaW + promptWidth) {
					scrollOffset = 0;
				}
			} else {
				// A non-scrolling prompt is drawn on the bottom text line across the full width,
				// with boxing as flagged.
				font.drawStringById(g, promptIndex, 0, canvasHeight
						- font.lineHeight, canvasWidth, canvasHeight,
						promptBoxed);
			}
			// Blinking is switched off again so that it only affects the prompt text.
			font.blinking = false;
			// A zero close key means the prompt never closes from a key; otherwise the matching action
			// ends it and sets state 2 for promptDone.
			if (promptCloseKey != 0) {
				if (keyAction == promptCloseKey) {
					promptState = 2;
					promptVisible = false;
				}
			}
		}
	}
}
