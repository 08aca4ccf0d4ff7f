/*
 * Text encoders for request URLs and form bodies. percentEncode escapes only a fixed set of unsafe
 * ASCII characters. encodeForForm strips message separators and encodes the UTF-8 bytes
 * form-style.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// URL Utilities
public final class UrlUtil
{
  private static final char[] SEPARATORS = { '|', '\n', '~' };
  private static char toHexDigit(int i) {
    if (i < 10) {
      // Maps 0-15 to '0'-'9' then 'A'-'F'; e.g. 12 gives 'C'.
      return (char)(48 + i);
    }
    
    return (char)(65 + (i - 10));
  }
  

  public static String percentEncode(String s)
  {
    StringBuffer buf = new StringBuffer();
    
    int length = s.length();
    
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      

      if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
        buf.append(c);
      }
      else {
        // Letters and digits pass as they are; listed characters become %XX in upper-case hex,
        // e.g. space to %20, '#' to %23; everything else passes unchanged.
        int index = " \"#%+<>[\\]^`{|}".indexOf(c);
        

        if (index >= 0)
        {
          buf.append('%');
          
          buf.append(toHexDigit((c & 0xF0) >> 4));
          buf.append(toHexDigit(c & 0xF));

        }
        else
        {

          buf.append(c);
        }
      }
    }
    return buf.toString();
  }
  
  public static String encodeForForm(String s)
    throws IOException
  {
    s = stripSeparators(s);
    StringBuffer buf = new StringBuffer();
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream das = new DataOutputStream(bas);
    
    // writeUTF emits a two-byte length and modified UTF-8; strings over 65535 encoded bytes throw
    // UTFDataFormatException.
    das.writeUTF(s);
    
    ByteArrayInputStream bais = new ByteArrayInputStream(bas.toByteArray());
    
    // Skip the two-byte length prefix written by writeUTF
    bais.read();
    bais.read();
    
    int bytesread = bais.read();
    
    while (bytesread >= 0) {
      // Letters, digits and the four marks . - * _ stay literal; space becomes '+'.
      if (((bytesread >= 97) && (bytesread <= 122)) || ((bytesread >= 65) && (bytesread <= 90)) || ((bytesread >= 48) && (bytesread <= 57)) || (bytesread == 46) || (bytesread == 45) || (bytesread == 42) || (bytesread == 95))
      {
        buf.append((char)bytesread);

      }
      else if (bytesread == 32)
      {
        buf.append('+');
      }
      else if (bytesread < 128) {
        appendHexEscape(bytesread, buf);

      }
      else if (bytesread < 224)
      {

        appendHexEscape(bytesread, buf);
        appendHexEscape(bais.read(), buf);

      }
      else if (bytesread < 240) {
        appendHexEscape(bytesread, buf);
        appendHexEscape(bais.read(), buf);
        appendHexEscape(bais.read(), buf);
      }
      
      bytesread = bais.read();
    }
    
    return buf.toString();
  }
  
  public static String stripSeparators(String s) {
    // Null and empty strings return as given; otherwise separators become spaces and the ends are
    // trimmed, e.g. "a|b\n" becomes "a b".
    if ((s == null) || (s.equals(""))) {
      return s;
    }
    
    int length = SEPARATORS.length;
    
    for (int i = 0; i < length; i++) {
      s = s.replace(SEPARATORS[i], ' ');
    }
    
    return s.trim();
  }
  
  private static void appendHexEscape(int hex, StringBuffer buf) {
    buf.append('%');
    
    // Pads to two digits, so 10 gives "%0a".
    if (hex < 16) {
      buf.append('0');
    }
    
    buf.append(Integer.toHexString(hex));
  }
}
