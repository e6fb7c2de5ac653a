/*
 * Holds the global game state and draws each game frame into bufferGraphics. renderFrame reads
 * Curves for the paddle, board, shots and balls, repaints only the board columns marked dirty into
 * panelImage, overlays effects and text, and queues changed regions in RectBatch. It also drives
 * BonusManager.updateBonuses, and through drawLightning it can break tiles with Curves.hitTile.
 * initGame must run first, since renderFrame reads the trail arrays, bonus flags and wave table it
 * creates. The freeze timer, progress resets and aim timer are small helpers over the same static
 * fields.
 */
package app.render;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Canvas {
    public static boolean freezeActive;
    public static int freezeDuration = 3000;
    /**
     * Wall-clock end of the freeze, from System.currentTimeMillis rather than Clock.
     */
    public static long freezeEndTime;
    public static boolean endBannerShown = false;
    public static boolean vibrationOn = false;
    public static boolean bannerVisible;
    public static int layerOffsetX;
    public static int layerOffsetY;
    public static int ballsInPlay;
    public static int shownScore;
    public static int levelScore;
    public static int gameScore;
    public static boolean quickGame;
    public static boolean paddleHit;
    public static long nextBallTime;
    /**
     * Ball counts per player index; resetState sets all three to 5 and restoreBalls fills 1 and 2
     * from the persistent data.
     */
    public static short[] playerBalls = new short[3];
    public static final short[] starBits = {1, 2, 4};
    public static boolean startup = true;
    public static int player;
    public static int lives;
    public static int scoreTarget;
    public static int currentBackground = -1;
    public static boolean initialized = false;
    public static byte[] sineTable = new byte[]{15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27, 26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13};
    public static int frameCounter;
    public static boolean slowMode;
    public static int slowTicks;
    public static int slowRemaining;
    public static int slowStep;
    public static boolean gamePaused = false;
    public static int fallingBonuses;
    public static int remainingBricks;
    public static long lastFrameTime;
    /**
     * Per ball, the last six screen positions with index 0 the newest; an x of zero marks an empty
     * entry, which is not drawn.
     */
    public static int[][] trailX;
    public static int[][] trailY;
    /**
     * outerRingColors is the green component of six outer trail discs; ringAlpha and
     * innerRingColors are the green and blue components of four inner discs, all with red at 255.
     */
    public static int[] outerRingColors = new int[]{128, 108, 78, 48, 19, 0};
    public static int[] innerRingColors = new int[]{255, 0, 0, 0};
    public static int[] ringAlpha = new int[]{255, 255, 192, 128};
    public static int presentCount;
    public static int coins;
    public static short ballStock;
    public static long messageUntil;
    /**
     * Bonus kind whose caption is shown, or -1 for none.
     */
    public static int messageIndex;
    /**
     * Bit 0 lowers the left cannon and bit 1 the right one; renderFrame reads it and then clears
     * it.
     */
    public static int lastShotSide;
    public static int paddleWidth;
    public static int playedLevel;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static int aimColumn;
    public static long aimStartTime;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Graphics boardGraphics;
    public static int startingLevel;
    public static int bricksLeft;
    public static boolean levelOver;
    public static boolean gameOver;
    public static boolean holdLocked;
    public static boolean unlockAll;
    public static boolean unlimitedBalls;
    public static long lastHintTime;
    public static int frameDelay;
    public static int hintMode;
    public static int idleDelay = 3000;
    public static int targetIndex;
    public static int tileWidth;
    public static int tileHeight;
    public static int starsEarned;
    public static int tilesDestroyed;
    public static boolean hiscoreDirty;

    static {
        int[] offsets = {0, -15, 0, 15};
    }

    /**
     * Ending the freeze is a side effect of polling. Once the end time has passed, this call
     * clears both flags and unpauses Clock.
     */
    static private boolean isFrozen() {
        if (!Canvas.freezeActive) {
            return false;
        }
        long timeStarted = System.currentTimeMillis();
        // Compared with system time, the same clock startFreeze used to set the end time.
        if (Canvas.freezeEndTime <= timeStarted) {
            Canvas.freezeActive = false;
            Canvas.gamePaused = false;
            Clock.setPaused(false);
            return false;
        }
        return true;
    }

    /**
     * renderFrame calls this only after isFrozen returned true, so the result is positive there.
     */
    static private int freezeRemaining() {
        if (!Canvas.freezeActive) {
            return 0;
        }
        long timeStarted = System.currentTimeMillis();
        // With 2500 ms left, renderFrame shows 1 + 2500 / 1000 = 3.
        return (int) (Canvas.freezeEndTime - timeStarted);
    }

    /**
     * Pauses play and Clock. A positive duration starts a timed freeze that isFrozen ends; zero or
     * less pauses without a timer, and isFrozen will not end that pause.
     */
    static public void startFreeze(int duration) {
        Canvas.gamePaused = true;
        if (duration > 0) {
            Canvas.freezeActive = true;
            Canvas.freezeEndTime = System.currentTimeMillis() + duration;
        } else {
            Canvas.freezeActive = false;
        }
        Clock.setPaused(true);
    }

    /**
     * The ball counts are refilled to 5 and the run totals cleared. Only when rollBack is true
     * is level progress rolled back and saved.
     */
    static public void resetState(boolean rollBack) {
        Canvas.playerBalls[0] = 5;
        Canvas.playerBalls[1] = 5;
        Canvas.playerBalls[2] = 5;
        Canvas.levelScore = 0;
        Canvas.gameScore = 0;
        Canvas.scoreTarget = 0;
        PersistentPlayerData.boyBalls = 5;
        PersistentPlayerData.girlBalls = 5;
        PersistentPlayerData.totalScore = 0;
        PersistentPlayerData.questStarted = false;
        Config.stateStack = new Stack();
        if (rollBack) {
            // Go back to the start of the current block of ten levels, but no more than two levels
            int start = 10 * (PersistentPlayerData.unlockedCount / 10);
            // With unlockedCount 27, the block start 20 is raised to 25; with 21 it stays 20.
            if (start < PersistentPlayerData.unlockedCount - 2) {
                start = PersistentPlayerData.unlockedCount - 2;
            }
            int i = start;
            // From start to the last level, stars are wiped and any level state of 2 or more drops
            // by 2.
            while (i < PersistentPlayerData.levelStars.length) {
                PersistentPlayerData.levelStars[i] = 0;
                if (LevelData.levelStates[i] >= 2) {
                    LevelData.levelStates[i] -= 2;
                }
                i++;
            }
            LevelData.setLevelState(start, true);
            PersistentPlayerData.unlockedCount = start;
            LevelData.revealedCount = start;
            PersistentPlayerData.saveData();
        }
    }

    static public void resetAdventure() {
        int i;
        // resetState clears questStarted, so a second call returns here.
        if (!PersistentPlayerData.questStarted) {
            return;
        }
        resetState(false);
        for (i = 0; i < 3; i++) {
            PersistentPlayerData.topScores[i] = 0;
        }
        // Unlike resetState(true), this clears stars and lowers states for every level and unlocks
        // from 0.
        PersistentPlayerData.unlockedCount = 0;
        for (i = 0; i < PersistentPlayerData.levelStars.length; i++) {
            PersistentPlayerData.levelStars[i] = 0;
        }
        for (i = 0; i < LevelData.levelStates.length; i++) {
            if (LevelData.levelStates[i] >= 2) {
                LevelData.levelStates[i] -= 2;
            }
        }
        PersistentPlayerData.saveData();
    }

    /**
     * currentBackground starts at -1, so the first call always loads the frame range.
     */
    static public void setBackground(int background) {
        if (background == Canvas.currentBackground) {
            return;
        }
        GameAssets.setFrameRange(background);
        Canvas.currentBackground = background;
    }

    static public void initGame() {
        // Ten trails of six positions; renderFrame uses the first nine, one per ball slot.
        Canvas.trailX = new int[10][];
        Canvas.trailY = new int[10][];
        for (int i = 0; i < 10; i++) {
            Canvas.trailX[i] = new int[6];
            Canvas.trailY[i] = new int[6];
        }
        // renderFrame reads bonusActive, so the flags must exist before the first frame.
        BonusManager.initBonuses();
        RectBatch.addRect(0, 0, Clock.screenWidth, Clock.screenHeight);
        LevelData.loadLevels();
        // renderFrame indexes this table by elapsed time to sway the pin over the waiting ball.
        Curves.waveTable = new byte[]{0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2};
        Canvas.initialized = true;
    }

    /**
     * Every call also advances falling bonuses, ball trails and the lightning strike, so it serves
     * as their update step too.
     */
    static public void renderFrame() {
        int frameX, frameY;
        int x, y;
        Graphics g = Canvas.bufferGraphics;
        // Paddle frame row is 0 or 27 depending on player, at column 84 for the normal width; kind
        // 6 uses column 0 and 84 pixels, kind 16 column 144 and 38 pixels, and kind 6 wins if both
        // are set.
        if (Canvas.player == 2) {
            frameX = 84;
            frameY = 27;
        } else {
            frameX = 84;
            frameY = 0;
        }
        Canvas.paddleWidth = 60;
        if (BonusManager.bonusActive[6]) {
            Canvas.paddleWidth = 84;
            frameX = 0;
        } else if (BonusManager.bonusActive[16]) {
            Canvas.paddleWidth = 38;
            frameX = 144;
        }

        if (Clock.screenWidth > GameAssets.panelImage.getWidth()) {
            GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
            int color = g.getColor();
            GraphicsUtil.setColorComponents(g, 0, 0, 0);
            GraphicsUtil.fillRectangle(g, 0, 0, 0, Clock.screenHeight);
            GraphicsUtil.setClipRect(g, Clock.screenWidth - 0, 0, 0, Clock.screenHeight);
            GraphicsUtil.fillRectangle(g, Clock.screenWidth - 0, 0, 0, Clock.screenHeight);
            GraphicsUtil.setRgbColor(g, color);
        }
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight + 0);
        RectBatch.drawAll(GameAssets.panelImage, 0, 0);
        RectBatch.reset();
        // The clamp to 9 also changes the stored stock.
        if (Canvas.ballStock > 9) {
            Canvas.ballStock = 9;
        }
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
        FloatingTextPool.drawCountUp(g, Canvas.ballStock, Canvas.ballStock, 1, 59, 7);
        // The value drawCountUp returns is kept in shownScore and passed back next frame as the
        // value currently shown.
        Canvas.shownScore = FloatingTextPool.drawCountUp(g, Canvas.levelScore, Canvas.shownScore, 7, 144, 7);
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
        RectBatch.addImageRegion(GameAssets.tabImage, 168, 6, 0, 0, GameAssets.tabImage.getWidth(), GameAssets.tabImage.getHeight() / 6);
        FloatingTextPool.drawCountUp(g, Canvas.coins, Canvas.coins, 2, 190, 7);
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
        if (Curves.bossLevel && AimGuide.ready) {
            AimGuide.draw();
        }
        // Left edge of the paddle sprite: 16 is the board's left margin and the centre is the
        // scaled paddle x, so x 100 with width 60 gives 86.
        int paddleX = 16 + Curves.getScaledPaddleX() - Canvas.paddleWidth / 2;
        int paddleY = 38 + Curves.getScaledPaddleY();
        // While charge cools down, the paddle jitters by nextRandom() % 3 - 1 on each axis.
        if (Curves.chargeCooldown > 0) {
            paddleX += Clock.nextRandom() % 3 - 1;
            paddleY += Clock.nextRandom() % 3 - 1;
        }
        // A hit lowers the paddle 4 pixels for this frame only, because the flag is cleared here.
        if (Canvas.paddleHit) {
            paddleY += 4;
            Canvas.paddleHit = false;
        }
        // With kind 8 active, a white line flashes across the board at paddle height on frames
        // whose low four counter bits are all set, one frame in 16.
        if (BonusManager.bonusActive[8] && (Canvas.frameCounter&0xf) == 0xf) {
            GraphicsUtil.setColorComponents(g, 0xff, 0xff, 0xff);
            GraphicsUtil.drawLineSegment(g, 16, paddleY + 5, 226, paddleY + 5);
            RectBatch.addRect(16, paddleY + 5, 211, 1);
        }
        RectBatch.addImageRegion(GameAssets.paddleImage, paddleX, paddleY, frameX, frameY, Canvas.paddleWidth, 27);
        // Charge glow uses frame 1 for power 51..399 and frame 2 from 400 on; frame 0 of
        // chargeImage is never picked here.
        if (Curves.chargePower > 50) {
            int paddleAnimFrame;
            if (Curves.chargePower < 400) {
                paddleAnimFrame = 1;
            } else {
                paddleAnimFrame = 2;
            }
            if (paddleAnimFrame >= 0) {
                int frameW = GameAssets.chargeImage.getWidth() / 3;
                int frameH = GameAssets.chargeImage.getHeight();
                RectBatch.addImageRegion(GameAssets.chargeImage, paddleX + Canvas.paddleWidth / 2 - 12, paddleY + 3, paddleAnimFrame * frameW, 0, frameW, frameH);
            }
        }
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
        // Lightning is drawn while kind 3 is active, or for player 2 with fast drop on and kind 0
        // off; in the other player-2 case the aim timer restarts, so a later bolt builds up from
        // zero.
        if (BonusManager.bonusActive[3]) {
            Canvas.drawLightning();
        } else if (Canvas.player == 2 && !BonusManager.bonusActive[0]) {
            if (Curves.fastDropActive) {
                Canvas.drawLightning();
            } else {
                Canvas.resetAimTimer();
            }
        }
        GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
        if (BonusManager.bonusActive[4]) {
            int ax = paddleX - 8;
            int ay = paddleY - 9;
            // Cannons at both paddle ends: bit 0 of lastShotSide lowers the left one by 7 pixels,
            // and bit 1 lowers the right one by 2 * 7 = 14.
            RectBatch.addImageRegion(GameAssets.paddleImage, ax, ay + (Canvas.lastShotSide & 1) * 7, 185, 0, 16, 36);
            RectBatch.addImageRegion(GameAssets.paddleImage, ax + Canvas.paddleWidth, ay + (Canvas.lastShotSide & 2) * 7, 185, 0, 16, 36);
        }
        // lastShotSide only affects the frame it was set for.
        Canvas.lastShotSide = 0;
        GraphicsUtil.setColorComponents(g, 0, 0, 170);
        Graphics gp = GameAssets.panelImage.getGraphics();
        // remainingBricks is summed every frame from columnCounts, which are recounted only for
        // dirty columns.
        Canvas.remainingBricks = 0;
        // Redraw the changed columns into the panel image and count the remaining bricks
        for (int c = 0; c < 11; c++) {
            // A dirty column is repainted by drawing the board background clipped to its 19-pixel
            // strip, then every layer of its 14 cells on top.
            if (Curves.dirtyColumns[c]) {
                Curves.columnCounts[c] = 0;
                x = 16 + c * 19 + 0;
                GraphicsUtil.setClipRect(gp, x, 0, 19, GameAssets.boardImage.getHeight());
                GraphicsUtil.drawImageTopLeft(gp, GameAssets.boardImage, 16, 0);
                RectBatch.addRect(x + 0, 0, 19, GameAssets.boardImage.getHeight());
                y = 39;
                for (int r = 0; r < 14; r++) {
                    // Cells are stored by row with 11 per row, so row 2, column 3 is index 25.
                    int idx = r * 11 + c;
                    int cy = y;
                    for (int layer = 0; layer < 4; layer++) {
                        int cell = Curves.grid[layer][idx];
                        // Low five bits are the tile type; bit 32 draws a lock instead, bits 64
                        // and 128 pass a flag to drawSprite, and 16384 adds a coin overlay. Solid
                        // types are drawn but not counted.
                        int type = cell & 31;
                        if (type > 0) {
                            if (!Curves.isSolidType(type)) {
                                Curves.columnCounts[c]++;
                            }
                            if ((cell & 32) > 0) {
                                GraphicsUtil.drawImageTopLeft(gp, GameAssets.lockImage, x, cy);
                            } else {
                                GameAssets.drawSprite(gp, type, x, cy, (cell & 192) != 0);
                            }
                            if ((cell & 16384) > 0) {
                                GraphicsUtil.drawImageTopLeft(gp, GameAssets.coinImage, x, cy);
                            }
                        }
                        // Each higher layer is drawn layerOffsetY pixels higher.
                        cy -= Canvas.layerOffsetY;
                    }
                    y += 16;
                }
                Curves.dirtyColumns[c] = false;
            }
            Canvas.remainingBricks += Curves.columnCounts[c];
        }
        PopEffects.drawPops();
        for (int i = 0; i < 10; i++) {
            // A positive shotX marks a live shot; grid units are divided by the scale and shifted
            // by 4 to centre the 9-pixel sprite.
            if (Curves.shotX[i] > 0) {
                RectBatch.addImageRegion(GameAssets.paddleImage, 16 + Curves.shotX[i] / Curves.scaleX - 4 + (Clock.screenWidth - Clock.screenWidth) / 2, 38 + Curves.shotY[i] / Curves.scaleY - 4, 192, 47, 9, 9);
            }
        }
        Canvas.ballsInPlay = 0;
        // Nine ball slots: state 0 is empty and state 2 draws the fire trail.
        for (int b = 0; b < 9; b++) {
            if (Curves.ballState[b] != 0) {
                Canvas.ballsInPlay++;
                // Top-left of the ball sprite, 7 pixels up and left of the ball centre.
                x = 16 + Curves.ballX[b] / Curves.scaleX - 7;
                y = 38 + Curves.ballY[b] / Curves.scaleY - 7;
                // A tap on the ball reverses it; a state-2 ball also drops to state 1 and keeps
                // half its vertical speed.
                if (BubbleShooter.onTap(x, y)) {
                    PopEffects.addParticle(BubbleShooter.x - 30, BubbleShooter.y - 30);
                    Curves.ballVelX[b] = -Curves.ballVelX[b];
                    Curves.ballVelY[b] = -Curves.ballVelY[b];
                    if (Curves.ballState[b] == 2) {
                        Curves.ballState[b] = 1;
                        Curves.ballVelY[b] /= 2;
                    }
                }
                if (Curves.ballState[b] == 2) {
                    GraphicsUtil.setColorComponents(g, 0xff, 0xff, 0xff);
                    // Discs are drawn before the history is shifted, so the trail lags the ball by
                    // a frame: six outer discs of diameter 16 down to 11, then four inner ones of
                    // 9 down to 6, each with a rect padded by 4 pixels.
                    for (int r = 0; r < Canvas.outerRingColors.length; r++) {
                        GraphicsUtil.setColorComponents(g, 0xff, Canvas.outerRingColors[r], 0);
                        if (Canvas.trailX[b][r] != 0) {
                            int diam = 16 - r;
                            g.fillArc(Canvas.trailX[b][r] + 0, Canvas.trailY[b][r], diam, diam, 0, 360);
                            RectBatch.addRect(Canvas.trailX[b][r] + 0 - 4, Canvas.trailY[b][r] - 4, diam + 8, diam + 8);
                        }
                    }
                    for (int r = 0; r < Canvas.ringAlpha.length; r++) {
                        GraphicsUtil.setColorComponents(g, 255, Canvas.ringAlpha[r], Canvas.innerRingColors[r]);
                        if (Canvas.trailX[b][r] != 0) {
                            int diam = 9 - r;
                            g.fillArc(Canvas.trailX[b][r] + 0, Canvas.trailY[b][r], diam, diam, 0, 360);
                            RectBatch.addRect(Canvas.trailX[b][r] + 0 - 4, Canvas.trailY[b][r] - 4, diam + 8, diam + 8);
                        }
                    }
                    // Shifting from the end downwards copies each entry before it is overwritten;
                    // entry 5 is dropped and entry 0 takes the current position.
                    int i2 = 4;
                    while (i2 >= 0) {
                        Canvas.trailX[b][i2 + 1] = Canvas.trailX[b][i2];
                        Canvas.trailY[b][i2 + 1] = Canvas.trailY[b][i2];
                        i2--;
                    }
                    Canvas.trailX[b][0] = x;
                    Canvas.trailY[b][0] = y;
                }
                // Kind 13 makes the ball blink, drawn only when bit 3 of the counter is set, 8
                // frames in 16; kind 18 swaps in the flag image on even frames.
                if (!BonusManager.bonusActive[13] || (Canvas.frameCounter & 8) > 0) {
                    if (BonusManager.bonusActive[18] && (Canvas.frameCounter & 1) <= 0) {
                        RectBatch.addImage(GameAssets.flagImage, x + 0, y);
                    } else {
                        RectBatch.addImage(GameAssets.ballImage, x + 0, y);
                    }
                }
                // Redraw the raised layers of the cells under the ball
                int startCol = (Curves.ballX[b] - Curves.ballRadius) / Curves.cellWidth;
                int startRow = (Curves.ballY[b] - Curves.ballRadius) / Curves.cellWidth;
                for (int c = startCol; c < startCol + 2 && c < 11; c++) {
                    for (int r = startRow; r < startRow + 4 && r < 14; r++) {
                        int idx = r * 11 + c;
                        for (int layer = 1; layer < 4 && Curves.grid[layer][idx] != 0; layer++) {
                            // Each layer is shifted by layerOffsetX and layerOffsetY times its
                            // layer number, matching the column pass above.
                            GameAssets.drawSprite(g, Curves.grid[layer][idx] & 31, 16 + c * 19 - Canvas.layerOffsetX * layer, 39 + r * 16 - Canvas.layerOffsetY * layer, false);
                        }
                    }
                }
                GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
            }
        }
        // The ball waiting on the paddle is drawn only when no ball is in play, at least one
        // ball remains in the stock, and nextBallTime has passed.
        if (Canvas.ballsInPlay == 0 && Canvas.ballStock > 0 && Canvas.nextBallTime < Clock.elapsedTime() && Curves.isBusy()) {
            RectBatch.addImage(GameAssets.ballImage, 16 + Curves.getScaledPaddleX() - 7, paddleY - 14);
            // The pin sways on waveTable, stepped every 100 units sideways and every 50
            // vertically: a value of 100 shifts it 12 * 25 / 10 = 30 pixels right and 30 up, and
            // 50 leaves x centred.
            RectBatch.addImage(GameAssets.pinImage, 16 + Curves.getScaledPaddleX() - 5 + (12 * (Curves.waveTable[(int) ((Clock.elapsedTime() / 100) % Curves.waveTable.length)] / 2 - 25)) / 10, (paddleY - 5) - 5 - ((12 * (Curves.waveTable[(int) ((Clock.elapsedTime() / 50) % Curves.waveTable.length)] / 4)) / 10));
        }
        PopEffects.drawParticles();
        // Bonuses move, draw and get caught after the balls and particles.
        Canvas.fallingBonuses = BonusManager.updateBonuses();
        // This runs after expiry checks, so for player 1 bonus 0 stays active whatever its expiry.
        if (Canvas.player == 1) {
            BonusManager.bonusActive[0] = true;
        }
        FloatingTextPool.drawAll();
        BubbleShooter.draw();
        String toastText = null;
        // Toast precedence: a bonus caption replaces the level-cleared text, and a freeze
        // countdown replaces both.
        if (Curves.levelCleared && Canvas.ballsInPlay > 0) {
            toastText = GameCanvas.font.decodeString(104);
        }
        if (Canvas.messageIndex > -1) {
            // Captions are font strings from 64 on, one per bonus kind, so kind 3 uses string 67.
            toastText = GameCanvas.font.decodeString(65 + Canvas.messageIndex - 1);
        }
        if (Canvas.isFrozen()) {
            toastText = new StringBuffer().append("").append(1 + Canvas.freezeRemaining() / 1000).toString();
        }
        if (toastText != null) {
            // An expired caption is cleared here but still drawn this frame.
            if (Canvas.messageUntil < Clock.elapsedTime()) {
                Canvas.messageIndex = -1;
            }
            // Blinks on bit 8 of system time, about 256 ms on and 256 ms off.
            if ((System.currentTimeMillis() & 256) > 0) {
                int width;
                Canvas.bufferGraphics.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
                char[] str = GameCanvas.font.encodeText(toastText);
                width = GameCanvas.font.measureText(str);
                x = (Clock.screenWidth - width) / 2;
                // Centred horizontally by measured width and vertically for an 8-pixel line; the
                // queued rect is 32 tall.
                y = (Clock.screenHeight - 8) / 2;
                GameCanvas.font.drawText(Canvas.bufferGraphics, str, x, y, false);
                RectBatch.addRect(x, y, width, 32);
            }
        }
        if (Canvas.bannerVisible) {
            // update returning 1 means the banner is still showing, and its bottom strip is queued
            // again each frame.
            if (Banner.update() == 1) {
                RectBatch.addRect(0, Clock.screenHeight - Banner.barHeight, Clock.screenWidth, Banner.barHeight);
            } else {
                Canvas.bannerVisible = false;
                // Zeroing nextBallTime lets the waiting ball appear as soon as the banner is gone.
                Canvas.nextBallTime = 0L;
            }
        }
        // When the screen is taller than the panel image, the area below it is filled black and
        // the previous color is restored.
        int pillarHeight = Clock.screenHeight - GameAssets.panelImage.getHeight();
        if (pillarHeight > 0) {
            int color = g.getColor();
            GraphicsUtil.setColorComponents(g, 0, 0, 0);
            GraphicsUtil.setClipRect(g, 0, Clock.screenHeight - pillarHeight, Clock.screenWidth, pillarHeight);
            GraphicsUtil.fillRectangle(g, 0, Clock.screenHeight - pillarHeight, Clock.screenWidth, pillarHeight);
            GraphicsUtil.setClipRect(g, 0, 0, Clock.screenWidth, Clock.screenHeight);
            GraphicsUtil.setRgbColor(g, color);
        }
    }

    /**
     * Copies the persistent ball counts into playerBalls before switching state.
     */
    static public void restoreBalls() {
        quickGame = false;
        playerBalls[1] = (short) PersistentPlayerData.boyBalls;
        playerBalls[2] = (short) PersistentPlayerData.girlBalls;
        Config.setState(1025);
    }

    static public void resetAimTimer() {
        // -1 matches no column, so the next drawLightning restarts aimStartTime.
        aimColumn = -1;
        aimStartTime = Clock.elapsedTime();
    }

    static private void drawLightning() {
        // Two bolts run from the paddle ends to a point 20 pixels above the paddle.
        int px = Curves.getScaledPaddleX() + 16;
        int py = Curves.getScaledPaddleY() + 38;
        int halfW = Curves.getScaledPaddleWidth() / 2;
        Canvas.drawBolt(px - halfW, py + 13, px, py - 20, 8, 6);
        Canvas.drawBolt(px + halfW, py + 13, px, py - 20, 8, 6);
        int row = 13;
        // Column under the paddle centre, clamped to 0..10: a centre x of 111 gives (111 - 16) /
        // 19 = 5.
        int col = (px - 16) / 19;
        if (col < 0) {
            col = 0;
        }
        if (col >= 11) {
            col = 10;
        }
        // Find the lowest occupied cell in the aimed column
        while (row >= 0 && Curves.grid[0][(row * 11) + col] == 0) {
            row--;
        }
        // Moving to another column restarts the 500-unit build-up.
        if (Canvas.aimColumn != col) {
            aimStartTime = Clock.elapsedTime();
        }
        int elapsed = (int) (Clock.elapsedTime() - aimStartTime);
        // row stays -1 for an empty column, and then only the paddle bolts are drawn.
        if (row >= 0) {
            int progress = elapsed;
            if (elapsed > 500) {
                progress = 500;
            }
            int bottomY = 38 + ((row + 1) * 16);
            // The bolt reaches down in proportion to elapsed time: at 250 it covers half the way
            // to the cell's bottom edge.
            Canvas.drawBolt(px, py - 20, 16 + (col * 19) + 9, (py - 20) + progress * (bottomY - (py - 20)) / 500, 8, 16);
            // Between 500 and 1000, a horizontal bolt crosses the cell bottom with wiggle 1 +
            // elapsed * 16 / 1000, which is 13 at 750; after 1000 hitTile is called with -2.
            if (elapsed > 500) {
                if (elapsed > 1000) {
                    Curves.hitTile(-2, (row * 11) + col);
                    // Storing -1 as aimColumn makes the next call restart the timer for a fresh
                    // strike.
                    col = -1;
                } else {
                    Canvas.drawBolt(16 + (col * 19), bottomY, 16 + ((col + 1) * 19), bottomY, 8, 1 + ((elapsed * 16) / 1000));
                }
            }
        }
        Canvas.aimColumn = col;
    }

    // Draws a jagged line in two passes and marks its bounding box for redraw
    static private void drawBolt(int x1, int y1, int x2, int y2, int segs, int wiggle) {
        // Each step is a seventh of the span, and segment 7 snaps to the end point, so with segs 8
        // the bolt ends exactly at x2, y2; wiggle must be positive because it is used as a
        // modulus.
        int dx = (x2 - x1) / 7;
        int dy = (y2 - y1) / 7;
        int minX = Clock.screenHeight;
        int minY = Clock.screenWidth;
        int maxX = 0;
        int maxY = 0;
        for (int pass = 0; pass < 2; pass++) {
            int px = x1;
            int py = y1;
            // The first pass is plain gray; the second keeps the same gray for red and green with
            // full blue.
            int gray = 111 + (Clock.nextRandom() % 140);
            if (pass == 0) {
                GraphicsUtil.setColorComponents(Canvas.bufferGraphics, gray, gray, gray);
            } else {
                GraphicsUtil.setColorComponents(Canvas.bufferGraphics, gray, gray, 255);
            }
            for (int i = 1; i < segs; i++) {
                int prevX = px;
                int prevY = py;
                px = (x1 + (i * dx)) + (Clock.nextRandom() % wiggle) - wiggle / 2;
                py = (y1 + (i * dy)) + (Clock.nextRandom() % wiggle) - wiggle / 2;
                if (i == 7) {
                    px = x2;
                    py = y2;
                }
                GraphicsUtil.drawLineSegment(Canvas.bufferGraphics, prevX + ((Clock.screenWidth) - Clock.screenWidth) / 2, prevY, px + ((Clock.screenWidth) - Clock.screenWidth) / 2, py);
                // The box grows to cover both ends of each segment across both passes.
                if (prevX > maxX || px > maxX) {
                    maxX = prevX > px ? prevX : px;
                }
                if (prevX < minX || px < minX) {
                    minX = prevX < px ? prevX : px;
                }
                if (prevY > maxY || py > maxY) {
                    maxY = prevY > py ? prevY : py;
                }
                if (prevY < minY || py < minY) {
                    minY = prevY < py ? prevY : py;
                }
            }
        }
        RectBatch.addRect(minX + ((Clock.screenWidth) - Clock.screenWidth) / 2, minY, ((maxX - minX) + 1) + ((Clock.screenWidth) - Clock.screenWidth) / 2, (maxY - minY) + 1);
    }
}
