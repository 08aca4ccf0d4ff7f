/*
 * Stand-in for the program's own HTTP server: one answer of the replacement server (always HTTP 200 with Content-Length).
 */
package gridserver;

import java.nio.charset.StandardCharsets;

public class Reply {
	public final byte[] body;
	public final String contentType;

	public Reply(byte[] body, String contentType) {
		this.body = body;
		this.contentType = contentType;
	}

	/** A text answer; the client reads it with the default charset, so it is sent as ISO-8859-1. */
	public static Reply text(String s) {
		return new Reply(s.getBytes(StandardCharsets.ISO_8859_1), "text/plain; charset=ISO-8859-1");
	}

	public static Reply bytes(byte[] b, String contentType) {
		return new Reply(b, contentType);
	}
}
