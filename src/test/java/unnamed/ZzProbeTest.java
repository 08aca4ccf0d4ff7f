package unnamed;
import org.junit.Test;
public class ZzProbeTest {
  @Test public void probe() throws Exception {
    long t=System.currentTimeMillis();
    Device.start();
    System.out.println("started in "+(System.currentTimeMillis()-t)+" gc="+GridController.instance+" cur="+Device.describe(Device.current()));
    Thread.sleep(3000);
    GridController g=GridController.instance;
    System.out.println("cur="+Device.describe(Device.current())+" servlet="+g.servletUrl+" tile="+GridController.getSetting("TILE_MAP_SERVER")+" user="+g.locationSettings.username + " chatMgr="+g.chatManager+" menu="+g.menuBuilder+" main="+g.mainScreen);
  }
}
