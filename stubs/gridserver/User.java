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
	public String age = "";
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

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
