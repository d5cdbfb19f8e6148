/*
 * Drives the aggregation screen end to end against a server seeded once for the class. Each test
 * gets a new Display and a window built by Main, connects and selects a collection in the
 * connections tree, then opens the screen from the main toolbar. It works the screen through
 * toolbar items found by tooltip, key events sent to the pipeline tree and option check boxes, and
 * reads results back from widgets found by type and position. The first CTabFolder in the screen
 * holds the Pipeline, stage, Options and preview tabs, and the second holds the result tabs. Reads
 * finish asynchronously, so checks poll with waitFor until the expected tab title or text appears.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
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
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.editors.json.JsonEditor;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;

/**
 * The aggregation screen's jobs, through the window and controller as Main wires them, against the
 * in-process stand-in server. Collection shop.people holds 12 people aged 20, 23, ... 53 in Paris,
 * Rome and Oslo in turn; 8 are over 30: 3 in Oslo, 3 in Rome, 2 in Paris.
 */
class AggregationJobsTest {

	/**
	 * Shared by every test in the class; uri is built once from the port the server actually
	 * bound.
	 */
	private static MongoServer server;
	private static String uri;

	private Display display;
	private AppWindow window;
	private AggregationComposite agg;
	/**
	 * The welcome-page setting as it was before the test, so closeWindow can put it back on the
	 * shared AppProperties instance.
	 */
	private boolean richWelcomePage;

	@BeforeAll
	static void startServer() {
		// Port 0 lets the system choose a free port, which is read back from the bound address on
		// the next line.
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		try (MongoClient client = new MongoClient(new MongoClientURI(uri))) {
			String[] cities = { "Paris", "Rome", "Oslo" };
			// Age is 20 + 3 * i, so i = 0..11 gives 20..53, and the ages over 30 start at i = 4
			// (age 32). City is cities[i % 3], so i = 4..11 fall in Rome, Oslo, Paris, Rome, Oslo,
			// Paris, Rome, Oslo, which gives the 3/3/2 split.
			for (int i = 0; i < 12; i++) {
				client.getDatabase("shop").getCollection("people")
						.insertOne(new Document("name", "p" + i).append("age", 20 + 3 * i).append("city", cities[i % 3]));
			}
			// One document so that shop.orders exists and shows in the tree for the tests that
			// open it.
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("a", 1));
		}
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	@BeforeEach
	void openWindow() {
		// Saved before being switched off, because AppProperties.INSTANCE outlives the test and
		// closeWindow must restore it.
		richWelcomePage = AppProperties.INSTANCE.isUseRichContentWelcomePage();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(false);
		display = new Display();
		window = Main.createWindow(display);
		window.open();
	}

	@AfterEach
	void closeWindow() {
		// readAndDispatch returns false once no events are queued, so pending work runs against
		// live widgets before they are torn down.
		while (display.readAndDispatch()) {
			// results still being laid out
		}
		// Connections are closed before the shell and display go away; the property is restored
		// last.
		window.controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
		AppProperties.INSTANCE.setUseRichContentWelcomePage(richWelcomePage);
	}

	@Test
	void openOnCollectionAndExecuteEmptyPipelineShowsWholeCollection() {
		open("people");
		assertEquals("Aggregation: people", SwtUtils.getCTabItemOfControl(agg).getText());
		assertEquals(0, pipeline().getItemCount());
		tool("Execute full pipeline").notifyListeners(SWT.Selection, new Event());
		CollectionViewer view = waitForResult("Full pipeline");
		assertInstanceOf(LiveCollectionView.class, view);
		// Splitting on the "name" key of 12 documents gives 13 pieces, so the check passes only
		// when every person is shown.
		waitFor(() -> json(view).split("\"name\"").length == 13, "the 12 people");
	}

	/**
	 * F5 runs the full pipeline. With row 1 ($group) selected, F6 shows that stage's input, which
	 * is the 8 documents left after $match, and F7 shows its output, which is 3 groups.
	 */
	@Test
	void threeStagesGiveGroupedCountsAndStageTwoInputAndOutput() {
		open("people");
		addStagesOfIssue();
		key(SWT.F5);
		assertEquals(List.of("Oslo 3", "Rome 3", "Paris 2"), groups(waitForResult("Full pipeline, 3 results")));
		pipeline().setSelection(pipeline().getItem(1));
		key(SWT.F6);
		assertInstanceOf(StaticDocumentsView.class, waitForResult("Stage 2 input, 8 results"));
		key(SWT.F7);
		assertEquals(3, groups(waitForResult("Stage 2 output, 3 results")).size());
	}

