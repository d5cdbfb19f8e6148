/*
 * Exercises the statistics tabs and the task monitor through the main window's menus against an
 * in-process MongoDB server seeded once. stats.a has three documents and an index n_1, stats.b has
 * two, and dropdb.gone has one. Before each test, a fresh window connects and expands stats in the
 * connection tree. A test selects a tree path with select(), opens a tab through a menu with
 * open(), waits for its documents, then acts through popup menus, keys and buttons. Long-running
 * operations are real sleep commands sent from separate clients so the task monitor has something
 * to list and kill.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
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
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * The statistics tabs and the task monitor, opened from the window's menus as a user does, against
 * the in-process stand-in server.
 */
class StatsJobsTest {

	/**
	 * Shared by every test and set up once in startServer.
	 */
	private static MongoServer server;
	private static String uri;
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	/**
	 * The connection tree's viewer; select() and waitForItem() search it.
	 */
	private TreeViewer viewer;

	@BeforeAll
	static void startServer() {
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		client = new MongoClient(new MongoClientURI(uri));
		MongoDatabase db = client.getDatabase("stats");
		// Three documents in a and two in b give the counts of 2 collections and 5 objects in the
		// database statistics.
		for (int i = 0; i < 3; i++)
			db.getCollection("a").insertOne(new Document("n", i));
		// Creates the index named n_1 that showPropertiesOfAnIndexAddsItsSize selects.
		db.getCollection("a").createIndex(new Document("n", 1));
		for (int i = 0; i < 2; i++)
			db.getCollection("b").insertOne(new Document("n", i));
		// A collection that one test drops after opening its statistics.
		client.getDatabase("dropdb").getCollection("gone").insertOne(new Document());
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
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		((MongoDatabaseController) window.controller).connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		TreeItem db = waitForItem("stats");
		viewer.expandToLevel(db.getData(), 1);
		// The expansion loads children asynchronously, so the wait is for exactly a and b, with a
		// first.
		waitFor(() -> db.getItemCount() == 2 && db.getItem(0).getText().equals("a"), "the collections of stats");
	}

	@AfterEach
	void closeWindow() {
		((MongoDatabaseController) window.controller).getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void serverStatusShowsTheServerDocumentExpanded() {
		// A path of one label selects the connection item itself.
		select("local");
		StatsTab tab = open("File", "Server Status");
		// The version comes from the 6.0.0 string the server was started with.
		assertEquals("6.0.0", waitForDocs(tab, 1).get(0).getFieldValue("version"));
		assertExpanded(tab, "serverStatus");
	}

	@Test
	void serverBuildInfoShowsTheBuildDocumentExpanded() {
		select("local", "stats");
		StatsTab tab = open("File", "Server Build Info");
		assertEquals("6.0.0", waitForDocs(tab, 1).get(0).getFieldValue("version"));
		assertExpanded(tab, "buildInfo");
	}

	@Test
	void databaseStatisticsCountCollectionsAndObjects() {
		select("local", "stats");
		StatsTab tab = open("Database", "Database Statistics");
		t3.utils.document.Document stats = waitForDocs(tab, 1).get(0);
		// Stats values are numbers of unspecified type, so they are compared through intValue.
		assertEquals(2, ((Number) stats.getFieldValue("collections")).intValue());
		assertEquals(5, ((Number) stats.getFieldValue("objects")).intValue());
		assertExpanded(tab, "stats");
	}

	@Test
	void collectionStatisticsOfAllCollectionsAreTableRowsThatMatchTheData() {
		select("local", "stats");
		StatsTab tab = open("Database", "Collection Statistics");
		List<t3.utils.document.Document> rows = waitForDocs(tab, 2);
		// Per-collection statistics open as one table row per collection, not as expanded trees.
		assertEquals(DocsViewContainer.Views.TABLE, docsView(tab).getActiveView());
		assertEquals(List.of("stats.a", "stats.b"), List.of(rows.get(0).getFieldValue("ns"), rows.get(1).getFieldValue("ns")));
		assertEquals(3, ((Number) rows.get(0).getFieldValue("count")).intValue());
		assertEquals(2, ((Number) rows.get(1).getFieldValue("count")).intValue());
	}

	@Test
	void showStatisticsOfACollectionRefreshesAndCopies() {
		select("local", "stats", "b");
		StatsTab tab = open("Collection", "Show Statistics");
		t3.utils.document.Document stats = waitForDocs(tab, 1).get(0);
		assertEquals(2, ((Number) stats.getFieldValue("count")).intValue());
		assertExpanded(tab, "b");

		// Inserted behind the tab's back, so only a refresh can raise the count from 2 to 3.
		client.getDatabase("stats").getCollection("b").insertOne(new Document("n", 2));
		popup(tab, "Refresh View");
		// Integer.valueOf(3) matches only an Integer value, and the size check keeps the refreshed
		// list to one document.
		waitFor(() -> docs(tab).size() == 1 && Integer.valueOf(3).equals(docs(tab).get(0).getFieldValue("count")), "the new count");

		Field count = docs(tab).get(0).getField("count");
		// Selecting the count field sets what the copy commands act on.
		docsView(tab).getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(count), true);
		popup(tab, "Copy Value To Clipboard");
		assertEquals("3", clipboard());
		popup(tab, "Copy Field To Clipboard");
		// The field copy gives the key and value as JSON text.
		assertEquals("\"count\": 3", clipboard());
		popup(tab, "Copy Document To Clipboard");
		assertTrue(clipboard().contains("\"ns\": \"stats.b\""), clipboard());
	}

