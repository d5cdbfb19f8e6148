/*
 * Tests document editing in a collection tab. Before each test, a collection named after the test
 * method in database ed is filled with three documents: _id 1 holds a name, a string n, a tags
 * array and a sub object, _id 2 holds a name and n, and _id 3 holds only a name. A window then
 * connects to a MongoServer on a free port and opens the tab for that collection. Tests set up
 * dialog answers with onShell, trigger menu bar items through select and wait with settle for the
 * tab's progress bar to hide. They then compare the server copy, read through a DBCollection, with
 * the documents in the tab's DocsView, and the last tests call the conversion, update and
 * menu-state logic directly.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.collectionview.DocumentEditing;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.editors.ValueConversion;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.editors.json.JsonEditor;
import t3.utils.mongodb.MongoConverter;

/**
 * The document edit jobs of the collection tab (Document, Edit and Collection menus), run through
 * the window as Main wires it against the in-process stand-in server; dialogs are answered as they
 * show.
 */
class DocumentEditJobsTest {
	private static MongoServer server;
	private static MongoClient client;

	private Display display;
	private AppWindow window;
	/**
	 * Collection of the current test, used to read back what the tab wrote.
	 */
	private DBCollection coll;
	private CollectionTab tab;

	@BeforeAll
	static void startServer() {
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	@SuppressWarnings("deprecation")
	void open(org.junit.jupiter.api.TestInfo info) {
		// The method name serves as the collection name and also appears in the Add Document
		// dialog title, as in "Add Document to <name>".
		String name = info.getTestMethod().get().getName();
		coll = client.getDB("ed").getCollection(name);
		// n is stored as the strings "5" and "7", so the Edit Value / Type test can show a change
		// of type to int.
		coll.insert(new BasicDBObject("_id", 1).append("name", "a").append("n", "5").append("tags", List.of("x", "y"))
				.append("sub", new BasicDBObject("k", 1)));
		coll.insert(new BasicDBObject("_id", 2).append("name", "b").append("n", "7"));
		coll.insert(new BasicDBObject("_id", 3).append("name", "c"));
		display = new Display();
		window = Main.createWindow(display);
		window.open();
		MongoDatabaseController controller = (MongoDatabaseController) window.controller;
		controller.connect(new t3.utils.connman.ConnectionInfo(UUID.randomUUID(), "local",
				"mongodb://127.0.0.1:" + server.getLocalAddress().getPort()));
		// Waits for a node in the connections tree before opening the tab on the first open
		// connection.
		waitFor(() -> window.getOpenConnectionsTree().getConnTree().getItemCount() > 0, "the connection");
		tab = window.openCollection(controller.getConnectionManager().getOpenConnections().get(0), "ed", name);
		// Waits until the tab has finished its first load of the documents.
		settle();
	}

	@AfterEach
	void close() {
		((MongoDatabaseController) window.controller).getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void addDocumentEditJsonDeleteDocumentAndRemoveSelectedItems() {
		// The dialog title ends with the collection name, which here is the test method's name.
		onShell("Add Document to addDocumentEditJsonDeleteDocumentAndRemoveSelectedItems", s -> json(s, "{_id: 4, name: 'd'}", "Add"));
		select("Collection", "Add Document");
		settle();
		assertEquals("d", coll.findOne(4).get("name"));
		assertEquals(4, view().getDocuments().size());

		// Only the name field of document 4 is selected, yet Edit JSON edits the whole of document
		// 4.
		selectField(doc(4).getField("name"));
		onShell("Edit Document", s -> json(s, "{_id: 4, name: 'e', n: NumberLong(3)}", "Save"));
		select("Document", "Edit JSON");
		settle();
		// NumberLong(3) in the JSON becomes a Long 3 on the server and in the tab.
		assertEquals(3L, coll.findOne(4).get("n"));
		assertEquals(3L, doc(4).getFieldValue("n"));

		selectField(doc(4));
		onShell("Delete Document", s -> press(s, "OK"));
		select("Document", "Delete Document");
		settle();
		assertNull(coll.findOne(4));

		// Documents 1 and 2 are selected together; with 4 already deleted, removing them leaves
		// only document 3.
		view().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(List.of(doc(1), doc(2))));
		onShell("Remove Selected Items", s -> press(s, "OK"));
		select("Document", "Remove Selected Items");
		settle();
		assertEquals(1, coll.count());
		assertEquals(1, view().getDocuments().size());
	}

	@Test
	void editAddRenameAndRemoveFieldsInTreeAndTable() {
		selectField(doc(1).getField("n"));
		onShell("Edit Value / Type", s -> {
			// The combo index is found by looking up the type in the order of EDITABLE_TYPES, so
			// it does not depend on a fixed index.
			all(s, Combo.class).get(0).select(List.of(ValueConversion.EDITABLE_TYPES).indexOf(FieldType.NUMBER_INT));
			all(s, Text.class).get(0).setText("12");
			press(s, "OK");
		});
		select("Document", "Edit Value / Type");
		settle();
		// "12" entered with type NUMBER_INT is stored as the Integer 12, replacing the string "5".
		assertEquals(12, coll.findOne(1).get("n"));
		assertEquals(FieldType.NUMBER_INT, doc(1).getField("n").getType());

		selectField(doc(1).getField("sub"));
		onShell("Add Field to sub", s -> {
			all(s, Text.class).get(0).setText("added");
			all(s, Text.class).get(1).setText("v");
			press(s, "OK");
		});
		select("Document", "Add Field/Value");
		settle();
		// The new key comes after the existing key k, as the equality with the built object
		// requires.
		assertEquals(new BasicDBObject("k", 1).append("added", "v"), coll.findOne(1).get("sub"));

		selectField(doc(1).getField("tags"));
		onShell("Add Element to tags", s -> {
			all(s, Text.class).get(0).setText("z");
			press(s, "OK");
		});
		select("Document", "Add Element");
		settle();
		assertEquals(List.of("x", "y", "z"), coll.findOne(1).get("tags"));

		// Array elements are fields named by their index, so "0" is the first element of tags.
		selectField(((ObjectField) doc(1).getField("tags")).getField("0"));
		onShell("Remove element", s -> press(s, "OK"));
		select("Document", "Remove Element");
		settle();
		assertEquals(List.of("y", "z"), coll.findOne(1).get("tags"));

		selectField(doc(2).getField("name"));
		onShell("Rename Field", s -> {
			all(s, Text.class).get(0).setText("title");
			press(s, "OK");
		});
		select("Document", "Rename Field");
		settle();
		assertEquals("b", coll.findOne(2).get("title"));
		assertFalse(coll.findOne(2).containsField("name"));

		selectField(doc(2).getField("n"));
		onShell("Remove field", s -> press(s, "OK"));
		select("Document", "Remove Field");
		settle();
		assertFalse(coll.findOne(2).containsField("n"));

		// Double click in the tree: the value is edited in its cell and keeps its type.
		Field name = doc(3).getField("name");
		selectField(name);
		// Column 1 of the tree is the value cell, which opens the in-place editor.
		view().getDocsTreeView().getTreeViewer().editElement(name, 1);
		applyCellEditor(view().getDocsTreeView().getTreeViewer().getTree(), "cc");
		settle();
		assertEquals("cc", coll.findOne(3).get("name"));

		select("View", "Table View");
		// An empty selection makes the new column apply to every document, so all 3 get col.
		view().getDocsTableView().getTableViewer().setSelection(StructuredSelection.EMPTY);
		onShell("Add Field (Column)", s -> {
			all(s, Text.class).get(0).setText("col");
			all(s, Text.class).get(1).setText("1");
			all(s, Combo.class).get(0).select(List.of(ValueConversion.EDITABLE_TYPES).indexOf(FieldType.NUMBER));
			press(s, "OK");
		});
		select("Document", "Add Field (Column)");
		settle();
		// Type NUMBER stores "1" as the double 1.0, which is why the count matches 1.0.
		assertEquals(3, coll.count(new BasicDBObject("col", 1.0)));
		// The column index is looked up by the header text, since the order of columns depends on
		// the fields shown.
		int column = List.of(view().getDocsTableView().getTableViewer().getTable().getColumns()).stream()
				.map(c -> c.getText()).toList().indexOf("col");
		view().getDocsTableView().getTableViewer().editElement(doc(2), column);
		applyCellEditor(view().getDocsTableView().getTableViewer().getTable(), "2.5");
		settle();
		assertEquals(2.5, coll.findOne(2).get("col"));
	}

	@Test
	void updateAndRemoveDialogsChangeMatchingDocumentsAndReportCounts() {
		List<String> messages = new ArrayList<>();
		onShell("Update Documents", s -> {
			// Only documents 1 and 2 have n, so the update changes 2 documents. The remove by flag
			// then deletes those 2, leaving 1.
			all(s, Text.class).get(0).setText("{n: {$exists: true}}");
			all(s, Text.class).get(1).setText("{$set: {flag: true}}");
			press(s, "OK");
		});
		// The count message dialog shows after the update, so its handler is set up before the
		// menu action as well.
		onShell("Documents Updated", s -> messages.add(messageOf(s)));
		select("Collection", "Update Dialog");
		settle();
		assertEquals(2, coll.count(new BasicDBObject("flag", true)));

		onShell("Remove Documents", s -> {
			all(s, Text.class).get(0).setText("{flag: true}");
			press(s, "OK");
		});
		onShell("Documents Removed", s -> messages.add(messageOf(s)));
		select("Collection", "Remove Dialog");
		settle();
		assertEquals(1, coll.count());
		assertEquals(List.of("2 documents updated.", "2 documents removed."), messages);
		assertEquals(1, view().getDocuments().size());
	}

	@Test
	void pasteInsertsCopiedDocuments() {
		view().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(List.of(doc(2), doc(3))));
		// Copying needs no wait. The copied documents are then deleted on the server, and Paste
		// puts them back, so the count returns to 3.
		select("Edit", "Copy Selected Documents");
		coll.remove(new BasicDBObject("_id", new BasicDBObject("$in", List.of(2, 3))));
		select("Edit", "Paste Document(s)");
		settle();
		assertEquals("c", coll.findOne(3).get("name"));
		assertEquals(3, coll.count());
	}

