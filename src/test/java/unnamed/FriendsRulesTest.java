/*
 * Checks, on the running app, how the client parses a roster answer, how the friends list pages
 * through a server in steps of 250, and how it handles presence and chat notes that come back in a
 * PIGGYBACK envelope. Each test changes state on the shared GridController singleton: the roster's
 * friend Vector, the servlet URL, the username, the paging bounds and the pending poll. start()
 * snapshots all of that after the settings have loaded, and restore() writes it back and returns
 * to the saved screen so the next test starts from the same point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The roster answer (PROTOCOL.md R-10), the friends list's pages, and the PIGGYBACK envelope (1.8, 4.7). */
public class FriendsRulesTest {
	/**
	 * Snapshots taken in start() and written back in restore(); together they cover every piece of
	 * shared app state the tests change.
	 */
	GridController app;
	FriendList roster;
	Vector saved;
	Displayable screen;
	String servletUrl, username;
	PollTask poll;
	int first, last, busy;
	boolean more, loaded, finished;

	@Before
	public void start() throws Exception {
		// The wait ends only once a real screen is showing and the location settings have a
		// domain, so every field read below is already set.
		Device.start();
		screen = Device.waitFor(d -> d != StatusBar.instance && GridController.instance != null && GridController.instance.locationSettings != null
				&& GridController.instance.locationSettings.domain != null, "the settings loaded");
		app = GridController.instance;
		roster = app.chatManager;
		// A clone, because the tests empty and refill roster.friends; restore() copies the saved
		// elements back into that same Vector instead of replacing it.
		saved = (Vector) roster.friends.clone();
		servletUrl = app.servletUrl;
		username = app.locationSettings.username;
		// Every test runs under this fixed username; the real one is put back afterwards.
		app.locationSettings.username = "27820000000";
		poll = app.pendingRequest;
		first = app.session.getFriendsMenu().firstSelectable;
		last = app.session.friendsList.lastSelectable;
		more = roster.loaded;
		busy = roster.busyDepth;
		loaded = app.homeNavigator.friendsLoaded;
		finished = app.finished;
	}

	@After
	public void restore() throws Exception {
		app.servletUrl = servletUrl;
		app.locationSettings.username = username;
		// If no poll was pending before the test, any poll the test started is cancelled before
		// the field is reset to null.
		if (poll == null && app.pendingRequest != null) app.pendingRequest.cancel();
		app.pendingRequest = poll;
		roster.friends.removeAllElements();
		for (int i = 0; i < saved.size(); i++) roster.friends.addElement(saved.elementAt(i));
		app.session.friendsList.firstSelectable = first;
		app.session.friendsList.lastSelectable = last;
		app.session.setHasMorePages(more);
		roster.busyDepth = busy;
		app.homeNavigator.friendsLoaded = loaded;
		app.finished = finished;
		GridController.display.setCurrent(screen);
		// Blocks until the saved screen is current again, so the next test does not race the
		// display change.
		Device.waitFor(d -> d == screen, "the screen before the test");
	}

	Contact2 friend(String username) {
		return roster.findFriend(username, 1);
	}

	/**
	 * Returns the command-bar button whose label matches exactly, or null when that command is not
	 * offered.
	 */
	TextButton offered(String label) {
		Vector items = app.session.friendsList.commandBar.items;
		for (int i = 0; i < items.size(); i++)
			if (((TextButton) items.elementAt(i)).label.equals(label)) return (TextButton) items.elementAt(i);
		return null;
	}

	/**
	 * Fails if the command is missing, then runs it on the device thread, as a key press would.
	 */
	void pick(String label) throws Exception {
		TextButton command = offered(label);
		assertNotNull(label, command);
		Device.onDevice(() -> app.session.showScreen(command, app.session.friendsList));
	}

	@Test
	public void rosterAnswerFillsFriendList() {
		// Four friend rows of nine fields each; the asserts below expect three to be kept, with
		// bob@elsewhere left out.
		roster.loadFriends(TextUtil.split("5|9|27821111111|28.5|x|city@Johannesburg|Ann|available|At work|HAPPY|-"
				+ "|alice@bot|0|0|unknown|Alice Bot|available||NM|-|bob@elsewhere|1|1||Bob|available||NM|-"
				+ "|27823333333|1|1|||pending|Hi|SAD|-|0", "|"));
		assertEquals(3, roster.friends.size());
		assertEquals(1, roster.botCount);
		Contact2 ann = roster.findFriend("27821111111@" + GridController.getSetting("XMPP_HOST") + "/phone", 0);
		assertEquals("Ann", ann.displayName);
		// The location comes from the part after "city@"; the "x" given for latitude leads to the
		// 0 asserted next.
		assertEquals("Johannesburg", ann.location);
		assertEquals(13, ann.kind);
		assertEquals(28.5, ann.longitude, 0);
		assertEquals(0, ann.latitude, 0);
		assertEquals("At work", ann.getStatusText());
		assertEquals("HAPPY", ann.statusMessage);
		assertTrue(friend("alice").changed);
		assertEquals("Alice Bot", friend("alice").displayName);
		assertNull(friend("bob"));
		assertEquals(15, friend("27823333333").kind);
		// This row has an empty name field, so the display name falls back to the username.
		assertEquals("27823333333", friend("27823333333").displayName);
	}

