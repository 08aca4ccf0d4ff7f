/*
 * Answers whether the device's record store (RMS) works by writing to a throwaway store and then
 * deleting it. The answer is cached in two static flags, so the probe runs at most once per run.
 * getPlatform reads the standard microedition.platform system property. PROFILES alternates a
 * platform-name string with a number converted to text.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class DeviceCapabilities
{
  /**
   * recordStoreChecked holds the answer, and recordStoreResult records that the probe has run.
   */
  private static boolean recordStoreChecked = false;
  private static boolean recordStoreResult = false;
  private static final String PROFILES[] = {
    "SonyEricsson", Integer.toString(11), "NokiaN70", Integer.toString(31), "Nokia6", Integer.toString(33), "j2me", Integer.toString(51), "RIM Wireless Handheld", Integer.toString(71), "JBED-FASTDAC", Integer.toString(91), 
    "Nokia9300", Integer.toString(121), "Nokia9500", Integer.toString(122), "NokiaE90", Integer.toString(123), "Nokia", Integer.toString(32)
  };

  public static String getPlatform()
  {
    return System.getProperty("microedition.platform");
  }

  public static boolean hasRecordStore()
  {
    if (!recordStoreResult) {
      final String recordStoreName = "TestRecordStore";
      RecordStore rs = null;
      int id = 0;
      try
      {
        // The arguments create the store if missing, set AUTHMODE_ANY (1) and make it writable.
        rs = RecordStore.openRecordStore(recordStoreName, true, 1, true);
        // Only the first byte of the two-element array is written (offset 0, length 1).
        id = rs.addRecord(new byte[] {
          1, 2
        }, 0, 1);
        recordStoreChecked = true;
      }
      catch (RecordStoreFullException ex) {
        // A full store still proves that RMS exists, so this counts as available.
        recordStoreChecked = true;
      }
      catch (Exception ex) {
        // Any other failure, such as no RMS support, counts as unavailable.
        recordStoreChecked = false;
      }
      finally {
        // Cleanup failures are ignored. When addRecord did not run, id is still 0, and
        // no record is deleted.
        try {
          if (rs != null) {
            if (id != 0) {
              rs.deleteRecord(id);
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
          }
        } catch (Exception ex) {
        }
      }
      // Set even after a failure, so later calls return the cached answer without probing again.
      recordStoreResult = true;
    }
    return recordStoreChecked;
  }
}
