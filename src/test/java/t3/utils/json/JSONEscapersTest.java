/*
 * Checks that the JS string escaper backslash-escapes both quote kinds, the backslash and a
 * newline, and writes the Unicode line separator as a hex escape.
 */
package t3.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JSONEscapersTest {

	@Test
	void escapesQuotesBackslashesAndLineBreaksForASingleQuotedLiteral() {
		assertEquals("it\\'s \\\"a\\\\b\\\"\\n\\u2028", JSONEscapers.STRING_ESCAPER_JS_STRING.escape("it's \"a\\b\"\n\u2028"));
	}
}
