package t3.utils.document;

/**
 * Type of a field value. Most constants stand for a BSON type; ALL_TEXT_FIELDS is a pseudo type of
 * the index editor's "all text fields" entry ($**).
 */
public enum FieldType {
	OBJECT("Object"),
	ARRAY("Array"),
	STRING("String"),
	/** A double. */
	NUMBER("Double"),
	NUMBER_INT("Int32"),
	NUMBER_LONG("Int64"),
	NUMBER_DECIMAL("Decimal128"),
	BOOLEAN("Boolean"),
	DATE("Date"),
	OBJECT_ID("ObjectId"),
	NULL("Null"),
	REGEX("Regular Expression"),
	BINARY("Binary"),
	TIMESTAMP("Timestamp"),
	CODE("JavaScript"),
	SYMBOL("Symbol"),
	MIN_KEY("MinKey"),
	MAX_KEY("MaxKey"),
	DBREF("DBRef"),
	UNDEFINED("Undefined"),
	UNKNOWN("Unknown"),
	ALL_TEXT_FIELDS("All text fields");

	private final String displayName;

	private FieldType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The name the views show in their type column.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
