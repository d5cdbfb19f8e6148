package t3.utils.connectiontreemodel;

/**
 * An index of a collection, or a placeholder shown while the indexes are read or when reading
 * them failed.
 */
public class IndexNode {

	static final String ID_INDEX_NAME = "_id_";

	private final String name;
	private final CollectionNode parent;
	private final boolean placeholder;

	IndexNode(String name, CollectionNode parent) {
		this(name, parent, false);
	}

	private IndexNode(String name, CollectionNode parent, boolean placeholder) {
		this.name = name;
		this.parent = parent;
		this.placeholder = placeholder;
	}

	static IndexNode createPlaceholder(CollectionNode parent, String text) {
		return new IndexNode(text, parent, true);
	}

	public String getName() {
		return name;
	}

	public CollectionNode getParent() {
		return parent;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * The index MongoDB creates on _id; it can be neither modified nor dropped.
	 */
	public boolean isIdIndex() {
		return !placeholder && ID_INDEX_NAME.equals(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
