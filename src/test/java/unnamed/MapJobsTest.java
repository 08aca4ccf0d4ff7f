/*
 * Drives the running program through its menus and keys as one logged-in user, checking the map
 * screen, locating, place search, friend markers, map-blip paging and the area guide against the
 * server's Db records. Most tests start from dashboard() or map(), which log in again. They then
 * poll with until() on private fields read through f(), because tiles, blips, icons and images
 * fill in after the call that asks for them. Shared state is put back in finally blocks: the
 * user's coordinates, a friend's position and settings saved in GridController.memoryCache. The
 * three blips made by dunes() are deleted once, after the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

import gridserver.Content;
import gridserver.Db;
import gridserver.User;

/** JOBS.md sections 8 and 9: map, location and area guide, as Ann. */
public class MapJobsTest {
	static final String ANN = "27820000001";
	/**
	 * One zoom-16 pixel in degrees. 2.8125 is 360 / 128, the span of one 128-pixel tile at zoom 0,
	 * and dividing by 65536 halves it sixteen times; assertCentre allows two of these.
	 */
	static final double RES16 = 2.8125 / 65536;
	/**
	 * app is refreshed on every login, while home, homeLoc, homeCity and dunes are each filled
	 * once and kept for the whole class.
	 */
	static GridController app;
	static double[] home;
	static String homeLoc, homeCity, dunes;

	static HomeScreen dashboard() throws Exception {
		// Keeps the old address text object so the wait below can tell when the new login has
		// built a fresh one; the check compares references, not text.
		Object before = app == null ? null : app.homeNavigator.addressText;
		HomeScreen h = Device.login(ANN, "secret1");
		app = GridController.instance;
		// Filled only on the first call, before any test moves the user. restore() depends on it
		// and fails on a null home if no dashboard() came first.
		if (home == null) {
			User u = Db.user(ANN);
			home = new double[] {u.lat, u.lon};
			homeLoc = u.location;
			// This is the program's own location text, not the server's location string, and the
			// email body in agdDetailsActions ends with it.
			homeCity = app.locationSettings.location;
		}
		Device.waitFor(d -> h.addressText != before, "the dashboard rebuilt");
		Device.settle();
		return h;
	}

	/** Moves Ann on the server only, as a phone located elsewhere would. */
	static void moveAnn(double lat, double lon, String loc) throws Exception {
		User u = Db.user(ANN);
		// The three fields change together under the Db class lock; the program's locationSettings
		// are left as they were.
		synchronized (Db.class) {
			u.lat = lat;
			u.lon = lon;
			u.location = loc;
		}
	}

	/** Ann's location as the data file has it, on the server and in the program. */
	static void restore() throws Exception {
		moveAnn(home[0], home[1], homeLoc);
		// Both copies are reset: the server record through moveAnn, and the program's
		// locationSettings on the device thread, with homeCity as the location text.
		Device.onDevice(() -> {
			app.locationSettings.latitude = home[0];
			app.locationSettings.longitude = home[1];
			app.locationSettings.location = homeCity;
		});
	}

