package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding other fields: an embedded object, or an array whose field names are the element
 * indexes.
 */
public class ObjectField extends Field {
	/** Always an ArrayList, handed out live by getFields (the index editor reorders it in place). */
	protected final ArrayList<Field> fields = new ArrayList<>();

	public ObjectField(String name) {
		this(name, FieldType.OBJECT);
	}

	public ObjectField(String name, FieldType type) {
		super(name, type);
	}

	/**
	 * The live list of child fields, in order.
	 */
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * Appends the field. In an object a field of the same name is replaced in place, since a key
	 * occurs only once.
	 */
	public void addField(Field field) {
		field.setParent(this);
		if (type != FieldType.ARRAY && field.getName() != null) {
			for (int i = 0; i < fields.size(); i++) {
				if (field.getName().equals(fields.get(i).getName())) {
					fields.get(i).setParent(null);
					fields.set(i, field);
					return;
				}
			}
		}
		fields.add(field);
	}

	public boolean hasField(String name) {
		return getField(name) != null;
	}

	/**
	 * The direct child of that name, or null.
	 */
	public Field getField(String name) {
		for (Field field : fields) {
			if (name != null && name.equals(field.getName()))
				return field;
		}
		return null;
	}

	/**
	 * The value of the direct child of that name, or null when there is none.
	 */
	public Object getFieldValue(String name) {
		Field field = getField(name);
		return field == null ? null : field.getValue();
	}

	/**
	 * Removes that instance; null or a field of another parent is ignored.
	 */
	public void removeField(Field field) {
		if (field == null)
			return;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i) == field) {
				fields.remove(i);
				field.setParent(null);
				return;
			}
		}
	}

	public void removeField(String name) {
		removeField(getField(name));
	}

}
