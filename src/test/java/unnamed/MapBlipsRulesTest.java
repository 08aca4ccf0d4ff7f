/*
 * Checks the map and blip logic by calling the classes directly, with no menus: the TileMap grid
 * and TileImage URLs, how BlipController reads a blip's detail answer and lays out list rows, how
 * BlipLayer2 groups close map blips and turns a trailing more flag into paging commands, and how
 * PagedResultView accepts an area-guide page. Each test builds its objects or takes them from
 * GridController.instance and feeds them canned answers through onResponse. Several results are
 * then compared at once, joined with '|' by ProfilesGroupsRulesTest.join.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ProfilesGroupsRulesTest.join;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map's tile grid and tile URLs, blip answers, map blip paging and area-guide lists (PROTOCOL.md 4.9, 4.11, 4.12). */
public class MapBlipsRulesTest {
	/**
	 * GeoPoint takes longitude first, as the tests read .longitude back as 28.0473.
	 */
	static final GeoPoint JOBURG = new GeoPoint(28.0473, -26.2041);
	/**
	 * Degrees covered by one zoom-16 tile, since 2^16 tiles span 360 degrees; the first test shows
	 * 128 pixels per tile, so TILE16 / 128 is one pixel.
	 */
	static final double TILE16 = 360.0 / 65536;

	@BeforeClass
	public static void device() throws Exception {
		ProfilesGroupsRulesTest.device();
	}

	@AfterClass
	public static void restore() {
		ProfilesGroupsRulesTest.restore();
	}

	@Test
	public void tileMapPutsPointsOnThePlateCarreeTileGrid() {
		TileMap map = new TileMap(null, 240, 240);
		map.setZoom(16);
		map.centerOn(JOBURG);
		// q lies one tile east and one tile south of the centre, so it lands 128 pixels right and
		// down: 120 + 128 = 248.
		Point p = map.geoToScreen(JOBURG), q = map.geoToScreen(new GeoPoint(JOBURG.longitude + TILE16, JOBURG.latitude - TILE16));
		assertEquals("120|120|248|248", join(p.posX, p.posY, q.posX, q.posY));
		assertEquals(JOBURG.longitude, map.getCenter().longitude, TILE16 / 128);
		assertEquals(JOBURG.latitude, map.getCenter().latitude, TILE16 / 128);
		// The centre column is (28.0473 + 180) / TILE16 ≈ 37873.86, about 110 pixels into tile
		// 37873, so the 240-pixel width from -10 to 230 needs columns 37872 to 37874, and maxX is
		// the right edge of 37874. Rows count down from latitude 90: (90 + 26.2041) / TILE16 ≈
		// 21154.30, 38 pixels in, so rows 21153 to 21155 cover -82 to 158.
		Bounds2 grid = map.getBounds();
		assertEquals(-180 + 37872 * TILE16, grid.minX, 1e-9);
		assertEquals(-180 + 37875 * TILE16, grid.maxX, 1e-9);
		assertEquals(90 - 21153 * TILE16, grid.maxY, 1e-9);
		assertEquals(90 - 21156 * TILE16, grid.minY, 1e-9);

		// The points span 2 degrees of longitude. At zoom 8 a tile is 1.40625 degrees, so 2
		// degrees take about 182 pixels and fit in 240; at zoom 9 they would take about 364.
		map.zoomToFit(new GeoPoint[] {new GeoPoint(27, -26), new GeoPoint(29, -26.5)});
		assertEquals(8, map.zoomLevel);
		assertEquals(28, map.getCenter().longitude, 0.02);
		assertEquals(-26.25, map.getCenter().latitude, 0.02);
	}

