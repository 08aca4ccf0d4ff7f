/*
 * Pins the text rules every request and answer relies on: splitting that keeps empty pieces and
 * handles separators longer than one character, first-match field extraction, and two URL encoders
 * with different escape sets and hex case.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text rules every server answer and request rests on (PROTOCOL.md 1.3, 1.6). */
public class ProtocolRulesTest {

	@Test
	public void splitKeepsEmptyPieces() {
		assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.split("a||b|", "|"));
		// With a two-character separator, the single "~" inside "x~y" stays as it is.
		assertArrayEquals(new String[] {"OK", "x~y"}, TextUtil.split("OK~~x~y", "~~"));
		assertArrayEquals(new String[0], TextUtil.split(null, "|"));
	}

	@Test
	public void extractFieldTakesFirstOccurrenceAndSkipsOneCharacter() {
		assertEquals("x", TextUtil.extractField("id=5|name=x|name=y", "name"));
		// The character after the key is skipped whatever it is, so ':' works as well as '='.
		assertEquals("5", TextUtil.extractField("id:5", "id"));
		assertEquals("", TextUtil.extractField("id=5", "name"));
	}

	@Test
	public void encodeEscapesOnlyItsOwnSet() {
		assertEquals("a%20b%7Cc%7B%7D%25%2B%23", UrlEncoder.encode("a b|c{}%+#"));
		assertEquals("k=v&x=/p?q@h:1~,", UrlEncoder.encode("k=v&x=/p?q@h:1~,"));
	}

	@Test
	public void encodeFormNormalizesSeparatorsAndEscapesLowercase() throws Exception {
		// Trimmed first; "|" and "~" become spaces, spaces encode as "+", and hex escapes are
		// lowercase.
		assertEquals("a+b+c%26%3d", UrlEncoder.encodeForm(" a|b~c&= "));
		assertEquals("%c3%a9-_.*", UrlEncoder.encodeForm("\u00e9-_.*"));
	}
}
