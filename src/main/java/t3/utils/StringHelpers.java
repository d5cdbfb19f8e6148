package t3.utils;

/**
 * Small text helpers.
 */
public class StringHelpers {

	private static final String ELLIPSIS = "...";

	private StringHelpers() {
	}

	/**
	 * The word alone for a count of one, otherwise with an "s": ("Collection", 1) gives
	 * "Collection"; 0, 2 or 100 give "Collections".
	 */
	public static String pluralise(String word, int count) {
		return count == 1 ? word : word + "s";
	}

	/**
	 * Lines of the text: "" and null give 0, "a" gives 1, "a\nb" gives 2. A newline at the end
	 * closes the last line rather than starting another, so "a\n" gives 1.
	 */
	public static int countLines(String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		return endsWithNewLine(text) ? lines - 1 : lines;
	}

	/**
	 * Leading whitespace removed: "  a b " gives "a b ".
	 */
	public static String trimLeft(String text) {
		return text.stripLeading();
	}

	public static boolean endsWithNewLine(String text) {
		return text != null && text.endsWith("\n");
	}

	/**
	 * One newline at the end removed, with the carriage return before it: "a\nb\n" gives "a\nb",
	 * "a\r\n" gives "a", "a" stays "a".
	 */
	public static String trimNewLineAtEnd(String text) {
		if (!endsWithNewLine(text)) {
			return text;
		}
		int end = text.length() - 1;
		if (end > 0 && text.charAt(end - 1) == '\r') {
			end--;
		}
		return text.substring(0, end);
	}

	/**
	 * CRLF pairs become LF; a lone CR is kept.
	 */
	public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String text) {
		return text.replace("\r\n", "\n");
	}

	/**
	 * Text longer than maxLength is shortened in the middle to maxLength characters, "..."
	 * included: ("abcdefghij", 7) gives "ab...ij". Shorter text and null are returned unchanged.
	 */
	public static String redactMiddle(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		if (maxLength <= ELLIPSIS.length()) {
			return text.substring(0, Math.max(maxLength, 0));
		}
		int kept = maxLength - ELLIPSIS.length();
		int head = (kept + 1) / 2;
		return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (kept - head));
	}

	/**
	 * Parses an integer ("50" gives a Long) or a decimal number ("2.5" gives a Double), ignoring
	 * surrounding whitespace. Throws NumberFormatException for anything else, null included.
	 */
	public static Number parseNumber(String text) {
		if (text == null) {
			throw new NumberFormatException("null");
		}
		String trimmed = text.trim();
		try {
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			return Double.parseDouble(trimmed);
		}
	}
}
