/*
 * Drives the index tab of the window that Main.createWindow builds, against a MongoServer started
 * once per class, and reads the result through a separate MongoClient. It covers building indexes
 * from scanned fields, TTL and text options, the JSON tab, re-creating indexes and dropping them.
 * Each test seeds collection c of its own database, expands that collection in the connection
 * tree, selects the collection or an index node and opens the tab with openIndexTab. Widgets are
 * found by label or by their position among widgets of one type, so the tests depend on the order
 * of the tab's widgets. Blocking dialogs are answered through onShell, registered before the click
 * that opens them.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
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
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.editors.json.JsonEditor;
import t3.utils.properties.AppProperties;

/**
 * The jobs of the index issue, run through the tree, the index tab and the controller as Main wires
 * them, against the in-process stand-in server. Dialogs are answered as a user would.
 */
class IndexJobsTest {

	private static MongoServer server;
	private static String uri;
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	private TreeViewer viewer;
	private TreeItem collectionItem;
	/**
	 * AppProperties.INSTANCE outlives each test, so the setting found at the start is kept here
	 * and restored in closeWindow.
	 */
	private boolean richWelcomePage;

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
	void openWindow() {
		// The plain welcome page: these tests are not about the browser.
		richWelcomePage = AppProperties.INSTANCE.isUseRichContentWelcomePage();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		window.getShell().setSize(1400, 900);
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
	}

	@AfterEach
	void closeWindow() {
		window.controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(richWelcomePage);
	}

	@Test
	void addIndexFromScannedFieldsWithUnique() {
		// With two documents the field scan sees both customer and the nested address.city.
		MongoCollection<Document> orders = seed("addidx", new Document("customer", "a").append("address", new Document("city", "x")),
				new Document("customer", "b").append("address", new Document("city", "y")));
		IndexTab tab = openAddIndex("addidx");
		// Row 0 becomes customer and row 1 city, so setting row 1, column 1 to descending gives
		// address.city -1 in the key.
		chooseFields(tab, "customer", "city");
		setCell(table(tab, 0), 1, 1, "descending");
		// The tab's first Text field is the index name.
		texts(tab).get(0).setText("cust_city");
		click(button(tab, "Unique"));
		click(button(tab, "Create Index"));

		waitFor(() -> hasLabel(tab, "Index built successfully"), "the build");
		waitFor(() -> indexLabels().contains("cust_city"), "the index in the tree");
		Document index = index(orders, "cust_city");
		assertEquals(new Document("customer", 1).append("address.city", -1), index.get("key"));
		assertEquals(true, index.get("unique"));
		// After the build the create button is relabelled, and button throws if no button carries
		// the label.
		assertEquals("Re-create Index", button(tab, "Re-create Index").getText());
	}

	@Test
	void addTtlIndexAndWeightedTextIndex() {
		MongoCollection<Document> notes = seed("textidx", new Document("created", new Date()).append("title", "t").append("body", "b"));
		IndexTab ttl = openAddIndex("textidx");
		chooseFields(ttl, "created");
		click(button(ttl, "Expire After"));
		// The seconds go into the first Text that follows the Expire After check box among its
		// siblings.
		next(button(ttl, "Expire After"), Text.class).setText("3600");
		click(button(ttl, "Create Index"));
		waitFor(() -> hasLabel(ttl, "Index built successfully"), "the TTL index");
		assertEquals(3600, index(notes, "created_1").get("expireAfterSeconds"));

		IndexTab text = openAddIndex("textidx");
		// The assertions expect the key order created, title, body, which puts created in row 0.
		chooseFields(text, "title", "body", "created");
		setCell(table(text, 0), 0, 1, "text");
		setCell(table(text, 0), 1, 1, "text");
		setCell(table(text, 0), 2, 1, "text");
		// Back from text: the field's weight row goes with it, so only text fields carry weights.
		setCell(table(text, 0), 0, 1, "descending");
		// The weights table, the tab's second table, now holds title and body only.
		assertEquals(2, table(text, 1).getItemCount());
		// Tab 1 shows the weights, and a weight of 5 in row 0 goes to title, while body keeps 1.
		selectTab(all(text, TabFolder.class).get(0), 1);
		setCell(table(text, 1), 0, 1, "5");
		Combo language = all(text, Combo.class).get(0);
		// The language is picked by its shown name, but it is stored in lower case as english.
		language.select(language.indexOf("English"));
		language.notifyListeners(SWT.Selection, new Event());
		click(button(text, "Create Index"));

		waitFor(() -> hasLabel(text, "Index built successfully"), "the text index");
		// The default name joins each field and value with underscores in key order, so created at
		// -1 gives created_-1.
		Document index = index(notes, "created_-1_title_text_body_text");
		assertEquals(new Document("created", -1).append("title", "text").append("body", "text"), index.get("key"));
		assertEquals(new Document("title", 5).append("body", 1), index.get("weights"));
		assertEquals("english", index.get("default_language"));
	}

