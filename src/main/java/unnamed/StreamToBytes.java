/*
 * Reads an InputStream to its end into one growing buffer and returns a copy of exactly the bytes
 * read. readAll reads in 4096-byte chunks, append copies each chunk in, and toByteArray trims the
 * result and resets the state, so the instance can be reused. An empty stream returns null, not an
 * empty array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamToBytes
{
  private byte[] buffer;
  private int bufferLength = 0;

  public final byte[] readAll(InputStream stream)
    throws IOException
  {
    byte[] buf = new byte[4096];
    int offset = 0;

    for (int length = 0; (length = stream.read(buf)) != -1; ) {
      //construct full input array
      if (length > 0) {
        append(buf, 0, length);
      }
    }

    return toByteArray();
  }

  

  private void append(byte[] data, int offset, int length) {
    if (buffer == null) {
      buffer = new byte[Math.max(data.length, 1024)];
    } else if (buffer.length < bufferLength + data.length) {
      byte[] newBuffer = new byte[buffer.length + Math.max(data.length, 1024)];
      System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
      buffer = newBuffer;
      // Asks for a collection so the old buffer can be reclaimed before more allocations.
      System.gc();
    }
    System.arraycopy(data, offset, buffer, bufferLength, length);
    bufferLength += length;
  }

  private byte[] toByteArray()
  {
    byte[] array = null;
    // With nothing read, bufferLength is 0 and null is returned.
    if (bufferLength > 0) {
      array = new byte[bufferLength];
      System.arraycopy(buffer, 0, array, 0, bufferLength);
      buffer = null;
      bufferLength = 0;
    }
    return array;
  }
}
