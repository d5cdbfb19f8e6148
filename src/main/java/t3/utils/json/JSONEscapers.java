package t3.utils.json;

import com.google.common.escape.CharEscaper;
import com.google.common.escape.Escaper;

/**
 * Escapers for text put into JavaScript source.
 */
public class JSONEscapers {

	private JSONEscapers() {
	}

	/**
	 * Escapes text for the inside of a single-quoted JavaScript string literal: quotes and backslashes
	 * get a backslash, line breaks and other control characters become escape sequences, so
	 * {@code it's "a\b"} gives {@code it\'s \"a\\b\"}.
	 */
	public static final Escaper STRING_ESCAPER_JS_STRING = new CharEscaper() {
		@Override
		protected char[] escape(char c) {
			switch (c) {
			case '\'':
			case '"':
			case '\\':
				return new char[] { '\\', c };
			case '\b':
				return new char[] { '\\', 'b' };
			case '\f':
				return new char[] { '\\', 'f' };
			default:
				return escapeControl(c);
			}
		}
	};

	/**
	 * Makes text fit on one line for display, e.g. in a table cell: line breaks, tabs and other
	 * control characters are shown as escape sequences such as "\n" and "\t"; everything else is left
	 * as it is.
	 */
	public static final Escaper STRING_ESCAPER_DISPLAY = new CharEscaper() {
		@Override
		protected char[] escape(char c) {
			return escapeControl(c);
		}
	};

	/** Line breaks, tabs, other control characters and the two characters that end a line in JavaScript. */
	private static char[] escapeControl(char c) {
		switch (c) {
		case '\n':
			return new char[] { '\\', 'n' };
		case '\r':
			return new char[] { '\\', 'r' };
		case '\t':
			return new char[] { '\\', 't' };
		default:
			break;
		}
		if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
			return String.format("\\u%04x", (int) c).toCharArray();
		}
		return null;
	}
}
