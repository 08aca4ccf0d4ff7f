/*
 * Tests run against a loopback HTTP server that the class starts once and stops once. The server
 * always sends the body "OK|1234". It answers status 500 for the query s=500, sends the body
 * chunked for s=chunked, and otherwise answers 200 with a fixed length. One test checks a
 * key/value round trip through the record store and its clean-up. The other runs a NetworkTask
 * through answer() and compares the "code:body" strings its listener collects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** KeyValueStore on the device's record store, and what NetworkTask hands its listener (PROTOCOL.md 1.2). */
public class ToolkitRulesTest {
	static HttpServer http;

	@BeforeClass
	public static void start() throws Exception {
		Device.start();
		// Port 0 lets the system pick a free port, which answer() reads back from getAddress().
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String q = ex.getRequestURI().getQuery();
			// In the JDK server a length of 0 means a chunked body; 7 is the byte length of
			// "OK|1234".
			ex.sendResponseHeaders(q.equals("s=500") ? 500 : 200, q.equals("s=chunked") ? 0 : 7);
			ex.getResponseBody().write("OK|1234".getBytes());
			ex.close();
		});
		http.start();
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	@Test
	public void keyValueStoreRoundTripsThroughTheRecordStore() {
		KeyValueStore store = new KeyValueStore();
		try {
			assertNull(store.load("ruleTestKey"));
			store.save("27821234567", "ruleTestKey");
			store.save("no", "ruleTestOther");
			// A new instance reads the saved value, so the value lives in the record store and not
			// in the instance.
			assertEquals("27821234567", new KeyValueStore().load("ruleTestKey"));
			store.save("yes", "ruleTestKey");
			assertEquals("yes", store.load("ruleTestKey"));
			assertEquals("no", store.load("ruleTestOther"));
			KeyValueStore.deleteStore("ruleTestKey");
			assertNull(store.load("ruleTestKey"));
		} finally {
			// Deleting both keys lets the first assertNull pass on the next run.
			KeyValueStore.deleteStore("ruleTestKey");
			KeyValueStore.deleteStore("ruleTestOther");
		}
		try {
			store.save("x", "");
			fail();
		} catch (NullPointerException expected) {
		}
	}

	/** Runs the task as a quiet sender (showAlert cleared) does and returns "code:body" of the one answer. */
	static String answer(String query, int type, int format) {
		final StringBuffer got = new StringBuffer();
		// The listener's rc shows up as the format value, e.g. 1001 gives "1001:OK|1234".
		NetworkTask task = new NetworkTask((Displayable v, byte[] data, int id, int rc, Object o) -> got.append(rc + ":" + new String(data)), null,
				"http://127.0.0.1:" + http.getAddress().getPort() + "/grid/x?" + query, 7, type, null, format);
		task.showAlert = false;
		// run() works on the calling thread, so got is filled when it returns.
		task.run();
		return got.toString();
	}

	@Test
	public void statusOtherThan200AnswersErrorInTheSendersFormat() throws Exception {
		String cannot = "Cannot connect to server. Please check your network settings and coverage, or try again later";
		assertEquals("1001:ERROR|" + cannot, answer("s=500", 105, 1001));
		// substring(5) drops the "1000:" prefix and leaves the JSON body.
		org.json.JSONObject json = new org.json.JSONObject(answer("s=500", 105, 1000).substring(5));
		assertEquals("ERROR", json.getString("status"));
		assertEquals(cannot, json.getString("statusMessage"));
		assertEquals("1001:OK|1234", answer("s=200", 105, 1001));
		assertEquals("1001:OK|1234", answer("s=200", 103, 1001));
		// With type 103, a chunked body gives the same error as status 500.
		assertEquals("1001:ERROR|" + cannot, answer("s=chunked", 103, 1001));
	}
}
