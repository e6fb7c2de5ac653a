/*
 * Runs a banner at the bottom of the screen that slides in, holds and slides out, with at most one
 * message waiting behind the one shown. show and setMessage only queue a type and text. update is
 * called each frame. It moves slide by 2 toward 19 or 0, promotes the waiting message once the
 * banner is fully in, and draws the bar image. At the peak it also wraps the text and draws it
 * through the shared menu. A waiting message first pushes the current banner out, and type 4 only
 * removes it.
 */
package app.render;

public final class Banner {
    public static int activeType;
    public static int pendingType;
    public static boolean atPeak;
    public static int slide;
    public static boolean isKey;
    public static boolean flagged;
    public static int barHeight = 0;
    public static boolean enabled = true;
    public static String text;
    public static int panelHeight = 100;
    public static int panelY = 100;
    public static int[] baseX = {-77, 240, -74};
    public static int[] iconY = {62, 22, 62};
    public static boolean showCaption;

    /**
     * Only message and animation state return to idle; layout fields and arrays keep their values.
     */
    public static void reset() {
        activeType = 0;
        pendingType = 0;
        atPeak = false;
        slide = 0;
        flagged = false;
        isKey = false;
        text = null;
    }

    public static void show(String text) {
        BitmapFont.resetScroll();
        showPrefixed(text);
    }

    // The first character selects the banner type, the rest is the message
    private static void showPrefixed(String text) {
        // Text of length 0 or 1 keeps type 0, which leaves nothing pending; "PHello" gives type 1
        // with "Hello", and "XHello" gives type 3.
        int type = 0;
        if (text == null) {
            type = 4;
        } else if (text.length() > 1) {
            char prefix = text.charAt(0);
            type = 3;
            if (prefix == 'P') {
                type = 1;
            } else if (prefix == 'H') {
                type = 2;
            }
            text = text.substring(1);
        }
        setMessage(type, text);
    }

    public static void setMessage(int type, String text) {
        // A message arriving while another is still pending is dropped, and type 4 is ignored when
        // nothing is shown.
        if (pendingType == 0) {
            if (type == 4 && activeType == 0) {
                return;
            }
            pendingType = type;
            // A leading '$' marks a key message, which is later drawn from the lower row of the
            // bar image.
            if (text != null && text.length() > 0 && text.charAt(0) == '$') {
                text = text.substring(1);
                Banner.isKey = true;
            } else {
                Banner.isKey = false;
            }
            Banner.text = text;
            atPeak = false;
        }
    }

    public static int update() {
        // The panel is half the bar image height, capped at a third of the screen, but the 78
        // floor is applied last and wins: a 240-pixel screen caps at 80, so a 200-pixel image
        // gives 80.
        panelHeight = GameAssets.barImage.getHeight() >> 1;
        int halfScreen = GameCanvas.screenHeight / 3;
        if (panelHeight > halfScreen) {
            panelHeight = halfScreen;
        }
        if (panelHeight < 78) {
            panelHeight = 78;
        }
        panelY = GameCanvas.screenHeight - panelHeight;
        if (activeType == 0 && pendingType == 0) {
            return 0;
        }
        // A new message waits: slide the current banner out first
        if (activeType != 0 && pendingType != 0) {
            // A pending type 4 only empties the banner, so update reports idle as soon as it is
            // fully out.
            slide -= 2;
            if (slide <= 0) {
                activeType = 0;
                slide = 0;
                if (pendingType == 4) {
                    pendingType = 0;
                    return 0;
                }
            }
        }
        // atPeak is taken before this frame's slide-in step, so text first appears on the frame
        // after slide reaches 19.
        atPeak = slide == 19;
        if (activeType == 0 && pendingType != 0) {
            // From 0, slide goes 2, 4, up to 18, then 20 clamped to 19; the next frame promotes
            // the pending message and moves its key mark into flagged.
            if (slide < 19) {
                slide += 2;
                if (slide > 19) {
                    slide = 19;
                }
            } else {
                activeType = pendingType;
                flagged = isKey;
                isKey = false;
                pendingType = 0;
            }
        }
        boolean drawFlag;
        int type;
        // While sliding in, nothing is active yet, so the pending type and key mark are drawn.
        if (activeType != 0) {
            type = activeType;
            drawFlag = flagged;
        } else {
            type = pendingType;
            drawFlag = isKey;
        }
        GraphicsUtil.setClipRect(Clock.currentGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        int targetX = type == 2 ? 150 : 0;
        int panelTop = GameCanvas.screenHeight - 93;
        if (type == 2) {
            panelTop += 3;
        }
        if (panelTop < panelY) {
            panelTop = panelY;
        }
        // Types 1 to 3 become indexes 0 to 2 into baseX, iconY and the three source columns of
        // barImage (widths 76, 93, 74 at x 0, 77, 170).
        type--;
        int imgW = type == 0 ? 76 : type == 1 ? 93 : 74;
        int srcX = type == 0 ? 0 : type == 1 ? 77 : 170;
        int srcY = drawFlag ? 93 : 0;
        // Slides from baseX toward targetX by waveTable[slide] percent, read as 0 to 100; with baseX
        // -77, targetX 0 and a value of 50 that gives x = -38.
        int x = baseX[type] + ((targetX - baseX[type]) * Curves.waveTable[slide]) / 100;
        GraphicsUtil.drawImageRegion(Canvas.bufferGraphics, GameAssets.barImage, x, panelTop, srcX, srcY, imgW, 93);
        if (!atPeak) {
            return 1;
        }
        if (text == null) {
            return 1;
        }
        if (text.length() == 0) {
            return 1;
        }
        if (Config.activeState == 1797) {
            LevelData.loadLevelTitle(Config.chosenLevel);
            if (activeType == 2) {
                text = Config.rightDialogText;
            } else {
                text = Config.leftDialogText;
            }
        } else {
            text = GameAssets.getCurrentText();
        }
        // The text is fetched again instead of using Banner.text; its first character is dropped
        // as the type prefix, then any '$' key mark.
        text = text.substring(1);
        if (text != null && text.charAt(0) == '$') {
            text = text.substring(1);
        }
        BitmapFont.clearWrapped();
        GameCanvas.font.wrapTextPlain(GameCanvas.font.encodeText(text), 150);
        GameCanvas.menu.visible = true;
        GameCanvas.menu.setPosition(iconY[type] + (activeType == 2 ? -16 : 16), panelY);
        GameCanvas.menu.setExtent(150, panelHeight - 10);
        GameCanvas.menu.draw(Clock.currentGraphics, false, showCaption);
        return 1;
    }
}
