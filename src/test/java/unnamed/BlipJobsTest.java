/*
 * Drives the client from end to end against the replacement server that runs in the same process.
 * Helpers log in, walk the menus by label, wait for screens by type or title, and read form texts
 * and private fields through Device. Each test then checks what the screens show and what the
 * server's Db and Content recorded. Drops made by the tests get a nanoTime suffix so each title is
 * unique. After the class has run, deleteMyDrops deletes those with a matching prefix through the
 * server's delete request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Test;

import gridserver.Content;
import gridserver.Db;

/** Section 10 of JOBS.md (except B-t): blip lists, details, content, comments, rating, reports, forward, edit, delete, drop. */
public class BlipJobsTest {
	/**
	 * The test user's number. It serves as the login, as the key into Db, and as part of the
	 * strings the server records.
	 */
	static final String ME = "27820000001";

	/** Logs Ann in, lets the first poll deliver what waits for her and answers No to the news prompt it raises. */
	static HomeScreen home() throws Exception {
		Device.login(ME, "secret1");
		// The server marks the user as polled with no notes left once the first poll has collected
		// everything queued for them.
		Device.waitFor(d -> Db.user(ME).polled && Db.user(ME).notes.isEmpty(), "the first poll");
		// Gives a news prompt from that poll time to appear before the check below. Without the
		// pause, the prompt could open later on top of a test's screen.
		Thread.sleep(500);
		if (Device.current() instanceof AlertBox && String.valueOf(Device.alertText()).startsWith("You have new news")) Device.command("No");
		// Logs in again so every test starts from a fresh home screen, whatever the prompt left
		// showing.
		return Device.login(ME, "secret1");
	}

	/** Removes the blips the tests dropped, so Ann's blip count is the data file's again. */
	@AfterClass
	public static void deleteMyDrops() throws Exception {
		// The pattern matches a prefix followed by digits, such as "Test drop 123456" or "To edit
		// 42 edited". The body is null, so ask sends the delete as a plain GET.
		for (Object b : serverBlips())
			if (String.valueOf(Device.field(b, "title")).matches("(Test drop|To edit|On the map) \\d+.*")) ask("delete?type=blip&pk_iMetaId=" + Device.field(b, "id"), null);
	}

	static GridController app() {
		return GridController.instance;
	}

	/** The replacement server's blips (Content keeps them). */
	static List<?> serverBlips() throws Exception {
		// Content keeps its blips in a private static list, so the list is read through
		// reflection.
		java.lang.reflect.Field f = Content.class.getDeclaredField("blips");
		f.setAccessible(true);
		// The list is copied while the Db class lock is held, so callers loop over a snapshot
		// rather than a list the server may be changing.
		synchronized (Db.class) {
			return new java.util.ArrayList<Object>((List<?>) f.get(null));
		}
	}

	static Object serverBlip(String title) throws Exception {
		// Returns null when no title matches. deleteMyBlip relies on that to show the blip is
		// gone.
		for (Object b : serverBlips()) if (title.equals(Device.field(b, "title"))) return b;
		return null;
	}

	/** B-s through the menu: name, text, then the groups ticked in the picker (as the login listed them) and the Twitter box; Upload blip; returns the server's blip. */
	static Object drop(String title, String text, String group, boolean tweet) throws Exception {
		home();
		Device.menu("Blips and new stuff", "Drop a blip");
		Form2 form = (Form2) Device.waitForTitle("Upload text blip");
		// The wizard's fields are private, so they are fetched by name and filled directly.
		BlipUploader up = (BlipUploader) Device.field(app().mainScreen, "dropBlipWizard");
		Device.fill(form, (LayoutItem) Device.field(up, "blipNameField"), title);
		Device.fill(form, (LayoutItem) Device.field(up, "blipTextField"), text);
		if (group != null) {
			Device.select(form, (LayoutItem) Device.field(up, "groupsList"));
			Device.waitForTitle("Select Groups");
			// Waits until the picker actually lists the group. Items are joined with a "|" after
			// each one, so the bar makes the match end exactly where the group name ends.
			OptionList l = (OptionList) Device.waitFor(d -> d instanceof OptionList && Device.texts((OptionList) d).contains(group + "|"), "the groups the login listed");
			pick(l, group);
			Device.key(-5);
			Device.command("Ok");
		}
		if (tweet) Device.select(form, (LayoutItem) Device.field(up, "tweetCheckbox"));
		Device.command("Upload blip");
		// The alert text has to match the server's reply word for word.
		answer("Your blip has been dropped successfully. The blip will only be publically available after it has been approved by Mapvale", "Ok");
		// Waits for the alert to close before asking the server, so the drop has been fully
		// handled.
		Device.waitFor(d -> !(d instanceof AlertBox), "the screen after the upload");
		return serverBlip(title);
	}

