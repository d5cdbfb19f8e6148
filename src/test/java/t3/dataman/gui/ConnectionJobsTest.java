/*
 * Tests the connection features end to end, through the window that Main.createWindow builds on a
 * new Display for each test. A MongoServer is started once per class on a free port and seeded
 * with database shop, which holds an indexed orders collection and an fs bucket. Each test first
 * sets up answers for the dialogs it expects with onShell, then calls the controller, a menu item
 * or a key event. It then polls with waitFor until the connections tree or the welcome Browser
 * page shows the result. Tree items are found by label path through waitForItem and item, and
 * closeWindow closes every connection before it disposes the Display.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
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

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.properties.AppProperties;

/**
 * The jobs of the connection issue, run through the window and controller as Main wires them,
 * against the in-process stand-in server.
 */
class ConnectionJobsTest {

	private static MongoServer server;
	/**
	 * The URI that the driver client and the connect calls use, built from hosts.
	 */
	private static String uri;
	private static String hosts;
	/**
	 * A driver client separate from the application, used to seed data and to change it while the
	 * application is unaware, so that refresh can be checked.
	 */
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	private MongoDatabaseController controller;
	private Tree tree;
	private TreeViewer viewer;

	@BeforeAll
	static void startServer() {
		// Port 0 lets the system choose a free port, which is then read back from getLocalAddress.
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		hosts = "127.0.0.1:" + server.getLocalAddress().getPort();
		uri = "mongodb://" + hosts;
		client = new MongoClient(new MongoClientURI(uri));
		client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
		// Together with the default _id index, this gives orders the two indexes "_id_" and
		// "item_1" that the first test expects.
		client.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
		// The fs.files and fs.chunks pair shows in the tree as one "fs" node that groups the two
		// collections.
		client.getDatabase("shop").getCollection("fs.files").insertOne(new Document("filename", "a.txt"));
		client.getDatabase("shop").getCollection("fs.chunks").insertOne(new Document("n", 0));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void openWindow() {
		// the welcome-page job needs the rich page, whatever an earlier test left set
		AppProperties.INSTANCE.setUseRichContentWelcomePage(true);
		// Each test gets its own Display and window, and closeWindow disposes both, so no widget
		// state carries over between tests.
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		// The cast is needed for the controller methods the tests call, such as
		// getRecentConnections and closeConnection.
		controller = (MongoDatabaseController) window.controller;
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		tree = viewer.getTree();
	}

	@AfterEach
	void closeWindow() {
		// Connections are closed before the shell and Display go away.
		controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void connectDialogSavesLocalAndTreeShowsDatabasesBucketsAndIndexes() {
		ConnectionManager manager = controller.getConnectionManager();
		// Saved connection infos persist across ConnectionManager instances, so they are cleared
		// first; get(0) below then can only be the one this test saves.
		manager.getConnectionInfos().forEach(info -> manager.deleteConnectionInfo(info.getId()));
		// Nested dialogs: the Connection Manager handler presses "New...", which opens New
		// Connection, and that dialog's answer is set up here first.
		onShell("New Connection", s -> {
			texts(s).get(0).setText("local");
			texts(s).get(1).setText(uri);
			press(s, "OK");
		});
		onShell("Connection Manager", s -> {
			press(s, "New...");
			press(s, "Connect");
		});
		// Called with no argument, connect opens the Connection Manager that the handlers above
		// answer.
		controller.connect();

		TreeItem shop = waitForItem("local (" + hosts + ")", "shop");
		assertEquals("local", manager.getConnectionInfos().get(0).getName());
		// Expanding loads the children only when asked, so the labels are polled rather than read
		// at once.
		viewer.expandToLevel(shop.getData(), 1);
		waitFor(() -> labels(shop).equals(List.of("fs", "orders")), "the collections of shop");
		TreeItem bucket = shop.getItem(0);
		viewer.expandToLevel(bucket.getData(), 1);
		// The bucket's two collections are checked straight away, files before chunks, with no
		// wait.
		assertEquals(List.of("fs.files", "fs.chunks"), labels(bucket));
		TreeItem orders = shop.getItem(1);
		viewer.expandToLevel(orders.getData(), 1);
		waitFor(() -> labels(orders).equals(List.of("_id_", "item_1")), "the indexes of orders");
		assertTrue(((IndexNode) orders.getItem(0).getData()).isIdIndex());
	}

	@Test
	void quickConnectConnectsWithoutSaving() {
		onShell("Quick Connect", s -> {
			texts(s).get(0).setText(uri);
			press(s, "OK");
		});
		controller.quickConnect();

		// A quick-connect node is labelled with the hosts alone, with no name in front.
		waitForItem(hosts, "shop");
		// The recent entry keeps the id it connected with, yet no saved info has that id, so a
		// quick connect is not saved.
		UUID id = controller.getRecentConnections().iterator().next().connectionId;
		assertNull(controller.getConnectionManager().getConnectionInfo(id));
	}

	@Test
	void welcomePageListsRecentConnectionThatConnectsAgainAndClears() {
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "welcome", uri));
		TreeItem item = waitForItem("welcome (" + hosts + ")");
		controller.closeConnection(((ConnectionNode) item.getData()).getConnection());
		// Closing the only connection leaves the tree empty, and the welcome page then lists it as
		// recent.
		assertEquals(0, tree.getItemCount());

		Browser browser = find(window.getShell(), Browser.class);
		// While the page is loading, pageText returns "?", so startsWith stays false and waitFor
		// keeps polling.
		waitFor(() -> pageText(browser, "recent-connections").startsWith("welcome (" + hosts + ")"), "the recent list");
		// Clicking the first recent link connects again, which is checked by the node coming back.
		browser.execute("document.querySelector('#recent-connections a').click();");
		waitForItem("welcome (" + hosts + ")");

		browser.execute("document.querySelector('#clear-recent-connections a').click();");
		waitFor(() -> pageText(browser, "recent-connections").isEmpty(), "an empty recent list");
		assertTrue(controller.getRecentConnections().isEmpty());
		// A new ConnectionManager reads the stored state, so this shows that clearing the list was
		// also persisted.
		assertTrue(new ConnectionManager().getRecentConnections().isEmpty());
	}

