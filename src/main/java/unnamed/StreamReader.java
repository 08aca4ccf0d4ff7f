package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads raw data given a stream.
 */
public final class StreamReader {
    private int length= 0;
    private byte[] bytes;

    /**
     * Loads a stream of bytes from the given input stream, to the end of the
     * stream.
     * @param in The InputStream to read.
     * @return A byte[] containing all the bytes read from the stream, or null
     *         if nothing was read.
     * @throws java.io.IOException On IO errors.
     */
    public final byte[] readAll(InputStream in) throws IOException {
        byte[] buf= new byte[4096];
        int read;
        byte[] ret= null;

        // A return of 0 is skipped; reading goes on until -1 marks the end of the stream.
        while ((read= in.read(buf)) != -1) {
            if (read > 0) {
                append(buf, 0, read);
            }
        }
        ret= toByteArray();
        return ret;
    }

    private void append(byte[] buf, int off, int read) {
        if (bytes == null) {
            bytes= new byte[Math.max(buf.length, 1024)];
        } else if (bytes.length < length + buf.length) {
            byte[] temp= new byte[bytes.length + Math.max(buf.length, 1024)];
            System.arraycopy(bytes, 0, temp, 0, length);
            bytes= temp;
            // The old array is dropped before the collector is asked to run.
            System.gc();
        }
        System.arraycopy(buf, off, bytes, length, read);
        length+= read;
    }

    private byte[] toByteArray() {
        byte[] res= null;

        // An empty stream gives null, not an empty array.
        if (length > 0) {
            res= new byte[length];
            System.arraycopy(bytes, 0, res, 0, length);

            // Clearing the state means the next readAll starts with an empty buffer.
            bytes= null;
            length= 0;
        }
        return res;
    }
}