	/** Waits for the alert, checks its text and answers with the button. */
	static void answer(String text, String button) throws Exception {
		Device.waitFor(d -> d instanceof AlertBox, "the alert");
		assertEquals(text, Device.alertText());
		Device.command(button);
	}

	/** Drops a blip of mine, then Blips and new stuff > My blips, and picks it. */
	static Object myBlip(String title) throws Exception {
		// New drops wait for approval, so My blips lists this one with a "(Non Moderated)" suffix.
		Object b = drop(title, "Text of " + title, null, false);
		home();
		Device.menu("Blips and new stuff", "My blips");
		pick(list("My Blips"), title + " (Non Moderated)");
		return b;
	}

	static PagedResultView list(String title) throws Exception {
		// Waits for a title prefix and at least one row, so callers never read a list that is
		// still empty while it loads.
		return (PagedResultView) Device.waitFor(d -> d instanceof PagedResultView && ((BaseCanvas) d).title.startsWith(title) && ((OptionList) d).size() > 0, "list " + title);
	}

	static void pick(OptionList l, String text) throws Exception {
		// Presses key -2 up to 40 times until the selected row reads text. If the row is not
		// found, the assert reports the last row that was selected.
		for (int i = 0; i < 40 && !text.equals(l.getItemText(l.getSelectedIndex())); i++) Device.key(-2);
		assertEquals(text, l.getItemText(l.getSelectedIndex()));
	}

	/** The texts a form shows, one a line. */
	static String text(Object item) throws Exception {
		if (item instanceof TextBlock2) return ((TextBlock2) item).text + "\n";
		// A bubble contributes three lines: its text, body and title, in that order.
		if (item instanceof MessageBubble) return Device.field(item, "text") + "\n" + Device.field(item, "body") + "\n" + Device.field(item, "titleText") + "\n";
		if (item instanceof BlipButton) return Device.field(item, "label") + "\n";
		// A composite is read through its second layer only.
		if (item instanceof CompositeLayer) return text(Device.field(item, "second"));
		StringBuilder b = new StringBuilder();
		// Forms and flows are walked item by item. Any other kind of item contributes "".
		if (item instanceof ItemFlow || item instanceof Form2) for (Object o : (Vector) Device.field(item, "items")) b.append(text(o));
		return b.toString();
	}

	/** Latest blips > All blips, then the blip picked with the arrow keys and opened with fire: "Blip details". */
	static Form2 details(String title) throws Exception {
		home();
		Device.menu("Blips and new stuff", "Latest blips", "All blips");
		// Waits until the list holds the blip, since the list can appear before its rows do.
		OptionList l = (OptionList) Device.waitFor(d -> d instanceof PagedResultView && Device.texts((OptionList) d).contains(title + "|"), "a list with " + title);
		pick(l, title);
		Device.key(-5);
		// Also requires the title in the form's text, so a details form left over from another
		// blip does not count.
		return (Form2) Device.waitFor(d -> d instanceof Form2 && "Blip details".equals(((Form2) d).title) && text(d).contains(title), "details of " + title);
	}

	/** The texts of a screen, read on the device's thread ("" while it changes). */
	static String text(Displayable d) {
		// A one-slot array holds the result because the lambda cannot assign to a local variable.
		// If the wait is interrupted, "" is returned.
		String[] t = {""};
		try {
			// fieldOf passes d on as an Object, so the Object overload walks the items and this
			// method does not call itself.
			Device.onDevice(() -> t[0] = String.valueOf(fieldOf(d, null)));
		} catch (InterruptedException e) {
		}
		return t[0];
	}

