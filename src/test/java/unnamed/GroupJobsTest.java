/*
 * Runs group scenarios end to end, driving the app's screens through Device against the in-process
 * grid server while logged in as ME. Setup that needs another user goes straight to the server
 * over HTTP through send(), and results are checked by reading the server's private group list by
 * reflection. Every group name comes from name(), which records it in made. dropGroups() then
 * deletes each of those groups and strips any user notes that mention it, under the same Db.class
 * lock that serverGroup() reads under. The UI helpers chain in order: myGroups() logs in and opens
 * the list, pick() selects a row, and details() opens that row's form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import gridserver.Db;
import gridserver.User;

/** JOBS.md section 11 (groups; G-k, G-l = J50 are in ChatJobsTest) and B-t (content search), run as Ann. */
public class GroupJobsTest {
	/**
	 * ME is the user who logs in through the UI with "secret1"; BOB owns most of the groups made
	 * over HTTP.
	 */
	static final String ME = "27820000001", BOB = "27820000002";
	/**
	 * Every group name this test creates, in creation order; createGroup and the tests after it
	 * read the first one with get(0).
	 */
	final List<String> made = new ArrayList<String>();

	/** Deletes this test's groups and the notes about them, so other tests see the shipped data. */
	@After
	public void dropGroups() throws Exception {
		for (String g : made) {
			// Spaces and "&" are encoded by hand, so names like "Fish & Chips 123456" survive
			// inside the query.
			send("delete?type=circle&pk_sCircleName=" + g.replace(" ", "%20").replace("&", "%26"));
			synchronized (Db.class) {
				// Any note whose text contains the group name is removed from every user.
				for (User u : Db.users.values()) u.notes.removeIf(n -> n.contains(g));
			}
		}
	}

	String name(String prefix) {
		// Adds the last six digits of the clock: at 5123456 ms, "Hikers" becomes "Hikers123456".
		String n = prefix + System.currentTimeMillis() % 1000000;
		made.add(n);
		return n;
	}

