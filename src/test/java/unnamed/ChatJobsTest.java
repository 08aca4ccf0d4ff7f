/*
 * Drives the phone client end to end against a local replacement server, covering one-to-one chat,
 * chat rooms, groups, and the news and requests lists. Each test logs Ann in on the emulated
 * device, presses commands and keys through Device, and checks both the screens and the server's
 * state. Other users act through plain HTTP requests to the same server, either with a chat
 * session id or by writing records straight into Db. Server internals with no accessor, such as
 * the rooms map and the usage counter, are read by reflection. The helpers stack: ready logs in
 * and settles the first poll, pickFriend and openChat build on it, and startRoom and openRoom
 * build the room screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import gridserver.Db;

/** Sections 5-7 of JOBS.md: one-to-one chat, chat rooms, requests and news. */
public class ChatJobsTest {
	static final String ANN = "27820000001", BOB = "27820000002", CAROL = "27820000003";

	/** A request to the replacement server as another user's phone sends it; the answer text. */
	static String http(String pathAndQuery) throws Exception {
		// Device.start runs first because the URL needs the port of Device.server.
		Device.start();
		java.net.URL u = new java.net.URL("http://localhost:" + Device.server.port() + "/grid/" + pathAndQuery);
		// The body is decoded as ISO-8859-1, so each byte becomes exactly one char.
		try (java.util.Scanner s = new java.util.Scanner(u.openStream(), "ISO-8859-1")) {
			// With "\\A" as the delimiter, next() returns the whole stream as a single token. An
			// empty body has no token, so hasNext is false and "" is returned.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Logs a second user in on the server; its chat session id. */
	static String session(String user, String password) throws Exception {
		// The login answer is pipe-separated text, and the session id sits between "sessionId="
		// and "|TermsConditions".
		String r = http("loginGridnChat?pk_sUserName=" + user + "&sPassword=" + password + "&sStatusMessage=available");
		// The +10 skips the ten chars of "sessionId=", so "…sessionId=abc|TermsConditions…" gives
		// "abc". If "|TermsConditions" is missing, indexOf gives -1 and substring throws, which
		// fails the test.
		return r.substring(r.indexOf("sessionId=") + 10, r.indexOf("|TermsConditions"));
	}

	/**
	 * Sends one command for a session. The command string may carry more query parameters after
	 * '&', and their values must already be URL-encoded, e.g. %40 for '@' and '+' for a space.
	 */
	static String chat(String sid, String command) throws Exception {
		return http("chat?sessionid=" + sid + "&command=" + command);
	}

	/** Waits for the alert with this text. */
	static void alert(String text) throws Exception {
		// Matches on the exact alert text. The check is wrapped in try/catch because alertText can
		// throw a checked exception, which the predicate may not.
		Device.waitFor(d -> {
			try {
				return d instanceof AlertBox && text.equals(Device.alertText());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "alert \"" + text + "\"");
	}

	/**
	 * The running client's controller. Every test reaches the client's state through it.
	 */
	static GridController app() {
		return GridController.instance;
	}

	/** Logs Ann in and lets the first poll deliver what waits for her; answers No to the news prompt it raises. */
	static void ready() throws Exception {
		Device.login(ANN, "secret1");
		// The wait runs only while the server has not yet marked Ann polled or still holds notes
		// for her. The sleep then gives the client time to act on what that poll delivered before
		// the test looks at the screen.
		if (!Db.user(ANN).polled || !Db.user(ANN).notes.isEmpty()) {
			Device.waitFor(d -> Db.user(ANN).polled && Db.user(ANN).notes.isEmpty(), "Ann's poll");
			Thread.sleep(1500);
		}
		// The first poll may raise the news prompt, and answering No dismisses it so the test does
		// not start under an alert.
		if (Device.current() instanceof AlertBox && "You have new news and requests. Do you want to view it now?".equals(Device.alertText())) Device.command("No");
		// Logs in a second time so the test starts from what a login shows, not from wherever the
		// prompt's No led.
		Device.login(ANN, "secret1");
	}

	/** Home > My friends, then down to the friend, as the arrow keys do. */
	static ContactListScreen pickFriend(String username) throws Exception {
		ready();
		Device.command("Friends");
		ContactListScreen list = (ContactListScreen) Device.waitForTitle("Friends");
		// Presses key -2 until chatManager's current friend is the wanted user. The cap of 20
		// stops a missing friend from looping forever, and the assert then fails with both names.
		for (int i = 0; i < 20 && !username.equals(app().chatManager.currentFriend().username); i++) Device.key(-2);
		assertEquals(username, app().chatManager.currentFriend().username);
		return list;
	}

	static Form2 openChat(String username) throws Exception {
		pickFriend(username);
		Device.command("Chat");
		// The chat screen is recognised by identity with the controller's chatScreen, not by a
		// title.
		return (Form2) Device.waitFor(d -> d == app().getContactCache().state.chatScreen, "the chat screen");
	}

	/**
	 * Returns every line of the selected tab's Session, not just the last, each followed by "\n".
	 * Lines "a" and "b" give "a\nb\n", and a tab with no lines gives "".
	 */
	static String lastLine(WrappedListView tabs) {
		Session s = (Session) tabs.items.elementAt(tabs.selectedIndex);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.members.size(); i++) b.append(s.members.elementAt(i)).append('\n');
		return b.toString();
	}

	@Test
	public void openChatAndSend() throws Exception {
		Form2 chat = openChat(BOB);
		ChatRoomController st = app().getContactCache().state;
		// The selected tab's value is the friend's chat id, here Bob's number plus "@localhost".
		assertEquals(BOB + "@localhost", st.chatTabs.getValue(st.chatTabs.selectedIndex));
		Device.fill(chat, st.messageBox, "Hello Bob");
		Device.command("Send");
		// (?s) lets the leading .* span the earlier lines, so only the final line must read "Me
		// (…) : Hello Bob".
		assertTrue(lastLine(st.chatTabs), lastLine(st.chatTabs).matches("(?s).*Me \\(.*\\) : Hello Bob\n"));
		// Waits until the newest entry of Bob's server-side history with Ann has the sent text in
		// its third field, index 2.
		Device.waitFor(d -> Db.user(BOB).history.get(ANN) != null && "Hello Bob".equals(Db.user(BOB).history.get(ANN).get(Db.user(BOB).history.get(ANN).size() - 1)[2]), "Bob's copy");
	}

	@Test
	public void receiveMessage() throws Exception {
		ready();
		// Bob logs in over HTTP. The finally block logs him off so he does not stay online for
		// later tests.
		String bob = session(BOB, "secret2");
		try {
			// Sends to Ann's chat id, with %40 standing for '@' and '+' for the space in the
			// message.
			chat(bob, "sendMessage&to=" + ANN + "%40localhost&message=Hi+Ann");
			alert("Message from Bob Dlamini do you want to check it out?");
			// Before the alert is answered, Bob's roster entry is already the selected friend.
			assertTrue(app().chatManager.findFriend(BOB + "@localhost", 0).selected);
			Device.command("Yes");
			ChatRoomController st = app().getContactCache().state;
			// Answering Yes leads to the chat screen, with Bob's tab selected.
			Device.waitFor(d -> d == st.chatScreen, "the chat screen");
			assertEquals(BOB + "@localhost", st.chatTabs.getValue(st.chatTabs.selectedIndex));
			assertTrue(lastLine(st.chatTabs), lastLine(st.chatTabs).matches("(?s).*Bob Dlamini \\(.*\\) : Hi Ann\n"));
		} finally {
			chat(bob, "logoff");
		}
	}

	static int imCount() {
		try {
			// imCount is a private static map on GridServer, so it is read by reflection.
			// get(null) works because the field is static.
			java.lang.reflect.Field f = gridserver.GridServer.class.getDeclaredField("imCount");
			f.setAccessible(true);
			Integer n = ((java.util.Map<String, Integer>) f.get(null)).get(ANN);
			// A missing entry for Ann counts as 0, so a first close is seen as going from 0 to 1.
			return n == null ? 0 : n;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lines of the selected chat tab, joined with spaces. */
	static String shown() {
		// Newlines become spaces, so the final line is followed by a space. Lines "x" and "y" give
		// "x y ", which is why endsWith checks in the tests end in a space.
		return lastLine(state().chatTabs).replace('\n', ' ');
	}

	/** Waits up to 30 s: long enough for the program's next poll. */
	static Displayable until(java.util.function.Predicate<Displayable> p, String what) throws Exception {
		// Unlike Device.waitFor, this uses its own 30 s deadline and checks the current screen
		// every 200 ms. A null screen is skipped rather than tested.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Displayable d = Device.current();
			if (d != null && p.test(d)) return d;
			Thread.sleep(200);
		}
		// On timeout, the error describes the screen that is showing, to help explain the failure.
		throw new AssertionError("waited for " + what + ", screen is " + Device.describe(Device.current()));
	}

	static ChatRoomController state() {
		return app().getContactCache().state;
	}

	@Test
	public void chatHistory() throws Exception {
		Form2 chat = openChat(CAROL);
		Device.fill(chat, state().messageBox, "Exam notes");
		Device.command("Send");
		// Waits for Ann's server history with Carol to exist, so the message is stored before the
		// chat is closed.
		Device.waitFor(d -> Db.user(ANN).history.get(CAROL) != null, "the saved message");
		Device.command("Close chat");
		chat = openChat(CAROL);
		// A reopened tab starts empty, and stored lines come back only through Show chat history.
		assertEquals("", lastLine(state().chatTabs));
		Device.menu("Chat history", "Show chat history");
		Device.waitFor(d -> lastLine(state().chatTabs).contains("Exam notes"), "the history");
		// With no leading .*, the history must begin with a "Me (" line and end with the sent
		// text.
		assertTrue(lastLine(state().chatTabs), lastLine(state().chatTabs).matches("(?s)Me \\(.*Exam notes\n"));
	}

	@Test
	public void saveChatOffAndOn() throws Exception {
		openChat(CAROL);
		Device.menu("Chat history", "Save chat off");
		alert("From now on, chat messages will not be saved in chat history");
		// The server flag has already changed while the confirmation alert is still up, before Ok
		// is pressed.
		assertTrue(!Db.user(ANN).saveChat);
		Device.command("Ok");
		// Ok must lead back to the chat screen before the menu can be used again.
		Device.waitFor(d -> d == state().chatScreen, "the chat screen");
		Device.menu("Chat history", "Save chat on");
		alert("From now on, chat messages will be saved in chat history");
		assertTrue(Db.user(ANN).saveChat);
	}

	@Test
	public void closeChatTab() throws Exception {
		openChat(CAROL);
		// Reads the count before closing, so the check below does not depend on earlier tests.
		int before = imCount();
		Device.command("Close chat");
		Device.waitForTitle("Friends");
		assertEquals(-1, state().chatTabs.indexOf(CAROL + "@localhost"));
		// Closing must add exactly one to Ann's count. It is waited for rather than asserted at
		// once, so the server has time to record it after the Friends screen shows.
		Device.waitFor(d -> imCount() == before + 1, "the usage count");
	}

	@Test
	public void chatExtras() throws Exception {
		Form2 chat = openChat(CAROL);
		Device.command("Insert emoticons");
		Device.waitForTitle("Emoticons");
		Device.command("Add");
		TextBox box = (TextBox) Device.waitFor(d -> d instanceof TextBox, "the message box");
		String code = GridController.getBootstrap().smileyData[1];
		// Add, pressed with no key presses, must put the second entry of the bootstrap's smiley
		// codes into the message box.
		assertEquals(code, box.getString());
		// The TextBox's send command is the private field sendCommand. It is fired on the device
		// thread through the display's commandAction, the same path a user's choice takes.
		javax.microedition.lcdui.Command send = (javax.microedition.lcdui.Command) Device.field(state(), "sendCommand");
		Device.onDevice(() -> Device.display.commandAction(send, box));
		Device.waitFor(d -> d == state().chatScreen, "the chat screen");
		assertTrue(lastLine(state().chatTabs).endsWith(") : " + code + "\n"));
		// The profile command's label is built from Carol's display name.
		Device.command("Carol Naidoo's profile");
		Device.waitForTitle("Carol Naidoo's profile");
		Device.command("Back");
		// Back from the profile must return to the very same chat Form2 instance.
		Device.waitFor(d -> d == chat, "the chat screen");
		Device.command("Chat settings");
		Device.waitForTitle("Chat settings");
	}

	/** Friends > Chatrooms > Start chatroom, named, with Bob and Carol; ends on the room list. */
	static OptionList startRoom(String name) throws Exception {
		ready();
		Device.command("Friends");
		Device.waitForTitle("Friends");
		Device.menu("Chatrooms", "Start chatroom");
		Form2 form = (Form2) Device.waitForTitle("Chatroom name");
		// The name goes into the controller's chatroomNameField on the form that is showing.
		Device.fill(form, state().chatroomNameField, name);
		Device.command("Ok");
		Device.waitForTitle("Select friends");
		// Select all marks every friend on the list, so both Bob and Carol are invited.
		Device.command("Select all");
		Device.command("Create room");
		return (OptionList) Device.waitForTitle("Chatroom list");
	}

	@Test
	public void startChatroom() throws Exception {
		ready();
		String bob = session(BOB, "secret2");
		try {
			// Waits up to the poll-length deadline for Bob's roster entry to reach kind 13 after
			// his HTTP login.
			until(d -> app().chatManager.findFriend(BOB + "@localhost", 0).kind == 13, "Bob online");
			// Opens a chat with Bob before the room is made, which the message in the last
			// assertion relies on.
			openChat(BOB);
			OptionList rooms = startRoom("Study group");
			choose(rooms, "Study group");
			// Each item's data on the room list is the room's chat id.
			String jid = (String) rooms.getItemData(rooms.getSelectedIndex());
			// Right after creation only Ann is a member, while the friends picked are only
			// invited.
			assertEquals("[" + ANN + "]", String.valueOf(roomMembers(jid)));
			// Carol's server-side notes must hold an invitation that names the room address and
			// the room's id.
			assertTrue(Db.user(CAROL).notes.toString().contains("|Study group@conference.localhost|New Chatroom request from friend," + jid + "|"));
			assertTrue("the first friend of the roster, with an open chat, is offered", Db.user(BOB).notes.toString().contains("|Study group@conference.localhost|"));
		} finally {
			chat(bob, "logoff");
		}
	}

	/** Moves the list's selection to the item with this text, as the arrow keys do. */
	static void choose(OptionList list, String text) throws Exception {
		// Same stepping as pickFriend, but on any OptionList and capped at 40 presses.
		for (int i = 0; i < 40 && !text.equals(list.getItemText(list.getSelectedIndex())); i++) Device.key(-2);
		assertEquals(text, list.getItemText(list.getSelectedIndex()));
	}

	@Test
	public void chatroomListChatAndLeave() throws Exception {
		OptionList rooms = startRoom("Book club");
		choose(rooms, "Book club");
		String jid = (String) rooms.getItemData(rooms.getSelectedIndex());
		Device.command("Chat");
		Device.waitFor(d -> d == state().chatScreen, "the room tab");
		// A room tab holds the room id as its value and the room name as its title.
		assertEquals(jid, state().chatTabs.getValue(state().chatTabs.selectedIndex));
		assertEquals("Book club", state().chatTabs.getItemTitle(state().chatTabs.selectedIndex));
		Device.command("Back");
		rooms = (OptionList) Device.waitForTitle("Chatroom list");
		choose(rooms, "Book club");
		Device.command("Leave room");
		// Waits for the client to drop the room from its own list before the server is checked.
		Device.waitFor(d -> app().getContactCache().indexOfRoom(jid) == -1, "the room to go");
		// Once the last member leaves, the server no longer has the room, so roomMembers gives
		// null.
		assertEquals(null, roomMembers(jid));
		// Either screen is accepted after leaving.
		Device.waitFor(d -> d == app().session.friendsList || d == state().chatroomListScreen, "the friends or the room list");
	}

	/** The members of a room on the server, or null when it is closed. */
	static java.util.Set<String> roomMembers(String jid) throws Exception {
		Object room = roomObj(jid);
		// The member set is the private field "members" of the server's room object.
		return room == null ? null : (java.util.Set<String>) Device.field(room, "members");
	}

	static Form2 openRoom(String name) throws Exception {
		OptionList rooms = startRoom(name);
		choose(rooms, name);
		Device.command("Chat");
		return (Form2) Device.waitFor(d -> d == state().chatScreen, "the room tab");
	}

	@Test
	public void inARoom() throws Exception {
		Form2 chat = openRoom("Team talk");
		String jid = state().chatTabs.getValue(state().chatTabs.selectedIndex);
		Device.fill(chat, state().messageBox, "Welcome all");
		Device.command("Send");
		// The endsWith string carries a trailing space because shown turns each newline into a
		// space.
		assertTrue(shown().endsWith(") : Welcome all "));
		Device.command("View members");
		OptionList members = (OptionList) Device.waitForTitle("Team talk members");
		// Ann is the only member, shown by her display name.
		assertEquals("Ann Smith", members.getItemText(0));
		Device.command("Back");
		Device.waitFor(d -> d == chat, "the room tab");
		Device.command("Rename chatroom");
		Form2 rename = (Form2) Device.waitForTitle("Rename chatroom");
		Device.fill(rename, state().renameField, "Team chat");
		Device.command("Ok");
		Device.waitFor(d -> d == chat, "the room tab");
		assertEquals("Team chat", state().chatTabs.getItemTitle(state().chatTabs.selectedIndex));
		// The rename must reach the server's room object, as its alias field.
		assertEquals("Team chat", Device.field(roomObj(jid), "alias"));
		Device.command("Add to chatroom");
		Device.waitForTitle("Select friends");
		Device.command("Select all");
		Device.command("Add");
		alert("Friends are invited successfully");
		// Add records Carol in the room's invited set, not as a member.
		assertTrue(((java.util.Set<String>) Device.field(roomObj(jid), "invited")).contains(CAROL));
		Device.command("Ok");
		Device.waitFor(d -> d == chat, "the room tab");
		Device.command("Leave room");
		Device.waitFor(d -> app().getContactCache().indexOfRoom(jid) == -1, "the room to go");
		// After leaving, the room's tab is gone and so is the room on the server.
		assertEquals(-1, state().chatTabs.indexOf(jid));
		assertEquals(null, roomMembers(jid));
	}

	@Test
	public void roomNewsFromOthers() throws Exception {
		openRoom("Lunch");
		String jid = state().chatTabs.getValue(state().chatTabs.selectedIndex);
		// The room id goes into query strings, so '@' is sent as %40.
		String room = jid.replace("@", "%40");
		String bob = session(BOB, "secret2");
		try {
			// Bob joins, writes, renames and leaves, all through HTTP. Each event reaches Ann's
			// client only through its polls.
			chat(bob, "joinRoom&room=" + room + "&nick=" + BOB);
			chat(bob, "sendGroupMessage&room=" + room + "&message=Pizza+at+one");
			chat(bob, "renameConference&room=" + room + "&aliasName=Lunch+plans");
			chat(bob, "leaveRoom&room=" + room + "&nick=" + BOB);
			// Leaving is the last event sent, so the test waits for it and then checks that all of
			// them are in the tab.
			until(d -> shown().contains("has left the room"), "Bob leaving");
			String tab = shown();
			assertTrue(tab, tab.contains("Bob Dlamini (") && tab.contains(") : has joined the room") && tab.contains(") : Pizza at one")
					&& tab.contains("Bob Dlamini has changed the chat topic to 'Lunch plans'") && tab.contains(") : Bob Dlamini has left the room"));
			assertEquals("Lunch plans", state().chatTabs.getItemTitle(state().chatTabs.selectedIndex));
			// The client's roomEntries keeps each room as "id|alias", and the rename must update
			// the alias.
			assertEquals(jid + "|Lunch plans", app().getContactCache().roomEntries.elementAt(app().getContactCache().indexOfRoom(jid)));
		} finally {
			chat(bob, "logoff");
		}
	}

	@Test
	public void roomInvitationDenyAndAccept() throws Exception {
		ready();
		String bob = session(BOB, "secret2");
		try {
			// Creates two rooms, each naming Ann as a buddy. room() cuts the new room's id out of
			// each answer.
			String quiz = room(chat(bob, "createConference&reason=x&nick=" + BOB + "&roomAliasName=Quiz&buddy=" + ANN));
			String movie = room(chat(bob, "createConference&reason=x&nick=" + BOB + "&roomAliasName=Movie+night&buddy=" + ANN + "&buddy=" + CAROL));
			OptionList requests = newsPrompt();
			// The expected text has two spaces before the room name, and choose needs an exact
			// match.
			choose(requests, "Bob Dlamini invited you to join the chatroom called  Quiz");
			Device.command("View");
			Device.waitForTitle("Accept Deny");
			// These two key presses come before Ok, which the alert then reports as a rejection.
			Device.key(-2, -5);
			Device.command("Ok");
			alert("Rejected successfully");
			// Rejecting removes Ann from the room's invited set.
			assertTrue(((java.util.Set<String>) Device.field(roomObj(quiz), "invited")).isEmpty());
			Device.command("Ok");
			// listed waits past the alert for the Requests screen to confirm the rejected
			// invitation is gone.
			assertTrue(!listed("Bob Dlamini invited you to join the chatroom called  Quiz"));
			requests = (OptionList) Device.waitForTitle("Requests");
			choose(requests, "Bob Dlamini invited you to join the chatroom called  Movie night");
			Device.command("View");
			Device.waitForTitle("Accept Deny");
			// Ok with no key presses accepts, which opens the room's tab.
			Device.command("Ok");
			Device.waitFor(d -> d == state().chatScreen, "the room tab");
			assertEquals("Movie night", state().chatTabs.getItemTitle(state().chatTabs.selectedIndex));
			assertTrue(roomMembers(movie).contains(ANN));
		} finally {
			chat(bob, "logoff");
		}
	}

	/** The room JID of a createConference answer. */
	static String room(String reply) {
		return reply.substring(reply.indexOf("PRESENCE|") + 9, reply.indexOf('/'));
	}

	/** A chat room of the server's state. */
	static Object roomObj(String jid) throws Exception {
		// rooms is a private static map on GridServer keyed by room id, so a closed or unknown
		// room gives null.
		java.lang.reflect.Field f = gridserver.GridServer.class.getDeclaredField("rooms");
		f.setAccessible(true);
		return ((java.util.Map<String, Object>) f.get(null)).get(jid);
	}

	@Test
	public void groupChatroom() throws Exception {
		// Ann owns a public group, and Bob and Carol are then added through the accept form of
		// joinToCircle.
		group(ANN, "Roommates", 0);
		for (String u : new String[] {BOB, CAROL}) http("joinToCircle?type=accept&pk_sUserName=" + u + "&pk_sCircleName=Roommates&iMembershipType=2");
		ready();
		Device.command("Friends");
		Device.waitForTitle("Friends");
		Device.menu("Blips and new stuff", "My groups");
		// Waits until the groups list is filled, not just shown.
		Displayable list = Device.waitFor(d -> d instanceof OptionList && ((OptionList) d).size() > 0, "my groups");
		choose((OptionList) list, "Roommates");
		// Key -5 on the chosen group leads to its details screen.
		Device.key(-5);
		Device.waitForTitle("Group details");
		Device.command("Start chatroom");
		Form2 form = (Form2) Device.waitForTitle("Chatroom name");
		Device.fill(form, state().chatroomNameField, "Flat meeting");
		Device.command("Ok");
		OptionList friends = (OptionList) Device.waitForTitle("Select friends");
		// When started from a group, the friend picker lists the group's other members, Bob then
		// Carol.
		assertEquals("Bob Dlamini|Carol Naidoo", friends.getItemText(0) + "|" + friends.getItemText(1));
		Device.command("Select all");
		Device.command("Create room");
		OptionList rooms = (OptionList) Device.waitForTitle("Chatroom list");
		choose(rooms, "Flat meeting");
		assertTrue(Db.user(CAROL).notes.toString().contains("|Flat meeting@conference.localhost|"));
	}

	/** A new member (registered on the server) who logs in and asks Ann to be friends; its session id. */
	static String stranger(String nick, String number) throws Exception {
		// Registers a new member, whose password is then read back from Db to log in.
		http("register?mode=register&username=" + nick + "&msisdn=" + number + "&source=J2ME");
		String sid = session(number, Db.user(number).password);
		// The new member asks Ann to be friends, which becomes a request in her notes.
		chat(sid, "addMultipleBuddy&domain=localhost&buddy=" + ANN);
		return sid;
	}

	/** Whether the Requests screen on display lists this text. */
	static boolean listed(String text) throws Exception {
		// Waits for any screen that is not an alert first, since the tests call this just after
		// pressing Ok on one.
		Displayable d = Device.waitFor(x -> !(x instanceof AlertBox), "the screen after the alert");
		// A screen that is not an OptionList counts as not listing the text.
		OptionList list = d instanceof OptionList ? (OptionList) d : null;
		for (int i = 0; list != null && i < list.size(); i++) if (text.equals(list.getItemText(i))) return true;
		return false;
	}

	/** Waits for the news prompt and answers Yes: the list of the newest item. */
	static OptionList newsPrompt() throws Exception {
		// The prompt appears only after a poll, hence the 30 s wait.
		until(d -> d instanceof AlertBox, "the news prompt");
		assertEquals("You have new news and requests. Do you want to view it now?", Device.alertText());
		Device.command("Yes");
		// Either title is accepted, because the list that opens depends on the newest item.
		return (OptionList) Device.waitFor(d -> d instanceof OptionList && ("Requests".equals(((OptionList) d).title) || "News feed".equals(((OptionList) d).title)), "the news or requests");
	}

	@Test
	public void friendRequestArrives() throws Exception {
		ready();
		String sid = stranger("frank", "27820000011");
		try {
			OptionList requests = newsPrompt();
			assertEquals("Requests", requests.title);
			choose(requests, "frank wants to be your friend. Do you agree?");
			Device.command("View");
			// The accept form is the canvas's own form instance.
			Device.waitFor(d -> d == app().chatManager.canvas.getAcceptDenyForm(), "the accept form");
			Device.command("Ok");
			alert("Successfully accepted.");
			assertTrue(Db.user(ANN).friends.contains("27820000011"));
			// Accepting adds the friend to the server's list and to the client's roster.
			assertTrue(app().chatManager.findFriend("27820000011@localhost", 0) != null);
		} finally {
			chat(sid, "logoff");
		}
	}

	@Test
	public void friendRequestAsProfile() throws Exception {
		ready();
		String sid = stranger("gina", "27820000012");
		try {
			choose(newsPrompt(), "gina wants to be your friend. Do you agree?");
			Device.command("View");
			Device.waitFor(d -> d == app().chatManager.canvas.getAcceptDenyForm(), "the accept form");
			// The label has a space before "'s", built from the nick.
			Device.command("gina 's profile");
			// The profile screen is the private chatMenu field of menuBuilder, read before waiting
			// so it can be compared by identity.
			Object profile = Device.field(app().menuBuilder, "chatMenu");
			Device.waitFor(d -> d == profile, "the profile");
			// Deny is pressed on the profile screen, not on the accept form.
			Device.command("Deny");
			alert("Successfully denied.");
			assertTrue(!Db.user(ANN).requests.contains("27820000012"));
			Device.command("Ok");
			assertTrue(!listed("gina wants to be your friend. Do you agree?"));
		} finally {
			chat(sid, "logoff");
		}
	}

	@Test
	public void clearRequests() throws Exception {
		ready();
		// Two requests, so Clear can be shown to remove only the chosen one.
		String hank = stranger("hank", "27820000013"), ivan = stranger("ivan", "27820000014");
		try {
			choose(newsPrompt(), "hank wants to be your friend. Do you agree?");
			Device.command("Clear");
			alert("Are you sure you want to clear the request?");
			Device.command("Yes");
			alert("Successfully denied.");
			assertTrue(!Db.user(ANN).requests.contains("27820000013") && Db.user(ANN).requests.contains("27820000014"));
			Device.command("Ok");
			assertTrue(!listed("hank wants to be your friend. Do you agree?") && listed("ivan wants to be your friend. Do you agree?"));
			Device.command("Clear all");
			alert("Are you sure you want to clear all your requests?");
			Device.command("Yes");
			alert("Successfully cleared all requests");
			assertTrue(Db.user(ANN).requests.isEmpty());
			// Clear all empties the client's request list as well as the server's.
			assertEquals(0, app().getTabsScreen().chat.requestList.size());
			Device.command("Ok");
			// With no requests left, Ok goes back to the dashboard and not to the list.
			Device.waitFor(d -> d == app().homeNavigator.form, "the dashboard, where the emptied Requests screen returns to");
		} finally {
			chat(hank, "logoff");
			chat(ivan, "logoff");
		}
	}

	@Test
	public void newsItems() throws Exception {
		ready();
		// Db.notify writes a pipe-separated record straight into Ann's notes, to be delivered by
		// her next poll. The first field decides which text the client shows.
		Db.notify(ANN, "11|" + BOB + "|0||2|" + Db.date(System.currentTimeMillis()) + "|Bob Dlamini");
		// The current status is read so the expected news text matches it exactly.
		String status = Db.user(CAROL).status;
		Db.notify(ANN, "13|" + CAROL + "|0||" + status + "|" + Db.date(System.currentTimeMillis()) + "|Carol Naidoo");
		OptionList news = newsPrompt();
		choose(news, "Carol Naidoo has changed status message to " + status);
		Device.command("View");
		Form2 details = (Form2) Device.waitForTitle("Details");
		Device.command("View profile");
		Object profile = Device.field(app().menuBuilder, "chatMenu");
		Device.waitFor(d -> d == profile, "the profile");
		Device.command("Back");
		Device.waitFor(d -> d == details, "the details");
		Device.command("Back");
		news = (OptionList) Device.waitForTitle("News feed");
		// Selects the item built from the first record.
		choose(news, "You did not read 2 message from Bob Dlamini in last session");
		Device.command("View");
		Device.waitForTitle("Details");
		// Reply opens a chat with the item's sender.
		Device.command("Reply");
		Device.waitFor(d -> d == state().chatScreen, "the chat");
		assertEquals(BOB + "@localhost", state().chatTabs.getValue(state().chatTabs.selectedIndex));
	}

	@Test
	public void clearNews() throws Exception {
		ready();
		Db.notify(ANN, "4|" + BOB + "|0|Sunset|Look|" + Db.date(System.currentTimeMillis()) + "|Bob Dlamini");
		Db.notify(ANN, "4|" + CAROL + "|0|Beach|Nice|" + Db.date(System.currentTimeMillis()) + "|Carol Naidoo");
		// Clear removes only the selected item, and the other one is checked below.
		choose(newsPrompt(), "Carol Naidoo wants you to view a blip called Beach. Nice");
		Device.command("Clear");
		alert("Are you sure you want to clear the news?");
		Device.command("Yes");
		alert("Successfully cleared the news");
		Device.command("Ok");
		assertTrue(!listed("Carol Naidoo wants you to view a blip called Beach. Nice") && listed("Bob Dlamini wants you to view a blip called Sunset. Look"));
		Device.command("Clear all");
		alert("Are you sure you want to clear all your news?");
		Device.command("Yes");
		alert("Successfully cleared all news");
		assertEquals(0, app().getTabsScreen().chat.newsList.size());
	}

	/** A group made on the server by its owner: type 0 public, 1 private, 2 protected. */
	static void group(String owner, String name, int type) throws Exception {
		// Most optional group fields are sent empty.
		http("createCircle?pk_sUserName=" + owner + "&pk_sCircleName=" + name + "&iCircleType=" + type + "&sCircleDescription=&sTags=&sInvitationMessage=&sGroupAvatarURL=x&sCategory=Default&noOfInvitations=0&inviteTo=");
	}

	static boolean member(String user, String group) throws Exception {
		// The getDetails answer is split on '|', and field index 10 is compared with "yes"
		// ignoring case. An answer with fewer than eleven fields throws
		// ArrayIndexOutOfBoundsException.
		return http("getDetails?pk_sCircleName=" + group + "&pk_sUserName=" + user + "&type=circle").split("\\|")[10].equalsIgnoreCase("yes");
	}

	@Test
	public void groupRequests() throws Exception {
		// Ann owns a protected group and Carol a private one, following the type codes in group's
		// comment.
		group(ANN, "Chess", 2);
		group(CAROL, "Quilting", 1);
		ready();
		// Bob asks to join Ann's group, which makes a request for Ann as its owner.
		http("requestToJoinInCircle?pk_sUserName=" + BOB + "&pk_sCircleName=Chess");
		// %7C is the URL encoding of '|' after Ann's number.
		http("inviteToCircle?to_pk_sUserName=" + ANN + "%7C&from_pk_sUserName=" + CAROL + "&pk_sCircleName=Quilting");
		OptionList requests = newsPrompt();
		choose(requests, "Bob Dlamini requested to join the group Chess");
		Device.command("View");
		Device.waitForTitle("Details");
		Device.command("Ok");
		alert("Accepted successfully");
		assertTrue(member(BOB, "Chess"));
		Device.command("Ok");
		assertTrue(!listed("Bob Dlamini requested to join the group Chess"));
		requests = (OptionList) Device.waitForTitle("Requests");
		choose(requests, "Carol Naidoo invited you to join the group Quilting");
		Device.command("View");
		Device.waitForTitle("Details");
		Device.command("Ok");
		// Accepting an invitation leads to My groups rather than back to the Requests list.
		Device.waitForTitle("My groups");
		assertTrue(member(ANN, "Quilting"));
	}

	@Test
	public void clearGroupJoinRequest() throws Exception {
		group(ANN, "Darts", 2);
		ready();
		http("requestToJoinInCircle?pk_sUserName=27820000004&pk_sCircleName=Darts");
		choose(newsPrompt(), "David Mokoena requested to join the group Darts");
		Device.command("Clear");
		alert("Are you sure you want to clear the request?");
		Device.command("Yes");
		alert("Rejected successfully");
		// After Clear, the member's details must no longer end with "|pending".
		assertTrue(!http("getDetails?pk_sCircleName=Darts&pk_sUserName=27820000004&type=circle").endsWith("|pending"));
		Device.command("Ok");
		assertTrue(!listed("David Mokoena requested to join the group Darts"));
	}

	@Test
	public void acceptJoinRequestToAGroupNamedWithAnAmpersand() throws Exception {
		// The group name "Fish & Chips" is sent URL-encoded, so the '&' does not split the query.
		group(ANN, "Fish%20%26%20Chips", 2);
		ready();
		http("requestToJoinInCircle?pk_sUserName=27820000004&pk_sCircleName=Fish%20%26%20Chips");
		// The request text shows the decoded name, and the accept that follows must still work on
		// the server.
		choose(newsPrompt(), "David Mokoena requested to join the group Fish & Chips");
		Device.command("View");
		Device.waitForTitle("Details");
		Device.command("Ok");
		alert("Accepted successfully");
		assertTrue(member("27820000004", "Fish%20%26%20Chips"));
	}

	/** Friends > Online users, pick the member, Add as friend. */
	static void addOnline(String nick) throws Exception {
		Device.login(ANN, "secret1");
		Device.command("Friends");
		Device.waitForTitle("Friends");
		Device.command("Online users");
		// The online list is recognised by identity with the session's list.
		OptionList online = (OptionList) Device.waitFor(d -> d == app().session.getOnlineUsersList(), "the online users");
		choose(online, nick);
		Device.command("Add as friend");
		alert("Successfully sent add request to " + nick);
	}

	@Test
	public void myFriendRequestsAnswered() throws Exception {
		http("register?mode=register&username=jack&msisdn=27820000015&source=J2ME");
		http("register?mode=register&username=kim&msisdn=27820000016&source=J2ME");
		// Both new users are logged in before Ann searches, so they are online when she looks.
		String jack = session("27820000015", Db.user("27820000015").password), kim = session("27820000016", Db.user("27820000016").password);
		try {
			ready();
			addOnline("jack");
			addOnline("kim");
			// Logs in again so the answers arrive while Ann is on a known screen.
			Device.login(ANN, "secret1");
			// jack accepts through subscribeResponse, which adds him to Ann's friends on the
			// server.
			chat(jack, "subscribeResponse&to=" + ANN + "%40localhost&name=" + ANN + "&domain=localhost&accept=true");
			until(d -> d instanceof AlertBox, "the answer");
			assertEquals("jack has accepted your friend request", Device.alertText());
			assertTrue(Db.user(ANN).friends.contains("27820000015"));
			Device.command("Ok");
			chat(kim, "subscribeResponse&to=" + ANN + "%40localhost&name=" + ANN + "&domain=localhost&accept=false");
			until(d -> d instanceof AlertBox, "the answer");
			assertEquals("kim has denied your friend request", Device.alertText());
			// A denied request leaves no roster entry for kim.
			assertEquals(null, app().chatManager.findFriend("27820000016@localhost", 0));
			Device.command("Ok");
		} finally {
			chat(jack, "logoff");
			chat(kim, "logoff");
		}
	}

	static void options() throws Exception {
		Device.command("News & request options");
		Device.waitFor(d -> {
			try {
				// The options screen is the private field selectiveScreen, compared by identity.
				return d == Device.field(app().getTabsScreen().chat.screens, "selectiveScreen");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "the news and request options");
	}

	@Test
	public void newsOptions() throws Exception {
		ready();
		Db.notify(ANN, "4|" + BOB + "|0|Pier|Look|" + Db.date(System.currentTimeMillis()) + "|Bob Dlamini");
		newsPrompt();
		options();
		Device.command("Select none");
		Device.command("Save");
		alert("Successfully set the selective alerts");
		// Select none is stored in the client's memory cache as 17 zero fields joined by '|'.
		assertEquals("0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0", GridController.memoryCache.load("Selective alerts"));
		try {
			Device.login(ANN, "secret1");
			// The news count is taken before the new record so that exactly one more item can be
			// waited for.
			int n = app().getTabsScreen().chat.newsList.size();
			Db.notify(ANN, "4|" + BOB + "|0|Dock|Look|" + Db.date(System.currentTimeMillis()) + "|Bob Dlamini");
			until(d -> app().getTabsScreen().chat.newsList.size() == n + 1, "the news item");
			Thread.sleep(500);
			// With every alert off, the new item arrives without a prompt and the home screen
			// stays up.
			assertTrue(Device.current() == app().homeNavigator.form);
			// The home screen's news command label starts with the pending count in brackets.
			assertTrue(app().session.newsCommand.label, app().session.newsCommand.label.startsWith("News and requests [" + app().getTabsScreen().chat.getPendingCount() + "]"));
		} finally {
			// Restores Select all so that later tests still get the news prompt.
			Device.login(ANN, "secret1");
			Device.command("News and requests");
			Device.waitForTitle("News feed");
			options();
			Device.command("Select all");
			Device.command("Save");
			alert("Successfully set the selective alerts");
			Device.login(ANN, "secret1");
		}
	}

	@Test
	public void newsAndRequestsFromTheDashboardAndTheFriendsList() throws Exception {
		ready();
		Db.notify(ANN, "4|" + CAROL + "|0|Tower|Up high|" + Db.date(System.currentTimeMillis()) + "|Carol Naidoo");
		Db.notify(ANN, "8|" + BOB + "|0||Call me|" + Db.date(System.currentTimeMillis()) + "|Bob Dlamini");
		until(d -> d instanceof AlertBox, "the news prompt");
		Device.command("No");
		Device.waitFor(d -> d == app().homeNavigator.form, "the home screen");
		// The command label contains the pending count, so it is read to build the exact label to
		// press.
		int n = app().getTabsScreen().chat.getPendingCount();
		Device.command("News and requests [" + n + "]");
		Device.waitForTitle("News feed");
		assertTrue(listed("Carol Naidoo wants you to view a blip called Tower. Up high"));
		// Requests switches from the news feed to the requests list.
		Device.command("Requests");
		Device.waitForTitle("Requests");
		assertTrue(listed("While you were offline, Bob Dlamini wanted to chat with you."));
		Device.login(ANN, "secret1");
		Device.command("Friends");
		Device.waitForTitle("Friends");
		// The same labelled command is also offered on the Friends screen.
		Device.command("News and requests [" + n + "]");
		Device.waitForTitle("News feed");
	}
}