	@Test
	public void myBlips() throws Exception {
		home();
		Device.menu("Blips and new stuff", "My blips");
		String t = Device.texts(list("My Blips"));
		// Lists the user's own two blips but not another user's blip.
		assertTrue(t, t.contains("Best coffee in Rosebank|") && t.contains("Sandton skyline|") && !t.contains("Sunrise surf"));
	}

	@Test
	public void latestPictures() throws Exception {
		home();
		Device.menu("Blips and new stuff", "Latest blips", "Pictures");
		String t = Device.texts(list("Most recent blips"));
		// The newest pictures come first in this order, and a blip of another type is left out.
		assertTrue(t, t.startsWith("Sandton skyline|Sunrise surf|") && !t.contains("Best coffee"));
	}

	@Test
	public void topRatedBlips() throws Exception {
		home();
		Device.menu("Search", "Quick find", "Top rated blips");
		String t = Device.texts(list("Top rated blips"));
		// The order follows the rating, highest first.
		assertTrue(t, t.startsWith("Sunrise surf|Best coffee in Rosebank|"));
	}

	@Test
	public void advancedSearch() throws Exception {
		home();
		Device.menu("Search", "Search blips");
		Form2 form = (Form2) Device.waitForTitle("Advanced blip search");
		Device.fill(form, (LayoutItem) Device.field(app().getInboxView(), "keywordField"), "jazz");
		Device.command("Search");
		// "jazz" matches exactly one blip, so the whole list text is compared.
		assertEquals("Jazz tonight|", Device.texts(list("Searching blips")));
		Device.command("Back");
		Device.waitForTitle("Advanced blip search");
		Device.command("Most popular");
		assertEquals("Jazz tonight|", Device.texts(list("Most popular blips")));
		Device.command("Back");
		Device.waitForTitle("Advanced blip search");
		// "the" matches blips of other groups and types too; Text in Joburg Foodies leaves that group's text blips.
		Device.fill(form, (LayoutItem) Device.field(app().getInboxView(), "keywordField"), "the");
		Device.select(form, (LayoutItem) Device.field(app().getInboxView(), "blipTypeChoice"));
		pick((OptionList) Device.waitForTitle("Blip type"), "Text");
		Device.key(-5);
		Device.select(form, (LayoutItem) Device.field(app().getInboxView(), "groupChoice"));
		pick((OptionList) Device.waitForTitle("Select a group"), "Joburg Foodies");
		Device.key(-5);
		// Both commands run with the same keyword, type and group filters, and each must give the
		// same set of matches.
		for (String command : new String[] {"Most popular", "Search"}) {
			Device.command(command);
			String t = Device.texts(list(command.equals("Search") ? "Searching blips" : "Most popular blips"));
			assertTrue(t, t.contains("Jazz tonight|") && t.contains("Best coffee in Rosebank|") && !t.contains("Exam timetable") && !t.contains("Sunrise surf"));
			Device.command("Back");
			Device.waitForTitle("Advanced blip search");
		}
	}

	@Test
	public void groupBlips() throws Exception {
		home();
		Device.menu("Blips and new stuff", "My groups");
		OptionList groups = (OptionList) Device.waitFor(d -> d instanceof OptionList && Device.texts((OptionList) d).contains("Joburg Foodies|"), "my groups");
		pick(groups, "Joburg Foodies");
		Device.command("View blips");
		String t = Device.texts(list("Joburg Foodies Blips"));
		assertTrue(t, t.contains("Jazz tonight|") && t.contains("Best coffee in Rosebank|") && !t.contains("Sunrise surf"));
	}

	@Test
	public void friendsBlips() throws Exception {
		home();
		Device.command("Friends");
		Device.waitForTitle("Friends");
		// Scrolls the friend list up to 20 times until the selected friend has the given number.
		for (int i = 0; i < 20 && !"27820000002".equals(app().chatManager.currentFriend().username); i++) Device.key(-2);
		Device.command("View Bob Dlamini's profile");
		// The command label carries a count in brackets. hasCommand matches by prefix, so the
		// command is then called without the count.
		Device.waitFor(d -> d instanceof BaseCanvas && hasCommand((BaseCanvas) d, "Bob Dlamini's blips [1]"), "Bob's profile");
		Device.command("Bob Dlamini's blips");
		assertEquals("Sunrise surf|", Device.texts(list("Bob Dlamini's blips")));
	}

