/*
 * Drives the window that Main.createWindow builds through its copy, paste, import and export jobs,
 * against a MongoServer started once per class on a free local port, and reads the results back
 * through a separate MongoClient. Each test opens its own Display and window, connects through the
 * controller, starts a job from the tree or the window, and then waits for the job's text to
 * appear as a top-level item of the Operations pane. A dialog blocks the call that opens it, so
 * each test registers its answer with onShell before that call, and a display timer runs the
 * answer inside the dialog's loop. This class declares its own waitFor, which shadows the
 * statically imported one: it allows 20 s and prints the whole pane on timeout.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.dataman.gui.GuiSteps.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.GridFSBuckets;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.export.DocumentInsertionMode;

/**
 * The copy, import and export jobs of the window as Main wires them, with the dialogs answered as a
 * user would, against the in-process stand-in server; the Operations pane shows their ends.
 */
class ImportExportJobsTest {

	/**
	 * The server and client are shared by every test of the class, started in startServer and
	 * stopped in stopServer, and nothing drops their data between tests, so each test uses
	 * database names of its own.
	 */
	private static MongoServer server;
	private static String uri;
	private static MongoClient client;

	/**
	 * JUnit provides a new directory for each test, used for the exported and imported files.
	 */
	@TempDir
	Path dir;

	private Display display;
	private AppWindow window;
	private MongoDatabaseController controller;
	private TreeViewer viewer;

	@BeforeAll
	static void startServer() {
		// Port 0 lets the system choose a free port, and the URI is then built from the port
		// actually bound.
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
		// Each test gets its own Display and window, and closeWindow disposes both.
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		// The cast gives access to connect and to getDocsViewController, which the tests call on
		// the concrete controller type.
		controller = (MongoDatabaseController) window.controller;
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
	}

