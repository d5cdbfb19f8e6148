package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import t3.utils.connman.Connection;

/**
 * A collection of a database. Three kinds share this class:
 * <ul>
 * <li>a plain collection, whose children in the tree are its indexes (read on first expansion);</li>
 * <li>a GridFS bucket node, shown for a pair &lt;bucket&gt;.files / &lt;bucket&gt;.chunks, whose children are
 * those two collections. Its name is that of the .files collection, and getBucketName() gives the
 * bucket;</li>
 * <li>a placeholder, shown while the collections are read or when reading failed. It has no
 * collection to open.</li>
 * </ul>
 */
public class CollectionNode {

	static final String SYSTEM_INDEXES = "system.indexes";

	private String name;
	private final DatabaseNode parent;
	private final boolean placeholder;
	private final String bucketName;
	private List<CollectionNode> bucketCollections = new ArrayList<>();

	private final List<IndexNode> indexes = new ArrayList<>();
	private boolean indexesLoaded = false;
	private boolean loading = false;
	private IndexNode indexPlaceholder;

	/**
	 * The node attaches itself to its parent database node.
	 */
	public CollectionNode(String name, DatabaseNode parent) {
		this(name, parent, false, null);
		if (parent != null) {
			parent.addCollection(this);
		}
	}

	private CollectionNode(String name, DatabaseNode parent, boolean placeholder, String bucketName) {
		this.name = name;
		this.parent = parent;
		this.placeholder = placeholder;
		this.bucketName = bucketName;
	}

	static CollectionNode createPlaceholder(DatabaseNode parent, String text) {
		return new CollectionNode(text, parent, true, null);
	}

	static CollectionNode createBucket(DatabaseNode parent, String bucketName) {
		return new CollectionNode(bucketName + ".files", parent, false, bucketName);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (parent != null && !isGridFsBucket()) {
			parent.sortCollections();
		}
	}

	public DatabaseNode getParent() {
		return parent;
	}

	public String getDatabaseName() {
		return parent != null ? parent.getName() : null;
	}

	public Connection getConnection() {
		return parent != null ? parent.getConnection() : null;
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	public boolean isGridFsBucket() {
		return bucketName != null;
	}

	/**
	 * The bucket's name (e.g. "fs" for fs.files and fs.chunks); null for other nodes.
	 */
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * The collection of pre-3.0 servers that holds the index definitions; no index can be added to
	 * it.
	 */
	public boolean isSystemIndexes() {
		return !placeholder && SYSTEM_INDEXES.equals(name);
	}

	public List<IndexNode> getIndexes() {
		return new ArrayList<>(indexes);
	}

	public void removeIndex(IndexNode indexNode) {
		indexes.remove(indexNode);
	}

	/**
	 * The text shown in the tree: the bucket name for a bucket, otherwise the name.
	 */
	String getLabel() {
		return isGridFsBucket() ? bucketName : name;
	}

	public List<CollectionNode> getBucketCollections() {
		return new ArrayList<>(bucketCollections);
	}

	void setBucketCollections(CollectionNode files, CollectionNode chunks) {
		bucketCollections = Arrays.asList(files, chunks);
	}

	/**
	 * Rebuilds the index nodes from the given names. Nodes of names still present are kept.
	 */
	void setIndexNames(List<String> names) {
		indexes.removeIf(index -> !names.contains(index.getName()));
		for (int i = 0; i < names.size(); i++) {
			String indexName = names.get(i);
			IndexNode node = null;
			for (IndexNode index : indexes) {
				if (index.getName().equals(indexName)) {
					node = index;
				}
			}
			if (node == null) {
				node = new IndexNode(indexName, this);
			} else {
				indexes.remove(node);
			}
			indexes.add(Math.min(i, indexes.size()), node);
		}
		indexesLoaded = true;
		indexPlaceholder = null;
	}

	boolean isIndexesLoaded() {
		return indexesLoaded;
	}

	boolean isLoading() {
		return loading;
	}

	void setLoading(boolean loading) {
		this.loading = loading;
		if (loading && !indexesLoaded) {
			indexPlaceholder = IndexNode.createPlaceholder(this, DatabaseNode.LOADING);
		}
	}

	void setLoadError(String errMsg) {
		indexPlaceholder = IndexNode.createPlaceholder(this, "Error: " + DatabaseNode.firstLine(errMsg));
	}

	/**
	 * For a plain collection: a placeholder until the indexes have been read, then the indexes.
	 */
	List<Object> getIndexChildren() {
		List<Object> children = new ArrayList<>(indexes);
		if (!indexesLoaded && indexPlaceholder == null) {
			indexPlaceholder = IndexNode.createPlaceholder(this, DatabaseNode.LOADING);
		}
		if (indexPlaceholder != null) {
			children.add(indexPlaceholder);
		}
		return children;
	}

	boolean hasIndexChildren() {
		return !indexesLoaded || !indexes.isEmpty() || indexPlaceholder != null;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