	@Test
	void welcomePageShowsARenameMadeInTheConnectionManagerOnceItCloses() {
		ConnectionManager manager = controller.getConnectionManager();
		// Clearing the saved infos leaves the new one as the only entry, which "Edit..." then acts
		// on.
		manager.getConnectionInfos().forEach(saved -> manager.deleteConnectionInfo(saved.getId()));
		ConnectionInfo info = new ConnectionInfo(UUID.randomUUID(), "before", uri);
		manager.saveConnectionInfo(info);
		controller.connect(info);
		waitForItem("before (" + hosts + ")");
		Browser browser = find(window.getShell(), Browser.class);
		waitFor(() -> pageText(browser, "recent-connections").startsWith("before ("), "the recent list");

		// The Edit Connection answer is set up inside the manager handler before "Edit..." is
		// pressed. "Close" then ends the manager, and only after that is the page expected to
		// change.
		onShell("Connection Manager", s -> {
			onShell("Edit Connection", edit -> {
				texts(edit).get(0).setText("after");
				press(edit, "OK");
			});
			press(s, "Edit...");
			press(s, "Close");
		});
		controller.connect();
		waitFor(() -> pageText(browser, "recent-connections").startsWith("after ("), "the renamed recent entry");
		// Removes the saved info, so later tests that read saved connections do not find it.
		manager.deleteConnectionInfo(info.getId());
	}

	@Test
	void refreshSelectedDatabaseShowsCollectionCreatedMeanwhile() {
		client.getDatabase("refreshdb").getCollection("a").insertOne(new Document());
		TreeItem db = connectAndExpand("refreshdb", List.of("a"));

		// This collection is created through the separate client after the tree has loaded, so
		// only a refresh can show it.
		client.getDatabase("refreshdb").getCollection("b").insertOne(new Document());
		viewer.setSelection(new StructuredSelection(db.getData()));
		// MOD1 with r refreshes the selected node, and here the database node is selected.
		pressKey('r', SWT.MOD1);
		waitFor(() -> labels(db).equals(List.of("a", "b")), "the new collection");
	}