	static String ask(String path, String body) throws Exception {
		// Requests go to the local server's port under the /grid/ path.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + Device.server.port() + "/grid/" + path).openConnection();
		if (body != null) {
			// Setting doOutput and writing a body turns the request into a POST. With a null body
			// it stays a GET.
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes());
		}
		try (java.util.Scanner s = new java.util.Scanner(c.getInputStream())) {
			// The \A delimiter makes the whole reply a single token. An empty reply makes next()
			// throw.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void blipAuthorProfileAndAddAsFriend() throws Exception {
		String stranger = "27829990001";
		// Registration and the drop happen only the first time, because Db keeps the user for the
		// rest of the run. The "+" in the file name arrives as a space, which gives the title that
		// details() looks for.
		if (Db.user(stranger) == null) {
			assertTrue(ask("register?mode=register&msisdn=" + stranger + "&username=blipper&gender=female&age=30", null).startsWith("OK"));
			// The dropped blip's text is "Hi", sent as the POST body.
			assertTrue(ask("dropBlip?pk_sUserName=" + stranger + "&sBlipType=Text&dLongitude=-26.2&dLatitude=28.0&sFileName=Stranger+blip&noOfCircles=1&pk_sCircleName1=All&sTags=", "Hi").startsWith("SUCCESS"));
		}
		details("Stranger blip");
		Device.command("View author profile");
		Device.waitFor(d -> d instanceof BaseCanvas && String.valueOf(((BaseCanvas) d).title).startsWith(stranger + "'s prof") && hasCommand((BaseCanvas) d, "Add as friend"), "the author's profile");
		Device.command("Back");
		Device.waitForTitle("Blip details");
		Device.command("Add author as friend");
		// Waits for the server to store the request before checking the alert the client shows
		// afterwards.
		Device.waitFor(d -> Db.user(stranger).requests.contains(ME), "the friend request");
		answer("Successfully sent add request to blipper", "Ok");
	}

	static boolean hasCommand(BaseCanvas c, String label) {
		// The default command is not among the bar's items, so it is checked separately.
		for (Object b : c.commandBar.items) if (((TextButton) b).label.startsWith(label)) return true;
		return c.commandBar.defaultCommand != null && c.commandBar.defaultCommand.label.startsWith(label);
	}

	@Test
	public void blipDetailsCountAView() throws Exception {
		Object b = serverBlip("Jazz tonight");
		// The view count is read before the details are opened. Opening them should add one.
		int views = (Integer) Device.field(b, "views");
		String t = text(details("Jazz tonight"));
		assertTrue(t, t.contains("Live jazz in Newtown at 8\n") && t.contains("Live jazz at the Newtown music club tonight from 8.")
				&& t.contains("06 May 2009 19:45\n") && t.contains("David Mokoena\n") && t.contains("near Newtown\n") && t.contains("Total rating: 4"));
		// The server's count may change only after the screen is built, so the test waits for
		// views + 1.
		Device.waitFor(d -> views + 1 == (Integer) fieldOf(b, "views"), "the view counted");
		// Shows that the count displayed already includes this view.
		assertTrue(t, t.contains("Views: " + (views + 1) + "\n"));
	}

