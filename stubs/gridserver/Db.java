/*
 * Stand-in for the program's own HTTP server: the replacement server's in-memory state.
 * Every method is synchronized on Db.class; handlers call them from the server's threads.
 */
package gridserver;

import java.util.LinkedHashMap;
import java.util.Map;

public class Db {
	/** All accounts by username, in data-file order. */
	public static final Map<String, User> users = new LinkedHashMap<String, User>();

	public static synchronized User user(String username) {
		return users.get(username);
	}

	// ---- core helper (GridServer): sessions, notes, notifications, locations ----
	/** The XMPP host name of every JID (setting XMPP_HOST). */
	public static final String XMPP = "localhost";
	/** Active chat sessions: sid -> username. */
	public static final Map<String, String> sessions = new java.util.HashMap<String, String>();
	/** Ended sessions whose next chat-server request gets ForceQuit: sid -> message. */
	public static final Map<String, String> killed = new java.util.HashMap<String, String>();
	/** Recorded stand-in deliveries (SMS, Twitter), oldest first: "SMS|<to>|<text>", "TWITTER|<account>|<text>". */
	public static final java.util.List<String> sent = new java.util.ArrayList<String>();

	/** The user of an active chat session, or null. */
	public static synchronized User bySession(String sid) {
		String u = sid == null ? null : sessions.get(sid);
		return u == null ? null : users.get(u);
	}

	/** True while the user has a session (or a seeded presence) and is not notavailable. */
	public static synchronized boolean online(String username) {
		User u = users.get(username);
		return u != null && !"notavailable".equals(u.presence);
	}

	/**
	 * note(String username, String note): queues one PIGGYBACK note (PROTOCOL.md 1.8, 4.7), e.g.
	 * "MESSAGE|chat|27820000001@localhost|Hi|Ann", for that user's next poll; a trailing '~' is added
	 * when missing. Notes wait (also across logins) until a poll delivers them. Unknown users: ignored.
	 */
	public static synchronized void note(String username, String note) {
		User u = users.get(username);
		if (u == null || note == null) return;
		u.notes.add(note.endsWith("~") ? note : note + "~");
	}

	/**
	 * notify(String username, String notificationFields): queues "NOTIFICATION|1|" + notificationFields,
	 * where notificationFields is one record of 7 fields "<type>|<user>|<b>|<c>|<d>|<date>|<name>"
	 * (PROTOCOL.md 4.7; date "" or Db.date(ms); values cleaned with Db.clean). Kept stable.
	 */
	public static synchronized void notify(String username, String notificationFields) {
		note(username, "NOTIFICATION|1|" + notificationFields);
	}

	/** Removes and returns the queued notes of a user, concatenated (each ends with '~'). */
	public static synchronized String drain(User u) {
		StringBuilder b = new StringBuilder();
		for (String n : u.notes) b.append(n);
		u.notes.clear();
		return b.toString();
	}

	/** yyyy-MM-dd HH:mm:ss of a time in ms (PROTOCOL.md 1.6). */
	public static String date(long ms) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
	}

	/** A value safe in a reply: '|', '~', CR and LF become spaces, null becomes "". */
	public static String clean(String s) {
		if (s == null) return "";
		return s.replace('|', ' ').replace('~', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	/** Display name: full name, else nick, else username. */
	public static synchronized String display(User u) {
		if (u == null) return "";
		String n = u.name.trim().length() > 0 ? u.name : u.nickname.trim().length() > 0 ? u.nickname : u.username;
		return clean(n);
	}

	/** Whether viewer (a username, null = anyone) may see u's location (R-42 settings). */
	public static synchronized boolean mayLocate(User u, String viewer) {
		if (viewer != null && viewer.equals(u.username)) return true;
		if ("allownone".equals(u.revealMode)) return false;
		return viewer == null || !u.hideLocationFrom.contains(viewer);
	}

	/** u's location string as viewer may see it: the string, or NOT_REVEALED (PROTOCOL.md 1.12). */
	public static synchronized String locationFor(User u, String viewer) {
		return mayLocate(u, viewer) ? clean(u.location) : "NOT_REVEALED";
	}

	/** Sets u's location and tells the friends allowed to see it (NOTIFICATION type 5). */
	public static synchronized void setLocation(User u, double lat, double lon, String location) {
		u.lat = lat;
		u.lon = lon;
		u.location = clean(location);
		for (String f : u.friends)
			if (mayLocate(u, f)) notify(f, "5|" + u.username + "|0||" + lat + "," + lon + "," + u.location + "|" + date(System.currentTimeMillis()) + "|" + display(u));
	}

	/**
	 * The locateMe answer (R-7, L1): "<lat>|<lon>|YES|<location>" from the stored location, or the
	 * default point with "NO" and a three-part unknown location when none is known.
	 */
	public static synchronized String locate(User u) {
		if (u.location == null || u.location.length() == 0 || u.location.equalsIgnoreCase("unknown"))
			return "-26.2041|28.0473|NO|suburb@unknown,city@unknown,province@unknown";
		return u.lat + "|" + u.lon + "|YES|" + clean(u.location);
	}

	/**
	 * Group hook, set by Content.load (groups live in Content): answer(invite, group, user, accept)
	 * with invite = true: user answers an invitation to group (R-19b, R-20 inv_*); invite = false: the
	 * owner answers user's request to join group (R-19, R-20 rq_*). Returns null on success, else the
	 * error text. While it is null, GridServer leaves responseToRequest/responseToInvite to Content.handle.
	 */
	public interface GroupHook {
		String answer(boolean invite, String group, String user, boolean accept);
	}

	public static GroupHook groups;
}