	@Test
	void refreshSelectedCollectionShowsIndexAndCollectionCreatedMeanwhile() {
		client.getDatabase("refreshcoll").getCollection("items").insertOne(new Document("n", 1));
		TreeItem db = connectAndExpand("refreshcoll", List.of("items"));
		TreeItem items = db.getItem(0);
		viewer.expandToLevel(items.getData(), 1);
		waitFor(() -> labels(items).equals(List.of("_id_")), "the indexes of items");

		// A new index and a new sibling collection are created together, and both must appear
		// after refreshing the selected collection node.
		client.getDatabase("refreshcoll").getCollection("items").createIndex(new Document("n", 1));
		client.getDatabase("refreshcoll").getCollection("more").insertOne(new Document());
		viewer.setSelection(new StructuredSelection(items.getData()));
		pressKey('r', SWT.MOD1);
		waitFor(() -> labels(db).equals(List.of("items", "more")), "the new collection");
		waitFor(() -> labels(db.getItem(0)).equals(List.of("_id_", "n_1")), "the new index");
	}

	@Test
	void refreshAllShowsDatabaseCreatedMeanwhile() {
		TreeItem db = connectAndExpand("shop", List.of("fs", "orders"));

		client.getDatabase("refreshall").getCollection("c").insertOne(new Document());
		viewer.setSelection(new StructuredSelection(db.getData()));
		// Adding MOD2 to the key turns it into refresh all, which reloads the database list of the
		// connection.
		pressKey('r', SWT.MOD1 | SWT.MOD2);
		// tree.getItem(0) is the connection node, and its children are the database names.
		waitFor(() -> labels(tree.getItem(0)).contains("refreshall"), "the new database");
		// The viewer reuses items when a database is inserted above, so shop is looked up again.
		TreeItem shop = waitForItem("local (" + hosts + ")", "shop");
		assertTrue(shop.getExpanded());
		waitFor(() -> labels(shop).equals(List.of("fs", "orders")), "the collections of shop");
	}

	@Test
	void disconnectRemovesConnectionAndClosesItsTabs() {
		TreeItem db = connectAndExpand("shop", List.of("fs", "orders"));
		Connection connection = ((ConnectionNode) tree.getItem(0).getData()).getConnection();
		CTabFolder folder = find(window.getShell(), CTabFolder.class);
		// A tab bound to this connection is added by hand, so the test can check that
		// disconnecting also disposes tabs that show its data.
		CTabItem tab = new CTabItem(folder, SWT.NONE);
		IndexTab indexTab = new IndexTab(folder, window, true);
		indexTab.setDatabaseInfo(connection, "shop", "orders", "");
		tab.setControl(indexTab);

		viewer.setSelection(new StructuredSelection(db.getData()));
		// Fires the menu's Show event so that its show listeners run, as they would before the
		// popup opens, and only then are the items read.
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		MenuItem disconnect = null;
		for (MenuItem menuItem : tree.getMenu().getItems()) {
			if (menuItem.getText().equals("Disconnect")) {
				disconnect = menuItem;
			}
		}
		disconnect.notifyListeners(SWT.Selection, new Event());

		// The tree item and the tab are gone right after the Selection event, but the client
		// closes later, so only that part is polled.
		assertEquals(0, tree.getItemCount());
		assertTrue(tab.isDisposed());
		waitFor(() -> controller.getConnectionManager().getOpenConnections().isEmpty(), "the client to close");
	}

