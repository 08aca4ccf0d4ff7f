/*
 * Loads nearby area-guide points from the blip server and draws them on the map. A category
 * request (id 1004) reaches loadBlipsForCategories, which filters the category ids and asks for
 * their blips (id 1003). That reply replaces the blips vector, computes screen points and asks for
 * one logo per blip (id 1002), and the logos are attached by index before a repaint. All three
 * replies arrive through onResponse and are told apart only by the request id given to each
 * NetworkTask. The blips vector is shared by these steps, paint and updateBlipPositions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlipLayer extends LayoutItem implements ResponseListener {

	/**
	 * Holds MapItem entries in the order the server returned them; logo images are later matched
	 * to these positions by index.
	 */
	public Vector blips = new Vector(0, 1);
	/**
	 * paint draws nothing while this is false.
	 */
	public boolean visible = false;

	private GridController app;
	private MapView mapView;

	public BlipLayer(MapView mapView, GridController app) {
		this.mapView = mapView;
		this.app = app;
	}

	/**
	 * The query uses the current location and search radius and asks for results 0 to 100; request
	 * id 1004 routes the reply to the category branch of onResponse.
	 */
	private void requestCategories(Displayable screen) {
		String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER")
				+ "NearByBlipCategories?"
				+ "longitude=" + app.locationSettings.longitude
				+ "&latitude=" + app.locationSettings.latitude
				+ "&radius=" + AreaGuideController.getSearchRadius()
				+ "&startIndex=0"
				+ "&endIndex=100"
				+ "&responseType=json";

		NetworkTask request = new NetworkTask(this, screen, url, 1004, 102);
		// The wait indicator is tied to this request; requestBlips shows none.
		StatusBar.showWaitWithCallback("Retrieving area guide...", request);
		request.submit();
	}

	public final void showCategories(Displayable screen) {
		requestCategories(screen);
	}

	public final void showBlipsOfCategory(String categoryId, Displayable screen) {
		requestBlips(categoryId, screen);
	}

	/**
	 * categoryId may be a comma-separated list, as built by loadBlipsForCategories; request id
	 * 1003 routes the reply to the branch that rebuilds the blips vector.
	 */
	private void requestBlips(String categoryId, Displayable screen) {
		String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER")
				+ "NearByBlipsOfCategories?"
				+ "longitude=" + app.locationSettings.longitude
				+ "&latitude=" + app.locationSettings.latitude
				+ "&radius=" + AreaGuideController.getSearchRadius()
				+ "&categoryIds=" + categoryId
				+ "&filterType="
				+ "&startIndex=0"
				+ "&endIndex=100"
				+ "&responseType=json";

		NetworkTask request = new NetworkTask(this, screen, url, 1003, 102);
		request.submit();
	}

	/**
	 * Parses category JSON array, filters based on band path setting,
	 * builds comma-separated category IDs, then calls requestBlips.
	 */
	private void loadBlipsForCategories(JsonArray categories, Displayable screen) {
		try {
			// A band path ending in "0" selects no categories, so no blip request is sent.
			String bandPath = GridController.memoryCache.load("BAND_PATH_ID");
			String filteredIds = "";

			if (bandPath != null && bandPath.endsWith("0")) {
				filteredIds = "";
			} else {
				String[] parts;
				String lastId;

				for (int i = 0; i < categories.size(); i++) {
					String categoryId = categories.getObject(i)
							.getString("CATEGORY_ID");

					parts = TextUtil.split(categoryId, ",");
					// Only the last comma-separated part of a category's id is used.
					lastId = parts[parts.length - 1];

					// With a band path set, an id is kept only if it appears in it followed by a
					// space: band path "4 12 " and id "12" give " 4 12 ", which contains " 12 ".
					if (bandPath == null) {
						// Add all categories
						if (!filteredIds.equalsIgnoreCase("")) {
							filteredIds = filteredIds + ",";
						}
						filteredIds = filteredIds + lastId;

					} else if ((" " + bandPath).indexOf(" " + lastId + " ") > -1) {
						// Add only categories matching band path
						if (!filteredIds.equalsIgnoreCase("")) {
							filteredIds = filteredIds + ",";
						}
						filteredIds = filteredIds + lastId;
					}
				}
			}

			// With nothing selected, no request is sent and the layer keeps its current blips.
			if (!filteredIds.equals("")) {
				requestBlips(filteredIds, screen);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one id per blip and repeats ids that several blips share, so the n-th logo in the
	 * reply lines up with the n-th blip; labels "3,7", "9" and "2,7" give "7,9,7".
	 */
	private void fetchCategoryLogos() {
		String categoryIds = "";

		for (int i = 0; i < blips.size(); i++) {
			if (!categoryIds.equalsIgnoreCase("")) {
				categoryIds = categoryIds + ",";
			}

			MapItem blip = (MapItem) blips.elementAt(i);
			String[] parts = TextUtil.split(blip.label, ",");
			String categoryId = parts[parts.length - 1];
			categoryIds = categoryIds + categoryId;
		}

		requestCategoryImages(categoryIds);
	}

	private void requestCategoryImages(String categoryIds) {
		String url = GridController.getSetting("COMMERCIAL_BLIP_SERVER")
				+ "GetImages?imageOf=categoryLogo"
				+ "&Ids=" + categoryIds;

		// Logo requests show no alert and report to the map canvas; id 1002 routes the reply to
		// the logo branch.
		NetworkTask request = new NetworkTask(this, mapView.canvas, url, 1002, 102);
		request.showAlert = false;
		request.submit();
	}

	public final void paint(Graphics g) {
		if (!visible) return;

		try {
			for (int i = 0; i < blips.size(); i++) {
				MapItem blip = (MapItem) blips.elementAt(i);
				// Blips whose logo has not arrived yet are skipped.
				if (blip.icon != null) {
					// category holds the screen point set by updateBlipPositions.
					DrawUtil.drawSpeechBubble(g, blip.icon,
							blip.category.posX, blip.category.posY,
							0x4B4B4B, 0x2D2D2D);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g, int x) {
	}

	public final void onResponse(Displayable screen, byte[] body,
			int requestId, int statusCode, Object extra) {

		if (requestId == 1002) {
			// Category logo images response
			Image[] images = NetworkTask.decodeImages(body, null);
			// The loop stops at the shorter of blips and images, so blips past the last image keep
			// their old icon; a null decode result leaves every icon unchanged.
			for (int i = 0; images != null && i < blips.size() && i < images.length; i++) {
				MapItem blip = (MapItem) blips.elementAt(i);
				// Images are matched to blips by index, in the same order as requested.
				blip.icon = images[i];
				blips.setElementAt(blip, i);
			}
			// Screen points are recomputed before the repaint so icons land on the current map
			// view.
			updateBlipPositions();
			mapView.repaintNow();

		} else if (requestId == 1003) {
			// Blips of selected category response
			String responseBody = new String(body);
			try {
				JsonObject response = new JsonObject(responseBody);
				if (response.getString("status").equalsIgnoreCase("SUCCESS")) {
					JsonArray results = response.getArray("data");
					// Old blips are dropped only after a SUCCESS status; on another status or a
					// JSON parse error the previous list remains.
					blips.removeAllElements();

					for (int i = 0; i < results.size(); i++) {
						JsonObject entry = results.getObject(i);
						blips.addElement(new MapItem(
								entry.getInt("META_ID"),
								entry.getDouble("LONGITUDE"),
								entry.getDouble("LATITUDE"),
								entry.getString("TYPE"),
								entry.getString("CATEGORY_ID")));
					}

					updateBlipPositions();
					// Positions are set before the logos are requested; an empty result still
					// sends a logo request, with an empty id list.
					fetchCategoryLogos();

				} else {
					AlertBox.show("Could not retrieve area guide details",
							screen, 4);
				}
			} catch (JsonException e) {
			}

		} else if (requestId == 1004) {
			// Area guide categories response
			String responseBody = new String(body);
			try {
				JsonObject response = new JsonObject(responseBody);
				if (response.getString("status").equalsIgnoreCase("SUCCESS")) {
					loadBlipsForCategories(response.getArray("data"), screen);
				} else {
					AlertBox.show("Could not retrieve area guide details",
							screen, 4);
				}
			} catch (JsonException e) {
				AlertBox.show("Could not retrieve area guide details",
						screen, 4);
			}
		}
	}

	public final void updateBlipPositions() {
		try {
			for (int i = 0; i < blips.size(); i++) {
				MapItem blip = (MapItem) blips.elementAt(i);
				// Each blip's map position is converted to the screen point paint uses; an
				// exception stops the update at that blip, leaving later blips with their earlier
				// points.
				blip.category = mapView.toScreenPoint(blip.position);
				blips.setElementAt(blip, i);
			}
		} catch (Exception e) {
		}
	}
}