	@AfterEach
	void closeWindow() {
		controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void copyAndPasteCollectionAcrossConnectionsThenClashProposesCopyOf() {
		// The databases exist before connecting, so they are listed as soon as the connection
		// appears in the tree.
		seed("cp_src", "a", 3);
		seed("cp_dst", "x", 1);
		TreeItem first = connect("one");
		TreeItem second = connect("two");
		TreeItem a = collectionItem(first, "cp_src", "a");
		viewer.setSelection(new StructuredSelection(a.getData()));
		// Registered before copyCollections, which opens the Copy Collections dialog and does not
		// return until OK is pressed.
		onShell("Copy Collections", s -> press(s, "OK"));
		window.getOpenConnectionsTree().copyCollections();
		viewer.setSelection(new StructuredSelection(item(second, "cp_dst").getData()));
		// Pasting on the database node puts the copied collection, under its own name a, into
		// cp_dst.
		window.getOpenConnectionsTree().paste();
		waitFor(() -> count("cp_dst", "a") == 3, "the pasted collection");
		waitForPane("Copy Collections - done");

		// The second paste clashes with the a now in cp_dst, so a Copy Collection dialog asks for
		// a name; the step records what its first Text field proposes and then accepts it.
		List<String> proposed = new ArrayList<>();
		onShell("Copy Collection", s -> {
			proposed.add(all(s, Text.class).get(0).getText());
			press(s, "OK");
		});
		window.getOpenConnectionsTree().paste();
		waitFor(() -> count("cp_dst", "Copy_of_a") == 3, "the copy under a new name");
		// The proposed name is the old name with Copy_of_ in front.
		assertEquals(List.of("Copy_of_a"), proposed);
	}

	@Test
	void pasteGridFsBucketOnAnotherConnectionCopiesItsFilesAndChunks() throws Exception {
		byte[] content = "a file of the bucket".getBytes(StandardCharsets.UTF_8);
		// Uploading one file into the bucket docs creates the docs.files and docs.chunks
		// collections in fs_src.
		GridFSBuckets.create(client.getDatabase("fs_src"), "docs").uploadFromStream("a.txt", new ByteArrayInputStream(content));
		seed("fs_dst", "x", 1);
		TreeItem first = connect("one");
		TreeItem second = connect("two");
		viewer.setSelection(new StructuredSelection(collectionItem(first, "fs_src", "docs").getData()));
		onShell("Copy Collections", s -> press(s, "OK"));
		window.getOpenConnectionsTree().copyCollections();
		viewer.setSelection(new StructuredSelection(item(second, "fs_dst").getData()));
		window.getOpenConnectionsTree().paste();
		waitForPane("Copy Collections - done");

		// names sorts alphabetically, so both bucket collections appear under their own names,
		// next to x.
		assertEquals(List.of("docs.chunks", "docs.files", "x"), names("fs_dst"));
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		GridFSBuckets.create(client.getDatabase("fs_dst"), "docs").downloadToStream("a.txt", copied);
		assertArrayEquals(content, copied.toByteArray());
		TreeItem target = item(second, "fs_dst");
		viewer.expandToLevel(target.getData(), 1);
		// In the tree the two bucket collections appear as a single node labelled docs, next to x.
		waitFor(() -> Arrays.stream(target.getItems()).map(TreeItem::getText).toList().equals(List.of("docs", "x")), "the bucket node");
	}

	@Test
	void pasteWholeDatabaseCopiesEachCollection() {
		// The stand-in refuses system.* collections, so the rule that skips them is not reached here.
		seed("db_src", "a", 2);
		seed("db_src", "b", 1);
		seed("db_dst", "x", 1);
		TreeItem conn = connect("one");
		viewer.setSelection(new StructuredSelection(item(conn, "db_src").getData()));
		onShell("Copy Collections", s -> press(s, "OK"));
		window.getOpenConnectionsTree().copyDatabaseCollections();
		viewer.setSelection(new StructuredSelection(item(conn, "db_dst").getData()));
		window.getOpenConnectionsTree().paste();
		// A whole-database paste ends under its own pane text, Copy Database, and not under the
		// text of a collection copy.
		waitForPane("Copy Database - done");
		// Both a and b arrive next to x, and a keeps its 2 documents.
		assertEquals(List.of("a", "b", "x"), names("db_dst"));
		assertEquals(2, count("db_dst", "a"));
	}

	@Test
	void exportCollectionToFileInEachFormatAndImportItBack() throws Exception {
		MongoCollection<Document> source = client.getDatabase("ex").getCollection("c");
		// new Date(0) is the epoch, so every expected text shows 1970-01-01, and n is stored as a
		// long so that each format shows how it writes one.
		Document doc = new Document("_id", new ObjectId()).append("when", new Date(0)).append("n", 5L).append("s", "x");
		source.insertOne(doc);
		Connection connection = connection(connect("one"));
		// These are the expected files for formats 0, 1 and 2: a single line with $oid, $date and
		// $numberLong wrappers; a single line with ObjectId, ISODate and NumberLong helpers; and a
		// pretty-printed array in which n is written as a plain 5.
		String[] expected = { "{\"_id\": {\"$oid\": \"" + doc.getObjectId("_id").toHexString() + "\"}, "
				+ "\"when\": {\"$date\": \"1970-01-01T00:00:00Z\"}, \"n\": {\"$numberLong\": \"5\"}, \"s\": \"x\"}\n",
				"{\"_id\": ObjectId(\"" + doc.getObjectId("_id").toHexString() + "\"), \"when\": ISODate(\"1970-01-01T00:00:00.000Z\"), "
						+ "\"n\": NumberLong(5), \"s\": \"x\"}\n",
				"[\n{\n  \"_id\": {\n    \"$oid\": \"" + doc.getObjectId("_id").toHexString() + "\"\n  },\n  \"when\": {\n"
						+ "    \"$date\": \"1970-01-01T00:00:00Z\"\n  },\n  \"n\": 5,\n  \"s\": \"x\"\n}\n]\n" };
		for (int format = 0; format < 3; format++) {
			File file = dir.resolve("c" + format + ".json").toFile();
			// The lambda needs an effectively final copy of the loop index.
			int f = format;
			onShell("Export Collection", s -> {
				all(s, Text.class).get(0).setText(file.getPath());
				// The fourth combo of the dialog picks the format by its index, 0 to 2, in the
				// same order as the expected array.
				all(s, Combo.class).get(3).select(f);
				press(s, "OK");
			});
			window.exportCollection(connection, "ex", "c");
			// Each run adds one more top-level item with the same text, so the wait counts them,
			// and the third run waits for three. The match is exact, and this text uses an en dash
			// where the copy jobs use a hyphen.
			waitForPane("Export Collection – done", format + 1);
			assertEquals(expected[format], Files.readString(file.toPath()));
		}
		for (int format = 0; format < 3; format++) {
			File file = dir.resolve("c" + format + ".json").toFile();
			// Each file is imported back into its own collection, back0, back1 or back2.
			answerImport(s -> all(s, Text.class).get(0).setText(file.getPath()));
			window.importIntoCollection(connection, "ex", "back" + format, null);
			waitForPane("Import Documents – done", format + 1);
		}
		// The first two imports must give back a document equal to the original, which only holds
		// if the ObjectId, Date and long types survive the round trip; for back2 only the count is
		// checked.
		Document back = client.getDatabase("ex").getCollection("back0").find().first();
		assertEquals(doc, back);
		assertEquals(doc, client.getDatabase("ex").getCollection("back1").find().first());
		assertEquals(1, count("ex", "back2"));
	}

	@Test
	void exportCollectionToCollectionOnAnotherConnectionAndToClipboard() {
		seed("ec", "src", 4);
		Connection first = connection(connect("one"));
		connect("two");
		onShell("Export Collection", s -> {
			radio(s, "Another collection");
			// The destination is item 1 of the first combo, with the database typed into the
			// second combo and the collection name into the second Text field.
			all(s, Combo.class).get(0).select(1);
			all(s, Combo.class).get(1).setText("ec_target");
			all(s, Text.class).get(1).setText("copy");
			press(s, "OK");
		});
		window.exportCollection(first, "ec", "src");
		waitForPane("Export Collection – done");
		// The count is read through the shared client, which reaches the same server whichever
		// connection wrote the documents.
		assertEquals(4, count("ec_target", "copy"));

		onShell("Export Collection", s -> {
			radio(s, "Clipboard");
			press(s, "OK");
		});
		window.exportCollection(first, "ec", "src");
		waitForPane("Export Collection – done", 2);
		// Clipboard export writes one document per line, so the 4 seeded documents give 4 lines.
		assertEquals(4, DocsViewContainer.getClipboardText(display).split("\n").length);
	}

	@Test
	void exportCollectionsOfDatabaseWritesOneFilePerCollection() {
		seed("ecs", "a", 1);
		// The collection name holds a space, and the file name keeps it: b c is written to b
		// c.json.
		seed("ecs", "b c", 2);
		Connection connection = connection(connect("one"));
		onShell("Export Collections", s -> {
			// The first Text field takes the target directory, into which one file per collection
			// is written.
			all(s, Text.class).get(0).setText(dir.toString());
			press(s, "OK");
		});
		window.exportCollections(connection, "ecs", List.of("a", "b c"));
		waitForPane("Export Collections - done");
		assertTrue(new File(dir.toFile(), "a.json").isFile());
		assertTrue(new File(dir.toFile(), "b c.json").isFile());
	}

	@Test
	void importDocumentsFromClipboardAndFromAnotherCollection() {
		seed("im", "other", 3);
		Connection connection = connection(connect("one"));
		// Two documents in shell syntax, one per line, one of them with a NumberLong helper.
		DocsViewContainer.setClipboardText(display, "{a: 1}\n{a: NumberLong(2)}");
		answerImport(s -> radio(s, "Clipboard"));
		window.importIntoCollection(connection, "im", "target", null);
		waitForPane("Import Documents – done");
		assertEquals(2, count("im", "target"));

		answerImport(s -> {
			radio(s, "Another collection");
			// The source database and collection go into the third and fourth combos, and the 3
			// documents of other are added to the 2 already in target, giving 5.
			all(s, Combo.class).get(2).setText("im");
			all(s, Combo.class).get(3).setText("other");
		});
		window.importIntoCollection(connection, "im", "target", null);
		waitForPane("Import Documents – done", 2);
		assertEquals(5, count("im", "target"));
	}

	@Test
	void importCollectionsWithVerifyCreatesOneCollectionPerFileAndRejectsBrokenFile() throws Exception {
		// There are three files: two documents on separate lines, a JSON array of three documents,
		// and a file whose second line has no value after the colon.
		Path good = Files.writeString(dir.resolve("people.json"), "{\"a\": 1}\n{\"a\": 2}\n");
		Path array = Files.writeString(dir.resolve("things.json"), "[{\"b\": 1}, {\"b\": 2}, {\"b\": 3}]");
		Path broken = Files.writeString(dir.resolve("broken.json"), "{\"a\": 1}\n{\"a\": }\n{\"a\": 3}\n");
		TreeItem conn = connect("one");
		seed("ic", "x", 1);
		Connection connection = connection(conn);
		onShell("Import Collections", s -> {
			// The dialog's file list is filled directly, with no file chooser involved.
			org.eclipse.swt.widgets.List files = all(s, org.eclipse.swt.widgets.List.class).get(0);
			files.add(good.toString());
			files.add(array.toString());
			files.add(broken.toString());
			press(s, "OK");
		});
		window.importCollections(connection, "ic");
		// With one file of three failing, the whole job ends as failed, and the pane text gives
		// the count.
		waitForPane("Import Collections - failed: 1 of 3 failed");
		// people and things are named after their files without .json; the broken file leaves no
		// collection, so those two are the only ones next to x.
		assertEquals(List.of("people", "things", "x"), names("ic"));
		assertEquals(3, count("ic", "things"));
		assertTrue(paneTexts(true).stream().anyMatch(t -> t.contains("Line 2, column 7")), paneTexts(true).toString());
	}

	@Test
	void tabExportUsesTheTabsQuery() throws Exception {
		seed("tab", "c", 5);
		Connection connection = connection(connect("one"));
		CollectionTab tab = window.openCollection(connection, "tab", "c");
		// The tab's first page must have loaded all 5 documents before its query changes.
		waitFor(() -> find(tab, DocsView.class).getDocuments().size() == 5, "the first page");
		// Only the documents with n of 3, 4 and 5 match, so the exported file has 3 lines.
		tab.setQueryBase("{n: {$gte: 3}}");
		File file = dir.resolve("tab.json").toFile();
		onShell("Export Documents", s -> {
			all(s, Text.class).get(0).setText(file.getPath());
			press(s, "OK");
		});
		// The call must report true, and the file is written later by the job whose end the pane
		// shows.
		assertTrue(tab.exportDocuments());
		waitForPane("Export Documents – done");
		assertEquals(3, Files.readAllLines(file.toPath()).size());
	}

	@Test
	void cancelStopsRunningCopyAndClearRemovesEndedJobs() throws Exception {
		MongoCollection<Document> big = client.getDatabase("cancel").getCollection("big");
		List<Document> docs = new ArrayList<>();
		// At 20000 documents the copy is still running when the next lines check it and cancel it,
		// and the count below 20000 shows that it stopped early.
		for (int i = 0; i < 20000; i++) {
			docs.add(new Document("i", i));
		}
		big.insertMany(docs);
		Connection connection = connection(connect("one"));
		// The operation is created directly, with no dialog, and its last argument is the text the
		// pane shows.
		BackgroundOperation op = window.backgroundOperationController.createBackgroundOperation(null, null, null, false,
				"Copy big");
		controller.getDocsViewController().exportDocumentsToCollection(connection, "cancel", "big", op, "", "", "", 0, 0,
				connection, "cancel", "copy", true, DocumentInsertionMode.INSERT_WITH_NEW_ID,
				controller.getConnectionManager(), false);
		assertEquals(1, window.backgroundOperationController.getNumberOfRunningBackgroundOperations());
		window.backgroundOperationController.cancelBackgroundOperation(op);
		waitForPane("Copy big – cancelled");
		Thread.sleep(500);
		assertTrue(count("cancel", "copy") < 20000);
		// Clear removes ended jobs, and the cancelled copy is the only job, so the pane ends up
		// empty.
		find(window.getShell(), BackgroundOperationTree.class).clear();
		assertEquals(List.of(), paneTexts(false));
	}

	// ------------------------------------------------------------------ helpers

	private static void seed(String database, String collection, int n) {
		// Documents carry n from 1 up to the count given, which tabExportUsesTheTabsQuery filters
		// on.
		List<Document> docs = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			docs.add(new Document("n", i));
		}
		// The MongoDB driver rejects an empty list in insertMany, so the count must be at least 1.
		client.getDatabase(database).getCollection(collection).insertMany(docs);
	}

