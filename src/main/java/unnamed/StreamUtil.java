/*
 * Closes a connection or stream while ignoring null and any exception thrown by close, so cleanup
 * code can call it unconditionally.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public final class StreamUtil
{
  public static void closeQuietly(Connection connection)
  {
    try
    {
      if (connection != null)
        connection.close(); 
    }
    catch (Exception ex)
    {
    }
  }

  public static void closeQuietly(InputStream stream) {
    try {
      if (stream != null)
        stream.close(); 
    }
    catch (Exception ex)
    {
    }
  }

  public static void closeQuietly(OutputStream stream) {
    try {
      if (stream != null)
        stream.close(); 
    }
    catch (Exception ex)
    {
    }
  }
}
