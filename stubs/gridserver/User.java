/*
 * Stand-in for the program's own HTTP server: an account of the replacement server, kept in memory.
 */
package gridserver;

import java.util.LinkedHashSet;
import java.util.Set;

public class User {
	public String username;            // MSISDN 27XXXXXXXXX
	public String password;
	public String name = "";           // full name
	public String nickname = "";
	public String gender = "";
	public String email = "";
	public String hometown = "";
	public String age = "";            // year of birth, yyyy ("" = unknown)
	public String status = "";         // status message
	public String mood = "NM";         // PROTOCOL.md 1.12 mood, NM = none
	public String presence = "notavailable"; // available away busy chat notavailable
	public String location = "unknown"; // label@value,... (PROTOCOL.md 1.12)
	public double lat, lon;
	public boolean revealLocation = true;
	public boolean termsAccepted = true;
	public final Set<String> friends = new LinkedHashSet<String>();   // accepted friendships (both ways)
	public final Set<String> blocked = new LinkedHashSet<String>();
	public long joined = System.currentTimeMillis();
	// core helper: session, queued PIGGYBACK notes, friend requests, chat, privacy, settings
	public String sid;                   // current chat session id, null = logged off
	public long lastSeen;                // last chat-server request of the session (ms)
	public boolean polled;               // the session has polled at least once
	public final java.util.List<String> notes = new java.util.ArrayList<String>(); // queued notes, each ending with '~'
	public final Set<String> requests = new LinkedHashSet<String>();  // pending friend requests FROM these users
	public boolean saveChat = true;
	public final java.util.Map<String, java.util.List<String[]>> history = new java.util.HashMap<String, java.util.List<String[]>>(); // peer -> {author, date, text}, oldest first
	public final java.util.Map<String, Integer> unread = new java.util.LinkedHashMap<String, Integer>(); // R-44 sender -> count, for the next login
	public String revealMode = "allowall"; // allowall, allownone, selective
	public final Set<String> hideLocationFrom = new LinkedHashSet<String>(); // R-42 selective: friends not allowed to see my location
	public String signals = "";          // R-43 flags as sent
	public String netUser = "", netPassword = ""; // R-25/R-29a stored external account (twitter)
	// content helper (Content): profile fields of P2/P8 and aliases of P10
	public String postalCode = "", country = "";
	public final java.util.List<String> interests = new java.util.ArrayList<String>();
	public final java.util.Map<String, String> aliases = new java.util.LinkedHashMap<String, String>(); // friend username -> my alias for them (P10)

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
