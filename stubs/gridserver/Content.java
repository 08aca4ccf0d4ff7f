/*
 * Stand-in for the program's own HTTP server (which can't be had): the content part of the replacement server.
 * Answers PROTOCOL.md 4.9-4.16 from in-memory state loaded from content.txt (users come from Db): map tiles and
 * static maps (plain generated PNGs, the only stand-ins here besides gift billing), map blips and nearby users,
 * avatars, locations and place search, area guide (JSON), blips, groups, content search, profiles and gifts.
 * BuyGift is a billing stand-in: it answers unpaid unless test code sets giftPurchasesPaid.
 */
package gridserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Content {
	/** Billing stand-in: BuyGift answers paid only while test code sets this (nothing else does). */
	public static boolean giftPurchasesPaid = false;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	// ------------------------------------------------------------------ state

	static final class Place {
		String label;
		double lat, lon;
	}

	static final class Comment {
		String user, date, text;
	}

	static final class Blip {
		int id, views;
		String owner, type, title, desc, tags, date, text, status = "Accepted", location = "unknown";
		double lat, lon;
		final List<String> groups = new ArrayList<String>();
		final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
		final List<Comment> comments = new ArrayList<Comment>();
		final Set<String> flaggedBy = new HashSet<String>();
	}

	static final class Group {
		int id, type;
		String name, creator, category, created, desc, invite, tags;
		final Set<String> members = new LinkedHashSet<String>();
		final Set<String> requests = new LinkedHashSet<String>();
		final Set<String> invited = new LinkedHashSet<String>();
	}

	static final class Gift {
		String id, name, category, created, expiry, by, desc;
		double price;
		int qty;
	}

	/** A bought gift; sending it fills receiver, sender, message and sent; the receiver's answer fills answer. */
	static final class Purchase {
		String id, buyer, date, receiver, sender, message = "", sent = "", answer = "";
		Gift gift;
	}

	static final class AgCat {
		String id, parent, name;
	}

	static final class Listing {
		String id, cat, type, name, locName, desc, contact, phone, email, web, address, fax, created, expiry;
		double lat, lon;
		int views;
	}

	static final List<Place> places = new ArrayList<Place>();
	static final List<Blip> blips = new ArrayList<Blip>();
	static final List<Group> groups = new ArrayList<Group>();
	static final List<String> giftCategories = new ArrayList<String>();
	static final List<Gift> gifts = new ArrayList<Gift>();
	static final List<Purchase> purchases = new ArrayList<Purchase>();
	static final Map<String, AgCat> agCats = new LinkedHashMap<String, AgCat>();
	static final List<Listing> listings = new ArrayList<Listing>();
	/** Recorded deliveries and reports, oldest first: "ANALYTICS|…", "EMAIL|to|subject|body", "ABUSE|…", "FORWARD|…". */
	public static final List<String> recorded = new ArrayList<String>();
	static int nextBlip = 1, nextGroup = 1, nextPurchase = 1001;

	/** Loads content.txt from dir (state reset first) and installs the group hook of Db. */
	static void load(File dir) throws IOException {
		synchronized (Db.class) {
			places.clear();
			blips.clear();
			groups.clear();
			giftCategories.clear();
			gifts.clear();
			purchases.clear();
			agCats.clear();
			listings.clear();
			recorded.clear();
			nextBlip = 1;
			nextGroup = 1;
			nextPurchase = 1001;
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, "content.txt")), StandardCharsets.UTF_8));
			try {
				for (String l; (l = in.readLine()) != null; ) {
					l = l.trim();
					if (l.length() > 0 && !l.startsWith("#")) record(l.split("\\|", -1));
				}
			} finally {
				in.close();
			}
			Db.groups = new Db.GroupHook() {
				public String answer(boolean invite, String group, String user, boolean accept) {
					return invite ? answerInvite(user, group, accept) : answerRequest(user, group, accept);
				}
			};
		}
	}

	private static void record(String[] f) {
		String k = f[0];
		if (k.equals("place")) {
			Place p = new Place();
			p.label = f[1];
			p.lat = dbl(f[2], 0);
			p.lon = dbl(f[3], 0);
			places.add(p);
		} else if (k.equals("group")) {
			Group g = new Group();
			g.id = nextGroup++;
			g.name = f[1];
			g.type = GridServer.num(f[2], 0);
			g.creator = f[3];
			g.category = f[4];
			g.created = f[5];
			g.desc = f[6];
			g.invite = f[7];
			g.tags = f[8];
			g.members.add(g.creator);
			for (String m : split(f[9], ",")) g.members.add(m);
			groups.add(g);
		} else if (k.equals("blip")) {
			Blip b = new Blip();
			b.id = GridServer.num(f[1], 0);
			b.owner = f[2];
			b.type = f[3].toUpperCase(Locale.ROOT);
			b.lat = dbl(f[4], 0);
			b.lon = dbl(f[5], 0);
			b.date = f[6];
			b.title = f[7];
			b.desc = f[8];
			b.tags = f[9];
			b.groups.addAll(split(f[10], ","));
			b.text = f[11];
			Place p = nearest(b.lat, b.lon);
			if (p != null) b.location = locString(p.label);
			blips.add(b);
			nextBlip = Math.max(nextBlip, b.id + 1);
		} else if (k.equals("comment")) {
			Blip b = blip(f[1]);
			Comment c = new Comment();
			c.user = f[2];
			c.date = f[3];
			c.text = f[4];
			if (b != null) b.comments.add(c);
		} else if (k.equals("rating")) {
			Blip b = blip(f[1]);
			if (b != null) b.ratings.put(f[2], GridServer.num(f[3], 3));
		} else if (k.equals("giftcategory")) {
			giftCategories.add(f[1]);
		} else if (k.equals("gift")) {
			Gift g = new Gift();
			g.id = f[1];
			g.name = f[2];
			g.category = f[3];
			g.price = dbl(f[4], 0);
			g.qty = GridServer.num(f[5], 0);
			g.created = f[6];
			g.expiry = f[7];
			g.by = f[8];
			g.desc = f[9];
			gifts.add(g);
		} else if (k.equals("agcategory")) {
			AgCat c = new AgCat();
			c.id = f[1];
			c.parent = f[2];
			c.name = f[3];
			agCats.put(c.id, c);
		} else if (k.equals("listing")) {
			Listing l = new Listing();
			l.id = f[1];
			l.cat = f[2];
			l.type = f[3];
			l.name = f[4];
			l.lat = dbl(f[5], 0);
			l.lon = dbl(f[6], 0);
			l.locName = f[7];
			l.desc = f[8];
			l.contact = f[9];
			l.phone = f[10];
			l.email = f[11];
			l.web = f[12];
			l.address = f[13].replace("\\n", "\n");
			l.fax = f[14];
			l.created = f[15];
			l.expiry = f[16];
			listings.add(l);
		}
	}

	// ------------------------------------------------------------------ dispatch

	/** The content commands; null when the command is not one of them. */
	public static Reply handle(Req r) {
		String c = r.cmd;
		try {
			if (c.equals("tiles")) return tile(r);
			if (c.equals("StaticMap.aspx")) return staticMap(r);
			synchronized (Db.class) {
				return locked(r, r.get("type"));
			}
		} catch (IOException e) {
			return err("Image error");
		}
	}

	private static Reply locked(Req r, String t) throws IOException {
		switch (r.cmd) {
			// 4.9 map
			case "mapAnalytics": return analytics(r);
			case "getBlips": return mapBlips(r);
			case "getNearbyUsers": return nearbyUsers(r);
			case "getUserAvatarImage": return avatars(r);
			// 4.10 location
			case "locateMe": return locateMe(r);
			case "getUserLocation": return userLocation(r);
			case "locateUserManually": return locateManually(r);
			case "reverseGeocode": return reverseGeocode(r);
			case "placeSearch": return placeSearch(r);
			// 4.11 area guide
			case "NearByBlipCategories": return agCategories(r);
			case "NearByBlipsOfCategories": return agListings(r);
			case "ViewBlipDetails": return agDetails(r);
			case "agmedia": return agMedia(r);
			case "GetImages": return agLogos(r);
			case "sendEmail": return sendEmail(r);
			// 4.12 blips
			case "myBlipsWithStatus": return myBlips(r);
			case "getRecentDroppedBlips": return blipList(r, "recent", 1);
			case "searchBlips": return blipList(r, "recent", 1);
			case "seachBlipsByCircle": return blipList(r, "recent", 1);
			case "getMostPopularBlips": return blipList(r, "popular", 1);
			case "topRatedBlips": return blipList(r, "rated", 2);
			case "showBlipsOfUser": return blipList(r, "recent", 2);
			case "getNamesOfMetaObject": return metaNames(r);
			case "getDetails": return "circle".equals(t) ? groupDetails(r) : "blips".equals(t) ? blipDetails(r) : null;
			case "blipfiles": return blipFile(r);
			case "getComments": return comments(r);
			case "addCommentToBlip": return addComment(r);
			case "addRatingToBlip": return rate(r);
			case "blipAbuseTask": return abuse(r, t);
			case "forwardBlip": return forward(r);
			case "updateViewCountOfBlip": return viewed(r);
			case "editBlip": return editBlip(r);
			case "delete": return "circle".equals(t) ? deleteGroup(r) : "blip".equals(t) ? deleteBlip(r) : null;
			case "dropBlip": return dropBlip(r);
			// 4.13 groups
			case "showCircles": return myGroups(r);
			case "createCircle": return createGroup(r);
			case "editCircle": return editGroup(r);
			case "joinToCircle": return joinGroup(r);
			case "requestToJoinInCircle": return requestJoin(r);
			case "unsubscribe": return leaveGroup(r);
			case "showMembers": return members(r);
			case "inviteToCircle": return inviteToGroup(r);
			case "searchCircles": return searchGroups(r);
			case "responseToInvite": return answer(answerInvite(r.get("pk_sUserName"), r.dd("pk_sCircleName"), "accept".equals(t)));
			case "responseToRequest": return answer(answerRequest(r.get("pk_sUserName"), r.dd("pk_sCircleName"), "accept".equals(t)));
			// 4.14 content search
			case "contentSearch": return contentSearch(r);
			// 4.15 profiles
			case "getResizedAvatarImage": return avatar(r);
			case "getDetailsAdvanced": return profile(r, t);
			case "modifyUserInformation": return modifyUser(r);
			case "myBuddy": return "getWithStatusAndLocationAndBot".equals(t) ? friendsOf(r) : "setAliasName".equals(t) ? alias(r) : null;
			// 4.16 gifts
			case "GetGiftCategories": return giftCategories();
			case "GetAvailableGiftList": return availableGifts(r);
			case "GetPurchasedGiftList": return purchasedGifts(r);
			case "GetReceivedGiftList": return receivedGifts(r);
			case "ViewGift": return viewGift(r);
			case "GetGiftImages": return giftImages(r);
			case "BuyGift": return buyGift(r);
			case "SendGift": return sendGift(r);
			case "GiftNotificationResponse": return answerGift(r);
			default: return null;
		}
	}

	// ------------------------------------------------------------------ 4.9 map

	private static final Pattern TILE = Pattern.compile("l(\\d+)x(\\d+)y(\\d+)");

	/** T1: a 128x128 PNG of tile l<z>x<x>y<y> (plate carree), with the places of the data file on it. */
	static Reply tile(Req r) throws IOException {
		Matcher m = TILE.matcher(r.path);
		if (!m.find()) return err("Bad tile");
		int z = Math.min(GridServer.num(m.group(1), 0), 24);
		long x = Long.parseLong(m.group(2)), y = Long.parseLong(m.group(3));
		boolean sat = r.path.contains("ivbase");
		double span = 360.0 / Math.pow(2, z), lon0 = -180 + x * span, lat0 = 90 - y * span, res = span / 128;
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(img, sat ? new Color(47, 79, 47) : new Color(237, 232, 220));
		g.setColor(sat ? new Color(70, 105, 70) : new Color(215, 208, 190));
		for (int i = 0; i <= 128; i += 32) {
			g.drawLine(i, 0, i, 127);
			g.drawLine(0, i, 127, i);
		}
		List<Place> snapshot;
		synchronized (Db.class) {
			snapshot = new ArrayList<Place>(places);
		}
		for (Place p : snapshot) {
			int px = (int) Math.round((p.lon - lon0) / res), py = (int) Math.round((lat0 - p.lat) / res);
			if (px < -40 || px > 168 || py < -10 || py > 138) continue;
			g.setColor(new Color(200, 40, 40));
			g.fillOval(px - 3, py - 3, 7, 7);
			g.setColor(sat ? Color.WHITE : Color.DARK_GRAY);
			g.drawString(split(p.label, ",").get(0), px + 5, py + 4);
		}
		g.dispose();
		return Reply.bytes(png(img), "image/png");
	}

	/** T3: a width x height PNG centred on the point, scale 1:scale, with a marker and the places around. */
	static Reply staticMap(Req r) throws IOException {
		int w = clamp(GridServer.num(r.get("width"), 128), 1, 2000), h = clamp(GridServer.num(r.get("height"), 128), 1, 2000);
		double lat = dbl(r.get("latitude"), 0), lon = dbl(r.get("longitude"), 0);
		double res = Math.max(1, dbl(r.get("scale"), 300000)) * 0.00028 / 111320; // degrees a pixel
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(img, new Color(237, 232, 220));
		g.setColor(new Color(215, 208, 190));
		for (int i = 0; i < Math.max(w, h); i += 40) {
			g.drawLine(i, 0, i, h);
			g.drawLine(0, i, w, i);
		}
		List<Place> snapshot;
		synchronized (Db.class) {
			snapshot = new ArrayList<Place>(places);
		}
		for (Place p : snapshot) {
			int px = w / 2 + (int) Math.round((p.lon - lon) / res), py = h / 2 - (int) Math.round((p.lat - lat) / res);
			if (px < 0 || px >= w || py < 0 || py >= h) continue;
			g.setColor(Color.DARK_GRAY);
			g.fillOval(px - 2, py - 2, 5, 5);
			g.drawString(split(p.label, ",").get(0), px + 4, py + 4);
		}
		g.setColor(new Color(200, 30, 30));
		g.setStroke(new BasicStroke(2));
		g.drawOval(w / 2 - 6, h / 2 - 6, 12, 12);
		g.fillOval(w / 2 - 2, h / 2 - 2, 5, 5);
		g.dispose();
		return Reply.bytes(png(img), "image/png");
	}

	/** T2: recorded only. */
	static Reply analytics(Req r) {
		recorded.add("ANALYTICS|" + Db.clean(r.get("UserIdentifier")) + "|" + Db.clean(r.get("BoundingBox")));
		return Reply.text("OK");
	}

	/** M1: count|id|lon|lat|type|…|more, the blips inside the box (lon first: the client makes GeoPoint(x, y) of them). */
	static Reply mapBlips(Req r) {
		double x0 = dbl(r.get("minX"), -180), y0 = dbl(r.get("minY"), -90), x1 = dbl(r.get("maxX"), 180), y1 = dbl(r.get("maxY"), 90);
		List<String> recs = new ArrayList<String>();
		for (Blip b : sorted(blips, "recent"))
			if (b.lon >= x0 && b.lon <= x1 && b.lat >= y0 && b.lat <= y1) recs.add(b.id + "|" + b.lon + "|" + b.lat + "|" + b.type);
		r.q.put("endIndex", Integer.toString(GridServer.num(r.get("endIndex"), 150) - 1)); // exclusive here: the map's pages are contiguous
		return Reply.text(paged(recs, r, 150));
	}

	/** M2: count|user|lon|lat|kind|display name, my friends in the box who let me see their location, nearest first (the client names them from the roster). */
	static Reply nearbyUsers(Req r) {
		final String me = r.get("pk_sUserName");
		final double cx = dbl(r.get("myLongitude"), 0), cy = dbl(r.get("myLatitude"), 0);
		double x0 = dbl(r.get("minX"), -180), y0 = dbl(r.get("minY"), -90), x1 = dbl(r.get("maxX"), 180), y1 = dbl(r.get("maxY"), 90);
		List<User> found = new ArrayList<User>();
		for (User u : Db.users.values())
			if (u.friends.contains(me) && known(u) && Db.mayLocate(u, me) && u.lon >= x0 && u.lon <= x1 && u.lat >= y0 && u.lat <= y1) found.add(u);
		Collections.sort(found, new Comparator<User>() {
			public int compare(User a, User b) {
				return Double.compare(km(cy, cx, a.lat, a.lon), km(cy, cx, b.lat, b.lon));
			}
		});
		int s = Math.max(0, GridServer.num(r.get("startIndex"), 0)), e = GridServer.num(r.get("endIndex"), 100);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < found.size(); i++, n++) {
			User u = found.get(i);
			b.append('|').append(u.username).append('|').append(u.lon).append('|').append(u.lat).append('|').append(Db.online(u.username) ? 1 : 0).append('|').append(Db.display(u));
		}
		return Reply.text(n + b.toString());
	}

	/** M3: image bundle (1.9), one 32x32 avatar per name in order; unknown names get length 0. */
	static Reply avatars(Req r) throws IOException {
		List<byte[]> imgs = new ArrayList<byte[]>();
		for (String n : split(r.get("pk_sUserNames"), "|")) {
			User u = Db.user(n.trim());
			imgs.add(u == null ? new byte[0] : avatarPng(u, 32, 32));
		}
		return bundle(imgs);
	}

	// ------------------------------------------------------------------ 4.10 location

	/** L1 (the core answers it first; same answer): lat|lon|YES or NO|location string. */
	static Reply locateMe(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		return Reply.text(u == null ? "ERROR|Unknown user" : Db.locate(u));
	}

	/** L2: lon|lat|location string of a user who lets me see the location. */
	static Reply userLocation(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		if (!Db.mayLocate(u, r.get("myUserName"))) return err(Db.display(u) + " does not share the location with you");
		if (!known(u)) return err("The location of " + Db.display(u) + " is not known");
		return Reply.text(u.lon + "|" + u.lat + "|" + Db.clean(u.location));
	}

	/** L3: stores the position and the location (a place text of comma parts becomes a location string). */
	static Reply locateManually(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		String name = r.get("sLocationName").trim();
		if (name.length() == 0) return err("No location name");
		Db.setLocation(u, dbl(r.get("dLatitude"), u.lat), dbl(r.get("dLongitude"), u.lon), name.indexOf('@') >= 0 ? name : locString(name));
		return Reply.text("SUCCESS|Location updated");
	}

	/** L4: STATUS@OK|X@lon|Y@lat|DISTANCE@km|NAME@label|suburb@..|city@..|province@.. of the nearest place. */
	static Reply reverseGeocode(Req r) {
		double x = dbl(r.get("X"), 0), y = dbl(r.get("Y"), 0);
		Place p = nearest(y, x);
		if (p == null) return Reply.text("STATUS@MSG_ERROR|MESSAGE@No place is known near this point");
		StringBuilder b = new StringBuilder("STATUS@OK|X@").append(x).append("|Y@").append(y).append("|DISTANCE@")
				.append(Math.round(km(y, x, p.lat, p.lon) * 10) / 10.0).append("|NAME@").append(p.label.replace('@', ' '));
		for (String part : split(locString(p.label), ",")) {
			if (part.startsWith("place@")) continue;
			b.append('|').append(part);
		}
		return Reply.text(b.toString());
	}

	/** L5: STATUS@OK|MORE_RESULT@YES/NO|START@s|COUNT@n|TOTAL@t|RESULT@label@lat@lon|…, places whose label has every word. */
	static Reply placeSearch(Req r) {
		String text = r.get("SearchText").trim().toLowerCase(Locale.ROOT);
		if (text.length() == 0) return Reply.text("STATUS@ERROR|MESSAGE@Please type a place name");
		List<Place> found = new ArrayList<Place>();
		for (Place p : places)
			if (matches(p.label, text)) found.add(p);
		if (found.isEmpty()) return Reply.text("STATUS@ERROR|MESSAGE@No place matches " + Db.clean(text).replace('@', ' '));
		int s = Math.max(0, GridServer.num(r.get("From"), 0)), e = Math.max(s, GridServer.num(r.get("To"), s + 9));
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < found.size(); i++, n++) {
			Place p = found.get(i);
			b.append("|RESULT@").append(p.label.replace('@', ' ')).append('@').append(p.lat).append('@').append(p.lon);
		}
		if (n == 0) return Reply.text("STATUS@ERROR|MESSAGE@No more places");
		return Reply.text("STATUS@OK|MORE_RESULT@" + (e + 1 < found.size() ? "YES" : "NO") + "|START@" + s + "|COUNT@" + n + "|TOTAL@" + found.size() + b);
	}

	// ------------------------------------------------------------------ 4.11 area guide

	/** The ids from the top category down to id, e.g. [1, 11, 111]. */
	private static List<AgCat> agPath(String id) {
		List<AgCat> path = new ArrayList<AgCat>();
		for (AgCat c = agCats.get(id); c != null && path.size() < 10; c = agCats.get(c.parent)) path.add(0, c);
		return path;
	}

	private static String agIds(String id) {
		StringBuilder b = new StringBuilder();
		for (AgCat c : agPath(id)) b.append(b.length() > 0 ? "," : "").append(c.id);
		return b.toString();
	}

	/** The listings within radius km of the request's point, nearest first. */
	private static List<Listing> agNear(Req r) {
		final double lat = dbl(r.get("latitude"), 0), lon = dbl(r.get("longitude"), 0);
		double radius = dbl(r.get("radius"), 100);
		List<Listing> out = new ArrayList<Listing>();
		for (Listing l : listings)
			if (km(lat, lon, l.lat, l.lon) <= radius) out.add(l);
		Collections.sort(out, new Comparator<Listing>() {
			public int compare(Listing a, Listing b) {
				return Double.compare(km(lat, lon, a.lat, a.lon), km(lat, lon, b.lat, b.lon));
			}
		});
		return out;
	}

	/** AG1: one entry a brand with listings in the radius: its path of names and ids. */
	static Reply agCategories(Req r) {
		Set<String> brands = new LinkedHashSet<String>();
		for (Listing l : agNear(r)) brands.add(l.cat);
		List<String> data = new ArrayList<String>();
		for (String id : brands) {
			StringBuilder names = new StringBuilder();
			for (AgCat c : agPath(id)) names.append(names.length() > 0 ? "," : "").append(c.name.replace(',', ' '));
			data.add(jo("CATEGORY_TO_BRAND_PATH", names.toString(), "CATEGORY_ID", agIds(id)));
		}
		return json(data, null);
	}

	/**
	 * AG2: the listings in the radius under the given category ids. The map overlay (startIndex before responseType in
	 * the query) gets META_ID as a number, the paged list (responseType first) gets it as a string and hasMore.
	 */
	static Reply agListings(Req r) {
		List<String> keys = new ArrayList<String>(r.q.keySet());
		boolean list = keys.indexOf("responseType") < keys.indexOf("startIndex");
		Set<String> ids = new HashSet<String>(split(r.get("categoryIds"), ","));
		List<Listing> found = new ArrayList<Listing>();
		for (Listing l : agNear(r))
			for (String id : split(agIds(l.cat), ","))
				if (ids.contains(id)) {
					found.add(l);
					break;
				}
		int s = Math.max(0, GridServer.num(r.get("startIndex"), 0)), e = GridServer.num(r.get("endIndex"), 100);
		List<String> data = new ArrayList<String>();
		for (int i = s; i <= e && i < found.size(); i++) {
			Listing l = found.get(i);
			data.add(jo("META_ID", list ? (Object) l.id : (Object) Integer.valueOf(GridServer.num(l.id, 0)), "TYPE", l.type, "BLIP_NAME", l.name,
					"LONGITUDE", l.lon, "LATITUDE", l.lat, "CATEGORY_ID", agIds(l.cat)));
		}
		return json(data, list ? "\"hasMore\":" + (e + 1 < found.size() ? 1 : 0) : null);
	}

	/** AG3: every key BlipInfo reads; counts a view. */
	static Reply agDetails(Req r) {
		Listing l = listing(r.get("metaId"));
		if (l == null) return Reply.text("{\"status\":\"ERROR\",\"statusMessage\":\"No such listing\",\"data\":[]}");
		l.views++;
		AgCat c = agCats.get(l.cat);
		String file = l.id + (l.type.equalsIgnoreCase("Text") ? ".txt" : l.type.equalsIgnoreCase("Video") ? ".3gp" : ".png");
		List<String> data = new ArrayList<String>();
		data.add(jo("META_ID", l.id, "TYPE", l.type, "WEB_LINK", l.web, "CONTACT_EMAIL", l.email, "CREATION_DATE", l.created,
				"BLIP_DOWNLOAD_URL", file, "BLIP_NAME", l.name, "CATEGORY_ID", agIds(l.cat), "DESCRIPTION", l.desc,
				"LOCATION_NAME", l.locName, "CONTACT_NAME", l.contact, "EXPIRY_DATE", l.expiry, "LATITUDE", l.lat, "LONGITUDE", l.lon,
				"CREATED_BY", l.contact, "CONTACT_FAX_NUMBER", l.fax, "CONTACT_ADDRESS", l.address, "PIN", Integer.valueOf(GridServer.num(l.id, 0) % 10000),
				"CONTACT_TELEPHONE_NUMBER", l.phone, "CATEGORY_NAME", c == null ? "" : c.name, "STATUS", "Active",
				"VIEW_COUNT", Integer.valueOf(l.views), "BLIP_SIZE", ""));
		return json(data, null);
	}

	/** AG4: <base>Image/<id>.png (picture), <base>Text/<id>.txt (the description), <base>image/<id>.jpg (video thumbnail). */
	static Reply agMedia(Req r) throws IOException {
		String p = cut(r.path);
		String file = p.substring(p.lastIndexOf('/') + 1);
		Listing l = listing(file.indexOf('.') > 0 ? file.substring(0, file.indexOf('.')) : file);
		if (l == null) return err("No such file");
		if (p.toLowerCase(Locale.ROOT).contains("/text/")) return Reply.text(l.desc + "\n" + l.address.replace('\n', ' '));
		return Reply.bytes(picture(160, 120, l.name, l.id.hashCode()), "image/png");
	}

	/** AG5: image bundle of category logos, one per id in order (length 0 = unknown). */
	static Reply agLogos(Req r) throws IOException {
		List<byte[]> imgs = new ArrayList<byte[]>();
		for (String id : split(r.get("Ids"), ",")) {
			AgCat c = agCats.get(id.trim());
			imgs.add(c == null ? new byte[0] : picture(24, 24, c.name.substring(0, 1), c.id.hashCode()));
		}
		return bundle(imgs);
	}

	/** AG6: recorded only (e-mail delivery stand-in). */
	static Reply sendEmail(Req r) {
		String to = r.get("receiverAddress").trim();
		if (to.length() == 0 || to.indexOf('@') < 0 || to.equalsIgnoreCase("NULL")) return err("No e-mail address");
		recorded.add("EMAIL|" + Db.clean(to) + "|" + Db.clean(r.get("subject")) + "|" + Db.clean(r.get("body")));
		return Reply.text("SUCCESS|Message sent");
	}

	// ------------------------------------------------------------------ 4.12 blips

	/** B1 my blips: count|id|type|name|date|views|comments|rating|status|…|hasMore (8 columns). */
	static Reply myBlips(Req r) {
		String me = r.get("pk_sUserName");
		List<String> recs = new ArrayList<String>();
		for (Blip b : sorted(blips, "recent"))
			if (b.owner.equals(me))
				recs.add(b.id + "|" + b.type + "|" + Db.clean(b.title) + "|" + b.date + "|" + b.views + "|" + b.comments.size() + "|" + rating(b) + "|" + b.status);
		return Reply.text(paged(recs, r, 1000));
	}

	/**
	 * B1 lists: filtered by group (pk_sCircleName; "", "*", "All" = every group), user (showBlipsOfUser), keyword and
	 * type, ordered by date, views or rating. Columns 1: count|id|type|name|…|hasMore; 2: count|3|id|type|name|…|hasMore.
	 */
	static Reply blipList(Req r, String order, int layout) {
		String group = r.get("pk_sCircleName").trim(), kw = r.get("searchString").trim().toLowerCase(Locale.ROOT), type = r.get("sBlipType").trim();
		String user = r.cmd.equals("showBlipsOfUser") ? r.get("pk_sUserName") : null;
		boolean all = group.length() == 0 || group.equals("*") || group.equalsIgnoreCase("All");
		List<String> recs = new ArrayList<String>();
		for (Blip b : sorted(blips, order)) {
			if (user != null && !b.owner.equals(user)) continue;
			if (!all && !containsIgnoreCase(b.groups, group)) continue;
			if (type.length() > 0 && !type.equalsIgnoreCase("All") && !type.equalsIgnoreCase(b.type)) continue;
			if (kw.length() > 0 && !matches(b.title + " " + b.desc + " " + b.tags + " " + b.text + " " + ownerName(b), kw)) continue;
			recs.add(b.id + "|" + b.type + "|" + Db.clean(b.title));
		}
		String page = paged(recs, r, 1000);
		if (layout == 2) page = page.substring(0, page.indexOf('|') < 0 ? page.length() : page.indexOf('|')) + "|3" + page.substring(page.indexOf('|'));
		return Reply.text(page);
	}

	/** B1 map cluster: count|id|name|type|…|hasMore for the ids sMetaIds=a|b|… */
	static Reply metaNames(Req r) {
		List<String> recs = new ArrayList<String>();
		for (String id : split(r.get("sMetaIds"), "|")) {
			Blip b = blip(id.trim());
			if (b != null) recs.add(b.id + "|" + Db.clean(b.title) + "|" + b.type);
		}
		return Reply.text(paged(recs, r, 1000));
	}

	/**
	 * B2: 1|type|owner|lon|lat|date|id|description|author|title|status|file|id|tags|groupCount|n|group…|primary group id|
	 * group names|rating|comment count|view count|visibility|location|video base|extension.
	 */
	static Reply blipDetails(Req r) {
		Blip b = blip(r.get("pk_iMetaId1"));
		if (b == null) return err("This blip does not exist any more");
		StringBuilder s = new StringBuilder("1|").append(b.type).append('|').append(b.owner).append('|').append(b.lon).append('|').append(b.lat)
				.append('|').append(b.date).append('|').append(b.id).append('|').append(Db.clean(b.desc)).append('|').append(ownerName(b))
				.append('|').append(Db.clean(b.title)).append('|').append(b.status.equals("Accepted") ? 1 : 0).append('|').append(filePath(b))
				.append('|').append(b.id).append('|').append(Db.clean(b.tags)).append('|').append(b.groups.size()).append('|').append(b.groups.size());
		int primary = 0;
		for (String g : b.groups) {
			s.append('|').append(Db.clean(g));
			Group grp = group(g);
			if (primary == 0 && grp != null) primary = grp.id;
		}
		s.append('|').append(primary).append('|').append(b.groups.isEmpty() ? "All" : Db.clean(join(b.groups, ",")))
				.append('|').append(rating(b)).append('|').append(b.comments.size()).append('|').append(b.views).append("|1|").append(Db.clean(b.location))
				.append("|video/thumb|png");
		return Reply.text(s.toString());
	}

	private static String filePath(Blip b) {
		return b.type.equals("TEXT") ? "text/" + b.id + ".txt" : b.type.equals("VIDEO") ? "video/" + b.id + ".3gp" : "image/" + b.id + ".png";
	}

	/** B3: <BLIP_DOWNLOAD_BASE_URL>text/<id>.txt (the text), image/<id>.png, video/thumb<id>.png (thumbnail), video/<id>.3gp. */
	static Reply blipFile(Req r) throws IOException {
		String p = cut(r.path);
		Matcher m = Pattern.compile("(\\d+)\\.\\w+$").matcher(p);
		Blip b = m.find() ? blip(m.group(1)) : null;
		if (b == null) return err("This blip is not available");
		if (p.contains("/text/")) return Reply.text(Db.clean(b.text.length() > 0 ? b.text : b.desc));
		if (p.endsWith(".3gp")) return Reply.bytes(picture(176, 144, b.title, b.id), "video/3gpp");
		return Reply.bytes(picture(p.contains("thumb") ? 96 : 176, p.contains("thumb") ? 72 : 144, b.title, b.id), "image/png");
	}

	/** B4: count|user|text|date|display name|… (no trailing flag), oldest first, startIndex..endIndex. */
	static Reply comments(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		if (b == null) return err("This blip does not exist any more");
		int s = Math.max(0, GridServer.num(r.get("startIndex"), 0)), e = GridServer.num(r.get("endIndex"), 500);
		StringBuilder out = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < b.comments.size(); i++, n++) {
			Comment c = b.comments.get(i);
			out.append('|').append(c.user).append('|').append(Db.clean(c.text)).append('|').append(c.date).append('|').append(Db.display(Db.user(c.user)));
		}
		return Reply.text(n + out.toString());
	}

	/** B5: adds the comment; the owner gets NOTIFICATION type 1. */
	static Reply addComment(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		User u = Db.user(r.get("pk_sUserName"));
		String text = Db.clean(dec(r.get("sComment"))).trim();
		if (b == null) return err("This blip does not exist any more");
		if (u == null) return err("Unknown user");
		if (text.length() == 0) return err("Please type a comment");
		Comment c = new Comment();
		c.user = u.username;
		c.date = now();
		c.text = text.length() > 320 ? text.substring(0, 320) : text;
		b.comments.add(c);
		if (!b.owner.equals(u.username)) Db.notify(b.owner, "1|" + u.username + "|0|" + Db.clean(b.title) + "||" + c.date + "|" + Db.display(u));
		return Reply.text("SUCCESS|Comment added");
	}

	/** B6: one rating a user (a new one replaces it); not on one's own blip. */
	static Reply rate(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		String u = r.get("pk_sUserName");
		int n = GridServer.num(r.get("dRating").replace(".0", ""), 0);
		if (b == null) return err("This blip does not exist any more");
		if (Db.user(u) == null) return err("Unknown user");
		if (b.owner.equals(u)) return err("You cannot rate your own uploaded blip.");
		if (n < 1 || n > 5) return err("The rating must be 1 to 5");
		b.ratings.put(u, n);
		return Reply.text("SUCCESS|Rating saved");
	}

	/** B7a/B7b: abuse reports, recorded; a blip is flagged once a user. */
	static Reply abuse(Req r, String t) {
		Blip b = blip(r.get("pk_iMetaId"));
		if (b == null) return err("This blip does not exist any more");
		if ("reportAbuseComment".equals(t)) {
			recorded.add("ABUSE|comment|" + b.id + "|" + Db.clean(r.get("userName")) + "|" + Db.clean(form1(r.get("commentedBy"))) + "|"
					+ Db.clean(form1(r.get("sCommentString"))) + "|" + Db.clean(form1(r.get("description"))));
			return Reply.text("SUCCESS|The comment has been reported");
		}
		String u = r.get("pk_sUserName");
		if (!b.flaggedBy.add(u)) return err("You have already abused this blip");
		recorded.add("ABUSE|blip|" + b.id + "|" + Db.clean(u) + "|" + Db.clean(dec(r.get("sDescription"))));
		return Reply.text("SUCCESS|The blip has been reported");
	}

	/** B8: each named user gets NOTIFICATION type 4 with the message. */
	static Reply forward(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		User me = Db.user(r.get("pk_sUserName"));
		if (b == null) return err("This blip does not exist any more");
		if (me == null) return err("Unknown user");
		String msg = Db.clean(dec(r.get("sMessage")));
		int n = 0;
		for (String to : split(r.get("sContacts"), "|")) {
			to = dec(to).trim();
			if (to.indexOf('@') > 0) to = to.substring(0, to.indexOf('@'));
			if (Db.user(to) == null) continue;
			Db.notify(to, "4|" + me.username + "|0|" + Db.clean(b.title) + "|" + msg + "|" + now() + "|" + Db.display(me));
			recorded.add("FORWARD|" + b.id + "|" + me.username + "|" + to);
			n++;
		}
		return n == 0 ? err("No friend to forward the blip to") : Reply.text("SUCCESS|Forwarded to " + n);
	}

	/** B9: counts a view. */
	static Reply viewed(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		if (b == null) return err("This blip does not exist any more");
		b.views++;
		return Reply.text("SUCCESS|" + b.views);
	}

	/** B10: the owner changes title and description. */
	static Reply editBlip(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		if (b == null) return err("This blip does not exist any more");
		if (!b.owner.equals(r.get("pk_sUserName"))) return err("Only the owner can edit this blip");
		String title = Db.clean(dec(r.get("sFileName"))).trim(), desc = Db.clean(dec(r.get("sBlipDescription"))).trim();
		if (title.length() > 0) b.title = title;
		b.desc = desc.length() > 320 ? desc.substring(0, 320) : desc;
		if (r.q.containsKey("sTags") && r.get("sTags").length() > 0) b.tags = Db.clean(dec(r.get("sTags")));
		return Reply.text("SUCCESS|Blip is edited");
	}

	/** B11. */
	static Reply deleteBlip(Req r) {
		Blip b = blip(r.get("pk_iMetaId"));
		if (b == null) return err("This blip does not exist any more");
		blips.remove(b);
		return Reply.text("SUCCESS|Blip deleted");
	}

	/**
	 * B12: a text blip, the body its text. The client sends the map latitude as dLongitude and the longitude as
	 * dLatitude (PROTOCOL.md B12, 5); they are stored as such. Group members get NOTIFICATION 0, friends 3; bTweet=true
	 * posts the title to the stored external account (recorded in Db.sent).
	 */
	static Reply dropBlip(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		String text = Db.clean(new String(r.body, StandardCharsets.ISO_8859_1)).trim(), title = Db.clean(dec(r.get("sFileName"))).trim();
		if (title.length() == 0) return err("Please give the blip a name");
		if (text.length() == 0) return err("The blip has no text");
		Blip b = new Blip();
		b.id = nextBlip++;
		b.owner = u.username;
		b.type = r.get("sBlipType").equalsIgnoreCase("Text") ? "TEXT" : r.get("sBlipType").toUpperCase(Locale.ROOT);
		b.lat = dbl(r.get("dLongitude"), u.lat);
		b.lon = dbl(r.get("dLatitude"), u.lon);
		b.date = now();
		b.title = title;
		b.text = text.length() > 320 ? text.substring(0, 320) : text;
		b.desc = b.text.length() > 60 ? b.text.substring(0, 60) : b.text;
		b.tags = Db.clean(dec(r.get("sTags")));
		b.status = "Non Moderated";
		Place p = nearest(b.lat, b.lon);
		b.location = known(u) ? u.location : p != null ? locString(p.label) : "unknown";
		int n = GridServer.num(r.get("noOfCircles"), 1);
		for (int i = 1; i <= n; i++) {
			Group g = group(dec(r.get("pk_sCircleName" + i)).trim());
			if (g != null && !b.groups.contains(g.name)) b.groups.add(g.name);
		}
		blips.add(b);
		if ("true".equals(r.get("bTweet")) && u.netUser.length() > 0) Db.sent.add("TWITTER|" + u.netUser + "|" + b.title);
		Set<String> told = new HashSet<String>();
		told.add(u.username);
		for (String gn : b.groups)
			for (String m : group(gn).members)
				if (told.add(m)) Db.notify(m, "0|" + u.username + "|0|" + b.title + "|" + gn + "|" + b.date + "|" + Db.display(u));
		for (String f : u.friends)
			if (told.add(f)) Db.notify(f, "3|" + u.username + "|0|" + b.title + "|type-3|" + b.date + "|" + Db.display(u));
		return Reply.text("SUCCESS|" + b.id);
	}

	// ------------------------------------------------------------------ 4.13 groups

	/** G1/G2: count|name|members|owner 1/0|…|hasMore, the groups pk_sUserName belongs to. */
	static Reply myGroups(Req r) {
		String u = r.get("pk_sUserName");
		List<String> recs = new ArrayList<String>();
		for (Group g : groups)
			if (g.members.contains(u)) recs.add(Db.clean(g.name) + "|" + g.members.size() + "|" + (g.creator.equals(u) ? 1 : 0));
		return Reply.text(paged(recs, r, 1000));
	}

	/** G3 (values raw). */
	static Reply createGroup(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		String name = Db.clean(r.get("pk_sCircleName")).trim();
		if (u == null) return err("Unknown user");
		if (name.length() == 0 || name.indexOf('\'') >= 0 || name.indexOf(',') >= 0) return err("Please give the group a valid name");
		if (name.equalsIgnoreCase("All") || group(name) != null) return err("A group called " + name + " already exists");
		Group g = new Group();
		g.id = nextGroup++;
		g.name = name;
		g.creator = u.username;
		g.created = now();
		g.members.add(u.username);
		setGroup(g, r);
		groups.add(g);
		for (String to : split(r.get("inviteTo").replace(',', '|'), "|")) invite(g, u, to.trim());
		return Reply.text("SUCCESS|Group " + name + " created");
	}

	private static void setGroup(Group g, Req r) {
		g.type = clamp(GridServer.num(r.get("iCircleType"), g.type), 0, 2);
		g.category = Db.clean(r.get("sCategory")).trim();
		if (g.category.length() == 0) g.category = "Default";
		g.desc = Db.clean(r.get("sCircleDescription")).trim();
		g.invite = Db.clean(r.get("sInvitationMessage")).trim();
		g.tags = Db.clean(r.get("sTags")).trim();
	}

	/** G4 (no user on the wire). */
	static Reply editGroup(Req r) {
		Group g = group(r.get("pk_sCircleName"));
		if (g == null) return err("This group does not exist");
		setGroup(g, r);
		return Reply.text("SUCCESS|Group " + g.name + " edited");
	}

	/** G5: type|description|members|created|category|blips|name|invitation|creator|creator name|yes/no member|pending/none. */
	static Reply groupDetails(Req r) {
		Group g = group(r.get("pk_sCircleName"));
		String u = r.get("pk_sUserName");
		if (g == null) return err("This group does not exist");
		return Reply.text(g.type + "|" + Db.clean(g.desc) + "|" + g.members.size() + "|" + g.created + "|" + Db.clean(g.category) + "|" + blipCount(g)
				+ "|" + Db.clean(g.name) + "|" + Db.clean(g.invite) + "|" + g.creator + "|" + Db.display(Db.user(g.creator)) + "|"
				+ (g.members.contains(u) ? "yes" : "no") + "|" + (g.requests.contains(u) ? "pending" : "none"));
	}

	/** G6: public groups (or an invitation) let anyone join; the owner gets NOTIFICATION type 2. */
	static Reply joinGroup(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		Group g = group(r.get("pk_sCircleName"));
		if (u == null) return err("Unknown user");
		if (g == null) return err("This group does not exist");
		if (g.members.contains(u.username)) return err("You are already a member of " + g.name);
		if (g.type != 0 && !g.invited.contains(u.username))
			return err(g.type == 1 ? "This group is private" : "This group is protected. Ask the moderator to join");
		addMember(g, u);
		return Reply.text("SUCCESS|You joined " + g.name);
	}

	private static void addMember(Group g, User u) {
		g.members.add(u.username);
		g.invited.remove(u.username);
		g.requests.remove(u.username);
		if (!g.creator.equals(u.username)) Db.notify(g.creator, "2|" + u.username + "|0||" + g.name + "|" + now() + "|" + Db.display(u));
	}

	/** G7: the owner gets NOTIFICATION type 6. */
	static Reply requestJoin(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		Group g = group(r.get("pk_sCircleName"));
		if (u == null) return err("Unknown user");
		if (g == null) return err("This group does not exist");
		if (g.members.contains(u.username)) return err("You are already a member of " + g.name);
		if (g.type == 1 && !g.invited.contains(u.username)) return err("This group is private");
		if (g.requests.add(u.username)) Db.notify(g.creator, "6|" + u.username + "|0||" + g.name + "|" + now() + "|" + Db.display(u));
		return Reply.text("SUCCESS|Your request has been sent to the moderator");
	}

	/** G8. */
	static Reply leaveGroup(Req r) {
		String u = r.get("pk_sUserName");
		Group g = group(r.get("pk_sCircleName"));
		if (g == null) return err("This group does not exist");
		if (g.creator.equals(u)) return err("The creator cannot leave the group");
		if (!g.members.remove(u)) return err("You are not a member of " + g.name);
		return Reply.text("SUCCESS|You left " + g.name);
	}

	/** G9 (with fk_sBuddyName): count|user|role|display|…|hasMore; R-40b (without): count|user|display|…|hasMore. */
	static Reply members(Req r) {
		Group g = group(r.dd("pk_sCircleName"));
		if (g == null) return err("This group does not exist");
		boolean three = r.q.containsKey("fk_sBuddyName");
		List<String> recs = new ArrayList<String>();
		for (String m : g.members) {
			User u = Db.user(m);
			if (u == null) continue;
			recs.add(three ? m + "|" + (m.equals(g.creator) ? "owner" : "member") + "|" + Db.display(u) : m + "|" + Db.display(u));
		}
		return Reply.text(paged(recs, r, 1000));
	}

	/** G10: each user gets NOTIFICATION type 7. */
	static Reply inviteToGroup(Req r) {
		Group g = group(r.get("pk_sCircleName"));
		User from = Db.user(r.get("from_pk_sUserName"));
		if (g == null) return err("This group does not exist");
		if (from == null) return err("Unknown user");
		if (!g.members.contains(from.username)) return err("Only members can invite to " + g.name);
		int n = 0;
		for (String to : split(r.get("to_pk_sUserName"), "|"))
			if (invite(g, from, to.trim())) n++;
		return n == 0 ? err("Nobody new to invite") : Reply.text("SUCCESS|" + n + " invitations sent");
	}

	private static boolean invite(Group g, User from, String to) {
		if (to.indexOf('@') > 0) to = to.substring(0, to.indexOf('@'));
		if (Db.user(to) == null || g.members.contains(to)) return false;
		g.invited.add(to);
		Db.notify(to, "7|" + from.username + "|0||" + g.name + "|" + now() + "|" + Db.display(from));
		return true;
	}

	/** G11 (no user on the wire); the group leaves its blips. */
	static Reply deleteGroup(Req r) {
		Group g = group(r.get("pk_sCircleName"));
		if (g == null) return err("This group does not exist");
		groups.remove(g);
		for (Blip b : blips) b.groups.remove(g.name);
		return Reply.text("SUCCESS|Group deleted");
	}

	/** G12: count|name|members|…|hasMore over the non-private groups; type category/recent/popular/blipCount. */
	static Reply searchGroups(Req r) {
		String kw = r.get("searchString").trim().toLowerCase(Locale.ROOT), cat = r.get("sCategory").trim();
		List<Group> found = findGroups(kw);
		if ("category".equals(r.get("type")) && cat.length() > 0 && !cat.equalsIgnoreCase("all"))
			for (int i = found.size() - 1; i >= 0; i--)
				if (!found.get(i).category.equalsIgnoreCase(cat)) found.remove(i);
		final String t = r.get("type");
		Collections.sort(found, new Comparator<Group>() {
			public int compare(Group a, Group b) {
				if (t.equals("recent")) return b.created.compareTo(a.created);
				if (t.equals("popular")) return b.members.size() - a.members.size();
				if (t.equals("blipCount")) return blipCount(b) - blipCount(a);
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		List<String> recs = new ArrayList<String>();
		for (Group g : found) recs.add(Db.clean(g.name) + "|" + g.members.size());
		return Reply.text(paged(recs, r, 1000));
	}

	private static List<Group> findGroups(String kw) {
		List<Group> found = new ArrayList<Group>();
		for (Group g : groups)
			if (g.type != 1 && (kw.length() == 0 || matches(g.name + " " + g.desc + " " + g.tags + " " + g.category, kw))) found.add(g);
		return found;
	}

	/** R-19b / G13: user answers an invitation (also R-20 through Db.groups). Null = done, else the error. */
	static String answerInvite(String user, String group, boolean accept) {
		synchronized (Db.class) {
			Group g = group(group);
			User u = Db.user(user);
			if (g == null) return "The group " + group + " does not exist";
			if (u == null) return "Unknown user";
			boolean wasInvited = g.invited.remove(user);
			if (!accept) return null;
			if (g.members.contains(user)) return null;
			if (!wasInvited && g.type != 0) return "There is no invitation to " + g.name;
			addMember(g, u);
			return null;
		}
	}

	/** R-19 / G14: the owner answers user's request to join (also R-20 through Db.groups). Null = done, else the error. */
	static String answerRequest(String user, String group, boolean accept) {
		synchronized (Db.class) {
			Group g = group(group);
			User u = Db.user(user);
			if (g == null) return "The group " + group + " does not exist";
			if (u == null) return "Unknown user";
			if (!g.requests.remove(user) && !g.members.contains(user)) return "There is no request from " + Db.display(u);
			if (accept && !g.members.contains(user)) addMember(g, u);
			return null;
		}
	}

	private static Reply answer(String error) {
		return error == null ? Reply.text("SUCCESS|Done") : err(error);
	}

	// ------------------------------------------------------------------ 4.14 content search

	/** S1: x|count|3|id|type|name|…|more ~ x|y|count|2|name|id|…|more, 5 a page (bStartIndex, gStartIndex). */
	static Reply contentSearch(Req r) {
		String kw = r.get("searchString").trim().toLowerCase(Locale.ROOT);
		List<String> bl = new ArrayList<String>();
		for (Blip b : sorted(blips, "recent"))
			if (kw.length() == 0 || matches(b.title + " " + b.desc + " " + b.tags + " " + b.text + " " + ownerName(b), kw))
				bl.add(b.id + "|" + b.type + "|" + Db.clean(b.title));
		List<String> gl = new ArrayList<String>();
		for (Group g : findGroups(kw)) gl.add(Db.clean(g.name) + "|" + g.id);
		String type = r.get("type");
		String bp = "B|" + (type.equals("group") ? "0|3|0" : window(bl, 3, GridServer.num(r.get("bStartIndex"), 0), GridServer.num(r.get("bEndIndex"), 4)));
		String gp = "G|G|" + (type.equals("blip") ? "0|2|0" : window(gl, 2, GridServer.num(r.get("gStartIndex"), 0), GridServer.num(r.get("gEndIndex"), 4)));
		return Reply.text(bp + "~" + gp);
	}

	/** count|stride|records|more for at most 5 records s..e. */
	private static String window(List<String> recs, int stride, int s, int e) {
		s = Math.max(0, s);
		e = Math.min(e, s + 4);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < recs.size(); i++, n++) b.append('|').append(recs.get(i));
		return n + "|" + stride + b + "|" + (e + 1 < recs.size() ? 1 : 0);
	}

	// ------------------------------------------------------------------ 4.15 profiles

	/** P1: the user's avatar as a width x height PNG. */
	static Reply avatar(Req r) throws IOException {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		int w = clamp(GridServer.num(r.get("width"), 100), 16, 400), h = clamp(GridServer.num(r.get("height"), w), 16, 400);
		return Reply.bytes(avatarPng(u, w, Math.min(w, h)), "image/png");
	}

	/** P2: the own (type=own) or other (type=user) layout of PROTOCOL.md 4.15. */
	static Reply profile(Req r, String t) {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		boolean own = !"user".equals(t);
		String viewer = own ? u.username : r.get("myUserName");
		int year = GridServer.num(u.age, 0), age = year > 1900 ? Calendar.getInstance().get(Calendar.YEAR) - year : year;
		StringBuilder b = new StringBuilder(u.username).append('|').append(Db.clean(u.name)).append('|').append(gender(u.gender)).append('|')
				.append(own ? (year > 1900 ? String.valueOf(year) : "") : (age > 0 ? String.valueOf(age) : "")).append('|').append(Db.clean(u.email))
				.append('|').append(Db.clean(u.hometown)).append('|').append(Db.clean(u.postalCode)).append('|').append(Db.clean(u.country))
				.append("||||||");
		boolean see = Db.mayLocate(u, viewer);
		if (own) b.append('|').append(Db.clean(u.nickname)).append('|').append(Db.clean(u.location));
		else b.append(see ? u.lon : 0.0).append('|').append(see ? u.lat : 0.0).append('|').append(Db.locationFor(u, viewer)).append('|').append(Db.clean(u.nickname));
		b.append('|').append(u.interests.size());
		for (String i : u.interests) b.append('|').append(Db.clean(i));
		int gc = 0, bc = 0;
		for (Group g : groups) if (g.members.contains(u.username)) gc++;
		for (Blip x : blips) if (x.owner.equals(u.username)) bc++;
		b.append('|').append(u.friends.size()).append('|').append(gc).append('|').append(bc).append('|').append(Db.clean(u.status)).append('|')
				.append(Db.clean(u.mood));
		if (!own) {
			User v = Db.user(viewer);
			boolean pending = u.requests.contains(viewer) || (v != null && v.requests.contains(u.username));
			b.append('|').append(pending ? "PENDING" : Db.online(u.username) ? "1" : "0");
		}
		return Reply.text(b.toString());
	}

	private static String gender(String g) {
		return g == null || g.length() == 0 ? "" : g.substring(0, 1).toUpperCase(Locale.ROOT) + g.substring(1).toLowerCase(Locale.ROOT);
	}

	/** P8: every value ProfileEditor-encoded (double-encoded); interests add / delete / edit (old~new). */
	static Reply modifyUser(Req r) {
		User u = Db.user(dec(r.get("pk_sUserName")));
		if (u == null) return err("Unknown user");
		String nick = Db.clean(dec(r.get("sNickName"))).trim(), pass = dec(r.get("sPassword"));
		if (nick.length() == 0) return err("You must insert nick name");
		if (pass.length() == 0) return err("The password cannot be empty");
		u.nickname = nick;
		u.password = pass;
		if (r.q.containsKey("sFirstName")) u.name = Db.clean(dec(r.get("sFirstName")) + " " + dec(r.get("sLastName"))).trim();
		if (r.get("sGender").length() > 0) u.gender = gender(r.get("sGender"));
		if (GridServer.num(r.get("sYearOfBirth"), 0) > 1900) u.age = r.get("sYearOfBirth");
		if (r.q.containsKey("sEmailAddress")) u.email = Db.clean(dec(r.get("sEmailAddress"))).trim();
		if (r.q.containsKey("sCity")) u.hometown = Db.clean(dec(r.get("sCity"))).trim();
		String pc = Db.clean(dec(r.get("iPostalCode"))).trim();
		if (r.q.containsKey("iPostalCode")) u.postalCode = pc.equals("0") ? "" : pc;
		if (r.q.containsKey("sCountry")) u.country = Db.clean(dec(r.get("sCountry"))).trim();
		String t = r.get("type");
		for (String item : split(r.get("interests"), "|")) {
			if (item.trim().length() == 0) continue;
			if (t.equals("add")) {
				String i = Db.clean(dec(item)).replace(',', ' ').trim();
				if (i.length() > 0 && !containsIgnoreCase(u.interests, i)) u.interests.add(i.length() > 100 ? i.substring(0, 100) : i);
			} else if (t.equals("delete")) {
				removeIgnoreCase(u.interests, Db.clean(dec(item)).trim());
			} else if (t.equals("edit") && item.indexOf('~') > 0) {
				String old = Db.clean(dec(item.substring(0, item.indexOf('~')))).trim(), nw = Db.clean(dec(item.substring(item.indexOf('~') + 1))).replace(',', ' ').trim();
				for (int i = 0; i < u.interests.size(); i++)
					if (u.interests.get(i).equalsIgnoreCase(old) && nw.length() > 0) u.interests.set(i, nw);
			}
		}
		return Reply.text("SUCCESS|Your profile has been updated");
	}

	/** P9: count|8|user|lon|lat|location|display|available/pending/unavailable|status|mood|… (the friend's friends). */
	static Reply friendsOf(Req r) {
		User u = Db.user(r.get("pk_sUserName"));
		if (u == null) return err("Unknown user");
		List<String> recs = new ArrayList<String>();
		for (String f : u.friends) {
			User x = Db.user(f);
			if (x == null) continue;
			boolean see = Db.mayLocate(x, u.username);
			recs.add(x.username + "|" + (see ? x.lon : 0.0) + "|" + (see ? x.lat : 0.0) + "|" + Db.locationFor(x, u.username) + "|" + Db.display(x) + "|"
					+ (Db.online(f) ? "available" : "unavailable") + "|" + Db.clean(x.status) + "|" + Db.clean(x.mood));
		}
		for (String f : u.requests) {
			User x = Db.user(f);
			if (x != null && !u.friends.contains(f)) recs.add(x.username + "|0.0|0.0|unknown|" + Db.display(x) + "|pending||NM");
		}
		int s = Math.max(0, GridServer.num(r.get("startIndex"), 0)), e = GridServer.num(r.get("endIndex"), 3000);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < recs.size(); i++, n++) b.append('|').append(recs.get(i));
		return Reply.text(n + "|8" + b);
	}

	/** P10: my alias for a friend (User.aliases), "" removes it. */
	static Reply alias(Req r) {
		User u = Db.user(dec(r.get("pk_sUserName")));
		String buddy = dec(r.get("buddyName")).trim(), alias = Db.clean(dec(r.get("sBuddyAliasName"))).trim();
		if (buddy.indexOf('@') > 0) buddy = buddy.substring(0, buddy.indexOf('@'));
		if (buddy.indexOf('/') > 0) buddy = buddy.substring(0, buddy.indexOf('/'));
		if (u == null) return err("Unknown user");
		if (Db.user(buddy) == null) return err("Unknown friend");
		if (alias.length() == 0) u.aliases.remove(buddy);
		else u.aliases.put(buddy, alias);
		return Reply.text("SUCCESS|Alias name set");
	}

	// ------------------------------------------------------------------ 4.16 gifts

	static Reply giftCategories() {
		List<String> data = new ArrayList<String>();
		for (String c : giftCategories) data.add(jo("CATEGORY_NAME", c));
		return json(data, null);
	}

	/** GF2: the catalogue gifts in stock, of categoryNames when given. */
	static Reply availableGifts(Req r) {
		String cat = r.get("categoryNames").trim();
		List<String> data = new ArrayList<String>();
		for (Gift g : gifts)
			if (g.qty > 0 && (cat.length() == 0 || cat.equalsIgnoreCase("All") || g.category.equalsIgnoreCase(cat)))
				data.add(jo("ID_GIFT", g.id, "GIFT_NAME", g.name, "PRICE", money(g.price), "REMAINING_QUANTITY", String.valueOf(g.qty), "CATEGORY_NAME", g.category));
		return json(data, null);
	}

	/** GF3: my purchases (ID_GIFT = purchase id); IS_USED once sent. */
	static Reply purchasedGifts(Req r) {
		String me = r.get("purchaserName");
		List<String> data = new ArrayList<String>();
		for (Purchase p : purchases)
			if (p.buyer.equals(me))
				data.add(jo("ID_GIFT", p.id, "GIFT_NAME", p.gift.name, "PURCHASE_DATE", p.date, "IS_USED", Boolean.valueOf(p.receiver != null)));
		return json(data, null);
	}

	/** GF4: gifts sent to me and not rejected (ID_GIFT = purchase id). */
	static Reply receivedGifts(Req r) {
		String me = r.get("receiverName");
		List<String> data = new ArrayList<String>();
		for (Purchase p : purchases)
			if (me.equals(p.receiver) && !p.answer.equals("rejected"))
				data.add(jo("ID_GIFT", p.id, "GIFT_NAME", p.gift.name, "SENT_DATE", p.sent, "SENDER_NICK_NAME", Db.display(Db.user(p.sender)),
						"GIFT_MESSAGE", p.message));
		return json(data, null);
	}

	/** GF5: a catalogue gift or a purchase (then ID_GIFT stays the purchase id, which SendGift takes). */
	static Reply viewGift(Req r) {
		String id = r.get("giftId");
		Purchase p = purchase(id);
		Gift g = p != null ? p.gift : gift(id);
		if (g == null) return giftError("No such gift");
		String status = p == null ? "AVAILABLE" : p.receiver == null ? "PURCHASED" : p.answer.length() > 0 ? p.answer.toUpperCase(Locale.ROOT) : "SENT";
		List<String> data = new ArrayList<String>();
		data.add(jo("CATEGORY_NAME", g.category, "PRICE", g.price, "DESCRIPTION", p != null && p.message.length() > 0 ? g.desc + ". " + p.message : g.desc,
				"GIFT_URL", "", "GIFT_STATUS", status, "CREATION_DATE", g.created, "EXPIRY_DATE", g.expiry, "ID_GIFT", id, "CREATED_BY", g.by,
				"GIFT_NAME", g.name, "REMAINING_QUANTITY", Integer.valueOf(g.qty)));
		return json(data, null);
	}

	/** GF6/GF7: image bundle, one per id (catalogue or purchase id) in order; type=thumbnail 40x40, else 120x120. */
	static Reply giftImages(Req r) throws IOException {
		int s = "thumbnail".equals(r.get("type")) ? 40 : 120;
		List<byte[]> imgs = new ArrayList<byte[]>();
		for (String id : split(r.get("Ids"), ",")) {
			Purchase p = purchase(id.trim());
			Gift g = p != null ? p.gift : gift(id.trim());
			imgs.add(g == null ? new byte[0] : picture(s, s, g.name, GridServer.num(g.id, 0) * 7919));
		}
		return bundle(imgs);
	}

	/** GF8: billing stand-in; unpaid unless test code set giftPurchasesPaid, then a purchase is recorded. */
	static Reply buyGift(Req r) {
		Gift g = gift(r.get("giftId"));
		User u = Db.user(r.get("purchaserName"));
		if (g == null) return giftError("No such gift");
		if (u == null) return giftError("Unknown user");
		if (g.qty <= 0) return giftError("This gift is sold out");
		if (!giftPurchasesPaid)
			return Reply.text("{\"status\":\"UNPAID\",\"statusMessage\":\"The payment was not completed\",\"errorMessage\":\"The payment was not completed\",\"data\":[]}");
		Purchase p = new Purchase();
		p.id = String.valueOf(nextPurchase++);
		p.gift = g;
		p.buyer = u.username;
		p.date = now();
		purchases.add(p);
		g.qty--;
		List<String> data = new ArrayList<String>();
		data.add(jo("ID_GIFT", p.id, "GIFT_NAME", g.name, "PURCHASE_DATE", p.date));
		return json(data, null);
	}

	/** GF9: sends an unsent purchase of the sender (a purchase id, or a catalogue id: the oldest unsent one); NOTIFICATION 23. */
	static Reply sendGift(Req r) {
		String id = r.get("purchasedGiftId");
		User from = Db.user(r.get("senderName")), to = Db.user(r.get("receiverName"));
		if (from == null) return giftError("Unknown sender");
		if (to == null) return giftError("Unknown receiver");
		if (to == from) return giftError("You cannot send a gift to yourself");
		Purchase p = purchase(id);
		if (p == null || !p.buyer.equals(from.username) || p.receiver != null) {
			p = null;
			for (Purchase q : purchases)
				if (q.buyer.equals(from.username) && q.receiver == null && q.gift.id.equals(id)) {
					p = q;
					break;
				}
		}
		if (p == null) return giftError("You have no unsent purchase of this gift. Please buy it first");
		p.receiver = to.username;
		p.sender = from.username;
		p.message = Db.clean(r.get("giftMessage")).trim();
		p.sent = now();
		Db.notify(to.username, "23|" + from.username + "|" + p.id + "||" + p.message + "|" + p.sent + "|" + Db.display(from));
		return Reply.text("{\"status\":\"SUCCESS\",\"statusMessage\":\"\",\"errorMessage\":" + jq("Your gift " + p.gift.name + " has been sent to " + Db.display(to)) + ",\"data\":[]}");
	}

	/**
	 * GF10: the client sends its user id as purchasedGiftId (PROTOCOL.md 5); a purchase id is taken as such, a username
	 * as that receiver's latest unanswered gift.
	 */
	static Reply answerGift(Req r) {
		String id = r.get("purchasedGiftId");
		Purchase p = purchase(id);
		if (p == null || p.receiver == null || p.answer.length() > 0) {
			p = null;
			for (Purchase q : purchases)
				if (id.equals(q.receiver) && q.answer.length() == 0) p = q;
		}
		if (p == null) return giftError("There is no gift to answer");
		p.answer = "true".equals(r.get("isAccepted")) ? "accepted" : "rejected";
		return Reply.text("{\"status\":\"SUCCESS\",\"statusMessage\":\"The gift has been " + p.answer + "\",\"errorMessage\":\"\",\"data\":[]}");
	}

	private static Reply giftError(String msg) {
		return Reply.text("{\"status\":\"ERROR\",\"statusMessage\":" + jq(msg) + ",\"errorMessage\":" + jq(msg) + ",\"data\":[]}");
	}

	// ------------------------------------------------------------------ lookups

	static Blip blip(String id) {
		int n = GridServer.num(id, -1);
		for (Blip b : blips) if (b.id == n) return b;
		return null;
	}

	static Group group(String name) {
		if (name == null) return null;
		for (Group g : groups) if (g.name.equalsIgnoreCase(name.trim())) return g;
		return null;
	}

	private static Listing listing(String id) {
		for (Listing l : listings) if (l.id.equals(id)) return l;
		return null;
	}

	private static Gift gift(String id) {
		for (Gift g : gifts) if (g.id.equals(id)) return g;
		return null;
	}

	private static Purchase purchase(String id) {
		for (Purchase p : purchases) if (p.id.equals(id)) return p;
		return null;
	}

	private static int blipCount(Group g) {
		int n = 0;
		for (Blip b : blips) if (containsIgnoreCase(b.groups, g.name)) n++;
		return n;
	}

	private static String ownerName(Blip b) {
		User u = Db.user(b.owner);
		return u == null ? b.owner : Db.display(u);
	}

	/** Average rating with one decimal, 0 when unrated. */
	private static double rating(Blip b) {
		if (b.ratings.isEmpty()) return 0;
		double s = 0;
		for (int v : b.ratings.values()) s += v;
		return Math.round(s / b.ratings.size() * 10) / 10.0;
	}

	/** A copy ordered by date (recent), views (popular) or rating (rated), newest first on ties. */
	private static List<Blip> sorted(List<Blip> in, final String order) {
		List<Blip> out = new ArrayList<Blip>(in);
		Collections.sort(out, new Comparator<Blip>() {
			public int compare(Blip a, Blip b) {
				int c = order.equals("popular") ? b.views - a.views : order.equals("rated") ? Double.compare(rating(b), rating(a)) : 0;
				return c != 0 ? c : b.date.compareTo(a.date) != 0 ? b.date.compareTo(a.date) : b.id - a.id;
			}
		});
		return out;
	}

	private static Place nearest(double lat, double lon) {
		Place best = null;
		for (Place p : places) if (best == null || km(lat, lon, p.lat, p.lon) < km(lat, lon, best.lat, best.lon)) best = p;
		return best;
	}

	private static boolean known(User u) {
		return u.location != null && u.location.length() > 0 && !u.location.equalsIgnoreCase("unknown");
	}

	/** "Rosebank, Johannesburg, Gauteng" -> suburb@Rosebank,city@Johannesburg,province@Gauteng (earlier parts: place@). */
	static String locString(String label) {
		List<String> parts = split(label, ",");
		String[] keys = parts.size() >= 3 ? new String[] {"suburb", "city", "province"} : parts.size() == 2 ? new String[] {"city", "province"} : new String[] {"city"};
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			int k = i - (parts.size() - keys.length);
			b.append(i > 0 ? "," : "").append(k < 0 ? "place" : keys[k]).append('@').append(parts.get(i).trim().replace('@', ' '));
		}
		return Db.clean(b.toString());
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ formats

	static Reply err(String msg) {
		return Reply.text("ERROR|" + Db.clean(msg));
	}

	static String now() {
		return Db.date(System.currentTimeMillis());
	}

	/** Paged list (1.11): count|records of startIndex..endIndex (inclusive)|hasMore 1/0. */
	static String paged(List<String> recs, Req r, int defaultEnd) {
		int s = Math.max(0, GridServer.num(r.get("startIndex"), 0)), e = GridServer.num(r.get("endIndex"), defaultEnd);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; i <= e && i < recs.size(); i++, n++) b.append('|').append(recs.get(i));
		return n + b.toString() + "|" + (e + 1 < recs.size() ? 1 : 0);
	}

	/** {"status":"SUCCESS","statusMessage":"","errorMessage":"","data":[…](,extra)}. */
	static Reply json(List<String> data, String extra) {
		return Reply.text("{\"status\":\"SUCCESS\",\"statusMessage\":\"\",\"errorMessage\":\"\",\"data\":[" + join(data, ",") + "]" + (extra == null ? "" : "," + extra) + "}");
	}

	/** A JSON object of key, value pairs; String values quoted, numbers and booleans bare. */
	static String jo(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			b.append(i > 0 ? "," : "").append(jq((String) kv[i])).append(':').append(v instanceof String ? jq((String) v) : String.valueOf(v));
		}
		return b.append('}').toString();
	}

	/** A quoted JSON string, ASCII only (other characters as \\uXXXX). */
	static String jq(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	private static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	/** Decodes a double-encoded value (PROTOCOL.md 1.3) once more: Req already decoded it once ('+' = space now). */
	static String dec(String v) {
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	/** A form-encoded value sent once only (type 104): Req decoded it; '+' still stands for a space. */
	private static String form1(String v) {
		return v.replace('+', ' ');
	}

	/** The path up to a glued-on suffix ('&' of a type-102 suffix after a file URL). */
	private static String cut(String p) {
		return p.indexOf('&') >= 0 ? p.substring(0, p.indexOf('&')) : p;
	}

	static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/** Non-empty pieces of s split on sep. */
	static List<String> split(String s, String sep) {
		List<String> out = new ArrayList<String>();
		if (s == null) return out;
		for (String p : s.split(Pattern.quote(sep))) if (p.trim().length() > 0) out.add(p.trim());
		return out;
	}

	private static String join(List<String> l, String sep) {
		StringBuilder b = new StringBuilder();
		for (String s : l) b.append(b.length() > 0 ? sep : "").append(s);
		return b.toString();
	}

	/** Every word of kw (lowercase) occurs in text, any case. */
	private static boolean matches(String text, String kw) {
		String t = text.toLowerCase(Locale.ROOT);
		for (String w : kw.split("[\\s,]+")) if (w.length() > 0 && !t.contains(w)) return false;
		return true;
	}

	private static boolean containsIgnoreCase(List<String> l, String s) {
		for (String x : l) if (x.equalsIgnoreCase(s)) return true;
		return false;
	}

	private static void removeIgnoreCase(List<String> l, String s) {
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).equalsIgnoreCase(s)) l.remove(i);
	}

	// ------------------------------------------------------------------ images

	private static Graphics2D canvas(BufferedImage img, Color bg) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		return g;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	/** A plain picture: a colour from seed and the caption (for blip images, gifts, area-guide media and logos). */
	static byte[] picture(int w, int h, String caption, int seed) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((seed & 0xff) / 255f, 0.45f, 0.85f);
		Graphics2D g = canvas(img, c);
		g.setColor(c.darker());
		g.drawRect(0, 0, w - 1, h - 1);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(14, h / 3))));
		String t = caption == null ? "" : caption;
		while (t.length() > 1 && g.getFontMetrics().stringWidth(t) > w - 4) t = t.substring(0, t.length() - 1);
		g.drawString(t, Math.max(2, (w - g.getFontMetrics().stringWidth(t)) / 2), h / 2 + g.getFontMetrics().getAscent() / 2 - 1);
		g.dispose();
		return png(img);
	}

	/** An avatar: the initial of the nick (or name) on a colour of the username. */
	static byte[] avatarPng(User u, int w, int h) throws IOException {
		String n = u.nickname.length() > 0 ? u.nickname : u.name.length() > 0 ? u.name : u.username;
		return picture(w, h, n.substring(0, 1).toUpperCase(Locale.ROOT), u.username.hashCode());
	}

	/** Image bundle (1.9): int32 count, then int32 length + bytes a picture. */
	static Reply bundle(List<byte[]> imgs) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeInt(imgs.size());
		for (byte[] b : imgs) {
			out.writeInt(b.length);
			out.write(b);
		}
		out.flush();
		return Reply.bytes(bo.toByteArray(), "application/octet-stream");
	}
}
