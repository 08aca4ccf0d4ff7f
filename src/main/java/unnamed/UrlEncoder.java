/*
 * Two URL encoders. encode escapes only a fixed set of punctuation and leaves every other
 * character as it is. encodeForm does form encoding over the UTF-8 bytes of the text after
 * normalize has replaced separator characters with spaces and trimmed it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UrlEncoder
{
  private static final char separators[] = {
    '|', '\n', '~'
  };

  private static char hexDigit(int n)
  {
    // Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F'. Example: 12 gives (char)(65 + 2) = 'C'.
    return n >= 10 && n <= 15 ? (char)((65 + n) - 10) : (char)(48 + n);
  }

  public static String encode(String s)
  {
    StringBuffer sbuf = new StringBuffer();
    int len = s.length();
    for(int i = 0; i < len; i++)
    {
      int ch;
      if((ch = s.charAt(i)) >= 48 && ch <= 57 || ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90)
      {
        sbuf.append((char)ch);
      } else
      {
        int hex;
        // Only these ASCII characters are escaped, as %XX in upper case. Example: a space becomes
        // "%20". Other characters, including non-ASCII ones, pass through unchanged.
        if((hex = " \"#%+<>[\\]^`{|}".indexOf(ch)) >= 0)
        {
          sbuf.append('%');
          sbuf.append(hexDigit((ch & 0xf0) >> 4));
          sbuf.append(hexDigit(ch & 0xf));
        } else
        {
          sbuf.append((char)ch);
        }
      }
    }

    return sbuf.toString();
  }

  public static String encodeForm(String s)
    throws IOException
  {
    s = normalize(s);
    StringBuffer result = new StringBuffer();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // writeUTF writes modified UTF-8 preceded by a 2-byte length, and the two reads that follow
    // skip that length.
    dos.writeUTF(s);
    ByteArrayInputStream bas = new ByteArrayInputStream(baos.toByteArray());
    bas.read();
    bas.read();

    int i;
    // Letters, digits and . - * _ are kept and a space becomes "+". The lead byte decides how many
    // continuation bytes to escape with it. Modified UTF-8 never emits 4-byte sequences, so lead
    // bytes of 240 or more do not occur.
    for (i = bas.read(); i >= 0; i = bas.read()) {
      if (((i >= 97) && (i <= 122)) || ((i >= 65) && (i <= 90)) || ((i >= 48) && (i <= 57)) || (i == 46) || (i == 45) || (i == 42) || (i == 95))
      {
        result.append((char)i);
      } else if (i == 32) {
        result.append('+');
      }
      else if (i < 128) {
        appendEscape(i, result);
      } else if (i < 224) {
        appendEscape(i, result);
        // Example: "é" is C3 A9, which gives "%c3%a9". The hex digits are lower case because
        // Integer.toHexString produces lower case.
        appendEscape(bas.read(), result);
      } else if (i < 240) {
        appendEscape(i, result);
        appendEscape(bas.read(), result);
        appendEscape(bas.read(), result);
      }

    }

    return result.toString();
  }

  public static String normalize(String s)
  {
    if ((s == null) || (s.equals(""))) {
      return s;
    }

    for (int i = 0; i < separators.length; i++) {
      // '|', newline and '~' become spaces before trimming. null and "" are returned unchanged.
      s = s.replace(separators[i], ' ');
    }

    return s.trim();
  }

  private static void appendEscape(int i, StringBuffer buffer)
  {
    buffer.append('%');
    if (i < 16) {
      // Pads single-digit values. Example: a tab (9) becomes "%09".
      buffer.append('0');
    }
    buffer.append(Integer.toHexString(i));
  }
}
