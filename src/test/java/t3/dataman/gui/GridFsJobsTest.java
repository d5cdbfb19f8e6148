/*
 * Drives the GridFS features end to end through the real application window, seeding a bucket
 * named "photos" in a fresh database on an in-process MongoDB server for each test. Each test
 * opens that bucket from the connections tree into a GridFS tab, then works the tab's widgets or
 * calls the controller directly. It checks both the table rows and the stored files and chunks
 * collections. The server and one shared client live for the whole class, while a new Display and
 * window are built before each test and disposed after it. Background GridFS work runs on threads
 * whose names start with "GridFS", and busy() waits for them and pumps the event loop so their
 * posted callbacks reach the table before any assertion.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.properties.AppProperties;

/**
 * The jobs of the GridFS issue, run through the tree, the GridFS tab and the controller as Main
 * wires them, against the in-process stand-in server. The native file and folder choosers cannot
 * be driven, so adding and saving call the controller as the tab does, with the tab as callbacks.
 */
class GridFsJobsTest {

	/**
	 * Started once in startServer and shut down in stopServer, so every test in the class talks to
	 * the same server.
	 */
	private static MongoServer server;
	private static String uri;
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	private GridFsViewTab tab;
	private Table table;
	private String db;

	@BeforeAll
	static void startServer() {
		// Port 0 lets the system pick a free port; the real port is read back from the bound
		// address to build the URI.
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		// Used only by the test itself to seed and inspect collections; the application opens its
		// own connection from the same URI in openTab.
		client = new MongoClient(new MongoClientURI(uri));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	/**
	 * Saved before each test so closeWindow can restore it, because AppProperties.INSTANCE is one
	 * shared object that outlives each window.
	 */
	private boolean richWelcomePage;

	@BeforeEach
	void openWindow() {
		richWelcomePage = AppProperties.INSTANCE.isUseRichContentWelcomePage();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		// Forgetting these remembered answers gives each test the same starting state;
		// copyColumnValuesAndSettingsMenu relies on the absolute path and confirm view entries
		// being unset.
		for (String key : List.of("gridfs_add_abs_path", "gridfs_replace", "gridfs_confirm_view"))
			AppProperties.INSTANCE.getDontAskAgainSettings().remove(key);
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		// A fixed size gives table cells real bounds, which clickCell needs before it can click
		// inside one.
		window.getShell().setSize(1400, 900);
	}

	@AfterEach
	void closeWindow() {
		// Connections are closed while the display still exists, before the shell and display are
		// disposed.
		window.controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(richWelcomePage);
	}

	@Test
	void openBucketFromTreeListsItsFiles() {
		seed("open", "a.txt", "text/plain", "hello");
		openTab();
		assertEquals(List.of("a.txt"), names());
		TableItem row = table.getItem(0);
		// "hello" is five bytes, so the size column shows 5.
		assertEquals("5", row.getText(1));
		assertEquals("text/plain", row.getText(2));
		assertEquals("5d41402abc4b2a76b9719d911017c592", row.getText(4));
	}

	@Test
	void addFilesWithAndWithoutPathsThenReplace(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
		seed("add");
		openTab();
		// Each file is tiny, so each one is stored as a single chunk.
		File a = write(dir, "a.txt", "one"), b = write(dir, "b.html", "<p/>"), c = write(dir, "c.bin", "xyz");
		run(cb -> window.controller.addFiles(connection(), db, "photos", cb, List.of(a, b, c), false, false));
		assertEquals(List.of("a.txt", "b.html", "c.bin"), names());
		assertEquals("text/html", table.getItem(1).getText(2));
		// The first flag makes the stored name the full local path, so this adds a fourth row
		// instead of matching the existing "a.txt".
		run(cb -> window.controller.addFiles(connection(), db, "photos", cb, List.of(a), true, false));
		assertEquals(a.getAbsolutePath(), table.getItem(3).getText(0));

		write(dir, "a.txt", "second");
		// The second flag replaces the stored "a.txt" with the new six-byte content, and the
		// replaced row moves to the end of the list.
		run(cb -> window.controller.addFiles(connection(), db, "photos", cb, List.of(a), false, true));
		assertEquals(List.of("b.html", "c.bin", a.getAbsolutePath(), "a.txt"), names());
		Document stored = files().find(Filters.eq("filename", "a.txt")).first();
		assertEquals(6L, ((Number) stored.get("length")).longValue());
		assertEquals(4, files().countDocuments());
		// Four files of one chunk each; the replaced file's old chunk is gone, otherwise there
		// would be five.
		assertEquals(4, chunks().countDocuments());
	}

	@Test
	void searchByEachCriterion() {
		List<ObjectId> ids = seed("find", "a.txt", "text/plain", "1", "b.png", "image/png", "22", "c.TXT", "text/plain", "333");
		// Only the first file's upload date is moved back; the other two keep the time they were
		// saved, which the date searches below rely on.
		files().updateOne(Filters.eq("_id", ids.get(0)), Updates.set("uploadDate", new Date(1_600_000_000_000L)));
		openTab();
		assertEquals(List.of("a.txt", "c.TXT"), search(0, "TXT"));
		assertEquals(List.of("b.png"), search(1, "ObjectId(\"" + ids.get(1).toHexString() + "\")"));
		assertEquals(List.of("b.png"), search(2, "image"));
		assertEquals(List.of("a.txt"), search(3, "2021-01-01"));
		assertEquals(List.of("b.png", "c.TXT"), search(4, "2020-09-13 12:26:40.001"));
		// Sizes are 1, 2 and 3 bytes: criterion 3 with type 5 matches the 1 and 2 byte files,
		// while criterion 2 with type 6 matches only the 3 byte file.
		assertEquals(List.of("a.txt", "b.png"), search(5, "3"));
		assertEquals(List.of("c.TXT"), search(6, "2"));
		assertEquals(List.of("b.png"), search(7, "B6D767D2F8ED5D21A44B0E5886680CB9"));
		// Empty criteria with type 0 match every file.
		assertEquals(List.of("a.txt", "b.png", "c.TXT"), search(0, ""));
	}

	@Test
	void sortPageAndResortByHeader() {
		// Sizes are b=2, d=4, a=1, c=3, e=5, so sorting by size in descending order gives e, d, c,
		// b, a.
		seed("page", "b", null, "22", "d", null, "4444", "a", null, "1", "c", null, "333", "e", null, "55555");
		openTab();
		Combo sortBy = all(tab, Combo.class).get(1);
		sortBy.select(2);
		sortBy.notifyListeners(SWT.Selection, new Event());
		// Toggling the order tool makes the sort descending, which gives the first page e, d.
		tool("Current order: ascending").notifyListeners(SWT.Selection, new Event());
		text("Number of files to display").setText("2");
		assertEquals(List.of("e", "d"), page("Show first page of files"));
		assertEquals(List.of("c", "b"), page("Show next page of files"));
		// The last page of two rows out of five starts at skip 5 − 2 = 3, so it shows b, a rather
		// than a lone a.
		assertEquals(List.of("b", "a"), page("Show last page of files"));
		assertEquals("3", text("Skip this number of files").getText());
		// Going back from skip 3 by the page size gives skip 1, so the rows are d, c.
		assertEquals(List.of("d", "c"), page("Show previous page of files"));
		// A header click re-sorts only the rows on the page by name, giving c, d with an upward
		// indicator; a second click reverses them.
		table.getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("c", "d"), names());
		assertEquals(SWT.UP, table.getSortDirection());
		table.getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("d", "c"), names());
	}

	@Test
	void renameRetypeAndEditMetaData() {
		seed("edit", "a.txt", "text/plain", "x");
		openTab();
		select(0);
		// F2 opens the name cell editor on the selected row; the type cell below is first focused
		// by a click, then opened with Enter.
		key(SWT.F2, 0);
		edit("renamed.txt");
		waitFor(() -> "renamed.txt".equals(table.getItem(0).getText(0)) && !busy(), "the new name");
		assertEquals("renamed.txt", stored().get("filename"));

		clickCell(0, 2);
		key(SWT.CR, 0);
		edit("text/markdown");
		waitFor(() -> "text/markdown".equals(table.getItem(0).getText(2)) && !busy(), "the new type");
		assertEquals("text/markdown", stored().get("contentType"));

		// Registered before Validate is pressed, so the validation dialog's text is captured and
		// the dialog is closed as soon as it appears.
		List<String> valid = dialogText("JSON Validation");
		onShell("renamed.txt - Meta Data", s -> {
			all(s, JsonEditor.class).get(0).getDocument().set("{ tag: 'x', n: 2 }");
			press(s, "Validate");
			// Update is posted through timerExec so it runs on a later turn of the event loop
			// instead of inside the Validate handler.
			display.timerExec(300, () -> press(s, "Update"));
		});
		// Opens the dialog modally; the handler registered by onShell above fills and submits it.
		tab.editMetaData();
		waitFor(() -> table.getItem(0).getText(6).contains("\"tag\"") && !busy(), "the meta data");
		assertEquals(new Document("tag", "x").append("n", 2), stored().get("metadata"));
		assertEquals("The JSON is valid.", valid.get(0));

		onShell("renamed.txt - Meta Data", s -> press(s, "Clear"));
		tab.editMetaData();
		// Column 6 shows the meta data as JSON, and it is empty once Clear has removed the field
		// from the stored document.
		waitFor(() -> table.getItem(0).getText(6).isEmpty() && !busy(), "the meta data removed");
		assertFalse(stored().containsKey("metadata"));
	}

	@Test
	void saveToDiskAndViewFile(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
		// A name unique to this run keeps waitForViewCopy from finding a copy left in the
		// temporary directory by an earlier run.
		String viewName = "view-" + System.nanoTime() + ".txt";
		seed("save", "a.txt", null, "alpha", "/abs/path/b.bin", null, "beta", viewName, null, "gamma");
		openTab();
		List<GridFsFile> rows = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			rows.add((GridFsFile) item.getData());
		}
		// The stored name "/abs/path/b.bin" is written out as b.bin directly under the target
		// folder.
		run(cb -> window.controller.writeOutFiles(connection(), db, "photos", cb, rows.subList(0, 2), dir.toString()));
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(dir.resolve("a.txt")));
		assertArrayEquals("beta".getBytes(), Files.readAllBytes(dir.resolve("b.bin")));

		// Sets the remembered answer for the view confirmation, and the "View File" shell that
		// still appears is closed as soon as it opens.
		AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_confirm_view", 0);
		onShell("View File", Shell::close);
		select(2);
		// F3 views the selected file, which writes a temporary copy that waitForViewCopy looks
		// for.
		key(SWT.F3, 0);
		File copy = waitForViewCopy(viewName);
		assertArrayEquals("gamma".getBytes(), Files.readAllBytes(copy.toPath()));
		// Removes the copy and then its folder so temporary files do not build up across runs.
		copy.delete();
		copy.getParentFile().delete();
	}

	@Test
	void removeSelectedFilesWithDel() {
		seed("remove", "a", null, "1", "b", null, "2", "c", null, "3");
		openTab();
		// Rows 0 and 2 are selected, so only the middle file "b" should remain.
		table.setSelection(new int[] { 0, 2 });
		// Confirms the removal dialog that DEL opens.
		onShell("Remove files", s -> press(s, "Remove files"));
		key(SWT.DEL, 0);
		waitFor(() -> names().equals(List.of("b")), "the rows removed");
		assertEquals(1, files().countDocuments());
		assertEquals(1, chunks().countDocuments());
	}

	@Test
	void copyColumnValuesAndSettingsMenu() {
		seed("copy", "a.txt", null, "1", "b.txt", null, "22");
		openTab();
		clickCell(0, 1);
		table.selectAll();
		// MOD1 plus 'c' copies the focused column of each selected row; with the size column
		// focused that gives the sizes 1 and 2, one per line.
		key('c', SWT.MOD1);
		assertEquals("1\n2", clipboard());

		List<Menu> shown = new ArrayList<>();
		Listener onShow = e -> {
			if (e.widget instanceof Menu)
				shown.add((Menu) e.widget);
		};
		// The settings menu is created by the tool's handler, so a display filter on SWT.Show is
		// the way to catch the menu object once it opens.
		display.addFilter(SWT.Show, onShow);
		// Setting this answer to 1 shows its menu item as checked, while the two unset answers
		// show their items as unchecked and checked.
		AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_replace", 1);
		tool("Settings").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> !shown.isEmpty(), "the settings menu");
		display.removeFilter(SWT.Show, onShow);
		MenuItem[] items = shown.get(0).getItems();
		assertEquals(List.of(false, true, true), List.of(items[0].getSelection(), items[1].getSelection(), items[3].getSelection()));
		// Items 0, 1 and 3 are flipped and their listeners told, which stores the answers 1, 0 and
		// 0 checked below.
		for (int i : new int[] { 0, 1, 3 }) {
			items[i].setSelection(!items[i].getSelection());
			items[i].notifyListeners(SWT.Selection, new Event());
		}
		shown.get(0).setVisible(false);
		AppProperties.DontAskAgainSettings answers = AppProperties.INSTANCE.getDontAskAgainSettings();
		assertEquals(List.of(1, 0, 0), List.of(answers.get("gridfs_add_abs_path"), answers.get("gridfs_replace"), answers.get("gridfs_confirm_view")));
	}

	@Test
	void errorPathsShowMessagesAndCancelStopsAdd(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
		seed("errors", "a.txt", null, "1");
		openTab();
		List<String> idError = dialogText("Find Files");
		// "12345" is too short to be an object id, so the id search reports an error instead of
		// running.
		search(1, "12345");
		assertEquals("Invalid file object id.", idError.get(0));
		List<String> dateError = dialogText("Find Files");
		// Month 13 makes the date unparseable.
		search(3, "2021-13-01");
		assertEquals("Invalid date format", dateError.get(0));

		select(0);
		List<String> jsonError = dialogText("JSON Parse Error");
		onShell("a.txt - Meta Data", s -> {
			all(s, JsonEditor.class).get(0).getDocument().set("{\n  a: 1,\n  b: }");
			press(s, "Update");
			// After the parse error the meta data dialog opens again with the same title, and
			// Cancel ends it without storing anything.
			onShell("a.txt - Meta Data", again -> press(again, "Cancel"));
		});
		tab.editMetaData();
		assertTrue(jsonError.get(0).endsWith("at line 3, col 6"), jsonError.get(0));
		assertFalse(stored().containsKey("metadata"));

		// Three million bytes span several chunks, so progress is reported during the upload and
		// the cancel can act before it ends.
		byte[] big = new byte[3_000_000];
		File bigFile = dir.resolve("big.bin").toFile();
		Files.write(bigFile.toPath(), big);
		run(cb -> window.controller.addFiles(connection(), db, "photos", new Relay(cb) {
			@Override
			public void updateProgress(int percentageDone) {
				// Cancelling at the first progress report must leave the bucket as seeded: one
				// file and one chunk.
				window.controller.cancelGridFSOperation(this);
			}
		}, List.of(bigFile), false, false));
		assertEquals(List.of("a.txt"), names());
		assertEquals(1, files().countDocuments());
		assertEquals(1, chunks().countDocuments());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Drops the database and stores files in its bucket "photos", given as name, content type and
	 * content; returns their ids.
	 */
	private List<ObjectId> seed(String database, String... files) {
		// The database name is kept in the field so files(), chunks(), stored() and openTab() use
		// it.
		db = database;
		client.getDatabase(database).drop();
		// Creating the files collection makes the bucket show in the tree even when no files are
		// given, as with seed("add").
		client.getDatabase(database).createCollection("photos.files");
		@SuppressWarnings("deprecation")
		GridFS gridFs = new GridFS(client.getDB(database), "photos");
		List<ObjectId> ids = new ArrayList<>();
		for (int i = 0; i < files.length; i += 3) {
			// Arguments come in triples of name, content type and content; a trailing partial
			// triple would run past the array.
			GridFSInputFile file = gridFs.createFile(files[i + 2].getBytes(StandardCharsets.UTF_8));
			file.setFilename(files[i]);
			file.setContentType(files[i + 1]);
			file.save();
			ids.add((ObjectId) file.getId());
		}
		return ids;
	}

	/** Connects, expands the database, selects the bucket and opens it as GridFS › Open GridFS View does. */
	private void openTab() {
		// The lambdas below read this local copy of the database name.
		String database = db;
		((MongoDatabaseController) window.controller).connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		TreeViewer viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		// The tree must hold exactly one connection with the database node under it before the
		// node can be expanded.
		waitFor(() -> viewer.getTree().getItemCount() == 1 && item(viewer.getTree().getItem(0), database) != null, "the database");
		TreeItem dbItem = item(viewer.getTree().getItem(0), database);
		// Expanding one level loads the database's children, among them the "photos" bucket node.
		viewer.expandToLevel(dbItem.getData(), 1);
		waitFor(() -> item(dbItem, "photos") != null, "the bucket");
		viewer.setSelection(new StructuredSelection(item(dbItem, "photos").getData()));
		window.getOpenConnectionsTree().openGridFS();
		// The selected tab of the shell's first CTabFolder is the GridFS tab that openGridFS has
		// just opened.
		tab = (GridFsViewTab) find(window.getShell(), CTabFolder.class).getSelection().getControl();
		// Without a window manager, a tab opened after start-up is laid out on the next resize.
		window.getShell().setSize(1390, 890);
		table = all(tab, Table.class).get(0);
		long count = files().countDocuments();
		// The table is ready once it holds one row per stored file and no GridFS thread runs.
		waitFor(() -> table.getItemCount() == count && !busy(), "the files");
	}

	private Connection connection() {
		// Each test opens a single connection, so it is the first item of the tree.
		TreeItem conn = window.getOpenConnectionsTree().getConnTreeViewer().getTree().getItem(0);
		return ((ConnectionNode) conn.getData()).getConnection();
	}

	private MongoCollection<Document> files() {
		return client.getDatabase(db).getCollection("photos.files");
	}

	private MongoCollection<Document> chunks() {
		return client.getDatabase(db).getCollection("photos.chunks");
	}

	private Document stored() {
		// Tests that use this hold a single file, so the first document is that file.
		return files().find().first();
	}

	/** Runs a controller call with the tab as callbacks, relayed to see its operationDone. */
	private void run(Consumer<Relay> call) {
		Relay relay = new Relay(tab);
		call.accept(relay);
		// Returns only after the controller reports operationDone through the relay.
		waitFor(() -> relay.done, "the operation");
	}

	/** Passes every callback on to the tab and notes the end of the operation. */
	private class Relay implements GridFsViewControllerCallbacks {
		private final GridFsViewControllerCallbacks to;
		/**
		 * Volatile so a write made on another thread is seen by the polling in run.
		 */
		volatile boolean done;

		Relay(GridFsViewControllerCallbacks to) {
			this.to = to;
		}

		@Override
		public void operationDone() {
			to.operationDone();
			// Set after the tab has handled the end of the operation, so the table is up to date
			// when run returns.
			done = true;
		}

		@Override
		public void showResult(GridFsResult result) {
			to.showResult(result);
		}

		@Override
		public void addFile(GridFsFile file, boolean replace) {
			to.addFile(file, replace);
		}

		@Override
		public void updateView() {
			to.updateView();
		}

		@Override
		public void updateView(GridFsFile select) {
			to.updateView(select);
		}

		@Override
		public void updateProgress(int percentageDone) {
			to.updateProgress(percentageDone);
		}

		@Override
		public void removeFile(GridFsFile file) {
			to.removeFile(file);
		}

		@Override
		public Connection getConnection() {
			return to.getConnection();
		}
	}

	/** Chooses the search type (its index in the combo), types the criteria and runs the query. */
	private List<String> search(int type, String criteria) {
		Combo types = all(tab, Combo.class).get(0);
		types.select(type);
		types.notifyListeners(SWT.Selection, new Event());
		// The criteria are typed into the first StandaloneEditor's text; refreshView then runs the
		// query.
		all(tab, StandaloneEditor.class).get(0).getText().setText(criteria);
		tab.refreshView();
		waitFor(() -> !busy(), "the query");
		return names();
	}

	private List<String> page(String tooltip) {
		tool(tooltip).notifyListeners(SWT.Selection, new Event());
		waitFor(() -> !busy(), "the page");
		return names();
	}

	/**
	 * Whether a GridFS operation still runs; once its thread has ended, the callbacks it posted
	 * are run here.
	 */
	private boolean busy() {
		// Any live thread named with the prefix "GridFS" means an operation is still running.
		if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("GridFS")))
			return true;
		// Drains every pending event so callbacks the finished operation posted to the UI thread
		// run before the caller checks the table.
		while (display.readAndDispatch()) {
		}
		return false;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			names.add(item.getText(0));
		}
		return names;
	}

	private ToolItem tool(String tooltip) {
		for (ToolBar bar : all(tab, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (tooltip.equals(item.getToolTipText()))
					return item;
			}
		}
		// Failing here names the missing tooltip instead of returning null.
		throw new AssertionError("No tool " + tooltip);
	}

	private Text text(String tooltip) {
		// Throws when no text field has this tooltip.
		return all(tab, Text.class).stream().filter(t -> tooltip.equals(t.getToolTipText())).findFirst().get();
	}

	private void select(int row) {
		table.setSelection(row);
		// Table.setSelection sends no selection event, so listeners are notified by hand.
		table.notifyListeners(SWT.Selection, new Event());
	}

	private void key(int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		// The key event goes to the table directly, as its key listeners would receive it.
		table.notifyListeners(SWT.KeyDown, event);
	}

	/** Clicks a cell, which makes it the focus cell and selects its row. */
	private void clickCell(int row, int column) {
		// A cell has zero width until the table is laid out, so the click waits for real bounds.
		waitFor(() -> table.getItem(row).getBounds(column).width > 0, "the cell to be laid out");
		Rectangle cell = table.getItem(row).getBounds(column);
		table.setSelection(row);
		Event click = new Event();
		click.button = 1;
		// The click lands in the middle of the cell so the cell under the mouse is the one asked
		// for.
		click.x = cell.x + cell.width / 2;
		click.y = cell.y + cell.height / 2;
		table.notifyListeners(SWT.MouseDown, click);
	}

	/** Types into the open cell editor and commits with Enter. */
	private void edit(String value) {
		// The visible Text inside the table is the cell editor that is open; hidden ones are
		// skipped.
		Text editor = all(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
		editor.setText(value);
		// DefaultSelection stands for Enter, which commits the edit.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	private File waitForViewCopy(String name) {
		File[] found = new File[1];
		waitFor(() -> {
			File[] dirs = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("gridfs-view"));
			// listFiles returns null when the temporary directory cannot be listed, which is
			// treated as no match.
			for (File d : dirs == null ? new File[0] : dirs) {
				File f = new File(d, name);
				// Five bytes is the length of "gamma", so a partly written copy is not taken.
				if (f.length() == 5)
					found[0] = f;
			}
			return found[0] != null && !busy();
		}, "the temporary copy");
		return found[0];
	}

	private static File write(Path dir, String name, String content) throws IOException {
		// Overwrites any existing file of that name.
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** Collects the labels of the next dialog of this title and closes it. */
	private List<String> dialogText(String title) {
		// Filled later, when the dialog opens, so callers read it only after the action that shows
		// the dialog.
		List<String> text = new ArrayList<>();
		onShell(title, s -> {
			List<String> labels = new ArrayList<>();
			all(s, Label.class).forEach(label -> {
				// Empty labels are skipped so only the dialog's messages are joined.
				if (!label.getText().isEmpty())
					labels.add(label.getText());
			});
			text.add(String.join("\n", labels));
			s.close();
		});
		return text;
	}

	private static <T> T find(Control control, Class<T> type) {
		List<T> found = all(control, type);
		// Fails the test with the type's name when the control holds no such widget.
		assertFalse(found.isEmpty(), "no " + type.getSimpleName());
		return found.get(0);
	}

}
