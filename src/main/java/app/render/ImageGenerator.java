/*
 * Builds a screen-sized level image by compositing rectangles from an atlas image. loadData reads
 * the atlas rectangles from levelName_t.pts and the placements from imageName.ptd into static
 * arrays. drawSprites fills the image black and copies each placed rectangle, mirroring it when
 * its flags say so. drawFrame then draws hintImage and cursorImage over the result. The caller
 * must set GameAssets.atlasImage before each call, because buildImage clears it.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGenerator {

    private static int[] spritePos, spriteSize, dstXY, spriteIndex;
    private static byte[] flips;
    private static Graphics canvas;
    private static int pointCount;

    public static Image buildImage(String levelName, String imageName) {
        loadData(levelName, imageName);
        // levelImage is created once at screen size and overwritten by each later build.
        if (GameAssets.levelImage == null) {
            GameAssets.levelImage = Image.createImage(Clock.screenWidth, Clock.screenHeight);
        }
        if (canvas == null) {
            canvas = GameAssets.levelImage.getGraphics();
        }
        drawSprites();
        drawFrame();
        // The graphics and atlas are released after drawing, while levelImage is kept and reused on
        // the next call.
        canvas = null;
        GameAssets.atlasImage = null;
        return GameAssets.levelImage;
    }

    private static void loadData(String levelName, String imageName) {
        // The .pts header holds two skipped items, the rectangle count and a count of extra
        // entries.
        DataReader.openResource(new StringBuffer().append(levelName).append("_t.pts").toString());
        DataReader.skip();
        DataReader.skip();
        short spriteCount = DataReader.readShort();
        short extraCount = DataReader.readShort();
        spritePos = new int[spriteCount * 2];
        spriteSize = new int[spriteCount * 2];
        int idx = 0;
        if (spriteCount != 0) {
            for (int i = 0; i < spriteCount; i++) {
                int val = DataReader.readInt();
                // Each int packs two 16-bit halves; the high half is shifted arithmetically and
                // keeps its sign, while the low half is masked to 0 to 65535.
                spritePos[idx] = val >> 16;
                spritePos[idx + 1] = val & 0xFFFF;
                val = DataReader.readInt();
                spriteSize[idx] = val >> 16;
                spriteSize[idx + 1] = val & 0xFFFF;
                idx += 2;
            }
        }
        if (extraCount != 0) {
            // Extra entries are read only to move past them.
            for (int i = 0; i < extraCount; i++) {
                DataReader.readInt();
            }
        }
        DataReader.close();
        DataReader.openResource(new StringBuffer().append(imageName).append(".ptd").toString());
        DataReader.skip();
        DataReader.skip();
        DataReader.readShort();
        DataReader.readShort();
        DataReader.readInt();
        DataReader.readInt();
        DataReader.readInt();
        DataReader.skip();
        DataReader.skip();
        // Everything in the .ptd header before the point count is read and discarded.
        pointCount = DataReader.readShort();
        if (pointCount >= 0) {
            dstXY = new int[pointCount * 2];
            spriteIndex = new int[pointCount];
            flips = new byte[pointCount * 3];
            idx = 0;
            int flipIdx = 0;
            for (int i = 0; i < pointCount; i++) {
                // Packed point: x, y, sprite index and three flag fields
                int val = DataReader.readInt();
                // Bits 31-23 give a signed x, bits 22-14 y and bits 13-5 the sprite index (both 0
                // to 511), bits 4-3 a two-bit field, bit 2 the vertical mirror and bit 1 the
                // horizontal one; 10<<23 | 20<<14 | 3<<5 | 4 places rectangle 3 at (10, 20),
                // mirrored vertically.
                dstXY[idx] = val >> 23;
                dstXY[idx + 1] = (val & 0x7FC000) >> 14;
                spriteIndex[i] = (val & 0x3FE0) >> 5;
                flips[flipIdx] = (byte) ((val & 0x18) >> 3);
                flips[flipIdx + 1] = (byte) ((val & 0x4) >> 2);
                flips[flipIdx + 2] = (byte) ((val & 0x2) >> 1);
                idx += 2;
                flipIdx += 3;
            }
        }
        DataReader.close();
    }

    private static final void drawSprites() {
        System.out.println("GenerateImage");
        short dstOff = 0;
        short flipOff = 0;
        int savedColor = Canvas.bufferGraphics.getColor();
        // Black is set on Canvas.bufferGraphics, not on canvas, before the fill; the previous colour is
        // put back afterwards.
        GraphicsUtil.setColorComponents(Canvas.bufferGraphics, 0, 0, 0);
        GraphicsUtil.setClipRect(canvas, 0, 0, Clock.screenWidth, Clock.screenHeight);
        GraphicsUtil.fillRectangle(canvas, 0, 0, Clock.screenWidth, Clock.screenHeight);
        GraphicsUtil.setRgbColor(Canvas.bufferGraphics, savedColor);
        // Placements are drawn in file order, so later ones cover earlier ones.
        for (int i = 0; i < (dstXY.length / 2); i++) {
            // The sprite index picks the atlas rectangle.
            int idx = spriteIndex[i];
            int x = spritePos[idx * 2];
            int y = spritePos[idx * 2 + 1];
            int w = spriteSize[idx * 2];
            int h = spriteSize[idx * 2 + 1];
            int dx = dstXY[dstOff];
            int dy = dstXY[dstOff + 1];
            // The vertical flag is checked first, so a placement with both mirror bits set is only
            // mirrored vertically.
            if (flips[flipOff + 1] > 0) {
                // Mirrored vertically, drawn one row at a time
                short step1 = (short) (h - 1);
                short step2 = (short) (h - 1);
                for (short s = 0; s < (short) h; s++) {
                    // Destination row h-1-s is clipped while the atlas shifts so that source row s
                    // lands on it, because step2 falls twice as fast as step1; with h = 3, row 2
                    // shows source row 0 and row 0 shows source row 2.
                    GraphicsUtil.setClipRect(canvas, dx, dy + step1, w, 1);
                    GraphicsUtil.drawImageTopLeft(canvas, GameAssets.atlasImage, (-x) + dx, ((-y) + dy) + step2);
                    step1--;
                    step2 -= 2;
                }
            } else if (flips[flipOff + 2] > 0) {
                // Mirrored horizontally, drawn one column at a time
                short step1 = (short) (w - 1);
                short step2 = (short) (w - 1);
                for (short s = 0; s < (short) w; s++) {
                    // Destination column w-1-s shows source column s, in the same way.
                    GraphicsUtil.setClipRect(canvas, dx + step1, dy, 1, h);
                    GraphicsUtil.drawImageTopLeft(canvas, GameAssets.atlasImage, (-x) + dx + step2, (-y) + dy);
                    step1--;
                    step2 -= 2;
                }
            } else {
                GraphicsUtil.setClipRect(canvas, dx, dy, w, h);
                GraphicsUtil.drawImageTopLeft(canvas, GameAssets.atlasImage, (-x) + dx, (-y) + dy);
            }
            // The offsets advance by 2 and 3 to match the pair layout of dstXY and the triple
            // layout of flips.
            dstOff += 2;
            flipOff += 3;
        }
    }

    private static final void drawFrame() {
        // drawSprites leaves the clip on the last sprite's rectangle or strip, so it is reset
        // first; hintImage and cursorImage go on top of the sprites.
        GraphicsUtil.setClipRect(canvas, 0, 0, Clock.screenWidth, Clock.screenHeight);
        GraphicsUtil.drawImageTopLeft(canvas, GameAssets.hintImage, 0, 0);
        GraphicsUtil.drawImageTopLeft(canvas, GameAssets.cursorImage, 0, 0);
    }
}
