/*
 * Spawns, moves, draws and collects up to 20 falling pickups, and tracks timed effects for 19
 * bonus kinds. spawnBonus fills the first free slot of the parallel item arrays. updateBonuses
 * runs once per frame: it first expires effects, then moves each item, draws it through RectBatch
 * and tests it against the paddle. A caught coin adds score, while a caught bonus gets an expiry
 * and goes to activateBonus, which either applies a one-shot change to Curves or Canvas or leaves
 * the kind flagged until it expires. initBonuses must run before updateBonuses or resetBonuses,
 * because both read the flag arrays.
 */
package app.render;

/**
 * Up to 20 falling items are held in parallel arrays. bonusActive, bonusExpiry and bonusDuration
 * are indexed by bonus kind, 0..18.
 */
public final class BonusManager {
    public static boolean[] bonusActive;
    public static long[] bonusExpiry;
    /**
     * Durations per kind, added to Clock.elapsedTime() when the kind is caught; one-shot kinds
     * clear their flag at once, whatever their duration.
     */
    public static int[] bonusDuration = new int[]{9999999, 9999999, 12000, 15000, 8000, 9999999, 9999999, 9999999, 9999999, 9999999, 2000, 9999999, 9999999, 8000, 9999999, 5000, 9999999, 15000, 10000};
    /**
     * Indexed by item type minus 21 and read as column sprRef % 9 and row sprRef / 9 of
     * bonusSheet, so 13 selects column 4, row 1.
     */
    public static int[] bonusSprite = new int[]{1, 6, 8, 3, 4, 5, 7, 0, 2, 16, 11, 13, 17, 9, 15, 10, 12, 14};
    /**
     * Item slots: positions are in quarter pixels, velocities in hundredths of a quarter pixel per
     * frame, bonusType 0 marks a free slot, 1..6 is a coin animation frame, and 20 or more is
     * bonus kind bonusType - 20.
     */
    public static int[] bonusVelX = new int[20];
    public static int[] bonusVelY = new int[20];
    public static int[] bonusPosX = new int[20];
    public static int[] bonusPosY = new int[20];
    public static int[] bonusType = new int[20];
    public static int[] bonusPhase = new int[20];

    /**
     * Until this runs, both per-kind arrays are null.
     */
    public static void initBonuses() {
        bonusActive = new boolean[19];
        bonusExpiry = new long[19];
    }

    /**
     * When all 20 slots are taken, the item is dropped.
     */
    public static void spawnBonus(int column, int row, int roll) {
        for (int i = 0; i < 20; i++) {
            if (bonusType[i] == 0) {
                // Grid coordinates are scaled by 4 into the quarter-pixel units that updateBonuses
                // shifts back down.
                bonusPosX[i] = column << 2;
                bonusPosY[i] = row << 2;
                // The item launches upward: with nextRandom() % 5 equal to 2, the velocity is -(12
                // * 150) = -1800.
                bonusVelY[i] = ((10 + (Clock.nextRandom() % 5)) * 150) * -1;
                bonusVelX[i] = 150 * ((Clock.nextRandom() % 10) - 5);
                bonusType[i] = roll;
                // roll 1 stays a coin at frame 1; a larger roll r becomes type r + 18, which is
                // kind r - 2, so roll 5 yields kind 3.
                if (bonusType[i] > 1) {
                    bonusType[i] += 18;
                }
                bonusPhase[i] = 0;
                return;
            }
        }
    }

