/*
 * Stand-in for the program's own HTTP server (which can't be had): one request as the replacement server sees it.
 */
package gridserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Req {
	/** Path after the servlet base "/grid/", e.g. "getDetails" or "tiles/3/4/5.png". */
	public final String path;
	/** First segment of path: the command name. */
	public final String cmd;
	/** Query parameters, decoded once ('+' kept as '+', as the client never form-encodes a query). */
	public final Map<String, String> q = new LinkedHashMap<String, String>();
	/** Raw POST body, or an empty array. */
	public final byte[] body;
	/** Host header, e.g. "localhost:8080": self URLs are base() + path. */
	public final String host;

	public Req(String path, String rawQuery, byte[] body, String host) {
		this.path = path;
		int slash = path.indexOf('/');
		this.cmd = slash < 0 ? path : path.substring(0, slash);
		this.body = body == null ? new byte[0] : body;
		this.host = host;
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				if (!q.containsKey(k)) q.put(k, pct(v));
			}
		}
	}

	/** The servlet base URL (<S>), ending in '/'. */
	public String base() {
		return "http://" + host + "/grid/";
	}

	/** Parameter decoded once, "" when absent. */
	public String get(String k) {
		String v = q.get(k);
		return v == null ? "" : v;
	}

	/** Parameter decoded a second time, '+' read as space, and again while %XX escapes remain (PROTOCOL.md 1.3 double encoding). */
	public String dd(String k) {
		String v = get(k);
		for (int i = 0; i < 3 && (i == 0 || v.indexOf('%') >= 0); i++) {
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (IllegalArgumentException e) {
				break;
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return v;
	}

	/** Percent-decoding only ('+' stays). */
	static String pct(String s) {
		if (s.indexOf('%') < 0) return s;
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
