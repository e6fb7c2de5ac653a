package app.render;

/**
 * Sound channels on top of SoundPlayer. Channel n plays the MIDI entry n of /res/data.res: 0 the
 * title loop, 1 a lost ball, 2 the level start, 3 the last ball lost, 6 a finished level. None
 * plays while GameCanvas.musicMuted is set.
 */
public final class SoundManager {
   /**
    * Set while the title loop (channel 0) is playing in the game, so it is started only once;
    * stopAllChannels clears it.
    */
   public static boolean isActive;
   /**
    * Holds the SoundPlayer slot for each channel, or -1 while that channel is not loaded.
    * resetChannels must run before any play or stop.
    */
   private static int[] slots;

   /**
    * Forgets the loaded channels; each is loaded into a SoundPlayer slot when first played.
    */
   public static void resetChannels() {
      SoundPlayer.initSlots(7);
      slots = new int[7];
      for (int channel = 0; channel < slots.length; channel++) {
         slots[channel] = -1;
      }
   }

   /**
    * Loops -1 plays the channel endlessly, any other value once.
    */
   public static void playChannel(int channel, int loops) {
      if (GameCanvas.musicMuted) {
         return;
      }
      // A channel is loaded only on its first play, and never while muted, because the check above
      // returns first.
      if (slots[channel] < 0) {
         slots[channel] = SoundPlayer.loadMidi(channel);
      }
      // A channel that could not be loaded stays silent; it is tried again when next played.
      if (slots[channel] >= 0) {
         SoundPlayer.playSound(slots[channel], loops == -1);
      }
   }

   public static void stopAllChannels() {
      isActive = false;
      for (int channel = 0; channel < slots.length; channel++) {
         if (slots[channel] >= 0) {
            SoundPlayer.stopSound(slots[channel]);
         }
      }
   }
}
