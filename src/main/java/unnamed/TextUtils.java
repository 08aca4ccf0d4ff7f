package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * This utility class offers essential String functions to manipulate text content,
 * capitalize words, split strings into arrays, and remove invalid separators.
 * It also formats the current time and byte sizes and extracts key-value pairs from text.
 */
public final class TextUtils {

   
    /**
     * Characters stripped by removeSeparators; '|' is also the field delimiter used by
     * extractValue and by the checked-text joins, so text containing it would split into extra
     * fields.
     */
    private static char[] separators = { '|' };

    /**
     * Shared by capitalizeWords and cleared on every call, so that method is not reentrant and
     * must not be used from two threads at once.
     */
    private static StringBuffer buffer = new StringBuffer();
    

    /**
     * Index 0 is empty so a 1-based month number indexes directly, e.g. monthNames[3] is "Mar".
     */
    public static final String[] monthNames = {
		        "",
		        "Jan",
				"Feb",
				"Mar",
				"Apr",
				"May",
				"Jun",
				"Jul",
				"Aug",
				"Sep",
				"Oct",
				"Nov",
				"Dec" };

	/**
	 * Same 1-based layout as monthNames; index 0 is the empty string.
	 */
	public static final String[] monthNumbers = {
		                "",
		                "01",
						"02",
						"03",
						"04",
						"05",
						"06",
						"07",
						"08",
						"09",
						"10",
						"11",
						"12"
						 };


   /**
    * Operation: Split
    * Purpose: Subdivides an original text by separators and returns an array of substrings.
    * Technical logic: Finds separator positions, extracts segments, and uses a Vector to accumulate subparts before converting to array.
    * Input:
    * text - The entire text to split.
    * separator - Delimiter used to determine subparts.
    * Output:
    * Array of substrings representing each segment.
    * Processing:
    * Uses indexOf to locate separators.
    * Extracts sub-strings and stores them in a Vector.
    * Converts final Vector data into a String array for output.
    */
    public static String[] split( String text, String separator ) {
		Vector vector;
		vector = new Vector(0, 1);
		String[] pieces;
		int i = 0;
		int temp;
		try {
			// Each separator found closes one piece; an empty separator would match at the same
			// index forever, since i only advances by its length.
			while ( ( temp = text.indexOf( separator, i ) ) != -1 ) {
				vector.addElement( text.substring( i, temp ) );
				i = temp + separator.length();
			}

			// The tail after the last separator is always added, so "a|b|" gives {"a","b",""} and
			// text without a separator gives a one-element array.
			vector.addElement( text.substring( i ) );
		} catch ( Exception e ) {
		}
		
		// A null text throws inside the try and is swallowed, leaving an empty array rather than
		// an exception.
		pieces = new String[ vector.size() ];
		vector.copyInto( pieces );
		return pieces;
	}

    /**
    * Operation: Wrap Text
    * Purpose: Splits a long text into lines that fit within a specified width for a given font.
    * Technical logic: Segments text by words, checks width, and splits a word character by character if needed.
    * Input:
    * text - The string to be wrapped.
    * width - Pixel width of the display area.
    * f - Font used for measuring text.
    * Output:
    * A Vector containing lines of text that fit the width.
    * Processing:
    * Splits text by spaces.
    * Evaluates each word length.
    * Forces split inside words if one word is too long alone.
    */
    public static Vector wrapText(String text, int width, Font f) {
		Vector v = new Vector(0, 1);
		// Always returns at least one line, which wrapPosition and ChoiceDialog.paint rely on when
		// reading element 0.
		if ( text == null || text.equals( "" ) ) {
			v.addElement( "" );
			return v;
		}

		// Consecutive spaces yield empty words, which are kept and rejoined with a single space
		// each.
		String[] strings = split( text, " " );

		int w;
		int c;
		String temp;
		String t1 = "";
		for ( int q = 0; q < strings.length; q++ ) {
			if ( t1.length() > 0 ) {
				temp = new StringBuffer().append( t1 )
					.append( ' ' )
					.append( strings[q] )
					.toString();
			} else {
				temp = strings[q];
			}

			w = f.stringWidth( temp );
			if ( w <= width ) {
				t1 = temp;
			} else {
				// A word that does not fit starts a new line; the pending line is flushed only if
				// it holds text.
				if ( !"".equals( t1 ) ) {
					v.addElement( t1 );
				}
				w = f.stringWidth( strings[q] );
				if ( w <= width ) {
					t1 = strings[q];
				} else {
					// If a word is longer than the available width.
					int begin = 0;
					// Cuts a too-wide word one character before the width is exceeded; c is bumped
					// past the new start so the next measured run is never empty.
					for ( c = 1; c <= strings[q].length(); c++ ) {
						if ( f.substringWidth( strings[q], begin, c - begin ) > width ) {
							t1 = strings[q].substring( begin, c - 1 );
							v.addElement( t1 );
							begin = c - 1;
							c++;
						}
					}
					// The leftover fragment stays open so following words can join it on the same
					// line.
					t1 = strings[q].substring( begin );
				}
			}

		}
		// Last String.
		if ( t1.length() > 0 ) {
			v.addElement( t1 );
		}
		return v;
	}

