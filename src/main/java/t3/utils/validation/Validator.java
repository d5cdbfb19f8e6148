package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

/**
 * Checks number fields.
 */
public class Validator {

	private Validator() {
	}

	/**
	 * The field's value as a non-negative int. Text that is no such number is replaced by the
	 * fallback, which is returned.
	 */
	public static int checkIntegerInput(Text text, int fallback) {
		return checkIntegerInput(text, fallback, Integer.MAX_VALUE);
	}

	/**
	 * As above, and a value above max is replaced by max.
	 */
	public static int checkIntegerInput(Text text, int fallback, int max) {
		int value;
		try {
			value = Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException e) {
			value = -1;
		}
		int result = value < 0 ? fallback : Math.min(value, max);
		if (result != value) {
			text.setText(String.valueOf(result));
		}
		return result;
	}
}