	@Test
	public void tileUrlNamesZoomColumnAndRow() throws Exception {
		// Both URLs use column 37873, row 21154 and zoom 16; when the last constructor argument is
		// true, the path changes from ag.vbase.128 to ag.ivbase.128 and an i follows the row.
		assertEquals(MapView.tileMapServer + "ag.vbase.128/l16x37873y21154",
				Device.field(Device.field(new TileImage(null, 37873, 21154, 16, false), "tileRequest"), "url"));
		assertEquals(MapView.tileMapServer + "ag.ivbase.128/l16x37873y21154i",
				Device.field(Device.field(new TileImage(null, 37873, 21154, 16, true), "tileRequest"), "url"));
	}

	@Test
	public void blipDetailsAnswerFillsTheBlip() throws Exception {
		GridController app = GridController.instance;
		BlipController blips = new BlipController(app, app.servletUrl);
		// The answer is one '|'-separated record, with a leading 1 before the blip's values. Not
		// every value is kept: the expected join skips the second 12, beach, the two 2s and the
		// single Hikers and Durban. videoFileName joins video/thumb, 12 and png into
		// video/thumb12.png.
		blips.onResponse((javax.microedition.lcdui.Displayable) Device.field(blips, "blipList"), ("1|VIDEO|27821234567|28.0473|-26.2041|2009-05-01 12:30:00|12"
				+ "|Sunset at the beach|Thandi|Sunset|1|video/12.3gp|12|beach|2|2|Hikers|Durban|3|Hikers,Durban|4.5|6|40|1|city@Durban|video/thumb|png").getBytes(),
				10020, 1001, null);
		Blip b = blips.blip;
		assertEquals("VIDEO|27821234567|28.0473|-26.2041|2009-05-01 12:30:00|12|Sunset at the beach|Thandi|Sunset|video/12.3gp|Hikers,Durban|3"
				+ "|video/thumb12.png|4.5|6|40|1|city@Durban", join(b.name, b.userName, b.longitude, b.latitude, b.blipTitle,
						b.blipId, b.description, b.latitudeText, b.longitudeText, b.fileName, b.groupList, b.primaryGroupId, b.videoFileName, b.rating,
						b.commentCount, b.viewCount, b.visibility, b.location));
		// Applying the answer also brings up a screen titled Edit blip.
		Device.waitForTitle("Edit blip");
	}

	/**
	 * Every row passed in must be a FlowPanel, or the cast fails.
	 */
	static String text(LayoutItem row) {
		for (Object o : ((FlowPanel) row).items) if (o instanceof TextBlock2) return ((TextBlock2) o).text;
		return null;
	}

	@Test
	public void blipListRowsFollowTheirLayout() {
		// The two static flags choose the layout, so each case sets both, and the test leaves them
		// false afterwards.
		BlipController blips = GridController.instance.mainScreen;
		BlipController.showingMyBlips = false;
		BlipController.searchResults = false;
		// Plain layout: a count of 2, then id, type and title for each row, then one trailing
		// value; rows[1] keeps id 5 as data and shows Pic.
		LayoutItem[] rows = blips.createItems(TextUtil.split("2|4|TEXT|Hello|5|IMAGE|Pic|0", "|"), 1, 100);
		assertEquals("5|Pic", join(rows[1].data, text(rows[1])));
		BlipController.searchResults = true;
		// Search results put the title before the type.
		rows = blips.createItems(TextUtil.split("1|4|Hello|TEXT|0", "|"), 1, 100);
		assertEquals("Hello", text(rows[0]));
		BlipController.searchResults = false;
		BlipController.showingMyBlips = true;
		// My-blips rows carry a status as their eighth value. Of three rows only two come back:
		// the Rejected one is dropped, Non Moderated is added in brackets, and Accepted leaves the
		// title bare.
		rows = blips.createItems(TextUtil.split("3|1|TEXT|A|d|0|0|0|Accepted|2|IMAGE|B|d|0|0|0|Rejected|3|VIDEO|C|d|0|0|0|Non Moderated|0", "|"), 1, 100);
		BlipController.showingMyBlips = false;
		assertEquals("2|A|3|C (Non Moderated)", join(rows.length, text(rows[0]), rows[1].data, text(rows[1])));
		// With 2 as the second argument, the record has one more value after the count and four
		// values per row, yet the second row still gives id 8 and title T2.
		rows = blips.createItems(TextUtil.split("2|4|7|TEXT|T1|x|8|IMAGE|T2|x|1", "|"), 2, 100);
		assertEquals("8|T2", join(rows[1].data, text(rows[1])));
	}

