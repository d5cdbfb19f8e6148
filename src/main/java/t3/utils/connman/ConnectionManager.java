package t3.utils.connman;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

/**
 * Saved connection infos, open connections and the recent connections list. Saved and recent
 * connections are kept in connections.properties in the folder .datatool under user.home, next
 * to the settings file. Saved infos and the recent list are used on the UI thread; open
 * connections may be added and removed from any thread.
 */
public class ConnectionManager {

	static final int MAX_RECENT_CONNECTIONS = 10;
	static final String FOLDER = ".datatool";
	static final String FILE_NAME = "connections.properties";

	private final File file;
	private final List<ConnectionInfo> connectionInfos = new ArrayList<>();
	private final List<RecentConnection> recentConnections = new ArrayList<>();
	private final List<Connection> openConnections = new CopyOnWriteArrayList<>();

	public ConnectionManager() {
		this.file = new File(new File(System.getProperty("user.home"), FOLDER), FILE_NAME);
		load();
	}

	// ---- saved connections

	public List<ConnectionInfo> getConnectionInfos() {
		return new ArrayList<>(connectionInfos);
	}

	/**
	 * The saved connection with this id, or null.
	 */
	public ConnectionInfo getConnectionInfo(UUID id) {
		for (ConnectionInfo info : connectionInfos) {
			if (info.getId().equals(id)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Adds the info, or replaces the saved one with the same id, and saves. A recent entry of the
	 * same id takes the new name and connection string.
	 */
	public void saveConnectionInfo(ConnectionInfo info) {
		boolean replaced = false;
		for (int i = 0; i < connectionInfos.size(); i++) {
			if (connectionInfos.get(i).getId().equals(info.getId())) {
				connectionInfos.set(i, info);
				replaced = true;
			}
		}
		if (!replaced) {
			connectionInfos.add(info);
		}
		for (int i = 0; i < recentConnections.size(); i++) {
			if (recentConnections.get(i).connectionId.equals(info.getId())) {
				recentConnections.set(i, new RecentConnection(info));
			}
		}
		save();
	}

	/**
	 * Removes the saved connection and its recent entry, and saves.
	 */
	public void deleteConnectionInfo(UUID id) {
		connectionInfos.removeIf(info -> info.getId().equals(id));
		recentConnections.removeIf(recent -> recent.connectionId.equals(id));
		save();
	}

	/**
	 * A saved connection with this id, else the connection of a recent entry with this id, else
	 * null.
	 */
	public ConnectionInfo findConnectionInfo(UUID id) {
		ConnectionInfo info = getConnectionInfo(id);
		if (info != null) {
			return info;
		}
		for (RecentConnection recent : recentConnections) {
			if (recent.connectionId.equals(id)) {
				return recent.connectionInfo;
			}
		}
		return null;
	}

	// ---- open connections

	/**
	 * Opens a connection and reaches the server (blocking, so off the UI thread). On success the
	 * connection is added to the open connections; on failure the client is closed and the
	 * driver's exception is thrown.
	 */
	public Connection openConnection(ConnectionInfo info) {
		Connection connection = new Connection(info);
		try {
			connection.connect();
		} catch (RuntimeException e) {
			connection.close();
			throw e;
		}
		openConnections.add(connection);
		return connection;
	}

	public List<Connection> getOpenConnections() {
		return new ArrayList<>(openConnections);
	}

	public void closeConnection(Connection connection) {
		openConnections.remove(connection);
		connection.close();
	}

	public void closeAllConnections() {
		for (Connection connection : openConnections) {
			closeConnection(connection);
		}
	}

	// ---- recent connections

	/**
	 * Most recent first.
	 */
	public List<RecentConnection> getRecentConnections() {
		return new ArrayList<>(recentConnections);
	}

	/**
	 * Puts the connection at the top of the recent list, dropping an older entry of the same id
	 * or of the same name and connection string, and saves.
	 */
	public void addRecentConnection(ConnectionInfo info) {
		for (Iterator<RecentConnection> it = recentConnections.iterator(); it.hasNext();) {
			ConnectionInfo other = it.next().connectionInfo;
			if (other.getId().equals(info.getId()) || (other.getName().equals(info.getName())
					&& other.getConnectionString().equals(info.getConnectionString()))) {
				it.remove();
			}
		}
		recentConnections.add(0, new RecentConnection(info));
		while (recentConnections.size() > MAX_RECENT_CONNECTIONS) {
			recentConnections.remove(recentConnections.size() - 1);
		}
		save();
	}

	public void clearRecentConnections() {
		recentConnections.clear();
		save();
	}

	// ---- persistence

	private void load() {
		if (!file.isFile()) {
			return;
		}
		Properties props = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (IOException e) {
			Logger.error(e, "Could not read " + file);
			return;
		}
		readInfos(props, "connection", connectionInfos);
		List<ConnectionInfo> recent = new ArrayList<>();
		readInfos(props, "recent", recent);
		for (ConnectionInfo info : recent) {
			recentConnections.add(new RecentConnection(info));
		}
	}

	private static void readInfos(Properties props, String prefix, List<ConnectionInfo> into) {
		for (int i = 0; props.getProperty(prefix + "." + i + ".id") != null; i++) {
			String key = prefix + "." + i + ".";
			try {
				UUID id = UUID.fromString(props.getProperty(key + "id"));
				String name = props.getProperty(key + "name", "");
				String uri = props.getProperty(key + "uri", "");
				into.add(new ConnectionInfo(id, name, uri));
			} catch (IllegalArgumentException e) {
				Logger.warn("Skipping unreadable entry {} in {}", key, FILE_NAME);
			}
		}
	}

	/**
	 * Writes saved and recent connections. Connection strings are stored as entered, including any
	 * password.
	 */
	private void save() {
		Properties props = new Properties();
		writeInfos(props, "connection", connectionInfos);
		List<ConnectionInfo> recent = new ArrayList<>();
		for (RecentConnection rc : recentConnections) {
			recent.add(rc.connectionInfo);
		}
		writeInfos(props, "recent", recent);
		try {
			Files.createDirectories(file.getParentFile().toPath());
			try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
				props.store(writer, "Saved and recent connections");
			}
		} catch (IOException e) {
			Logger.error(e, "Could not write " + file);
		}
	}

	private static void writeInfos(Properties props, String prefix, List<ConnectionInfo> infos) {
		for (int i = 0; i < infos.size(); i++) {
			ConnectionInfo info = infos.get(i);
			String key = prefix + "." + i + ".";
			props.setProperty(key + "id", info.getId().toString());
			props.setProperty(key + "name", info.getName());
			props.setProperty(key + "uri", info.getConnectionString());
		}
	}
}
