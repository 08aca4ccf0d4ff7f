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
}
