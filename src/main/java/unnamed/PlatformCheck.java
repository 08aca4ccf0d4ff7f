/*
 * Reports the device platform property and tests once whether the record store can be used.
 * canUseRecordStore creates a throwaway store, adds a one-byte record, then deletes the record and
 * store. The answer is cached in static fields, so later calls do no I/O.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

// check platform and storage capabilities
public final class PlatformCheck
{
  private static boolean storeAvailable = false;
  private static boolean storeChecked = false;
  

  public static String getPlatform()
  {
    return System.getProperty("microedition.platform");
  }
  

  public static boolean canUseRecordStore()
  {
    if (!storeChecked) {
      String testStoreName = "TestRecordStore";
      RecordStore rs = null;
      int recordId = 0;
      
      try
      {
        rs = RecordStore.openRecordStore(testStoreName, true, 1, true);
        
        byte[] buf = new byte[2];
        
        buf[0] = 1;
        buf[1] = 2;
        
        recordId = rs.addRecord(buf, 0, 1);
        
        storeAvailable = true;
      }
      catch (RecordStoreFullException localRecordStoreFullException) {
        // A full store still proves the API works, so it counts as available.
        storeAvailable = true;

      }
      catch (Exception e) {
        storeAvailable = false;
      }
      finally {
        try {
          if (rs != null) {
            // Record IDs begin at 1, so 0 means addRecord never succeeded and there is no record
            // to remove.
            if (recordId != 0) {
              rs.deleteRecord(recordId);
            }
            rs.closeRecordStore();

            RecordStore.deleteRecordStore(testStoreName);
          }
        }
        catch (Exception localException2) {}
      }
      
      storeChecked = true;
    }
    
    return storeAvailable;
  }
  
  static
  {
    String[] platforms = { "SonyEricsson", Integer.toString(11), "NokiaN70", Integer.toString(31), "Nokia6", Integer.toString(33), "j2me", Integer.toString(51), "RIM Wireless Handheld", Integer.toString(71), "JBED-FASTDAC", Integer.toString(91), "Nokia9300", Integer.toString(121), "Nokia9500", Integer.toString(122), "NokiaE90", Integer.toString(123), "Nokia", Integer.toString(32) };
  }
}
