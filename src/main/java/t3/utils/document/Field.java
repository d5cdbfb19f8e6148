package t3.utils.document;

/**
 * One named value of a document. Fields are compared by identity; the views and the index editor
 * rely on that.
 */
public class Field {
	protected String name;
	protected FieldType type;
	protected Object value;
	protected ObjectField parent;

	public Field(String name, FieldType type) {
		this(name, type, null);
	}

	public Field(String name, FieldType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The object, array or document holding this field, or null for a detached field.
	 */
	public ObjectField getParent() {
		return parent;
	}

	void setParent(ObjectField parent) {
		this.parent = parent;
	}

	/**
	 * Dotted path from the document root, e.g. "address.lines.0". The root document itself has the
	 * empty path; a detached field has its own name.
	 */
	public String getPathName() {
		if (this instanceof Document && getDocRoot() == this)
			return "";
		StringBuilder path = new StringBuilder(name == null ? "" : name);
		for (ObjectField p = parent; p != null && !(p instanceof Document && p.getDocRoot() == p); p = p.parent) {
			path.insert(0, '.').insert(0, p.name == null ? "" : p.name);
		}
		return path.toString();
	}

	/**
	 * The topmost document above (or being) this field, or null when the field belongs to no
	 * document.
	 */
	public Document getDocRoot() {
		Document root = null;
		for (Field f = this; f != null; f = f.parent) {
			if (f instanceof Document)
				root = (Document) f;
		}
		return root;
	}

	@Override
	public String toString() {
		return getPathName();
	}
}
