package t3.utils.userrolemanagement.containers;

/**
 * The resource of a privilege, in one of three forms: a database and collection (an empty string
 * stands for "all"), the cluster, or anyResource. Instances are immutable.
 */
public class Resource {

	private final String database;

	private final String collection;

	private final boolean cluster;

	private final boolean anyResource;

	private Resource(String database, String collection, boolean cluster, boolean anyResource) {
		this.database = database == null ? "" : database;
		this.collection = collection == null ? "" : collection;
		this.cluster = cluster;
		this.anyResource = anyResource;
	}

	public static Resource CreateResource(String database, String collection) {
		return new Resource(database, collection, false, false);
	}

	public static Resource CreateClusterResource() {
		return new Resource("", "", true, false);
	}

	public static Resource CreateAnyResourceResource() {
		return new Resource("", "", false, true);
	}

	public boolean isAnyResource() {
		return anyResource;
	}

	public boolean isCluster() {
		return cluster;
	}

	/**
	 * Never null; empty for all databases and for the cluster and anyResource forms.
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * Never null; empty for all collections and for the cluster and anyResource forms.
	 */
	public String getCollection() {
		return collection;
	}
}