	@Test
	void copyKeysOfAReadOnlyViewCopyAsTheMenuItemsDo() {
		select("local", "stats", "b");
		StatsTab tab = open("Collection", "Show Statistics");
		Field count = waitForDocs(tab, 1).get(0).getField("count");
		Tree tree = docsView(tab).getDocsTreeView().getTreeViewer().getTree();
		docsView(tab).getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(count), true);
		// MOD1+C copies the value, MOD1+Shift+C the document and MOD1+Alt+C the field, matching
		// the popup commands of the previous test.
		key(tree, 'c', SWT.MOD1);
		assertEquals("2", clipboard());
		key(tree, 'c', SWT.MOD1 | SWT.SHIFT);
		assertTrue(clipboard().contains("\"ns\": \"stats.b\""), clipboard());
		key(tree, 'c', SWT.MOD1 | SWT.ALT);
		assertEquals("\"count\": 2", clipboard());
	}

	@Test
	void showPropertiesOfAnIndexAddsItsSize() {
		// Index nodes load only when the collection is expanded, so a is expanded before its index
		// is selected.
		viewer.expandToLevel(waitForItem("stats", "a").getData(), 1);
		select("local", "stats", "a", "n_1");
		StatsTab tab = open("Index", "Show Properties");
		t3.utils.document.Document index = waitForDocs(tab, 1).get(0);
		assertEquals("n_1", index.getFieldValue("name"));
		// The size is not part of the index description; its presence shows the properties tab
		// merged it in from collStats.
		assertTrue(index.getFieldValue("size") instanceof Number, "size from collStats");
		assertExpanded(tab, "n_1");
	}

	@Test
	void secondRefreshWhileOneRunsSaysPreviousOperationStillRunning() {
		select("local", "stats");
		StatsTab tab = open("Database", "Database Statistics");
		waitForDocs(tab, 1);
		List<String> said = new ArrayList<>();
		// The handler is registered before the refreshes and captures the labels of the Busy
		// dialog the second one raises.
		onShell("Busy", s -> {
			all(s, Label.class).forEach(l -> said.add(l.getText()));
			s.close();
		});
		tab.refresh();
		// Issued straight after the first refresh, while that refresh is still running.
		tab.refresh();
		waitFor(() -> !said.isEmpty(), "the busy message");
		assertTrue(said.contains("Previous operation still running!"), said.toString());
	}

	@Test
	void statisticsOfACollectionDroppedMeanwhileShowTheServerErrorInTheStatusBar() {
		viewer.expandToLevel(waitForItem("dropdb").getData(), 1);
		select("local", "dropdb", "gone");
		StatsTab tab = open("Collection", "Show Statistics");
		waitForDocs(tab, 1);

		// Dropped from the shared client, so the tab's refresh meets a missing collection.
		client.getDatabase("dropdb").getCollection("gone").drop();
		// Any error dialog the failing refresh raises is closed, and the error is then read from
		// the tab's status labels.
		onShell("Error", Shell::close);
		tab.refresh();
		String error = "Collection [dropdb.gone] not found.";
		waitFor(() -> all(tab, Label.class).stream().anyMatch(l -> l.getText().equals(error)), "the error in the status bar");
	}

	@Test
	void taskMonitorListsARunningSleepAndKillsIt() throws Exception {
		// The sleep is already running before the monitor opens, so its first listing includes it.
		CompletableFuture<String> sleeper = sleep();
		waitForSleeps(1);
		select("local", "stats");
		TaskMonitorTab tab = (TaskMonitorTab) open("Database", "Task Monitor");
		waitFor(() -> sleepOp(tab) != null, "the sleep in the list");

		docsView(tab).getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(sleepOp(tab)), true);
		// Answers the confirmation that Kill Operation asks for, and is registered before the
		// button is pressed.
		onShell("Kill Operation", s -> press(s, "OK"));
		press(tab, "Kill Operation");
		// The kill has ended when the sleeper's command has returned and no "Editing" status label
		// is left.
		waitFor(() -> sleeper.isDone() && all(tab, Label.class).stream().noneMatch(l -> l.getText().startsWith("Editing")),
				"the kill to end");
		// The sleep ends early with the server's interruption message rather than "no error".
		assertTrue(sleeper.get().contains("operation was interrupted"), sleeper.get());

		popup(tab, "Refresh View");
		// After the kill only the currentOp command that produced the listing remains.
		waitFor(() -> docs(tab).size() == 1, "the list without the sleep");
		assertEquals(null, sleepOp(tab));
	}

	@Test
	void taskMonitorKillsFromItsContextMenuAndWithShiftDel() {
		select("local", "stats");
		TaskMonitorTab tab = (TaskMonitorTab) open("Database", "Task Monitor");
		// Each kill path gets its own sleep, so the context menu and Shift+Del are both checked on
		// a live operation.
		killSleep(tab, () -> popup(tab, "Kill Operation..."));
		Tree tree = docsView(tab).getDocsTreeView().getTreeViewer().getTree();
		killSleep(tab, () -> key(tree, SWT.DEL, SWT.SHIFT));
	}

	/** Starts a sleep, selects it after a refresh, kills it by the action and checks that it ended. */
	private void killSleep(TaskMonitorTab tab, Runnable kill) {
		CompletableFuture<String> sleeper = sleep();
		waitForSleeps(1);
		// A refresh started while the tab is still busy would only raise the "Previous operation
		// still running!" message, so the tab is waited on first.
		waitFor(() -> idle(tab), "the tab to be idle");
		popup(tab, "Refresh View");
		waitFor(() -> idle(tab) && sleepOp(tab) != null, "the sleep in the list");
		docsView(tab).getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(sleepOp(tab)), true);
		onShell("Kill Operation", s -> press(s, "OK"));
		kill.run();
		waitFor(sleeper::isDone, "the kill to end");
		assertTrue(sleeper.join().contains("operation was interrupted"), sleeper.join());
	}

	private static boolean idle(StatsTab tab) {
		// A tab is busy while a status label starts with "Getting" or "Editing".
		return all(tab, Label.class).stream().noneMatch(l -> l.getText().startsWith("Getting") || l.getText().startsWith("Editing"));
	}

	@Test
	void taskMonitorPagesWithLastPageAndLimits() throws Exception {
		// Three sleeps plus the currentOp that lists them make four operations.
		List<CompletableFuture<String>> sleepers = List.of(sleep(), sleep(), sleep());
		try {
			waitForSleeps(3);
			select("local", "stats");
			TaskMonitorTab tab = (TaskMonitorTab) open("Database", "Task Monitor");
			// Three sleeps and the currentOp command itself, in the order they started.
			waitFor(() -> docs(tab).size() == 4, "four operations");
			Text skip = text(tab, "Skip this number of operations");
			Text limit = text(tab, "Number of operations to show on page");

			limit.setText("3");
			// With a limit of 3 and four operations, the last page starts at skip 4 - 3 = 1.
			mouseUp(tab, "Show last page of operations");
			waitFor(() -> skip.getText().equals("1"), "the last page to start at 1");
			assertEquals(3, docs(tab).size());
			// The third row of that page is the currentOp command itself, the last to start.
			assertTrue(docs(tab).get(2).getField("command") instanceof ObjectField);
			assertTrue(((ObjectField) docs(tab).get(2).getField("command")).hasField("currentOp"));

			// Limit 0 shows one operation per page; a skip beyond the end shows none.
			limit.setText("0");
			skip.setText("0");
			tab.refresh();
			// A limit of 0 is raised to 1, giving a page of one operation.
			waitFor(() -> limit.getText().equals("1") && docs(tab).size() == 1, "a page of one");
			skip.setText("9");
			tab.refresh();
			// Skip 9 is past the four operations, so the page is empty and the field keeps 9.
			waitFor(() -> docs(tab).isEmpty(), "an empty page");
			assertEquals("9", skip.getText());

			// The limit field caps what is typed at 1000.
			limit.setText("5000");
			Event enter = new Event();
			enter.keyCode = '\r';
			// The cap is applied when Enter is pressed in the field.
			limit.notifyListeners(SWT.KeyDown, enter);
			assertEquals("1000", limit.getText());
		} finally {
			// Every remaining sleep is killed with killOp and each future is awaited for up to 20
			// seconds, so none of the 60-second sleeps outlives the test.
			MongoDatabase admin = client.getDatabase("admin");
			for (Document op : admin.runCommand(new Document("currentOp", 1)).getList("inprog", Document.class)) {
				if (op.get("command", Document.class).containsKey("sleep"))
					admin.runCommand(new Document("killOp", 1).append("op", op.get("opid")));
			}
			for (CompletableFuture<String> s : sleepers)
				s.get(20, TimeUnit.SECONDS);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Runs {sleep: 1, millis: 60000} from another client; completes with its error message. */
	private CompletableFuture<String> sleep() {
		// Runs on the common fork-join pool through its own client, so the blocking sleep never
		// ties up the shared client. Each failure becomes its message.
		return CompletableFuture.supplyAsync(() -> {
			try (MongoClient other = new MongoClient(new MongoClientURI(uri))) {
				other.getDatabase("admin").runCommand(new Document("sleep", 1).append("millis", 60_000));
				return "no error";
			} catch (RuntimeException e) {
				return e.getMessage();
			}
		});
	}

	private void waitForSleeps(int n) {
		// Passes only when exactly n operations in currentOp carry a sleep key in their command.
		waitFor(() -> client.getDatabase("admin").runCommand(new Document("currentOp", 1)).getList("inprog", Document.class)
				.stream().filter(op -> op.get("command", Document.class).containsKey("sleep")).count() == n, n + " sleeps");
	}

	private t3.utils.document.Document sleepOp(TaskMonitorTab tab) {
		// The first listed operation whose command is an object with a sleep field, or null when
		// there is none.
		for (t3.utils.document.Document op : docs(tab)) {
			if (op.getField("command") instanceof ObjectField && ((ObjectField) op.getField("command")).hasField("sleep"))
				return op;
		}
		return null;
	}

	/** Selects the tree item under the connection item at that path of labels (the first is the connection). */
	private void select(String... path) {
		String[] below = new String[path.length - 1];
		System.arraycopy(path, 1, below, 0, below.length);
		// The first label is not compared. A path of one selects the first root item, and longer
		// paths resolve the rest through waitForItem. For example, ("local", "stats", "b") looks
		// up stats and then b under the first connection.
		TreeItem item = below.length == 0 ? viewer.getTree().getItem(0) : waitForItem(below);
		viewer.setSelection(new StructuredSelection(item.getData()));
	}

	/** Chooses the item of a main menu and returns the tab it opened. */
	private StatsTab open(String menu, String item) {
		for (MenuItem top : window.getShell().getMenuBar().getItems()) {
			if (top.getText().replace("&", "").equals(menu)) {
				Menu sub = top.getMenu();
				// A Show event lets the menu's show listeners update its items before one is
				// chosen.
				sub.notifyListeners(SWT.Show, new Event());
				for (MenuItem mi : sub.getItems()) {
					if (mi.getText().replace("&", "").equals(item)) {
						mi.notifyListeners(SWT.Selection, new Event());
						// The tab opened by the item is expected to be the selected one of the
						// window's first CTabFolder.
						return (StatsTab) find(window.getShell(), CTabFolder.class).getSelection().getControl();
					}
				}
			}
		}
		throw new IllegalStateException("No menu item " + menu + " > " + item);
	}

	private void popup(StatsTab tab, String item) {
		Menu menu = docsView(tab).getDocsTreeView().getTreeViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem mi : menu.getItems()) {
			// Menu text may carry an accelerator after a tab character, so only the part before it
			// is compared.
			if (mi.getText().split("\t")[0].equals(item)) {
				mi.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new IllegalStateException("No context menu item " + item);
	}

	private static void key(Control control, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		// No character is set, unlike IntelliShell's key helper: these bindings are matched on key
		// code and modifiers.
		event.stateMask = stateMask;
		control.notifyListeners(SWT.KeyDown, event);
	}

	private void mouseUp(Composite parent, String toolTip) {
		for (Label label : all(parent, Label.class)) {
			if (toolTip.equals(label.getToolTipText())) {
				// These buttons are labels that act on MouseUp and are found by their tooltip.
				label.notifyListeners(SWT.MouseUp, new Event());
				return;
			}
		}
		throw new IllegalStateException("No button " + toolTip);
	}

	private static Text text(Composite parent, String toolTip) {
		// Throws NoSuchElementException when no field has that tooltip.
		return all(parent, Text.class).stream().filter(t -> toolTip.equals(t.getToolTipText())).findFirst().get();
	}

	private static DocsView docsView(StatsTab tab) {
		return find(tab, DocsView.class);
	}

	private static List<t3.utils.document.Document> docs(StatsTab tab) {
		return docsView(tab).getDocuments();
	}

	private List<t3.utils.document.Document> waitForDocs(StatsTab tab, int n) {
		// The count must match exactly, so a list that is still filling keeps the wait going.
		waitFor(() -> docs(tab).size() == n, n + " documents");
		return docs(tab);
	}

	/** The tab shows one root document with that label, expanded. */
	private static void assertExpanded(StatsTab tab, String name) {
		Tree tree = docsView(tab).getDocsTreeView().getTreeViewer().getTree();
		assertEquals(1, tree.getItemCount());
		TreeItem root = tree.getItem(0);
		assertTrue(root.getText().endsWith(name), root.getText());
		assertTrue(root.getExpanded());
		// The root must also have children, so an empty document fails.
		assertFalse(root.getItemCount() == 0);
	}

	private TreeItem waitForItem(String... path) {
		TreeItem[] found = new TreeItem[1];
		// The assignment inside the condition keeps the last lookup, which is the one that
		// succeeded when the wait ends.
		waitFor(() -> (found[0] = item(viewer.getTree().getItems(), path, 0)) != null, String.join(" > ", path));
		return found[0];
	}

	/** Looks for the path below the connection item. */
	private static TreeItem item(TreeItem[] items, String[] path, int depth) {
		if (depth == 0)
			return items.length == 0 ? null : item(items[0].getItems(), path, 1);
		for (TreeItem item : items) {
			if (item.getText().equals(path[depth - 1]))
				return depth == path.length ? item : item(item.getItems(), path, depth + 1);
		}
		return null;
	}
}
