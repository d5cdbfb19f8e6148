/*
 * Tests the database and collection commands through the connections tree and the AppWindow
 * commands. Most tests seed their own database through a separate driver client and open a fresh
 * window. They connect through the controller, select tree nodes and then call a window command or
 * send a Del key. Prompts and confirmations are answered by answer and errors are captured by
 * errorDialog, both set up before the command that shows the dialog. Results are checked in the
 * tree labels, polled with waitFor, and in the collection list read from the server.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;

/**
 * The jobs of the databases-and-collections issue, run through the tree selection and the window
 * as Main wires them, against the in-process stand-in server. The name prompts and confirmations
 * are answered as a user would.
 */
class DatabaseJobsTest {

	private static MongoServer server;
	private static String uri;
	/**
	 * A driver client separate from the application, used for seeding and for reading the server's
	 * real state.
	 */
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	private MongoDatabaseController controller;
	private Tree tree;
	private TreeViewer viewer;
	/**
	 * Set by connect(), so select(connectionItem.getData()) and connection() can be used only
	 * after a test has connected.
	 */
	private TreeItem connectionItem;

	@BeforeAll
	static void startServer() {
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		client = new MongoClient(new MongoClientURI(uri));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void openWindowAndConnect() {
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		controller = (MongoDatabaseController) window.controller;
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		tree = viewer.getTree();
	}

	@AfterEach
	void closeWindow() {
		// Connections are closed before the shell and the Display are disposed.
		controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void addDatabaseShowsItInTree() {
		seed("somedb", "c");
		connect();
		select(connectionItem.getData());
		// The answer must be set up before addDatabase, which shows the name prompt.
		answer("Add Database", "newdb");
		window.addDatabase();

		waitFor(() -> labels(connectionItem).contains("newdb"), "the new database");
		// Checks the server through the application's own connection, not only the tree label.
		assertTrue(connection().getDatabaseNames().contains("newdb"));
	}

	@Test
	void addCollectionOpensItsTabAndBucketShowsAsOneNode() {
		seed("adddb", "a");
		TreeItem db = connectAndExpand("adddb", List.of("a"));
		select(db.getData());
		answer("Add Collection", "items");
		window.addCollection();

		waitFor(() -> labels(db).equals(List.of("a", "items")), "the new collection");
		// Adding a collection also opens its tab and selects it, so the selected tab's text is
		// polled for the new name.
		waitFor(() -> folder().getSelection() != null && folder().getSelection().getText().equals("items"), "its tab");

		select(db.getData());
		answer("Add GridFS Bucket", "media");
		window.addGridFSBucket();
		// A bucket shows as one node named after its prefix, while names below shows the two
		// collections it creates on the server.
		waitFor(() -> labels(db).equals(List.of("a", "items", "media")), "the bucket node");
		assertEquals(List.of("a", "items", "media.chunks", "media.files"), names("adddb"));
	}

	@Test
	void renameShowsNewNameInTreeAndOpenTab() {
		seed("renamedb", "orders");
		TreeItem db = connectAndExpand("renamedb", List.of("orders"));
		// The tab is opened before the rename so the test can check that it follows the new name.
		CollectionTab tab = window.openCollection(connection(), "renamedb", "orders");
		select(db.getItem(0).getData());
		answer("Rename Collection", "sales");
		window.renameSelectedCollection();

		waitFor(() -> labels(db).equals(List.of("sales")), "the new name in the tree");
		assertEquals("sales", tab.getCollection());
		assertEquals("sales", folder().getSelection().getText());
		assertEquals(List.of("sales"), names("renamedb"));
	}

	@Test
	void renameBucketRenamesBothCollections() {
		seed("bucketdb", "fs.files", "fs.chunks");
		TreeItem db = connectAndExpand("bucketdb", List.of("fs"));
		select(db.getItem(0).getData());
		answer("Rename GridFS Bucket", "media");
		window.renameSelectedCollection();

		waitFor(() -> labels(db).equals(List.of("media")), "the renamed bucket");
		assertEquals(List.of("media.chunks", "media.files"), names("bucketdb"));
	}

	@Test
	void clearTwoCollectionsKeepsIndexesAndEmptiesOpenTab() {
		seed("cleardb", "a", "b");
		// Index n_1 together with the default _id index makes two indexes, and clearing must keep
		// both.
		client.getDatabase("cleardb").getCollection("a").createIndex(new Document("n", 1));
		TreeItem db = connectAndExpand("cleardb", List.of("a", "b"));
		CollectionTab tab = window.openCollection(connection(), "cleardb", "a");
		// seed inserts two documents per collection, so the tab is ready once it shows 2.
		waitFor(() -> docsIn(tab) == 2, "the documents in the tab");
		// Both collections are selected, and a single confirmation, answered with OK and no name,
		// clears them both.
		select(db.getItem(0).getData(), db.getItem(1).getData());
		answer("Clear Collection", null);
		window.clearSelectedCollections();

		waitFor(() -> docsIn(tab) == 0, "the emptied tab");
		MongoDatabase database = client.getDatabase("cleardb");
		// Adding the two counts checks that both collections are empty at once.
		assertEquals(0, database.getCollection("a").countDocuments() + database.getCollection("b").countDocuments());
		assertEquals(2, database.getCollection("a").listIndexes().into(new ArrayList<>()).size());
		assertEquals(List.of("a", "b"), labels(db));
	}

	@Test
	void dropCollectionsAndDatabaseWithDelCloseTheirTabs() {
		seed("dropdb", "a", "b", "keep");
		seed("dropdb2", "c");
		TreeItem db = connectAndExpand("dropdb", List.of("a", "b", "keep"));
		CollectionTab tabA = window.openCollection(connection(), "dropdb", "a");
		select(db.getItem(0).getData(), db.getItem(1).getData());
		answer("Drop Collection", null);
		// Del on selected collection nodes drops those collections, and the open tab of one of
		// them is disposed.
		pressDel();

		waitFor(() -> labels(db).equals(List.of("keep")), "the collections to go");
		assertTrue(tabA.isDisposed());
		assertEquals(List.of("keep"), names("dropdb"));

		CollectionTab tabC = window.openCollection(connection(), "dropdb2", "c");
		select(item(connectionItem, "dropdb2").getData());
		answer("Drop Database", null);
		// With a database node selected, the same key drops the whole database.
		pressDel();
		waitFor(() -> !labels(connectionItem).contains("dropdb2"), "the database to go");
		assertTrue(tabC.isDisposed());
		assertFalse(client.listDatabaseNames().into(new ArrayList<>()).contains("dropdb2"));
	}

	@Test
	void existingNamesFailWithServerMessageAndLeaveTree() {
		seed("errdb", "a", "b");
		TreeItem db = connectAndExpand("errdb", List.of("a", "b"));
		select(db.getData());
		answer("Add Collection", "a");
		// The returned list is filled only when the dialog shows, so it is polled below rather
		// than read at once.
		List<String> message = errorDialog("Collection operation failed");
		window.addCollection();
		waitFor(() -> !message.isEmpty(), "the error dialog");
		assertTrue(message.get(0).contains("Collection already exists"), message.toString());

		// The rename of a onto b, which already exists, fails the same way and leaves both the
		// tree and the server unchanged.
		select(db.getItem(0).getData());
		answer("Rename Collection", "b");
		List<String> renameMessage = errorDialog("Collection operation failed");
		window.renameSelectedCollection();
		waitFor(() -> !renameMessage.isEmpty(), "the error dialog");
		assertTrue(renameMessage.get(0).contains("exists"), renameMessage.toString());
		assertEquals(List.of("a", "b"), labels(db));
		assertEquals(List.of("a", "b"), names("errdb"));

		select(connectionItem.getData());
		answer("Add Database", "errdb");
		// Adding a database whose name already exists shows a different dialog title from the
		// collection errors.
		List<String> dbMessage = errorDialog("Failed to add database");
		window.addDatabase();
		waitFor(() -> !dbMessage.isEmpty(), "the error dialog");
		assertTrue(dbMessage.get(0).contains("already exists"), dbMessage.toString());
	}

	@Test
	void databaseNameRuleRefusesServerForbiddenCharacters() {
		// The name check runs without a server. A space, a dot and a 64-character name are
		// refused, and "shop_2" passes.
		assertThrows(IllegalArgumentException.class, () -> DatabaseOperations.checkDatabaseName("my db"));
		assertThrows(IllegalArgumentException.class, () -> DatabaseOperations.checkDatabaseName("a.b"));
		assertThrows(IllegalArgumentException.class, () -> DatabaseOperations.checkDatabaseName("x".repeat(64)));
		DatabaseOperations.checkDatabaseName("shop_2");
	}

	// ------------------------------------------------------------------ helpers

	private static void seed(String database, String... collections) {
		// Writing documents creates the database and collection on the server. Each collection
		// gets the two documents {n: 1} and {n: 2}.
		for (String collection : collections) {
			client.getDatabase(database).getCollection(collection).insertMany(List.of(new Document("n", 1), new Document("n", 2)));
		}
	}

	private static List<String> names(String database) {
		List<String> names = client.getDatabase(database).listCollectionNames().into(new ArrayList<>());
		// Sorting with null uses natural order, so the checks do not depend on the order the
		// server lists names in.
		names.sort(null);
		return names;
	}

	private void connect() {
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		// Waits for exactly one connection node whose database children have loaded, so that
		// item(connectionItem, ...) can find them.
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() > 0, "the connection");
		connectionItem = tree.getItem(0);
	}

	private Connection connection() {
		return ((ConnectionNode) connectionItem.getData()).getConnection();
	}

	private TreeItem connectAndExpand(String database, List<String> collections) {
		connect();
		TreeItem db = item(connectionItem, database);
		viewer.expandToLevel(db.getData(), 1);
		waitFor(() -> labels(db).equals(collections), "the collections of " + database);
		return db;
	}

	/**
	 * Many nodes can be passed to build a multiple selection, as the clear and drop tests do.
	 */
	private void select(Object... nodes) {
		viewer.setSelection(new StructuredSelection(nodes));
	}

	private void pressDel() {
		Event event = new Event();
		// Only the key code is set, with no modifier mask.
		event.keyCode = SWT.DEL;
		tree.notifyListeners(SWT.KeyDown, event);
	}

	private CTabFolder folder() {
		return find(window.getShell(), CTabFolder.class);
	}

	private static int docsIn(Control tab) {
		// Counts the documents held by the first DocsView inside the tab.
		return find(tab, DocsView.class).getDocuments().size();
	}

	private static List<String> labels(TreeItem parent) {
		List<String> labels = new ArrayList<>();
		for (TreeItem item : parent.getItems()) {
			labels.add(item.getText());
		}
		return labels;
	}

	/** Answers the next prompt or confirmation of this title: types the name (if any) and presses OK. */
	private void answer(String title, String name) {
		onShell(title, s -> {
			if (name != null) {
				// Only the first Text gets the name. A null name means the dialog is a
				// confirmation that only needs OK.
				all(s, Text.class).get(0).setText(name);
			}
			press(s, "OK");
		});
	}

	/** Collects the text of the next error dialog of this title and closes it. */
	private List<String> errorDialog(String title) {
		List<String> message = new ArrayList<>();
		// Joins all label texts with newlines into one message, so that callers can search it with
		// contains.
		onShell(title, s -> {
			List<String> texts = new ArrayList<>();
			all(s, Label.class).forEach(label -> texts.add(label.getText()));
			message.add(String.join("\n", texts));
			s.close();
		});
		return message;
	}
}
