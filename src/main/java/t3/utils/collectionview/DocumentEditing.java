/*
 * Turns the collection viewer's edit actions into MongoDB writes, then loads the written documents
 * back into the shown tree. An action or key first checks the viewer's current menu states. It
 * then asks the user through FieldValueDialog, an InputDialog, a JsonDocDialog or a confirm box,
 * and builds an update with the static rule methods. run executes the write on a pool thread and
 * hands the result back on the UI thread. Writes address documents by _id and read them back by
 * _id, so replace can put the server's fields into the shown Document objects. A ViewState, taken
 * before the refresh, reopens the expanded nodes and reselects a field.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.WriteConcernException;

import t3.utils.docsview.DocsView;
import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.ValueConversion;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonDocEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The document edits of a CollectionViewer: asks the user what is needed, writes to the server
 * off the UI thread (updates by _id with $set, $unset, $rename, $push; inserts; deletes) and then
 * shows the changed documents as the server has them, keeping the tree's open nodes and the
 * selection.
 */
public class DocumentEditing {
	/**
	 * One cached pool shared by every DocumentEditing: each write gets its own thread, idle
	 * threads are reused, and as daemons they never keep the JVM running.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "DocumentEditing");
		t.setDaemon(true);
		return t;
	});

	private final CollectionViewer viewer;

	DocumentEditing(CollectionViewer viewer) {
		this.viewer = viewer;
	}

	// -----------------------------------------------------------------------------------------
	// Rules: the updates sent for an edit
	// -----------------------------------------------------------------------------------------

	static String join(String path, String name) {
		// A null or empty path gives the bare name, so top-level fields get no leading dot:
		// join("", "a") is "a", join("a.b", "c") is "a.b.c".
		return path == null || path.isEmpty() ? name : path + "." + name;
	}

	/**
	 * {$set: {path: value}}: the field (in an object or an array, at any depth) gets the value.
	 */
	public static BasicDBObject setUpdate(Field field, Object value) {
		// The dotted path from getPathName lets the same update reach a field nested at any depth;
		// $set creates the field when it is missing.
		return new BasicDBObject("$set", new BasicDBObject(field.getPathName(), value));
	}

	/**
	 * Removes the fields, all of one document: object fields are $unset; an array gets, with $set,
	 * its elements less the removed ones (an $unset would leave null in their place). A field
	 * below another removed one is left out.
	 */
	public static BasicDBObject removeUpdate(List<Field> fields, MongoConverter converter) {
		BasicDBObject unset = new BasicDBObject();
		BasicDBObject set = new BasicDBObject();
		// Groups removed array elements by their array, in selection order, so each array is
		// written once with a single $set.
		Map<ObjectField, List<Field>> arrays = new LinkedHashMap<>();
		for (Field f : fields) {
			// A field whose ancestor is also being removed is skipped, so a path and a path below
			// it never both appear in the update; removing a and a.b gives only {$unset: {a: ""}}.
			if (hasAncestorIn(f, fields))
				continue;
			ObjectField parent = f.getParent();
			// The instanceof Document check keeps a document's own top-level fields on the $unset
			// side, whatever type the document reports.
			if (parent != null && parent.getType() == FieldType.ARRAY && !(parent instanceof Document))
				arrays.computeIfAbsent(parent, k -> new ArrayList<>()).add(f);
			else
				unset.put(f.getPathName(), "");
		}
		for (Map.Entry<ObjectField, List<Field>> e : arrays.entrySet()) {
			BasicDBList rest = new BasicDBList();
			// The array is rebuilt from the elements as the view shows them, minus the removed
			// ones (matched with contains); e.g. removing the middle element of arr [10, 20, 30]
			// sends {$set: {arr: [10, 30]}}.
			for (Field element : e.getKey().getFields()) {
				if (!e.getValue().contains(element))
					rest.add(converter.toDBValue(element));
			}
			set.put(e.getKey().getPathName(), rest);
		}
		// Only non-empty operators are added, so an empty field list yields an empty object, and a
		// mixed removal can carry both $unset and $set.
		BasicDBObject update = new BasicDBObject();
		if (!unset.isEmpty())
			update.put("$unset", unset);
		if (!set.isEmpty())
			update.put("$set", set);
		return update;
	}

	private static boolean hasAncestorIn(Field f, List<Field> fields) {
		// Walks from the parent up to the root, testing each ancestor against the list with
		// contains.
		for (Field p = f.getParent(); p != null; p = p.getParent()) {
			if (fields.contains(p))
				return true;
		}
		return false;
	}

	/**
	 * {$rename: {path: parentPath.newName}}.
	 */
	public static BasicDBObject renameUpdate(Field field, String newName) {
		// The new name keeps the parent's path: renaming a.b to c gives {$rename: {"a.b": "a.c"}};
		// a field with no parent gets no prefix.
		String parentPath = field.getParent() == null ? "" : field.getParent().getPathName();
		return new BasicDBObject("$rename", new BasicDBObject(field.getPathName(), join(parentPath, newName)));
	}

