/*
 * Steps through a looping sequence of 16-bit entries that change Curves cells over time. start
 * picks the sequence and the clock, then playNext, called repeatedly, handles at most one entry
 * per call: a pause entry delays the next one, and any other entry either copies cells from
 * Curves.targetGrid (system clock) or sets or clears bit 64 on occupied cells (game clock).
 * defaultNotes is set in the static block.
 */
package app.render;

public final class MusicPlayer {
   public static short noteIndex;
   public static short[] notes = null;
   private static long nextNoteTime;
   public static boolean useGameClock = true;
   public static short[] levelPattern;
   public static short[] appearPattern;
   public static short[] defaultNotes;

   public static void start(short[] sequence, boolean gameClock) {
      // An empty sequence falls back to defaultNotes; a null one throws on .length.
      if(sequence.length < 1) {
         sequence = defaultNotes;
      }

      notes = sequence;
      noteIndex = 0;
      if(gameClock) {
         // nextNoteTime is set to now, so the first entry is handled on the next playNext call.
         nextNoteTime = Clock.elapsedTime();
      } else {
         nextNoteTime = System.currentTimeMillis();
      }

      useGameClock = gameClock;
   }

   public static void playNext() {
      long currentTime = useGameClock ? Clock.elapsedTime() : System.currentTimeMillis();
      // Non-pause entries leave nextNoteTime alone, so a run of them is handled one per call with
      // no wait between them.
      if(currentTime >= nextNoteTime) {
         // An entry with the high bit set is a pause of (value & 0x7fff) * 10 ms
         if(((notes[noteIndex] & 0x8000) >> 15) != 0) {
            // The short is sign-extended before masking, so the bit 15 test still works; an entry
            // of 0x8000 | 50 waits 500 ms.
            nextNoteTime = currentTime + (notes[noteIndex] & 32767) * 10;
         } else if(useGameClock) {
            setTrackMuted(notes[noteIndex]);
         } else {
            setTrackOn(notes[noteIndex]);
         }

         ++noteIndex;
         if(noteIndex >= notes.length) {
            noteIndex = 0;
         }

      }
   }

   private static final void setTrackOn(short noteValue) {
      // Bits 9 to 12 give the column and the low nine bits the rows: 0x0205 gives column 1 with
      // rows 0 and 2, which are cells 1 and 23.
      int trackBase = (noteValue >> 9) & 15;

      for(int bit = 0; bit <  14; ++bit) {
         boolean isOn = ((noteValue & 511) >> bit & 1) == 1;
         if(isOn) {
            int index = trackBase + bit * 11;

            // Copies layer by layer from layer 0 and stops at the first layer whose target cell is
            // 0, so layers above a gap are not copied.
            for(int row = 0; row < Curves.targetGrid.length && Curves.targetGrid[row][index] != 0; ++row) {
               Curves.grid[row][index] = Curves.targetGrid[row][index];
               Curves.dirtyColumns[trackBase] = true;
            }
         }
      }

   }

   private static final void setTrackMuted(short noteValue) {
      int trackBase = (noteValue >> 9) & 15;

      for(int rowInTrack = 0; rowInTrack < 14; ++rowInTrack) {
         int index = trackBase + rowInTrack * 11;
         boolean isMuted = ((noteValue & 511) >> rowInTrack & 1) == 1;

         // Only the first four layers and only occupied cells change; -65 has every bit but 64
         // set, so the else branch clears bit 64.
         for(int row = 0; row < 4; ++row) {
            if(Curves.grid[row][index] != 0) {
               if(isMuted) {
                  Curves.grid[row][index] |= 64;
               } else {
                  Curves.grid[row][index] &=  -65;
               }

               Curves.dirtyColumns[trackBase] = true;
            }
         }
      }

   }

   static {
      defaultNotes = new short[]{511, 1023, 0, 1535, 512, 2047, 1024, 2559, 1536, 3071, 2048, 3583, 2560, 4095, 3072, 4607, 3584, 5119, 4096, 5631, 4608, 5120, -32318};
      short[] sequenceB = new short[]{56, 5176, -32738, 4112, 4096, 3600, 3584, 3088, 3072, 2576, 2560, 2064, 2048, 28, 1552, 1536, 1040, 1024, 528, 512, 1056, 1024, 1600, 56, 1536, 2176, 5232, 2048, 2816, 2560, 3200, 5344, 3072, 3648, 3584, 4128, 5232, 4096, 4624, 4608, 5240, 5176, -32738, 0, 5120};
      short[] sequenceExtra = new short[]{4624, 2576, 528, -32618, 238, 596, 254, 766, 1148, 1262, 1604, 124, 1278, 1774, 2116, 0, 636, 1790, 2302, 2684, 512, 1148, 2798, 3140, 1024, 1660, 2814, 3326, 3708, 1536, 2172, 3822, 4164, 2048, 2684, 3838, 4334, 4692, 2560, 3196, 4350, 4862, 5244, 3072, 3708, 5374, 3584, 4220, 4096, 4732, 4608, 5244, 5120, -32368};
      short[] sequenceC = new short[]{518, 1030, 2182, 2758, 3206, 4102, 4614, 2726, 2710, 2702, 2178, 2688, 3210, 2048, 3200, 3728, 2560, 3712, 4262, 3072, 4230, 4806, 3584, 4774, 5248, 4758, 4750, 4226, 4738, 5256, 4224, 4752, 5248, 4256, 4736, 3776, 4224, 5120, 3136, 3712, 2592, 3200, 4608, 2064, 2560, 1544, 2048, 514, 1026, 512, 1024, 1536, 2064, 2048, 2720, 4096, 2688, 3264, 3200, 2176, 3584, 2048, 2560, 3072, -32568};
   }
}