	@Test
	void secondsWithoutExpireAfterBuildNoTtl() {
		MongoCollection<Document> coll = seed("nottl", new Document("created", new Date()));
		IndexTab tab = openAddIndex("nottl");
		chooseFields(tab, "created");
		// The seconds are typed, but Expire After stays unticked, so the built index has no
		// expireAfterSeconds.
		next(button(tab, "Expire After"), Text.class).setText("3600");
		click(button(tab, "Create Index"));
		waitFor(() -> hasLabel(tab, "Index built successfully"), "the index");
		assertNull(index(coll, "created_1").get("expireAfterSeconds"));
	}

	@Test
	void createOnJsonTabBuildsTheEditedJson() {
		MongoCollection<Document> coll = seed("jsonbuild", new Document("a", 1));
		IndexTab tab = openAddIndex("jsonbuild");
		chooseFields(tab, "a");
		// Tab 3 is the JSON tab, and its second editor holds the options, whose name and unique
		// end up in the built index.
		selectTab(all(tab, TabFolder.class).get(0), 3);
		all(tab, JsonEditor.class).get(1).getDocument().set("{ name: 'by_a', unique: true }");
		click(button(tab, "Create Index"));
		waitFor(() -> hasLabel(tab, "Index built successfully"), "the index");
		assertEquals(true, index(coll, "by_a").get("unique"));
	}

	@Test
	void jsonTabEditsValidatesAndReverts() {
		seed("jsonidx", new Document("a", 1));
		IndexTab tab = openAddIndex("jsonidx");
		chooseFields(tab, "a");
		TabFolder tabs = all(tab, TabFolder.class).get(0);
		selectTab(tabs, 3);
		JsonEditor fields = all(tab, JsonEditor.class).get(0);
		JsonEditor options = all(tab, JsonEditor.class).get(1);
		// The fields editor shows the chosen field as indented JSON.
		assertEquals("{\n  \"a\": 1\n}", fields.getDocument().get());

		options.getDocument().set("{ name: 'by_a', unique: true }");
		// Registered before the click, because the message dialog blocks; dialogText copies its
		// labels and closes it.
		List<String> ok = dialogText("JSON Validation");
		click(button(tab, "Validate JSON"));
		waitFor(() -> !ok.isEmpty(), "the validation message");
		assertTrue(ok.get(0).contains("JSON OK!"));
		selectTab(tabs, 0);
		// Valid options JSON is written back to the form, so the name field and the Unique box
		// follow it.
		assertEquals("by_a", texts(tab).get(0).getText());
		assertTrue(button(tab, "Unique").getSelection());

		selectTab(tabs, 3);
		fields.getDocument().set("{\n  \"a\": 1,\n  \"b\": \n}");
		List<String> error = dialogText("JSON Validation");
		click(button(tab, "Validate JSON"));
		waitFor(() -> !error.isEmpty(), "the error message");
		assertTrue(error.get(0).contains("Fields definition contains invalid JSON") && error.get(0).contains("at line 4, col 1"),
				error.get(0));
		// Revert Changes puts back the fields text shown before the edit.
		click(button(tab, "Revert Changes"));
		assertEquals("{\n  \"a\": 1\n}", fields.getDocument().get());
	}