	/** A request to the server as another user's phone sends it. */
	static String send(String path) throws Exception {
		// Starts the device and server if needed, because the port is read from them.
		Device.start();
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://localhost:" + Device.server.port() + "/grid/" + path).openStream(), "UTF-8")) {
			// The "\A" delimiter matches only at the start of input, so the single token returned
			// is the whole response body.
			return in.useDelimiter("\\A").next();
		}
	}

	/** A group made on the server by owner (type 0 public, 1 private, 2 protected). */
	String group(String owner, int type) throws Exception {
		String n = name("Hikers");
		// The name is not encoded here; names from "Hikers" plus digits need no encoding.
		assertTrue(send("createCircle?pk_sUserName=" + owner + "&pk_sCircleName=" + n + "&iCircleType=" + type + "&sCircleDescription=Walks").startsWith("SUCCESS"));
		return n;
	}

	static Object serverGroup(String name) throws Exception {
		// The server keeps its groups in a private static list on gridserver.Content. Rows are
		// matched on their "name" field, and the result is null once a group is gone, which
		// deleteGroup relies on.
		java.lang.reflect.Field f = Class.forName("gridserver.Content").getDeclaredField("groups");
		f.setAccessible(true);
		synchronized (Db.class) {
			for (Object g : (List<?>) f.get(null)) if (name.equals(Device.field(g, "name"))) return g;
		}
		return null;
	}

	static String set(String group, String field) throws Exception {
		// String.valueOf turns a null field into "null" and a list into a form such as "[a, b]",
		// which the asserts compare against.
		return String.valueOf(Device.field(serverGroup(group), field));
	}

	static PagedResultView list(String title) throws Exception {
		// Waits for a paged list whose title starts with the given text and that already has at
		// least one row.
		return (PagedResultView) Device.waitFor(d -> d instanceof PagedResultView && ((BaseCanvas) d).title.startsWith(title) && ((OptionList) d).size() > 0, "list " + title);
	}

	static String text(Form2 f) throws Exception {
		StringBuilder b = new StringBuilder();
		// Joins each TextBlock2's text followed by "|", skipping the " : " separators, so a label
		// and its value read "Name|Joburg Foodies|".
		for (Object o : (java.util.Vector) Device.field(f, "items")) if (o instanceof TextBlock2 && !" : ".equals(((TextBlock2) o).text)) b.append(((TextBlock2) o).text).append('|');
		return b.toString();
	}

	static String commands(BaseCanvas c) {
		// The default command's label comes first (empty if there is none), then each command-bar
		// label after a comma.
		StringBuilder b = new StringBuilder(c.commandBar.defaultCommand == null ? "" : c.commandBar.defaultCommand.label);
		for (Object o : c.commandBar.items) b.append(',').append(((TextButton) o).label);
		return b.toString();
	}

	static void pick(OptionList l, String row) throws Exception {
		// Presses key -2 at most 30 times until the selected row ends with the wanted text; on
		// failure the assert message lists every row.
		for (int k = 0; k < 30 && !l.getItemText(l.getSelectedIndex()).endsWith(row); k++) Device.key(-2);
		assertTrue(Device.texts(l), l.getItemText(l.getSelectedIndex()).endsWith(row));
	}

	/** G-a: Blips and new stuff > My groups. */
	static PagedResultView myGroups() throws Exception {
		Device.login(ME, "secret1");
		Device.menu("Blips and new stuff", "My groups");
		return list("My groups");
	}

	/** G-b from the group list. */
	static Form2 details(String group) throws Exception {
		// Works only for a group ME belongs to, because the row is picked from My groups.
		pick(myGroups(), group);
		Device.command("Group details");
		return (Form2) Device.waitForTitle("Group details");
	}

	/** G-j: Search > Search groups, keywords, Search; the results. */
	static PagedResultView search(String keywords) throws Exception {
		Device.login(ME, "secret1");
		Device.menu("Search", "Search groups");
		Form2 f = (Form2) Device.waitFor(d -> d instanceof Form2 && ((Form2) d).title.startsWith("Advanced group"), "the group search form");
		// The keyword field belongs to contactsView's search object and is fetched by reflection.
		Device.fill(f, (LayoutItem) Device.field(GridController.instance.contactsView.getSearch(), "keywordField"), keywords);
		Device.command("Search");
		return list("All groups");
	}

	/** G-g: Blips and new stuff > Create a group, name, description, Create group. */
	PagedResultView create() throws Exception {
		String n = name("Test group ");
		Device.login(ME, "secret1");
		Device.menu("Blips and new stuff", "Create a group");
		Form2 form = (Form2) Device.waitForTitle("Create group");
		GroupManagerScreen m = GridController.instance.contactsView;
		Device.fill(form, (LayoutItem) Device.field(m, "groupNameField"), n);
		Device.fill(form, (LayoutItem) Device.field(m, "groupDescriptionField"), "Made by a test");
		Device.command("Create group");
		// The trailing "|" matches how Device.texts separates rows; picking the new row lets
		// callers run commands on it directly.
		PagedResultView l = (PagedResultView) Device.waitFor(d -> d instanceof PagedResultView && Device.texts((OptionList) d).contains(n + "|"), "the reloaded list");
		pick(l, n);
		return l;
	}

	@Test
	public void myAndAFriendsGroups() throws Exception {
		String t = Device.texts(myGroups());
		// Expects the seeded groups at the top of the list, in this order.
		assertTrue(t, t.startsWith("Joburg Foodies|Family|"));
		HomeScreen home = Device.login(ME, "secret1");
		Device.command(home.friendsCommand.label);
		Device.waitForTitle("Friends");
		// Moves at most ten times until the current friend is BOB.
		for (int i = 0; i < 10 && !BOB.equals(GridController.instance.chatManager.currentFriend().username); i++) Device.key(-2);
		Device.command("View");
		Device.waitForTitle("Bob Dlamini's profile");
		Device.command("Bob Dlamini's groups");
		t = Device.texts(list("Bob Dlamini's groups"));
		assertTrue(t, t.startsWith("Joburg Foodies|Surfers|"));
	}

	@Test
	public void groupDetails() throws Exception {
		Form2 f = details("Joburg Foodies");
		assertEquals("Name|Joburg Foodies|Details|Where to eat in Johannesburg|Created|2009-03-01|Created by |Ann Smith|Blips|2|Members|3|Type|Public|", text(f));
		assertEquals("Invite,Home,View blips,View members,Search blips,Start chatroom,Delete group,Back", commands(f));
	}

	@Test
	public void joinAPublicGroup() throws Exception {
		// Type 0 is public, so the join takes effect at once and the server lists the owner first,
		// then ME.
		String g = group(BOB, 0);
		search(g);
		Device.command("Group details");
		Form2 f = (Form2) Device.waitForTitle("Group details");
		Device.command("Join");
		assertEquals("Congrats! You've successfully joined this group", Device.alert());
		assertEquals("[" + BOB + ", " + ME + "]", set(g, "members"));
		Device.command("Ok");
		assertTrue(commands(f), commands(f).startsWith("Invite,") && commands(f).contains(",Unsubscribe,"));
	}

	@Test
	public void requestToJoinAProtectedGroup() throws Exception {
		// Type 2 is protected, so the join is stored as a request and no membership is added.
		String g = group(BOB, 2);
		search(g);
		Device.command("Group details");
		Form2 f = (Form2) Device.waitForTitle("Group details");
		Device.command("Join");
		assertEquals("Your group request has been sent. You'll become a member once the owner accepts your request", Device.alert());
		assertEquals("[" + ME + "]", set(g, "requests"));
		Device.command("Ok");
		assertTrue(text(f), text(f).endsWith("|Your join request has been submitted to the moderator|"));
		// After the request, Join must no longer be offered.
		assertTrue(commands(f), !commands(f).contains("Join"));
	}

	@Test
	public void unsubscribe() throws Exception {
		String g = group(BOB, 0);
		// The membership is created straight on the server with type=accept, bypassing the UI.
		assertTrue(send("joinToCircle?type=accept&pk_sUserName=" + ME + "&pk_sCircleName=" + g + "&iMembershipType=2").startsWith("SUCCESS"));
		details(g);
		Device.command("Unsubscribe");
		assertEquals("Are you sure, you want to be unsubscribed from " + g + " ?", Device.alert());
		Device.command("Yes");
		// The confirmation is also an AlertBox, so the wait lasts until a different alert replaces
		// it.
		Device.waitFor(d -> d instanceof AlertBox && !Device.describe(d).contains("Are you sure"), "the answer");
		assertEquals("You've been successfully unsubscribed from this group", Device.alertText());
		assertEquals("[" + BOB + "]", set(g, "members"));
		Device.command("Ok");
	}

	@Test
	public void detailsAndUnsubscribeOfAGroupNamedWithAnAmpersand() throws Exception {
		// The UI shows and sends the raw name, so this checks that details and unsubscribe still
		// find a group whose name contains "&".
		String g = name("Fish & Chips "), q = g.replace(" ", "%20").replace("&", "%26");
		send("createCircle?pk_sUserName=" + BOB + "&pk_sCircleName=" + q + "&iCircleType=0&sCircleDescription=Walks");
		send("joinToCircle?type=accept&pk_sUserName=" + ME + "&pk_sCircleName=" + q + "&iMembershipType=2");
		assertTrue(text(details(g)).startsWith("Name|" + g + "|"));
		Device.command("Unsubscribe");
		Device.command("Yes");
		Device.waitFor(d -> d instanceof AlertBox && !Device.describe(d).contains("Are you sure"), "the answer");
		assertEquals("You've been successfully unsubscribed from this group", Device.alertText());
		Device.command("Ok");
	}

	@Test
	public void membersAndTheirProfiles() throws Exception {
		String g = group(BOB, 0);
		// Two users join, so the member list holds the owner and then these two in join order.
		for (String u : new String[] {ME, "27820000004"}) send("joinToCircle?type=accept&pk_sUserName=" + u + "&pk_sCircleName=" + g + "&iMembershipType=2");
		pick(myGroups(), g);
		Device.command("View members");
		PagedResultView m = list("Group members");
		assertEquals("Bob Dlamini|Ann Smith|David Mokoena|", Device.texts(m));
		Device.command("View profile");
		// The title is wrapped in String.valueOf because it can be null while a screen is still
		// loading.
		Form2 p = (Form2) Device.waitFor(d -> d instanceof Form2 && String.valueOf(((Form2) d).title).startsWith(BOB + "'s prof"), "Bob's profile");
		assertTrue(text(p), text(p).contains("Bob Dlamini is a "));
	}

	@Test
	public void inviteFriends() throws Exception {
		String g = group(ME, 0);
		Form2 f = details(g);
		Device.command("Invite");
		// ME owns this group, so Invite opens friend selection; the invited list should then
		// contain only BOB.
		OptionList s = (OptionList) Device.waitForTitle("Select friend");
		pick(s, "Bob Dlamini");
		Device.key(-5);
		Device.command("Done");
		assertEquals("All invitations were sent successfully", Device.alert());
		assertEquals("[" + BOB + "]", set(g, "invited"));
		Device.command("Ok");
		// After the alert is dismissed, the same details form must be current again.
		assertEquals(f, Device.current());
	}

	@Test
	public void createGroup() throws Exception {
		PagedResultView l = create();
		String g = made.get(0);
		assertEquals("My groups", l.title);
		// The group is made through the UI, so the server should record ME as creator and type 0.
		assertEquals(ME + "|Made by a test|0", set(g, "creator") + "|" + set(g, "desc") + "|" + set(g, "type"));
	}

	@Test
	public void editGroup() throws Exception {
		create();
		String g = made.get(0);
		Device.command("Edit group");
		Form2 f = (Form2) Device.waitForTitle("Edit group");
		Device.fill(f, (LayoutItem) Device.field(GridController.instance.contactsView, "editDescriptionField"), "Edited by a test");
		Device.command("Submit");
		assertEquals("You have successfully edited the group.", Device.alert());
		assertEquals("Edited by a test", set(g, "desc"));
		// A count of exactly 1 shows that editing does not add the name to groupNames a second
		// time.
		assertEquals(1, java.util.Collections.frequency(GridController.instance.contactsView.groupNames, g));
		Device.command("Ok");
		assertEquals("My groups", ((BaseCanvas) Device.current()).title);
	}

	@Test
	public void deleteGroup() throws Exception {
		create();
		String g = made.get(0);
		Device.command("Delete group");
		assertEquals("Are you sure to delete this group?", Device.alert());
		Device.command("Yes");
		Device.waitFor(d -> d instanceof PagedResultView && !Device.texts((OptionList) d).contains(g), "the reloaded list");
		assertEquals(null, serverGroup(g));
	}

	@Test
	public void searchGroups() throws Exception {
		// In the seeded data, "surf" matches just one group.
		assertEquals("Surfers|", Device.texts(search("surf")));
		Device.command("Group details");
		assertTrue(text((Form2) Device.waitForTitle("Group details")).startsWith("Name|Surfers|"));
	}

	@Test
	public void contentSearch() throws Exception {
		Device.login(ME, "secret1");
		Device.menu("Blips and new stuff", "Search blips and new stuff");
		Form2 f = (Form2) Device.waitForTitle("Search content");
		ContentSearchScreen s = GridController.instance.notificationManager;
		Device.fill(f, (LayoutItem) Device.field(s, "searchField"), "surf");
		Device.command("Search");
		Device.waitForTitle("Search results");
		// New search goes back to the search form, whose Advanced group search still opens.
		Device.command("New search");
		Device.waitForTitle("Search content");
		Device.command("Advanced group search");
		Device.waitFor(d -> d instanceof Form2 && ((Form2) d).title.startsWith("Advanced group"), "the group search form");
		Device.command("Back");
		Device.waitForTitle("Search content");
		Device.command("Search");
		Form2 r = (Form2) Device.waitForTitle("Search results");
		assertEquals("You were looking for surf. This is what we found.|Group 1: Surfers|Blip 1: Sunrise surf|", text(r));
		// groupItems and blipItems are the result rows, fetched by reflection; the first row of
		// each is opened.
		Device.select(r, ((TextBlock2[]) Device.field(s, "groupItems"))[0]);
		assertTrue(text((Form2) Device.waitForTitle("Group details")).startsWith("Name|Surfers|"));
		Device.command("Back");
		Device.waitFor(d -> d == r, "the results");
		Device.select(r, ((TextBlock2[]) Device.field(s, "blipItems"))[0]);
		Device.waitFor(d -> {
			try {
				return d instanceof Form2 && "Blip details".equals(((Form2) d).title) && text((Form2) d).startsWith("Morning waves at the beach|");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "the blip's details");
		// A comment report names the blip whose comments are shown.
		Device.command("Blip comments");
		Form2 comments = (Form2) Device.waitForTitle("Comments");
		LayoutItem flag = null;
		// The loop keeps the last TextBlock on the form, and that row is the one selected.
		for (Object o : (java.util.Vector) Device.field(comments, "items")) if (o instanceof TextBlock) flag = (LayoutItem) o;
		Device.select(comments, flag);
		Form2 report = (Form2) Device.waitForTitle("Report abuse");
		Device.fill(report, (LayoutItem) Device.field(GridController.instance.mainScreen, "commentAbuseField"), "Rude");
		// The record count is taken before Submit so the assert can require exactly one new
		// record.
		int reports = gridserver.Content.recorded.size();
		Device.command("Submit");
		BlipJobsTest.answer("Successfully reported abusing comment.", "Ok");
		String last = gridserver.Content.recorded.get(gridserver.Content.recorded.size() - 1);
		// The new record must name the comment type, ME as reporter and the typed reason "Rude".
		assertTrue(last, gridserver.Content.recorded.size() == reports + 1 && last.startsWith("ABUSE|comment|2|" + ME + "|") && last.endsWith("|Rude"));
	}
}