	@Test
	void refreshDocumentShowsChangeMadeElsewhere() {
		selectField(doc(2).getField("name"));
		// The change is made through the driver, so the tab still shows "b" until the document is
		// refreshed.
		coll.update(new BasicDBObject("_id", 2), new BasicDBObject("$set", new BasicDBObject("name", "changed")));
		select("View", "Refresh Document");
		settle();
		assertEquals("changed", doc(2).getFieldValue("name"));
	}

	@Test
	void invalidJsonAndDuplicateIdShowErrorsAndWriteNothing() {
		List<String> messages = new ArrayList<>();
		selectField(doc(1));
		onShell("Edit Document", s -> {
			// The Invalid JSON handler is set up inside the edit dialog's handler before Save is
			// pressed. A timer presses Cancel after 300 ms to close the edit dialog, which stays
			// open after the failed save.
			onShell("Invalid JSON", e -> messages.add(messageOf(e)));
			json(s, "{_id: 1,\n  name: }", "Save");
			display.timerExec(300, () -> press(s, "Cancel"));
		});
		select("Document", "Edit JSON");
		settle();
		assertTrue(messages.get(0).endsWith("at line 2, col 9"), messages.get(0));
		assertEquals("a", coll.findOne(1).get("name"));

		// _id 2 already exists, so inserting it fails with a duplicate key error and the count
		// stays 3.
		onShell("Add Document to invalidJsonAndDuplicateIdShowErrorsAndWriteNothing", s -> json(s, "{_id: 2}", "Add"));
		onShell("Error", s -> messages.add(messageOf(s)));
		select("Collection", "Add Document");
		settle();
		assertTrue(messages.get(1).contains("duplicate key"), messages.get(1));
		assertEquals(3, coll.count());
	}

