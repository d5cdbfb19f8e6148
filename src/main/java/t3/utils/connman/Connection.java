package t3.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCommandException;
import com.mongodb.ServerAddress;

/**
 * An open connection: a legacy MongoClient built from a ConnectionInfo, with the server version
 * (from buildInfo) and the database and collection names cached. {@link #connect()} and the
 * refresh methods talk to the server and must run off the UI thread; the getters return the
 * cached state.
 */
public class Connection {

	/** Used unless the connection string sets serverSelectionTimeoutMS itself. */
	static final int DEFAULT_SERVER_SELECTION_TIMEOUT_MS = 5000;

	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Connection:background");
		t.setDaemon(true);
		return t;
	});

	private final ConnectionInfo connectionInfo;
	private final MongoClientURI clientURI;
	private final MongoClient client;

	private volatile int[] serverVersion;
	private volatile String currentServer;

	/** Sorted database names as last read, plus those added through addDatabase. */
	private final List<String> databaseNames = new ArrayList<>();
	/** Databases added in the program that may not exist on the server yet (no collection). */
	private final Set<String> addedDatabases = new LinkedHashSet<>();
	private final Map<String, List<String>> collectionNames = new ConcurrentHashMap<>();

	/**
	 * Parses the connection string and creates the client; no request is sent yet. Throws
	 * IllegalArgumentException for an invalid connection string.
	 */
	public Connection(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		MongoClientOptions.Builder defaults = MongoClientOptions.builder()
				.serverSelectionTimeout(DEFAULT_SERVER_SELECTION_TIMEOUT_MS);
		this.clientURI = new MongoClientURI(connectionInfo.getConnectionString().trim(), defaults);
		this.client = new MongoClient(clientURI);
	}

	/**
	 * Reaches the server: ping, buildInfo, the current server address and the database names.
	 * Blocks until done; throws the driver's exception when the server cannot be reached or
	 * refuses the credentials.
	 */
	@SuppressWarnings("deprecation") // getAddress() of the legacy API
	public void connect() {
		client.getDatabase("admin").runCommand(new Document("ping", 1));
		try {
			Document buildInfo = client.getDatabase("admin").runCommand(new Document("buildInfo", 1));
			serverVersion = parseVersion(buildInfo.get("version"));
		} catch (MongoCommandException e) {
			Logger.warn("buildInfo failed on {}: {}", connectionInfo.toShortString(), e.getMessage());
		}
		try {
			ServerAddress address = client.getAddress();
			currentServer = address != null ? address.getHost() + ":" + address.getPort() : null;
		} catch (RuntimeException e) {
			Logger.warn("Could not read the current server of {}: {}", connectionInfo.toShortString(), e.getMessage());
		}
		refreshDatabaseNames();
	}

	static int[] parseVersion(Object version) {
		if (!(version instanceof String)) {
			return null;
		}
		String[] parts = ((String) version).split("[^0-9]+");
		int[] result = new int[3];
		int n = 0;
		for (String part : parts) {
			if (part.isEmpty()) continue;
			if (n == 3) break;
			try {
				result[n++] = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return n == 0 ? null : result;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public MongoClient getClient() {
		return client;
	}

	/**
	 * Compares the server version read from buildInfo with major.minor.patch. When buildInfo could
	 * not be read the server is taken to be current.
	 */
	public boolean isVersionOrLater(int major, int minor, int patch) {
		int[] v = serverVersion;
		if (v == null) {
			return true;
		}
		if (v[0] != major) return v[0] > major;
		if (v[1] != minor) return v[1] > minor;
		return v[2] >= patch;
	}

	/**
	 * The address of the server this client talks to, e.g. "localhost:27017". Falls back to the
	 * hosts of the connection string.
	 */
	public String getCurrentServerShortString() {
		String s = currentServer;
		return s != null ? s : connectionInfo.toShortString();
	}

	/**
	 * Reads the database names from the server (blocking). A user who may not list databases
	 * still sees the database named in the connection string.
	 */
	public void refreshDatabaseNames() {
		List<String> names = new ArrayList<>();
		try {
			client.listDatabaseNames().into(names);
		} catch (MongoCommandException e) {
			if (clientURI.getDatabase() == null) {
				throw e;
			}
			Logger.warn("listDatabases failed on {}: {}", connectionInfo.toShortString(), e.getMessage());
		}
		synchronized (databaseNames) {
			Set<String> all = new LinkedHashSet<>(names);
			if (clientURI.getDatabase() != null) {
				all.add(clientURI.getDatabase());
			}
			all.addAll(addedDatabases);
			databaseNames.clear();
			databaseNames.addAll(all);
			Collections.sort(databaseNames);
			collectionNames.keySet().retainAll(all);
		}
	}

	/**
	 * The database names as last read, sorted.
	 */
	public List<String> getDatabaseNames() {
		synchronized (databaseNames) {
			return new ArrayList<>(databaseNames);
		}
	}

	/**
	 * Lists a database the program created but the server will only report once it holds a
	 * collection.
	 */
	public void addDatabase(String name) {
		synchronized (databaseNames) {
			addedDatabases.add(name);
			if (!databaseNames.contains(name)) {
				databaseNames.add(name);
				Collections.sort(databaseNames);
			}
		}
	}

	public void removeDatabase(String name) {
		synchronized (databaseNames) {
			addedDatabases.remove(name);
			databaseNames.remove(name);
			collectionNames.remove(name);
		}
	}

	/**
	 * Reads the collection names of a database in the background. The callback is called on that
	 * background thread with null on success or an error message; getCollectionNames(db, false)
	 * then returns the new names.
	 */
	public void refreshCollectionNames(String database, Function<String, ?> callback) {
		BACKGROUND.execute(() -> {
			String errMsg = null;
			try {
				loadCollectionNames(database);
			} catch (RuntimeException e) {
				Logger.error(e, "Could not read the collection names of " + database);
				errMsg = describe(e);
			}
			if (callback != null) {
				callback.apply(errMsg);
			}
		});
	}

	/**
	 * The collection names of a database, sorted. With refresh false the names last read are
	 * returned (they are read now if there are none); with refresh true they are read from the
	 * server now. On a failure an empty list is returned and the error is logged.
	 */
	public List<String> getCollectionNames(String database, boolean refresh) {
		List<String> names = getCollectionNames(database, refresh, null);
		return names != null ? names : new ArrayList<>();
	}

	/**
	 * As getCollectionNames(database, refresh), but a failure returns null and passes the error
	 * message to onError (if not null).
	 */
	public List<String> getCollectionNames(String database, boolean refresh, Function<String, ?> onError) {
		if (!refresh) {
			List<String> cached = collectionNames.get(database);
			if (cached != null) {
				return new ArrayList<>(cached);
			}
		}
		try {
			return loadCollectionNames(database);
		} catch (RuntimeException e) {
			Logger.error(e, "Could not read the collection names of " + database);
			if (onError != null) {
				onError.apply(describe(e));
			}
			return null;
		}
	}

	private List<String> loadCollectionNames(String database) {
		List<String> names = new ArrayList<>();
		client.getDatabase(database).listCollectionNames().into(names);
		Collections.sort(names);
		collectionNames.put(database, Collections.unmodifiableList(names));
		return new ArrayList<>(names);
	}

	static String describe(Throwable e) {
		String msg = e.getMessage();
		return (msg == null || msg.trim().isEmpty()) ? e.toString() : msg;
	}

	public void close() {
		try {
			client.close();
		} catch (RuntimeException e) {
			Logger.warn("Closing {} failed: {}", connectionInfo.toShortString(), e.getMessage());
		}
	}

	@Override
	public String toString() {
		return connectionInfo.toString();
	}
}
