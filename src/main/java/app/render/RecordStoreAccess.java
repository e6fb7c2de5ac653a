/*
 * Keeps one byte array per named record store, in record 1, through the MIDP RecordStore API.
 * createRecord must succeed before saveRecord or loadRecord do anything, because both first call
 * recordExists, which treats a missing store and an empty one alike. Each method opens and closes
 * the store itself, so no handle is held between calls.
 */
package app.render;

import javax.microedition.rms.RecordStore;

public final class RecordStoreAccess {
   public static int createRecord(String recordName, int size) {
      // Returns -1 for size 0 or a failed create, 0 when the store already has records, and 1
      // after adding a zero-filled record of the given size.
      if(size == 0) {
         return -1;
      } else if(recordExists(recordName)) {
         return 0;
      } else {
         byte[] dummy = new byte[size];

         try {
            RecordStore store;
            (store = RecordStore.openRecordStore(recordName, true)).addRecord(dummy, 0, size);
            store.closeRecordStore();
            return 1;
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static boolean recordExists(String recordName) {
      boolean exists = true;

      try {
         RecordStore store;
         // Opening with create set to false throws for a missing store, which the catch turns into
         // false.
         if((store = RecordStore.openRecordStore(recordName, false)).getNumRecords() == 0) {
            exists = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         return false;
      }

      return exists;
   }

   public static boolean saveRecord(String recordName, byte[] data) {
      if(!recordExists(recordName)) {
         return false;
      } else {
         RecordStore store = null;
         // setRecord replaces the whole record, so its length becomes data.length rather than the
         // size given to createRecord.
         try {
            (store = RecordStore.openRecordStore(recordName, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
         } catch (Exception e) {
            // A failed write still closes the store it opened.
            try {
               store.closeRecordStore();
            } catch (Exception closed) {
            }
            return false;
         }
      }
   }

   public static byte[] loadRecord(String recordName) {
      if(!recordExists(recordName)) {
         return null;
      } else {
         try {
            RecordStore store;
            byte[] data = (store = RecordStore.openRecordStore(recordName, false)).getRecord(1);
            store.closeRecordStore();
            return data;
         } catch (Exception e) {
            return null;
         }
      }
   }
}
