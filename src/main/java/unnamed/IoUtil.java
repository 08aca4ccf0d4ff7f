package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;

// Utility for closing connections and input streams safely
public final class IoUtil {
  /**
   * Null is ignored and close failures are swallowed, so callers may pass a connection that was
   * never opened.
   */
  public static void close(Connection connection) {
    if (connection != null) {
      try {
        connection.close();
			}
      catch (Exception e) {}
		}
	}
public static void close(InputStream in) { if (in != null) {
			try {
				in.close();
			} catch (Exception localException) {
				// Cannot close. Ignore
			}
		}
	}
}
