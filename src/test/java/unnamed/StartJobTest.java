package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1, J7, J14: launch, settings load, log in from the landing page, the home screen shows the user's data. */
public class StartJobTest {

	@Test
	public void launchLogInAndSeeTheHomeScreen() throws Exception {
		HomeScreen home = Device.login("0820000001", "secret1");
		GridController app = GridController.instance;
		assertEquals("settings answer applied", "localhost", GridController.getSetting("XMPP_HOST"));
		assertEquals("number normalised", "27820000001", app.locationSettings.username);
		assertTrue(home.statusText.text, home.statusText.text.equals(gridserver.Db.user("27820000001").status));
		assertTrue(home.addressText.text, home.addressText.text.startsWith("Ann"));
		assertTrue(Device.server != null && GridController.sessionId.equals(gridserver.Db.user("27820000001").sid));
	}
}
