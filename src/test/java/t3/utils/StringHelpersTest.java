/*
 * Checks the small text helpers of StringHelpers: plural labels, line-end handling and line
 * counts, shortening a label in the middle, and parsing numbers.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringHelpersTest {

	@Test
	void pluralisesEveryCountButOne() {
		// Zero takes the plural; one keeps the singular.
		assertEquals("Collections", StringHelpers.pluralise("Collection", 0));
		assertEquals("Collection", StringHelpers.pluralise("Collection", 1));
		assertEquals("results", StringHelpers.pluralise("result", 2));
		// A copied database passes 100 only to get the plural label.
		assertEquals("Collections", StringHelpers.pluralise("Collection", 100));
	}

	@Test
	void handlesLineEnds() {
		// The IntelliShell comments lines by these rules: "a\nb\n" becomes "//a\n//b\n".
		assertTrue(StringHelpers.endsWithNewLine("a\nb\n"));
		assertFalse(StringHelpers.endsWithNewLine("a"));
		assertEquals("a\nb", StringHelpers.trimNewLineAtEnd("a\nb\n"));
		assertEquals("a", StringHelpers.trimNewLineAtEnd("a"));
		// Only \r\n pairs become \n; the lone \r before c stays.
		assertEquals("a\nb\n\rc", StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds("a\r\nb\r\n\rc"));
		// Empty text has no lines, a trailing newline starts no new line, and a last line without
		// a newline still counts.
		assertEquals(0, StringHelpers.countLines(""));
		assertEquals(1, StringHelpers.countLines("a\n"));
		assertEquals(2, StringHelpers.countLines("a\nb"));
	}

	@Test
	void redactsInTheMiddleToTheMaximumLength() {
		String host = "mongodb.example.org:27017 (replica set rs0)";
		// The result is exactly 22 characters including the three dots, keeping the start and the
		// end of the host around them.
		String label = StringHelpers.redactMiddle(host, 22);
		assertEquals(22, label.length());
		assertTrue(label.startsWith("mongodb.e") && label.contains("...") && label.endsWith("rs0)"));
		// Text already within the limit comes back unchanged.
		assertEquals("short", StringHelpers.redactMiddle("short", 22));
	}

	@Test
	void parsesNumbersAndRejectsText() {
		// Surrounding spaces are accepted; whole and decimal values both parse.
		assertEquals(50, StringHelpers.parseNumber(" 50 ").intValue());
		assertEquals(2.5, StringHelpers.parseNumber("2.5").doubleValue());
		// Words are refused with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> StringHelpers.parseNumber("fifty"));
	}
}
