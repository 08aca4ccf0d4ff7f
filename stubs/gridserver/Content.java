/*
 * Stand-in for the program's own HTTP server (which can't be had): placeholder for the content part
 * (map, location, area guide, blips, groups, content search, profiles, gifts); the content helper replaces it.
 */
package gridserver;

public class Content {
	public static Reply handle(Req r) {
		return null;
	}

	static void load(java.io.File dir) {
	}
}
