/*
 * Drives the IntelliShell tab end to end. Each test opens a fresh Display and main window,
 * connects to an in-process MongoDB server that is seeded once with four people in test.people,
 * selects that database in the connection tree and starts IntelliShell, which runs the mongosh
 * executable at MONGOSH. Input is simulated by setting the editor's text and sending synthetic
 * KeyDown and Selection events. Results are read back from the result CTabFolder, its tab titles
 * and the labels of the connection bar. All tests share AppProperties.INSTANCE, so openWindow sets
 * the shell settings each test needs and closeWindow puts back the shell path and the welcome-page
 * choice.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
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

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticArrayView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.editors.json.JsonEditor;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;

/**
 * The IntelliShell jobs, through the window and controller as Main wires them, against the
 * in-process stand-in server and the mongosh that the build installs in stubs/shell.
 */
class IntelliShellJobsTest {

	/**
	 * The path is resolved against the working directory when the class loads. openWindow points
	 * the application at it, and closeWindow sets it again because the missing-shell test blanks
	 * it.
	 */
	private static final String MONGOSH = new File("stubs/shell/node_modules/.bin/mongosh").getAbsolutePath();

	/**
	 * Static and shared by every test: the server and its seed data are created once in
	 * startServer.
	 */
	private static MongoServer server;
	private static String hosts;
	private static MongoClient client;

	/**
	 * Per-test state: openWindow replaces it before each test and closeWindow disposes it.
	 */
	private Display display;
	private AppWindow window;
	/**
	 * Set by open(). Helpers such as input() and results() search under it, so they can only be
	 * used after open().
	 */
	private IntelliShellComposite shell;
	/**
	 * Holds the user's welcome-page setting so closeWindow can put it back.
	 */
	private boolean richWelcomePage;

	@BeforeAll
	static void startServer() {
		// Port 0 lets the operating system pick a free port, and getLocalAddress reads the one
		// actually bound. The version string comes back in the connection bar as java-6.0.0.
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		hosts = "127.0.0.1:" + server.getLocalAddress().getPort();
		client = new MongoClient(new MongoClientURI("mongodb://" + hosts));
		// Ages 25, 35, 45 and 31. Three are over 30 (bob, cid, dan), which the find test expects,
		// and only cid is over 40, which the raw-mode test expects. The total of four becomes five
		// in the script test once eve is inserted.
		for (Object[] p : new Object[][] { { "ann", 25 }, { "bob", 35 }, { "cid", 45 }, { "dan", 31 } }) {
			client.getDatabase("test").getCollection("people").insertOne(new Document("name", p[0]).append("age", p[1]));
		}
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
		// The executable is taken from MONGOSH rather than looked up on the PATH.
		AppProperties.INSTANCE.setUseMegaShellExecutableOnPath(false);
		AppProperties.INSTANCE.setMegaShellExecutablePath(MONGOSH);
		AppProperties.INSTANCE.getIntelliShellProperties().setShowRawShellOutput(false);
		// With result tabs not retained, a run replaces the previous tabs, so waitForTitles can
		// compare the whole list of titles exactly.
		AppProperties.INSTANCE.getIntelliShellProperties().setRetainPreviousResultTabs(false);
		// A new Display per test, disposed in closeWindow before the next test creates its own.
		display = new Display();
		window = Main.createWindow(display);
		window.open();
	}

	@AfterEach
	void closeWindow() {
		// readAndDispatch returns false once no event is pending, so this drains the queue without
		// sleeping before the window goes away.
		while (display.readAndDispatch()) {
			// results still being laid out
		}
		// Connections are closed while the window and controller still exist.
		window.controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
		// Undoes the blank path set by
		// missingShellOffersConfigurationThatOpensIntelliShellPreferences, so later tests find the
		// shell again.
		AppProperties.INSTANCE.setMegaShellExecutablePath(MONGOSH);
		AppProperties.INSTANCE.setUseRichContentWelcomePage(richWelcomePage);
	}

	@Test
	void openOnDatabaseShowsConnectedNoticeAndConnectionBar() {
		open();
		assertTrue(resultText(0).endsWith("\n\nConnected: you can now execute commands from the editor above."), resultText(0));
		// The bar's labels are polled because they are filled in after the shell reports that it
		// is connected.
		waitFor(() -> labels().containsAll(List.of(hosts + " (java-6.0.0)", "test")), "host, version and database in the bar");
	}