    /**
    * Operation: Wrap Position
    * Purpose: Determines where the first wrapped line ends and how many lines the text needs.
    * Technical logic: Extracts a substring from start, wraps it, and identifies its new stop point.
    * Input:
    * text – The string to be wrapped.
    * start – Starting offset.
    * f – Font used for width calculations.
    * width – Display width.
    * Output:
    * An array {end offset of the first line, number of lines}.
    * Processing:
    * Extracts substring starting at 'start'.
    * Applies wrapText to it.
    * Computes position of first segment in the new string.
    */
    public static int[] wrapPosition( String text, int start, Font f, int width ) {
		text = text.substring( start );
		Vector wrap = wrapText( text, width, f );
		String wrap0 = wrap.elementAt( 0 )
			.toString();

		// Offset of the last character of the first line within the original text, e.g. start 10
		// and a 7-char first line give 16.
		return new int[] { ( wrap0.length() + start - 1 ), wrap.size() };
	}

    /**
    * Operation: Remove Separators
    * Purpose: Eliminates unwanted characters defined in separators array.
    * Technical logic: Iterate over each character to remove, reconstruct original string excluding removed chars.
    * Input:
    * text – String to modify.
    * Output:
    * Modified string with separators removed.
    * Processing:
    * Iterates over separators.
    * Locates each separator’s index.
    * Concatenates all substrings without that character.
    */
    public static String removeSeparators(String text) {
        int temp;
        for (int v = 0; v < separators.length; v++) {
            // Rebuilds the string once per occurrence, so cost grows with the number of separators
            // found.
            while ((temp = text.indexOf(separators[v])) != -1) {
                text = new StringBuffer().append(text.substring(0, temp))
                        .append(text.substring(temp + 1))
                        .toString();
            }
        }
        return text;
    }

    /**
     * Returns the current time in short format (HH:MM).
     *
     * <p>Gets the current system time, converts it to a Date string and
     * extracts the &quot;HH:MM&quot; portion (characters 11-16).
     *
     * @return The current time in HH:MM format.
     */
    public static String currentTimeShort() {
		long currentTime = System.currentTimeMillis();

		Date currentDate = new Date( currentTime );

		String shortDate = currentDate.toString();

		// Relies on Date.toString() giving "EEE MMM dd HH:mm:ss ..." so that characters 11 to 15
		// are the hour and minutes.
		return shortDate.substring( 11, 16 );
	}

    /**
    * Operation: Capitalize Words
    * Purpose: Transforms text by capitalizing the first letter of each word and making the rest lowercase.
    * Technical logic: Splits text by spaces, capitalizes first char of each segment, then joins pieces with a trailing space each.
    * Input:
    * text – String to be modified.
    * Output:
    * Formatted string with capitalized words.
    * Processing:
    * Splits text by spaces.
    * Uppercases first char, lowercases the rest for each segment.
    * Reconstructs the final string in StringBuffer.
    */
    public static String capitalizeWords(String text) {
		if ( text == null || text.equals( "" ) ) {
			return text;
		}
		// Resets the shared buffer left over from the previous call.
		buffer.delete( 0, buffer.length() );

		if ( text.indexOf( " " ) != -1 ) {
			String[] strings = split( text, " " );

			for ( int v = 0; v < strings.length; v++ ) {

				// Empty words from doubled, leading or trailing spaces have no first letter to
				// uppercase.
				if ( strings[v].length() > 0 ) {
					buffer.append( Character.toUpperCase( strings[v].charAt( 0 ) ) );
				}

				if ( strings[v].length() > 1 ) {
					buffer.append( strings[v].substring( 1 )
						.toLowerCase() );
				}
				// Every word, including the last, gets a trailing space; callers trim the result.
				buffer.append( " " );
			}
		} else {
			buffer.append( Character.toUpperCase( text.charAt( 0 ) ) );
			if ( text.length() > 1 ) {
				buffer.append( text.substring( 1 )
					.toLowerCase() );
			}
		}

		return buffer.toString();
	}