	/**
	 * {$push: {arrayPath: value}}.
	 */
	public static BasicDBObject pushUpdate(ObjectField array, Object value) {
		// $push appends the value at the end of the array at that path.
		return new BasicDBObject("$push", new BasicDBObject(array.getPathName(), value));
	}

	/**
	 * The documents of pasted text: one document, an array of documents, or several documents one
	 * after the other (as Copy Document writes them).
	 */
	public static List<DBObject> parseDocuments(String text) throws JsonParseException {
		List<DBObject> docs = new ArrayList<>();
		// Null text is treated as empty, which yields an empty list, not an error.
		String t = text == null ? "" : text.trim();
		JsonParserMongoDB parser = new JsonParserMongoDB();
		if (t.startsWith("[")) {
			// A leading '[' means one array: wrapped as the value of a field v, it is parsed by
			// the document parser, and then each element is taken out.
			Object list = parser.parse("{\"v\": " + t + "\n}").get("v");
			for (Object o : (List<?>) list) {
				// A single element that is not a document fails the whole text.
				if (!(o instanceof DBObject))
					throw new JsonParseException("The array holds a value that is no document", 1, 1, 1);
				docs.add((DBObject) o);
			}
			return docs;
		}
		// Otherwise the text is cut into top-level documents by counting brackets outside string
		// literals; each time depth falls back to zero, the span from start is parsed on its own.
		// For {a:1} {b:'}'}, the quoted '}' is ignored and two documents result.
		int depth = 0;
		int start = 0;
		boolean inString = false;
		char quote = 0;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (inString) {
				// A backslash skips the next character, so an escaped quote does not end the
				// string.
				if (c == '\\')
					i++;
				else if (c == quote)
					inString = false;
			} else if (c == '"' || c == '\'') {
				inString = true;
				quote = c;
			} else if (c == '{' || c == '[')
				depth++;
			else if ((c == '}' || c == ']') && --depth == 0) {
				// start moves past the closing bracket, so any text between documents becomes part
				// of the next span.
				docs.add(parser.parse(t.substring(start, i + 1)));
				start = i + 1;
			}
		}
		// Text left after the last balanced document is parsed as it stands, so trailing non-blank
		// text raises the parser's error instead of being dropped.
		if (!t.substring(start).trim().isEmpty())
			docs.add(parser.parse(t.substring(start)));
		return docs;
	}

	// -----------------------------------------------------------------------------------------
	// Menu states
	// -----------------------------------------------------------------------------------------

	/**
	 * Narrows the view's states to what this viewer may do: without updates nothing that writes.
	 * Delete Document applies to one selected item, Remove Selected Items to several.
	 */
	void restrict(DocsView.MenuItemStates s, DocsView view) {
		// The count of selected fields decides whether Delete Document stays on: only for exactly
		// one.
		int selected = view.getSelectedFields().size();
		// Kept for a viewer without a collection: the Task Monitor's delete kills the operation.
		s.mnCollectionDeleteDoc = s.mnCollectionDeleteDoc && selected == 1 && viewer.isAllowUpdates();
		// The _id of a document keeps its value: it gets no new one either.
		Field f = view.getSelectedField();
		// Matches only the id field directly under the document root, not a nested field that has
		// the same name.
		if (f != null && f.getParent() instanceof Document && f.getParent() == f.getDocRoot()
				&& f.getName().equals(((Document) f.getParent()).getIdFieldName()))
			s.mnCollectionAddNewValue = false;
		// mnCollectionDeleteDoc is not in this list; it was already tied to isAllowUpdates above.
		if (!viewer.isAllowUpdates() || viewer.collection == null) {
			s.mnCollectionEditValue = false;
			s.mnCollectionAddNewValue = false;
			s.mnCollectionRemoveField = false;
			s.mnCollectionRemoveElement = false;
			s.mnCollectionAddKey = false;
			s.mnCollectionAddElement = false;
			s.mnCollectionAddColumn = false;
			s.mnCollectionRemoveMultiple = false;
			s.mnCollectionEditJSON = false;
			s.mnCollectionRenameKey = false;
			s.mnCollectionRefreshDoc = false;
		}
	}

	// -----------------------------------------------------------------------------------------
	// Actions
	// -----------------------------------------------------------------------------------------

	private DocsView view() {
		return viewer.docsView;
	}

	private Shell shell() {
		return viewer.getShell();
	}

	private DocsView.MenuItemStates states() {
		// Recomputed on each call, so every action checks the states for the current selection.
		return viewer.determineMenuOptions();
	}

	void editValue() {
		Field f = view().getSelectedField();
		// Bails out when the menu state is off, so the key and menu paths obey the same rules as
		// restrict.
		if (f == null || !states().mnCollectionEditValue)
			return;
		// A null name asks no field name, and both false flags hide the this-or-all choice; the
		// current value is shown as text with its type.
		FieldValueDialog dlg = new FieldValueDialog(shell(), "Edit Value / Type", null, f.getType(),
				ValueConversion.toText(f, viewer.valueConverter), false, false);
		if (dlg.open() == IDialogConstants.OK_ID)
			viewer.updateFieldValue(f, dlg.getType(), dlg.getValue());
	}

	/**
	 * On a document: adds a field; on an object or array: gives the field a new value of any type.
	 */
	void addNewValue() {
		Field f = view().getSelectedField();
		if (f == null || !states().mnCollectionAddNewValue)
			return;
		// A selected document has no value of its own, so it is sent to addKey, which adds a field
		// to it.
		if (f instanceof Document) {
			addKey();
			return;
		}
		FieldValueDialog dlg = new FieldValueDialog(shell(), "New Value for " + f.getPathName(), null, f.getType(),
				ValueConversion.toText(f, viewer.valueConverter), false, false);
		if (dlg.open() == IDialogConstants.OK_ID)
			viewer.updateFieldValue(f, dlg.getType(), dlg.getValue());
	}

	void updateFieldValue(Field field, FieldType type, Object value) {
		Document doc = field.getDocRoot();
		// The document root itself cannot be $set; only a field inside a document is written, and
		// its own path is reselected after the reload.
		if (doc == null || field == doc)
			return;
		updateDocuments(List.of(doc), setUpdate(field, value), field.getPathName());
	}

	void updateFieldName(Field field, String newName) {
		Document doc = field.getDocRoot();
		// Does nothing when the name is null or unchanged; otherwise the renamed path is
		// reselected, e.g. a.b renamed to c selects a.c.
		if (doc == null || field == doc || newName == null || newName.equals(field.getName()))
			return;
		String parentPath = field.getParent() == null ? "" : field.getParent().getPathName();
		updateDocuments(List.of(doc), renameUpdate(field, newName), join(parentPath, newName));
	}

	void addKey() {
		Field f = view().getSelectedField();
		if (f == null)
			return;
		// A selected non-array object receives the new field; any other selection adds a sibling
		// in its parent.
		ObjectField target = f instanceof ObjectField && f.getType() != FieldType.ARRAY ? (ObjectField) f : f.getParent();
		// An array takes elements, not named fields, so a selected element inside an array adds
		// nothing here.
		if (target == null || target.getType() == FieldType.ARRAY || target.getDocRoot() == null)
			return;
		askAndAdd(target, "Add Field to " + (target instanceof Document ? "Document" : target.getPathName()), false);
	}

	void addTableColumn() {
		// When the selection is not an object, the first row of the table's input is used, so a
		// column can be added with no row selected.
		Field row = view().getSelectedObject();
		if (!(row instanceof ObjectField)) {
			Object input = view().getDocsTableView().getTableViewer().getInput();
			row = input instanceof List && !((List<?>) input).isEmpty() ? (Field) ((List<?>) input).get(0) : null;
		}
		if (!(row instanceof ObjectField) || row.getDocRoot() == null)
			return;
		askAndAdd((ObjectField) row, "Add Field (Column)", true);
	}

	private void askAndAdd(ObjectField target, String title, boolean allByDefault) {
		// The this-or-all choice is offered only when more than one document is shown;
		// allByDefault preselects "all documents" for columns.
		boolean several = view().getDocuments().size() > 1;
		FieldValueDialog dlg = new FieldValueDialog(shell(), title, "", FieldType.STRING, "", several,
				several && allByDefault);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		// An empty path with offset 0 puts the new field directly into target.
		viewer.addNewValue(target, new ArrayList<>(), 0, dlg.getFieldName(), dlg.getType(), dlg.getValue(),
				dlg.getMultiOption());
	}

	/**
	 * Sets fieldName in the object at root's path followed by the names of fieldPath from
	 * pathOffset on: in root's document, or in every document shown.
	 */
	void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value,
			MultiOption multiOption) {
		// A root outside any document cannot be addressed by _id, so nothing is written.
		Document doc = root.getDocRoot();
		if (doc == null)
			return;
		String path = root.getPathName();
		// Appends the names of fieldPath from pathOffset on; root a, fieldPath [x, y, z], offset 1
		// and fieldName n give "a.y.z.n". A negative offset counts as 0.
		for (int i = Math.max(pathOffset, 0); fieldPath != null && i < fieldPath.size(); i++)
			path = join(path, fieldPath.get(i).getName());
		// ALL_DOCUMENTS_IN_VIEW writes to every shown document; updateDocuments then addresses
		// them with one $in filter.
		List<Document> docs = multiOption == MultiOption.ALL_DOCUMENTS_IN_VIEW ? view().getDocuments() : List.of(doc);
		String full = join(path, fieldName);
		// $set on a dotted path also creates any missing objects along the way.
		updateDocuments(docs, new BasicDBObject("$set", new BasicDBObject(full, value)), full);
	}

	void addElement() {
		Field f = view().getSelectedField();
		// Only an array that belongs to a document can take a pushed element.
		if (!(f instanceof ObjectField) || f.getType() != FieldType.ARRAY || f.getDocRoot() == null)
			return;
		ObjectField array = (ObjectField) f;
		FieldValueDialog dlg = new FieldValueDialog(shell(), "Add Element to " + array.getPathName(), null,
				FieldType.STRING, "", false, false);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		// The new element's index equals the old element count, so an array of 3 elements gets
		// arr.3 selected after the reload.
		updateDocuments(List.of(array.getDocRoot()), pushUpdate(array, dlg.getValue()),
				join(array.getPathName(), String.valueOf(array.getFields().size())));
	}

	void renameKey() {
		Field f = view().getSelectedField();
		if (f == null || !states().mnCollectionRenameKey)
			return;
		// The validator applies the same name rule as FieldValueDialog; a non-null message
		// disables OK.
		InputDialog dlg = new InputDialog(shell(), "Rename Field", "New name of \"" + f.getPathName() + "\":", f.getName(),
				s -> s.isEmpty() || s.startsWith("$") || s.contains(".") ? "A field name must not be empty, start with '$' or hold a '.'."
						: null);
		if (dlg.open() == IDialogConstants.OK_ID)
			viewer.updateFieldName(f, dlg.getValue());
	}

	void removeField() {
		Field f = view().getSelectedField();
		DocsView.MenuItemStates s = states();
		if (f == null || !(s.mnCollectionRemoveField || s.mnCollectionRemoveElement))
			return;
		// The wording follows the menu state: Remove Element for an element in an array, Remove
		// Field otherwise.
		String what = s.mnCollectionRemoveElement ? "element" : "field";
		if (!MessageDialog.openConfirm(shell(), "Remove " + what, "Remove the " + what + " \"" + f.getPathName() + "\"?"))
			return;
		// After removal the parent's path is reselected; an empty path selects the document
		// itself.
		updateDocuments(List.of(f.getDocRoot()), removeUpdate(List.of(f), new MongoConverter()),
				f.getParent() == null ? "" : f.getParent().getPathName());
	}

	void deleteDocument() {
		List<Document> docs = view().getSelectedDocuments();
		if (docs.isEmpty() || !viewer.isAllowUpdates() || viewer.collection == null)
			return;
		String question = docs.size() == 1 ? "Delete the document " + label(docs.get(0)) + "?"
				: "Delete the " + docs.size() + " documents of the selection?";
		if (!MessageDialog.openConfirm(shell(), "Delete Document", question))
			return;
		// Goes through the same path as Remove Selected Items, with no fields to strip.
		removeItems(docs, new LinkedHashMap<>());
	}

	/**
	 * Removes the selected items: a selected document is deleted, a selected field removed from its
	 * document.
	 */
	void removeMultipleItems() {
		List<Field> selected = view().getSelectedFields();
		if (selected.isEmpty() || !viewer.isAllowUpdates())
			return;
		List<Document> delete = new ArrayList<>();
		Map<Document, List<Field>> fields = new LinkedHashMap<>();
		for (Field f : selected) {
			Document doc = f.getDocRoot();
			if (doc == null)
				continue;
			// A selected document is deleted once, however many of its rows are selected.
			if (f == doc) {
				if (!delete.contains(doc))
					delete.add(doc);
			} else if (!f.getPathName().equals(doc.getIdFieldName()))
				fields.computeIfAbsent(doc, k -> new ArrayList<>()).add(f);
		}
		// A document being deleted needs no field removals, so its entry is dropped.
		fields.keySet().removeAll(delete);
		// Counts documents plus fields; selecting document A, field A.x and field B.y gives delete
		// [A], fields {B: [y]}, n = 2.
		int n = delete.size() + fields.values().stream().mapToInt(List::size).sum();
		// Nothing to do (e.g. only _id fields were selected), so no dialog opens.
		if (n == 0)
			return;
		if (!MessageDialog.openConfirm(shell(), "Remove Selected Items", "Remove the " + n + " selected items?"))
			return;
		removeItems(delete, fields);
	}

	private void removeItems(List<Document> delete, Map<Document, List<Field>> fields) {
		// Ids and update documents are built here, on the UI thread, so the background lambda only
		// works on these captured lists.
		final List<Object> deleteIds = ids(delete);
		final Map<Object, BasicDBObject> updates = new LinkedHashMap<>();
		MongoConverter converter = new MongoConverter();
		for (Map.Entry<Document, List<Field>> e : fields.entrySet())
			updates.put(e.getKey().getFieldValue("_id"), removeUpdate(e.getValue(), converter));
		final List<Document> changed = new ArrayList<>(fields.keySet());
		run("Removing...", coll -> {
			if (!deleteIds.isEmpty())
				coll.remove(new BasicDBObject("_id", new BasicDBObject("$in", deleteIds)));
			for (Map.Entry<Object, BasicDBObject> e : updates.entrySet())
				coll.update(new BasicDBObject("_id", e.getKey()), e.getValue());
			// Only changed documents are read back; deleted ones are taken out of the container in
			// the UI step.
			return readByIds(coll, ids(changed));
		}, fresh -> {
			Map<Object, DBObject> byId = castMap(fresh);
			// Captured before any removal, while the expanded nodes are still in the tree.
			ViewState state = new ViewState();
			for (Document d : delete)
				viewer.container.removeField(d);
			for (Document d : changed)
				replace(d, byId.get(d.getFieldValue("_id")));
			// Reselects the first changed document; if only documents were deleted, only the
			// expansion is restored.
			state.restore(changed.isEmpty() ? null : changed.get(0), "");
		});
	}

	void editDocumentJson() {
		Field f = view().getSelectedField();
		Document doc = f == null ? null : f.getDocRoot();
		if (doc == null || !states().mnCollectionEditJSON)
			return;
		// The original _id addresses the write, so the document is still found even if the edited
		// text changes its _id.
		final Object id = doc.getFieldValue("_id");
		JsonDocDialog dlg = new JsonDocDialog(shell(), "Edit Document", "Save", 0);
		dlg.setContent(viewer.valueConverter.getJsonSerializer().serialize(doc).text);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		final BasicDBObject replacement = dlg.parsed;
		// Text without _id gets the old one, so the replacement keeps its identity.
		if (!replacement.containsField("_id"))
			replacement.put("_id", id);
		String selectPath = f.getPathName();
		run("Saving document...", coll -> {
			// An update object with no operators replaces the whole document matched by the old
			// _id.
			coll.update(new BasicDBObject("_id", id), replacement);
			// Read back by the replacement's _id, since that is the key the UI step looks up.
			return readByIds(coll, List.of(replacement.get("_id")));
		}, fresh -> {
			ViewState state = new ViewState();
			replace(doc, castMap(fresh).get(replacement.get("_id")));
			// Reselects the field that was selected, or its nearest ancestor that still exists.
			state.restore(doc, selectPath);
		});
	}

	void addDocument() {
		if (!viewer.isAllowUpdates() || viewer.collection == null)
			return;
		// Caret 6 lands on the blank line inside the braces: "{", the newline and four spaces come
		// first.
		JsonDocDialog dlg = new JsonDocDialog(shell(), "Add Document to " + viewer.collection, "Add", 6);
		dlg.setContent("{\n    \n}");
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		insert(List.of(dlg.parsed));
	}

	void paste() {
		if (!viewer.isAllowUpdates() || viewer.collection == null)
			return;
		// Disposed in finally, so the native clipboard is released even when reading fails.
		Clipboard clipboard = new Clipboard(viewer.getDisplay());
		String text;
		try {
			// With no text on the clipboard this can be null, which parseDocuments treats as empty
			// and which leads to the "no JSON documents" message.
			text = (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
		List<DBObject> docs;
		try {
			docs = parseDocuments(text);
		} catch (JsonParseException e) {
			MessageDialog.openError(shell(), "Paste Document(s)", "The clipboard holds no valid JSON documents: "
					+ e.getMessage() + " at line " + e.getErrRow() + ", col " + e.getErrCol());
			return;
		}
		if (docs.isEmpty()) {
			MessageDialog.openInformation(shell(), "Paste Document(s)", "The clipboard holds no JSON documents.");
			return;
		}
		insert(docs);
	}

	/**
	 * Inserts the documents; they are then shown after the documents of the page.
	 */
	private void insert(List<DBObject> docs) {
		run("Inserting " + docs.size() + (docs.size() == 1 ? " document..." : " documents..."), coll -> {
			// The legacy driver puts an _id into each DBObject that lacks one, so every inserted
			// document can be read back by id.
			coll.insert(docs);
			List<Object> ids = new ArrayList<>();
			for (DBObject d : docs)
				ids.add(d.get("_id"));
			return readByIds(coll, ids);
		}, fresh -> {
			ViewState state = new ViewState();
			Document first = null;
			// The documents come back in insert order; an id that cannot be found is skipped.
			for (DBObject d : castMap(fresh).values()) {
				Document doc = MongoConverter.convertToDocument(d, "");
				// Added at the end of the container, after the documents of the page.
				viewer.container.addField(doc);
				if (first == null)
					first = doc;
			}
			state.restore(first, "");
			// The status label may be absent or already disposed.
			if (viewer.lblStatus != null && !viewer.lblStatus.isDisposed())
				viewer.lblStatus.setText(docs.size() == 1 ? "1 document inserted" : docs.size() + " documents inserted");
		});
	}

	void refreshDocument() {
		Field f = view().getSelectedField();
		Document doc = f == null ? null : f.getDocRoot();
		if (doc == null || viewer.connection == null || viewer.collection == null)
			return;
		String selectPath = f.getPathName();
		final Object id = doc.getFieldValue("_id");
		run("Reading document...", coll -> readByIds(coll, List.of(id)), fresh -> {
			ViewState state = new ViewState();
			DBObject d = castMap(fresh).get(id);
			replace(doc, d);
			// A document that no longer exists was removed by replace, so only the expansion is
			// restored and nothing is selected.
			state.restore(d == null ? null : doc, selectPath);
			if (d == null)
				MessageDialog.openInformation(shell(), "Refresh Document", "The document no longer exists.");
		});
	}

	void showUpdateDialog(boolean preselectQuery) {
		if (!viewer.isAllowUpdates() || viewer.collection == null)
			return;
		QueryActionDialog dlg = new QueryActionDialog(shell(), true, viewer.collection, currentQuery(), preselectQuery);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		// Runs without upsert; dialog's multi choice decides whether one document or all matches
		// change; getN is the count reported by the server.
		run("Updating documents...", coll -> coll.update(dlg.getQuery(), dlg.getUpdate(), false, dlg.isMulti()).getN(),
				n -> {
					MessageDialog.openInformation(shell(), "Documents Updated", plural((Integer) n) + " updated.");
					// The whole view is reloaded, since any document of the collection may have
					// changed.
					viewer.refresh();
				});
	}

	void showRemoveDialog(boolean preselectQuery) {
		if (!viewer.isAllowUpdates() || viewer.collection == null)
			return;
		QueryActionDialog dlg = new QueryActionDialog(shell(), false, viewer.collection, currentQuery(), preselectQuery);
		if (dlg.open() != IDialogConstants.OK_ID)
			return;
		run("Removing documents...", coll -> coll.remove(dlg.getQuery()).getN(), n -> {
			MessageDialog.openInformation(shell(), "Documents Removed", plural((Integer) n) + " removed.");
			viewer.refresh();
		});
	}

	private static String plural(int n) {
		return n + (n == 1 ? " document" : " documents");
	}

	private String currentQuery() {
		// Prefers the live query text; queryBase is used when the text box is missing or disposed.
		if (viewer.txtQuery != null && !viewer.txtQuery.isDisposed())
			return viewer.txtQuery.getText();
		return viewer.queryBase;
	}

	/**
	 * The keys of the Edit and Document menus, for the tree and table of the view: the copy keys
	 * Ctrl+C, Ctrl+Alt+C and Ctrl+Shift+C and Shift+Del in every view; where documents may be
	 * changed also Ctrl+E, Ctrl+K, Ctrl+J, Shift+F2, Del, Ctrl+D, Ctrl+V, Ctrl+U, F8, Ctrl+Shift+R.
	 */
	void keyPressed(Event e) {
		if (view() == null)
			return;
		// Only modifier bits are compared, so a lock key does not block a match; MOD1 is Ctrl, or
		// Command on macOS.
		int mods = e.stateMask & SWT.MODIFIER_MASK;
		// Lower-casing makes Ctrl+Shift+C match 'c' whatever case keyCode reports.
		int key = Character.toLowerCase(e.keyCode);
		Runnable action = null;
		DocsView.MenuItemStates s = states();
		// The copy and Shift+Del keys are checked first and work in every viewer; any later key is
		// ignored when updates are off or there is no collection.
		boolean copy = s.mnCollectionCopyValue || s.mnCollectionCopyMultiple;
		if (mods == SWT.MOD1 && key == 'c' && copy)
			action = () -> viewer.copySelectionToClipboard(true);
		else if (mods == (SWT.MOD1 | SWT.ALT) && key == 'c' && s.mnCollectionCopyValue)
			action = () -> viewer.copySelectionToClipboard(false);
		else if (mods == (SWT.MOD1 | SWT.SHIFT) && key == 'c' && copy)
			action = viewer::copyDocumentsToClipboard;
		else if (mods == SWT.SHIFT && e.keyCode == SWT.DEL && s.mnCollectionDeleteDoc)
			action = viewer::deleteDocument;
		else if (!viewer.isAllowUpdates() || viewer.collection == null)
			return;
		else if (mods == SWT.MOD1 && key == 'e')
			action = s.mnCollectionEditValue ? viewer::editValue : s.mnCollectionAddNewValue ? viewer::addNewValue : null;
		else if (mods == SWT.MOD1 && key == 'k')
			action = s.mnCollectionAddKey ? viewer::addKey
					: s.mnCollectionAddElement ? viewer::addElement : s.mnCollectionAddColumn ? viewer::addTableColumn : null;
		else if (mods == SWT.MOD1 && key == 'j' && s.mnCollectionEditJSON)
			action = viewer::editDocumentJson;
		else if (mods == SWT.SHIFT && e.keyCode == SWT.F2 && s.mnCollectionRenameKey)
			action = viewer::renameKey;
		else if (mods == 0 && e.keyCode == SWT.DEL)
			action = s.mnCollectionRemoveMultiple ? viewer::removeMultipleItems
					: s.mnCollectionRemoveField || s.mnCollectionRemoveElement ? viewer::removeField : null;
		else if (mods == SWT.MOD1 && key == 'd')
			action = viewer::addDocument;
		else if (mods == SWT.MOD1 && key == 'v')
			action = viewer::paste;
		else if (mods == SWT.MOD1 && key == 'u')
			action = () -> viewer.showUpdateDialog(false);
		else if (mods == 0 && e.keyCode == SWT.F8)
			action = () -> viewer.showRemoveDialog(false);
		else if (mods == (SWT.MOD1 | SWT.SHIFT) && key == 'r' && s.mnCollectionRefreshDoc)
			action = viewer::refreshDocument;
		// The key is consumed only when an action runs; other keys keep their default handling in
		// the tree or table.
		if (action != null) {
			e.doit = false;
			action.run();
		}
	}

	void installKeys() {
		if (view() == null || view().getDocsTreeView() == null)
			return;
		// The same handler serves the tree and the table, so the keys work in whichever view is
		// active.
		for (Control c : new Control[] { view().getDocsTreeView().getTreeViewer().getTree(),
				view().getDocsTableView().getTableViewer().getTable() })
			c.addListener(SWT.KeyDown, this::keyPressed);
	}

	// -----------------------------------------------------------------------------------------
	// Writing and showing
	// -----------------------------------------------------------------------------------------

	private interface Write {
		/**
		 * Runs on a pool thread with the collection; its return value is handed to the done
		 * callback on the UI thread.
		 */
		Object run(DBCollection collection) throws Exception;
	}

	/**
	 * Runs the write on a background thread; then, on the UI thread, done with its result, or the
	 * server's error.
	 */
	@SuppressWarnings("deprecation")
	private void run(String status, Write write, Consumer<Object> done) {
		// Nothing is written without a connection and a collection; no status is shown either.
		if (viewer.connection == null || viewer.collection == null)
			return;
		// The display, client and names are copied now, so the background thread uses the target
		// chosen at call time even if the viewer moves on.
		final Display display = viewer.getDisplay();
		final com.mongodb.MongoClient client = viewer.connection.getClient();
		final String database = viewer.database;
		final String collection = viewer.collection;
		viewer.showOperationStatus(status, false, true);
		EXECUTOR.execute(() -> {
			Object result = null;
			String error = null;
			try {
				// getDB is deprecated in the legacy driver, hence the warning suppression on this
				// method.
				result = write.run(client.getDB(database).getCollection(collection));
			} catch (Exception e) {
				Logger.debug(e, "Write failed");
				// Any exception becomes a message for the user; the stack trace goes only to the
				// debug log.
				error = message(e);
			}
			final Object fResult = result;
			final String fError = error;
			// After the display is disposed, no UI step is queued.
			if (!display.isDisposed())
				display.asyncExec(() -> {
					// A viewer closed while the write ran gets no callback.
					if (viewer.isDisposed())
						return;
					// The operation status is cleared before the error or the done callback,
					// whichever runs.
					viewer.operationDone();
					if (fError != null)
						viewer.operationFailed(fError);
					else
						done.accept(fResult);
				});
		});
	}

	static String message(Exception e) {
		String server = null;
		// The server's own error text is preferred to the driver's wrapper message when one is
		// present.
		if (e instanceof WriteConcernException)
			server = ((WriteConcernException) e).getErrorMessage();
		else if (e instanceof MongoCommandException)
			server = ((MongoCommandException) e).getErrorMessage();
		else if (e instanceof MongoWriteException)
			server = ((MongoWriteException) e).getError().getMessage();
		if (server != null && !server.isEmpty())
			return server;
		// An exception with no message falls back to its toString, so the user never sees just
		// "null".
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	/**
	 * Runs the update on the documents (by _id) and shows them as they are then, selecting the
	 * field at selectPath in the first.
	 */
	private void updateDocuments(List<Document> docs, BasicDBObject update, String selectPath) {
		if (docs.isEmpty() || !viewer.isAllowUpdates())
			return;
		// Ids are captured on the UI thread; docs must be non-empty, which the check above
		// ensures.
		final List<Object> ids = ids(docs);
		final List<Document> shown = new ArrayList<>(docs);
		run("Updating...", coll -> {
			// One id uses a plain _id filter; several use $in with multi set to true, without
			// which only the first match would be updated.
			if (ids.size() == 1)
				coll.update(new BasicDBObject("_id", ids.get(0)), update);
			else
				coll.update(new BasicDBObject("_id", new BasicDBObject("$in", ids)), update, false, true);
			return readByIds(coll, ids);
		}, fresh -> {
			Map<Object, DBObject> byId = castMap(fresh);
			ViewState state = new ViewState();
			for (Document d : shown)
				replace(d, byId.get(d.getFieldValue("_id")));
			state.restore(shown.get(0), selectPath);
		});
	}

	private static List<Object> ids(List<Document> docs) {
		List<Object> ids = new ArrayList<>();
		for (Document d : docs)
			ids.add(d.getFieldValue("_id"));
		return ids;
	}

	private static Map<Object, DBObject> readByIds(DBCollection coll, List<Object> ids) {
		// Keeps the order of ids; ids not found on the server are left out, so callers get null
		// from get for them.
		Map<Object, DBObject> byId = new LinkedHashMap<>();
		// An empty id list skips the query entirely.
		if (ids.isEmpty())
			return byId;
		Map<Object, DBObject> found = new HashMap<>();
		try (DBCursor cursor = coll.find(new BasicDBObject("_id", new BasicDBObject("$in", ids)))) {
			while (cursor.hasNext()) {
				DBObject d = cursor.next();
				// Server documents are indexed by _id, so lookup depends on the driver's equals
				// for the id type.
				found.put(d.get("_id"), d);
			}
		}
		for (Object id : ids) {
			if (found.containsKey(id))
				byId.put(id, found.get(id));
		}
		return byId;
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, DBObject> castMap(Object o) {
		// Used only on the maps that readByIds returns.
		return (Map<Object, DBObject>) o;
	}

	/**
	 * Puts the fields of the server's document into the shown one (which keeps its place), or
	 * takes the shown one out when the server has none.
	 */
	private void replace(Document shown, DBObject fresh) {
		if (fresh == null) {
			// A missing server document removes the shown one, when a container exists.
			if (viewer.container != null)
				viewer.container.removeField(shown);
			return;
		}
		Document d = MongoConverter.convertToDocument(fresh, "");
		// The fields are copied out of the converted document first; then the shown Document's own
		// list is cleared and refilled, so the object the tree holds stays the same.
		List<Field> fields = new ArrayList<>(d.getFields());
		shown.getFields().clear();
		for (Field f : fields)
			shown.addField(f);
	}

	private static Field find(Document doc, String path) {
		// A null or empty path means the document itself.
		if (path == null || path.isEmpty())
			return doc;
		Field f = doc;
		for (String segment : path.split("\\.")) {
			// A segment through a non-object ends the search with null; "a.b" on {a: 1} gives null
			// because a holds no fields.
			if (!(f instanceof ObjectField))
				return null;
			f = ((ObjectField) f).getField(segment);
		}
		return f;
	}

	/**
	 * The tree's open nodes (by document and path), kept across a refresh of the views.
	 */
	private class ViewState {
		/**
		 * Pairs of [document, dotted path] for fields, or [element, null] for anything else.
		 */
		private final List<Object[]> expanded = new ArrayList<>();

		ViewState() {
			TreeViewer tv = view().getDocsTreeView().getTreeViewer();
			for (Object o : tv.getExpandedElements()) {
				Field f = o instanceof Field ? (Field) o : null;
				if (f != null && f.getDocRoot() != null)
					expanded.add(new Object[] { f.getDocRoot(), f.getPathName() });
				else
					expanded.add(new Object[] { o, null });
			}
		}

		void restore(Document doc, String selectPath) {
			// The views are refreshed first, so the paths are resolved against the fields now in
			// the tree.
			view().refreshViews();
			TreeViewer tv = view().getDocsTreeView().getTreeViewer();
			List<Object> open = new ArrayList<>();
			for (Object[] e : expanded) {
				// Each path is looked up again; paths that no longer exist are dropped.
				Object o = e[1] == null ? e[0] : find((Document) e[0], (String) e[1]);
				if (o != null)
					open.add(o);
			}
			tv.setExpandedElements(open.toArray());
			// With no document to select, only the expansion is restored.
			if (doc == null)
				return;
			String path = selectPath == null ? "" : selectPath;
			Field f = find(doc, path);
			// Climbs toward the root until a field exists: a.b.c missing tries a.b, then a, then
			// "" (the document).
			while (f == null && !path.isEmpty()) {
				path = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : "";
				f = find(doc, path);
			}
			if (viewer.isTableViewActive()) {
				Object input = view().getDocsTableView().getTableViewer().getInput();
				Field row = f;
				// In the table, the nearest ancestor that is a row of the table's input list is
				// selected.
				while (row != null && !(input instanceof List && ((List<?>) input).contains(row)))
					row = row.getParent();
				if (row != null)
					view().getDocsTableView().getTableViewer().setSelection(new StructuredSelection(row), true);
			} else if (viewer.isTreeViewActive() && f != null)
				tv.setSelection(new StructuredSelection(f), true);
		}
	}

	private String label(Document doc) {
		Field id = doc.getIdField();
		// The _id's display text, or an empty string when the document has no id field.
		return id == null ? "" : viewer.valueConverter.convertValueToString(id.getValue());
	}

	/**
	 * The JSON editor of Add Document and Edit JSON: OK is accepted only for a valid document, an
	 * error is shown with its line and column and the caret put there.
	 */
	static class JsonDocDialog extends JsonDocEditor {
		/**
		 * Set only when OK succeeds, so after an accepted dialog it holds the parsed document.
		 */
		BasicDBObject parsed;

		JsonDocDialog(Shell shell, String title, String okTitle, int caret) {
			// The check function parses the text and returns true; invalid text leaves it through
			// the parser's exception. The same caret value is passed as start and end, so no text
			// is selected.
			super(shell, json -> {
				new JsonParserMongoDB().parse(json);
				return true;
			}, caret, caret);
			setTitle(title);
			setOkTitle(okTitle);
		}

		@Override
		protected void okPressed() {
			try {
				parsed = new JsonParserMongoDB().parse(getContent());
			} catch (JsonParseException ex) {
				MessageDialog.openError(getShell(), "Invalid JSON",
						ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				// The error position is moved one back and clamped at 0, so the caret lands on the
				// error; the dialog stays open.
				int pos = Math.max(ex.getErrPos() - 1, 0);
				editor.setSelection(pos, pos);
				editor.setFocus();
				return;
			}
			// Reached only after a successful parse.
			super.okPressed();
		}
	}
}