	@Test
	void modifyIndexShowsItAndRecreatesIt() {
		MongoCollection<Document> coll = seed("modidx", new Document("a", 1).append("b", 2));
		// The index covers a ascending and b descending, is named ab and is unique, and the tab
		// must show it as it is.
		coll.createIndex(new Document("a", 1).append("b", -1), new com.mongodb.client.model.IndexOptions().name("ab").unique(true));
		expandCollection("modidx");
		select(indexNode("ab"));
		IndexTab tab = window.openIndexTab();
		// The wait lasts until Re-create Index is enabled, which is taken here to mean the
		// definition has loaded.
		waitFor(() -> button(tab, "Re-create Index").isEnabled(), "the index definition");
		assertEquals("ab", texts(tab).get(0).getText());
		assertTrue(button(tab, "Unique").getSelection());
		// Row 1, column 1 shows the direction of b.
		assertEquals("descending", table(tab, 0).getItem(1).getText(1));

		click(button(tab, "Unique"));
		click(button(tab, "Sparse"));
		// Re-creating an existing index first asks in a Modify Index dialog, whose answer drops
		// the index and builds it again.
		onShell("Modify Index", s -> press(s, "Drop and Re-create Index"));
		click(button(tab, "Re-create Index"));
		waitFor(() -> hasLabel(tab, "Index built successfully"), "the re-created index");
		Document index = index(coll, "ab");
		assertEquals(new Document("a", 1).append("b", -1), index.get("key"));
		assertEquals(true, index.get("sparse"));
		// Unique was unticked, so the rebuilt index carries no unique entry at all.
		assertNull(index.get("unique"));
	}

	@Test
	void dropOneThenTwoIndexesButNeverId() {
		MongoCollection<Document> coll = seed("dropidx", new Document("a", 1).append("b", 2).append("c", 3));
		for (String field : List.of("a", "b", "c")) {
			coll.createIndex(new Document(field, 1));
		}
		expandCollection("dropidx");
		// With one index selected, Del opens Drop Index, and with two it opens Drop Indices; each
		// answer is registered before the key press.
		select(indexNode("a_1"));
		onShell("Drop Index", s -> press(s, "OK"));
		pressDel();
		waitFor(() -> indexLabels().equals(List.of("_id_", "b_1", "c_1")), "a_1 gone from the tree");

		select(indexNode("b_1"), indexNode("c_1"));
		onShell("Drop Indices", s -> press(s, "OK"));
		pressDel();
		waitFor(() -> indexLabels().equals(List.of("_id_")), "b_1 and c_1 gone from the tree");
		assertEquals(List.of("_id_"), indexNames(coll));

		// No dialog is registered here, and deleting _id_ must neither drop it nor open a tab.
		select(indexNode("_id_"));
		pressDel();
		assertNull(window.openIndexTab());
		// A few events are run so that anything the Del key queued gets a chance to run before the
		// server is checked.
		for (int i = 0; i < 20; i++) {
			display.readAndDispatch();
		}
		assertEquals(List.of("_id_"), indexNames(coll));
	}

	@Test
	void uniqueIndexOnDuplicatesShowsServerError() {
		// Two documents share the same k, so the server refuses a unique index with a duplicate
		// key error, which the dialog shows.
		seed("dupidx", new Document("k", 1), new Document("k", 1));
		IndexTab tab = openAddIndex("dupidx");
		chooseFields(tab, "k");
		click(button(tab, "Unique"));
		List<String> error = dialogText("Index Creation Error");
		click(button(tab, "Create Index"));
		waitFor(() -> !error.isEmpty(), "the error dialog");
		assertTrue(error.get(0).contains("E11000 duplicate key error"), error.get(0));
		waitFor(() -> hasLabel(tab, "Index build failed"), "the failed status");
		// After the failure the create button is enabled again, for another attempt.
		assertTrue(button(tab, "Create Index").isEnabled());
	}

	// ------------------------------------------------------------------ helpers