	// ------------------------------------------------------------------ rules

	@Test
	void updatesForNestedPathsArrayElementsAndRemovals() {
		Document doc = MongoConverter.convertToDocument(new BasicDBObject("_id", 1)
				.append("a", new BasicDBObject("b", new BasicDBObject("c", 1))).append("arr", List.of(1, 2, 3)), "");
		Field c = ((ObjectField) ((ObjectField) doc.getField("a")).getField("b")).getField("c");
		ObjectField arr = (ObjectField) doc.getField("arr");
		// A nested field is addressed by its dotted path, here a.b.c.
		assertEquals(new BasicDBObject("$set", new BasicDBObject("a.b.c", 5)), DocumentEditing.setUpdate(c, 5));
		assertEquals(new BasicDBObject("$set", new BasicDBObject("arr.1", "x")), DocumentEditing.setUpdate(arr.getField("1"), "x"));
		// A rename keeps the parent path and replaces only the last key, so a.b.c becomes a.b.d.
		assertEquals(new BasicDBObject("$rename", new BasicDBObject("a.b.c", "a.b.d")), DocumentEditing.renameUpdate(c, "d"));
		// An object field is removed with $unset. An array element is removed by setting the whole
		// array without it, so [1, 2, 3] without index 1 becomes [1, 3].
		assertEquals(new BasicDBObject("$unset", new BasicDBObject("a.b.c", "")).append("$set", new BasicDBObject("arr", List.of(1, 3))),
				DocumentEditing.removeUpdate(List.of(c, arr.getField("1")), new MongoConverter()));
		// A field under another removed one is not named again.
		assertEquals(new BasicDBObject("$unset", new BasicDBObject("a", "")),
				DocumentEditing.removeUpdate(List.of(doc.getField("a"), c), new MongoConverter()));
	}

