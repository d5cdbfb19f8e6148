package t3.utils.export;

/**
 * What an import or copy does with a document whose _id already exists in the target collection.
 * Documents whose _id is not taken yet are always inserted as they are.
 */
public enum DocumentInsertionMode {
	/** Inserts the document under a newly generated _id. */
	INSERT_WITH_NEW_ID("Insert it with a new _id"),
	/** Replaces the existing document with the same _id. */
	OVERWRITE("Overwrite the existing document"),
	/** Leaves the existing document and drops the new one. */
	SKIP("Skip it");

	private final String label;

	private DocumentInsertionMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