	/** Drops the database, fills its collection "c" and returns it. */
	private static MongoCollection<Document> seed(String database, Document... docs) {
		// Dropping first means each test starts from only the documents it gives, although the
		// server is shared by the whole class.
		client.getDatabase(database).drop();
		MongoCollection<Document> coll = client.getDatabase(database).getCollection("c");
		coll.insertMany(List.of(docs));
		return coll;
	}

	private static Document index(MongoCollection<Document> coll, String name) {
		for (Document index : coll.listIndexes()) {
			if (name.equals(index.get("name"))) {
				return index;
			}
		}
		// The failure lists the index names that do exist.
		throw new AssertionError("No index " + name + " in " + indexNames(coll));
	}

	private static List<String> indexNames(MongoCollection<Document> coll) {
		List<String> names = new ArrayList<>();
		for (Document index : coll.listIndexes()) {
			names.add(index.getString("name"));
		}
		return names;
	}

	/** Connects, expands database and collection "c" in the tree, and waits for its indexes. */
	private void expandCollection(String database) {
		((MongoDatabaseController) window.controller).connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		Tree tree = viewer.getTree();
		// Each test has only one connection, so the first tree item is that connection; the wait
		// lasts until its databases include this one.
		waitFor(() -> tree.getItemCount() == 1 && item(tree.getItem(0), database) != null, "the connection");
		TreeItem db = item(tree.getItem(0), database);
		viewer.expandToLevel(db.getData(), 1);
		waitFor(() -> item(db, "c") != null, "the collection");
		collectionItem = item(db, "c");
		viewer.expandToLevel(collectionItem.getData(), 1);
		// MongoDB creates _id_ with every collection, so seeing its label shows the index list has
		// loaded.
		waitFor(() -> indexLabels().contains("_id_"), "the indexes");
	}

	private IndexTab openAddIndex(String database) {
		// JUnit makes a new instance for each test, so collectionItem starts as null, and a second
		// openAddIndex in the same test reuses the expanded tree.
		if (collectionItem == null) {
			expandCollection(database);
		}
		// With the collection node selected rather than an index, the tab opens for a new index.
		select((CollectionNode) collectionItem.getData());
		return window.openIndexTab();
	}

	/** Ticks the named fields in Add Field(s)..., reopening it until the schema scan has come in. */
	private void chooseFields(IndexTab tab, String... names) {
		// The one-element array lets the dialog lambda report back to the loop.
		boolean[] done = { false };
		long end = System.currentTimeMillis() + 20_000;
		while (!done[0] && System.currentTimeMillis() < end) {
			// Registered again before each click, because Add Field(s)... opens a dialog that
			// blocks until it is answered.
			onShell("Choose Field(s)", s -> {
				Tree tree = all(s, Tree.class).get(0);
				List<TreeItem> items = new ArrayList<>();
				collect(tree.getItems(), items);
				for (String name : names) {
					items.stream().filter(i -> i.getText().equals(name)).forEach(i -> i.setChecked(true));
				}
				// More than one item means the field scan has filled the tree; otherwise the step
				// presses Cancel and the loop tries again until 20 s have passed.
				done[0] = items.size() > 1;
				press(s, done[0] ? "OK" : "Cancel");
			});
			click(button(tab, "Add Field(s)..."));
		}
		// There is one table row per ticked field, and if the deadline passes first this assertion
		// fails.
		assertEquals(names.length, table(tab, 0).getItemCount());
	}

	/**
	 * The tree is flattened depth first, so nested fields such as city are found too.
	 */
	private static void collect(TreeItem[] items, List<TreeItem> into) {
		for (TreeItem item : items) {
			into.add(item);
			collect(item.getItems(), into);
		}
	}