	/**
	 * Every item of the Blips submenu is cast to TextButton.
	 */
	static boolean offers(MapScreen screen, String label) {
		for (Object c : screen.commandBar.items)
			if (c instanceof SubMenu && ((SubMenu) c).label.equals("Blips"))
				for (Object b : ((SubMenu) c).items) if (((TextButton) b).label.equals(label)) return true;
		return false;
	}

	@Test
	public void mapBlipsAreClusteredAndPagedByTheMoreFlag() throws Exception {
		GridController app = GridController.instance;
		MapScreen screen = new MapScreen(app);
		MapView view = new MapView(screen);
		view.centerOn(JOBURG, 16);
		BlipLayer2 layer = new BlipLayer2(screen, view, app);
		// Three blips follow, each with id, longitude, latitude and type, then a more flag of 1.
		// Blip 8 sits 10 pixels east of blip 7 at zoom 16, so the first point has weight 2 and the
		// second shares its index 0; blip 9, about a degree away, keeps index 2.
		layer.onResponse(null, ("3|7|28.0473|-26.2041|IMAGE|8|" + (28.0473 + 10 * TILE16 / 128) + "|-26.2041|TEXT|9|29.0|-26.2|VIDEO|1").getBytes(), 100, 1001, null);
		PointItem a = (PointItem) layer.blips.elementAt(0), b = (PointItem) layer.blips.elementAt(1), c = (PointItem) layer.blips.elementAt(2);
		assertEquals("3|28.0473|-26.2041|2|0|2|true|false", join(layer.blips.size(), a.location.longitude, a.location.latitude, a.weight, b.index, c.index,
				offers(screen, "View next"), offers(screen, "View prev")));

		// After next is pressed, an answer with more flag 0 offers View prev and drops View next.
		// The ERROR answer that follows changes neither the blips nor the commands.
		screen.showScreen((TextButton) Device.field(screen, "nextCmd"), screen);
		layer.onResponse(null, "1|7|28.0473|-26.2041|IMAGE|0".getBytes(), 100, 1001, null);
		layer.onResponse(null, "ERROR|x".getBytes(), 100, 1001, null);
		assertEquals("1|true|false", join(layer.blips.size(), offers(screen, "View prev"), offers(screen, "View next")));
	}

	@Test
	public void areaGuidePageNeedsEveryKeyOfEveryBlip() {
		AreaGuideController guide = new AreaGuideController(GridController.instance);
		String page = "{\"status\":\"SUCCESS\",\"hasMore\":1,\"data\":[{\"TYPE\":\"Image\",\"BLIP_NAME\":\"Cafe\",\"META_ID\":\"9\"},"
				+ "{\"TYPE\":\"Text\",\"BLIP_NAME\":\"Deli\",\"META_ID\":\"10\"}]}";
		PagedResultView list = new PagedResultView("", "Area guide", 20, null, guide, guide, 1001, 1004);
		list.onResponse(null, page.getBytes(), 50, 1001, null);
		assertEquals("2|Deli|10", join(list.size(), list.getItemText(1), list.getItemData(1)));

		list = new PagedResultView("", "Area guide", 20, null, guide, guide, 1001, 1004);
		// Removing BLIP_NAME from one entry empties the whole page, not just that entry.
		list.onResponse(null, page.replace("\"BLIP_NAME\":\"Deli\",", "").getBytes(), 50, 1001, null);
		assertEquals(0, list.size());
	}
}