    /**
    * Operation: Format Size
    * Purpose: Converts a raw byte size value into a human-readable string with optional decimal precision.
    * Technical logic: Divides size by 1024 repeatedly, selects unit based on magnitude, optionally truncates decimals.
    * Input:
    * size – Numeric byte size.
    * decimals – Number of decimal places to show.
    * Output:
    * String like “123.45 KB”.
    * Processing:
    * Checks if size < 2 for “byte/bytes” text.
    * Divides by 1024 until the correct unit index is found.
    * Truncates to desired decimal places.
    * Appends the selected measure unit.
    */
    public static String formatSize( long size, int decimals ) {
		String value = null;
		int targetSize = 1024;
		float aux = size;
		String[] medida = new String[] { " byte", " bytes", " KB", " MB", " GB", " TB" };
		int i = 0;
		// Sizes 0 and 1 (and negatives) keep index 0, the singular " byte"; the value is still
		// printed as a float, e.g. "1.0 byte".
		if ( size < 2 ) {
			i = 0;
		} else {
			// Starting at index 1 means values under 1024 read " bytes"; each division moves up
			// one unit, e.g. 1536 becomes 1.5 and " KB". Past TB the loop ends with i at the array
			// length.
			for ( i = 1; i < medida.length; i++ ) {
				if ( aux >= targetSize ) {
					aux = (float) aux / targetSize;
				} else {
					break;
				}
			}
		}
		value = new StringBuffer().append( "" )
			.append( aux )
			.toString();
		int point = 0;

		// Truncates rather than rounds: "1.4648438" with decimals 2 becomes "1.46"; with decimals
		// 0 the point is dropped as well, giving "1".
		if ( ( point = value.indexOf( "." ) ) != -1 ) {
			int temp = point + decimals;
			// A shorter fraction is left as is and not padded, so 1.5 with decimals 2 stays "1.5".
			if ( temp < value.length() ) {
				if ( decimals != 0 ) {
					value = value.substring( 0, point + decimals + 1 );
				} else {
					value = value.substring( 0, point + decimals );
				}
			}
		}

		return value.concat( medida[i] );
	}

    /**
    * Operation: Truncate Decimals
    * Purpose: Shortens a numeric string to a specified number of decimals.
    * Technical logic: Finds the decimal point; extracts substring up to point + decimals.
    * Input:
    * value – String expected to represent a number.
    * decimals – Desired decimal count.
    * Output:
    * String truncated if necessary.
    * Processing:
    * Locates “.” character.
    * Computes new substring boundaries.
    * Applies optional slight offset if decimals > 0.
    */
    public static String truncateDecimals( String value, int decimals ) {
		// Same truncation as in formatSize: no rounding and no padding, and decimals 0 cuts off
		// the point too.
		int point = 0;

		if ( ( point = value.indexOf( "." ) ) != -1 ) {
			int temp = point + decimals;
			if ( temp < value.length() ) {

				if ( decimals != 0 ) {
					value = value.substring( 0, point + decimals + 1 );
				} else {
					value = value.substring( 0, point + decimals );
				}

			}
		}

		return value;
	}

    /**
    * Operation: Extract Value
    * Purpose: Retrieves a key-value substring from a string separated by | and :, returning the value portion.
    * Technical logic: Locates the key, skips it and the following character, and cuts at the next |.
    * Input:
    * value – The raw formatted string (e.g., "lat:123|lon:456").
    * key – Key to search for (e.g., "lat").
    * Output:
    * Found value or "" if key not found.
    * Processing:
    * Searches for the key plus the colon.
    * Cuts off substring at the following "|".
    * Returns the isolated value.
    */
    public static String extractValue( String value, String key ) {
		int pos = 0;
		String valor = "";
		// Matches the first occurrence of key that starts the text or follows a '|', so "lat"
		// does not match "plat:1".
		pos = value.indexOf( key );
		while ( pos > 0 && value.charAt( pos - 1 ) != '|' ) {
			pos = value.indexOf( key, pos + 1 );
		}
		if ( pos != -1 ) {

			// Skips exactly one character after the key, assumed to be ':'; if the key ends the
			// string this throws StringIndexOutOfBoundsException.
			valor = value.substring( pos + key.length() + 1 );
			// The last field has no trailing '|', so the value runs to the end of the string.
			if ( ( pos = valor.indexOf( "|" ) ) != -1 ) {
				valor = valor.substring( 0, pos );
			}

		}
		return valor;
	}
    
}
