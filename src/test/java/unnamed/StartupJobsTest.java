/*
 * Drives the running program through start-up, login, registration, home screen, settings and help
 * journeys on the emulated device, against an in-process server whose Db holds the users. Most
 * tests start from home(), which logs in, waits for the first poll and dismisses the news prompt;
 * launch() instead reopens the login manager with auto-login off. Tests change shared state, such
 * as key-value store entries, GridServer switches and Db user fields, and put it back in finally
 * blocks, because one program instance and one Db serve every test in the JVM. URLs handed to the
 * browser are captured into browsed through an emulator message listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

import gridserver.Db;
import gridserver.User;

/** JOBS.md sections 1, 2 and 14: start-up, login, registration, home screen, settings, help, exit (J2-J16, J53-J61). */
public class StartupJobsTest {
	/**
	 * The logged-in user whose Db record the tests read; login forms take it as 0820000001.
	 */
	static final String ME = "27820000001";
	/** The URLs the program asked the phone's browser to open (platformRequest), as MicroEmulator reports them. */
	static final List<String> browsed = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/**
	 * Ensures the listener is added once per JVM; a second listener would record each URL twice.
	 */
	static boolean listening;

	/**
	 * First logs in, then waits for the session's first poll to run and drain the user's notes. It
	 * skips the news prompt and returns the HomeScreen from a second Device.login call.
	 */
	static HomeScreen home() throws Exception {
		if (!listening) {
			listening = true;
			org.microemu.app.ui.Message.addListener((level, title, text, e) -> browsed.add(text));
		}
		Device.login(ME, "secret1");
		User me = Db.user(ME);
		Device.waitFor(d -> me.polled && me.notes.isEmpty(), "the first poll");
		Thread.sleep(300);
		Device.skipNewsPrompt();
		return Device.login(ME, "secret1");
	}

	static ContactListScreen friends() throws Exception {
		Device.command(home().friendsCommand.label);
		// The friends command may first show a splash Form2 with no title; Skip is pressed only
		// when that splash, not the list, appears.
		if (Device.waitFor(d -> d == app().session.friendsList || d instanceof Form2 && ((Form2) d).title == null, "the splash or friends") != app().session.friendsList) Device.command("Skip");
		return (ContactListScreen) Device.waitFor(d -> d == app().session.friendsList, "the friends list");
	}

	static GridController app() {
		return GridController.instance;
	}

	static String commands(BaseCanvas c) {
		// The default command, if any, comes first, followed by each command-bar label after a
		// comma, for example "Friends,View my profile,...".
		StringBuilder b = new StringBuilder(c.commandBar.defaultCommand == null ? "" : c.commandBar.defaultCommand.label);
		for (Object o : c.commandBar.items) b.append(',').append(((TextButton) o).label);
		return b.toString();
	}

