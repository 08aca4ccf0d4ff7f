/*
 * Runs the profile and gift jobs as one user through the program's screens, and checks both what
 * the screens show and what the server's Db records hold. The helpers read screens as text: text()
 * flattens an item tree into '/'-separated texts, and rows() joins a list's rows with commas. Gift
 * purchases succeed only while gridserver.Content.giftPurchasesPaid is true, so each test that
 * sets it clears it in a finally block. server() sends plain HTTP requests to set up purchases and
 * sends, and to read the results back. Native LCDUI forms and text boxes get their commands
 * through answer().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import gridserver.Db;
import gridserver.User;

/** JOBS.md 12 and 13: profiles and gifts, run as Ann from the home screen. */
public class ProfileGiftJobsTest {
	static final String ME = "27820000001", BOB = "27820000002", CAROL = "27820000003";
	/**
	 * Current year, used to turn fixture birth years into ages, as in YEAR - 1988, and into the
	 * birth-year choice index.
	 */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	/** The home screen once a poll has taken my queued notes, so that no news prompt comes up mid-job. */
	static HomeScreen home() throws Exception {
		Device.login(ME, "secret1");
		User me = Db.user(ME);
		// Waits until the server has been polled and the queued notes are gone, then pauses and
		// logs in again, so the screen returned comes from a fresh login.
		Device.waitFor(d -> me.polled && me.notes.isEmpty(), "the poll");
		Thread.sleep(500);
		return Device.login(ME, "secret1");
	}

	static OptionList list(String title) throws Exception {
		return (OptionList) Device.waitForTitle(title);
	}

	static String rows(OptionList l) throws Exception {
		StringBuilder b = new StringBuilder();
		// substring(1) drops each row's leading '/', so a row reads like Red roses/Price:
		// R25.00/Quantity left: 50.
		for (Object row : (java.util.Vector) Device.field(l, "items")) b.append(b.length() == 0 ? "" : ",").append(text(row).substring(1));
		return b.toString();
	}

	/** The texts an item shows, each after a '/'. */
	static String text(Object item) throws Exception {
		if (item instanceof TextBlock2) return "/" + ((TextBlock2) item).text;
		if (item instanceof MessageBubble) return "/" + Device.field(item, "body");
		if (item instanceof BlipButton) return "/" + Device.field(item, "label");
		// Wrappers pass through to the item they hold; for CompositeLayer only the second part is
		// read.
		if (item instanceof AlignedItem) return text(Device.field(item, "wrapped"));
		if (item instanceof CompositeLayer) return text(Device.field(item, "second"));
		String s = "";
		// Containers join their children's texts; any other item adds nothing.
		if (item instanceof FlowPanel || item instanceof ItemFlow || item instanceof Form2) for (Object o : (java.util.Vector) Device.field(item, "items")) s += text(o);
		return s;
	}

	/** Moves a list's selection down to the first row showing this text. */
	static void pick(OptionList l, String shown) throws Exception {
		// Presses down at most size() times; the assertion then fails, naming the wanted text, if
		// the selection never reached it.
		for (int i = 0; i < l.size() && !text(((java.util.Vector) Device.field(l, "items")).elementAt(l.getSelectedIndex())).contains(shown); i++) Device.key(-2);
		assertTrue(shown, text(((java.util.Vector) Device.field(l, "items")).elementAt(l.getSelectedIndex())).contains(shown));
	}

	static Object editor() throws Exception {
		// ProfileEditor keeps its instance in a static field, read here so tests can reach its
		// fields and commands.
		java.lang.reflect.Field f = ProfileEditor.class.getDeclaredField("instance");
		f.setAccessible(true);
		return f.get(null);
	}

	/** Answers a native screen's command, as its soft key does. */
	static void answer(Displayable d, Command c) throws InterruptedException {
		// The call runs on the device thread rather than on the test thread.
		Device.onDevice(() -> Device.display.commandAction(c, d));
		Device.settle();
	}

