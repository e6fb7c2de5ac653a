/*
 * Runs a screen that first loads images one group per paint while showing a four-ball progress
 * animation, then calls Config.update on each paint. State 0 paints nothing, 1 loads and 2
 * updates; onShow restarts the loader in state 1, and onSizeChanged sets state 0. When leaving
 * through onHide, or through a back-to-menu request seen by checkExit, the ball total is stored in
 * Canvas.playerBalls capped at 9 and player data is saved, unless quickGame is set. Exceptions
 * from Config.update are caught and hold the screen in an error state until key action -12
 * arrives.
 */
package app.render;

import javax.microedition.lcdui.Graphics;

// Loads the game images step by step while drawing a progress animation, then ticks the game.
public final class PlayScreen {

	private int state;
	/**
	 * Loading step: 0 loads the common images, and any later value n loads optional tag n minus 1.
	 */
	private int frameCounter;
	/**
	 * Set when Config.update throws; update then does no work until key action -12 clears it.
	 */
	public boolean errored = false;
	public static int animTick = 0;
	/**
	 * Time of the last loading paint or forced full redraw; update queues a full-screen rect once
	 * more than a second has passed since then.
	 */
	public long lastDrawTime;

	/**
	 * With state 0, paint does nothing until onShow runs again.
	 */
	public final void onSizeChanged(int width, int height) {
		System.out.println("reset w:" + width + " h:" + height);
		state = 0;
	}

	/**
	 * Picks Config state 770 or 769 by whether the last command was 101, and queues a full-screen
	 * rect only if the panel image is already loaded.
	 */
	public final void onShow() {
		frameCounter = 0;
		state = 1;
		if (GameCanvas.lastCommand == 101) {
			Config.setState(770);
		} else {
			Config.setState(769);
		}
		GameCanvas.resetPrompt();
		if (GameAssets.panelImage != null) {
			RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
		}
		GameCanvas.setSoftkeys(-1, 2);
	}

	public final void onHide() {
		// A zero ball total leaves the stored count as it was; quick games skip both storing and
		// saving.
		if (!Canvas.quickGame) {
			int total;
			if ((total = Canvas.ballStock + Canvas.ballsInPlay) > 0) {
				Canvas.playerBalls[Canvas.player] = (short) total;
				// The stored ball count is capped at 9.
				if (Canvas.playerBalls[Canvas.player] > 9) {
					Canvas.playerBalls[Canvas.player] = 9;
				}
			}
			PersistentPlayerData.saveData();
		}
		GameCanvas.resetPrompt();
	}

	public final int checkExit() {
		return exitIfRequested();
	}

	/**
	 * Handles a pending back-to-menu request once: it clears the flag, stops sound and, outside
	 * quick games, stores the ball count, records the score as a hiscore and saves.
	 */
	private static int exitIfRequested() {
		if (Config.backToMenu) {
			SoundManager.isActive = false;
			Config.backToMenu = false;
			if (!Canvas.quickGame) {
				// As in onHide, a zero total leaves the stored value untouched.
				if (Canvas.ballStock + Canvas.ballsInPlay > 0)
					Canvas.playerBalls[Canvas.player] = (short) (Canvas.ballStock
							+ Canvas.ballsInPlay);
				if (Canvas.playerBalls[Canvas.player] > 9)
					Canvas.playerBalls[Canvas.player] = 9;

				PersistentPlayerData.addHiscore(Canvas.gameScore, 0);
				PersistentPlayerData.saveData();
			}
			// 4 leads to the menus; -1 means leaving was not requested.
			return 4;
		}
		return -1;
	}

	/**
	 * Restores the softkeys, queues a full redraw and restarts sound channel 0 if Config reports
	 * active and sound is stopped.
	 */
	public static void onResume() {
		System.out.println("back from pause");
		GameCanvas.restoreSoftkeys();
		RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
		if (Config.isActive() && !SoundManager.isActive) {
			SoundManager.playChannel(0, -1);
			SoundManager.isActive = true;
		}
		// Freezes play for three seconds after resuming, with a 3-2-1 countdown.
		Canvas.startFreeze(3000);
	}

	/**
	 * Points every shared Graphics holder at g and refreshes the screen size before each frame, so
	 * the other classes draw with the current context.
	 */
	public final void paint(Graphics g) {
		Canvas.screenGraphics = g;
		Canvas.bufferGraphics = g;
		Clock.currentGraphics = g;
		RectBatch.graphics = g;
		Clock.screenWidth = GameCanvas.canvasWidth;
		Clock.screenHeight = GameCanvas.screenHeight;

		switch (state) {
		case 1:
			paintGame(g);
			return;
		case 2:
			update();
			break;
		}
	}

	/**
	 * Clears to a blue fill, then takes one loading step per frame; with tags 0 to 13 loading,
	 * state becomes 2 on the frame where frameCounter is 15.
	 */
	private void paintGame(Graphics g) {
		lastDrawTime = System.currentTimeMillis();
		GraphicsUtil.fillRectangle(g, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight);
		GraphicsUtil.fillRectColor(g, 0, 0, GameCanvas.canvasWidth, GameCanvas.screenHeight, 0x3181C1);
		if (frameCounter == 0) {
			GameAssets.loadCommonImages();
		} else { // frame-1 = index
			paintLoadingBalls(g);
			if (!GameAssets.loadOptionalImage(frameCounter - 1)) {
				state = 2;
				GameCanvas.setSoftkeys(-1, 2);
			}
		}
		frameCounter++;
	}

	private static void paintLoadingBalls(Graphics g) {
		final int s = GameAssets.ballImage.getWidth();
		// Four balls overlapping by 3 pixels, right-aligned near the bottom; the highlighted ball
		// moves one step each frame.
		int x = Clock.screenWidth - (s << 2);
		int y = Clock.screenHeight - s - 6;
		final int step = s - 3;
		// Cycles 0 to 3 to choose which ball is highlighted.
		final int tick = animTick++ & 3;
		// begin draw
		for (int i = 0; i < 4; i++) {
			if (tick == i) {
				GraphicsUtil.drawImageTopLeft(g, GameAssets.ballHighlightImage, x, y);
			} else {
				GraphicsUtil.drawImageTopLeft(g, GameAssets.ballImage, x, y);
			}
			x += step;
		}
	}

	/**
	 * While running, this queues a full-screen redraw at least once a second.
	 */
	private void update() {
		if (errored) {
			if (GameCanvas.keyAction == -12) {
				errored = false;
			}
			return;
		}
		try {
			Config.update();
			long now = System.currentTimeMillis();
			if (now - lastDrawTime > 1000L) {
				lastDrawTime = now;
				RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			errored = true;
			return;
		}
	}

}