	static String formText(Form2 f) throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads the form's private items; only TextBlock2 texts are kept, each followed by '|'.
		for (Object o : (Vector) Device.field(f, "items")) if (o instanceof TextBlock2) b.append(((TextBlock2) o).text).append('|');
		return b.toString();
	}

	/** Moves the list's focus to the item with this text and presses fire. */
	static void pick(OptionList l, String text) throws Exception {
		// The index is looked up in the "|"-joined item texts. Key -2 raises the selected index
		// and -1 lowers it until they match, and -5 fires.
		int i = java.util.Arrays.asList(Device.texts(l).split("\\|")).indexOf(text);
		assertTrue(text + " in " + Device.texts(l), i >= 0);
		while (l.getSelectedIndex() < i) Device.key(-2);
		while (l.getSelectedIndex() > i) Device.key(-1);
		Device.key(-5);
	}

	static boolean alertIs(String text) {
		try {
			// True only while the alert box is current and shows exactly this text; checked
			// exceptions are wrapped so this can sit inside waitFor lambdas.
			return Device.current() == AlertBox.instance && text.equals(Device.alertText());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void restore(String key, String value) {
		// A null value means the key was absent before the test, so the store is deleted rather
		// than saved.
		if (value == null) KeyValueStore.deleteStore(key);
		else GridController.memoryCache.save(value, key);
	}

	/** The launch's last step (LoginManager.open after the settings load), without auto-login: the landing page or the login form. */
	static Form2 launch(boolean firstRun) throws Exception {
		// Logs in first so the program is running. Auto-login is then set to "no" so open() stops
		// at a form. With LandingPage deleted, open() shows the landing page titled "The Grid"
		// instead of "Login".
		home();
		GridController.memoryCache.save("no", "autoLogin");
		if (firstRun) KeyValueStore.deleteStore("LandingPage");
		Device.onDevice(() -> app().loginManager.open());
		return (Form2) Device.waitForTitle(firstRun ? "The Grid" : "Login");
	}

	/** The launch's settings load (GridController.loadSettings, run by startSession), as at start. */
	static void loadSettings() throws Exception {
		// loadSettings is private, so it is invoked by reflection on the device's thread, and its
		// exceptions are rethrown unchecked.
		java.lang.reflect.Method m = GridController.class.getDeclaredMethod("loadSettings");
		m.setAccessible(true);
		Device.onDevice(() -> {
			try {
				m.invoke(app());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * One program runs per JVM, so before a second login the running session's poll stops: its URL
	 * keeps the old session id, which the new login ends (ForceQuit). The roster load after the
	 * login starts a new poll.
	 */
	static void stopPoll() throws Exception {
		Device.onDevice(() -> {
			app().pendingRequest.cancel();
			app().pendingRequest = null;
		});
		// A short pause after the cancel, before the next login starts.
		Thread.sleep(300);
	}

	/** A launch with auto-login on (J8). */
	static HomeScreen autoLogin() throws Exception {
		home();
		// The old session id lets wizardToHome tell the new login's wizard from anything left by
		// the old one.
		String sid = GridController.sessionId;
		stopPoll();
		GridController.memoryCache.save("yes", "autoLogin");
		try {
			Device.onDevice(() -> app().loginManager.open());
			wizardToHome(sid);
		} finally {
			// Reset even on failure, so later launches reach the login form rather than logging in
			// by themselves.
			GridController.memoryCache.save("no", "autoLogin");
		}
		return home();
	}

	/** After a login in this program run the first-run wizard shows again (LoginManager.showWizard stays 0): exit it. */
	static void wizardToHome(String oldSid) throws Exception {
		// Both conditions are needed: the wizard must belong to a session whose id differs from
		// oldSid. Exiting asks for confirmation, and the home screen counts only once a new poll
		// request is pending.
		Device.waitFor(d -> !oldSid.equals(GridController.sessionId) && d instanceof Form2 && "Grid setup wizard".equals(((Form2) d).title), "the setup wizard of a new session");
		Device.command("Exit wizard");
		Device.command("Yes");
		Device.waitFor(d -> d == app().homeNavigator.form && app().pendingRequest != null, "the home screen");
	}

	/**
	 * Unchecked wrapper around Device.field for use inside lambdas.
	 */
	static Object fieldOf(Object o, String name) {
		try {
			return Device.field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fetches one of the login manager's private form items by field name.
	 */
	static LayoutItem item(String name) throws Exception {
		return (LayoutItem) Device.field(app().loginManager, name);
	}

	static void waitBrowsed(String url) throws Exception {
		// Polls for about five seconds, 100 times 50 ms, in the string form of every URL recorded.
		for (int i = 0; i < 100 && !browsed.toString().contains(url); i++) Thread.sleep(50);
		assertTrue(browsed + " has " + url, browsed.toString().contains(url));
	}

	@Test
	public void j02SettingsLoadFailedTryAgain() throws Exception {
		launch(false);
		try {
			// Makes the server's settings answer fail. It is reset in finally before Yes, so the
			// retry succeeds and the login form follows.
			gridserver.GridServer.settingsError = "Settings are not available";
			loadSettings();
			assertEquals("We were unable to load your settings. Please check your network connection. Try again?", Device.alert());
		} finally {
			gridserver.GridServer.settingsError = null;
		}
		Device.command("Yes");
		Device.waitForTitle("Login");
	}

	@Test
	public void j03UpdateOffered() throws Exception {
		launch(false);
		try {
			// A server version of 9.9 makes the program offer an update. Yes opens the download
			// page, and No then leads on to the login form.
			gridserver.GridServer.latestVersion = "9.9";
			loadSettings();
			assertEquals("A new version is available", Device.alert());
		} finally {
			gridserver.GridServer.latestVersion = null;
		}
		Device.command("Yes");
		waitBrowsed(app().servletUrl + "download");
		Device.command("No");
		Device.waitForTitle("Login");
	}

	@Test
	public void j04SplashAdvert() throws Exception {
		home();
		// When closing is set, it and the splash flag are cleared and the launch and settings load
		// rerun, so the splash image is downloaded again.
		if (app().closing) {
			app().closing = false;
			app().splashImageShown = false;
			launch(false);
			loadSettings();
		}
		Device.waitFor(d -> app().splashImageShown, "the splash image download");
		Device.command(home().friendsCommand.label);
		Form2 splash = (Form2) Device.waitFor(d -> d instanceof Form2 && ((Form2) d).title == null, "the splash");
		// The title-less form holds the downloaded splash image as one of its items.
		assertTrue(((Vector) Device.field(splash, "items")).contains(Device.field(app(), "splashImage")));
		// The splash may have left by itself already, so Skip is pressed only while it is current.
		if (Device.current() == splash) Device.command("Skip");
		Device.waitFor(d -> d == app().session.friendsList, "the friends list");
	}

	@Test
	public void j05ExitAsksFirstAndNoStays() throws Exception {
		HomeScreen home = home();
		// Exit asks first, and No returns to the screen it came from; this is checked from both
		// the home screen and the friends list.
		Device.command("Exit");
		assertEquals("Are you sure you want to leave The Grid?", Device.alert());
		Device.command("No");
		Device.waitFor(d -> d == home.form, "the home screen");
		ContactListScreen list = friends();
		Device.command("Exit");
		assertEquals("Are you sure you want to leave The Grid?", Device.alert());
		Device.command("No");
		Device.waitFor(d -> d == list, "the friends list");
	}

	@Test
	public void j06LandingPage() throws Exception {
		try {
			Form2 landing = launch(true);
			Device.command("Exit");
			assertEquals("Are you sure you want to leave The Grid?", Device.alert());
			Device.command("No");
			Device.waitFor(d -> d == landing, "the landing page");
			Device.select(landing, item("newUserItem"));
			Device.waitForTitle("Register");
			Device.command("Back");
			Device.waitFor(d -> d == landing, "the landing page");
			Device.select(landing, item("alreadyRegisteredItem"));
			Device.waitForTitle("Login");
		} finally {
			// Marks the landing page as seen again, so later launch(false) calls go straight to
			// the Login form.
			GridController.memoryCache.save("yes", "LandingPage");
		}
	}

	@Test
	public void j07LoginRefusesAWrongNumberOrPassword() throws Exception {
		String sid = Db.user(ME).sid;
		try {
			Form2 login = launch(false);
			// Nine digits are refused on the phone itself, before any request is sent.
			Device.fill(login, item("mobileField"), "082000000");
			Device.fill(login, item("passwordField"), "secret1");
			Device.command("Login");
			assertEquals("Mobile number should be 10 or 11 digits long.", Device.alert());
			Device.command("Ok");
			Device.fill((Form2) Device.waitForTitle("Login"), item("mobileField"), "0820000001");
			Device.fill(login, item("passwordField"), "secret2");
			Device.command("Login");
			assertEquals("Invalid mobile number or password", Device.alert());
			Device.command("Ok");
			Device.waitFor(d -> d == login, "the login form");
			// An unchanged server session id shows that neither refused attempt started a session.
			assertEquals(sid, Db.user(ME).sid);
		} finally {
			// Puts the right password back in the settings for the tests that follow.
			app().locationSettings.password = "secret1";
		}
	}

	@Test
	public void j08AutoLoginAtStart() throws Exception {
		autoLogin();
		assertEquals(GridController.sessionId, Db.user(ME).sid);
		assertTrue(Db.user(ME).polled);
	}

	@Test
	public void j09AcceptTheTermsAtLogin() throws Exception {
		User me = Db.user(ME);
		String sid = GridController.sessionId;
		Form2 login = launch(false);
		stopPoll();
		// With the terms not accepted, the login goes to the Terms of use form instead of home.
		me.termsAccepted = false;
		try {
			Device.fill(login, item("mobileField"), "0820000001");
			Device.fill(login, item("passwordField"), "secret1");
			Device.command("Login");
			Form2 terms = (Form2) Device.waitForTitle("Terms of use");
			// The Terms of use command opens the configured terms URL in the browser; Ok without
			// the box ticked is refused.
			Device.command("Terms of use");
			waitBrowsed(GridController.getSetting("TERMS_AND_CONDITIONS_URL"));
			Device.command("Ok");
			assertEquals("Please accept the Terms of use to start using The Grid", Device.alert());
			Device.command("Ok");
			Device.select(terms, (LayoutItem) Device.field(app().loginManager, "termsAcceptBox"));
			Device.command("Ok");
			wizardToHome(sid);
			assertTrue(me.termsAccepted);
		} finally {
			me.termsAccepted = true;
		}
	}

	@Test
	public void j10Register() throws Exception {
		// A fresh number each run, "0829" followed by six digits, ten digits in all, so
		// registration never meets an existing user.
		String number = "0829" + (100000 + new java.util.Random().nextInt(900000));
		launch(false);
		try {
			Device.command("New user");
			Form2 form = (Form2) Device.waitForTitle("Register");
			LoginManager lm = app().loginManager;
			Device.fill(form, item("registerMobileField"), number);
			Device.fill(form, item("nickField"), "new o'user");
			Device.command("Submit");
			assertEquals("Sorry, but you cannot have apostrophes in your Grid username", Device.alert());
			Device.command("Ok");
			Device.fill((Form2) Device.waitForTitle("Register"), item("nickField"), "New User" + number.substring(4));
			Device.select(form, lm.genderChoice);
			// One step down from the gender choice's starting item, then fire; the server then
			// records Female.
			Device.key(-2, -5);
			Device.select(form, lm.yearChoice);
			// Two steps down in the year choice, which the server then stores as an age of current
			// year minus 18.
			Device.key(-2, -2, -5);
			Device.command("Submit");
			Device.waitForTitle("Terms of use");
			Device.command("Ok");
			assertEquals("Please accept the Terms of use to start using The Grid", Device.alert());
			Device.command("Ok");
			Device.select((Form2) Device.waitForTitle("Terms of use"), (LayoutItem) Device.field(lm, "termsAcceptBox"));
			Device.command("Ok");
			Device.waitFor(d -> d == AlertBox.instance && Db.user(MenuController.normalizePhone(number)) != null, "the registration");
			User u = Db.user(MenuController.normalizePhone(number));
			// The welcome shows the nick without its space, "New User..." becoming "NewUser...".
			assertEquals("Welcome NewUser" + number.substring(4) + ". Your password has been sent to " + u.username + " by SMS.", Device.alertText());
			assertEquals("Female|" + (TextUtil.currentYear() - 18), u.gender + "|" + u.age);
			Device.command("Ok");
			Device.waitFor(d -> d == form, "the register form");
		} finally {
			// Registration changed the stored username, so it is set back to ME.
			app().locationSettings.username = ME;
		}
	}

	@Test
	public void j11ForgotPassword() throws Exception {
		launch(false);
		Device.command("Forgot password");
		Form2 form = (Form2) Device.waitForTitle("Forgot password");
		Device.fill(form, item("forgotMobileField"), "0829999999");
		Device.command("Submit");
		assertEquals("Unknown number", Device.alert());
		// An unknown number gets an alert titled ERROR.
		assertEquals("ERROR", ((TextBlock2) Device.field(AlertBox.instance, "titleText")).text);
		Device.command("Ok");
		Device.fill((Form2) Device.waitForTitle("Forgot password"), item("forgotMobileField"), "0820000002");
		Device.command("Submit");
		assertTrue(Device.alert().endsWith("you will receive an SMS in no time with your password"));
		// The server's last sent message is the password SMS to the normalised number.
		assertEquals("SMS|27820000002|Your password is secret2", Db.sent.get(Db.sent.size() - 1));
		// After success the number field's label is empty.
		assertEquals("", ((TextInputScreen) item("forgotMobileField")).getLabel());
	}

	@Test
	public void j12LocationCheckAfterLogin() throws Exception {
		User me = Db.user(ME);
		String location = me.location;
		try {
			synchronized (Db.class) {
				// Db is locked because server threads read the same User objects.
				me.location = "unknown";
			}
			autoLogin();
			// With the server reporting the location as "unknown", the phone falls back to these
			// fixed coordinates.
			assertEquals(-26.2041, app().locationSettings.latitude, 0);
			assertEquals(28.0473, app().locationSettings.longitude, 0);
		} finally {
			synchronized (Db.class) {
				me.location = location;
			}
			// Logs in again after the location is restored, so the check below sees the server's
			// own coordinates and the place name "Rosebank".
			autoLogin();
		}
		assertEquals(me.lat, app().locationSettings.latitude, 0);
		assertEquals("Rosebank", app().locationSettings.location);
	}

	@Test
	public void j13SetupWizardFromHelp() throws Exception {
		ContactListScreen list = friends();
		User me = Db.user(ME);
		String pal = "2782" + (3000000 + new java.util.Random().nextInt(999999)), net = me.netUser, netPassword = me.netPassword;
		String stored = GridController.memoryCache.load("TWITER_USER_INFORMATION");
		java.io.File f = java.io.File.createTempFile("contacts", ".txt");
		f.deleteOnExit();
		// Three phone contacts: Bob, who is in Db; the pal, added to Db below; and Zed, whom Db
		// does not know.
		java.nio.file.Files.write(f.toPath(), ("Bob D;0820000002\nWizard Pal;" + pal + "\nZed Unknown;0821112223\n").getBytes());
		System.setProperty("pim.contacts.file", f.getPath());
		// These properties make the emulator's PIM contacts read the temp file.
		System.setProperty("microedition.pim.version", "1.0");
		synchronized (Db.class) {
			Db.users.put(pal, new User(pal, "pw"));
		}
		String done = GridController.memoryCache.load("GridSetupWizard");
		// Clearing the done marker lets the wizard run as on a first use; its old value is
		// restored in finally.
		KeyValueStore.deleteStore("GridSetupWizard");
		try {
			Device.menu("Help", "Setup wizard");
			Device.waitForTitle("Grid setup wizard");
			Device.command("Ok");
			Device.waitForTitle("Step 1 of 3");
			Device.command("Ok");
			OptionList registered = (OptionList) Device.waitForTitle("Registered users");
			// Only the pal appears among registered users, and "Add as friend" leaves a friend
			// request from ME in the pal's record.
			assertEquals(pal + " (" + pal + ")|", Device.texts(registered));
			Device.command("Add as friend");
			Device.waitForTitle("Step 2 of 3");
			assertEquals("[" + ME + "]", Db.user(pal).requests.toString());
			Device.command("Ok");
			OptionList invite = (OptionList) Device.waitForTitle("Step 3 of 3");
			// Only the contact unknown to Db is offered an invite, its number normalised to
			// 27821112223.
			assertEquals("Zed Unknown(27821112223)|", Device.texts(invite));
			Device.command("Add personal invite");
			Device.type("Join me");
			Device.waitFor(d -> d == invite, "step 3");
			Device.command("Ok");
			assertEquals("Thank you, we are sending your friends messages which they will be receiving shortly", Device.alert());
			assertTrue(Db.sent.toString(), Db.sent.contains("SMS|27821112223|Ann Smith invites you to join: Join me Get it at " + app().servletUrl + "download"));
			synchronized (Db.class) {
				// The pal is removed from Db before the wizard goes on.
				Db.users.remove(pal);
			}
			Device.command("Ok");
			// When Twitter details are already stored, an alert comes before the Twitter form and
			// is dismissed.
			if (Device.waitFor(d -> d instanceof Form2 && "Update Twitter".equals(((Form2) d).title) || alertIs("We have detected that you have already saved your Twitter details."), "the Twitter step") instanceof AlertBox) Device.command("Ok");
			Form2 twitter = (Form2) Device.waitForTitle("Update Twitter");
			GridSetupWizard w = app().notifier;
			Device.fill(twitter, (LayoutItem) Device.field(w, "twitterUserInput"), "annsmith");
			Device.fill(twitter, (LayoutItem) Device.field(w, "twitterPasswordInput"), "tw1");
			Device.command("Ok");
			// Reaching home requires that Ok has also saved the Twitter user name to the server
			// record.
			Device.waitFor(d -> d == app().homeNavigator.form && "annsmith".equals(me.netUser), "the home screen");
			assertEquals("tw1", me.netPassword);
			assertEquals("the wizard's normal end marks it done", "yes", GridController.memoryCache.load("GridSetupWizard"));
		} finally {
			restore("GridSetupWizard", done);
			synchronized (Db.class) {
				Db.users.remove(pal);
				me.netUser = net;
				me.netPassword = netPassword;
			}
			restore("TWITER_USER_INFORMATION", stored);
		}
	}

	@Test
	public void j14DashboardWeatherLine() throws Exception {
		HomeScreen home = home();
		Device.waitFor(d -> !"Weather information loading...".equals(fieldOf(home, "weatherText")), "the weather line");
		String weather = (String) Device.field(home, "weatherText");
		// Expected shape: "<location> today. <Capitalised words> min <n>C,max <n>C".
		assertTrue(weather, weather.matches(app().locationSettings.location + " today\\. [A-Z][a-z ]+ min \\d+C,max \\d+C"));
	}

	@Test
	public void j14DashboardLineOfAUserWithoutName() throws Exception {
		HomeScreen home = home();
		User me = Db.user(ME);
		String name = me.name;
		// An empty name makes the dashboard line start with the nickname; restoring it brings the
		// name back.
		me.name = "";
		try {
			Device.onDevice(() -> app().menuBuilder.refreshOwnProfile());
			Device.waitFor(d -> home.addressText.text.startsWith(me.nickname + ", near "), "the dashboard line with the nick");
		} finally {
			me.name = name;
			Device.onDevice(() -> app().menuBuilder.refreshOwnProfile());
			Device.waitFor(d -> home.addressText.text.startsWith(name + ", near "), "the dashboard line with the name");
		}
	}

	@Test
	public void j15DashboardMenu() throws Exception {
		HomeScreen home = home();
		// The command bar is checked in order, with the news count in square brackets.
		assertTrue(commands(home.form).matches(home.friendsCommand.label + ",View my profile,News and requests \\[\\d+],My profile,Blips and new stuff,Map,Search,Settings,Exit"));
		// Each route is a command, an optional menu item, and a regex the screen title must match.
		// A null menu item means the command is pressed directly, and Back must return to the home
		// screen.
		String[][] routes = {{"Map", "Search location", "Search location"}, {"News and requests", null, "Requests|News feed"}, {"My profile", "Set my mood", "Moods"}};
		for (String[] r : routes) {
			if (r[1] == null) Device.command(r[0]);
			else Device.menu(r[0], r[1]);
			Device.waitFor(d -> d instanceof BaseCanvas && String.valueOf(((BaseCanvas) d).title).matches(r[2]), r[2]);
			Device.command("Back");
			Device.waitFor(d -> d == home.form, "the home screen");
		}
	}

	@Test
	public void j16AdvertMoreInfoOpensTheBrowser() throws Exception {
		HomeScreen home = home();
		// The home screen shows two advert items, and the second one's data is the URL that
		// selecting it opens.
		Device.waitFor(d -> home.friendItems != null && home.friendItems.length == 2, "the adverts");
		assertTrue(home.friendNames[1], home.friendNames[1].startsWith("Meet our newest member"));
		Thread.sleep(500);
		Device.select(home.form, home.friendItems[1]);
		waitBrowsed((String) home.friendItems[1].data);
		assertTrue(((String) home.friendItems[1].data).endsWith("wap?page=new"));
		// Opening the browser leaves the home screen current.
		assertTrue(Device.current() == home.form);
	}

	@Test
	public void j53ChangeTheme() throws Exception {
		home();
		String before = SettingsMenu.getThemeName();
		assertEquals("grid base", before.toLowerCase());
		Device.menu("Settings", "Change theme");
		OptionList themes = (OptionList) Device.waitForTitle("Themes");
		// The stored theme name is the lower-case form of the list text.
		assertEquals(12, themes.size());
		try {
			pick(themes, "Blue bird");
			// The wait needs both the stored name and the theme list being current again.
			Device.waitFor(d -> "blue bird".equals(GridController.memoryCache.load("themeName")) && d == themes, "the theme applied");
		} finally {
			pick(themes, "Grid base");
			Device.waitFor(d -> "grid base".equals(GridController.memoryCache.load("themeName")) && d == themes, "the theme restored");
			GridController.memoryCache.save(before, "themeName");
		}
	}

	@Test
	public void j54AlertAndChatAlertSettings() throws Exception {
		HomeScreen home = home();
		String alerts = GridController.memoryCache.load("alertOption"), chat = GridController.memoryCache.load("chat Alert Settings");
		try {
			Device.menu("Settings", "Alert settings");
			OptionList l = (OptionList) Device.waitForTitle("Alert settings");
			assertEquals("Sound alert|Vibration|", Device.texts(l));
			// Both boxes are cleared first so firing on Sound alert leaves only it ticked, stored
			// as "1|0".
			l.setItemSelected(false, 0);
			l.setItemSelected(false, 1);
			pick(l, "Sound alert");
			Device.command("Save");
			assertEquals("Settings are saved successfully", Device.alert());
			assertEquals("1|0", GridController.memoryCache.load("alertOption"));
			Device.command("Ok");
			Device.waitFor(d -> d == home.form, "the home screen");
			Device.menu("Settings", "Chat settings");
			l = (OptionList) Device.waitForTitle("Chat settings");
			// With all boxes cleared, firing on Text alert stores "0|0|1" and turns the chat text
			// alert on.
			l.deselectAll();
			pick(l, "Text alert");
			Device.command("Save");
			assertEquals("Settings are saved successfully", Device.alert());
			assertEquals("0|0|1", GridController.memoryCache.load("chat Alert Settings"));
			assertTrue(SettingsMenu.isChatTextAlertOn());
		} finally {
			restore("alertOption", alerts);
			restore("chat Alert Settings", chat);
		}
	}

	@Test
	public void j55PrivacyWhoSeesMyLocation() throws Exception {
		home();
		User me = Db.user(ME);
		try {
			Device.menu("Settings", "Privacy settings");
			OptionList l = (OptionList) Device.waitForTitle("Select contacts");
			assertTrue(Device.texts(l), Device.texts(l).startsWith("Bob Dlamini|Carol Naidoo|"));
			// Every contact starts ticked. Firing on Bob unticks him, so the server switches to
			// selective mode, hides the location from Bob's number and reports NOT_REVEALED to
			// him.
			assertEquals(l.size(), l.countSelected());
			pick(l, "Bob Dlamini");
			Device.command("Submit");
			Device.alert();
			assertEquals("selective", me.revealMode);
			assertEquals("[27820000002]", me.hideLocationFrom.toString());
			assertEquals("NOT_REVEALED", Db.locationFor(me, "27820000002"));
		} finally {
			synchronized (Db.class) {
				me.revealMode = "allowall";
				me.hideLocationFrom.clear();
			}
		}
	}

	@Test
	public void j56SmsNotifications() throws Exception {
		home();
		User me = Db.user(ME);
		String stored = GridController.memoryCache.load("sms receive option"), signals = me.signals;
		try {
			Device.menu("Settings", "SMS notifications");
			OptionList l = (OptionList) Device.waitForTitle("SMS notifications");
			assertEquals(5, l.size());
			// After selecting all and firing on Grid Announcements, the stored option reads
			// "0|0|0|0|1". The server signals then carry bNoOfflineSMS=false and bDontSpam=true.
			l.selectAll();
			pick(l, "Grid Announcements");
			Device.command("Save");
			assertEquals("Your SMS settings has been successfully set.", Device.alert());
			assertEquals("0|0|0|0|1", GridController.memoryCache.load("sms receive option"));
			assertTrue(me.signals, me.signals.contains("bNoOfflineSMS=false") && me.signals.contains("bDontSpam=true"));
		} finally {
			restore("sms receive option", stored);
			me.signals = signals;
		}
	}

	@Test
	public void j57MapSettingsAndTotalData() throws Exception {
		home();
		String blips = GridController.memoryCache.load("blipNo");
		try {
			Device.command("View my profile");
			// Waits until the own-profile menu has more than two commands, so its Settings command
			// exists.
			Device.waitFor(d -> d == app().menuBuilder.getOwnProfileMenu() && ((BaseCanvas) d).commandBar.items.size() > 2, "my profile");
			Device.command("Settings");
			OptionList l = (OptionList) Device.waitForTitle("Settings");
			pick(l, "Map settings");
			Form2 f = (Form2) Device.waitForTitle("Map settings");
			Device.fill(f, (LayoutItem) Device.field(app().persistentStorage, "blipField"), "7");
			Device.command("Save");
			assertEquals("Map settings has been successfully saved.", Device.alert());
			assertEquals("7", GridController.memoryCache.load("blipNo"));
			Device.command("Ok");
			pick((OptionList) Device.waitForTitle("Settings"), "Total data");
			String total = formText((Form2) Device.waitForTitle("Total data"));
			// The totals form starts with "Total: ", and the session line must not read 0.
			assertTrue(total, total.startsWith("Total: ") && total.contains("|This session: ") && !total.contains("This session: 0"));
		} finally {
			restore("blipNo", blips);
		}
	}

	@Test
	public void j58CancelAutoLogin() throws Exception {
		HomeScreen home = home();
		String auto = GridController.memoryCache.load("autoLogin");
		try {
			// Auto-login is set on so the cancel command is offered. Cancelling stores "no" and
			// takes the command out of the settings group.
			GridController.memoryCache.save("yes", "autoLogin");
			Device.command("Settings");
			Device.menu("Settings", "Cancel auto login");
			assertEquals("Are you sure you want to cancel Auto-Login?", Device.alert());
			Device.command("Yes");
			Device.waitFor(d -> alertIs("Auto login has been cancelled"), "the confirmation");
			assertEquals("no", GridController.memoryCache.load("autoLogin"));
			assertFalse(app().session.settingsGroup.items.contains(app().session.cancelAutoLoginCommand));
			Device.command("Ok");
			Device.waitFor(d -> d == home.form, "the home screen");
		} finally {
			restore("autoLogin", auto);
		}
	}

	@Test
	public void j59HelpAboutCompetitionPagesUnsubscribe() throws Exception {
		ContactListScreen list = friends();
		Device.menu("Help", "About");
		String about = formText((Form2) Device.waitForTitle("About"));
		assertTrue(about, about.contains("The Grid") && about.contains(app().midletVersion));
		Device.command("Back");
		Device.waitFor(d -> d == list, "the friends list");
		Device.menu("Help", "Competition");
		String competition = formText((Form2) Device.waitForTitle("Competition"));
		assertTrue(competition, competition.startsWith("No competition is running at the moment."));
		Device.command("Back");
		Device.waitFor(d -> d == list, "the friends list");
		Device.menu("Help", "Help");
		// The help page has no fixed title, so it is recognised as a Form2 owned by the event
		// router.
		String help = formText((Form2) Device.waitFor(d -> d instanceof Form2 && GridController.getScreenOwner(d) == app().eventRouter, "the help page"));
		assertTrue(help, help.contains("For more assistance contact us at"));
		Device.command("Back");
		Device.waitFor(d -> d == list, "the friends list");
		Device.menu("Help", "Unsubscribe");
		// Unsubscribe opens its configured URL in the browser and leaves the friends list current.
		waitBrowsed(GridController.getSetting("UNSUBSCRIBE_URL"));
		assertTrue(Device.current() == list);
	}
}
