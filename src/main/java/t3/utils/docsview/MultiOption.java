package t3.utils.docsview;

/**
 * Which documents a new value is added to.
 */
public enum MultiOption {
	/** Only the document holding the selected field. */
	THIS_DOCUMENT,
	/** Every document shown in the view. */
	ALL_DOCUMENTS_IN_VIEW
}
