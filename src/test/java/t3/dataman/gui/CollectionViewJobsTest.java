/*
 * Exercises collection tabs through the menu bar, tab controls found by tooltip and the query
 * builder pane, against a server seeded once per class. Each test opens a new Display and window,
 * connects through the controller, and keeps the first open connection for window.openCollection.
 * Reads run in the background, so the read helper performs an action and then waits for the target
 * tab's progress bar to be hidden before anything is checked. Widgets are located by type, tooltip
 * or label text, and menu items by their text with '&' removed.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.dataman.gui.GuiSteps.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.statsview.ExplainTab;
import t3.utils.collectionview.PreviousQuery;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;

/**
 * The jobs of the collection view, run through the window, its tabs and the controller as Main
 * wires them, against the in-process stand-in server (database "cv": people 0..119, orders with
 * DBRefs to people).
 */
class CollectionViewJobsTest {

	/**
	 * Shared by every test. The client seeds the data and also inserts documents during tests.
	 */
	private static MongoServer server;
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	private Connection connection;

	@BeforeAll
	@SuppressWarnings("deprecation")
	static void startServer() {
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		DBCollection people = client.getDB("cv").getCollection("people");
		// Age is 18 + (7i mod 50). Because 7 and 50 share no factor, each block of 50 ids covers
		// 0..49 once, so 37 of every 50 are over 30, plus 15 of ids 100..119. That gives the 89
		// matches expected later, and person 0 has age 18.
		for (int i = 0; i < 120; i++) {
			people.insert(new BasicDBObject("_id", i).append("name", "person" + i).append("age", 18 + (i * 7) % 50)
					.append("address", new BasicDBObject("city", "C" + i % 5).append("lines", List.of("S" + i, "F" + i))));
		}
		// The DBRef names only the collection and id, without a database, for the follow-reference
		// test.
		client.getDB("cv").getCollection("orders").insert(new BasicDBObject("_id", "o1").append("customer", new DBRef("people", 7)));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void connect() {
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		MongoDatabaseController controller = (MongoDatabaseController) window.controller;
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "local", "mongodb://127.0.0.1:" + server.getLocalAddress().getPort()));
		// The connection node appears asynchronously; after it does, the first open connection is
		// kept for opening tabs.
		waitFor(() -> window.getOpenConnectionsTree().getConnTree().getItemCount() > 0, "the connection");
		connection = controller.getConnectionManager().getOpenConnections().get(0);
	}

	@AfterEach
	void closeWindow() {
		((MongoDatabaseController) window.controller).getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void openShowsFirstPageAndNavigationPagesSkipsAndLimits() {
		CollectionTab tab = open("people");
		// A tab opens on the first page of 50 documents, ids 0..49.
		assertEquals(range(0, 50), ids(tab));

		read(tab, () -> click(tab, "Show next page"));
		assertEquals(range(50, 100), ids(tab));
		// The last page starts at 120 - 50 = 70, and the previous page from there starts at 20.
		read(tab, () -> click(tab, "Show last page"));
		assertEquals(70, tab.getFrom());
		assertEquals(range(70, 120), ids(tab));
		read(tab, () -> click(tab, "Show previous page"));
		assertEquals(range(20, 70), ids(tab));

		// Skip 500 is past the 120 documents, so the page is empty and says so. Skip 5 with page
		// size 10 shows ids 5..14, labelled from 1: "6 to 15 of 120".
		text(tab, "Skip this number of documents").setText("500");
		read(tab, tab::refresh);
		assertTrue(ids(tab).isEmpty());
		assertTrue(labelTexts(tab).contains("No documents"));
		text(tab, "Skip this number of documents").setText("5");
		text(tab, "Number of documents to show on a page").setText("10");
		read(tab, tab::refresh);
		assertEquals(range(5, 15), ids(tab));
		assertTrue(labelTexts(tab).contains("Documents 6 to 15 of 120"));
	}

	@Test
	void refreshViewShowsInsertedDocumentsAndSecondOpenReusesTab() {
		client.getDB("cv").getCollection("fresh").insert(new BasicDBObject("_id", 1));
		CollectionTab tab = open("fresh");
		client.getDB("cv").getCollection("fresh").insert(new BasicDBObject("_id", 2));
		// The document tree is focused before Refresh View is chosen. The refresh must pick up the
		// document inserted after the tab opened.
		docsView(tab).getDocsTreeView().getTreeViewer().getTree().setFocus();
		read(tab, () -> select("View", "Refresh View"));
		assertEquals(List.of(1, 2), ids(tab));

		// With multiple tabs off, opening the same collection returns the existing tab. With the
		// property on, a new tab opens; its read is awaited before the finally block resets the
		// shared property.
		assertSame(tab, window.openCollection(connection, "cv", "fresh"));
		AppProperties.INSTANCE.setAllowMultipleCollectionTabs(true);
		try {
			CollectionTab second = window.openCollection(connection, "cv", "fresh");
			assertNotSame(tab, second);
			read(second, () -> { });
		} finally {
			AppProperties.INSTANCE.setAllowMultipleCollectionTabs(false);
		}
	}

	@Test
	void viewsSwitchAndStepIntoAndOut() {
		CollectionTab tab = open("people");
		DocsView view = docsView(tab);
		select("View", "Table View");
		assertTrue(tab.isTableViewActive());
		select("View", "Tree View");
		assertTrue(tab.isTreeViewActive());

		// Step Into on doc 1's address shows the address of all 50 documents on the page. Step
		// Into Individually on doc 0's lines shows only that one value, and two Step Outs return
		// to the documents.
		selectField(view, view.getDocuments().get(1).getField("address"));
		select("View", "Step Into");
		assertEquals("people > address", view.getBreadCrumbs());
		assertEquals(50, view.getDocsTreeView().getTreeViewer().getTree().getItemCount());

		ObjectField address0 = (ObjectField) view.getDocuments().get(0).getField("address");
		selectField(view, address0.getField("lines"));
		select("View", "Step Into Individually");
		assertEquals("people > 0 > address > lines", view.getBreadCrumbs());
		assertEquals(1, view.getDocsTreeView().getTreeViewer().getTree().getItemCount());
		select("View", "Step Out");
		select("View", "Step Out");
		assertEquals("people", view.getBreadCrumbs());
		assertEquals(50, view.getDocsTreeView().getTreeViewer().getTree().getItemCount());

		select("View", "JSON View");
		assertTrue(tab.isJsonViewActive());
		// In JSON view, Query Builder leaves the pane hidden and the "Find:" line visible instead.
		select("Collection", "Query Builder");
		assertFalse(find(tab, QueryBuilderPane.class).getVisible());
		assertTrue(labelVisible(tab, "Find:"));
	}

	@Test
	void queryBuilderRunsQueryWithDroppedFieldsAndHistoryRunsItAgain() throws Exception {
		CollectionTab tab = open("people");
		select("Collection", "Query Builder");
		QueryBuilderPane pane = find(tab, QueryBuilderPane.class);
		assertTrue(pane.getVisible());

		// The field list fills asynchronously and includes nested fields in dotted form.
		waitFor(() -> pane.comboFields.getItemCount() > 0, "the field list");
		assertTrue(List.of(pane.comboFields.getItems()).containsAll(List.of("name", "address.city", "address.lines")));
		// Choosing "name" adds an $exists test. Dropping age with doc 0's age field selected adds
		// its value, 18, to the query.
		pane.comboFields.select(pane.comboFields.indexOf("name"));
		pane.comboFields.notifyListeners(SWT.Selection, new Event());
		Document first = docsView(tab).getDocuments().get(0);
		selectField(docsView(tab), first.getField("age"));
		pane.dropField(pane.txtQuery, "age");
		assertEquals("{\"name\": {$exists: true}, \"age\": 18}", pane.txtQuery.getDocument().get());
		pane.txtQuery.getDocument().set("{age: {$gt: 30}}");
		// Fields dropped on the projection get 1, in drop order.
		pane.dropField(pane.txtProjection, "age");
		selectField(docsView(tab), first.getField("name"));
		pane.dropField(pane.txtProjection, "name");
		assertEquals("{\"age\": 1, \"name\": 1}", pane.txtProjection.getDocument().get());
		pane.txtSort.getDocument().set("{age: -1}");
		read(tab, pane::run);

		// Age over 30 matches 89 people; the page holds 50, sorted by age descending, each with
		// _id, age and name.
		List<Integer> ages = docsView(tab).getDocuments().stream().map(d -> (Integer) d.getFieldValue("age"))
				.collect(Collectors.toList());
		assertEquals(50, ages.size());
		assertTrue(ages.stream().allMatch(a -> a > 30));
		assertEquals(ages.stream().sorted((a, b) -> b - a).collect(Collectors.toList()), ages);
		assertEquals(3, docsView(tab).getDocuments().get(0).getFields().size());
		assertTrue(labelTexts(tab).contains("Documents 1 to 50 of 89"));

		// Index 0 is the query just run; index 1 is the earlier unfiltered one. The history is
		// also written under the user's home directory.
		List<PreviousQuery> history = PreviousQuery.getHistory("cv", "people");
		String shown = "find({age: {$gt: 30}}, {\"age\": 1, \"name\": 1}).sort({age: -1})";
		assertEquals(shown, history.get(0).toString());
		assertTrue(Files.readString(Paths.get(System.getProperty("user.home"), ".datatool", "query-history.json"))
				.contains("{age: {$gt: 30}}"));
		// Running the unfiltered entry brings back ids 0..49 and clears the query text.
		read(tab, () -> tab.applyQuery(history.get(1)));
		assertEquals(range(0, 50), ids(tab));
		assertEquals("", pane.txtQuery.getDocument().get());

		tab.activateJsonView();
		// In JSON view no tree field is selected, so dropping on sort leaves it empty.
		pane.dropField(pane.txtSort, "name");
		assertEquals("", pane.txtSort.getDocument().get());
	}

	@Test
	void invalidQueryShowsErrorPositionAndKeepsResults() {
		CollectionTab tab = open("people");
		List<String> message = new ArrayList<>();
		onShell("Invalid Query", s -> {
			all(s, Label.class).forEach(l -> message.add(l.getText()));
			s.close();
		});
		// In "{age: }" the '}' is character 7, which the error reports. The page still shows the
		// previous 50 ids.
		tab.setQueryBase("{age: }");
		tab.runQuery();
		assertTrue(String.join(" ", message).contains("at line 1, col 7"), message.toString());
		assertEquals(range(0, 50), ids(tab));
	}

	@Test
	void explainOpensExplainTabWithQueryLineAndPlan() {
		CollectionTab tab = open("people");
		select("Collection", "Query Builder");
		QueryBuilderPane pane = find(tab, QueryBuilderPane.class);
		pane.txtQuery.getDocument().set("{age: {$gt: 30}}");
		pane.explain();
		// The explain tab and its plan document appear asynchronously.
		waitFor(() -> find(window.getShell(), ExplainTab.class) != null
				&& !docsView(find(window.getShell(), ExplainTab.class)).getDocuments().isEmpty(), "the explain tab");

		ExplainTab explain = find(window.getShell(), ExplainTab.class);
		// The query line adds the page size as .limit(50). The plan is LIMIT over COLLSCAN, which
		// examines all 120 documents and returns 50.
		assertEquals("db.people.find({age: {$gt: 30}}).limit(50)", find(explain, Text.class).getText());
		Document plan = docsView(explain).getDocuments().get(0);
		ObjectField winning = (ObjectField) ((ObjectField) plan.getField("queryPlanner")).getField("winningPlan");
		assertEquals("LIMIT", winning.getFieldValue("stage"));
		assertEquals("COLLSCAN", ((ObjectField) winning.getField("inputStage")).getFieldValue("stage"));
		ObjectField stats = (ObjectField) plan.getField("executionStats");
		assertEquals(120L, ((Number) stats.getFieldValue("totalDocsExamined")).longValue());
		assertEquals(50L, ((Number) stats.getFieldValue("nReturned")).longValue());
	}

	@Test
	void copyValueFieldAndDocumentToClipboard() {
		CollectionTab tab = open("people");
		selectField(docsView(tab), docsView(tab).getDocuments().get(0).getField("name"));
		// Copy Value gives the raw string, Copy Field the JSON pair, and Copy Document the whole
		// document, parsed back here to check nested values.
		select("Edit", "Copy Value");
		assertEquals("person0", clipboard());
		select("Edit", "Copy Field");
		assertEquals("\"name\": \"person0\"", clipboard());
		select("Edit", "Copy Document");
		BasicDBObject doc = BasicDBObject.parse(clipboard());
		assertEquals(0, doc.get("_id"));
		assertEquals("C0", ((BasicDBObject) doc.get("address")).get("city"));
	}

	@Test
	void viewMenuMovesBetweenAndClosesTabs() {
		CollectionTab people = open("people");
		CollectionTab orders = open("orders");
		CTabFolder folder = find(window.getShell(), CTabFolder.class);
		// Previous Tab and Next Tab move the selection between the two tabs; Close Tab disposes
		// the selected orders tab.
		select("View", "Previous Tab");
		assertSame(people, folder.getSelection().getControl());
		select("View", "Next Tab");
		assertSame(orders, folder.getSelection().getControl());
		select("View", "Close Tab");
		assertTrue(orders.isDisposed());
		assertEquals(1, folder.getItemCount());
	}

	@Test
	void followingDbRefWithoutDatabaseOpensReferencedDocumentInNewTab() {
		CollectionTab orders = open("orders");
		DocsView view = docsView(orders);
		selectField(view, view.getDocuments().get(0).getField("customer"));
		// The context menu is sent Show before its item is looked up, as when it really opens.
		Menu menu = view.getDocsTreeView().getTreeViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		item(menu, "Follow Reference").notifyListeners(SWT.Selection, new Event());

		// The referenced document opens in a new selected tab in the order's database, cv,
		// filtered to the one person with id 7.
		CollectionTab people = (CollectionTab) find(window.getShell(), CTabFolder.class).getSelection().getControl();
		assertNotSame(orders, people);
		read(people, () -> { });
		assertEquals("cv", people.getDatabase());
		assertEquals("people", people.getCollection());
		assertEquals(List.of(7), ids(people));
	}

	// ------------------------------------------------------------------ helpers

	private CollectionTab open(String collection) {
		CollectionTab[] tab = new CollectionTab[1];
		// Null makes read wait on the selected tab, which is the one openCollection just opened or
		// reused.
		read(null, () -> tab[0] = window.openCollection(connection, "cv", collection));
		return tab[0];
	}

	/** Runs the action and waits until the tab's read ended (its progress bar is hidden again). */
	private void read(CollectionTab tab, Runnable action) {
		action.run();
		// Without a tab, the target is the selected tab of the window's first CTabFolder.
		CollectionTab target = tab != null ? tab
				: (CollectionTab) find(window.getShell(), CTabFolder.class).getSelection().getControl();
		ProgressBar bar = find(target, ProgressBar.class);
		waitFor(() -> !bar.getVisible(), "the read");
	}

	private static List<Object> range(int from, int to) {
		return IntStream.range(from, to).boxed().collect(Collectors.toList());
	}

	private static List<Object> ids(Composite tab) {
		return docsView(tab).getDocuments().stream().map(d -> d.getFieldValue("_id")).collect(Collectors.toList());
	}

	private static DocsView docsView(Composite tab) {
		return find(tab, DocsView.class);
	}

	private static void selectField(DocsView view, Field field) {
		view.getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(field), true);
	}

	private static void click(Composite tab, String tip) {
		// The page buttons are Labels identified by tooltip and driven by MouseUp.
		for (Label label : all(tab, Label.class)) {
			if (tip.equals(label.getToolTipText())) {
				label.notifyListeners(SWT.MouseUp, new Event());
				return;
			}
		}
		fail("No button " + tip);
	}

	private static Text text(Composite tab, String tip) {
		// get() throws when no Text has that tooltip, which fails the test.
		return all(tab, Text.class).stream().filter(t -> tip.equals(t.getToolTipText())).findFirst().get();
	}

	private static List<String> labelTexts(Composite tab) {
		return all(tab, Label.class).stream().map(Label::getText).collect(Collectors.toList());
	}

	private static boolean labelVisible(Composite tab, String text) {
		return all(tab, Label.class).stream().anyMatch(l -> l.getText().equals(text) && l.isVisible());
	}

	/** Opens the menu bar's menu and selects its index-th item of that name, which must be enabled. */
	private void select(String menu, String item) {
		for (MenuItem top : window.getShell().getMenuBar().getItems()) {
			// Menu titles carry '&' mnemonic markers, which are stripped before comparing. The
			// menu is sent Show before its item is checked and Hide after the selection.
			if (top.getText().replace("&", "").equals(menu)) {
				top.getMenu().notifyListeners(SWT.Show, new Event());
				MenuItem chosen = item(top.getMenu(), item);
				assertTrue(chosen.isEnabled(), item + " is disabled");
				chosen.notifyListeners(SWT.Selection, new Event());
				top.getMenu().notifyListeners(SWT.Hide, new Event());
				return;
			}
		}
		fail("No menu " + menu);
	}

	private static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			// Matching by prefix means the first item whose text starts with the given text is
			// used, even when a longer item name also starts with it.
			if (i.getText().replace("&", "").startsWith(text))
				return i;
		}
		throw new IllegalStateException("No menu item " + text);
	}
}