    /**
     * The flag is set before the switch, so kinds without a case stay active until their expiry,
     * while kinds 1, 5, 7, 9, 11, 12 and 14 apply once and clear it again.
     */
    static private void activateBonus(int kind) {
        bonusActive[kind] = true;
        switch (kind) {
            case 1:
                bonusActive[1] = false;
                // Paddle speed stays between 0 and 4: kind 1 raises it, kind 11 lowers it, and
                // resetBonuses puts it back to 2.
                if (Curves.paddleSpeed < 4) {
                    Curves.paddleSpeed++;
                    return;
                }
                return;
            case 3:
                Canvas.resetAimTimer();
                return;
            case 4:
                Curves.nextShotTime = Clock.elapsedTime();
                return;
            case 5:
                bonusActive[5] = false;
                Curves.shrinkBalls();
                return;
            case 6:
            case 16:
                // Widening and narrowing cancel each other: catching one while the other is active
                // clears both, and the paddle goes back to the 60-pixel width renderFrame uses by
                // default.
                if (bonusActive[16] && bonusActive[6]) {
                    bonusActive[16] = false;
                    bonusActive[6] = false;
                    return;
                }
                return;
            case 7:
                Canvas.ballStock++;
                bonusActive[7] = false;
                return;
            case 9:
                Canvas.slowMode = true;
                Canvas.slowTicks = 30;
                Canvas.slowRemaining = 5;
                bonusActive[9] = false;
                return;
            case 11:
                bonusActive[11] = false;
                if (Curves.paddleSpeed > 0) {
                    Curves.paddleSpeed--;
                    return;
                }
                return;
            case 12:
                bonusActive[12] = false;
                Curves.enlargeBalls();
                return;
            case 14:
                bonusActive[14] = false;
                // The 4-coin penalty is floored at zero, so 3 coins become 0.
                Canvas.coins -= 4;
                if (Canvas.coins < 0) {
                    Canvas.coins = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Needs initBonuses first.
     */
    public static void resetBonuses() {
        for (int i = 0; i < bonusActive.length; i++) {
            bonusActive[i] = false;
            bonusExpiry[i] = 0;
        }
        Curves.paddleSpeed = 2;
        Canvas.slowRemaining = 0;
        Canvas.slowMode = false;
    }

    /**
     * Returns how many items with a type below 28 are still on screen; renderFrame stores the
     * result in Canvas.fallingBonuses.
     */
    public static int updateBonuses() {
        int count = 0;
        long time = Clock.elapsedTime();
        for (int i = 0; i < bonusActive.length; i++) {
            if (bonusActive[i] && time > bonusExpiry[i]) {
                bonusActive[i] = false;
            }
        }
        // bonusSheet is a grid of 9 columns by 2 rows and tabImage a strip of 6 stacked frames;
        // the cell width also serves as the item width for bouncing and catching.
        int cellW = GameAssets.bonusSheet.getWidth() / 9;
        int halfCellH = GameAssets.bonusSheet.getHeight() >> 1;
        int tabW = GameAssets.tabImage.getWidth();
        int tabFrameH = GameAssets.tabImage.getHeight() / 6;
        for (int i2 = 0; i2 < 20; i2++) {
            if (bonusType[i2] > 0) {
                if (bonusType[i2] < 28) {
                    count++;
                }
                int drawType = bonusType[i2];
                // Coin types 1..6 map to tab frames 0..5; bonus types keep their value and are
                // drawn from bonusSheet.
                if (bonusType[i2] <= 10) {
                    drawType--;
                }
                int dx = bonusPosX[i2] >> 2;
                int dy = bonusPosY[i2] >> 2;
                // Items bounce off the walls at x 16 and at 226 minus the item width. Only the
                // drawn position is clamped; the reversed velocity carries the stored position
                // back.
                if (dx < 16) {
                    bonusVelX[i2] = -bonusVelX[i2];
                    dx = 16;
                }
                if (dx > 226 - cellW) {
                    dx = 226 - cellW;
                    bonusVelX[i2] = -bonusVelX[i2];
                }
                if (!Canvas.gamePaused) {
                    bonusPosX[i2] = bonusPosX[i2] + (bonusVelX[i2] / 100);
                    // A velocity below -2400 moves the item only 24 quarter pixels up per frame.
                    if (bonusVelY[i2] < -2400) {
                        bonusPosY[i2] = bonusPosY[i2] + -24;
                    } else {
                        bonusPosY[i2] = bonusPosY[i2] + (bonusVelY[i2] / 100);
                    }
                }
                // Once falling, on frames with bit 0 of frameCounter set, sideways drift loses 150.
                if (bonusVelY[i2] > 1350 && (Canvas.frameCounter & 1) == 1 && !Canvas.gamePaused) {
                    if (bonusVelX[i2] > 0) {
                        bonusVelX[i2] -= 150;
                    }
                    if (bonusVelX[i2] < 0) {
                        bonusVelX[i2] += 150;
                    }
                }
                // Gravity adds 150 per frame up to 1500. Spawn speeds are multiples of 150, so the
                // fall speed settles at exactly 1500, which is 15 quarter pixels per frame.
                if (bonusVelY[i2] < 1500) {
                    bonusVelY[i2] = bonusVelY[i2] + 150;
                }
                if (drawType < 7) {
                    RectBatch.addImageRegion(GameAssets.tabImage, dx, dy, 0, drawType * tabFrameH, tabW, tabFrameH);
                } else {
                    int sprRef = bonusSprite[bonusType[i2] - 21];
                    RectBatch.addImageRegion(GameAssets.bonusSheet, dx, dy, (sprRef % 9) * cellW, (sprRef / 9) * halfCellH, cellW, halfCellH);
                }
                // Caught by the paddle
                if (dy + halfCellH > 38 + Curves.getScaledPaddleY() && dy < (38 + Curves.getScaledPaddleY()) + Curves.getScaledTolerance() && dx < (16 + Curves.getScaledPaddleX()) + (Curves.getScaledPaddleWidth() / 2) && dx + cellW > (16 + Curves.getScaledPaddleX()) - (Curves.getScaledPaddleWidth() / 2)) {
                    // The expiry is set before activateBonus runs, and the caption stays for 1500
                    // time units.
                    if (bonusType[i2] >= 20) {
                        Canvas.messageIndex = bonusType[i2] - 20;
                        Canvas.messageUntil = 1500 + time;
                        bonusExpiry[Canvas.messageIndex] = bonusDuration[Canvas.messageIndex] + time;
                        activateBonus(bonusType[i2] - 20);
                        bonusType[i2] = 0;
                    } else if (bonusType[i2] < 20) {
                        FloatingTextPool.addText("100", dx, dy);
                        Canvas.levelScore += 100;
                        Canvas.coins++;
                        PersistentPlayerData.totalCoinsCollected++;
                        bonusType[i2] = 0;
                    }
                }
                if (dy > Clock.screenHeight) {
                    bonusType[i2] = 0;
                }
                // Coin types advance one frame per unpaused frame and wrap from 6 back to 1; bonus
                // types, 20 and up, never animate.
                if (!(bonusType[i2] == 0 || bonusType[i2] >= 10 || Canvas.gamePaused)) {
                    bonusType[i2] = bonusType[i2] + 1;
                    if (bonusType[i2] > 6) {
                        bonusType[i2] = 1;
                    }
                }
            }
        }
        return count;
    }
}