	@Test
	void findAtCursorShowsMatchingDocumentsLiveInEachView() {
		open();
		// type() leaves the caret at the end of the text, so the cursor sits on the second line
		// and the count on line one is not meant to run.
		type("db.people.count()\ndb.people.find({age: {$gt: 30}}).sort({name: 1})");
		// MOD1 with Enter runs only the statement at the cursor. That gives one result tab, whose
		// title is the find truncated to 40 characters plus "..." after a leading space.
		key(SWT.CR, SWT.MOD1);
		waitForTitles(" db.people.find({age: {$gt: 30}}).sort({n...");
		LiveCollectionView view = assertInstanceOf(LiveCollectionView.class, results().getItem(0).getControl());

		// View menu items are matched by prefix. The Selection event switches the live collection
		// view to its table.
		viewMenu("Table View").notifyListeners(SWT.Selection, new Event());
		Table table = all(view, Table.class).get(0);
		waitFor(() -> table.getItemCount() == 3, "three documents");
		// Column order is not fixed, so the name column is searched for. getColumn throws once the
		// index passes the last column.
		int name = 0;
		while (!table.getColumn(name).getText().equals("name")) {
			name++;
		}
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			names.add(item.getText(name));
		}
		// Only ages 35, 45 and 31 pass $gt 30, and the sort puts them in name order.
		assertEquals(List.of("bob", "cid", "dan"), names);
		viewMenu("JSON View").notifyListeners(SWT.Selection, new Event());
		assertTrue(view.isJsonViewActive());
	}

	@Test
	void scriptGivesOneTabPerCommandAsDocumentTextAndArray() {
		open();
		type("db.people.insertOne({name: \"eve\"})\ndb.people.countDocuments()\ndb.getCollectionNames()");
		// MOD1 with MOD2 and Enter runs the whole script, giving one result tab per command in
		// script order.
		key(SWT.CR, SWT.MOD1 | SWT.MOD2);
		waitForTitles(" db.people.insertOne({name: \"eve\"})", " db.people.countDocuments()", " db.getCollectionNames()");
		assertInstanceOf(StaticDocumentsView.class, results().getItem(0).getControl());
		// Four seeded people plus the eve inserted by the first command.
		assertEquals("5", resultText(1));
		assertInstanceOf(StaticArrayView.class, results().getItem(2).getControl());
		// Removes eve so the people collection is back to its seeded four for the tests that count
		// or filter it.
		client.getDatabase("test").getCollection("people").deleteOne(new Document("name", "eve"));
	}

	@Test
	void useSwitchesDatabaseInConnectionBar() {
		open();
		type("use other\ndb.getName()");
		key(SWT.CR, SWT.MOD1 | SWT.MOD2);
		waitForTitles(" use other", " db.getName()");
		// After "use other" the connection bar's database label follows the shell's current
		// database.
		waitFor(() -> labels().contains("other"), "the connection bar to show other");
		assertEquals("other", resultText(1));
	}

	@Test
	void rawModeAndRetainCommentLinesSaveAndPromptOnClose() throws Exception {
		open();
		// The cog menu's accelerators, which the editor binds to the same toggles.
		key('r', SWT.MOD2 | SWT.MOD3);
		key('p', SWT.MOD2 | SWT.MOD3);
		assertTrue(AppProperties.INSTANCE.getIntelliShellProperties().getShowRawShellOutput());
		// Continuation lines reach the shell whole: raw output is the shell's own listing.
		type("db.people.find({age: {$gt: 40}}, {_id: 0})\n  .sort({name: -1})");
		key(SWT.CR, SWT.MOD1);
		// The projection drops _id, and only cid passes $gt 40. The text is mongosh's own
		// formatting, not the application's JSON.
		waitFor(() -> resultText(0).equals("[ { name: 'cid', age: 45 } ]"), "the shell's own listing");
		type("db.getName()");
		key(SWT.CR, SWT.MOD1);
		// A second run leaves two raw-output tabs, the first run's tab kept beside the new one.
		waitForTitles(" Shell Output", " Shell Output");

		type("a()\nb()");
		// Offsets 0 to 7 cover all of "a()\nb()" (3 + 1 + 3 characters). MOD1 with "/" then
		// prefixes each selected line with "//".
		input().setSelection(0, 7);
		key('/', SWT.MOD1);
		assertEquals("//a()\n//b()", input().getText());
		// The commented text is 11 characters, so 0 to 11 selects both lines again and the same
		// key removes the prefixes.
		input().setSelection(0, 11);
		key('/', SWT.MOD1);
		assertEquals("a()\nb()", input().getText());

		File script = File.createTempFile("intellishell", ".js");
		// doSaveScript is private and is called by reflection with a path, which skips the file
		// dialog that Save As would show.
		Method saveAs = IntelliShellComposite.class.getDeclaredMethod("doSaveScript", String.class);
		saveAs.setAccessible(true);
		saveAs.invoke(shell, script.getPath()); // what Save As does with the chosen file
		CTabItem tab = SwtUtils.getCTabItemOfControl(shell);
		waitFor(() -> tab.getText().equals(script.getName()), "the tab named after the file");
		// New text makes the saved script modified, so closing its tab asks whether to save.
		type("db.version()");
		// The handler is registered before the tab is disposed so it can answer the prompt that
		// disposal raises.
		onShell("Save Script", s -> press(s, "Yes"));
		tab.dispose();
		// read returns an empty string on an I/O error, so a failed read keeps the wait going
		// rather than throwing.
		waitFor(() -> read(script).equals("db.version()"), "the changes saved on close");
	}

	@Test
	void contentAssistAfterDbListsCollections() {
		open();
		type("db.");
		// Asks the editor's source viewer for proposals directly, as the content-assist key would.
		all(shell, JsonEditor.class).get(0).getViewer().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
		List<String> proposals = new ArrayList<>();
		// Every open shell is scanned because the proposals appear in a popup shell. The list
		// keeps growing across polls, so only its first entry and membership are checked.
		waitFor(() -> {
			for (Shell popup : display.getShells()) {
				for (Table table : all(popup, Table.class)) {
					for (TableItem item : table.getItems()) {
						proposals.add(item.getText());
					}
				}
			}
			return !proposals.isEmpty();
		}, "the proposals");
		// The collection of the current database is expected ahead of the shell's method
		// proposals.
		assertEquals("people", proposals.get(0));
		assertTrue(proposals.contains("getCollectionNames()"), proposals.toString());
	}

	@Test
	void killedShellShowsRestartLinkThatRestartsIt() {
		open();
		// The shell is the test's only node process.
		ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("node"))
				.forEach(ProcessHandle::destroy);
		Link link = all(shell, Link.class).get(0);
		waitFor(() -> link.isVisible() && link.getText().equals("The shell process has terminated. <a>Click here to restart</a>"),
				"the restart link");
		// Following the link starts a new shell, which greets with the connected notice again.
		link.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> resultText(0).contains("Connected: you can now execute"), "the new shell");
		waitFor(() -> !link.isVisible() && labels().contains("test"), "the connection bar");
	}

	@Test
	void syntaxErrorIsReportedWithPositionAndNothingRuns() {
		open();
		type("db.people.find({)");
		List<String> message = new ArrayList<>();
		// The dialog handler is registered before the key press so it is ready to read and close
		// the error dialog when it appears.
		onShell("Script contains errors", s -> {
			all(s, Label.class).forEach(l -> message.add(l.getText()));
			s.close();
		});
		key(SWT.CR, SWT.MOD1);
		waitFor(() -> !message.isEmpty(), "the error dialog");
		assertTrue(String.join("\n", message).contains("Error at line 1, position 16: )."), message.toString());
		// Only the initial shell output tab remains, so nothing from the faulty script was run.
		assertEquals(" Shell Output", results().getItem(0).getText());
	}

	@Test
	void missingShellOffersConfigurationThatOpensIntelliShellPreferences() {
		// A blank executable path makes starting IntelliShell ask for shell configuration instead.
		AppProperties.INSTANCE.setMegaShellExecutablePath("");
		List<String> page = new ArrayList<>();
		// Both handlers are registered before openIntelliShell, since the dialogs open from within
		// it. Configure leads on to the Preferences dialog.
		onShell("Shell Configuration", s -> press(s, "Configure"));
		onShell("Preferences", s -> {
			TabFolder folder = all(s, TabFolder.class).get(0);
			page.add(folder.getItem(folder.getSelectionIndex()).getText());
			press(s, "Cancel");
		});
		// openIntelliShell rather than open(), because no IntelliShell tab is expected to appear
		// and open() would wait for one.
		openIntelliShell();
		assertEquals(List.of("IntelliShell"), page);
		// Every CTabFolder of the window is checked, so no tab anywhere holds an IntelliShell
		// composite.
		for (CTabFolder folder : all(window.getShell(), CTabFolder.class)) {
			for (CTabItem tab : folder.getItems()) {
				assertFalse(tab.getControl() instanceof IntelliShellComposite, "an IntelliShell tab");
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Connects, selects the database test in the tree and opens IntelliShell from the toolbar. */
	private void open() {
		openIntelliShell();
		// The composite is created after the toolbar action, so it is waited for before being
		// stored in shell.
		waitFor(() -> !all(window.getShell(), IntelliShellComposite.class).isEmpty(), "the IntelliShell tab");
		shell = all(window.getShell(), IntelliShellComposite.class).get(0);
		// Startup is complete once the first result tab shows the connected notice.
		waitFor(() -> results().getItemCount() > 0 && resultText(0).contains("Connected"), "the shell to start");
	}

	private void openIntelliShell() {
		((MongoDatabaseController) window.controller).connect(new ConnectionInfo(UUID.randomUUID(), "local", "mongodb://" + hosts));
		TreeViewer viewer = window.getOpenConnectionsTree().getConnTreeViewer();
		// A one-element array lets the lambda record the tree item it finds. If several
		// connections list "test", the last one seen wins.
		TreeItem[] db = new TreeItem[1];
		waitFor(() -> {
			for (TreeItem conn : viewer.getTree().getItems()) {
				for (TreeItem item : conn.getItems()) {
					db[0] = item.getText().equals("test") ? item : db[0];
				}
			}
			return db[0] != null;
		}, "the database in the tree");
		// Selecting by the item's data makes "test" the selected database when the toolbar action
		// runs.
		viewer.setSelection(new StructuredSelection(db[0].getData()));
		// Only the first toolbar of the window is searched for the item labelled IntelliShell.
		for (ToolItem item : all(window.getShell(), ToolBar.class).get(0).getItems()) {
			if ("IntelliShell".equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private StyledText input() {
		// The first JsonEditor under the composite is taken as the input editor; result tabs hold
		// JsonEditors too.
		return all(shell, JsonEditor.class).get(0).getViewer().getTextWidget();
	}

	/**
	 * Replaces all the text and puts the caret at its end, so "at cursor" runs act on the last
	 * line.
	 */
	private void type(String text) {
		input().setText(text);
		input().setCaretOffset(text.length());
	}

	private void key(int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		// Enter needs '\r' as its character. Other keys reuse their code as the character, as with
		// 'r', 'p' and '/'.
		event.character = keyCode == SWT.CR ? '\r' : (char) keyCode;
		event.stateMask = stateMask;
		input().notifyListeners(SWT.KeyDown, event);
	}

	private CTabFolder results() {
		return all(shell, CTabFolder.class).get(0);
	}

	private String resultText(int index) {
		Control control = results().getItem(index).getControl();
		// Result tabs that hold other views give an empty string, so text checks on them fail
		// instead of throwing.
		return control instanceof JsonEditor ? ((JsonEditor) control).getViewer().getTextWidget().getText() : "";
	}

	/**
	 * Titles must match in number, order and text, each with its leading space, before the wait
	 * ends.
	 */
	private void waitForTitles(String... titles) {
		waitFor(() -> {
			List<String> shown = new ArrayList<>();
			for (CTabItem item : results().getItems()) {
				shown.add(item.getText());
			}
			return shown.equals(List.of(titles));
		}, "the result tabs " + List.of(titles));
	}

	/**
	 * Collects every Label under the composite, which includes the connection bar's host, version
	 * and database.
	 */
	private List<String> labels() {
		List<String> texts = new ArrayList<>();
		all(shell, Label.class).forEach(l -> texts.add(l.getText()));
		return texts;
	}

	private MenuItem viewMenu(String text) {
		for (MenuItem top : window.getShell().getMenuBar().getItems()) {
			// Ampersands are mnemonics and are removed before comparing. Items match by prefix, so
			// extra text after the name does not matter.
			if (top.getText().replace("&", "").equals("View")) {
				for (MenuItem item : top.getMenu().getItems()) {
					if (item.getText().replace("&", "").startsWith(text)) {
						return item;
					}
				}
			}
		}
		// Fails the test when the View menu or the item is missing.
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Reads the saved script as UTF-8 text.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
