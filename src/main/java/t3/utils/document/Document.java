package t3.utils.document;

/**
 * A document: the root object of a field tree. Its id field is "_id" unless set otherwise (the
 * task monitor uses "opid").
 */
public class Document extends ObjectField {
	protected String idFieldName = "_id";

	public Document() {
		this("");
	}

	public Document(String name) {
		super(name, FieldType.OBJECT);
	}

	/**
	 * The given name, or, when it is empty, the text of the id value.
	 */
	@Override
	public String getName() {
		if (name != null && !name.isEmpty())
			return name;
		Object id = getFieldValue(idFieldName);
		return id == null ? "" : id.toString();
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	/**
	 * The id field, or null when the document has none.
	 */
	public Field getIdField() {
		return getField(idFieldName);
	}
}
