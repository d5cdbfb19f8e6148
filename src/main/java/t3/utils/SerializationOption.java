package t3.utils;

/**
 * How a value is written as JSON text.
 */
public enum SerializationOption {
	/** Indented over several lines. */
	NONE,
	/** All on one line. */
	SINGLE_LINE
}
