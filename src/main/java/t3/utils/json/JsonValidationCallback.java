package t3.utils.json;

/**
 * Checks the text of a JSON editor dialog.
 */
@FunctionalInterface
public interface JsonValidationCallback {
	/**
	 * Returns whether the text is acceptable; invalid JSON throws with the error's position.
	 */
	boolean validateJson(String json) throws JsonParseException;
}
