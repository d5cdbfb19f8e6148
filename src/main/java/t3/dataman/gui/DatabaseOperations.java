package t3.dataman.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;

/**
 * Adds, drops, renames and clears the databases and collections of the connection tree for
 * MongoDatabaseController. Names and confirmations are asked for on the UI thread, the server is
 * called on a background thread, and the outcome goes to the window's callbacks on the UI thread.
 * A GridFS bucket node stands for its two collections, &lt;bucket&gt;.files and &lt;bucket&gt;.chunks.
 */
final class DatabaseOperations {

	private static final String FILES = ".files";
	private static final String CHUNKS = ".chunks";

	/** A call to the server, run on the background thread. */
	private interface ServerCall {
		void run() throws Exception;
	}

	private final AppWindow window;
	private final Display display;

	DatabaseOperations(AppWindow window) {
		this.window = window;
		this.display = window.getShell().getDisplay();
	}

	// ------------------------------------------------------------------ databases

	/**
	 * Asks for the name of a new database. The server creates a database with its first
	 * collection; until then the connection keeps the name listed (see AppWindow.databaseAdded).
	 */
	void addDatabase(ConnectionNode cn) {
		if (cn == null || cn.getConnection() == null) {
			return;
		}
		Connection connection = cn.getConnection();
		String name = askName("Add Database", "Name of the new database on " + connection.getCurrentServerShortString()
				+ ".\nThe server creates it with its first collection.", "", DatabaseOperations::checkDatabaseName);
		if (name == null) {
			return;
		}
		inBackground("Add database " + name, () -> {
			Set<String> existing = new LinkedHashSet<>(connection.getDatabaseNames());
			try {
				connection.getClient().listDatabaseNames().into(existing);
			} catch (MongoCommandException e) {
				// A user who may not list the databases can still add one.
				Logger.warn("listDatabases failed: {}", e.getErrorMessage());
			}
			if (existing.contains(name)) {
				throw new IllegalStateException("Database " + name + " already exists.");
			}
		}, () -> window.databaseAdded(cn, name), errMsg -> window.databaseAddFailed(
				"Could not add database " + name + ".\n\n" + errMsg));
	}

	void dropDatabases(List<DatabaseNode> databases) {
		if (databases == null || databases.isEmpty()) {
			return;
		}
		String what = databases.size() == 1 ? "database " + databases.get(0).getName()
				: databases.size() + " databases (" + joinNames(databases) + ")";
		if (!confirm("Drop Database", "Drop " + what + " with all of its collections?")) {
			return;
		}
		List<DatabaseNode> dropped = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		inBackground("Drop databases", () -> {
			for (DatabaseNode db : databases) {
				try {
					db.getConnection().getClient().getDatabase(db.getName()).drop();
					dropped.add(db);
				} catch (RuntimeException e) {
					Logger.error(e, "Could not drop database " + db.getName());
					errors.add("Could not drop database " + db.getName() + ": " + describe(e));
				}
			}
		}, () -> {
			if (!dropped.isEmpty()) {
				window.databasesDropped(dropped);
			}
			if (!errors.isEmpty()) {
				window.databaseDropFailed(String.join("\n", errors));
			}
		}, window::databaseDropFailed);
	}

	// ------------------------------------------------------------------ collections

	void addCollection(DatabaseNode dbn) {
		if (dbn == null || dbn.getConnection() == null) {
			return;
		}
		String db = dbn.getName();
		String name = askName("Add Collection", "Name of the new collection in database " + db + ":", "", null);
		if (name == null) {
			return;
		}
		Connection connection = dbn.getConnection();
		inBackground("Add collection " + db + "." + name, () -> {
			connection.getClient().getDatabase(db).createCollection(name);
			connection.getCollectionNames(db, true);
		}, () -> window.collectionAdded(dbn, name), errMsg -> window.collectionOperationFailed(
				"Could not add collection " + name + " to database " + db + ".\n\n" + errMsg));
	}

	/**
	 * Creates the bucket's collections with the indexes GridFS uses. When the second collection
	 * cannot be created, the first is dropped again, so no half bucket is left.
	 */
	void addGridFSBucket(DatabaseNode dbn) {
		if (dbn == null || dbn.getConnection() == null) {
			return;
		}
		String db = dbn.getName();
		String bucket = askName("Add GridFS Bucket", "Name of the new GridFS bucket in database " + db
				+ ".\nIt is stored as the collections <bucket>.files and <bucket>.chunks.", "", null);
		if (bucket == null) {
			return;
		}
		Connection connection = dbn.getConnection();
		inBackground("Add GridFS bucket " + db + "." + bucket, () -> {
			MongoDatabase database = connection.getClient().getDatabase(db);
			database.createCollection(bucket + FILES);
			try {
				database.createCollection(bucket + CHUNKS);
			} catch (RuntimeException e) {
				database.getCollection(bucket + FILES).drop();
				throw e;
			}
			database.getCollection(bucket + FILES).createIndex(new Document("filename", 1).append("uploadDate", 1));
			database.getCollection(bucket + CHUNKS).createIndex(new Document("files_id", 1).append("n", 1),
					new IndexOptions().unique(true));
			connection.getCollectionNames(db, true);
		}, () -> window.gridFSBucketAdded(dbn, bucket), errMsg -> window.collectionOperationFailed(
				"Could not add GridFS bucket " + bucket + " to database " + db + ".\n\n" + errMsg));
	}