	@Test
	void editedTextIsConvertedToTheChosenType() throws Exception {
		// Spaces around the number are trimmed before it is parsed.
		assertEquals(12, ValueConversion.toValue(" 12 ", FieldType.NUMBER_INT));
		assertEquals(3L, ValueConversion.toValue("NumberLong(3)", FieldType.NUMBER_LONG));
		assertEquals(new org.bson.types.ObjectId("5f1d7a000000000000000000"),
				ValueConversion.toValue("ObjectId(\"5f1d7a000000000000000000\")", FieldType.OBJECT_ID));
		// 86,400,000 ms is exactly one day (24 × 3600 × 1000), so the date text is read as UTC.
		assertEquals(86_400_000L, ((java.util.Date) ValueConversion.toValue("1970-01-02 00:00:00.000", FieldType.DATE)).getTime());
		assertEquals(List.of(1, "a"), ValueConversion.toValue("[1, 'a']", FieldType.ARRAY));
		assertEquals(new BasicDBObject("a", 1), ValueConversion.toValue("{a: 1}", FieldType.OBJECT));
		assertNull(ValueConversion.toValue("anything", FieldType.NULL));
		assertThrows(IllegalArgumentException.class, () -> ValueConversion.toValue("abc", FieldType.NUMBER));
		assertThrows(IllegalArgumentException.class, () -> ValueConversion.toValue("yes", FieldType.BOOLEAN));
		// One document per line is accepted, and a "}" inside a string value does not end the
		// document.
		assertEquals(2, DocumentEditing.parseDocuments("{\"_id\": 1}\n{\"_id\": \"}\"}").size());
		assertEquals(2, DocumentEditing.parseDocuments("[{_id: 1}, {_id: 2}]").size());
	}