	/** A request to the replacement server, as a test sets up data. */
	static String server(String path) throws Exception {
		Device.start();
		// Device.start() comes first so the server port is known; the \A delimiter makes next()
		// return the whole body.
		try (InputStream in = new URL("http://localhost:" + Device.server.port() + "/grid/" + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** from buys a gift (the billing stand-in switched to paid) and sends it to me; returns the purchase id. */
	static String giftToMe(String from, String giftId, String message) throws Exception {
		// Purchases count as paid only for this one request; finally resets the flag even if the
		// request fails, so purchases made through the program fail elsewhere.
		gridserver.Content.giftPurchasesPaid = true;
		String bought;
		try {
			bought = server("BuyGift?giftId=" + giftId + "&purchaserName=" + from + "&responseType=JSON");
		} finally {
			gridserver.Content.giftPurchasesPaid = false;
		}
		// Takes the ID_GIFT digits from the JSON answer; if the key is missing, replaceAll leaves
		// the whole answer unchanged.
		String id = bought.replaceAll(".*\"ID_GIFT\":\"(\\d+)\".*", "$1");
		server("SendGift?purchasedGiftId=" + id + "&senderName=" + from + "&receiverName=" + ME + "&giftMessage=" + message + "&quantity=true&responseType=JSON");
		return id;
	}

	/** A friend's profile, from the friends list's "View <friend>'s profile" (P-b). */
	static Form2 profileOf(String user, String name) throws Exception {
		HomeScreen home = home();
		Device.command(home.friendsCommand.label);
		Device.waitForTitle("Friends");
		// Moves down at most 10 times until the wanted friend is current, and checks that the
		// command label names that friend before using it.
		for (int i = 0; i < 10 && !user.equals(GridController.instance.chatManager.currentFriend().username); i++) Device.key(-2);
		assertEquals("View " + name + "'s profile", GridController.instance.session.viewFriendsProfileCommand.label);
		Device.command(GridController.instance.session.viewFriendsProfileCommand.label);
		return (Form2) Device.waitForTitle(name + "'s profile");
	}

	static Form2 myProfile() throws Exception {
		home();
		Device.command("View my profile");
		return (Form2) Device.waitForTitle("My profile");
	}

	static OptionList giftCategories() throws Exception {
		HomeScreen home = home();
		Device.select(home.form, (LayoutItem) Device.field(home, "giftShopItem"));
		return list("Gift categories");
	}

	@Test
	public void viewMyProfile() throws Exception {
		User me = Db.user(ME);
		String shown = text(myProfile());
		// The profile opens with the status, then an age worked out from the birth year 1988.
		assertTrue(shown, shown.startsWith("/" + me.status + "/Ann Smith is a " + (YEAR - 1988) + " year old female from Johannesburg"));
		assertTrue(shown, shown.contains("./ Ann Smith has " + me.friends.size() + " friends, "));
	}

	@Test
	public void viewFriendsProfile() throws Exception {
		User bob = Db.user(BOB);
		String shown = text(profileOf(BOB, "Bob Dlamini"));
		assertTrue(shown, shown.startsWith("/" + bob.status + "/Bob Dlamini is a " + (YEAR - 1985) + " year old male from Durban currently near Berea./ Bob Dlamini has " + bob.friends.size() + " friends, "));
		assertTrue(shown, shown.endsWith("/Send gift"));
	}

	@Test
	public void editMyProfile() throws Exception {
		myProfile();
		Device.command("Edit my profile");
		Form form = (Form) Device.waitFor(d -> d instanceof Form && "Edit Profile".equals(((Form) d).getTitle()), "the edit form");
		Object editor = editor();
		TextField nick = (TextField) Device.field(editor, "nickNameField");
		// The expected index fits a list that starts at YEAR - 16 and goes back one year per
		// entry, which puts 1988 at YEAR - 1988 - 16.
		assertEquals("Ann Smith|ann|ann@example.com|Johannesburg|" + (YEAR - 1988 - 16), ((TextField) Device.field(editor, "fullNameField")).getString() + "|" + nick.getString() + "|"
				+ ((TextField) Device.field(editor, "emailField")).getString() + "|" + ((TextField) Device.field(editor, "cityField")).getString() + "|"
				+ ((ChoiceGroup) Device.field(editor, "birthYearChoice")).getSelectedIndex());
		Command submit = (Command) Device.field(editor, "submitCommand");
		// An empty nickname makes the first submit fail after its confirmation.
		Device.onDevice(() -> nick.setString(""));
		answer(form, submit);
		Device.command("Yes");
		assertEquals("You must insert nick name", Device.alert());
		Device.command("Ok");
		ChoiceGroup action = (ChoiceGroup) Device.field(editor, "interestActionChoice");
		Device.onDevice(() -> {
			nick.setString("ann");
			action.setSelectedIndex(2, true);
			((javax.microedition.lcdui.ItemStateListener) editor).itemStateChanged(action);
		});
		Device.onDevice(() -> ((TextField) form.get(9)).setString("jazz, hiking"));
		answer(form, submit);
		Device.command("Yes");
		assertEquals("Your personal information has been changed", Device.alert());
		Device.command("Ok");
		assertTrue(text(Device.waitForTitle("My profile")).contains("interested in jazz and hiking"));
		User me = Db.user(ME);
		// The interests print as a list, and the password is unchanged.
		assertEquals("Ann Smith|ann|ann@example.com|[jazz, hiking]|secret1", me.name + "|" + me.nickname + "|" + me.email + "|" + me.interests + "|" + me.password);
	}

	@Test
	public void editMyPicture() throws Exception {
		myProfile();
		Device.command("Edit my picture");
		Form2 f = (Form2) Device.waitForTitle("Edit picture");
		assertEquals("/" + GridController.getSetting("UPDATE_PROFILE_IMAGE_MESSAGE"), text(f));
		Device.command("Go to WAP");
		Device.waitForTitle("My profile");
	}

	@Test
	public void friendsFriends() throws Exception {
		profileOf(BOB, "Bob Dlamini");
		// The command's label carries the friend's friend count in brackets.
		Device.command("Bob Dlamini's friends [" + Db.user(BOB).friends.size() + "]");
		OptionList l = list("Bob Dlamini's friends");
		assertTrue(rows(l), rows(l).startsWith("Ann Smith,David Mokoena,"));
		pick(l, "David Mokoena");
		Device.command("View David Mokoena's pro");
		// That profile is a canvas titled with the user's number, and its default command is Add
		// as friend.
		Displayable p = Device.waitFor(d -> d instanceof BlinkingCursor && ((BaseCanvas) d).title.startsWith("27820000004's"), "Dave's profile");
		assertTrue(text(p), text(p).contains("/David Mokoena is a " + (YEAR - 1990) + " year old male from Pretoria"));
		assertEquals("Add as friend", ((BaseCanvas) p).commandBar.defaultCommand.label);
	}

	@Test
	public void renameFriend() throws Exception {
		profileOf(CAROL, "Carol Naidoo");
		Device.command("Rename friend");
		TextBox box = (TextBox) Device.waitFor(d -> d instanceof TextBox, "the alias box");
		// The alias box's submit command belongs to the editor instance.
		Command submit = (Command) Device.field(editor(), "aliasSubmitCommand");
		answer(box, submit);
		assertEquals("Please type a name", Device.alert());
		Device.command("Ok");
		Device.onDevice(() -> box.setString("Caz"));
		answer(box, submit);
		Contact2 carol = GridController.instance.chatManager.findFriend(CAROL, 1);
		// finally resets both the server alias and the shown name, so later tests see the friend's
		// full name again.
		try {
			assertEquals("Alias name set successfully", Device.alert());
			assertEquals("Caz|Caz", Db.user(ME).aliases.get(CAROL) + "|" + carol.displayName);
		} finally {
			Db.user(ME).aliases.remove(CAROL);
			carol.setDisplayName("Carol Naidoo", GridController.instance.session.getFriendsMenu().getWidth());
		}
	}

	@Test
	public void sendGiftFromProfile() throws Exception {
		Form2 p = profileOf(BOB, "Bob Dlamini");
		Device.select(p, (LayoutItem) Device.field(GridController.instance.menuBuilder, "giftItem"));
		assertEquals("All,Flowers,Chocolates,Teddy bears,Thank you", rows(list("Gift categories")));
	}

	@Test
	public void giftShop() throws Exception {
		OptionList cats = giftCategories();
		assertEquals("All,Flowers,Chocolates,Teddy bears,Thank you", rows(cats));
		// One press down selects Flowers, whose two gifts are listed with price and stock.
		Device.key(-2);
		Device.command("Show gifts");
		assertEquals("Red roses/Price: R25.00/Quantity left: 50,Sunflowers/Price: R18.50/Quantity left: 30", rows(list("Gift shop")));
	}

	@Test
	public void buyGift() throws Exception {
		OptionList cats = giftCategories();
		pick(cats, "Chocolates");
		Device.command("Show gifts");
		pick(list("Gift shop"), "Chocolate box");
		Device.command("Gift details");
		assertEquals("/Chocolate box/Twelve assorted chocolates/Price: R15.0/There are 100 of this gift remaining and it expires on 31 Dec 2010",
				text(Device.waitForTitle("Gift details")));
		Device.command("Send gift");
		assertEquals("You are sending Chocolate box at a price of R15.00. Continue?", Device.alert());
		Device.command("Yes");
		// With purchases unpaid, the program's purchase fails.
		assertTrue(Device.alert().startsWith("Could not purchase the gift"));
		Device.command("Ok");
		// split gives one more piece than there are occurrences, so the length grows by one per
		// new purchase; for example, a Chocolate box b splits into two pieces.
		int before = server("GetPurchasedGiftList?purchaserName=" + ME).split("Chocolate box").length;
		gridserver.Content.giftPurchasesPaid = true;
		try {
			Device.command("Gift details");
			Device.waitForTitle("Gift details");
			Device.command("Send gift");
			Device.command("Yes");
			// With purchases paid, the same steps go on to the friend list.
			assertTrue(rows(list("Select friend")).startsWith("Bob Dlamini,Carol Naidoo"));
		} finally {
			gridserver.Content.giftPurchasesPaid = false;
		}
		assertEquals(before + 1, server("GetPurchasedGiftList?purchaserName=" + ME).split("Chocolate box").length);
	}

	@Test
	public void sendPurchasedGift() throws Exception {
		gridserver.Content.giftPurchasesPaid = true;
		try {
			// Buys gift 5 directly so it is already in the purchased list.
			server("BuyGift?giftId=5&purchaserName=" + ME + "&responseType=JSON");
		} finally {
			gridserver.Content.giftPurchasesPaid = false;
		}
		giftCategories();
		Device.command("My purchased gifts");
		OptionList l = list("My purchased gifts");
		pick(l, "Brown teddy");
		Device.command("Gift details");
		assertEquals("/Brown teddy/A soft brown teddy bear/Price: R30.0", text(Device.waitForTitle("Gift details")));
		Device.command("Send gift");
		OptionList friends = list("Select friend");
		pick(friends, "Bob Dlamini");
		Device.command("Done");
		Form2 message = (Form2) Device.waitForTitle("Message");
		TextInputScreen note = AppServices.getInstance().store.messageEditor;
		Device.fill(message, note, "Hugs, Ann");
		Device.command("Send");
		// The first message is refused with a should-not-contain alert; the second, without its
		// comma, goes through.
		assertTrue(Device.alert().startsWith("Message should not contain"));
		Device.command("Ok");
		Device.fill(message, note, "Hugs from Ann");
		Device.command("Send");
		assertEquals("Your gift Brown teddy has been sent to Bob Dlamini", Device.alert());
		assertTrue(server("GetReceivedGiftList?receiverName=" + BOB).contains("\"GIFT_NAME\":\"Brown teddy\",\"SENT_DATE\""));
		// The receiver's queued notes must hold the message between '|' separators.
		assertTrue(Db.user(BOB).notes.toString(), String.valueOf(Db.user(BOB).notes).contains("|Hugs from Ann|"));
	}

	@Test
	public void receivedGifts() throws Exception {
		giftToMe(CAROL, "2", "Thanks");
		giftCategories();
		Device.command("Received gifts");
		OptionList l = list("My received gift");
		// The sent date starts with the current year.
		pick(l, "Sunflowers/Sent date: " + YEAR);
		assertTrue(rows(l), rows(l).contains("Sunflowers/Sent date: " + YEAR + "-"));
		assertTrue(rows(l), rows(l).contains("/Sent by: Carol Naidoo"));
		Device.command("Gift details");
		String shown = text(Device.waitForTitle("Gift details"));
		assertTrue(shown, shown.startsWith("/Sunflowers/Bright sunflowers for a bright day. Thanks/With the following note/"));
		Device.command("Say thank you");
		// Say thank you opens a gift-shop list of 6 gifts.
		assertEquals(6, list("Gift shop").size());
		// A fresh login brings back the home screen for the news feed.
		Device.login(ME, "secret1");
		Device.command("News and requests");
		pick(list("News feed"), "Carol Naidoo has sent you a gift.");
		Device.key(-5);
		Device.waitForTitle("Details");
	}

	@Test
	public void acceptGift() throws Exception {
		String id = giftToMe(BOB, "4", "Enjoy");
		home();
		Device.command("News and requests");
		pick(list("News feed"), "Bob Dlamini has sent you a gift.");
		Device.key(-5);
		assertTrue(text(Device.waitForTitle("Details")).startsWith("/Gift from/ : /Bob Dlamini/Message/ : /Enjoy/Sent at/ : /" + YEAR + "-"));
		Device.command("View details");
		assertTrue(text(Device.waitForTitle("Gift details")).startsWith("/Choc heart/A milk chocolate heart. Enjoy/With the following note/Enjoy/From /Bob Dlamini/ at " + YEAR + "-"));
		Device.command("Accept gift");
		assertTrue(Device.alert().startsWith("Succesfully accepted the gift."));
		// The server's answer for the purchase id shows the gift as accepted.
		assertTrue(server("ViewGift?giftId=" + id).contains("\"GIFT_STATUS\":\"ACCEPTED\""));
	}
}
