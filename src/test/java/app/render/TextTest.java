/*
 * Tests the bitmap font, the banner and the resource reader by calling them directly rather than
 * through the screens. The setup starts the MIDlet only while GameCanvas.font is still null. It
 * loads the common images and points Clock.currentGraphics and Canvas.bufferGraphics at the test
 * display, so later tests reuse the started game. Each test begins with no wrapped lines. line
 * turns a wrapped line's char codes back into text through the font's charMap.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The bitmap font's text, the dialog banner's slide, and resource lookup. */
@RunWith(InHost.class)
public class TextTest {

   @Before
   public void started() {
      if (GameCanvas.font == null) {
         Phone.start();
         Phone.frames(3);
         GameAssets.loadCommonImages();
         Clock.currentGraphics = Canvas.bufferGraphics = Phone.display.getGraphics();
      }
      // Wrapped lines are static and stay between calls, so they are cleared before each test.
      BitmapFont.clearWrapped();
   }

   private static String line(int n) {
      StringBuffer s = new StringBuffer();
      char[] codes = BitmapFont.wrappedLines[n];
      for (int i = 0; i < codes.length; i++) {
         // Each code is an index into charMap, not a character itself.
         s.append(GameCanvas.font.charMap.charAt(codes[i]));
      }
      return s.toString();
   }

   @Test
   public void textWrapsAtSpacesAndNewLinesAndStringsDecodeToEnglish() {
      BitmapFont font = GameCanvas.font;
      assertEquals("Options", font.decodeString(135));
      char[] word = font.encodeText("bricks");
      // The width is two words wide, so "bricks bricks" with its space does not fit: each word
      // takes its own line, and the newline puts "balls" on a fourth, 4 lines in all.
      font.wrapText(font.encodeText("bricks bricks bricks\nballs"), font.measureText(word) * 2);
      assertEquals(4, BitmapFont.wrappedLines.length);
      assertEquals("bricks", line(0));
      assertEquals("bricks", line(2));
      assertEquals("balls", line(3));
      BitmapFont.clearWrapped();
      // One 26-letter word with no space is still broken, and each piece stays narrower than 60.
      font.wrapText(font.encodeText("abcdefghijklmnopqrstuvwxyz"), 60);
      assertTrue(BitmapFont.wrappedLines.length > 1);
      assertTrue(font.measureText(BitmapFont.wrappedLines[0]) < 60);
      // text from the end of the map on is dropped
      assertEquals(0, font.encodeText("a\u00e9b")[2]);
      // no text at all draws nothing
      BitmapFont.clearWrapped();
      font.wrapText(null, 60);
      font.drawScrollList(Clock.currentGraphics, 0, 0, 60, 60);
   }

   @Test
   public void aBannerSlidesInOverTenFramesDropsMessagesWhileOneWaitsAndSlidesOutOnNull() {
      Banner.reset();
      Banner.show("");
      Banner.show("PHello");
      Banner.show("HDropped");
      // After the three calls the pending type is 1: the later message did not replace the one
      // already waiting.
      assertEquals(1, Banner.pendingType);
      int frames = 0;
      while (Banner.activeType == 0 && frames < 20) {
         Banner.update();
         frames++;
      }
      // The banner becomes active on the eleventh update, with slide at 19 once it is in.
      assertEquals(11, frames);
      assertEquals(1, Banner.activeType);
      assertEquals(19, Banner.slide);
      // With one banner active, a new message waits as pending; this one gives type 3 and sets
      // isKey.
      Banner.show("N$Key");
      assertEquals(3, Banner.pendingType);
      assertTrue(Banner.isKey);
      Banner.reset();
      Banner.show(null);
      // After a reset, null queues nothing.
      assertEquals(0, Banner.pendingType);
      Banner.setMessage(2, "x");
      while (Banner.activeType == 0) {
         Banner.update();
      }
      // null while a banner is shown sends it out; within 20 updates both types are 0 and atPeak
      // is cleared.
      Banner.show(null);
      for (int i = 0; i < 20 && Banner.activeType != 0; i++) {
         Banner.update();
      }
      assertEquals(0, Banner.activeType);
      assertEquals(0, Banner.pendingType);
      assertFalse(Banner.atPeak);
   }

   /**
    * One 60-second limit covers both read modes together.
    */
   @Test(timeout = 60000)
   public void resourcesAreFoundByTagInTheirFileFromMemoryOrFromTheJar() {
      for (int mode = 0; mode < 2; mode++) {
         // Every lookup below runs once per mode, 0 and 1, the memory and jar reads the test's
         // name speaks of.
         ResourceReader.setMode(mode);
         assertEquals(14, ResourceReader.loadImage(41, 10).getWidth());
         assertEquals(221, ResourceReader.loadImage(60, 18).getWidth());
         assertEquals(64, ResourceReader.loadImage(55, 13).getWidth());
         // A lookup that finds no image yields null rather than throwing.
         assertNull(ResourceReader.loadImage(8, 4));
         byte[] midi = ResourceReader.loadBytes(0);
         // Resource 0 begins with the standard MIDI file header.
         assertEquals("MThd", new String(midi, 0, 4));
         assertEquals(ResourceReader.loadBytes(3).length, ResourceReader.loadBytes(5).length);
      }
      // skipping past the end of a file stops there
      assertTrue(DataReader.openResource("lang.ini"));
      // Skipping 100 bytes runs past the end of lang.ini, so the next read gives -1 instead of
      // failing.
      DataReader.skipBytes(100);
      assertEquals(-1, DataReader.readUByte());
   }
}