	@Test
	void menuStatesFollowTheSelection() {
		// A single whole document enables delete, add key, edit JSON and add new value, but no
		// field-level action and not remove multiple.
		DocsView.MenuItemStates s = statesFor(List.of(doc(1)));
		assertTrue(s.mnCollectionDeleteDoc && s.mnCollectionAddKey && s.mnCollectionEditJSON && s.mnCollectionAddNewValue);
		assertFalse(s.mnCollectionEditValue || s.mnCollectionRemoveField || s.mnCollectionRenameKey || s.mnCollectionRemoveMultiple);
		s = statesFor(List.of(doc(1).getField("name")));
		assertTrue(s.mnCollectionEditValue && s.mnCollectionRemoveField && s.mnCollectionRenameKey);
		assertFalse(s.mnCollectionAddKey || s.mnCollectionAddElement || s.mnCollectionRemoveElement);
		// The _id field cannot be edited, removed or renamed.
		s = statesFor(List.of(doc(1).getField("_id")));
		assertFalse(s.mnCollectionEditValue || s.mnCollectionAddNewValue || s.mnCollectionRemoveField || s.mnCollectionRenameKey);
		s = statesFor(List.of(doc(1).getField("tags")));
		assertTrue(s.mnCollectionAddElement && !s.mnCollectionAddKey && !s.mnCollectionEditValue);
		// An array element can be edited and removed as an element, but not removed as a field or
		// renamed.
		s = statesFor(List.of(((ObjectField) doc(1).getField("tags")).getField("0")));
		assertTrue(s.mnCollectionRemoveElement && s.mnCollectionEditValue && !s.mnCollectionRemoveField && !s.mnCollectionRenameKey);
		s = statesFor(List.of(doc(1), doc(2)));
		assertTrue(s.mnCollectionRemoveMultiple && !s.mnCollectionDeleteDoc && !s.mnCollectionEditJSON);
		// Add Column is enabled only in table view, which is switched on through the View menu
		// first.
		select("View", "Table View");
		assertTrue(tab.determineMenuOptions().mnCollectionAddColumn);
	}

	// ------------------------------------------------------------------ helpers

	private DocsView.MenuItemStates statesFor(List<Field> fields) {
		// The second argument reveals the selection. The menu states are worked out from the
		// selection at the time of the call.
		view().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(fields), true);
		return tab.determineMenuOptions();
	}

	private DocsView view() {
		return all(tab, DocsView.class).get(0);
	}

	private Document doc(Object id) {
		// Compares _id with equals, so the id must have the same type as stored; get() throws if
		// no document matches.
		return view().getDocuments().stream().filter(d -> id.equals(d.getFieldValue("_id"))).findFirst().get();
	}

	private void selectField(Field field) {
		view().getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(field), true);
	}

	/** Types into the open cell editor and presses Enter. */
	private static void applyCellEditor(Composite viewerControl, String text) {
		// The first visible Text under the viewer control is taken to be the open cell editor. The
		// DefaultSelection event acts as Enter and applies the value.
		Text editor = all(viewerControl, Text.class).stream().filter(Control::isVisible).findFirst().get();
		editor.setText(text);
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	private static void json(Shell shell, String text, String button) {
		// Puts the text into the dialog's JsonEditor document before the button is pressed.
		all(shell, JsonEditor.class).get(0).getDocument().set(text);
		press(shell, button);
	}

	/** The message of a message dialog, which is then closed. */
	private static String messageOf(Shell shell) {
		// Empty labels are skipped, so the first label with text is taken as the message.
		String message = all(shell, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).findFirst().get();
		shell.close();
		return message;
	}

	/** Waits until the tab's write or read ended (its progress bar is hidden). */
	private void settle() {
		// With no tab yet, the control of the selected tab is searched instead. Only the first
		// ProgressBar is watched.
		ProgressBar bar = all(tab == null ? find() : tab, ProgressBar.class).get(0);
		waitFor(() -> !bar.getVisible(), "the operation");
	}

	private Composite find() {
		return (Composite) all(window.getShell(), CTabFolder.class).get(0).getSelection().getControl();
	}

	private void select(String menu, String item) {
		for (MenuItem top : window.getShell().getMenuBar().getItems()) {
			// "&" marks are stripped from the labels before matching. Items match by prefix, so
			// text after the label still matches.
			if (top.getText().replace("&", "").equals(menu)) {
				// Show is fired first so the menu's show listeners can update which items are
				// enabled before the check.
				top.getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem i : top.getMenu().getItems()) {
					if (i.getText().replace("&", "").startsWith(item)) {
						assertTrue(i.isEnabled(), item + " is disabled");
						i.notifyListeners(SWT.Selection, new Event());
						// Hide is fired after the Selection event, as when a real menu closes.
						top.getMenu().notifyListeners(SWT.Hide, new Event());
						return;
					}
				}
			}
		}
		fail("No menu item " + menu + " > " + item);
	}
}
