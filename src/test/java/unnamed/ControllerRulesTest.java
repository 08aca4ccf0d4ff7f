/*
 * Checks two controller rules on the running emulated device: which phone numbers MenuController
 * accepts and how it normalises them, and how a settings answer fed to GridController.onResponse
 * is stored and then checked against the MIDlet's version. Each test starts from the first screen
 * shown once the settings have loaded, and the @After step restores the username and that screen,
 * so the tests can run in any order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The phone-number rule (MenuController) and the settings answer with its version check (PROTOCOL.md R-1). */
public class ControllerRulesTest {
	GridController app;
	Displayable screen;
	String username;

	@Before
	public void start() throws Exception {
		Device.start();
		screen = Device.waitFor(d -> d != StatusBar.instance && GridController.instance != null && GridController.instance.locationSettings != null
				&& GridController.instance.locationSettings.domain != null, "the settings loaded");
		app = GridController.instance;
		username = app.locationSettings.username;
	}

	@After
	public void restore() throws Exception {
		app.locationSettings.username = username;
		GridController.display.setCurrent(screen);
		Device.waitFor(d -> d == screen, "the screen before the test");
	}

	@Test
	public void phoneNumberRuleAndNormalising() {
		MenuController rule = app.stateObserver;
		// The user's own number: with false it passes like any other number, but the true check
		// below rejects it even when written with a plus.
		app.locationSettings.username = "27829999999";
		for (String ok : new String[] {"0821234567", "27821234567", "+27821234567", "+0821234567", "27829999999"})
			assertTrue(ok, rule.isValidPhone(ok, false));
		for (String bad : new String[] {"2782123456", "08212345678", "12345678901", "28821234567", "082123456", "082 123 456", "+", "", null})
			assertFalse(bad, rule.isValidPhone(bad, false));
		assertFalse(rule.isValidPhone("+27829999999", true));
		// Normalising turns a leading 0 into 27 and drops a leading '+', so 0821234567 and
		// +0821234567 both give 27821234567, while a 9-digit number comes back unchanged.
		assertEquals("27821234567", MenuController.normalizePhone("0821234567"));
		assertEquals("27821234567", MenuController.normalizePhone("+0821234567"));
		assertEquals("27821234567", MenuController.normalizePhone("+27821234567"));
		assertEquals("082123456", MenuController.normalizePhone("082123456"));
	}

	/** Feeds a getInitialInfo answer (keeping the live XMPP_HOST and longitude) and returns the id of the last dialog raised. */
	int settingsAnswer(String version, String pairs) throws Exception {
		// The count field is 2 for the two live settings plus one per name|value pair. "|RULE_A|1"
		// has two bars, so the count is 2 + 2/2 = 3.
		String answer = "OK~" + version + "~x|" + (2 + (pairs.length() - pairs.replace("|", "").length()) / 2) + "|XMPP_HOST|"
				+ GridController.getSetting("XMPP_HOST") + "|DEFAULT_LONGITUDE|" + GridController.getSetting("DEFAULT_LONGITUDE") + pairs + "~";
		Device.onDevice(() -> app.onResponse(null, answer.getBytes(), 1289, 1001, null));
		// onDevice waits until the answer has been handled on the event thread, so the callbackId
		// read here belongs to the dialog that this answer raised.
		return (Integer) Device.field(AlertBox.instance, "callbackId");
	}

	@Test
	public void settingsAnswerIsStoredThenTheVersionIsChecked() throws Exception {
		Hashtable settings = (Hashtable) Device.field(app, "settings");
		// DEFAULT_LATITUDE and the autoLogin entry are put back in the finally block, along with
		// locationSettings' parsed latitude, so later tests see the settings as they were.
		Object lat = settings.remove("DEFAULT_LATITUDE");
		String login = GridController.memoryCache.load("autoLogin");
		String version = app.midletVersion;
		try {
			assertEquals(16008, settingsAnswer("x|YES|" + version + "|http://u", "|RULE_A|1"));
			assertEquals("1", GridController.getSetting("RULE_A"));
			assertEquals(7002, settingsAnswer("x|YES|9.9|http://u|Get 9.9", "|DEFAULT_LATITUDE|-26.5"));
			assertEquals("Get 9.9", Device.alertText());
			assertEquals(-26.5, app.locationSettings.defaultLatitude, 0);
			assertEquals(16008, settingsAnswer("x|YES|" + version, "|DEFAULT_LATITUDE|-26.5"));
			assertEquals(7003, settingsAnswer("x|NO|" + version + "|http://u", "|DEFAULT_LATITUDE|-26.5"));
			Device.waitFor(d -> d == AlertBox.instance, "the dialog");
			GridController.memoryCache.save("no", "autoLogin");
			// The test expects "yes" in lower case with the version upper-cased, and autoLogin
			// saved as "no", to lead to the login screen.
			settingsAnswer("x|yes|" + version.toUpperCase() + "|http://u", "|DEFAULT_LATITUDE|" + lat);
			Device.waitFor(d -> d instanceof Form2 && GridController.getScreenOwner(d) == app.loginManager, "the login screen");
		} finally {
			settings.remove("RULE_A");
			settings.put("DEFAULT_LATITUDE", lat);
			app.locationSettings.defaultLatitude = Double.parseDouble((String) lat);
			if (login != null) GridController.memoryCache.save(login, "autoLogin");
			else KeyValueStore.deleteStore("autoLogin");
		}
	}
}