	private static long count(String database, String collection) {
		return client.getDatabase(database).getCollection(collection).countDocuments();
	}

	private static List<String> names(String database) {
		List<String> names = client.getDatabase(database).listCollectionNames().into(new ArrayList<>());
		// Sorting in natural order lets the assertions compare against a fixed list, whatever
		// order the server lists the names in.
		names.sort(null);
		return names;
	}

	private TreeItem connect(String name) {
		Tree tree = viewer.getTree();
		// The new connection is added after the existing ones, so it appears at index before.
		int before = tree.getItemCount();
		controller.connect(new ConnectionInfo(UUID.randomUUID(), name, uri));
		// The wait also covers the connection's children, its databases, so callers can look them
		// up right away.
		waitFor(() -> tree.getItemCount() == before + 1 && tree.getItem(before).getItemCount() > 0, "the connection");
		return tree.getItem(before);
	}

	private static Connection connection(TreeItem connectionItem) {
		return ((ConnectionNode) connectionItem.getData()).getConnection();
	}

	private TreeItem collectionItem(TreeItem connectionItem, String database, String collection) {
		TreeItem db = item(connectionItem, database);
		viewer.expandToLevel(db.getData(), 1);
		// The wait lasts until the database node has loaded its collections and its first tree
		// child has a label, because an item with empty text does not count yet.
		waitFor(() -> ((DatabaseNode) db.getData()).getCollections().size() > 0 && db.getItemCount() > 0
				&& !db.getItem(0).getText().isEmpty(), "the collections");
		return item(db, collection);
	}