	static MapScreen map() throws Exception {
		dashboard();
		Device.menu("Map", "Find me on map");
		return (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
	}

	/**
	 * Rethrows reflection failures unchecked, so f() can be called inside the BooleanSupplier
	 * lambdas given to until(), which cannot throw checked exceptions.
	 */
	static Object f(Object o, String name) {
		try {
			return Device.field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static GeoPoint centre(MapScreen m) {
		return ((MapView) f(m, "map")).getCenterTile();
	}

	static void assertCentre(MapScreen m, double lat, double lon) throws Exception {
		// Passes once both coordinates are within two zoom-16 pixels of the target, polling until
		// then.
		until(() -> Math.abs(centre(m).latitude - lat) < 2 * RES16 && Math.abs(centre(m).longitude - lon) < 2 * RES16, "the map at " + lat + "," + lon);
	}

	static void until(java.util.function.BooleanSupplier c, String what) throws Exception {
		// The displayable that waitFor hands over is ignored; only the condition matters.
		Device.waitFor(d -> c.getAsBoolean(), what);
	}

	static String text() throws Exception {
		return BlipJobsTest.text(Device.current());
	}

	/** How many pixels a layer paints on a white screen of the map's size. */
	static int drawn(LayoutItem layer, MapScreen m) throws Exception {
		Image img = Image.createImage(m.getWidth(), m.getHeight());
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, m.getWidth(), m.getHeight());
		layer.paint(g);
		int[] px = new int[m.getWidth() * m.getHeight()];
		img.getRGB(px, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
		int n = 0;
		// Alpha is masked off, so only the colour decides whether a pixel counts; a layer that
		// paints only white counts as zero.
		for (int p : px) if ((p & 0xFFFFFF) != 0xFFFFFF) n++;
		return n;
	}

	static String ids(BlipLayer2 l) {
		StringBuilder b = new StringBuilder();
		// Reads each point's type field, which these tests compare with blip ids; every entry ends
		// with a space.
		for (Object p : l.blips) b.append(((PointItem) p).type).append(' ');
		return b.toString();
	}

	/** Three text blips that Eve's phone drops on Nelspruit Central, where the data file has none; deleted after the class. */
	static String dunes() throws Exception {
		// Made on first use only. Each id is the answer from its ninth character on, and it is put
		// in front, so the string reads newest first with a trailing space: id2 id1 id0.
		if (dunes == null) {
			dunes = "";
			for (int i = 0; i < 3; i++)
				dunes = BlipJobsTest.ask("dropBlip?pk_sUserName=27820000005&sBlipType=Text&dLongitude=-25.4753&dLatitude=30.9694&sFileName=Dune+" + i
						+ "&noOfCircles=1&pk_sCircleName1=All&sTags=", "Sand").substring(8) + " " + dunes;
		}
		return dunes;
	}

	@AfterClass
	public static void deleteDunes() throws Exception {
		// trim() drops the trailing space so split gives only ids; nothing is deleted if no test
		// asked for the blips.
		if (dunes != null) for (String id : dunes.trim().split(" ")) BlipJobsTest.ask("delete?type=blip&pk_iMetaId=" + id, null);
	}

	/** Map > Move to location: the place searched for and picked from the results. */
	static OptionList moveTo(MapScreen m, String place) throws Exception {
		Device.menu("Map", "Move to location");
		Form2 form = (Form2) Device.waitForTitle("Search location");
		Device.fill(form, (LayoutItem) f(app.getMapView(), "addressField"), place);
		Device.command("Search");
		// Waits for a result list titled 1 to 1 of 1, one match, which the fire key then picks
		// before the map returns.
		OptionList l = (OptionList) Device.waitForTitle("1 to 1 of 1");
		Device.key(-5);
		Device.waitFor(d -> d == m, "the map");
		return l;
	}

	@Test
	public void map1FindMeOnMap() throws Exception {
		MapScreen m = map();
		assertCentre(m, home[0], home[1]);
		BlipLayer2 blips = (BlipLayer2) f(m, "pointLayer");
		// Blip 1 is the user's own blip near home; the area-guide layer and the avatar load later,
		// so each is waited for.
		until(() -> ids(blips).contains("1 "), "Ann's blip");
		BlipLayer ag = (BlipLayer) f(m, "userLayer");
		until(() -> ag.blips.size() > 0 && ((MapItem) ag.blips.elementAt(0)).icon != null, "area guide");
		AvatarPanel av = (AvatarPanel) f(m, "toolbar");
		// The avatar starts as ImageUtil.getImage(1) and counts as loaded once it is a different
		// object.
		until(() -> f(av, "avatarImage") != ImageUtil.getImage(1), "own avatar");
		assertTrue(drawn(av, m) > 0);
	}

	static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void map2PanZoomAndSatellite() throws Exception {
		MapScreen m = map();
		TileMap t = (TileMap) f(f(m, "map"), "tileLayer");
		// After these two keys, the centre is expected 128 pixels (one tile) east of home and 5
		// pixels south.
		Device.key(54, -2);
		assertCentre(m, home[0] - 5 * RES16, home[1] + 128 * RES16);
		// One key zooms in from 16 to 17; two presses of the other then zoom out to 15.
		Device.key(53);
		assertEquals(17, t.zoomLevel);
		Device.key(48, 48);
		assertEquals(15, t.zoomLevel);
		Device.command("Satellite on");
		TileImage[][] tiles = (TileImage[][]) f(t, "tiles");
		// tiles[1][1] is polled until it holds a tile flagged inverted with its image loaded. The
		// colour of pixel (1,1) then tells satellite tiles from map tiles.
		until(() -> tiles[1][1] != null && (Boolean) f(tiles[1][1], "inverted") && tiles[1][1].image != null, "satellite tiles");
		assertEquals(0x2F4F2F, pixel(tiles[1][1].image, 1, 1));
		Device.command("Satellite off");
		until(() -> tiles[1][1] != null && !(Boolean) f(tiles[1][1], "inverted") && tiles[1][1].image != null, "map tiles");
		assertEquals(0xEDE8DC, pixel(tiles[1][1].image, 1, 1));
	}

	@Test
	public void map3PageTheMapBlips() throws Exception {
		dashboard();
		String[] d = dunes().split(" ");
		// blipNo holds the blips per page (ageMapSettings saves the form's value under it), so 1
		// pages one blip at a time; finally deletes it so later tests do not page this way.
		GridController.memoryCache.save("1", "blipNo");
		try {
			MapScreen m = map();
			moveTo(m, "nelspruit");
			BlipLayer2 blips = (BlipLayer2) f(m, "pointLayer");
			// dunes lists the newest blip first, so d[0], the last one dropped, makes up the first
			// page.
			until(() -> ids(blips).equals(d[0] + " "), "the first page");
			Device.menu("Blips", "View next");
			until(() -> ids(blips).equals(d[1] + " "), "the next page, without the first page's blip");
			Device.menu("Blips", "View prev");
			until(() -> ids(blips).equals(d[0] + " "), "the first page again");
			// View all shows the three in the same newest-first order as dunes.
			Device.menu("Blips", "View all");
			until(() -> ids(blips).equals(dunes), "all blips");
		} finally {
			KeyValueStore.deleteStore("blipNo");
		}
	}

	@Test
	public void map4OpenWhatIsUnderTheCursor() throws Exception {
		MapScreen m = map();
		BlipLayer2 blips = (BlipLayer2) f(m, "pointLayer");
		until(() -> ids(blips).contains("1 "), "Ann's blip");
		// With the map centred on home, firing opens blip 1's details.
		Device.key(-5);
		Device.waitFor(d -> d instanceof Form2 && "Blip details".equals(((Form2) d).title) && BlipJobsTest.text(d).contains("Best coffee in Rosebank"), "blip details");
		User bob = Db.user("27820000002");
		// The second user is moved 25 pixels south of home on the server so his marker appears
		// near the centre, and is put back in finally; the map is opened again so the marker
		// loads.
		double[] was = {bob.lat, bob.lon};
		bob.lat = home[0] - 25 * RES16;
		bob.lon = home[1];
		try {
			m = map();
			NearbyUsersLayer users = (NearbyUsersLayer) f(m, "blipLayer");
			until(() -> users.markers.size() > 0 && ((MapMarker) users.markers.elementAt(0)).icon != null, "Bob's marker");
			Device.key(-5);
			OptionList l = (OptionList) Device.waitForTitle("Friends on map");
			assertEquals("Bob Dlamini --Offline", l.getItemText(0));
			Device.command("View Profile");
			Device.waitForTitle("Bob Dlamini's profile");
		} finally {
			bob.lat = was[0];
			bob.lon = was[1];
		}
		String d = dunes();
		// The three blips share one point, so they stack at the centre, and firing lists all of
		// them, newest first.
		moveTo(m = map(), "nelspruit");
		until(() -> ids(blips).equals(d), "the stacked blips");
		Device.key(-5);
		assertEquals("Dune 2|Dune 1|Dune 0|", Device.texts(BlipJobsTest.list("Map Blips")));
	}

	@Test
	public void map5LocateMe() throws Exception {
		try {
			MapScreen m = map();
			// The location string carries suburb, city and province, and the program keeps the
			// suburb as its location text.
			moveAnn(-26.1076, 28.0567, "suburb@Sandton,city@Johannesburg,province@Gauteng");
			Device.menu("Map", "Locate me");
			assertCentre(m, -26.1076, 28.0567);
			assertEquals("Sandton", app.locationSettings.location);
			// With the location string unknown, the alert shows unknown three times. Once it is
			// accepted, the map centres on -26.2041, 28.0473, while the server record keeps
			// -26.1076.
			moveAnn(-26.1076, 28.0567, "unknown");
			Device.menu("Map", "Locate me");
			Device.waitForTitle("Alert");
			assertEquals("You were not successfully located. We are using your last known location:\nunknown,unknown,unknown\n", text());
			Device.command("Accept");
			Device.waitFor(d -> d == m, "the map");
			assertCentre(m, -26.2041, 28.0473);
			assertEquals(-26.1076, Db.user(ANN).lat, 0);
		} finally {
			restore();
		}
	}

	@Test
	public void map6IAmHere() throws Exception {
		try {
			MapScreen m = map();
			Device.key(54);
			GeoPoint c = centre(m);
			Device.menu("Map", "I am here");
			assertEquals("Are you sure you want to manually set your location to this exact position?", Device.alert());
			Device.command("Yes");
			assertEquals("Location updated", Device.alert());
			User u = Db.user(ANN);
			// The coordinates come from the map centre, while the location string stays homeLoc.
			assertEquals(c.latitude + "|" + c.longitude + "|" + homeLoc, u.lat + "|" + u.lon + "|" + u.location);
			assertEquals(c.latitude, app.locationSettings.latitude, 0);
		} finally {
			restore();
		}
	}

	@Test
	public void map7MoveToLocation() throws Exception {
		MapScreen m = map();
		assertEquals("Sandton City, Sandton, Johannesburg, Gauteng", moveTo(m, "sandton city").getItemText(0));
		assertCentre(m, -26.1090, 28.0530);
	}

	@Test
	public void map8SearchLocation() throws Exception {
		dashboard();
		Device.menu("Map", "Search location");
		Form2 form = (Form2) Device.waitForTitle("Search location");
		// An empty search is refused first, then a place with no match, and only then does a
		// single match centre the map.
		Device.command("Search");
		assertEquals("Please specify the address you're looking for", Device.alert());
		Device.command("Ok");
		LayoutItem field = (LayoutItem) f(app.getMapView(), "addressField");
		Device.fill(form, field, "atlantis");
		Device.command("Search");
		assertEquals("No place matches atlantis", Device.alert());
		Device.command("Ok");
		Device.fill((Form2) Device.waitForTitle("Search location"), field, "Melville");
		Device.command("Search");
		OptionList l = (OptionList) Device.waitForTitle("1 to 1 of 1");
		assertEquals("Melville, Johannesburg, Gauteng", l.getItemText(0));
		Device.key(-5);
		MapScreen m = (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
		assertCentre(m, -26.1750, 28.0080);
	}

	@Test
	public void map9UpdateMyLocation() throws Exception {
		try {
			dashboard();
			moveAnn(-26.1076, 28.0567, "suburb@Sandton,city@Johannesburg,province@Gauteng");
			// Once accepted, the located position is written both to the server record and to
			// locationSettings.
			Device.menu("Map", "Update my location");
			Device.waitForTitle("Alert");
			assertEquals("You were successfully located. You are near:\nSandton,Johannesburg,Gauteng\n", text());
			Device.command("Accept");
			assertEquals("Location updated", Device.alert());
			User u = Db.user(ANN);
			assertEquals("-26.1076|28.0567|-26.1076|28.0567", u.lat + "|" + u.lon + "|" + app.locationSettings.latitude + "|" + app.locationSettings.longitude);
			Device.command("Ok");
			dashboard();
			Device.menu("Map", "Update my location");
			Device.waitForTitle("Alert");
			// The second run takes the manual path: the place picked from a search replaces the
			// server's coordinates and location string.
			Device.command("Manually locate");
			Form2 form = (Form2) Device.waitForTitle("Search location");
			Device.fill(form, (LayoutItem) f(app.getMapView(), "addressField"), "sea point");
			Device.command("Search");
			Device.waitForTitle("1 to 1 of 1");
			Device.key(-5);
			Device.waitForTitle("Alert");
			assertEquals("You have selected:\nSea Point, Cape Town, Western Cape\n", text());
			Device.command("Accept");
			assertEquals("Location updated", Device.alert());
			assertEquals("-33.916|18.389|suburb@Sea Point,city@Cape Town,province@Western Cape", u.lat + "|" + u.lon + "|" + u.location);
			assertEquals("Sea Point", app.locationSettings.location.trim());
		} finally {
			restore();
		}
	}

	@Test
	public void map10FindAFriendOnTheMap() throws Exception {
		dashboard();
		// The friends command is used only after the roster has loaded; the loop then moves down,
		// at most 20 times, until the second user is current.
		Device.waitFor(d -> app.homeNavigator.friendsLoaded, "the roster");
		Device.command(app.homeNavigator.friendsCommand.label);
		Device.waitForTitle("Friends");
		for (int i = 0; i < 20 && !"27820000002".equals(app.chatManager.currentFriend().username); i++) Device.key(-2);
		Device.command("Map");
		Device.menu("Map", "Find Bob Dlamini on map");
		assertEquals("Bob Dlamini is offline. We are using his last known location.", Device.alert());
		Device.command("Ok");
		MapScreen m = (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
		User bob = Db.user("27820000002");
		assertCentre(m, bob.lat, bob.lon);
		NearbyUsersLayer users = (NearbyUsersLayer) f(m, "blipLayer");
		// The first marker on the users layer must be the friend searched for.
		assertEquals(bob.username, ((MapMarker) users.markers.elementAt(0)).name);
	}

	@Test
	public void map11NearbyBlips() throws Exception {
		dashboard();
		Device.menu("Blips and new stuff", "Nearby blips");
		MapScreen m = (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
		assertCentre(m, home[0], home[1]);
		BlipLayer2 blips = (BlipLayer2) f(m, "pointLayer");
		until(() -> ids(blips).contains("1 "), "Ann's blip");
		assertTrue(StartupJobsTest.commands(m).contains(",Drop blip here,"));
	}

	@Test
	public void map13StaticMapOnTheDashboard() throws Exception {
		HomeScreen h = dashboard();
		MapView2 v = (MapView2) f(h, "mapView");
		until(() -> f(v, "mapImage") != null, "the static map");
		Image img = (Image) f(v, "mapImage");
		// The static map image must have the view's size; its centre pixel colour is checked too.
		assertEquals(v.width + "x" + v.height + " c81e1e", img.getWidth() + "x" + img.getHeight() + " " + Integer.toHexString(pixel(img, img.getWidth() / 2, img.getHeight() / 2)));
	}

	static void pick(OptionList l, String text) throws Exception {
		// Selects the row showing the text, then fires on it.
		BlipJobsTest.pick(l, text);
		Device.key(-5);
	}

	@Test
	public void agaAreaGuideOnTheMap() throws Exception {
		MapScreen m = map();
		Device.command("Area guide");
		OptionList l = (OptionList) Device.waitForTitle("Area guide");
		assertEquals("Food;Shopping;", FriendsJobsTest.items(l));
		pick(l, "Food");
		l = (OptionList) Device.waitForTitle("Food");
		assertEquals("Restaurants;Coffee shops;", FriendsJobsTest.items(l));
		pick(l, "Restaurants");
		pick((OptionList) Device.waitForTitle("Food-Restaurants"), "Burger Grill");
		Device.waitFor(d -> d == m, "the map");
		BlipLayer ag = (BlipLayer) f(m, "userLayer");
		// Picking a brand fills the area-guide layer with two listings, kinds 1001 and 1002; the
		// wait ends once the second icon has loaded, so painting shows something.
		until(() -> ag.blips.size() == 2 && ((MapItem) ag.blips.elementAt(1)).icon != null, "the burger grills");
		assertEquals("1001 1002", ((MapItem) ag.blips.elementAt(0)).kind + " " + ((MapItem) ag.blips.elementAt(1)).kind);
		assertTrue(drawn(ag, m) > 0);
	}

	static Form2 details(String category, String sub, String brand, String name) throws Exception {
		HomeScreen h = dashboard();
		// Walks from the dashboard's area-guide item through category, sub-category and brand
		// lists, whose titles join category and sub with '-', to one listing's details form.
		Device.select(h.form, (LayoutItem) f(h, "areaGuideItem"));
		pick((OptionList) Device.waitForTitle("Area guide"), category);
		pick((OptionList) Device.waitForTitle(category), sub);
		pick((OptionList) Device.waitForTitle(category + "-" + sub), brand);
		pick(BlipJobsTest.list("Area guide"), name);
		return (Form2) Device.waitFor(d -> d instanceof Form2 && "Area guide".equals(((Form2) d).title), "the details");
	}

	@Test
	public void agbAreaGuideAsAList() throws Exception {
		Form2 form = details("Food", "Coffee shops", "Bean Cafe", "Bean Cafe Braamfontein");
		assertTrue(text(), text().startsWith("Bean Cafe\nBean Cafe Braamfontein\n\nCoffee and cake for students.\nAddress\nJuta Street<br>Braamfontein\nContact Details\nNomsa Dube\nTel: 0115550401\n"));
		BlipInfo b = (BlipInfo) f(app.getContactsScreen(), "blipDetails");
		// The listing's icon and image must both have loaded.
		assertTrue(b.icon != null && b.image != null);
		MapView2 v = (MapView2) f(app.getContactsScreen(), "mapItem");
		until(() -> f(v, "mapImage") != null, "the static map");
		// Back returns to the brand's list, which holds only this listing.
		Device.command("Back");
		assertEquals("Bean Cafe Braamfontein;", FriendsJobsTest.items(BlipJobsTest.list("Area guide")));
	}

	@Test
	public void agcSearchTheAreaGuide() throws Exception {
		dashboard();
		Device.menu("Blips and new stuff", "Search area guide");
		Form2 form = (Form2) Device.waitForTitle("Search area guide");
		Device.command("Search");
		// Search refuses to run until a category is chosen.
		assertEquals("Please select category", Device.alert());
		Device.command("Ok");
		form = (Form2) Device.waitForTitle("Search area guide");
		Device.select(form, (LayoutItem) f(app.getContactsScreen(), "categoryChoice"));
		pick((OptionList) Device.waitFor(d -> d instanceof OptionList, "the categories"), "Shopping");
		Device.command("Ok");
		Device.waitForTitle("Search area guide");
		Device.command("Search");
		assertEquals("Rosebank Mall;", FriendsJobsTest.items(BlipJobsTest.list("Area guide")));
	}

	/** Moves the focus down to a form's item until it shows whole, then presses fire. */
	static void press(Form2 form, LayoutItem item) throws Exception {
		// At most 80 presses; fire is pressed even if the item never showed whole.
		for (int i = 0; i < 80 && !(Device.holds(Device.focused(form), item) && Device.visible(form)); i++) Device.key(-2);
		Device.key(-5);
	}

	@Test
	public void agdDetailsActions() throws Exception {
		StartupJobsTest.home();
		Form2 form = details("Food", "Restaurants", "Burger Grill", "Burger Grill Rosebank");
		AreaGuideController ag = app.getContactsScreen();
		press(form, (LayoutItem) f(ag, "callLink"));
		StartupJobsTest.waitBrowsed("tel:0115550101");
		press(form, (LayoutItem) f(ag, "visitWebLink"));
		StartupJobsTest.waitBrowsed("http://burgergrill.example");
		Device.select(form, (LayoutItem) f(ag, "emailLink"));
		Form2 mail = (Form2) Device.waitForTitle("Compose mail");
		Device.fill(mail, (LayoutItem) f(ag, "messageField"), "A table for two tonight?");
		Device.command("Send mail");
		assertEquals("Message sent to rosebank@burgergrill.example", Device.alert());
		// The mail is checked as the last entry the server recorded: type, address, subject, and a
		// body ending with the sender's details and homeCity.
		assertEquals("EMAIL|rosebank@burgergrill.example|Blip enquiry from Maplink: Burger Grill Rosebank|A table for two tonight?<br>Ann Smith<br>27820000001<br>ann@example.com<br>" + homeCity,
				Content.recorded.get(Content.recorded.size() - 1));
		Device.command("Ok");
		Device.waitFor(d -> d == form, "the details");
		Device.command("View on map");
		MapScreen m = (MapScreen) Device.waitFor(d -> d instanceof MapScreen, "the map");
		assertCentre(m, -26.1460, 28.0440);
		// After these keys, firing on the map opens the same listing's details again.
		Device.key(-1, -1, -1, -1, -5);
		Device.waitFor(d -> d instanceof Form2 && "Area guide".equals(((Form2) d).title) && BlipJobsTest.text(d).contains("Burger Grill Rosebank"), "the details again");
	}

	@Test
	public void ageMapSettings() throws Exception {
		try {
			MapScreen m = map();
			Device.menu("Blips", "Settings");
			Form2 form = (Form2) Device.waitForTitle("Settings");
			AreaGuideController ag = app.getContactsScreen();
			Device.command("Save");
			// Saving with the blips-per-page field empty is refused.
			assertEquals("You must insert the number of blips you want to see on the map", Device.alert());
			Device.command("Ok");
			Device.fill(form, (LayoutItem) f(ag, "blipsPerPageField"), "2");
			// Selecting the checkbox turns user blips off, as USER_BLIP reads 0 below.
			Device.select(form, (LayoutItem) f(ag, "showUserBlipsCheckbox"));
			Device.fill(form, (LayoutItem) f(ag, "radiusField"), "3");
			Device.command("Save");
			assertEquals("Map settings has been successfully saved", Device.alert());
			Device.command("Ok");
			KeyValueStore rms = GridController.memoryCache;
			assertEquals("2|0|3|111 112 121 211 ", rms.load("blipNo") + "|" + rms.load("USER_BLIP") + "|" + rms.load("RADIUS") + "|" + rms.load("BAND_PATH_ID"));
			m = map();
			BlipLayer agl = (BlipLayer) f(m, "userLayer");
			// The reopened map applies the 3 km radius, showing two listings, the second of kind
			// 1006; with user blips off, the point layer never loads.
			until(() -> agl.blips.size() == 2 && ((MapItem) agl.blips.elementAt(1)).kind == 1006, "the listings within 3 km");
			assertTrue(!((BlipLayer2) f(m, "pointLayer")).loaded);
		} finally {
			// All four keys are removed so that other tests read no saved map settings.
			for (String k : new String[] {"blipNo", "USER_BLIP", "RADIUS", "BAND_PATH_ID"}) KeyValueStore.deleteStore(k);
		}
	}
}
