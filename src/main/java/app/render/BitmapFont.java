/*
 * Renders text from a packed bitmap font, where every text array holds glyph indices into the
 * font's charMap rather than characters. loadFont decodes the glyph table and embedded sheet
 * through readGlyphs, then loads the shared panel and softkey images and finds the glyph indices
 * of "[" and "1" to "5". drawText blits one glyph per index, turns each "[" plus digit token into
 * one of five softkey icons, and can draw a framed panel behind the text and blink it. The static
 * wrap buffer is filled by wrapText in two passes and drawn by drawScrollList, which keeps scroll
 * position and velocity across frames; clearWrapped must empty it before new text can be wrapped.
 */
package app.render;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Indexed by glyph index. Entries are signed bytes, and drawing masks them with 0xFF, so a
     * sheet position or size reads as 0 to 255.
     */
    private byte[][] glyphs = null;     // [i]={srcX,srcY,width,height}
    private Image    sheet;                     // the font sheet image
    /**
     * Loaded once and drawn as a left and a right slice behind boxed text; its first and last
     * pixels frame the text.
     */
    private Image    panelImage;
    /**
     * While true, drawText hides the text on half of every eight frames; drawFlashing sets it only
     * for the length of one draw.
     */
    public  boolean  blinking;
    /**
     * A glyph's index in this string is the code that text arrays, glyphs and encodeText use for
     * that character.
     */
    public String     charMap;                   // glyph index -> character
    /**
     * Added after every glyph and icon; measureText subtracts one spacing so the last glyph adds
     * none.
     */
    private int      letterSpacing=0;
    public  int      lineHeight=0;
    public  int      iconWidth;                 // softkey icon strip segment width
    public  int      iconHeight;
    /**
     * These six hold charMap indices of "[" and "1" to "5", or -1 if that character is absent, so
     * drawText can compare them directly with glyph codes.
     */
    public int bracketChar;
    public int key1Char;
    public int key2Char;
    public int key3Char;
    public int key4Char;
    public int key5Char;
    /**
     * Pixel offset of the wrapped list from its top, clamped by drawScrollList to the range 0 to
     * the overflow height.
     */
    public static int      scrollOffset;
    /**
     * Measured in 1/256 pixel per frame; drawScrollList adds velocity >> 8 to scrollOffset.
     */
    public static int      scrollVelocity;
    /**
     * Static, so it is shared by every font instance; each entry is one line of glyph codes, and
     * the break glyphs are already removed.
     */
    public static char[][] wrappedLines;

    /** Loads a packed font resource, then loads the softbar assets. */
    public final void loadFont(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            readGlyphs(data);
            data.close();
            // The panel and softkey images are loaded only while unset, so later calls for other
            // fonts reuse them; the softkey image lives in GameCanvas and is shared there.
            if (panelImage == null)
                panelImage = ResourceReader.loadImage(20, 4);
            if (GameCanvas.softkeyImage == null)
                GameCanvas.softkeyImage = GameCanvas.loadImage("/softkey.png");
            // The strip holds five equal icons, matching the offsets iconWidth * 0 to * 4 in
            // drawText; for example a 100 px wide strip gives 20 px icons.
            iconWidth = GraphicsUtil.imageWidth(GameCanvas.softkeyImage) / 5;
            iconHeight = GraphicsUtil.imageHeight(GameCanvas.softkeyImage);
            // These lookups need charMap, so they must come after readGlyphs.
            bracketChar = charMap.indexOf("[");
            key1Char = charMap.indexOf("1");
            key2Char = charMap.indexOf("2");
            key3Char = charMap.indexOf("3");
            key4Char = charMap.indexOf("4");
            key5Char = charMap.indexOf("5");
        }
        catch (Exception e) {
        }
    }

    /**
     * Decodes the packed font stream: charMap, line height, glyph count,
     * per-glyph x/y/right/bottom bytes, then the embedded sheet image.
     */
    private void readGlyphs(DataInputStream d) {
        if (d == null) return;
        
            try {
            // charMap + line height
            charMap = d.readUTF();
            // Each record field is read in stream order, so a change to the file layout must keep
            // the same sequence: UTF map, short line height, short count, four bytes per glyph,
            // short image length, image bytes.
            lineHeight = d.readShort();
            // glyph table
            int n = d.readShort();
            glyphs = new byte[n][4];
            for (int i = 0; i < n; i++) {
                d.readFully(glyphs[i], 0, 4);
                // The compound assignment narrows back to byte; for example left 12 and right 20
                // give a width of 8, and bottom 30 with top 18 gives a height of 12.
                glyphs[i][2] -= glyphs[i][0]; // stored as right -> length
                glyphs[i][3] -= glyphs[i][1]; // stored as bottom -> height
            }
            // embedded image (the font sheet)
            byte[] png = new byte[d.readShort()];
            d.readFully(png, 0, png.length);
            sheet = Image.createImage(png, 0, png.length);
            // Loading a font always clears any blink flag left from before.
            blinking = false;
            } catch (Exception e) {}
        
    }

    /** Draws text, optionally inside the framed background panel. */
    public final void drawText(Graphics g, char[] codes, int x, int y, boolean boxed) {
        int i = 0;
        int count = codes.length;
        // Example: text 40 px wide gives pad 24, so the left slice covers x-4 to x+20 and the
        // right slice covers x+20 to x+44, leaving a 4 px margin on each side.
        int width = measureText(codes);
        int pad = width / 2 + 4;
        if (boxed) {
            int pw = GraphicsUtil.imageWidth(panelImage);
            int ph = GraphicsUtil.imageHeight(panelImage);
            GraphicsUtil.drawImageRegion(g, panelImage, x - 4, y, 0, 0, pad, ph);
            // The right slice comes from the sheet's last pad columns, so a panel narrower than 2
            // × pad gives overlapping slices.
            GraphicsUtil.drawImageRegion(g, panelImage, x + pad - 4, y, pw - pad, 0, pad, ph);
        }
        // The panel above is drawn every frame; only the glyphs blink. With blinking set, text
        // shows when frameCount & 7 is 0 to 3 and hides for 4 to 7.
        if (!((GameCanvas.frameCount & 7) > 3) || !blinking) {
            // blink hides the text if flagged
            while (i < count) {
                char code = codes[i];
                // A "[" as the last code has no digit after it, so it falls to the plain branch
                // and is drawn as its own glyph.
                if (code == bracketChar && i + 1 < count) {
                    // softkey-icon tokens [1..5]
                    char next = codes[++i];
                    if (next == key1Char) {
                        GraphicsUtil.drawImageRegion(g, GameCanvas.softkeyImage, x, y, iconWidth * 0, 0, iconWidth,
                                iconHeight);
                        x += iconWidth + letterSpacing;
                        i++;
                    }
                    else if (next == key2Char) {
                        GraphicsUtil.drawImageRegion(g, GameCanvas.softkeyImage, x, y, iconWidth * 1, 0, iconWidth,
                                iconHeight);
                        x += iconWidth + letterSpacing;
                        i++;
                    }
                    else if (next == key3Char) {
                        GraphicsUtil.drawImageRegion(g, GameCanvas.softkeyImage, x, y, iconWidth * 2, 0, iconWidth,
                                iconHeight);
                        x += iconWidth + letterSpacing;
                        i++;
                    }
                    else if (next == key4Char) {
                        GraphicsUtil.drawImageRegion(g, GameCanvas.softkeyImage, x, y, iconWidth * 3, 0, iconWidth,
                                iconHeight);
                        x += iconWidth + letterSpacing;
                        i++;
                    }
                    else if (next == key5Char) {
                        GraphicsUtil.drawImageRegion(g, GameCanvas.softkeyImage, x, y, iconWidth * 4, 0, iconWidth,
                                iconHeight);
                        x += iconWidth + letterSpacing;
                        i++;
                    }
                    else {
                        // The next code is not a key digit, so the bracket's own glyph is drawn
                        // and i stays on that code, which the next loop pass draws normally.
                        GraphicsUtil.drawImageRegion(g, sheet, x, y, glyphs[code][0] & 0xFF, glyphs[code][1] & 0xFF,
                                glyphs[code][2] & 0xFF, glyphs[code][3] & 0xFF);
                        // The advance adds the signed byte, while the blit width above uses the
                        // masked one.
                        x += glyphs[code][2] + letterSpacing;
                    }
                }
                else {
                    GraphicsUtil.drawImageRegion(g, sheet, x, y, glyphs[code][0] & 0xFF, glyphs[code][1] & 0xFF,
                            glyphs[code][2] & 0xFF, glyphs[code][3] & 0xFF);
                    x += glyphs[code][2] + letterSpacing;
                    i++;
                }
            }
        }
    }

    /** Draws text centered within the given width. */
    public final void drawTextAligned(Graphics g, char[] codes, int x, int y, int width, boolean boxed) {
        // Example: width 100 and text 40 px wide draw at x + 30; text wider than width gives a
        // negative offset and starts left of x.
        drawText(g, codes, x + (width - measureText(codes)) / 2, y, boxed);
    }

    private void drawTextCentered(Graphics g, char[] codes, int x, int y, int width, boolean boxed) {
        drawText(g, codes, x + (width - measureText(codes)) / 2, y, boxed);
    }

    /** Draws a localized string centered horizontally within the given width. */
    public final void drawStringById(Graphics g, int id, int cx, int cy, int width, int height, boolean boxed) {
        // The string's chars are passed on as glyph codes, so localized strings must already hold
        // charMap indices.
        drawTextCentered(g, GameCanvas.getString(id).toCharArray(), cx, cy, width, boxed);
    }

    /** Draws a localized string at a point. */
    public final void drawStringIdAt(Graphics g, int id, int x, int y, boolean boxed) {
        drawText(g, GameCanvas.getString(id).toCharArray(), x, y, boxed);
    }

    /** @return total pixel width of a char run (sum of advances minus trailing space). */
    public final int measureText(char[] codes) {
        int i = 0;
        int total = 0;
        int n = codes.length;
        while (i < n) {
            total += glyphAdvance(codes[i]);
            i++;
        }
        // An empty array returns -letterSpacing.
        return total - letterSpacing;
    }

    private int glyphAdvance(int code) {
        // code must be a valid glyph index, or the array access throws.
        return glyphs[code][2] + letterSpacing;
    }

    /** Draws localized string 30 centered on screen, blinking. */
    public final void drawFlashing(Graphics g, int cx, int cy) {
        blinking = true;
        // Centered across the full canvas width, inside a panel, blinking.
        drawStringById(g, 30, cx, cy, GameCanvas.canvasWidth, GameCanvas.screenHeight, true);
        blinking = false;
    }

    /** Resets scroll position/velocity. */
    public static void resetScroll() {
        scrollOffset = 0;
        scrollVelocity = 0;
    }

    /** Releases the wrapped-line buffer. */
    public static void clearWrapped() {
        // Setting each row to null before dropping the array lets the next wrapText call build a
        // new buffer.
        if (wrappedLines != null) {
            int i = wrappedLines.length;
            for (int n = 0; n < i; n++)
                wrappedLines[n] = (char[]) null;
            wrappedLines = null;
        }
    }

    /**
     * Word-wraps text to a pixel width (glyph 0 marks a break point,
     * glyph 1 forces a new line). Two-pass: count lines, then write them.
     */
    public final void wrapText(char[] text, int maxWidth) {
        try {
            // An existing buffer makes this a no-op, so callers must call clearWrapped before
            // wrapping new text.
            if (wrappedLines != null)
                return;
            if (text == null) {
                // Null text gives an empty buffer, which drawScrollList draws as nothing.
                wrappedLines = new char[0][];
                return;
            }
            int line;
            int col;
            char[] chars = text;
            int len = chars.length;
            // Pass 0 only counts lines and allocates wrappedLines; pass 1 runs the same decisions
            // again and copies each line, so both passes must break at the same places.
            for (int pass = 0; pass < 2; pass++) {
                int forcedBreak = -1;
                int breakAt = -1;
                int start = 0;
                line = 0;
                col = 0;
                int i = 0;
                for (; i < len; i++) {
                    char ch = chars[i];
                    // Glyph index 0 marks where a line may break; index 1 forces a break. These
                    // are glyph codes, not character values.
                    if (ch == 0) // break point
                        breakAt = i;
                    if (ch == 1) // forced new line
                        forcedBreak = 1;
                    int w = glyphAdvance(ch);
                    if (forcedBreak == 1) {
                        // Setting col to maxWidth makes the width test below pass at once, and
                        // clearing breakAt sends control to the branch that ends the line just
                        // before the marker.
                        col = maxWidth;
                        breakAt = -1;
                    }
                    col += w;
                    // col already includes w, so this breaks when col + 2w >= maxWidth - 1; for
                    // example with maxWidth 100 and w 6 the line breaks once col reaches 87.
                    if (col + w >= maxWidth - w - 1) {
                        if (breakAt != -1) {
                            if (pass == 1) {
                                // The break character at breakAt is dropped, and scanning
                                // resumes after it.
                                wrappedLines[line] = new char[breakAt - start];
                                int k2 = 0;
                                while (k2 < breakAt - start) {
                                    wrappedLines[line][k2] = chars[start + k2];
                                    k2++;
                                }
                                line++;
                            }
                            else {
                                line++;
                            }
                            start = breakAt + 1;
                            // The for loop increments i again, so scanning continues at
                            // breakAt+2; col is reset without counting the character at
                            // breakAt+1.
                            i = breakAt + 1;
                            breakAt = -1;
                        }
                        else {
                            // No break point has been seen since start, so the line is cut just
                            // before character i.
                            if (pass == 1) {
                                wrappedLines[line] = new char[i - start];
                                int k2 = 0;
                                while (k2 < i - start) {
                                    wrappedLines[line][k2] = chars[start + k2];
                                    k2++;
                                }
                                line++;
                            }
                            else {
                                line++;
                            }
                            // A forced break also skips the marker glyph, so it appears in neither
                            // line.
                            if (forcedBreak == 1) {
                                forcedBreak = -1;
                                start = i + 1;
                            }
                            else {
                                // Character i starts the next line, but col restarts at 0 without
                                // its width.
                                start = i;
                            }
                        }
                        col = 0;
                    }
                }
                // Characters left after the last break become the final line; here i equals len.
                if (start < i) {
                    if (pass == 1) {
                        wrappedLines[line] = new char[i - start];
                        int k2 = 0;
                        while (k2 < i - start) {
                            wrappedLines[line][k2] = chars[start + k2];
                            k2++;
                        }
                        line++;
                    }
                    else {
                        line++;
                    }
                }
                if (pass == 0) {
                    // The buffer is allocated between the passes, so pass 1 fills exactly the
                    // counted rows.
                    wrappedLines = new char[line][];
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }
            }
        } catch (Exception e) {
        }
        
    }

    /** Word-wraps text like wrapText but leaves the scroll state untouched. */
    public final void wrapTextPlain(char[] text, int maxWidth) {
        try {
            // Same two-pass wrap as wrapText, and it needs clearWrapped first in the same way.
            if (wrappedLines != null)
                return;
            if (text == null) {
                wrappedLines = new char[0][];
                return;
            }
            int line;
            int col;
            char[] chars = text;
            int len = chars.length;
            for (int pass = 0; pass < 2; pass++) {
                int forcedBreak = -1;
                int breakAt = -1;
                int start = 0;
                line = 0;
                col = 0;
                int i = 0;
                for (; i < len; i++) {
                    char ch = chars[i];
                    if (ch == 0)
                        breakAt = i;
                    if (ch == 1)
                        forcedBreak = 1;
                    int w = glyphAdvance(ch);
                    if (forcedBreak == 1) {
                        col = maxWidth;
                        breakAt = -1;
                    }
                    col += w;
                    if (col + w >= maxWidth - w - 1) {
                        if (breakAt != -1) {
                            if (pass == 1) {
                                wrappedLines[line] = new char[breakAt - start];
                                int k2 = 0;
                                while (k2 < breakAt - start) {
                                    wrappedLines[line][k2] = chars[start + k2];
                                    k2++;
                                }
                                line++;
                            }
                            else {
                                line++;
                            }
                            start = breakAt + 1;
                            i = breakAt + 1;
                            breakAt = -1;
                        }
                        else {
                            if (pass == 1) {
                                wrappedLines[line] = new char[i - start];
                                int k2 = 0;
                                while (k2 < i - start) {
                                    wrappedLines[line][k2] = chars[start + k2];
                                    k2++;
                                }
                                line++;
                            }
                            else {
                                line++;
                            }
                            if (forcedBreak == 1) {
                                forcedBreak = -1;
                                start = i + 1;
                            }
                            else {
                                start = i;
                            }
                        }
                        col = 0;
                    }
                }
                if (start < i) {
                    if (pass == 1) {
                        wrappedLines[line] = new char[i - start];
                        int k2 = 0;
                        while (k2 < i - start) {
                            wrappedLines[line][k2] = chars[start + k2];
                            k2++;
                        }
                        line++;
                    }
                    else {
                        line++;
                    }
                }
                // Unlike wrapText, the scroll offset and velocity are left as they were.
                if (pass == 0)
                    wrappedLines = new char[line][];
            }
        } catch (Exception e) {
        }
        
    }

    /** Draws a scrollable clipped list of the wrapped lines, with arrows. */
    public final void drawScrollList(Graphics g, int x, int y, int width, int height) {
        if (wrappedLines == null)
            return;
        int i = wrappedLines.length;
        int h = lineHeight;
        int full = i * h;
        // Positive overflow means the lines are taller than the box and can scroll; otherwise the
        // block is centered.
        int overflow = full - height;
        if (overflow > 0) {
            // While keyCode -2 is held, velocity grows by 128 per frame up to 1024 (4 px per
            // frame); keyCode -1 does the same in the other direction down to -1024.
            if (GameCanvas.keyCode == -2) {
                if (scrollVelocity < 1024)
                    scrollVelocity += 128;
            }
            else if (GameCanvas.keyCode == -1) {
                if (scrollVelocity > -1024)
                    scrollVelocity -= 128;
            }
            else if (GameCanvas.counter != 0) {
                // With neither key held, a non-zero GameCanvas.counter sets velocity directly, at
                // 128 per unit.
                scrollVelocity = GameCanvas.counter * 128;
            }
        }
        else {
            y += (height - full) / 2; // no scroll: center
            scrollVelocity = 0;
            scrollOffset = 0;
        }
        if (overflow > 0) {
            // scroll arrows via the menu instance
            scrollOffset += scrollVelocity >> 8;
            if (scrollVelocity > 0)
                scrollVelocity -= 64;
            else if (scrollVelocity < 0)
                scrollVelocity += 64;
            else
                scrollVelocity = 0;
            // Hitting either end stops motion at once, so no velocity is left to push past the
            // limit.
            if (scrollOffset < 0) {
                scrollOffset = 0;
                scrollVelocity = 0;
            }
            else if (scrollOffset > overflow) {
                scrollOffset = overflow;
                scrollVelocity = 0;
            }
            // The two icon flags depend on position: the first is false only at the top, the
            // second only at the bottom.
            if (scrollOffset == 0)
                GameCanvas.menu.drawIcon(g, false, true);
            else if (scrollOffset > 0 && scrollOffset < overflow)
                GameCanvas.menu.drawIcon(g, true, true);
            else
                GameCanvas.menu.drawIcon(g, true, false);
        }
        // The alternate clip is saved and restored around the list, so the caller's clip survives.
        GraphicsUtil.saveAltClip(g);
        GraphicsUtil.setClipRect(g, x, y, width, height);
        for (int n = 0; n < i; n++) {
            int ly = y + n * h - scrollOffset;
            // Lines that are even partly inside the box are drawn, and the clip trims the parts
            // outside it.
            if (ly > y - h && ly < y + height)
                drawTextAligned(g, wrappedLines[n], x, ly, width, false);
        }
        GraphicsUtil.restoreAltClip(g);
    }

    /** Maps a string onto this font's charMap indices, stopping at the first unmapped character. */
    public final char[] encodeText(String s) {
        int n = s.length();
        char[] out = new char[n];
        for (int i = 0; i < n; i++) {
            // Each character is looked up as a one-character substring of charMap.
            int idx = charMap.indexOf(s.substring(i, i + 1));
            // Entries after the first unmapped character stay 0, the break-point glyph, and the
            // array keeps its full length; for example "ab?" with "?" unmapped gives the codes of
            // a and b, then 0.
            if (idx == -1) break;
            out[i] = (char)idx;
        }
        return out;
    }

    /** Decodes a localized string id through charMap back to a String. */
    public final String decodeString(int id) {
        char[] codes = stringToChars(id);
        StringBuffer sb = new StringBuffer();
        for (char c : codes)
            sb.append(charMap.substring(c, c + 1));
        return sb.toString();
    }

    /** Concatenates two char arrays. */
    public static char[] concatChars(char[] a, char[] b) {
        int la = a.length;
        int lb = b.length;
        char[] out = new char[la + lb];
        System.arraycopy(a, 0, out, 0, la);
        System.arraycopy(b, 0, out, la, lb);
        return out;
    }

    /** Converts a localized string id to its char array. */
    public static char[] stringToChars(int id) {
        return GameCanvas.getString(id).toCharArray();
    }
}
