/*
 * Checks how the program's own parsers read server answers: a friend's profile reply, a
 * group-details reply, paged member lists, and gift JSON and gift replies. The device is started
 * once for the class, and the screen it reaches after the settings load is put back afterwards.
 * Profile parsing is reached by reflection: the private request type is set first, then the
 * private parseProfile is invoked on the split reply. Paged lists and the gift manager are fed raw
 * reply bytes through their onResponse callbacks, and the resulting alerts or screens are read
 * back through Device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Profile, group, paged-list and gift answers as the program's own classes read them (PROTOCOL.md 1.11, 4.13, 4.15, 4.16). */
public class ProfilesGroupsRulesTest {

	/**
	 * The screen shown once the settings have loaded; it is made current again after the class so
	 * later tests start from it.
	 */
	static javax.microedition.lcdui.Displayable screen;

	@BeforeClass
	public static void device() throws Exception {
		// waitFor returns the displayable current when the controller, its location settings and
		// their domain all exist.
		Device.start();
		screen = Device.waitFor(d -> GridController.instance != null && GridController.instance.locationSettings != null
				&& GridController.instance.locationSettings.domain != null, "the settings");
	}

	@AfterClass
	public static void restore() {
		GridController.display.setCurrent(screen);
	}

	/**
	 * Each value goes through String.valueOf, so a null shows as "null". That lets one assertion
	 * compare many fields as a single "|"-joined string.
	 */
	static String join(Object... values) {
		return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining("|"));
	}

	/**
	 * The private requestType is set before the call so parseProfile runs as it would for this
	 * request type; the friend's data lands in friendProfile.
	 */
	static ProfileData friendProfile(String reply) throws Exception {
		ProfileScreen p = new ProfileScreen(GridController.instance);
		Field type = ProfileScreen.class.getDeclaredField("requestType");
		type.setAccessible(true);
		type.setInt(p, 5401);
		Method parse = ProfileScreen.class.getDeclaredMethod("parseProfile", String[].class);
		parse.setAccessible(true);
		// The cast to Object makes invoke pass the String[] as the single parameter instead of
		// spreading it as varargs.
		parse.invoke(p, (Object) TextUtil.split(reply, "|"));
		return p.friendProfile;
	}

	@Test
	public void otherUsersProfileAnswerFillsProfileData() throws Exception {
		// Traced: the name is trimmed, the hometown is the sixth piece and the empties after it
		// are skipped, and the fifteenth and sixteenth pieces give 31.02 and -29.85. The location
		// list yields its suburb as "Berea". Interests come as a count, 2, followed by that many
		// entries.
		ProfileData d = friendProfile("27821234567| Thandi Mokoena |Female|24|thandi@mail.example|Durban|4001|South Africa||||||31.02|-29.85"
				+ "|suburb@berea,city@Durban,province@KZN|thandi|2|jazz|hiking|5|1|3|At the beach|HAPPY|PENDING");
		assertEquals("27821234567|Thandi Mokoena|Female|24|thandi@mail.example|Durban|31.02|-29.85|Berea|thandi|[jazz, hiking]|5|1|3|At the beach|HAPPY|PENDING",
				join(d.username, d.name, d.gender, d.age, d.avatarId, d.hometown, d.longitude, d.latitude, d.currentLocation, d.nickname,
						Arrays.toString(d.interests), d.friendCount, d.groupCount, d.blipCount, d.statusMessage, d.mood, d.presence));

		// With an empty name the nickname "kid" is read back as the name. Age 14, the NOT_REVEALED
		// location and the empty hometown all come back empty, and an interest count of 0 leaves
		// interests null.
		d = friendProfile("27820000002||Male|14||||||||||0.0|0.0|NOT_REVEALED|kid|0|2|0|0|||1");
		assertEquals("kid||||null|2|0|0|||1", join(d.name, d.age, d.currentLocation, d.hometown, Arrays.toString(d.interests), d.friendCount,
				d.groupCount, d.blipCount, d.statusMessage, d.mood, d.presence));
	}

	@Test
	public void groupDetailsAnswerFillsItsFieldsByPosition() {
		BlipSummary g = new BlipSummary();
		// The fields are read by position and a twelfth piece is ignored. The timestamp keeps only
		// its date part, and "YES" becomes true.
		g.parseFields(TextUtil.split("2|Walks every Sunday|7|2009-03-14 10:22:01|Sport|4|Hikers|Join us|27821234567|Thandi|YES|none", "|"));
		assertEquals("2|Walks every Sunday|7|2009-03-14|Sport|4|Hikers|Join us|27821234567|Thandi|true",
				join(g.id, g.owner, g.score, g.name, g.category, g.count, g.summary, g.email, g.created, g.updated, g.approved));

		// The non-numeric "many" and "?" read as 0, and "no" reads as false.
		g.parseFields(TextUtil.split("0||many|2009-03-14|c|?|G|i|u|U|no", "|"));
		assertEquals("0|2009-03-14|0|false", join(g.score, g.name, g.count, g.approved));
		// Ten pieces are one too few, so parsing fails on the missing eleventh.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> g.parseFields(TextUtil.split("0|d|1|x|c|0|G|i|u|U", "|")));
	}

	/**
	 * Builds a member list over a GroupScreen and hands it the reply as though the server had
	 * answered.
	 */
	static PagedResultView members(String reply) {
		GroupScreen rows = new GroupScreen(null);
		PagedResultView v = new PagedResultView("", "Group members", 20, null, rows, rows, 1002, 2001);
		v.emptyMessage = "There is no member in this group";
		v.onResponse(null, reply.getBytes(), 50, 1001, null);
		return v;
	}

	/**
	 * Looks only at the command bar's items, by exact label.
	 */
	static boolean offers(BaseCanvas screen, String label) {
		for (Object b : screen.commandBar.items) if (((TextButton) b).label.equals(label)) return true;
		return false;
	}

	@Test
	public void pagedListShowsAPageAndOffersNextUntilTheLastPage() {
		// The header count 2 is followed by rows of three pieces whose third is the shown text and
		// first the data. The trailing 1 marks a further page, so the title gains "   [1]" and
		// Next page is offered. There is no Prev page on the first page.
		PagedResultView v = members("2|u1|x|Ann|u2|x|Bob|1");
		assertEquals("2|Bob|u2|Group members   [1]|true|false", join(v.size(), v.getItemText(1), v.getItemData(1), v.title, offers(v, "Next page"), offers(v, "Prev page")));
		// A trailing 0 leaves the title plain and offers no Next page.
		v = members("2|u1|x|Ann|u2|x|Bob|0");
		assertEquals("2|Group members|false", join(v.size(), v.title, offers(v, "Next page")));
		// The header says 3 but only one row follows, so the list holds 1 item and offers no
		// paging.
		v = members("3|u1|x|Ann|1");
		assertEquals("1|Group members|false", join(v.size(), v.title, offers(v, "Next page")));
	}

	@Test
	public void emptyOrFailedPageShowsItsMessageAndNoPaging() throws Exception {
		// A count of 0 leaves the list empty and raises the list's emptyMessage as an alert.
		PagedResultView v = members("0|0");
		assertEquals(0, v.size());
		assertFalse(offers(v, "Next page"));
		assertEquals("There is no member in this group", Device.alert());

		// For an ERROR reply the alert shows the text after the separator.
		members("ERROR|No such group");
		assertEquals("No such group", Device.alert());
	}

	/**
	 * REMAINING_QUANTITY is a JSON number while the other values are strings.
	 */
	static final String GIFT = "{\"CATEGORY_NAME\":\"love\",\"PRICE\":\"12.5\",\"DESCRIPTION\":\"A red rose\",\"GIFT_URL\":\"\",\"GIFT_STATUS\":\"\","
			+ "\"CREATION_DATE\":\"2009-01-01\",\"EXPIRY_DATE\":\"2010-02-14 00:00:00\",\"ID_GIFT\":\"41\",\"CREATED_BY\":\"admin\","
			+ "\"GIFT_NAME\":\"Rose\",\"REMAINING_QUANTITY\":7}";

	@Test
	public void giftDetailsNeedEveryKey() throws Exception {
		Gift g = new Gift().load(new JsonObject(GIFT));
		assertEquals("Rose|12.5|A red rose|2010-02-14 00:00:00|41|7", join(g.name, g.price, g.description, g.expiryDate, g.giftId, g.remainingQuantity));
		// Renaming one key makes load throw, so a gift needs the GIFT_NAME key.
		assertThrows(JsonException.class, () -> new Gift().load(new JsonObject(GIFT.replace("\"GIFT_NAME\"", "\"NAME\""))));
	}

	@Test
	public void giftRepliesFillTheListsOrAlert() throws Exception {
		GiftManager m = AppServices.getInstance().settings;
		// A SUCCESS reply with two categories gives three rows. An "All" row comes first, whose
		// CATEGORY_NAME is empty, and "Birthday" is the third row.
		m.onResponse(null, "{\"status\":\"SUCCESS\",\"data\":[{\"CATEGORY_NAME\":\"Love\"},{\"CATEGORY_NAME\":\"Birthday\"}]}".getBytes(), 1009, 1001, null);
		OptionList categories = AppServices.getInstance().store.getGiftCategoryList();
		assertEquals("3|All||Birthday", join(categories.size(), categories.getItemText(0), ((JsonObject) categories.getItemData(0)).getString("CATEGORY_NAME"),
				categories.getItemText(2)));

		// A FAILURE reply raises the fixed category message.
		m.onResponse(null, "{\"status\":\"FAILURE\",\"data\":[]}".getBytes(), 1009, 1001, null);
		assertEquals("Could not retrieve gift category. Please try again later", Device.alert());

		JsonArray bought = new JsonObject("{\"a\":[{\"ID_GIFT\":\"5\",\"GIFT_NAME\":\"Rose\",\"PURCHASE_DATE\":\"2009-02-01 10:00:00\",\"IS_USED\":true},"
				+ "{\"ID_GIFT\":\"6\",\"GIFT_NAME\":\"Cake\",\"PURCHASE_DATE\":\"2009-02-02 10:00:00\",\"IS_USED\":false}]}").getArray("a");
		// Although the reply is an ERROR, the purchased-gift list still opens from the JSON passed
		// along. It shows only the gift whose IS_USED is false, ID 6.
		m.onResponse(null, "ERROR|no images".getBytes(), 1010, 1001, bought);
		OptionList list = (OptionList) Device.waitFor(d -> d instanceof OptionList && d != categories, "the purchased gifts");
		assertEquals("1|6", join(list.size(), ((JsonObject) list.getItemData(0)).getString("ID_GIFT")));

		// For this reply the server's errorMessage is shown as it stands.
		m.onResponse(null, "{\"status\":\"FAILURE\",\"errorMessage\":\"Not enough credit\"}".getBytes(), 1007, 1001, null);
		assertEquals("Not enough credit", Device.alert());
	}
}