	/** The texts of the pane's top-level operations (and, if asked, of all their descendants). */
	private List<String> paneTexts(boolean deep) {
		// Finds the Operations pane in the shell and reads the Tree inside it.
		List<String> texts = new ArrayList<>();
		for (TreeItem item : find(find(window.getShell(), BackgroundOperationTree.class), Tree.class).getItems()) {
			collect(item, deep, texts);
		}
		return texts;
	}

	private static void collect(TreeItem item, boolean deep, List<String> texts) {
		texts.add(item.getText());
		if (deep) {
			for (TreeItem child : item.getItems()) {
				collect(child, true, texts);
			}
		}
	}

	private void waitForPane(String text) {
		waitForPane(text, 1);
	}

	/** Waits until the pane lists this many top-level operations with this text. */
	private void waitForPane(String text, int times) {
		// The count is compared with >= and not ==, so items left by earlier runs of the same job
		// stay in the pane without breaking the wait.
		waitFor(() -> paneTexts(false).stream().filter(text::equals).count() >= times,
				"\"" + text + "\" in the Operations pane");
	}

	private void waitFor(BooleanSupplier condition, String what) {
		// The limit is 20 s here, and a timeout prints the whole pane tree, including every
		// descendant, for diagnosis.
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what + "; pane: " + paneTexts(true));
			}
			// When readAndDispatch finds no event waiting it returns false, and the short sleep
			// keeps the loop from spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	/**
	 * Every import dialog is closed with OK once the given step has filled it.
	 */
	private void answerImport(Consumer<Shell> step) {
		onShell("Import Documents", s -> {
			step.accept(s);
			press(s, "OK");
		});
	}

	/** Selects the radio button with this label and unselects its siblings, as a click does. */
	private static void radio(Shell shell, String label) {
		// setSelection sends no event, so the selection of each radio button in the shell is set
		// by hand, with only the labelled button on.
		for (Button button : all(shell, Button.class)) {
			if ((button.getStyle() & SWT.RADIO) != 0) {
				button.setSelection(button.getText().equals(label));
			}
		}
		// The labelled button then gets a Selection event, so the dialog reacts as it would to a
		// click.
		for (Button button : all(shell, Button.class)) {
			if (button.getText().equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
			}
		}
	}
}