	/** Device.field, or with no name the texts of o; "" when that fails. */
	static Object fieldOf(Object o, String name) {
		try {
			// With a null name this returns the texts of o. Any exception yields "" instead, which
			// lets the waits above keep polling.
			return name == null ? text(o) : Device.field(o, name);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void viewATextBlip() throws Exception {
		details("Exam timetable");
		Device.command("View blip");
		Form2 text = (Form2) Device.waitForTitle("Text");
		assertEquals("Maths on the 5th, physics on the 8th and chemistry on the 12th. Good luck everyone.\n", text(text));
		Device.command("Done");
		Device.waitForTitle("Blip details");
	}

	@Test
	public void viewTheDownloadUrlOfAVideo() throws Exception {
		details("Derby highlights");
		Device.command("View download url");
		Form2 url = (Form2) Device.waitForTitle("Download url");
		// The expected link is built from the port the test server listens on.
		assertEquals("http://localhost:" + Device.server.port() + "/grid/blipfiles/video/4.3gp\n", text(url));
	}

	@Test
	public void commentsWriteAndFlag() throws Exception {
		Object b = serverBlip("Sunrise surf");
		details("Sunrise surf");
		Device.command("Blip comments");
		Form2 form = (Form2) Device.waitForTitle("Comments");
		Device.command("Write comment");
		TextBox box = (TextBox) Device.waitFor(d -> d instanceof TextBox, "the comment box");
		// Sets the text and fires the post command on the device thread, which skips typing it in.
		Device.onDevice(() -> {
			box.setString("Nice waves");
			Device.display.commandAction((Command) fieldOf(app().mainScreen, "postCommand"), box);
		});
		Device.waitFor(d -> d instanceof Form2 && text(d).contains("Nice waves"), "the comments with mine");
		assertTrue(text(form), text(form).contains("Beautiful photo"));
		List<?> comments = (List<?>) Device.field(b, "comments");
		assertEquals("Nice waves", Device.field(comments.get(comments.size() - 1), "text"));
		LayoutItem flag = null;
		// The loop keeps the last TextBlock in the form, and that one is flagged.
		for (Object o : (Vector) Device.field(form, "items")) if (o instanceof TextBlock) flag = (LayoutItem) o;
		Device.select(form, flag);
		Form2 report = (Form2) Device.waitForTitle("Report abuse");
		Device.fill(report, (LayoutItem) Device.field(app().mainScreen, "commentAbuseField"), "Rude");
		Device.command("Submit");
		answer("Successfully reported abusing comment.", "Ok");
		// The server records a report as one "|"-separated line, which the test compares in full.
		assertTrue(Content.recorded.contains("ABUSE|comment|2|" + ME + "|" + ME + "|Nice waves|Rude"));
		Device.waitForTitle("Comments");
	}

	@Test
	public void rateABlip() throws Exception {
		Object b = serverBlip("Derby highlights");
		details("Derby highlights");
		Device.command("Rate blip");
		OptionList rating = (OptionList) Device.waitForTitle("Rating");
		pick(rating, "  2-> Not good");
		Device.command("Submit");
		Device.waitFor(d -> d instanceof Form2 && text(d).contains("Total rating: 2"), "the details with my rating");
		// The server keeps ratings per user, so the test reads this user's entry.
		assertEquals(Integer.valueOf(2), ((java.util.Map<?, ?>) Device.field(b, "ratings")).get(ME));
	}

	@Test
	public void reportABlip() throws Exception {
		details("Exam timetable");
		Device.command("Report abuse");
		Form2 form = (Form2) Device.waitForTitle("Report abuse");
		Device.fill(form, (LayoutItem) Device.field(app().mainScreen, "abuseField"), "Spam");
		Device.command("Submit");
		answer("We have received your abuse report. Thank you", "Ok");
		assertTrue(Content.recorded.contains("ABUSE|blip|3|" + ME + "|Spam"));
	}

	@Test
	public void forwardABlip() throws Exception {
		details("Best coffee in Rosebank");
		Device.command("Forward blip");
		OptionList friends = (OptionList) Device.waitForTitle("Select friend");
		pick(friends, "Bob Dlamini");
		Device.key(-5);
		Device.command("Done");
		answer("Successfully forwarded the blip", "Ok");
		assertTrue(Content.recorded.contains("FORWARD|1|" + ME + "|27820000002"));
	}

	@Test
	public void editMyBlip() throws Exception {
		// The nanoTime suffix makes the title unique so serverBlip finds this blip. It also
		// matches the cleanup pattern, including after " edited" is added.
		String title = "To edit " + System.nanoTime();
		Object b = myBlip(title);
		Device.command("Edit blip");
		Form2 form = (Form2) Device.waitForTitle("Edit blip");
		BlipController c = app().mainScreen;
		Device.fill(form, (LayoutItem) Device.field(c, "nameField"), title + " edited");
		Device.fill(form, (LayoutItem) Device.field(c, "descriptionField"), "Edited text");
		Device.command("Submit");
		list("My Blips");
		// The list reloads after the edit, so the test waits for the new name to appear.
		Device.waitFor(d -> d instanceof PagedResultView && Device.texts((OptionList) d).contains(title + " edited (Non Moderated)|"), "the edited name");
		assertEquals(title + " edited", Device.field(b, "title"));
		assertEquals("Edited text", Device.field(b, "desc"));
	}

	@Test
	public void deleteMyBlip() throws Exception {
		String title = "To delete " + System.nanoTime();
		myBlip(title);
		Device.command("Delete blip");
		answer("Are you sure you want to delete this blip?", "Yes");
		// Returns to the list once the delete is confirmed. Afterwards the server has no blip with
		// that title.
		Device.waitFor(d -> d instanceof PagedResultView && !Device.texts((OptionList) d).contains(title), "the list without it");
		assertEquals(null, serverBlip(title));
	}

	@Test
	public void myDroppedBlipOnTheMap() throws Exception {
		String title = "On the map " + System.nanoTime();
		Object b = myBlip(title);
		// The blip has just been picked from My blips, and this key opens its details.
		Device.key(-5);
		Device.waitFor(d -> d instanceof Form2 && text(d).contains("Text of " + title), "the details");
		Device.command("View on map");
		MapScreen map = (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
		// The map's cursor Y is the latitude and X the longitude, the same order Bounds2 uses.
		assertEquals((Double) Device.field(b, "lat"), map.getCursorY(), 0.0001);
		assertEquals((Double) Device.field(b, "lon"), map.getCursorX(), 0.0001);
		Object callout = Device.field(map, "friendLayer");
		assertEquals("Title: " + title, ((TextBlock2[]) Device.field(callout, "lines"))[0].text);
		assertTrue((Boolean) Device.field(callout, "visible"));
	}

	@Test
	public void howToDropABlip() throws Exception {
		home();
		Device.menu("Blips and new stuff", "Latest blips", "Notes");
		list("Most recent blips");
		Device.command("How to drop blip");
		Form2 form = (Form2) Device.waitForTitle("How to drop blip");
		// text() ends every item with a newline, so one is added to the setting.
		assertEquals(GridController.getSetting("DROP_BLIP_HELP_MESSAGE") + "\n", text(form));
		Device.command("Done");
		list("Most recent blips");
	}

	@Test
	public void aBlipWithoutANameIsNotDropped() throws Exception {
		// The count taken before the attempt must not change, since a blip without a name is
		// refused.
		int before = serverBlips().size();
		home();
		Device.menu("Blips and new stuff", "Drop a blip");
		Form2 form = (Form2) Device.waitForTitle("Upload text blip");
		Device.fill(form, (LayoutItem) Device.field(Device.field(app().mainScreen, "dropBlipWizard"), "blipTextField"), "No name");
		Device.command("Upload blip");
		answer("Sorry, you cannot drop a blip without a name", "Ok");
		Device.waitForTitle("Upload text blip");
		assertEquals(before, serverBlips().size());
	}

	@Test
	public void dropATextBlip() throws Exception {
		gridserver.User ann = Db.user(ME);
		String account = ann.netUser, title = "Test drop " + System.nanoTime();
		// Sets an account name only when the user has none, so the tweet is recorded with a name.
		if (account.length() == 0) ann.netUser = "anntweets";
		try {
			Object b = drop(title, "Hello from the drop test", "Joburg Foodies", true);
			assertEquals("Hello from the drop test", Device.field(b, "text"));
			assertEquals(ME, Device.field(b, "owner"));
			assertEquals("[Joburg Foodies]", Device.field(b, "groups").toString());
			MapScreen map = app().getChatScreen();
			// A drop is placed at the map cursor, so the stored coordinates must equal the
			// cursor's.
			assertEquals(map.getCursorY(), (Double) Device.field(b, "lat"), 1e-6);
			assertEquals(map.getCursorX(), (Double) Device.field(b, "lon"), 1e-6);
			assertTrue(Db.sent.contains("TWITTER|" + ann.netUser + "|" + title));
		} finally {
			// Puts the original account back even if an assert fails, so later tests see the data
			// file's value.
			ann.netUser = account;
		}
	}
}
