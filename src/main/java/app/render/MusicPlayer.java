package app.render;

/**
 * Plays a looping list of 16-bit entries. An entry with bit 15 set is a pause. Any other entry is
 * a track change: bits 9-12 pick a base column (0-15) and bits 0-8 are a row mask.
 */
public final class MusicPlayer {
   public static short noteIndex;
   public static short[] notes = null;
   private static long nextNoteTime;
   public static boolean useGameClock = true;
   public static short[] trackTableB;
   public static short[] trackTableC;
   public static short[] defaultNotes;

   /**
    * An empty sequence falls back to defaultNotes. The clock chosen here also sets how later
    * entries act: game clock toggles mute flags, system clock copies cells in.
    */
   public static void start(short[] sequence, boolean gameClock) {
      if(sequence.length < 1) {
         sequence = defaultNotes;
      }

      notes = sequence;
      noteIndex = 0;
      if(gameClock) {
         nextNoteTime = Clock.elapsedTime();
      } else {
         nextNoteTime = System.currentTimeMillis();
      }

      useGameClock = gameClock;
   }

   public static void playNext() {
      long currentTime = useGameClock ? Clock.elapsedTime() : System.currentTimeMillis();
      // Handles at most one entry per call. Only pause entries push nextNoteTime forward, so a run
      // of track entries is consumed one per call with no wait.
      if(currentTime >= nextNoteTime) {
         // An entry with the high bit set is a pause of (value & 0x7fff) * 10 ms
         if(((notes[noteIndex] & 0x8000) >> 15) != 0) {
            // For example, entry 0x8032 gives 50 * 10 = 500 ms until the next entry.
            nextNoteTime = currentTime + (long)((notes[noteIndex] & 32767) * 10);
         } else if(useGameClock) {
            setTrackMuted(notes[noteIndex]);
         } else {
            setTrackOn(notes[noteIndex]);
         }

         ++noteIndex;
         // Wraps to 0, so the sequence repeats until start is called again.
         if(noteIndex >= notes.length) {
            noteIndex = 0;
         }

      }
   }

   private static final void setTrackOn(short noteValue) {
      int firstScratch = 0;
      int secondScratch = 0;
      // For example, entry 0x0605 gives base 3 and mask bits 0 and 2, so the indices are 3 and 3 +
      // 2 * 11 = 25.
      int trackBase = (noteValue >> 9) & 15;

      for(int bit = 0; bit <  14; ++bit) {
         boolean isOn = ((noteValue & 511) >> bit & 1) == 1;
         if(isOn) {
            int index = trackBase + bit * 11;

            // Copies target cells down the column and stops at the first row whose target cell is
            // 0.
            for(int row = 0; row < Curves.targetGrid.length && Curves.targetGrid[row][index] != 0; ++row) {
               Curves.grid[row][index] = Curves.targetGrid[row][index];
               Curves.dirtyColumns[trackBase] = true;
            }
         }
      }

   }

   /**
    * Only touches non-empty cells in rows 0-3, so empty cells are never filled. Bit 64 is set for
    * masked rows and cleared for the others.
    */
   private static final void setTrackMuted(short noteValue) {
      int firstScratch = 0;
      int secondScratch = 0;
      int trackBase = (noteValue >> 9) & 15;

      for(int rowInTrack = 0; rowInTrack < 14; ++rowInTrack) {
         int index = trackBase + rowInTrack * 11;
         boolean isMuted = ((noteValue & 511) >> rowInTrack & 1) == 1;

         for(int row = 0; row < 4; ++row) {
            if(Curves.grid[row][index] != 0) {
               if(isMuted) {
                  Curves.grid[row][index] |= 64;
               } else {
                  // -65 is ~64, so every other bit of the cell is kept.
                  Curves.grid[row][index] &=  -65;
               }

               Curves.dirtyColumns[trackBase] = true;
            }
         }
      }

   }

   static {
      defaultNotes = new short[]{(short)511, (short)1023, (short)0, (short)1535, (short)512, (short)2047, (short)1024, (short)2559, (short)1536, (short)3071, (short)2048, (short)3583, (short)2560, (short)4095, (short)3072, (short)4607, (short)3584, (short)5119, (short)4096, (short)5631, (short)4608, (short)5120, (short)-32318};
      short[] sequenceB = new short[]{(short)56, (short)5176, (short)-32738, (short)4112, (short)4096, (short)3600, (short)3584, (short)3088, (short)3072, (short)2576, (short)2560, (short)2064, (short)2048, (short)28, (short)1552, (short)1536, (short)1040, (short)1024, (short)528, (short)512, (short)1056, (short)1024, (short)1600, (short)56, (short)1536, (short)2176, (short)5232, (short)2048, (short)2816, (short)2560, (short)3200, (short)5344, (short)3072, (short)3648, (short)3584, (short)4128, (short)5232, (short)4096, (short)4624, (short)4608, (short)5240, (short)5176, (short)-32738, (short)0, (short)5120};
      short[] sequenceExtra = new short[]{4624, 2576, 528, -32618, 238, 596, 254, 766, 1148, 1262, 1604, 124, 1278, 1774, 2116, 0, 636, 1790, 2302, 2684, 512, 1148, 2798, 3140, 1024, 1660, 2814, 3326, 3708, 1536, 2172, 3822, 4164, 2048, 2684, 3838, 4334, 4692, 2560, 3196, 4350, 4862, 5244, 3072, 3708, 5374, 3584, 4220, 4096, 4732, 4608, 5244, 5120, -32368};
      short[] sequenceC = new short[]{(short)518, (short)1030, (short)2182, (short)2758, (short)3206, (short)4102, (short)4614, (short)2726, (short)2710, (short)2702, (short)2178, (short)2688, (short)3210, (short)2048, (short)3200, (short)3728, (short)2560, (short)3712, (short)4262, (short)3072, (short)4230, (short)4806, (short)3584, (short)4774, (short)5248, (short)4758, (short)4750, (short)4226, (short)4738, (short)5256, (short)4224, (short)4752, (short)5248, (short)4256, (short)4736, (short)3776, (short)4224, (short)5120, (short)3136, (short)3712, (short)2592, (short)3200, (short)4608, (short)2064, (short)2560, (short)1544, (short)2048, (short)514, (short)1026, (short)512, (short)1024, (short)1536, (short)2064, (short)2048, (short)2720, (short)4096, (short)2688, (short)3264, (short)3200, (short)2176, (short)3584, (short)2048, (short)2560, (short)3072, (short)-32568};
   }
}
