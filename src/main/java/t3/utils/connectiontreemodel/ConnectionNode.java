package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import t3.utils.connman.Connection;

/**
 * Top-level node of the connection tree: one open connection, with its databases as children.
 * Nodes are changed on the UI thread only.
 */
public class ConnectionNode {

	private final Connection connection;
	private final List<DatabaseNode> databases = new ArrayList<>();

	/**
	 * Creates a database node for each database name the connection has read.
	 */
	public ConnectionNode(Connection connection) {
		this.connection = connection;
		populateDatabases();
	}

	public Connection getConnection() {
		return connection;
	}

	public List<DatabaseNode> getDatabases() {
		return new ArrayList<>(databases);
	}

	/**
	 * Rebuilds the children from the connection's database names. Nodes of names still present are
	 * kept, so their collections and expanded state survive.
	 */
	public void populateDatabases() {
		List<String> names = connection.getDatabaseNames();
		databases.removeIf(db -> !names.contains(db.getName()));
		for (String name : names) {
			if (findDatabase(name) == null) {
				new DatabaseNode(name, this);
			}
		}
	}

	DatabaseNode findDatabase(String name) {
		for (DatabaseNode db : databases) {
			if (db.getName().equals(name)) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Called by the DatabaseNode constructor. A second node of an existing name is not listed.
	 */
	void addDatabase(DatabaseNode databaseNode) {
		if (findDatabase(databaseNode.getName()) != null) {
			return;
		}
		databases.add(databaseNode);
		Collections.sort(databases, Comparator.comparing(DatabaseNode::getName));
	}

	public void removeDatabase(DatabaseNode databaseNode) {
		databases.remove(databaseNode);
	}

	@Override
	public String toString() {
		return connection.getConnectionInfo().toString();
	}
}