	@Test
	public void friendsListPagesBy250() throws Exception {
		final StringBuffer asked = new StringBuffer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the startIndex/endIndex part of each query, then answers the first page with two
		// friends and any other page with one. The last value of the answer is 1 for page one and
		// 0 for page two, and the asserts tie it to whether Next page is offered.
		http.createContext("/", ex -> {
			String q = ex.getRequestURI().getQuery();
			asked.append(q.substring(q.indexOf("&startIndex"), q.indexOf("&sClientType")));
			byte[] body = (q.contains("startIndex=0&") ? "2|8|27824444444|0|0||Dan|available||NM|27825555555|0|0||Eve|unavailable||NM|1"
					: "1|8|27826666666|0|0||Fay|available||NM|0").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			app.servletUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/grid/";
			// Poses as the first page of 250 rows (0 to 249) with more to come, so Next page is on
			// the command bar.
			app.session.friendsList.firstSelectable = 0;
			app.session.friendsList.lastSelectable = 249;
			app.session.setHasMorePages(true);
			pick("Next page");
			Device.waitFor(d -> app.session.friendsList.lastSelectable == 250, "page 2");
			assertEquals("&startIndex=250&endIndex=499", asked.toString());
			assertEquals("Fay", friend("27826666666").displayName);
			assertNull(offered("Next page"));
			pick("Prev page");
			Device.waitFor(d -> app.session.friendsList.lastSelectable == 1, "page 1 (two friends)");
			assertEquals("&startIndex=250&endIndex=499&startIndex=0&endIndex=249", asked.toString());
			assertEquals(0, app.session.friendsList.firstSelectable);
			assertEquals(2, roster.friends.size());
			assertNotNull(offered("Next page"));
			assertNull(offered("Prev page"));
		} finally {
			// The server is stopped in finally, so its port is freed even when an assert fails.
			http.stop(0);
		}
	}

	@Test
	public void piggybackNotesUpdateRosterAndChat() throws Exception {
		String host = GridController.getSetting("XMPP_HOST");
		roster.loadFriends(TextUtil.split("2|8|27821111111|0|0||Ann|unavailable||NM|27822222222|0|0||Bob|unavailable||NM|0", "|"));
		FriendManager notes = app.getTabsScreen();
		String bobOnline = "MESSAGE|PRESENCE|27822222222@" + host + "|available|Bob|city@Durban";
		// The first note comes after "OK~", uses the /phone address and gives a suburb and a city.
		// The second note runs straight into PIGGYBACK with no "~" between them.
		notes.handleServerMessage("OK~MESSAGE|PRESENCE|27821111111@" + host + "/phone|available|Ann|suburb@unknown,city@Durban~" + bobOnline + "PIGGYBACK");
		assertEquals(13, friend("27821111111").kind);
		assertEquals("Durban", friend("27821111111").location);
		assertEquals(12, friend("27822222222").kind);
		notes.handleServerMessage(bobOnline + "~");
		// Here the envelope has no "OK~" prefix, and the first user's note says unavailable; the
		// asserts still expect the earlier kinds.
		notes.handleServerMessage("MESSAGE|PRESENCE|27821111111@" + host + "|unavailable|Ann~" + bobOnline + "~PIGGYBACK");
		assertEquals(13, friend("27821111111").kind);
		assertEquals(12, friend("27822222222").kind);
		ChatRoomController chat = app.getContactCache().state;
		chat.getChatScreen();
		// The tab count and selection are saved so that finally can trim away the tab this chat
		// adds.
		int tabs = chat.chatTabs.items.size(), selected = chat.chatTabs.selectedIndex;
		try {
			// The chat note carries the nick "Robert"; the tab is still expected to use the
			// roster's display name, and the history entry takes the form "username~text".
			notes.handleServerMessage("MESSAGE|chat|27822222222@" + host + "/phone|Hi there|Robert~PIGGYBACK");
			Session tab = (Session) chat.chatTabs.items.elementAt(chat.chatTabs.indexOf("27822222222@" + host));
			assertEquals("Bob", tab.name);
			assertTrue(tab.history.contains("27822222222~Hi there"));
			assertTrue(friend("27822222222").selected);
		} finally {
			chat.chatTabs.items.setSize(tabs);
			chat.chatTabs.selectedIndex = selected;
		}
	}
}