	/**
	 * Edits a cell: starts its editor, then picks or types the value and confirms it. The editor is
	 * started programmatically, as GTK under Xvfb gives the cells no size to click or to move the
	 * focus cell into. The column's viewer is found under JFace's key for it.
	 */
	private void setCell(Table table, int row, int column, String value) {
		// JFace stores each column's ViewerColumn under this key, and its viewer is what starts
		// the cell editor.
		ColumnViewer columnViewer = ((ViewerColumn) table.getColumn(column).getData("org.eclipse.jface.columnViewer")).getViewer();
		Object element = table.getItem(row).getData();
		columnViewer.setSelection(new StructuredSelection(element));
		columnViewer.editElement(element, column);
		// Each edit makes a new editor; earlier ones stay in the table, hidden.
		List<CCombo> combos = visible(all(table, CCombo.class));
		// A combo editor takes the value by its index, and otherwise the visible text editor takes
		// it; DefaultSelection then confirms the value, as Enter would.
		if (!combos.isEmpty()) {
			combos.get(0).select(combos.get(0).indexOf(value));
			combos.get(0).notifyListeners(SWT.DefaultSelection, new Event());
		} else {
			Text editor = visible(all(table, Text.class)).get(0);
			editor.setText(value);
			editor.notifyListeners(SWT.DefaultSelection, new Event());
		}
	}

	private static <T extends Control> List<T> visible(List<T> controls) {
		// Removes hidden controls in place from the given list, which all always builds afresh.
		controls.removeIf(c -> !c.getVisible());
		return controls;
	}

	private void selectTab(TabFolder tabs, int index) {
		// setSelection sends no event, so a Selection event is sent by hand for the tab's
		// listeners.
		tabs.setSelection(index);
		tabs.notifyListeners(SWT.Selection, new Event());
	}

	private List<String> indexLabels() {
		List<String> labels = new ArrayList<>();
		// These are the labels of the collection node's children, which are the index nodes.
		for (TreeItem item : collectionItem.getItems()) {
			labels.add(item.getText());
		}
		return labels;
	}

	private Object indexNode(String name) {
		return item(collectionItem, name).getData();
	}

	private void select(Object... nodes) {
		viewer.setSelection(new StructuredSelection(nodes));
	}

	private void pressDel() {
		Event event = new Event();
		// A Del key press on the tree reaches its key listener, which starts the drop.
		event.keyCode = SWT.DEL;
		viewer.getTree().notifyListeners(SWT.KeyDown, event);
	}

	private static Table table(IndexTab tab, int index) {
		return all(tab, Table.class).get(index);
	}

	private static List<Text> texts(IndexTab tab) {
		return all(tab, Text.class);
	}

	private static Button button(Control parent, String text) {
		// Returns the first button with the label, enabled or not, after stripping the & mnemonic
		// markers before comparing.
		for (Button button : all(parent, Button.class)) {
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Clicks a push button, or toggles a check box, and sends the selection event. */
	private static void click(Button button) {
		// notifyListeners does not change a check box's state, so the state is flipped before the
		// event is sent.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static <T> T next(Control control, Class<T> type) {
		Control[] siblings = control.getParent().getChildren();
		// Looks only at the siblings after control, in order, and returns the first one of the
		// type.
		for (int i = List.of(siblings).indexOf(control) + 1; i < siblings.length; i++) {
			if (type.isInstance(siblings[i])) {
				return type.cast(siblings[i]);
			}
		}
		throw new AssertionError("Nothing after " + control);
	}

	private static boolean hasLabel(Control parent, String text) {
		return all(parent, Label.class).stream().anyMatch(label -> label.getText().equals(text));
	}

	/** Collects the labels of the next dialog of this title and closes it. */
	private List<String> dialogText(String title) {
		List<String> text = new ArrayList<>();
		// The list stays empty until the dialog shows, so callers wait for it to fill; the labels
		// are joined with newlines into a single entry.
		onShell(title, s -> {
			List<String> labels = new ArrayList<>();
			all(s, Label.class).forEach(label -> labels.add(label.getText()));
			text.add(String.join("\n", labels));
			s.close();
		});
		return text;
	}

	private static void press(Shell shell, String label) {
		// Declared here, this press shadows GuiSteps.press in this class: it takes the first
		// button with the label and asserts that it is enabled, where the other skips disabled
		// buttons.
		Button button = button(shell, label);
		assertTrue(button.isEnabled(), label);
		button.notifyListeners(SWT.Selection, new Event());
	}
}
