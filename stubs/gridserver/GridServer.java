/*
 * Stand-in for the program's own HTTP server (which can't be had): the core of the replacement server.
 * It serves the servlet base <S> = http://host:port/grid/ on the JDK's com.sun.net.httpserver, loads
 * data.txt (accounts, friendships, friend requests) at start, and answers PROTOCOL.md sections 1-3 and
 * 4.1-4.8 from its in-memory state: settings, splash, login and sessions, registration, friends, presence,
 * status, mood, the chat server (poll, messages, rooms), notifications, privacy and logoff. Other
 * commands go to Content.handle. Weather, adverts, SMS and Twitter delivery are plain stand-ins.
 * Start: java -cp <classes> gridserver.GridServer [port]   (default 8080; 0 = a free port)
 */
package gridserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GridServer {
	static final String[] MOODS = {"ANGRY", "HAPPY", "SAD", "IN-LOVE", "HEARTBROKEN", "LOL", "HUNGRY", "SLEEPY", "SICK",
			"ANNOYED", "SORRY", "COOL", "RELIEVED", "SURPRISED", "SHY", "WONDERING", "LISTENING-TO-MUSIC", "JEALOUS", "NM"};
	static final String[] PRESENCES = {"available", "away", "busy", "chat", "notavailable"};
	/** The roster bot: JID <BOT>@bot in the roster, <BOT>@localhost in chat. */
	static final String BOT = "helpbot", BOT_NAME = "Help Bot";
	/** A session that has polled expires after this long without a chat-server request; before its first poll, after EXPIRE_IDLE. */
	static long EXPIRE_POLLING = 90000L, EXPIRE_IDLE = 1800000L;

	/** Chat rooms by JID (lower case). Guarded by Db.class. */
	static final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	static int roomCount;
	static final Map<String, Integer> imCount = new LinkedHashMap<String, Integer>(); // R-35 closed tabs per user
	static final SecureRandom RND = new SecureRandom();
	/** The raw query of the request being handled (for repeated and once-encoded parameters). */
	private static final ThreadLocal<String> RAW = new ThreadLocal<String>();

	static class Room {
		String jid, alias, owner;
		final Set<String> members = new LinkedHashSet<String>(), invited = new LinkedHashSet<String>();
	}

	private final HttpServer server;
	private final ExecutorService pool;

	private GridServer(HttpServer server, ExecutorService pool) {
		this.server = server;
		this.pool = pool;
	}

	public static void main(String[] args) throws IOException {
		GridServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Replacement server: http://localhost:" + s.port() + "/grid/");
	}

	/** Loads the data files (resetting the state) and serves /grid/ on localhost; port 0 = a free port. */
	public static synchronized GridServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		load();
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gridserver");
				t.setDaemon(true);
				return t;
			}
		});
		hs.setExecutor(pool);
		hs.createContext("/grid/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		hs.start();
		return new GridServer(hs, pool);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	// ------------------------------------------------------------------ transport

	static void serve(HttpExchange ex) throws IOException {
		Reply rep;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
			String path = ex.getRequestURI().getPath();
			path = path.length() > 6 ? path.substring(6) : "";
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
			String raw = ex.getRequestURI().getRawQuery();
			RAW.set(raw == null ? "" : raw);
			rep = dispatch(new Req(path, raw, bo.toByteArray(), host));
		} catch (Exception e) {
			rep = Reply.text("ERROR|Server error " + Db.clean(String.valueOf(e)));
		} finally {
			RAW.remove();
		}
		ex.getResponseHeaders().set("Content-Type", rep.contentType);
		ex.sendResponseHeaders(200, rep.body.length == 0 ? -1 : rep.body.length);
		if (rep.body.length > 0) ex.getResponseBody().write(rep.body);
		ex.close();
	}

	static Reply dispatch(Req r) {
		Reply rep;
		synchronized (Db.class) {
			sweep();
			rep = core(r);
		}
		if (rep == null) rep = Content.handle(r);
		return rep != null ? rep : Reply.text("ERROR|Unknown command");
	}

	/** The core commands; null when the command is not one of them. */
	static Reply core(Req r) {
		String t = r.get("type");
		switch (r.cmd) {
			case "getInitialInfo": return initialInfo(r);
			case "splashImage": return image(r, "Welcome", new Color(30, 90, 160));
			case "terms": case "unsubscribePage": case "wap": case "download": return page(r);
			case "loginGridnChat": return login(r);
			case "userFeatureSettings": return terms(r);
			case "register": return register(r);
			case "lostPassword": return lostPassword(r);
			case "locateMe": return locateMe(r);
			case "weatherForecast": return weather(r);
			case "textAdvert": return adverts(r);
			case "buddyAdvanced": return "getBuddyWithBot".equals(t) ? roster(r) : null;
			case "getGridUsers": return onlineUsers(r);
			case "myBuddy": return "freeSearch".equals(t) ? freeSearch(r) : "advancedSearch".equals(t) ? advancedSearch(r) : null;
			case "getRecentlyJoinedUsers": return recentlyJoined(r);
			case "checkContacts": return checkContacts(r);
			case "sendInvite": return sendInvite(r);
			case "registerNetwork": return registerNetwork(r);
			case "updateUserStatus": return updateStatus(r);
			case "setUserMood": return setMood(r);
			case "increaseIMFunctionCount": return imCount(r);
			case "responseToRequest": return groupAnswer(r, false);
			case "responseToInvite": return groupAnswer(r, true);
			case "clearAllNotification": return clearAll(r);
			case "getCurrentRevealLocationSettings": return privacy(r);
			case "modifyRevealLocation": return setPrivacy(r);
			case "setUserSignals": return signals(r);
			case "chat": return chat(r);
			default: return null;
		}
	}

	static Reply text(String s) {
		return Reply.text(s);
	}

	// ------------------------------------------------------------------ data

	/** The data folder: -Dgridserver.data, else the class's classpath folder, else stubs/gridserver/. */
	static File dataDir() {
		String p = System.getProperty("gridserver.data");
		if (p != null && p.length() > 0) return new File(p);
		try {
			URL u = GridServer.class.getResource("data.txt");
			if (u != null && "file".equals(u.getProtocol())) return new File(u.toURI()).getParentFile();
		} catch (Exception e) {
			// fall through
		}
		return new File("stubs/gridserver");
	}

	/** Resets the state and loads data.txt, then Content's data. */
	static void load() throws IOException {
		File dir = dataDir();
		synchronized (Db.class) {
			Db.users.clear();
			Db.sessions.clear();
			Db.killed.clear();
			Db.sent.clear();
			rooms.clear();
			imCount.clear();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, "data.txt")), StandardCharsets.UTF_8));
			List<String[]> lines = new ArrayList<String[]>();
			try {
				for (String l; (l = in.readLine()) != null; ) {
					l = l.trim();
					if (l.length() > 0 && !l.startsWith("#")) lines.add(l.split("\\|", -1));
				}
			} finally {
				in.close();
			}
			long now = System.currentTimeMillis();
			int n = 0;
			for (String[] f : lines) if (f[0].equals("user")) n++;
			int i = 0;
			for (String[] f : lines) {
				if (f[0].equals("user")) {
					User u = new User(f[1], f[2]);
					u.name = f[3];
					u.nickname = f[4];
					u.gender = f[5];
					u.age = f[6];
					u.email = f[7];
					u.hometown = f[8];
					u.status = f[9];
					u.mood = f[10];
					u.presence = f[11];
					u.termsAccepted = !"0".equals(f[12]);
					u.lat = Double.parseDouble(f[13]);
					u.lon = Double.parseDouble(f[14]);
					u.location = f[15];
					u.joined = now - (n - i++) * 86400000L; // later lines joined later
					Db.users.put(u.username, u);
				} else if (f[0].equals("friends")) {
					Db.users.get(f[1]).friends.add(f[2]);
					Db.users.get(f[2]).friends.add(f[1]);
				} else if (f[0].equals("request")) {
					Db.users.get(f[2]).requests.add(f[1]);
				}
			}
		}
		Content.load(dir);
	}

	// ------------------------------------------------------------------ helpers

	static String jid(String username) {
		return username + "@" + Db.XMPP;
	}

	/** A JID, a JID with resource or a bare name -> the bare username. */
	static String local(String jid) {
		String s = jid.trim();
		for (char c : new char[] {'/', '@', '%'}) {
			int i = s.indexOf(c);
			if (i >= 0) s = s.substring(0, i);
		}
		return s;
	}

	/** A typed phone number as the client normalises it: '+' and spaces dropped, 0XXXXXXXXX -> 27XXXXXXXXX. */
	static String msisdn(String s) {
		s = s.replace("+", "").replace(" ", "").trim();
		if (s.length() == 10 && s.startsWith("0")) s = "27" + s.substring(1);
		return s;
	}

	static boolean isMsisdn(String s) {
		return s.matches("27[0-9]{9}");
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String nowDate() {
		return Db.date(now());
	}

	static User who(Req r, String key) {
		return Db.users.get(r.get(key).trim());
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** Decodes a value again while %XX escapes or '+' remain (PROTOCOL.md 1.3 double encoding). */
	static String dd(String v) {
		for (int i = 0; i < 3 && (v.indexOf('%') >= 0 || v.indexOf('+') >= 0); i++) {
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				break;
			}
		}
		return v;
	}

	/** Every value of a repeated parameter, double-decoded (e.g. buddy=..&buddy=..). */
	static List<String> all(String key) {
		List<String> out = new ArrayList<String>();
		for (String pair : RAW.get().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) out.add(dd(Req.pct(pair.substring(eq + 1))));
		}
		return out;
	}

	/** A value encoded once with encodeForm (type 104): one form decoding of the raw value ('+' = space). */
	static String form(Req r, String key) {
		for (String pair : RAW.get().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				try {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (Exception e) {
					return r.get(key);
				}
			}
		}
		return "";
	}

	/** A '|'-terminated list value ("a|b|") as its non-empty items. */
	static List<String> list(String v) {
		List<String> out = new ArrayList<String>();
		for (String s : v.split("\\|")) if (s.trim().length() > 0) out.add(s.trim());
		return out;
	}

	static int yearNow() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Age in years from the year of birth, -1 when unknown. */
	static int age(User u) {
		int y = num(u.age, -1);
		return y > 0 ? yearNow() - y : -1;
	}

	static boolean online(User u) {
		return !"notavailable".equals(u.presence);
	}

	/** Users other than me, in data order, online first when asked. */
	static List<User> others(User me) {
		List<User> out = new ArrayList<User>();
		for (User u : Db.users.values()) if (me == null || !u.username.equals(me.username)) out.add(u);
		return out;
	}

	/** Outgoing friend requests of me (users whose requests hold me). */
	static List<String> outgoing(User me) {
		List<String> out = new ArrayList<String>();
		for (User u : Db.users.values()) if (u.requests.contains(me.username)) out.add(u.username);
		return out;
	}

	/** Tells the online friends of u its presence (MESSAGE|PRESENCE, then ONLINE_STATUS for away/busy/chat). */
	static void broadcastPresence(User u) {
		for (String f : u.friends) if (Db.online(f)) presenceTo(u, f);
	}

	static void presenceTo(User u, String viewer) {
		Db.note(viewer, "MESSAGE|PRESENCE|" + jid(u.username) + "|" + (online(u) ? "available" : "unavailable") + "|" + Db.display(u) + "|" + Db.locationFor(u, viewer));
		if (online(u) && !"available".equals(u.presence)) Db.note(viewer, "MESSAGE|ONLINE_STATUS|" + jid(u.username) + "|" + u.presence);
	}

	static void notifyFriends(User u, int type, String d) {
		for (String f : u.friends) Db.notify(f, type + "|" + u.username + "|0||" + Db.clean(d) + "|" + nowDate() + "|" + Db.display(u));
	}

	static String subReq(User from) {
		return "MESSAGE|SUB_REQ|" + jid(from.username) + "|" + from.username + "|" + Db.display(from);
	}

	static void befriend(User a, User b) {
		a.requests.remove(b.username);
		b.requests.remove(a.username);
		a.friends.add(b.username);
		b.friends.add(a.username);
	}

	/** Ends u's session (logoff, expiry): offline for the friends, out of every room. */
	static void endSession(User u) {
		if (u.sid != null) Db.sessions.remove(u.sid);
		u.sid = null;
		u.presence = "notavailable";
		leaveRooms(u);
		broadcastPresence(u);
	}

	/** Expires sessions after several missed polls (PROTOCOL.md 1.5). */
	static void sweep() {
		long now = now();
		for (User u : new ArrayList<User>(Db.users.values()))
			if (u.sid != null && now - u.lastSeen > (u.polled ? EXPIRE_POLLING : EXPIRE_IDLE)) endSession(u);
	}

	static String sid() {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder("S");
		for (int i = 0; i < 20; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
		return b.toString();
	}

	/** The paged slice [s..e] (inclusive indexes) and the more flag. */
	static <T> List<T> page(List<T> l, Req r, int dfltSize) {
		int s = Math.max(0, num(r.get("startIndex"), 0));
		int e = num(r.get("endIndex"), s + dfltSize - 1);
		return l.subList(Math.min(s, l.size()), Math.max(Math.min(s, l.size()), Math.min(e + 1, l.size())));
	}

	static String more(List<?> l, Req r, int dfltSize) {
		int s = Math.max(0, num(r.get("startIndex"), 0));
		int e = num(r.get("endIndex"), s + dfltSize - 1);
		return e + 1 < l.size() ? "1" : "0";
	}

	// ------------------------------------------------------------------ 4.1 start-up

	/** Test switches, set only by tests: getInitialInfo answers ERROR|<settingsError>, or offers latestVersion (null: the client's own). */
	public static volatile String settingsError, latestVersion;

	static Reply initialInfo(Req r) {
		String s = r.base();
		if (settingsError != null) return text("ERROR|" + Db.clean(settingsError));
		String v = latestVersion != null ? latestVersion : r.get("version").length() > 0 ? Db.clean(r.get("version")) : "1.0";
		String[] kv = {
				"XMPP_HOST", Db.XMPP,
				"DEFAULT_LONGITUDE", "28.0473",
				"DEFAULT_LATITUDE", "-26.2041",
				"CHAT_SERVER_URL", s + "chat",
				"MARBIL_TEXT_ADVERT", s + "textAdvert?site=1",
				"MARBIL_SPLASH_TIMEOUT", "3000",
				"TERMS_AND_CONDITIONS_URL", s + "terms",
				"UNSUBSCRIBE_URL", s + "unsubscribePage",
				"WAP_SITE_URL", s + "wap",
				"WAP_REGISTRATION_URL", s + "register",
				"TILE_MAP_SERVER", s + "tiles/",
				"STATIC_MAP_URL", s,
				"MARBIL_MAP_ANALYTICS_URL", s + "mapAnalytics?x=1",
				"COMMERCIAL_BLIP_SERVER", s,
				"COMMERCIAL_BLIPS_DOWNLOAD_BASE_URL", s + "agmedia/",
				"COMMERCIAL_BLIPS_RELATIVE_DOWNLOAD_URL", "files/",
				"EXTENSION_OF_THUMBNAIL", "jpg",
				"BLIP_DOWNLOAD_BASE_URL", s + "blipfiles/",
				"LUCENE_SEARCH_4_MOBILE", s + "placeSearch?",
				"LUCENE_SEARCH_4_FEATURES", s + "reverseGeocode?",
				"DROP_BLIP_HELP_MESSAGE", "Drop a blip from the dashboard or the map: type a title and text, pick a group and send it. Pictures and videos can be dropped at " + s + "wap",
				"UPDATE_PROFILE_IMAGE_MESSAGE", "To change your picture, upload it at " + s + "wap",
				"COMPETITION_MESSAGE", "No competition is running at the moment. " + Db.users.size() + " members are waiting to meet you.",
				"PRIVATE_SMS_MAX_LENGTH", "50",
				"STATUS_MESSAGE_MAX_LENGTH", "160",
				"MAXIMUM_REFERRAL_COUNT", "5"};
		StringBuilder b = new StringBuilder("OK~x|YES|").append(v).append('|').append(s).append("download|A new version is available~x|").append(kv.length / 2);
		for (String x : kv) b.append('|').append(x);
		int w = Math.max(16, Math.min(1024, num(r.get("width"), 176))), h = Math.max(16, Math.min(1024, num(r.get("height"), 208)));
		b.append("~x|YES|").append(s).append("splashImage?w=").append(w).append("&h=").append(h).append("|x|").append(s).append("wap");
		return text(b.toString());
	}

	/** A plain generated PNG of w x h with a caption (splash stand-in). */
	static Reply image(Req r, String caption, Color bg) {
		int w = Math.max(1, Math.min(1024, num(r.get("w"), 176))), h = Math.max(1, Math.min(1024, num(r.get("h"), 208)));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(caption, 8, h / 2);
		g.drawString(Db.users.size() + " members", 8, h / 2 + 16);
		g.dispose();
		try {
			return Reply.bytes(Content.png(img), "image/png");
		} catch (IOException e) {
			return text("ERROR|No image");
		}
	}

	/** The pages the settings open in the phone browser (terms, unsubscribe, WAP site, download). */
	static Reply page(Req r) {
		String title = r.cmd.equals("terms") ? "Terms of use" : r.cmd.equals("unsubscribePage") ? "Unsubscribe"
				: r.cmd.equals("download") ? "Download" : "Mobile site";
		String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Replacement server at "
				+ r.host + " with " + Db.users.size() + " members.</p></body></html>";
		return Reply.bytes(html.getBytes(StandardCharsets.ISO_8859_1), "text/html; charset=ISO-8859-1");
	}

	// ------------------------------------------------------------------ 4.2 login, registration

	static Reply login(Req r) {
		User u = Db.users.get(msisdn(r.get("pk_sUserName")));
		if (u == null || !u.password.equals(r.get("sPassword"))) return text("ERROR|Invalid mobile number or password");
		boolean was = online(u);
		if (u.sid != null) { // second login: the older session gets ForceQuit
			Db.killed.put(u.sid, "User " + Db.display(u) + " logged on to Grid from another platform! Aborting application...");
			Db.sessions.remove(u.sid);
			leaveRooms(u);
		}
		u.sid = sid();
		Db.sessions.put(u.sid, u.username);
		u.lastSeen = now();
		u.polled = false;
		String st = r.get("sStatusMessage");
		u.presence = java.util.Arrays.asList(PRESENCES).contains(st) && !st.equals("notavailable") ? st : "available";
		if (!was) broadcastPresence(u);
		for (String from : u.requests) if (Db.users.containsKey(from)) Db.note(u.username, subReq(Db.users.get(from)));
		for (Map.Entry<String, Integer> e : u.unread.entrySet())
			Db.notify(u.username, "11|" + e.getKey() + "|0||" + e.getValue() + "|" + nowDate() + "|" + Db.display(Db.users.get(e.getKey())));
		u.unread.clear();
		StringBuilder b = new StringBuilder();
		List<String> owned = new ArrayList<String>(), other = new ArrayList<String>();
		for (Content.Group g : Content.groups) if (g.members.contains(u.username)) (g.creator.equals(u.username) ? owned : other).add(Db.clean(g.name));
		b.append(u.lat).append('|').append(u.lon).append("|1|info|0|").append(owned.size());
		for (String g : owned) b.append('|').append(g);
		b.append('|').append(other.size());
		for (String g : other) b.append('|').append(g);
		b.append("|Location=").append(Db.clean(u.location)).append("|Nick=").append(Db.clean(u.nickname.length() > 0 ? u.nickname : u.username))
				.append("|sessionId=").append(u.sid).append("|TermsConditions=").append(u.termsAccepted ? "1" : "0");
		return text(b.toString());
	}

	static Reply terms(Req r) {
		User u = who(r, "pk_sUserName");
		if (u == null) return text("ERROR|Unknown user");
		if ("termsConditions".equalsIgnoreCase(r.get("settingsName"))) u.termsAccepted = "1".equals(r.get("settingsValue"));
		return text("OK|Settings saved");
	}

	static Reply register(Req r) {
		String n = msisdn(r.get("msisdn")), nick = Db.clean(r.get("username")).replace(" ", "");
		if (!"register".equals(r.get("mode"))) return text("ERROR|Unknown mode");
		if (!isMsisdn(n)) return text("ERROR|Please enter a valid mobile number");
		if (Db.users.containsKey(n)) return text("ERROR|The number " + n + " is already registered");
		if (nick.length() == 0 || nick.indexOf('\'') >= 0) return text("ERROR|Please choose another nick name");
		for (User o : Db.users.values())
			if (o.nickname.equalsIgnoreCase(nick)) return text("ERROR|The nick name " + nick + " is already taken");
		User u = new User(n, String.valueOf(100000 + RND.nextInt(900000)));
		u.nickname = nick;
		u.gender = r.get("gender").equalsIgnoreCase("female") ? "Female" : r.get("gender").equalsIgnoreCase("male") ? "Male" : "";
		u.age = num(r.get("age"), -1) > 0 ? r.get("age") : "";
		u.termsAccepted = true;
		Db.users.put(n, u);
		Db.sent.add("SMS|" + n + "|Welcome " + nick + ", your password is " + u.password);
		return text("OK|Welcome " + nick + ". Your password has been sent to " + n + " by SMS.");
	}

	static Reply lostPassword(Req r) {
		User u = Db.users.get(msisdn(r.get("msisdn")));
		if (u == null) return text("ERROR|Unknown number");
		Db.sent.add("SMS|" + u.username + "|Your password is " + u.password);
		return text("SUCCESS|Your password has been sent to " + u.username + " by SMS");
	}

	static Reply locateMe(Req r) {
		User u = who(r, "pk_sUserName");
		return text(u == null ? "ERROR|Unknown user" : Db.locate(u));
	}

	// ------------------------------------------------------------------ 4.3 dashboard stand-ins

	/** Weather stand-in: values computed from the position and the day. */
	static Reply weather(Req r) {
		double lat = 0, lon = 0;
		try {
			lat = Double.parseDouble(r.get("latitude"));
			lon = Double.parseDouble(r.get("longitude"));
		} catch (Exception e) {
			// 0,0
		}
		int seed = (int) Math.abs(Math.round(lat * 7 + lon * 3) + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		String[][] kinds = {{"sunny", "Sunny"}, {"cloudy", "Cloudy"}, {"rain", "Rainy"}, {"partlycloudy", "Partly cloudy"}, {"leavewind", "Windy"}};
		String[] k = kinds[seed % kinds.length];
		int min = 5 + seed % 10, max = min + 6 + seed % 9;
		return text("SUCCESS|" + k[0] + "|max " + max + "C|min " + min + "C|humidity " + (30 + seed % 60) + "%|wind " + (seed % 30)
				+ "km/h|sunrise 06:" + (10 + seed % 40) + "|sunset 18:" + (10 + seed % 40) + "|" + nowDate().substring(0, 10) + "|" + k[1]);
	}

	/** Text-advert stand-in: entries about the server's own members. */
	static Reply adverts(Req r) {
		int on = 0;
		User newest = null;
		for (User u : Db.users.values()) {
			if (online(u)) on++;
			if (newest == null || u.joined >= newest.joined) newest = u;
		}
		String s = r.base();
		return text("2|2|" + on + " people are online now. Say hi|" + s + "wap?page=online|Meet our newest member " + Db.display(newest) + "|" + s + "wap?page=new");
	}

	// ------------------------------------------------------------------ 4.4 friends

	static String rosterEntry(User f, User me, String avail) {
		boolean see = Db.mayLocate(f, me.username);
		return f.username + "|" + (see ? f.lon : 0.0) + "|" + (see ? f.lat : 0.0) + "|" + Db.locationFor(f, me.username) + "|" + Db.display(f) + "|"
				+ avail + "|" + Db.clean(f.status) + "|" + (f.mood.length() > 0 ? Db.clean(f.mood) : "NM");
	}

	static Reply roster(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		List<String> rows = new ArrayList<String>();
		rows.add(BOT + "@bot|0.0|0.0|unknown|" + BOT_NAME + "|available|Send me help|NM");
		for (String n : me.friends) {
			User f = Db.users.get(n);
			if (f == null) continue;
			rows.add(rosterEntry(f, me, online(f) ? "available" : "unavailable"));
			if (me.sid != null && online(f) && !"available".equals(f.presence))
				Db.note(me.username, "MESSAGE|ONLINE_STATUS|" + jid(f.username) + "|" + f.presence);
		}
		for (String n : outgoing(me)) rows.add(rosterEntry(Db.users.get(n), me, "pending"));
		List<String> p = page(rows, r, 50);
		StringBuilder b = new StringBuilder().append(p.size()).append("|8");
		for (String x : p) b.append('|').append(x);
		return text(b.append('|').append(more(rows, r, 50)).toString());
	}

	static Reply onlineUsers(Req r) {
		User me = who(r, "pk_sUserName");
		List<User> l = new ArrayList<User>();
		for (User u : others(me)) if (online(u)) l.add(u);
		List<User> p = page(l, r, 20);
		StringBuilder b = new StringBuilder().append(p.size());
		for (User u : p) b.append('|').append(u.username).append('|').append(u.presence).append('|').append(Db.display(u));
		return text(b.append('|').append(more(l, r, 20)).toString());
	}

	static Reply freeSearch(Req r) {
		User me = who(r, "pk_sUserName");
		String q = r.dd("searchString").trim().toLowerCase();
		if (q.length() == 0) return text("ERROR|Please enter a cell number or a user name");
		String n = msisdn(q);
		if (n.matches("[0-9]+")) {
			User u = Db.users.get(n);
			if (u != null) return text("1|exact|" + u.username + "|" + Db.display(u));
			return text(isMsisdn(n) ? "ERROR|cellNumber|" + n + " is not registered yet. Invite them" : "ERROR|Please enter a valid cell number");
		}
		List<User> l = new ArrayList<User>();
		for (User u : others(me))
			if (u.nickname.toLowerCase().contains(q) || u.name.toLowerCase().contains(q)) l.add(u);
		List<User> p = page(l, r, 20);
		StringBuilder b = new StringBuilder().append(l.size()).append("|user|").append(p.size());
		for (User u : p) b.append('|').append(u.username).append('|').append(Db.display(u));
		return text(b.append('|').append(more(l, r, 20)).toString());
	}

	static boolean has(String field, String q) {
		return field.toLowerCase().contains(q.toLowerCase());
	}

	static Reply advancedSearch(Req r) {
		User me = who(r, "pk_sUserName");
		boolean all = !"false".equalsIgnoreCase(r.get("matchAll"));
		String nick = r.get("nickName").trim(), first = r.get("firstName").trim(), last = r.get("lastName").trim(), city = r.get("city").trim();
		String gender = r.get("gender"), on = r.get("online");
		String[] ages = r.get("ageRange").split("-");
		int a0 = ages.length == 2 ? num(ages[0], 0) : 0, a1 = ages.length == 2 ? num(ages[1], 200) : 200;
		List<User> l = new ArrayList<User>();
		for (User u : others(me)) {
			if (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female")) if (!u.gender.equalsIgnoreCase(gender)) continue;
			if (on.equals("true") && !online(u) || on.equals("false") && online(u)) continue;
			int age = age(u);
			if (age >= 0 && (age < a0 || age > a1) || age < 0 && !(a0 <= 16 && a1 >= 100)) continue;
			String[] nm = u.name.trim().split(" +");
			List<Boolean> hits = new ArrayList<Boolean>();
			if (nick.length() > 0) hits.add(has(u.nickname, nick));
			if (first.length() > 0) hits.add(has(nm[0], first));
			if (last.length() > 0) hits.add(nm.length > 1 && has(nm[nm.length - 1], last));
			if (city.length() > 0) hits.add(has(u.hometown, city) || has(u.location, city));
			boolean ok = hits.isEmpty() || (all ? !hits.contains(false) : hits.contains(true));
			if (ok) l.add(u);
		}
		List<User> p = page(l, r, 20);
		StringBuilder b = new StringBuilder().append(p.size());
		for (User u : p) b.append('|').append(u.username).append('|').append(Db.display(u));
		return text(b.append('|').append(more(l, r, 20)).toString());
	}

	static Reply recentlyJoined(Req r) {
		List<User> l = others(null);
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				return Long.compare(b.joined, a.joined);
			}
		});
		List<User> p = page(l, r, 10);
		StringBuilder b = new StringBuilder().append(p.size()).append("|latest");
		for (User u : p) {
			int age = age(u);
			b.append('|').append(u.username).append('|').append(online(u) ? "1" : "0").append('|').append(Db.display(u)).append('|')
					.append(age > 0 ? age + " years" : "age unknown").append('|').append(u.hometown.length() > 0 ? Db.clean(u.hometown) : "Not Available");
		}
		return text(b.append('|').append(more(l, r, 10)).toString());
	}

	/** R-16: one flag per buddy; the request goes to the target (now if online, else at its next login). */
	static Reply addBuddies(User me) {
		StringBuilder flags = new StringBuilder();
		for (String b : all("buddy")) {
			User t = Db.users.get(local(b));
			boolean ok = t != null && t != me && !me.friends.contains(t.username);
			if (ok) {
				if (me.requests.contains(t.username)) { // mutual: they asked first
					befriend(me, t);
					presenceTo(t, me.username);
					if (online(t)) presenceTo(me, t.username);
				} else if (t.requests.add(me.username) && t.sid != null) {
					Db.note(t.username, subReq(me));
				}
			}
			flags.append(flags.length() > 0 ? "|" : "").append(ok ? "1" : "0");
		}
		return text("OK~" + flags + "~PIGGYBACK");
	}

	/** R-17: one flag per buddy; the other side is told with UNSUB_REQ. */
	static Reply removeBuddies(User me) {
		StringBuilder flags = new StringBuilder();
		for (String b : all("buddy")) {
			User t = Db.users.get(local(b));
			boolean ok = t != null && (me.friends.contains(t.username) || t.requests.contains(me.username));
			if (ok) unfriend(me, t);
			flags.append(flags.length() > 0 ? "|" : "").append(ok ? "1" : "0");
		}
		return text("OK~" + flags + "~PIGGYBACK");
	}

	static void unfriend(User me, User t) {
		boolean was = me.friends.remove(t.username) | t.friends.remove(me.username);
		t.requests.remove(me.username);
		me.requests.remove(t.username);
		if (was && t.sid != null) Db.note(t.username, "MESSAGE|UNSUB_REQ|" + jid(me.username));
	}

	static Reply removeBuddy(User me, Req r) {
		User t = Db.users.get(local(r.dd("jid")));
		if (t != null) {
			me.friends.remove(t.username);
			t.friends.remove(me.username);
			t.requests.remove(me.username);
			me.requests.remove(t.username);
		}
		return text("OK~PIGGYBACK");
	}

	/** R-18 (and the type-9 part of R-20): accept or deny requester's friend request to me. */
	static String answerFriend(User me, String requester, boolean accept) {
		User t = Db.users.get(requester);
		if (t == null) return "Unknown user " + requester;
		boolean asked = me.requests.remove(t.username);
		if (!accept) {
			if (asked && t.sid != null) Db.note(t.username, "MESSAGE|UNSUB_REQ|" + jid(me.username));
			return null;
		}
		if (!asked && !me.friends.contains(t.username)) return "There is no friend request from " + Db.display(t);
		befriend(me, t);
		presenceTo(t, me.username);
		if (t.sid != null) presenceTo(me, t.username);
		return null;
	}

	static Reply subscribeResponse(User me, Req r) {
		String name = r.dd("name").length() > 0 ? local(r.dd("name")) : local(r.dd("to"));
		String err = answerFriend(me, name, "true".equalsIgnoreCase(r.get("accept")));
		return text(err == null ? "OK~PIGGYBACK" : "ERROR~" + err);
	}

	static String body(Req r) {
		return new String(r.body, StandardCharsets.ISO_8859_1);
	}

	static Reply checkContacts(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		Set<String> nums = new LinkedHashSet<String>();
		for (String s : list(body(r))) if (!msisdn(s).equals(me.username)) nums.add(msisdn(s));
		if (nums.isEmpty()) return text("ERROR|No contacts for processing");
		List<String> un = new ArrayList<String>(), fr = new ArrayList<String>(), rq = new ArrayList<String>(), reg = new ArrayList<String>();
		for (String n : nums) {
			User u = Db.users.get(n);
			if (u == null) {
				if (isMsisdn(n)) un.add(n);
			} else if (me.friends.contains(n)) fr.add(n + "|" + Db.display(u));
			else if (u.requests.contains(me.username)) rq.add(n + "|" + Db.display(u));
			else reg.add(n + "|" + Db.display(u));
		}
		StringBuilder b = new StringBuilder("unregistered|").append(un.size());
		for (String x : un) b.append('|').append(x);
		b.append("|friends|").append(fr.size());
		for (String x : fr) b.append('|').append(x);
		b.append("|requested|").append(rq.size());
		for (String x : rq) b.append('|').append(x);
		b.append("|registered|").append(reg.size());
		for (String x : reg) b.append('|').append(x);
		return text(b.toString());
	}

	/** R-23 (POST: numbers|...&privateMessage=..) and R-24 (toMsisdn): SMS invitations, recorded only. */
	static Reply sendInvite(Req r) {
		User me = who(r, "fromUser");
		if (me == null) return text("ERROR|Unknown user");
		List<String> to = new ArrayList<String>();
		String msg;
		if (r.body.length > 0) {
			String b = body(r);
			int i = b.indexOf("&privateMessage=");
			msg = i < 0 ? "" : b.substring(i + 16);
			for (String n : list(i < 0 ? b : b.substring(0, i))) to.add(msisdn(n));
		} else {
			msg = r.get("privateMessage");
			String n = msisdn(r.get("toMsisdn"));
			if (!isMsisdn(n)) return text("ERROR|Please enter a valid mobile number");
			if (n.equals(me.username)) return text("ERROR|You cannot invite yourself");
			if (Db.users.containsKey(n)) return text("ERROR|" + n + " is already a member. Add them as a friend instead");
			to.add(n);
		}
		int k = 0;
		for (String n : to) {
			if (!isMsisdn(n) || Db.users.containsKey(n)) continue;
			Db.sent.add("SMS|" + n + "|" + Db.display(me) + " invites you to join: " + Db.clean(msg) + " Get it at " + r.base() + "download");
			k++;
		}
		return text("OK|" + k + " invitation(s) sent");
	}

	static Reply registerNetwork(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		String t = r.get("type");
		if (t.equals("information")) {
			if (!me.password.equals(r.get("password"))) return text("ERROR|Wrong password");
			if (me.netUser.length() == 0) return text("ERROR|No " + Db.clean(r.get("networkName")) + " account registered");
			return text(me.netUser + "|" + me.netPassword);
		}
		if (!t.equals("register") && !t.equals("update")) return text("ERROR|Unknown type");
		String user = Db.clean(r.dd("userName")), pass = Db.clean(r.dd("password"));
		if (user.length() == 0 || pass.length() == 0) return text("ERROR|Please enter the user name and password");
		me.netUser = user;
		me.netPassword = pass;
		return text("OK|Account saved");
	}

	// ------------------------------------------------------------------ 4.5 presence, status, mood

	static Reply updateStatus(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		String st = Db.clean(form(r, "sStatusMessage")).trim();
		if (st.length() > 160) st = st.substring(0, 160);
		me.status = st;
		if (st.length() > 0) notifyFriends(me, 13, st);
		String nets = form(r, "networks");
		if (nets.startsWith("twitter")) {
			String[] p = nets.split("[|~]");
			if (p.length < 3 || me.netUser.length() == 0 || !p[1].equals(me.netUser) || !p[2].equals(me.netPassword))
				return text("ERROR|Your status could not be sent to twitter|x|SUCCESS");
			Db.sent.add("TWITTER|" + me.netUser + "|" + st);
		}
		return text("OK|Status updated");
	}

	static Reply setMood(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		String m = r.get("mood").trim().toUpperCase();
		if (!java.util.Arrays.asList(MOODS).contains(m)) return text("ERROR|Unknown mood " + Db.clean(m));
		me.mood = m;
		if (!m.equals("NM")) notifyFriends(me, 14, m);
		return text("OK|Mood updated");
	}

	static Reply setOnlineStatus(User me, Req r) {
		String st = r.get("status");
		if (!java.util.Arrays.asList(PRESENCES).contains(st)) return text("ERROR~Unknown status " + Db.clean(st));
		me.presence = st;
		for (String f : me.friends) if (Db.online(f)) Db.note(f, "MESSAGE|ONLINE_STATUS|" + jid(me.username) + "|" + st);
		return text("OK~PIGGYBACK");
	}

	// ------------------------------------------------------------------ 4.6 chat server

	static Reply chat(Req r) {
		String sid = r.get("sessionid");
		String killed = Db.killed.get(sid);
		if (killed != null) return text("ForceQuit|" + killed);
		User me = Db.bySession(sid);
		if (me == null) return text("ForceQuit|Your session has expired. Please log in again.");
		me.lastSeen = now();
		String c = r.get("command");
		switch (c) {
			case "poll":
				me.polled = true;
				return text(Db.drain(me) + "PIGGYBACK");
			case "sendMessage": return sendMessage(me, r);
			case "sendGroupMessage": return sendGroupMessage(me, r);
			case "getChatHistory": return history(me, r);
			case "saveChat":
				me.saveChat = "true".equals(r.get("value"));
				return text("OK~PIGGYBACK");
			case "addMultipleBuddy": return addBuddies(me);
			case "removeMultipleBuddy": return removeBuddies(me);
			case "removeBuddy": return removeBuddy(me, r);
			case "subscribeResponse": return subscribeResponse(me, r);
			case "setOnlineStatus": return setOnlineStatus(me, r);
			case "createConference": return createRoom(me, r);
			case "conferenceInvitation": return inviteRoom(me, r);
			case "joinRoom": return joinRoom(me, r);
			case "conferenceRejection": return rejectRoom(me, r);
			case "leaveRoom": return leaveRoom(me, r);
			case "renameConference": return renameRoom(me, r);
			case "getConferenceUsers": return roomUsers(me, r);
			case "markunread": return markUnread(me, r);
			case "logoff":
				endSession(me);
				return text("OK");
			default: return text("ERROR|Unknown command " + Db.clean(c));
		}
	}

	static void record(User owner, String peer, String author, String text) {
		if (!owner.saveChat) return;
		List<String[]> h = owner.history.get(peer);
		if (h == null) owner.history.put(peer, h = new ArrayList<String[]>());
		h.add(new String[] {author, nowDate(), text});
	}

	static Reply sendMessage(User me, Req r) {
		String to = local(form(r, "to")), text = Db.clean(form(r, "message")).trim();
		if (text.length() == 0) return text("OK~PIGGYBACK");
		if (to.equals(BOT)) {
			record(me, BOT, me.username, text);
			String answer = bot(me, text);
			record(me, BOT, BOT, answer);
			Db.note(me.username, "MESSAGE|chat|" + jid(BOT) + "|" + answer + "|" + BOT_NAME);
			return text("OK~PIGGYBACK");
		}
		User t = Db.users.get(to);
		if (t == null) return text("OK~MESSAGE|error|x|There is no user " + Db.clean(to) + "~PIGGYBACK");
		record(me, t.username, me.username, text);
		record(t, me.username, me.username, text);
		if (t.sid != null) Db.note(t.username, "MESSAGE|chat|" + jid(me.username) + "|" + text + "|" + Db.display(me));
		else Db.notify(t.username, "8|" + me.username + "|0||" + text + "|" + nowDate() + "|" + Db.display(me));
		return text("OK~PIGGYBACK");
	}

	/** The roster bot's answer, computed from the message and the state. */
	static String bot(User me, String text) {
		String q = text.trim().toLowerCase();
		if (q.equals("help")) return "I know: help, time, online, friends";
		if (q.equals("time")) return "It is " + nowDate();
		if (q.equals("online")) {
			StringBuilder b = new StringBuilder();
			int n = 0;
			for (User u : others(me)) if (online(u)) b.append(n++ > 0 ? ", " : "").append(Db.display(u));
			return n + " online" + (n > 0 ? ": " + b : "");
		}
		if (q.equals("friends")) return "You have " + me.friends.size() + " friends and " + me.requests.size() + " friend requests";
		return "You said: " + text + ". Send help for what I know";
	}

	static Reply history(User me, Req r) {
		String peer = local(r.dd("buddyName"));
		List<String[]> h = me.history.get(peer);
		if (h == null && !peer.equals(BOT) && !Db.users.containsKey(peer)) return text("Error|Unknown user");
		int s = Math.max(0, num(r.get("startIndex"), 0)), e = num(r.get("endIndex"), s + 9);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = s; h != null && i <= e && i < h.size(); i++, n++) { // entry 0 = most recent
			String[] m = h.get(h.size() - 1 - i);
			b.append('|').append(m[0]).append('|').append(peer).append('|').append(m[1]).append('|').append(m[2]);
		}
		return text(n == 0 ? "OK~PIGGYBACK" : "OK~CHAT_HISTORY|" + n + b + "~PIGGYBACK");
	}

	static Reply markUnread(User me, Req r) {
		for (String e : list(body(r))) {
			int i = e.indexOf('~');
			String from = local(i < 0 ? e : e.substring(0, i));
			if (!Db.users.containsKey(from)) continue;
			Integer n = me.unread.get(from);
			me.unread.put(from, n == null ? 1 : n + 1);
		}
		return text("OK");
	}

	// ---- rooms

	static Room room(String v) {
		String j = v.trim();
		if (j.indexOf('/') >= 0) j = j.substring(0, j.indexOf('/'));
		if (j.indexOf('@') < 0) j = j + "@conference." + Db.XMPP;
		return rooms.get(j.toLowerCase());
	}

	static String roomName(String s) {
		return Db.clean(s).replace(',', ' ').replace('@', ' ').trim();
	}

	static void invite(User me, Room rm, String reason) {
		for (String b : all("buddy")) {
			User t = Db.users.get(local(b));
			if (t == null || t == me || rm.members.contains(t.username)) continue;
			rm.invited.add(t.username);
			Db.notify(t.username, "10|" + me.username + "|0|" + rm.alias + "@conference." + Db.XMPP + "|" + roomName(reason) + "," + rm.jid + "|" + nowDate() + "|" + Db.display(me));
		}
	}

	static void toRoom(Room rm, User except, String note) {
		for (String m : rm.members) if (except == null || !m.equals(except.username)) Db.note(m, note);
	}

	static Reply createRoom(User me, Req r) {
		Room rm = new Room();
		String local = "room" + (++roomCount);
		rm.jid = local + "@conference." + Db.XMPP;
		rm.alias = roomName(r.dd("roomAliasName"));
		if (rm.alias.length() == 0) rm.alias = local;
		rm.owner = me.username;
		rm.members.add(me.username);
		rooms.put(rm.jid, rm);
		invite(me, rm, r.dd("reason"));
		return text("OK~MESSAGE|PRESENCE|" + rm.jid + "/" + me.username + "|available|" + me.username + "|" + rm.alias + "~PIGGYBACK");
	}

	static Reply inviteRoom(User me, Req r) {
		Room rm = room(r.dd("room"));
		if (rm == null || !rm.members.contains(me.username)) return text("ERROR|You are not in this chatroom~PIGGYBACK");
		invite(me, rm, r.dd("reason"));
		return text("OK~PIGGYBACK");
	}

	static Reply joinRoom(User me, Req r) {
		Room rm = room(r.dd("room"));
		if (rm == null) return text("ERROR|This chatroom is closed");
		rm.invited.remove(me.username);
		if (rm.members.add(me.username)) toRoom(rm, me, "MESSAGE|groupchat|" + rm.jid + "/" + me.username + "|has joined the room|" + Db.display(me));
		return text("OK~PIGGYBACK");
	}

	static Reply rejectRoom(User me, Req r) {
		Room rm = room(r.dd("room"));
		if (rm != null) rm.invited.remove(me.username);
		return text("OK~PIGGYBACK");
	}

	static void leave(User me, Room rm) {
		if (!rm.members.remove(me.username)) return;
		toRoom(rm, null, "MESSAGE|PRESENCE|" + rm.jid + "/" + me.username + "|unavailable|" + Db.display(me));
		if (rm.members.isEmpty()) rooms.remove(rm.jid);
	}

	static void leaveRooms(User me) {
		for (Room rm : new ArrayList<Room>(rooms.values())) leave(me, rm);
	}

	static Reply leaveRoom(User me, Req r) {
		Room rm = room(r.dd("room"));
		if (rm != null) leave(me, rm);
		return text("OK~PIGGYBACK");
	}

	static Reply renameRoom(User me, Req r) {
		Room rm = room(r.dd("room"));
		String name = roomName(r.dd("aliasName"));
		if (rm == null || !rm.members.contains(me.username)) return text("ERROR|You are not in this chatroom");
		if (name.length() == 0) return text("ERROR|Please enter a name");
		rm.alias = name;
		toRoom(rm, me, "MESSAGE|renameConference|" + rm.jid + "/" + me.username + "|" + name + "|" + Db.display(me));
		return text("OK~PIGGYBACK");
	}

	static Reply roomUsers(User me, Req r) {
		Room rm = room(r.dd("room"));
		if (rm == null) return text("ERROR|This chatroom is closed");
		StringBuilder b = new StringBuilder("OK~").append(rm.alias).append('|').append(rm.jid).append('|').append(rm.members.size());
		for (String m : rm.members) {
			User u = Db.users.get(m);
			b.append('|').append(m).append('|').append(online(u) ? "available" : "unavailable").append('|').append(Db.display(u));
		}
		return text(b.toString());
	}

	static Reply sendGroupMessage(User me, Req r) {
		Room rm = room(form(r, "room"));
		String text = Db.clean(form(r, "message")).trim();
		if (rm == null || !rm.members.contains(me.username)) return text("OK~MESSAGE|error|x|You are not in this chatroom~PIGGYBACK");
		if (text.length() > 0) toRoom(rm, me, "MESSAGE|groupchat|" + rm.jid + "/" + me.username + "|" + text + "|" + Db.display(me));
		return text("OK~PIGGYBACK");
	}

	static Reply imCount(Req r) {
		String u = r.get("pk_sUserName");
		Integer n = imCount.get(u);
		imCount.put(u, n == null ? 1 : n + 1);
		return text("OK~PIGGYBACK");
	}

	// ------------------------------------------------------------------ 4.7 requests

	/** R-19 / R-19b through Content's group hook (Db.groups); without it Content.handle answers. */
	static Reply groupAnswer(Req r, boolean invite) {
		if (Db.groups == null) return null;
		String err = Db.groups.answer(invite, r.dd("pk_sCircleName"), r.get("pk_sUserName"), "accept".equals(r.get("type")));
		return text(err == null ? "OK|Done" : "ERROR|" + Db.clean(err));
	}

	static Reply clearAll(Req r) {
		String cmd = r.get("command");
		List<String> errs = new ArrayList<String>();
		if (cmd.contains("multipleSubscribeResponse")) {
			User me = who(r, "sub_res_username");
			if (me != null) for (String n : list(r.get("name"))) answerFriend(me, local(n), false);
		}
		if (cmd.contains("conferenceRejection")) {
			User me = who(r, "conf_username");
			for (String j : list(r.get("room"))) {
				Room rm = room(j);
				if (rm != null && me != null) rm.invited.remove(me.username);
			}
		}
		if (Db.groups != null && cmd.contains("responseToInvite")) {
			for (String g : list(r.get("inv_CircleName"))) {
				String e = Db.groups.answer(true, g, r.get("inv_UserName"), false);
				if (e != null) errs.add(e);
			}
		}
		if (Db.groups != null && cmd.contains("responseToRequest")) {
			List<String> us = list(r.get("rq_UserName")), gs = list(r.get("rq_CircleName"));
			for (int i = 0; i < us.size() && i < gs.size(); i++) {
				String e = Db.groups.answer(false, gs.get(i), us.get(i), false);
				if (e != null) errs.add(e);
			}
		}
		return text(errs.isEmpty() ? "OK|Cleared" : "ERROR|" + Db.clean(errs.get(0)));
	}

	// ------------------------------------------------------------------ 4.8 privacy, signals

	static Reply privacy(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		StringBuilder b = new StringBuilder().append(me.friends.size());
		for (String f : me.friends)
			b.append('|').append(f).append('|').append(Db.mayLocate(me, f) ? "1" : "0").append('|').append(Db.display(Db.users.get(f)));
		return text(b.toString());
	}

	static Reply setPrivacy(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		String t = r.get("type");
		if (t.equals("selective")) {
			me.hideLocationFrom.clear();
			for (String n : list(r.get("notRevealTo"))) if (me.friends.contains(local(n))) me.hideLocationFrom.add(local(n));
		} else if (t.equals("allowall")) me.hideLocationFrom.clear();
		else if (!t.equals("allownone")) return text("ERROR|Unknown type");
		me.revealMode = t;
		me.revealLocation = !t.equals("allownone");
		if (online(me)) for (String f : me.friends) if (Db.online(f)) presenceTo(me, f);
		return text("OK|Your location settings are saved");
	}

	static Reply signals(Req r) {
		User me = who(r, "pk_sUserName");
		if (me == null) return text("ERROR|Unknown user");
		StringBuilder b = new StringBuilder();
		for (String k : new String[] {"bNoOfflineSMS", "bNoNotificationSMS", "bNoAddBuddyInvitationSMS", "bNoAddBuddyOfflineSMS", "bDontShowInOnlineList", "bDontSpam"})
			b.append(k).append('=').append(r.get(k)).append(';');
		me.signals = b.toString();
		return text("OK|Your SMS settings are saved");
	}
}
