package t3.utils.connman;

import java.util.Objects;
import java.util.UUID;

import com.mongodb.MongoClientURI;

/**
 * A connection as the user defines it: an id, a name and a MongoDB connection string
 * (mongodb://host:port/...). The string is parsed by the driver's MongoClientURI when the
 * connection is opened. Two infos are equal when id, name and connection string are equal.
 */
public final class ConnectionInfo {

	private static final String SCHEME = "mongodb://";
	private static final String SCHEME_SRV = "mongodb+srv://";

	private final UUID id;
	private final String name;
	private final String connectionString;

	public ConnectionInfo(UUID id, String name, String connectionString) {
		this.id = id;
		this.name = Objects.requireNonNull(name, "name");
		this.connectionString = Objects.requireNonNull(connectionString, "connectionString");
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * Returns null when the string can be used, otherwise a message saying why not. A
	 * mongodb+srv:// string is only checked for its form here, because the driver resolves its host
	 * through DNS while parsing it.
	 */
	public static String validateConnectionString(String connectionString) {
		String cs = connectionString == null ? "" : connectionString.trim();
		if (cs.isEmpty()) {
			return "Enter a connection string, e.g. mongodb://localhost:27017";
		}
		if (cs.startsWith(SCHEME_SRV)) {
			return cs.length() > SCHEME_SRV.length() ? null : "The connection string names no host.";
		}
		if (!cs.startsWith(SCHEME)) {
			return "A connection string starts with mongodb:// or mongodb+srv://";
		}
		try {
			new MongoClientURI(cs);
			return null;
		} catch (RuntimeException e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/**
	 * The host list of the connection string, e.g. "localhost:27017" or "a:27017,b:27017". Worked
	 * out from the text alone, so it never blocks.
	 */
	public String toShortString() {
		return hostsOf(connectionString);
	}

	/**
	 * The host list of a connection string, as toShortString() gives it; the string itself when it
	 * names no host.
	 */
	public static String hostsOf(String connectionString) {
		String s = connectionString.trim();
		if (s.startsWith(SCHEME_SRV)) {
			s = s.substring(SCHEME_SRV.length());
		} else if (s.startsWith(SCHEME)) {
			s = s.substring(SCHEME.length());
		}
		int end = s.length();
		int slash = s.indexOf('/');
		if (slash >= 0) end = slash;
		int query = s.indexOf('?');
		if (query >= 0 && query < end) end = query;
		s = s.substring(0, end);
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			s = s.substring(at + 1);
		}
		return s.isEmpty() ? connectionString : s;
	}

	/**
	 * For log output: id, name and the connection string with any password masked.
	 */
	public String toDumpString() {
		return "ConnectionInfo[id=" + id + ", name=" + name + ", uri=" + maskPassword(connectionString) + "]";
	}

	static String maskPassword(String cs) {
		return cs.replaceFirst("^(mongodb(\\+srv)?://[^:/@]*):[^@/]*@", "$1:****@");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ConnectionInfo)) return false;
		ConnectionInfo other = (ConnectionInfo) obj;
		return Objects.equals(id, other.id) && name.equals(other.name)
				&& connectionString.equals(other.connectionString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, connectionString);
	}

	/**
	 * The label shown in the tree and in the recent list: the name, followed by the hosts when the
	 * name is not the host list itself. Example: "local (127.0.0.1:27017)".
	 */
	@Override
	public String toString() {
		String hosts = toShortString();
		return name.equals(hosts) ? name : name + " (" + hosts + ")";
	}
}
