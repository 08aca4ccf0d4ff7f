/*
 * Drives the emulated app as Ann through the friends, search, invite, presence, status and mood
 * jobs, and checks each result on both sides: in the in-process server's Db records and in the
 * app's roster and screens. Each test logs in through home(), which reuses a live session, and the
 * static app field set there is read by every other helper. Extra people are registered straight
 * into Db with member(), and Ann's requests to them are undone with forget() in finally blocks.
 * The status and mood tests put the old values back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;

import gridserver.Db;
import gridserver.User;

/** JOBS.md sections 3 and 4 (J17-J31): friends, user search, invites, presence, status message and mood, as Ann. */
public class FriendsJobsTest {
	/**
	 * Ann logs in with secret1. Bob's secret2 is used only in j30, where a second phone logs him
	 * in over HTTP.
	 */
	static final String ANN = "27820000001", BOB = "27820000002";
	/**
	 * Set by home(). It stays null until the first login, a case that dashboard() allows for.
	 */
	static GridController app;

	static HomeScreen home() throws Exception {
		HomeScreen h = Device.login(ANN, "secret1");
		app = GridController.instance;
		// Login returns as soon as the home screen is up, so the roster may still be loading, and
		// tests that look up friends need it finished.
		Device.waitFor(d -> app.homeNavigator.friendsLoaded, "the roster");
		return h;
	}

	/** The home screen once the advert reply that each showing asks for has rebuilt it. */
	static HomeScreen dashboard() throws Exception {
		// addressText is compared by reference: a rebuilt dashboard holds a new text object, so a
		// rebuild counts even when the wording is the same. Before any login, before is null and
		// any non-null text ends the wait.
		Object before = app == null ? null : app.homeNavigator.addressText;
		HomeScreen h = home();
		Device.waitFor(d -> h.addressText != before, "the dashboard rebuilt");
		Device.settle();
		return h;
	}

	static ContactListScreen friends() throws Exception {
		home();
		Device.command(app.homeNavigator.friendsCommand.label);
		return (ContactListScreen) Device.waitForTitle("Friends");
	}

	/** A member of the server's own, made for one test. */
	static User member(String number, String name, String town) throws Exception {
		Device.start();
		// The user is built and put into Db.users while holding Db.class's lock. The nickname
		// drops spaces and lower-cases the name, so "Fred Online" gives "fredonline".
		synchronized (Db.class) {
			User u = new User(number, "pw");
			u.name = name;
			u.nickname = name.replace(" ", "").toLowerCase();
			u.hometown = town;
			u.joined = 0;
			Db.users.put(number, u);
			return u;
		}
	}

	/** Drops Ann's friend request to a test member again, on the server and in the roster. */
	static void forget(User u) throws Exception {
		u.requests.remove(ANN);
		// The roster removal runs through onDevice on the device's event thread, and the call
		// waits until it has finished.
		Device.onDevice(() -> app.chatManager.friends.removeElement(app.chatManager.findFriend(u.username, 1)));
	}

	static void focus(OptionList l, String prefix) throws Exception {
		// Presses down at most 40 times. If no item with the prefix gets focus, the assert fails
		// and shows the text that was focused.
		for (int i = 0; i < 40 && !l.getItemText(l.getSelectedIndex()).startsWith(prefix); i++) Device.key(-2);
		assertTrue(l.getItemText(l.getSelectedIndex()), l.getItemText(l.getSelectedIndex()).startsWith(prefix));
	}

	static String items(OptionList l) {
		StringBuilder b = new StringBuilder();
		// Each text ends with ';', so one result reads "Gina Finder;" and an empty list gives an
		// empty string.
		for (int i = 0; i < l.size(); i++) b.append(l.getItemText(i)).append(';');
		return b.toString();
	}