	/**
	 * Asks for the new name and renames through the server's renameCollection, within the same
	 * database. A bucket is renamed as its two collections.
	 */
	void renameCollection(CollectionNode node) {
		if (node == null || node.isPlaceholder() || node.getConnection() == null) {
			return;
		}
		DatabaseNode dbn = node.getParent();
		String db = dbn.getName();
		boolean bucket = node.isGridFsBucket();
		String oldName = bucket ? node.getBucketName() : node.getName();
		String newName = askName(bucket ? "Rename GridFS Bucket" : "Rename Collection",
				"New name of " + (bucket ? "GridFS bucket " : "collection ") + db + "." + oldName + ":", oldName, value -> {
					if (value.equals(oldName)) {
						throw new IllegalArgumentException(""); // OK stays disabled, with no message
					}
				});
		if (newName == null) {
			return;
		}
		Connection connection = node.getConnection();
		List<String[]> renames = new ArrayList<>();
		if (bucket) {
			renames.add(new String[] { oldName + FILES, newName + FILES });
			renames.add(new String[] { oldName + CHUNKS, newName + CHUNKS });
		} else {
			renames.add(new String[] { oldName, newName });
		}
		List<String[]> done = new ArrayList<>();
		Runnable renamed = () -> {
			for (String[] rename : done) {
				for (CollectionNode c : dbn.getCollections()) {
					if (c.getName().equals(rename[0])) {
						window.collectionRenamed(c, rename[1]);
					}
				}
			}
			// Renaming changes the order, and may make or unmake a bucket: the database's
			// children are shown again.
			window.getOpenConnectionsTree().getConnTreeViewer().refresh(dbn, true);
		};
		inBackground("Rename collection " + db + "." + oldName, () -> {
			MongoDatabase database = connection.getClient().getDatabase(db);
			try {
				for (String[] rename : renames) {
					database.getCollection(rename[0]).renameCollection(new MongoNamespace(db, rename[1]));
					done.add(0, rename);
				}
			} catch (RuntimeException e) {
				// A bucket whose second collection cannot be renamed gets its first name back.
				for (String[] rename : done) {
					database.getCollection(rename[1]).renameCollection(new MongoNamespace(db, rename[0]));
				}
				done.clear();
				throw e;
			} finally {
				connection.getCollectionNames(db, true);
			}
		}, renamed, errMsg -> {
			window.collectionOperationFailed("Could not rename " + db + "." + oldName + " to " + newName + ".\n\n" + errMsg);
		});
	}

	/**
	 * Deletes every document of the collections; their indexes stay.
	 */
	void clearCollections(List<CollectionNode> collections) {
		if (collections == null || collections.isEmpty()) {
			return;
		}
		if (!confirm("Clear Collection", "Delete all documents of " + describeCollections(collections)
				+ "?\nThe indexes are kept.")) {
			return;
		}
		List<CollectionNode> cleared = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		inBackground("Clear collections", () -> {
			for (CollectionNode node : collections) {
				MongoDatabase database = node.getConnection().getClient().getDatabase(node.getDatabaseName());
				try {
					for (String name : collectionNames(node)) {
						database.getCollection(name).deleteMany(new Document());
					}
					cleared.add(node);
				} catch (RuntimeException e) {
					Logger.error(e, "Could not clear " + node.getDatabaseName() + "." + node);
					errors.add("Could not clear " + node.getDatabaseName() + "." + node + ": " + describe(e));
				}
			}
		}, () -> {
			cleared.forEach(window::collectionCleared);
			if (!errors.isEmpty()) {
				window.collectionOperationFailed(String.join("\n", errors));
			}
		}, window::collectionOperationFailed);
	}

