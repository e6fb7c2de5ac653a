/*
 * Reads big-endian numbers either from a resource stream opened by openResource or, when inMemory
 * is set, from data[currentRecord] starting at position, which every in-memory read advances.
 * Stream failures make each reader return -1, which readUShort and readUByte can't otherwise
 * produce, but which readShort, readByte and readInt also return for a stored -1. close drops the
 * stream so a later openResource can replace it.
 */
package app.render;

import java.io.DataInputStream;
import java.io.InputStream;

public final class DataReader {
   public static boolean inMemory = false;
   public static byte[][] data = null;
   public static DataInputStream stream = null;
   public static int currentRecord = -1;
   public static int position = 0;

   public static boolean openResource(String fileName) {
      if(fileName == null) {
         return false;
      }

      try {
         InputStream input = null;
         // The lookup goes through the String argument's class, and the leading slash resolves the
         // name from the classpath root; a missing resource returns false before stream is
         // replaced.
         if((input = fileName.getClass().getResourceAsStream("/" + fileName)) == null) {
            return false;
         }

         stream = new DataInputStream(input);
      } catch (Exception e) {
         Clock.log(new StringBuffer().append("PMFile.openFile(): Error! File ").append(fileName).append(" not found in jar.").toString());
         e.printStackTrace();

         // Stall here until the thread is interrupted
         try {
            while(true) {
               Thread.sleep(100L);
            }
         } catch (Exception interrupted) {
            ;
         }
      }

      return true;
   }

   public static void skipBytes(int nBytes) {
      if(inMemory) {
         position += nBytes;
      } else {
         try {
            // skip may skip fewer bytes than asked, so it is repeated until the count is used up
            // or the stream ends, where skip returns 0.
            long skipped = 1L;
            while(nBytes > 0 && skipped > 0L) {
               skipped = stream.skip(nBytes);
               nBytes = (int)(nBytes - skipped);
            }

         } catch (Exception e) {
            ;
         }
      }
   }

   /** Skips one two-byte value. */
   public static void skip() {
      skipBytes(2);
   }

   public static int readUShort() {
      if(inMemory) {
         // High byte first: bytes 0x12 and 0x34 give 0x1234, which is 4660.
         int value = (data[currentRecord][position] & 255) << 8 | data[currentRecord][position + 1] & 255;
         position += 2;
         return value;
      } else {
         try {
            return stream.readUnsignedShort();
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static short readShort() {
      if(inMemory) {
         // The high byte is not masked, so its sign carries through: bytes 0xFF and 0xFE give -2
         // here, where readUShort gives 65534.
         short value = (short)(data[currentRecord][position] << 8 | data[currentRecord][position + 1] & 255);
         position += 2;
         return value;
      } else {
         try {
            return stream.readShort();
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static int readUByte() {
      if(inMemory) {
         int value = data[currentRecord][position] & 255;
         ++position;
         return value;
      } else {
         try {
            return stream.readUnsignedByte();
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static byte readByte() {
      if(inMemory) {
         byte value = data[currentRecord][position];
         ++position;
         return value;
      } else {
         try {
            return stream.readByte();
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static int readInt() {
      if(inMemory) {
         // Four bytes, most significant first, so 0x00 0x00 0x01 0x00 gives 256.
         int value = (data[currentRecord][position] & 255) << 24 | (data[currentRecord][position + 1] & 255) << 16 | (data[currentRecord][position + 2] & 255) << 8 | data[currentRecord][position + 3] & 255;
         position += 4;
         return value;
      } else {
         try {
            return stream.readInt();
         } catch (Exception e) {
            return -1;
         }
      }
   }

   /**
    * Calling this with no open stream does no harm, because the failure is caught and stream is
    * set to null either way.
    */
   public static void close() {
      try {
         stream.close();
      } catch (Exception e) {
         ;
      }

      stream = null;
   }
}
