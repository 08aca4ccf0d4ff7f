/*
 * Tests once whether the device's record store can be written by creating a scratch store, adding
 * a record and removing both. The answer is cached in static flags for later calls.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreProbe {
   private static boolean storeWritable;
   private static boolean probeDone;

   static {
      String[] deviceModels = new String[]{"SonyEricsson", Integer.toString(11), "NokiaN70", Integer.toString(31), "Nokia6", Integer.toString(33), "j2me", Integer.toString(51), "RIM Wireless Handheld", Integer.toString(71), "JBED-FASTDAC", Integer.toString(91), "Nokia9300", Integer.toString(121), "Nokia9500", Integer.toString(122), "NokiaE90", Integer.toString(123), "Nokia", Integer.toString(32)};
      storeWritable = false;
      probeDone = false;
   }

   public static boolean isRecordStoreAvailable() {
      if (!probeDone) {
         String testStoreName = "TestRecordStore";
         RecordStore testRs = null;
         int recordId = 0;
         // the probe is cleaned up whatever its outcome
         boolean cleanUp = true;

         try {
            testRs = RecordStore.openRecordStore(testStoreName, true, 1, true);
            // Writes only the first byte of the array; any successful add shows that storage
            // works.
            recordId = testRs.addRecord(new byte[]{1, 2}, 0, 1);
            storeWritable = true;
         } catch (RecordStoreFullException e) {
            storeWritable = true;
         } catch (Exception e) {
            storeWritable = false;
            cleanUp = false;
         } finally {
            try {
               if (testRs != null) {
                  // Record IDs start at 1, so 0 means no record was added.
                  if (recordId != 0) {
                     testRs.deleteRecord(recordId);
                  }
                  testRs.closeRecordStore();
                  RecordStore.deleteRecordStore(testStoreName);
               }
            } catch (Exception e) {
            }

         }

         probeDone = true;
      }

      return storeWritable;
   }
}
