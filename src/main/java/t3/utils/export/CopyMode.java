package t3.utils.export;

/**
 * How a collection copy treats a target collection of the same name.
 */
public enum CopyMode {
	/** Copies the documents into the existing collection. */
	APPEND,
	/** Copies into a new collection under another name. */
	CREATE_NEW_TARGET
}
