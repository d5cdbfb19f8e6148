package t3.utils.json;

/**
 * Invalid JSON text. Row and column are 1-based; the position is the 1-based offset of the
 * character at which the error was found, so used as a caret offset it puts the caret just after
 * that character.
 */
public class JsonParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errRow;
	private final int errCol;
	private final int errPos;

	public JsonParseException(String message, int errRow, int errCol, int errPos) {
		super(message);
		this.errRow = errRow;
		this.errCol = errCol;
		this.errPos = errPos;
	}

	/**
	 * Locates the 1-based position pos in text.
	 */
	public static JsonParseException at(String message, String text, int pos) {
		int row = 1, col = 1;
		int end = Math.min(Math.max(pos - 1, 0), text.length());
		for (int i = 0; i < end; i++) {
			if (text.charAt(i) == '\n') {
				row++;
				col = 1;
			} else
				col++;
		}
		return new JsonParseException(message, row, col, pos);
	}

	public int getErrRow() {
		return errRow;
	}

	public int getErrCol() {
		return errCol;
	}

	public int getErrPos() {
		return errPos;
	}
}
