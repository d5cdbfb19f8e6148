package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.connman.Connection;

/**
 * A database of a connection. Its collections are read when the node is first expanded; until
 * then, and while they are read, the tree shows a placeholder child. In the tree a GridFS bucket
 * (collections &lt;bucket&gt;.files and &lt;bucket&gt;.chunks) is shown as one bucket node holding the
 * two collections.
 */
public class DatabaseNode {

	static final String LOADING = "Loading...";

	private final String name;
	private final ConnectionNode parent;
	/** The database's collections, sorted by name; bucket nodes are not in this list. */
	private final List<CollectionNode> collections = new ArrayList<>();
	/** Bucket nodes by bucket name, kept across refreshes so the tree keeps their state. */
	private final Map<String, CollectionNode> buckets = new LinkedHashMap<>();

	private boolean collectionsLoaded = false;
	private boolean loading = false;
	private CollectionNode placeholder;

	/**
	 * The node attaches itself to its parent connection node.
	 */
	public DatabaseNode(String name, ConnectionNode parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null) {
			parent.addDatabase(this);
		}
	}

	public String getName() {
		return name;
	}

	public ConnectionNode getParent() {
		return parent;
	}

	public Connection getConnection() {
		return parent != null ? parent.getConnection() : null;
	}

	/**
	 * The database's collections (GridFS .files and .chunks collections included), sorted by name.
	 */
	public List<CollectionNode> getCollections() {
		return new ArrayList<>(collections);
	}

	/**
	 * Rebuilds the collection nodes from the names the connection read last. Nodes of names still
	 * present are kept, so their indexes and expanded state survive.
	 */
	public void populateCollections() {
		Connection connection = getConnection();
		if (connection == null) {
			return;
		}
		List<String> names = connection.getCollectionNames(name, false);
		collections.removeIf(c -> !names.contains(c.getName()));
		for (String collName : names) {
			if (findCollection(collName) == null) {
				new CollectionNode(collName, this);
			}
		}
		collectionsLoaded = true;
		placeholder = null;
	}

	CollectionNode findCollection(String collName) {
		for (CollectionNode c : collections) {
			if (c.getName().equals(collName)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Called by the CollectionNode constructor. A second node of an existing name is not listed.
	 */
	void addCollection(CollectionNode collectionNode) {
		if (findCollection(collectionNode.getName()) != null) {
			return;
		}
		collections.add(collectionNode);
		sortCollections();
	}

	void sortCollections() {
		Collections.sort(collections, Comparator.comparing(CollectionNode::getName));
	}

	/**
	 * Removes a collection node; for a bucket node both of its collections are removed.
	 */
	public void removeCollection(CollectionNode collectionNode) {
		if (collectionNode.isGridFsBucket()) {
			collections.removeAll(collectionNode.getBucketCollections());
			buckets.remove(collectionNode.getBucketName());
		} else {
			collections.remove(collectionNode);
		}
	}

	/**
	 * The children shown in the tree: a placeholder until the collections have been read,
	 * otherwise the bucket nodes and the other collections, sorted by their shown names.
	 */
	List<Object> getTreeChildren() {
		List<Object> children = new ArrayList<>();
		if (!collectionsLoaded) {
			children.add(getPlaceholder());
			return children;
		}
		Map<String, CollectionNode> found = new LinkedHashMap<>();
		List<CollectionNode> members = new ArrayList<>();
		for (CollectionNode c : collections) {
			String collName = c.getName();
			if (collName.endsWith(".files")) {
				String bucket = collName.substring(0, collName.length() - ".files".length());
				CollectionNode chunks = findCollection(bucket + ".chunks");
				if (!bucket.isEmpty() && chunks != null) {
					CollectionNode bucketNode = buckets.get(bucket);
					if (bucketNode == null) {
						bucketNode = CollectionNode.createBucket(this, bucket);
					}
					bucketNode.setBucketCollections(c, chunks);
					found.put(bucket, bucketNode);
					members.add(c);
					members.add(chunks);
				}
			}
		}
		buckets.clear();
		buckets.putAll(found);
		List<CollectionNode> shown = new ArrayList<>(buckets.values());
		for (CollectionNode c : collections) {
			if (!members.contains(c)) {
				shown.add(c);
			}
		}
		Collections.sort(shown, Comparator.comparing(CollectionNode::getLabel));
		children.addAll(shown);
		if (placeholder != null) {
			children.add(placeholder);
		}
		return children;
	}

	boolean hasTreeChildren() {
		return !collectionsLoaded || !collections.isEmpty() || placeholder != null;
	}

	boolean isCollectionsLoaded() {
		return collectionsLoaded;
	}

	boolean isLoading() {
		return loading;
	}

	void setLoading(boolean loading) {
		this.loading = loading;
		if (loading && !collectionsLoaded) {
			placeholder = CollectionNode.createPlaceholder(this, LOADING);
		}
	}

	/**
	 * Reading the collections failed: the placeholder shows the message, and a refresh tries again.
	 */
	void setLoadError(String errMsg) {
		placeholder = CollectionNode.createPlaceholder(this, "Error: " + firstLine(errMsg));
	}

	private CollectionNode getPlaceholder() {
		if (placeholder == null) {
			placeholder = CollectionNode.createPlaceholder(this, LOADING);
		}
		return placeholder;
	}

	static String firstLine(String s) {
		if (s == null) return "";
		int nl = s.indexOf('\n');
		return nl >= 0 ? s.substring(0, nl) : s;
	}

	@Override
	public String toString() {
		return name;
	}
}