	/** A request of another member's phone to the server. */
	static String get(String path) throws Exception {
		// Talks to the server directly, as another phone would, and reads the whole body as one
		// token. An empty body makes Scanner.next throw NoSuchElementException.
		try (Scanner s = new Scanner(new java.net.URL("http://localhost:" + Device.server.port() + "/grid/" + path).openStream(), "ISO-8859-1")) {
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void j17RosterLoadsAfterLoginAndPollingStarts() throws Exception {
		home();
		Device.waitFor(d -> Db.user(ANN).polled, "the first poll");
		Contact2 bob = app.chatManager.findFriend(BOB, 1);
		assertEquals("Bob Dlamini (near Berea)", bob.locationLabel.text);
		assertEquals(Db.user(BOB).status, bob.getStatusText());
		// Every friend in Ann's Db record must be in the roster under the display name that
		// Db.display derives.
		for (String f : Db.user(ANN).friends) assertEquals(Db.display(Db.user(f)), app.chatManager.findFriend(f, 1).displayName);
		assertTrue(app.pendingRequest != null);
	}

	@Test
	public void j18FriendsScreenShowsTheRoster() throws Exception {
		ContactListScreen screen = friends();
		// Moves down, up to 20 times, until Bob is the current friend, because the profile
		// command's label carries the focused friend's name.
		for (int i = 0; i < 20 && !BOB.equals(app.chatManager.currentFriend().username); i++) Device.key(-2);
		assertEquals("Chat", screen.commandBar.defaultCommand.label);
		Device.command("View Bob Dlamini's profile");
		Device.waitFor(d -> d instanceof BaseCanvas && "Bob Dlamini's profile".equals(((BaseCanvas) d).title), "Bob's profile");
	}

	@Test
	public void j19OnlineUsersAddAsFriend() throws Exception {
		User fred = member("27830000101", "Fred Online", "Kimberley");
		// Fred is marked available so that the online-users list can show him. The finally block
		// sets him back to notavailable.
		fred.presence = "available";
		try {
			friends();
			Device.command("Online users");
			OptionList l = (OptionList) Device.waitForTitle("Online Grid users");
			focus(l, "Fred Online");
			Device.command("Add as friend");
			assertEquals("Successfully sent add request to Fred Online", Device.alert());
			assertTrue(fred.requests.contains(ANN));
			assertEquals(15, app.chatManager.findFriend(fred.username, 1).kind);
		} finally {
			fred.presence = "notavailable";
			forget(fred);
		}
	}

	@Test
	public void j20FindUserByNameOrNumber() throws Exception {
		User gina = member("27830000102", "Gina Finder", "Upington");
		try {
			friends();
			Device.menu("My friends", "Find friends");
			Form2 form = (Form2) Device.waitForTitle("Find friends");
			// A search with the field still empty only raises the warning. Ok closes it before the
			// name is typed.
			Device.command("Search");
			assertEquals("You did not specify who you want to add. Please specify someone", Device.alert());
			Device.command("Ok");
			Device.fill(form, (LayoutItem) Device.field(app.chatManager.canvas, "cellInput"), "gina");
			Device.command("Search");
			OptionList l = (OptionList) Device.waitFor(d -> d instanceof OptionList && "Friends".equals(((OptionList) d).title), "the results");
			assertEquals("Gina Finder;", items(l));
			Device.key(-5);
			Device.command("Add");
			assertEquals("Successfully sent add request to Gina Finder", Device.alert());
			assertTrue(gina.requests.contains(ANN));
			Device.command("Ok");
			form = (Form2) Device.waitForTitle("Find friends");
			// Searching for a phone number rather than a name opens the invite form, whose number
			// field is labelled with the number as typed, not normalised.
			Device.fill(form, (LayoutItem) Device.field(app.chatManager.canvas, "cellInput"), "0839990000");
			Device.command("Search");
			Device.waitForTitle("Invite friends");
			assertEquals("0839990000", app.desktopCreator.cellNumberField.getLabel());
		} finally {
			forget(gina);
		}
	}

	@Test
	public void j21AdvancedSearch() throws Exception {
		// All three live in Kuruman, so the city alone matches them. Ivy differs from Hugo by
		// gender and Jack by presence, and only Hugo should pass the two choice filters.
		User hugo = member("27830000103", "Hugo Seeker", "Kuruman"), ivy = member("27830000104", "Ivy Seeker", "Kuruman"), jack = member("27830000105", "Jack Seeker", "Kuruman");
		hugo.gender = jack.gender = "Male";
		ivy.gender = "Female";
		jack.presence = "available";
		try {
			friends();
			Device.menu("My friends", "Find friends");
			Device.waitForTitle("Find friends");
			Device.command("Advanced search");
			Form2 form = (Form2) Device.waitForTitle("Advanced search");
			Device.fill(form, (LayoutItem) Device.field(app.chatManager.canvas, "cityField"), "Kuruman");
			Device.select(form, (LayoutItem) Device.field(app.chatManager.canvas, "genderChoice"));
			// select has already pressed fire on the choice. Down and fire then pick the entry one
			// below, and for the status choice two downs pick the entry two below.
			Device.key(-2, -5);
			Device.select(form, (LayoutItem) Device.field(app.chatManager.canvas, "statusChoice"));
			Device.key(-2, -2, -5);
			Device.command("Search");
			OptionList l = (OptionList) Device.waitFor(d -> d instanceof OptionList && "Friends".equals(((OptionList) d).title), "the results");
			assertEquals("Hugo Seeker;", items(l));
			Device.key(-5);
			Device.command("Add");
			assertEquals("Successfully sent add request to Hugo Seeker", Device.alert());
			assertTrue(hugo.requests.contains(ANN));
		} finally {
			forget(hugo);
			Db.users.remove(ivy.username);
			Db.users.remove(jack.username);
		}
	}

	@Test
	public void j22InviteFromThePhoneBook() throws Exception {
		java.io.File book = java.io.File.createTempFile("contacts", ".txt");
		book.deleteOnExit();
		// Six contacts: one more than the five-person limit that Select all then runs into.
		java.nio.file.Files.write(book.toPath(), "Zoe Khumalo;0831230001\nA1;0831230002\nA2;0831230003\nA3;0831230004\nA4;0831230005\nA5;0831230006\n".getBytes("UTF-8"));
		// These properties are cleared in finally so that they do not carry into later tests in
		// the same JVM.
		System.setProperty("pim.contacts.file", book.getPath());
		System.setProperty("microedition.pim.version", "1.0");
		try {
			friends();
			Device.menu("My friends", "Find friends");
			Device.waitForTitle("Find friends");
			Device.command("Add from phone book");
			OptionList l = (OptionList) Device.waitForTitle("Phone book");
			assertEquals(6, l.size());
			Device.command("Select all");
			Device.command("Done");
			assertEquals("You can not invite more than 5 persons at a time.", Device.alert());
			Device.command("Ok");
			Device.waitForTitle("Phone book");
			Device.command("Select none");
			focus(l, "Zoe Khumalo (0831230001)");
			Device.key(-5);
			Device.command("Done");
			assertEquals("Thank you, we are sending your friends messages which they will be receiving shortly", Device.alert());
			// The last record sent is an SMS to Zoe's number in 27 form: 0831230001 becomes
			// 27831230001.
			assertTrue(Db.sent.toString(), Db.sent.get(Db.sent.size() - 1).startsWith("SMS|27831230001|Ann Smith invites you"));
		} finally {
			System.clearProperty("pim.contacts.file");
			System.clearProperty("microedition.pim.version");
		}
	}

	@Test
	public void j23InviteOneNumberBySms() throws Exception {
		friends();
		Device.menu("My friends", "Invite new friends");
		Form2 form = (Form2) Device.waitForTitle("Invite friends");
		Device.fill(form, app.desktopCreator.cellNumberField, "0831110000");
		Device.fill(form, app.desktopCreator.messageField, "Join me");
		Device.command("Send");
		assertEquals("Invited successfully", Device.alert());
		assertTrue(Db.sent.contains("SMS|27831110000|Ann Smith invites you to join: Join me Get it at http://localhost:" + Device.server.port() + "/grid/download"));
	}

	@Test
	public void j24RemoveFriends() throws Exception {
		User ivan = member("27830000104", "Ivan Leaving", "Mahikeng");
		home();
		// The friend is added straight through the tabs screen on the event thread, and the alert
		// this raises is consumed before Friends is opened.
		Device.onDevice(() -> app.getTabsScreen().addFriend(ivan.username, "Ivan Leaving", app.homeNavigator.form));
		Device.alert();
		friends();
		Device.menu("My friends", "Remove friends");
		OptionList l = (OptionList) Device.waitForTitle("Remove friend");
		Device.command("Select none");
		focus(l, "Ivan Leaving");
		Device.key(-5);
		Device.command("Done");
		assertEquals("Are you sure you want to delete the selected friends?", Device.alert());
		Device.command("Yes");
		// The predicate ignores the screen. It waits until the server no longer lists Ann among
		// Ivan's requests.
		Device.waitFor(d -> !ivan.requests.contains(ANN), "the removal");
		assertEquals("Successfully removed Ivan Leaving", Device.alert());
		assertEquals(null, app.chatManager.findFriend(ivan.username, 1));
	}

	@Test
	public void j26LatestFacesAddAsFriend() throws Exception {
		User jack = member("27830000105", "Jack Newface", "Bethlehem");
		try {
			friends();
			Device.menu("Blips and new stuff", "Latest faces");
			OptionList l = (OptionList) Device.waitForTitle("Latest faces");
			focus(l, "Jack Newface ( Bethlehem, age unknown )");
			Device.command("Add as friend");
			assertEquals("Successfully sent add request to Jack Newface", Device.alert());
			assertTrue(jack.requests.contains(ANN));
			assertEquals("Jack Newface", app.chatManager.findFriend(jack.username, 1).displayName);
		} finally {
			forget(jack);
		}
	}

	@Test
	public void j27SetOnlineStatus() throws Exception {
		home();
		Device.menu("My profile", "Set my online status", "Away");
		assertEquals("Successfully set your new status", Device.alert());
		assertEquals("away", Db.user(ANN).presence);
		dashboard();
		// After the presence change, the dashboard line still ends with the mood, each word
		// capitalised by TextUtil.
		assertTrue(app.homeNavigator.addressText.text, app.homeNavigator.addressText.text.endsWith("feeling " + TextUtil.capitalizeWords(Db.user(ANN).mood)));
		Device.menu("My profile", "Set my online status", "Available");
		Device.alert();
		assertEquals("available", Db.user(ANN).presence);
	}

	@Test
	public void j28SetStatusMessage() throws Exception {
		String old = Db.user(ANN).status;
		// Sets a new status and then the old one, so Ann's Db record ends as it began.
		for (String text : new String[] {"Gone fishing", old}) {
			HomeScreen h = dashboard();
			Device.select(h.form, (LayoutItem) Device.field(h, "changeStatusItem"));
			Form2 form = (Form2) Device.waitForTitle("Set status");
			Device.fill(form, (LayoutItem) Device.field(app.menuBuilder, "statusField"), text);
			Device.command("Ok");
			assertEquals("Successfully updated your status message", Device.alert());
			assertEquals(text, Db.user(ANN).status);
			Device.command("Ok");
			Device.waitFor(d -> d == h.form && h.statusText != null && text.equals(h.statusText.text), "the new status on the dashboard");
		}
		// Bob, who is in Ann's roster, must have a queued note carrying Ann's number and the first
		// status text.
		assertTrue(Db.user(BOB).notes.toString().contains("|13|" + ANN + "|0||Gone fishing|"));
	}

	@Test
	public void j29SetMood() throws Exception {
		String old = Db.user(ANN).mood;
		// The same round trip as j28, done for the mood. Each pass rebuilds the dashboard first so
		// that the mood item is current.
		for (String mood : new String[] {"SLEEPY", old}) {
			HomeScreen h = dashboard();
			Device.select(h.form, (LayoutItem) Device.field(h, "changeMoodItem"));
			OptionList l = (OptionList) Device.waitForTitle("Moods");
			focus(l, mood);
			Device.command("Set Mood");
			assertEquals("You have successfully set your mood '" + mood + "'", Device.alert());
			assertEquals(mood, Db.user(ANN).mood);
			Device.command("Ok");
			Device.waitFor(d -> d == h.form && h.addressText.text.endsWith("feeling " + TextUtil.capitalizeWords(mood)), "the mood on the dashboard");
		}
	}

	@Test
	public void j30FriendsChangesReachTheRoster() throws Exception {
		friends();
		Contact2 bob = app.chatManager.findFriend(BOB, 1);
		// Logs Bob in as a second phone and keeps only the sessionId value: on
		// "...|sessionId=abc|..." the regex leaves "abc".
		String sid = get("loginGridnChat?pk_sUserName=" + BOB + "&sPassword=secret2&sStatusMessage=available").replaceAll(".*sessionId=([^|]*).*", "$1");
		get("chat?sessionid=" + sid + "&command=setOnlineStatus&status=busy");
		get("updateUserStatus?type=status&pk_sUserName=" + BOB + "&bViewable=true&sStatusMessage=Hiking&networks=grid");
		get("setUserMood?pk_sUserName=" + BOB + "&mood=HUNGRY");
		// The mood is sent last and lands in statusMessage, so the test waits on it before
		// checking presence and status text.
		Device.waitFor(d -> "HUNGRY".equals(bob.statusMessage), "Bob's news");
		assertEquals(13, bob.kind);
		assertEquals("busy", bob.availability);
		assertEquals("Hiking", bob.getStatusText());
		get("updateUserStatus?type=status&pk_sUserName=" + BOB + "&bViewable=true&sStatusMessage=Surfing%20today&networks=grid");
		get("setUserMood?pk_sUserName=" + BOB + "&mood=COOL");
		get("chat?sessionid=" + sid + "&command=logoff");
		// After logoff, Bob's entry must reach kind 12 while the mood and status sent just before
		// still reach the roster.
		Device.waitFor(d -> bob.kind == 12 && "COOL".equals(bob.statusMessage), "Bob offline again");
		assertEquals("Surfing today", bob.getStatusText());
		Device.settle();
		// waitFor answers any news prompt that a poll raises, so the friends list should be
		// current again.
		Device.waitFor(d -> d == app.session.friendsList, "the friends list without the news prompt");
	}

	@Test
	public void j31ExternalNetworkAccountAndStatus() throws Exception {
		friends();
		Device.menu("Settings", "Twitter settings");
		Form2 form = (Form2) Device.waitForTitle("Twitter User Info.");
		Device.fill(form, (LayoutItem) Device.field(app.menuBuilder, "twitterUserField"), "annsmith");
		Device.fill(form, (LayoutItem) Device.field(app.menuBuilder, "twitterPassField"), "tweet1");
		Device.command("Submit");
		Device.waitForTitle("Friends");
		assertEquals("annsmith|tweet1", Db.user(ANN).netUser + "|" + Db.user(ANN).netPassword);
		HomeScreen h = dashboard();
		Device.select(h.form, (LayoutItem) Device.field(h, "changeStatusItem"));
		form = (Form2) Device.waitForTitle("Set status");
		Device.fill(form, (LayoutItem) Device.field(app.menuBuilder, "statusField"), Db.user(ANN).status);
		// select presses fire on the checkbox and ticks it, so the status is also sent to the
		// external network.
		Device.select(form, (LayoutItem) Device.field(app.menuBuilder, "twitterCheckbox"));
		Device.command("Ok");
		assertEquals("Your status has been successfully set in both lattice and twitter.", Device.alert());
		// The server records the status forwarded to the external network together with Ann's
		// account name.
		assertTrue(Db.sent.contains("TWITTER|annsmith|" + Db.user(ANN).status));
	}
}
