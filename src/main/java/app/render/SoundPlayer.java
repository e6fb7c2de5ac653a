/*
 * Keeps a growable set of media players in parallel arrays indexed by slot, and loads, starts and
 * stops them by slot number. Sounds are loaded from bytes or resources into the first free slot
 * with the shared volume and mute applied, and the one listener instance set by the constructor
 * reacts to end of media and to the device being lost or returned. Results come back as ints: 1
 * done, 0 no player, -2 failure, -3 sound disabled. tick, called from the repaint timer, only runs
 * the countdown.
 */
package app.render;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   private static VolumeControl volumeControl;
   /**
    * players, states, looping, mediaTimes and startTimes all have slotCount entries and share one
    * index per sound; initSlots and growSlots keep their lengths equal.
    */
   private static Player[] players = null;
   private static int slotCount = 0;
   /**
    * Set to 1 when playSound asks for playback and to 0 after a stop or a non-looping end;
    * getSoundState also checks for 3.
    */
   private static int[] states;
   private static boolean[] looping;
   private static long[] mediaTimes;
   private static long[] startTimes;
   private static boolean enabled = true;
   /**
    * Drops by one per tick while active; once it reaches 0, the next tick clears the active flag.
    */
   private static long countdown = 0L;
   private static boolean countdownActive = false;
   private static boolean muted = false;
   /**
    * Applied to each player as it loads; VolumeControl levels run from 0 to 100.
    */
   public static int volume = 50;
   private static SoundPlayer instance;

   /**
    * Must run before any load, because loadSound registers this instance as each player's
    * listener.
    */
   public SoundPlayer() {
      instance = this;
      new String("no error");
   }

   private static void updateCountdown() {
      if (countdownActive && countdown <= 0L) {
         countdown = 0L;
         countdownActive = false;
      } else {
         if (countdownActive) {
            --countdown;
         }

      }
   }

   public static void tick() {
      updateCountdown();
   }

   /**
    * Finds the reporting player's slot by scanning; the last match wins, and with no match the
    * index stays 0.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      int index = 0;

      for(int slot = 0; slot < players.length; ++slot) {
         if (players[slot] == player) {
            index = slot;
         }
      }

      try {
         // A looping sound is left alone at end of media; a one-shot sound goes back to state 0.
         if (event.equals("endOfMedia") && player.getState() != Player.CLOSED) {
            if (looping[index]) {
               return;
            }

            states[index] = 0;
            return;
         }

         // The position is saved and the player stopped when the audio device is taken away.
         if (event.equals("deviceUnavailable") && player.getState() != Player.CLOSED) {
            mediaTimes[index] = player.getMediaTime();
            player.stop();
            return;
         }

         // Playback restarts only for slots still marked 1, with the loop count set again: -1
         // loops forever, 1 plays once.
         if (event.equals("deviceAvailable") && player.getState() != Player.CLOSED && states[index] == 1) {
            if (looping[index]) {
               player.setLoopCount(-1);
            } else {
               player.setLoopCount(1);
            }

            player.start();
            return;
         }
      } catch (Exception e) {
         new StringBuffer().append("MADMedia::playerUpdate: ").append(e.getMessage()).toString();
      }

   }

   /**
    * Allocates the arrays once, with empty players, state 0 and start time -1, and returns 1; any
    * later call returns 0.
    */
   public static int initSlots(int count) {
      if (slotCount != 0) {
         return 0;
      } else {
         slotCount = count;
         if (players != null && players.length > 0) {
            return 0;
         } else {
            players = new Player[slotCount];

            int slot;
            for(slot = 0; slot < slotCount; ++slot) {
               players[slot] = null;
            }

            states = new int[slotCount];

            for(slot = 0; slot < slotCount; ++slot) {
               states[slot] = 0;
            }

            looping = new boolean[slotCount];

            for(slot = 0; slot < slotCount; ++slot) {
               looping[slot] = false;
            }

            mediaTimes = new long[slotCount];

            for(slot = 0; slot < slotCount; ++slot) {
               mediaTimes[slot] = 0L;
            }

            startTimes = new long[slotCount];

            for(slot = 0; slot < slotCount; ++slot) {
               startTimes[slot] = -1L;
            }

            return 1;
         }
      }
   }

   /**
    * Copies every array into one a slot longer and leaves the new last slot empty; with no slots
    * yet, it allocates a single one.
    */
   private static void growSlots() {
      if (slotCount == 0) {
         initSlots(1);
      } else {
         ++slotCount;
         boolean[] newLooping = new boolean[slotCount];
         long[] newMediaTimes = new long[slotCount];
         long[] newStartTimes = new long[slotCount];
         int[] newStates = new int[slotCount];
         Player[] newPlayers = new Player[slotCount];

         int slot;
         for(slot = 0; slot < slotCount - 1; ++slot) {
            newPlayers[slot] = players[slot];
            newStates[slot] = states[slot];
            newLooping[slot] = looping[slot];
            newMediaTimes[slot] = mediaTimes[slot];
            newStartTimes[slot] = startTimes[slot];
         }

         newPlayers[slot] = null;
         newLooping[slot] = false;
         newMediaTimes[slot] = 0L;
         newStartTimes[slot] = -1L;
         newStates[slot] = 0;
         players = null;
         states = null;
         looping = null;
         mediaTimes = null;
         startTimes = null;
         players = newPlayers;
         looping = newLooping;
         mediaTimes = newMediaTimes;
         startTimes = newStartTimes;
         states = newStates;
      }
   }

   /**
    * Takes the first empty slot and grows by one when every slot is taken, so an occupied slot is
    * not overwritten.
    */
   private static int loadSound(byte[] data, String contentType) {
      int slot;
      for(slot = 0; slot < slotCount && players[slot] != null; ++slot) {
      }

      if (slot == slotCount) {
         growSlots();
      }

      try {
         players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
         players[slot].realize();
         // If the player offers no volume control, setLevel throws and the load fails with -2;
         // otherwise volumeControl refers to the player loaded most recently.
         volumeControl = (VolumeControl)players[slot].getControl("VolumeControl");
         volumeControl.setLevel(volume);
         volumeControl.setMute(muted);
         players[slot].addPlayerListener(instance);
         return slot;
      } catch (Exception e) {
         new StringBuffer().append("MADMedia::loadSound -- ").append(e.toString()).append(": ")
               .append(e.getMessage()).toString();
         // The failed slot is closed and emptied so a later load can reuse it.
         if (players[slot] != null) {
            players[slot].close();
         }
         players[slot] = null;
         return -2;
      }
   }

   /**
    * Reads the resource bytes and hands them to loadSound, which chooses the slot itself.
    */
   private static int loadResourceSound(int resourceId, String contentType) {
      int slot;
      for(slot = 0; slot < slotCount && players[slot] != null; ++slot) {
      }

      if (slot == slotCount) {
         growSlots();
      }

      byte[] data = ResourceReader.loadBytes(resourceId);
      return loadSound(data, contentType);
   }

   public static int loadMidi(int resourceId) {
      return loadResourceSound(resourceId, "audio/midi");
   }

   /**
    * Sets the loop flag, records the start time, marks state 1 and starts the player; returns 1, 0
    * for an empty slot, -3 when disabled, or -2 if starting fails twice.
    */
   public static int playSound(int index, boolean loop) {
      if (!enabled) {
         return -3;
      } else {
         looping[index] = loop;

         try {
            if (players != null && players[index] != null) {
               startTimes[index] = System.currentTimeMillis();
               mediaTimes[index] = 0L;
               states[index] = 1;
               // Loop count is set only when the player is neither started nor closed.
               if (players[index].getState() != Player.STARTED && players[index].getState() != Player.CLOSED) {
                  if (loop) {
                     players[index].setLoopCount(-1);
                  } else {
                     players[index].setLoopCount(1);
                  }
               }

               players[index].start();
               return 1;
            } else {
               return 0;
            }
         } catch (Exception e) {
            new StringBuffer().append("MADMedia::playLoadedSound (").append(index).append(") -- ")
                  .append(e.toString()).append(": ").append(e.getMessage()).toString();

            // free the other players and try once more
            try {
               // Deallocating the other players releases their device resources before the second
               // start attempt.
               for(int slot = 0; slot < slotCount; ++slot) {
                  if (slot != index && players[slot] != null) {
                     players[slot].deallocate();
                  }
               }

               players[index].start();
               return 1;
            } catch (Exception retryError) {
               return -2;
            }
         }
      }
   }

   /**
    * Clears the start time and state, stops the player and rewinds it to 0; return codes match
    * playSound's.
    */
   public static int stopSound(int index) {
      if (!enabled) {
         return -3;
      } else {
         try {
            if (players != null && players[index] != null) {
               startTimes[index] = -1L;
               mediaTimes[index] = 0L;
               states[index] = 0;
               players[index].stop();
               // A stopped player is rewound to 0 unless it is still only unrealized.
               if (players[index].getState() != Player.UNREALIZED) {
                  players[index].setMediaTime(mediaTimes[index]);
               }

               return 1;
            } else {
               return 0;
            }
         } catch (Exception e) {
            new StringBuffer().append("MADMedia::stopLoadedSound (").append(index).append(") -- ")
                  .append(e.toString()).append(": ").append(e.getMessage()).toString();
            return -2;
         }
      }
   }

   /**
    * Maps a slot to a status: 5 for no such slot or player, 1 when started (3 if its state is 3),
    * 4 when closed, 0 for any other player state.
    */
   public static int getSoundState(int index) {
      if (index >= slotCount) {
         return 5;
      } else if (players[index] == null) {
         return 5;
      } else if (players[index].getState() == Player.STARTED) {
         return states[index] != 3 ? 1 : 3;
      } else {
         return players[index].getState() == Player.CLOSED ? 4 : 0;
      }
   }
}