	@Test
	void deadPortShowsErrorAndLeavesTreeAndRecentListAlone() throws IOException {
		int deadPort;
		// Binds a free port and closes the socket at once, so the port is known yet has no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		List<String> message = new ArrayList<>();
		// Copies every label of the error dialog and closes it, so the test can read the message
		// afterwards.
		onShell("Connection Failed", s -> {
			all(s, Label.class).forEach(label -> message.add(label.getText()));
			s.close();
		});
		int recent = controller.getRecentConnections().size();
		// serverSelectionTimeoutMS=500 makes the driver give up after half a second instead of its
		// default wait.
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "dead",
				"mongodb://127.0.0.1:" + deadPort + "/?serverSelectionTimeoutMS=500"));

		waitFor(() -> !message.isEmpty(), "the error dialog");
		assertTrue(String.join("\n", message).contains("Could not connect to 127.0.0.1:" + deadPort), message.toString());
		assertEquals(0, tree.getItemCount());
		// A failed connect adds no recent entry, so the count stays what it was before.
		assertEquals(recent, controller.getRecentConnections().size());
	}

	@Test
	void savedConnectionsAndRecentListPersist() {
		// Needs no server, because db.example is only stored and is never contacted.
		ConnectionManager manager = new ConnectionManager();
		ConnectionInfo info = new ConnectionInfo(UUID.randomUUID(), "saved", "mongodb://db.example:27017/app");
		manager.saveConnectionInfo(info);
		manager.addRecentConnection(info);
		// A second info with the same id and a new name replaces the saved one.
		ConnectionInfo renamed = new ConnectionInfo(info.getId(), "renamed", info.getConnectionString());
		manager.saveConnectionInfo(renamed);

		ConnectionManager reloaded = new ConnectionManager();
		assertEquals(renamed, reloaded.getConnectionInfo(info.getId()));
		// The recent entry's description follows the rename and uses "name (host:port)"; the
		// database path /app is not part of it.
		assertEquals("renamed (db.example:27017)", reloaded.getRecentConnections().get(0).description);

		manager.deleteConnectionInfo(info.getId());
		assertNull(new ConnectionManager().findConnectionInfo(info.getId()));
	}

	// ------------------------------------------------------------------ helpers

	/** Connects to the stand-in and expands one database; returns its item once it shows the names. */
	private TreeItem connectAndExpand(String database, List<String> collections) {
		// A fresh random id makes each call a new connection info named "local".
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		TreeItem db = waitForItem("local (" + hosts + ")", database);
		viewer.expandToLevel(db.getData(), 1);
		waitFor(() -> labels(db).equals(collections), "the collections of " + database);
		return db;
	}

	/**
	 * Sends KeyDown straight to the tree with the given character and modifier mask, for example
	 * 'r' with SWT.MOD1 for refresh.
	 */
	private void pressKey(char key, int stateMask) {
		Event event = new Event();
		event.keyCode = key;
		event.stateMask = stateMask;
		tree.notifyListeners(SWT.KeyDown, event);
	}

	/** Waits until the tree shows an item at the path of labels, and returns it. */
	private TreeItem waitForItem(String... path) {
		// A one-element array lets the lambda keep the item it finds, because the predicate both
		// searches and stores the match.
		TreeItem[] found = new TreeItem[1];
		waitFor(() -> (found[0] = item(tree.getItems(), path, 0)) != null, String.join(" > ", path));
		return found[0];
	}

	/**
	 * Looks for path[depth] among items and goes one level down on a match, until the last label.
	 * The first item whose text matches wins, and null comes back when any level is missing or its
	 * children are not loaded yet.
	 */
	private static TreeItem item(TreeItem[] items, String[] path, int depth) {
		for (TreeItem item : items) {
			if (item.getText().equals(path[depth])) {
				return depth == path.length - 1 ? item : item(item.getItems(), path, depth + 1);
			}
		}
		return null;
	}

	private static List<String> labels(TreeItem parent) {
		List<String> labels = new ArrayList<>();
		for (TreeItem item : parent.getItems()) {
			labels.add(item.getText());
		}
		return labels;
	}

	/**
	 * Runs a script that returns the element's innerText. The result is trimmed; anything that is
	 * not a String gives "?", and so does an SWTException thrown by evaluate.
	 */
	private static String pageText(Browser browser, String elementId) {
		try {
			Object text = browser.evaluate("return document.getElementById('" + elementId + "').innerText;");
			return text instanceof String ? ((String) text).trim() : "?";
		} catch (SWTException e) {
			return "?"; // the page is still loading
		}
	}

	private static List<Text> texts(Shell shell) {
		return all(shell, Text.class);
	}
}