	@Test
	void editMoveAndDeleteRenumberStagesInTreeTabsAndPreview() {
		open("people");
		addStagesOfIssue();
		agg.toggleQueryPreview();
		// Editing a stage's editor updates column 2 of its row in the pipeline tree, which is read
		// straight back.
		spec(2).setText("{ _id: \"$age\" }");
		assertEquals("{ _id: \"$age\" }", pipeline().getItem(1).getText(2));

		queryFolder().setSelection(0);
		pipeline().setSelection(pipeline().getItem(2));
		// Moving row 2 ($sort) up swaps it with $group. The stage numbers, the tab titles and the
		// operator shown in tab 2 all follow the new order.
		tool("Move the selected stage up").notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("1 $match", "2 $sort", "3 $group"), rows());
		assertEquals(List.of("Pipeline", "Stage 1", "Stage 2", "Stage 3", "Options", "Query Preview"), queryTabs());
		assertEquals("$sort", all(queryFolder().getItem(2).getControl(), Combo.class).get(0).getText());

		pipeline().setSelection(pipeline().getItem(0));
		// The handler is registered before the delete is triggered so that the confirmation is
		// answered Yes when it appears.
		onShell("Delete Stage 1?", s -> press(s, "Yes"));
		tool("Delete the selected stage").notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("1 $sort", "2 $group"), rows());
		assertEquals(List.of("Pipeline", "Stage 1", "Stage 2", "Options", "Query Preview"), queryTabs());
		String preview = preview();
		// After the delete the preview numbers $sort as Stage 1 and the edited $group as Stage 2,
		// and $match is gone from it.
		assertTrue(preview.contains("// Stage 1\n    {\n      $sort: {n: -1}\n    },\n\n    // Stage 2\n    {\n"
				+ "      $group: { _id: \"$age\" }\n    }") && !preview.contains("$match"), preview);
	}

	@Test
	void cursorOptionGivesLiveCursorAndExplainShowsPlanOfPipeline() {
		open("people");
		addStagesOfIssue();
		// click flips each option and fires its listeners. With Cursor set, the result is a
		// LiveCursorView, whose documents arrive later and are polled for.
		click(option("Cursor"));
		click(option("Allow disk use"));
		key(SWT.F5);
		CollectionViewer cursor = waitForResult("Full pipeline");
		assertInstanceOf(LiveCursorView.class, cursor);
		waitFor(() -> json(cursor).contains("\"Paris\""), "the cursor's documents");

		// With Explain also set, the single result is the plan. It must mention the $gt 30 filter
		// under $cursor with a COLLSCAN, and the $group and $sort stages.
		click(option("Explain"));
		key(SWT.F5);
		String plan = json(waitForResult("Full pipeline, 1 result"));
		assertTrue(plan.contains("\"$cursor\"") && plan.contains("\"COLLSCAN\"") && plan.contains("\"$gt\": 30")
				&& plan.contains("\"$group\"") && plan.contains("\"$sort\""), plan);
	}

	@Test
	void saveCloseWithPromptAndOpenAgainRestoresStagesCollectionAndOptions() throws Exception {
		open("people");
		addStagesOfIssue();
		click(option("Allow disk use"));
		File script = File.createTempFile("pipeline", ".js");
		// doSaveScript is private, so it is called by reflection with the temp file's path.
		Method doSave = AggregationComposite.class.getDeclaredMethod("doSaveScript", String.class);
		doSave.setAccessible(true);
		doSave.invoke(agg, script.getPath()); // what Save As does with the chosen file
		CTabItem tab = SwtUtils.getCTabItemOfControl(agg);
		waitFor(() -> tab.getText().equals(script.getName()), "the tab named after the file");

		// Changing an option after the save makes closing the tab ask to save. Exactly one prompt
		// is expected, and answering Yes writes explain: true into the same file.
		click(option("Explain"));
		List<String> asked = new ArrayList<>();
		onShell("Save Aggregate Query", s -> {
			asked.add(s.getText());
			press(s, "Yes");
		});
		tab.dispose();
		assertEquals(1, asked.size());
		waitFor(() -> read(script).contains("explain: true"), "the changes saved on close");

		// A second screen, opened on orders, loads the saved script. The collection field then
		// comes from the script ("people"), as do the three stages and the options (Cursor off,
		// the other two on).
		open("orders");
		agg.setAggregateQueryFromScript(read(script)); // what Open does with the chosen file
		assertEquals(List.of("1 $match", "2 $group", "3 $sort"), rows());
		assertEquals("{ \"age\": { \"$gt\": 30 } }", pipeline().getItem(0).getText(2));
		assertEquals("people", all(agg, Text.class).get(0).getText());
		assertEquals(List.of(false, true, true), List.of(option("Cursor").getSelection(),
				option("Allow disk use").getSelection(), option("Explain").getSelection()));
	}

	@Test
	void editingCollectionNameRenamesTabAndPreview() {
		open("people");
		agg.toggleQueryPreview();
		all(agg, Text.class).get(0).setText("my coll");
		assertEquals("Aggregation: my coll", SwtUtils.getCTabItemOfControl(agg).getText());
		// A name with a space cannot follow db. directly, so the preview uses the bracket form
		// db['my coll'].
		assertTrue(preview().startsWith("db['my coll'].aggregate("), preview());
	}

	@Test
	void invalidStageJsonOffersGoToErrorThatPutsTheCaretThere() {
		open("people");
		addStagesOfIssue();
		spec(3).setText("{\n  n: -1, x:\n}");
		List<String> message = new ArrayList<>();
		onShell("Stage 3 specification contains errors", s -> {
			all(s, Label.class).forEach(l -> message.add(l.getText()));
			press(s, "Go To Error");
		});
		key(SWT.F5);
		waitFor(() -> !message.isEmpty(), "the error dialog");
		assertTrue(String.join("\n", message).contains("found '}'. at line 3, col 1"), message.toString());
		assertEquals(3, queryFolder().getSelectionIndex());
		assertEquals("{\n  n: -1, x:\n".length(), spec(3).getCaretOffset());
	}

	@Test
	void scriptThatIsNotAnAggregateShowsParseError() {
		open("people");
		List<String> message = new ArrayList<>();
		onShell("Aggregate Query Parse Error", s -> {
			all(s, Label.class).forEach(l -> message.add(l.getText()));
			press(s, "OK");
		});
		// A find call is not an aggregate: the parse error is shown and the pipeline stays empty.
		agg.setAggregateQueryFromScript("db.people.find({a: 1});\n");
		assertTrue(String.join("\n", message).contains("Script does not contain a valid aggregate query."), message.toString());
		assertEquals(0, pipeline().getItemCount());
	}

	@Test
	void scriptTextOfBothExamples() {
		open("orders");
		// Two new stages on orders. The first keeps the default $match with an empty body, and the
		// second becomes $limit 5. With no option set, the expected script has no Options block.
		tool("Add a new stage").notifyListeners(SWT.Selection, new Event());
		tool("Add a new stage").notifyListeners(SWT.Selection, new Event());
		all(queryFolder().getItem(2).getControl(), Combo.class).get(0).setText("$limit");
		spec(2).setText("5");
		assertEquals("db.orders.aggregate(\n\n  // Pipeline\n  [\n    // Stage 1\n    {\n      $match: {\n      \n      }\n"
				+ "    },\n\n    // Stage 2\n    {\n      $limit: 5\n    }\n\n  ]\n\n  " + CREATED + "\n\n);\n",
				agg.createAggregateQueryString(2));

		// The second script uses the bracket form for "my coll", keeps only the edited $match
		// stage, and adds an Options document with cursor, allowDiskUse and explain.
		all(agg, Text.class).get(0).setText("my coll");
		pipeline().setSelection(pipeline().getItem(1));
		onShell("Delete Stage 2?", s -> press(s, "Yes"));
		tool("Delete the selected stage").notifyListeners(SWT.Selection, new Event());
		spec(1).setText("{ a: 1 }");
		click(option("Cursor"));
		click(option("Allow disk use"));
		click(option("Explain"));
		assertEquals("db['my coll'].aggregate(\n\n  // Pipeline\n  [\n    // Stage 1\n    {\n      $match: { a: 1 }\n    }\n"
				+ "  ],\n\n  // Options\n  {\n    cursor: {\n      batchSize: 50\n    },\n\n    allowDiskUse: true,\n\n"
				+ "    explain: true\n  }\n\n  " + CREATED + "\n\n);\n", agg.createAggregateQueryString(1));
	}

	@Test
	void loadsPipelineOnlyAndPipelineWithOptionsForms() {
		open("orders");
		// A bare pipeline array with getCollection('sales'): the stages load, the collection field
		// becomes sales, and stage documents are shown reformatted with quoted keys.
		agg.setAggregateQueryFromScript("db.getCollection('sales').aggregate([{$match: {a: 1}}, {$limit: 5}]);");
		assertEquals(List.of("1 $match", "2 $limit"), rows());
		assertEquals("sales", all(agg, Text.class).get(0).getText());
		assertEquals("5", spec(2).getText());
		assertEquals("{\n  \"a\": 1\n}", spec(1).getText());

		// A cursor document without batchSize leaves the option off.
		agg.setAggregateQueryFromScript("db[\"it's\"].aggregate(\n  [{$skip: 1}],\n  // Options\n  {cursor: {}, explain: true}\n);");
		assertEquals(List.of("1 $skip"), rows());
		assertEquals("it's", all(agg, Text.class).get(0).getText());
		assertEquals(List.of(false, false, true), List.of(option("Cursor").getSelection(),
				option("Allow disk use").getSelection(), option("Explain").getSelection()));
	}

	@Test
	void stagesGivenAsSeparateArgumentsLoadInOrderAndExecute() {
		open("people");
		// Stages passed as separate arguments load as a pipeline. The filter age > 45 keeps i = 9,
		// 10, 11 (ages 47, 50, 53), and $sort {age: -1} puts them in the order p11, p10, p9.
		agg.setAggregateQueryFromScript("db.people.aggregate({$match: {age: {$gt: 45}}}, {$sort: {age: -1}})");
		assertEquals(List.of("1 $match", "2 $sort"), rows());
		key(SWT.F5);
		String result = json(waitForResult("Full pipeline, 3 results"));
		assertTrue(result.indexOf("\"p11\"") < result.indexOf("\"p10\"") && result.indexOf("\"p10\"") < result.indexOf("\"p9\""), result);
		// Loading another script replaces the pipeline instead of appending to it.
		agg.setAggregateQueryFromScript("db.people.aggregate({$limit: 2})");
		assertEquals(List.of("1 $limit"), rows());
	}

	@Test
	void addBeforeSelectedStageRenumbersTheStagesAfterIt() {
		open("orders");
		addStagesOfIssue();
		queryFolder().setSelection(0);
		pipeline().setSelection(pipeline().getItem(1));
		// With row 1 selected, addNewStage(2) inserts a default $match as stage 2. $group and
		// $sort move to 3 and 4, and tab 3 now shows $group.
		agg.addNewStage(2);
		assertEquals(List.of("1 $match", "2 $match", "3 $group", "4 $sort"), rows());
		assertEquals(List.of("Pipeline", "Stage 1", "Stage 2", "Stage 3", "Stage 4", "Options"), queryTabs());
		assertEquals("$group", all(queryFolder().getItem(3).getControl(), Combo.class).get(0).getText());
	}

	// ------------------------------------------------------------------ helpers

	private static final String CREATED = "// Created with DataTool, the GUI for MongoDB - http://tool.example/datatool";

	/** Connects, selects shop.collection in the tree and opens the aggregation screen from the toolbar. */
	private void open(String collection) {
		// Only the first open in a window connects; a later open in the same test reuses the
		// connection already in the tree.
		if (window.getOpenConnectionsTree().getConnTreeViewer().getTree().getItemCount() == 0) {
			((MongoDatabaseController) window.controller).connect(new ConnectionInfo(UUID.randomUUID(), "local", uri));
		}
		TreeViewer viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		// One-element array so the waitFor lambda can hand back the tree item it found.
		TreeItem[] node = new TreeItem[1];
		waitFor(() -> viewer.getTree().getItemCount() == 1 && (node[0] = item(viewer.getTree().getItem(0), "shop")) != null,
				"the database in the tree");
		TreeItem db = node[0];
		// Expanding the database one level makes its collection nodes appear, which the next wait
		// polls for.
		viewer.expandToLevel(db.getData(), 1);
		waitFor(() -> (node[0] = item(db, collection)) != null, "the collection in the tree");
		viewer.setSelection(new StructuredSelection(node[0].getData()));
		// The first ToolBar in the shell is taken as the main toolbar; its Aggregate item opens a
		// new screen for the selected collection.
		for (ToolItem item : all(window.getShell(), ToolBar.class).get(0).getItems()) {
			if ("Aggregate".equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		List<AggregationComposite> screens = all(window.getShell(), AggregationComposite.class);
		// The last AggregationComposite found is taken as the screen just opened, since an earlier
		// test step may have opened another.
		agg = screens.get(screens.size() - 1);
	}

	/** $match {age: {$gt: 30}}, $group {_id: "$city", n: {$sum: 1}}, $sort {n: -1}, added from the toolbar. */
	private void addStagesOfIssue() {
		String[][] stages = { { "$match", "{age: {$gt: 30}}" }, { "$group", "{_id: \"$city\", n: {$sum: 1}}" },
				{ "$sort", "{n: -1}" } };
		for (int i = 0; i < stages.length; i++) {
			tool("Add a new stage").notifyListeners(SWT.Selection, new Event());
			// Each added stage gets a tab at index i + 1, after the Pipeline tab; its first Combo
			// is the operator.
			all(queryFolder().getItem(i + 1).getControl(), Combo.class).get(0).setText(stages[i][0]);
			spec(i + 1).setText(stages[i][1]);
		}
		// Back to the Pipeline tab so later steps start from the tree.
		queryFolder().setSelection(0);
	}

	private CTabFolder queryFolder() {
		return all(agg, CTabFolder.class).get(0);
	}

	private Tree pipeline() {
		return all(agg, Tree.class).get(0);
	}

	private StyledText spec(int stage) {
		// Tab index equals the stage number because tab 0 is Pipeline; the stage's JsonEditor
		// holds the spec text.
		return all(queryFolder().getItem(stage).getControl(), JsonEditor.class).get(0).getViewer().getTextWidget();
	}

	private String preview() {
		// The preview tab is the last tab in the folder once toggleQueryPreview has shown it.
		CTabItem tab = queryFolder().getItem(queryFolder().getItemCount() - 1);
		return all(tab.getControl(), StyledText.class).get(0).getText();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TreeItem item : pipeline().getItems()) {
			// Column 0 is the stage number and column 1 the operator, giving rows such as "1
			// $match".
			rows.add(item.getText(0) + " " + item.getText(1));
		}
		return rows;
	}

	private List<String> queryTabs() {
		List<String> tabs = new ArrayList<>();
		for (CTabItem item : queryFolder().getItems()) {
			tabs.add(item.getText());
		}
		return tabs;
	}

	private ToolItem tool(String tooltipStart) {
		// Tool items are matched by the start of their tooltip, so longer tooltips need only their
		// opening words.
		for (ToolItem item : all(agg, ToolBar.class).get(0).getItems()) {
			if (item.getToolTipText() != null && item.getToolTipText().startsWith(tooltipStart)) {
				return item;
			}
		}
		throw new AssertionError("no tool item " + tooltipStart);
	}

	private Button option(String text) {
		for (Button button : all(agg, Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no option " + text);
	}

	private static void click(Button button) {
		// notifyListeners does not change a check box's state, so the selection is flipped first
		// to match what a real click would do.
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A key released in the pipeline tree, where the screen's shortcuts are handled. */
	private void key(int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		pipeline().notifyListeners(SWT.KeyUp, event);
	}

	/** Waits for the selected result tab to have the title, and returns its view. */
	private CollectionViewer waitForResult(String title) {
		// The screen's second CTabFolder holds the result tabs; a tab's title, with its result
		// count, shows that the run finished.
		CTabFolder results = all(agg, CTabFolder.class).get(1);
		waitFor(() -> results.getSelection() != null && results.getSelection().getText().equals(title),
				"the result tab " + title);
		return (CollectionViewer) results.getSelection().getControl();
	}

	private static String json(CollectionViewer view) {
		// Switches the viewer to JSON so all documents can be read as one text.
		view.activateJsonView();
		return all(view, JsonEditor.class).get(0).getViewer().getTextWidget().getText();
	}

	/** "city n" of each grouped result, in order. */
	private static List<String> groups(CollectionViewer view) {
		List<String> groups = new ArrayList<>();
		// Each group document ends at a '}', so each chunk holding "_id" is one group. For
		// example, a chunk with "_id": "Oslo" and "n": 3 becomes "Oslo 3".
		for (String doc : json(view).split("}")) {
			if (doc.contains("\"_id\"")) {
				groups.add(doc.replaceAll("(?s).*\"_id\": \"(\\w+)\".*\"n\": (\\d+).*", "$1 $2"));
			}
		}
		return groups;
	}

	private static String read(File file) {
		// An unreadable file reads as "", so a waitFor on its content keeps polling instead of
		// failing.
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