	void dropCollections(List<CollectionNode> collections) {
		if (collections == null || collections.isEmpty()) {
			return;
		}
		if (!confirm("Drop Collection", "Drop " + describeCollections(collections) + "?")) {
			return;
		}
		List<CollectionNode> dropped = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		inBackground("Drop collections", () -> {
			Set<DatabaseNode> databases = new LinkedHashSet<>();
			for (CollectionNode node : collections) {
				MongoDatabase database = node.getConnection().getClient().getDatabase(node.getDatabaseName());
				try {
					for (String name : collectionNames(node)) {
						database.getCollection(name).drop();
					}
					dropped.add(node);
				} catch (RuntimeException e) {
					Logger.error(e, "Could not drop " + node.getDatabaseName() + "." + node);
					errors.add("Could not drop " + node.getDatabaseName() + "." + node + ": " + describe(e));
				}
				databases.add(node.getParent());
			}
			for (DatabaseNode db : databases) {
				db.getConnection().getCollectionNames(db.getName(), true);
			}
		}, () -> {
			if (!dropped.isEmpty()) {
				window.collectionsDropped(dropped);
			}
			if (!errors.isEmpty()) {
				window.collectionOperationFailed(String.join("\n", errors));
			}
		}, window::collectionOperationFailed);
	}

	// ------------------------------------------------------------------ helpers

	/** The server collections a node stands for: a bucket's two, otherwise its own. */
	private static List<String> collectionNames(CollectionNode node) {
		if (node.isGridFsBucket()) {
			return List.of(node.getBucketName() + FILES, node.getBucketName() + CHUNKS);
		}
		return List.of(node.getName());
	}

	private static String describeCollections(List<CollectionNode> collections) {
		if (collections.size() == 1) {
			CollectionNode node = collections.get(0);
			return (node.isGridFsBucket() ? "GridFS bucket " : "collection ") + node.getDatabaseName() + "." + node;
		}
		List<String> names = new ArrayList<>();
		for (CollectionNode node : collections) {
			names.add(node.getDatabaseName() + "." + node);
		}
		return collections.size() + " collections (" + String.join(", ", names) + ")";
	}

	private static String joinNames(List<DatabaseNode> databases) {
		List<String> names = new ArrayList<>();
		databases.forEach(db -> names.add(db.getName()));
		return String.join(", ", names);
	}

	/** The characters a database name cannot hold, and its length limit (as the server checks). */
	static void checkDatabaseName(String name) {
		for (char c : "/\\. \"$*<>:|?".toCharArray()) {
			if (name.indexOf(c) >= 0) {
				throw new IllegalArgumentException("A database name cannot contain '" + c + "'.");
			}
		}
		if (name.length() >= 64) {
			throw new IllegalArgumentException("A database name must be shorter than 64 characters.");
		}
	}

	/**
	 * Shows a name prompt; returns the trimmed name, or null when cancelled. The check (may be
	 * null) throws IllegalArgumentException with the reason a name is refused; the server checks
	 * the rest.
	 */
	private String askName(String title, String message, String initial, Consumer<String> check) {
		IInputValidator validator = value -> {
			String name = value.trim();
			if (name.isEmpty()) {
				return ""; // OK stays disabled, with no message yet
			}
			try {
				if (check != null) {
					check.accept(name);
				}
				return null;
			} catch (IllegalArgumentException e) {
				return e.getMessage();
			}
		};
		InputDialog dialog = new InputDialog(window.getShell(), title, message, initial, validator);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	private boolean confirm(String title, String message) {
		return MessageDialog.openConfirm(window.getShell(), title, message);
	}

	/**
	 * Runs the call on a background thread, then posts onSuccess, or onFailure with the server's
	 * message, to the UI thread; nothing is posted once the window is closed.
	 */
	private void inBackground(String task, ServerCall call, Runnable onSuccess, Consumer<String> onFailure) {
		Thread thread = new Thread(() -> {
			Runnable result;
			try {
				call.run();
				result = onSuccess;
			} catch (Exception e) {
				Logger.error(e, task + " failed");
				String errMsg = describe(e);
				result = () -> onFailure.accept(errMsg);
			}
			Runnable post = result;
			try {
				if (!display.isDisposed()) {
					display.asyncExec(() -> {
						Shell shell = window.getShell();
						if (shell != null && !shell.isDisposed()) {
							post.run();
						}
					});
				}
			} catch (SWTException e) {
				// The display was disposed meanwhile: nobody is left to tell.
			}
		}, task);
		thread.setDaemon(true);
		thread.start();
	}

	/** The server's own message where there is one, else the exception's. */
	static String describe(Throwable e) {
		String msg = null;
		if (e instanceof MongoCommandException) {
			msg = ((MongoCommandException) e).getErrorMessage();
		} else if (e instanceof MongoWriteException) {
			msg = ((MongoWriteException) e).getError().getMessage();
		}
		if (msg == null || msg.trim().isEmpty()) {
			msg = e.getMessage();
		}
		return (msg == null || msg.trim().isEmpty()) ? e.toString() : msg;
	}
}
