package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;

/**
 * Shows documents in a tree, a table or as JSON text, one of the three at a time. "Step into"
 * shows, instead of the documents, the object or array at the selected field's path in each of
 * them (or only in the selected one, "individually"); "step out" goes back one level.
 */
public class DocsView extends Composite {

	/**
	 * Which document actions the current selection allows. Every flag starts false.
	 */
	public static class MenuItemStates {
		public boolean mnCollectionRefresh;
		public boolean mnCollectionFind;
		public boolean mnCollectionCopyValue;
		public boolean mnCollectionCopyMultiple;
		public boolean mnCollectionEditValue;
		public boolean mnCollectionAddNewValue;
		public boolean mnCollectionRemoveField;
		public boolean mnCollectionRemoveElement;
		public boolean mnCollectionAddKey;
		public boolean mnCollectionAddElement;
		public boolean mnCollectionAddColumn;
		public boolean mnCollectionDeleteDoc;
		public boolean mnCollectionRemoveMultiple;
		public boolean mnCollectionEditJSON;
		public boolean mnCollectionRenameKey;
		public boolean mnCollectionRefreshDoc;
		public boolean mnCollectionStepInto;
		public boolean mnCollectionStepIntoIndividually;
		public boolean mnCollectionStepOut;
		public boolean mnCollectionExportDocs;

		public MenuItemStates() {
		}
	}

	/**
	 * The control a DocsView reports to. Edits made in the view reach the owner through the update
	 * and add methods; owners showing read-only data ignore them.
	 */
	public interface Owner {
		void selectionChanged();

		void updateFieldName(Field field, String newName);

		void updateFieldValue(Field field, FieldType newType, Object newValue);

		/**
		 * Adds fieldName to the object at fieldPath (from pathOffset on) below root, in the
		 * documents multiOption names.
		 */
		void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type,
				Object value, MultiOption multiOption);

		/**
		 * Whether edits are written; only then are values edited in place.
		 */
		default boolean isAllowUpdates() {
			return false;
		}
	}

	protected final Owner owner;
	protected final DBValueConverter valueConverter;
	protected final CellEditorProvider cellEditorProvider;
	/** Orders key columns and (with keysSortAlpha) the keys of the tree; it is given the key names (Strings). */
	protected final Comparator<Object> colComparator;
	protected final StackLayout stack = new StackLayout();
	protected DocsTreeView treeView;
	protected DocsTableView tableView;
	protected DocsJsonView jsonView;
	protected DocsViewContainer.Views activeView = DocsViewContainer.Views.TREE;
	protected boolean numberDocuments = true;
	boolean keysSortAlpha = false;
	protected ExportFormat jsonViewFormat = ExportFormat.JSON_MONGO_SHELL;

	protected DocumentList container;
	/** Path segments of the stepped-into object, empty for the documents themselves. */
	protected final List<String> stepPath = new ArrayList<>();
	/** With "step into individually", the one document whose object is shown. */
	protected Document individualDoc;
	protected List<Field> shownRoots = new ArrayList<>();

	/**
	 * colComparator (type of CollectionViewerApp.createColComparator(): Comparator<Object>, given
	 * key names) orders the table's key columns; null means String order.
	 */
	public DocsView(Composite parent, Owner owner, DBValueConverter valueConverter,
			CellEditorProvider cellEditorProvider, Comparator<Object> colComparator) {
		super(parent, SWT.NONE);
		this.owner = owner;
		this.valueConverter = valueConverter != null ? valueConverter : new DBValueConverter();
		this.cellEditorProvider = cellEditorProvider;
		this.colComparator = colComparator != null ? colComparator : (a, b) -> a.toString().compareTo(b.toString());
		setLayout(stack);
	}

	/**
	 * Creates the three views with the tree view on top. numberDocuments prefixes root labels with
	 * the document's number on the page.
	 */
	public void init(boolean numberDocuments) {
		init(numberDocuments, DocsViewContainer.Views.TREE, false, ExportFormat.JSON_MONGO_SHELL);
	}

	public void init(boolean numberDocuments, DocsViewContainer.Views defaultView, boolean keysSortAlpha,
			ExportFormat jsonViewFormat) {
		this.numberDocuments = numberDocuments;
		this.keysSortAlpha = keysSortAlpha;
		if (jsonViewFormat != null)
			this.jsonViewFormat = jsonViewFormat;
		treeView = new DocsTreeView(this);
		tableView = new DocsTableView(this);
		jsonView = new DocsJsonView(this);
		for (Control c : new Control[] { treeView.getTreeViewer().getTree(), tableView.getTableViewer().getTable(),
				jsonView.getJsonEditor().getViewer().getTextWidget() }) {
			c.addListener(SWT.KeyDown, this::keyPressed);
		}
		// A field of the tree or table is dragged out as its path (the query builder takes it).
		DragSourceAdapter drag = new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent e) {
				Field f = getSelectedField();
				e.doit = f != null && !f.getPathName().isEmpty();
			}

			@Override
			public void dragSetData(DragSourceEvent e) {
				Field f = getSelectedField();
				e.data = f == null ? "" : f.getPathName();
			}
		};
		Transfer[] text = { TextTransfer.getInstance() };
		treeView.getTreeViewer().addDragSupport(DND.DROP_COPY, text, drag);
		tableView.getTableViewer().addDragSupport(DND.DROP_COPY, text, drag);
		activate(defaultView == null ? DocsViewContainer.Views.TREE : defaultView);
	}

	private void keyPressed(Event e) {
		if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
			if (activeView != DocsViewContainer.Views.JSON && canStepInto())
				stepInto((e.stateMask & SWT.SHIFT) != 0);
		} else if (e.keyCode == SWT.BS && (e.stateMask & SWT.MODIFIER_MASK) == 0) {
			if (!stepPath.isEmpty())
				stepOut();
		}
	}

	int compareKeys(String a, String b) {
		return colComparator.compare(a == null ? "" : a, b == null ? "" : b);
	}

	public DocsTreeView getDocsTreeView() {
		return treeView;
	}

	public DocsTableView getDocsTableView() {
		return tableView;
	}

	public DocsJsonView getDocsJsonView() {
		return jsonView;
	}

	public DocsViewContainer.Views getActiveView() {
		return activeView;
	}

	public boolean activateTreeView() {
		return activate(DocsViewContainer.Views.TREE);
	}

	public boolean activateTableView() {
		return activate(DocsViewContainer.Views.TABLE);
	}

	public boolean activateJsonView() {
		return activate(DocsViewContainer.Views.JSON);
	}

	protected boolean activate(DocsViewContainer.Views view) {
		if (treeView == null)
			return false;
		Field selected = getSelectedRoot();
		activeView = view;
		switch (view) {
		case TABLE:
			stack.topControl = tableView.getControl();
			break;
		case JSON:
			stack.topControl = jsonView.getJsonEditor();
			break;
		default:
			stack.topControl = treeView.getTreeViewer().getTree();
		}
		refreshViews();
		// The selected document stays selected across the switch.
		if (selected != null && view == DocsViewContainer.Views.TREE)
			treeView.select(selected);
		else if (selected != null && view == DocsViewContainer.Views.TABLE)
			tableView.select(selected);
		layout(true, true);
		return true;
	}

	/**
	 * Adds the listener to each of the three views.
	 */
	public void registerFocusListener(FocusListener listener) {
		treeView.getTreeViewer().getTree().addFocusListener(listener);
		tableView.getTableViewer().getTable().addFocusListener(listener);
		jsonView.getJsonEditor().getViewer().getTextWidget().addFocusListener(listener);
	}

	/**
	 * Sets the context menu of the tree and table views (the JSON view keeps the editor's own).
	 */
	public void setPopupMenu(Menu menu) {
		treeView.getTreeViewer().getTree().setMenu(menu);
		tableView.getTableViewer().getTable().setMenu(menu);
	}

	/**
	 * Shows the documents of the container; a stepped-into path is kept.
	 */
	public void showDocuments(DocumentList container) {
		this.container = container;
		individualDoc = null;
		refreshViews();
	}

	/**
	 * Renames what the view shows (after a collection was renamed).
	 */
	public void resetCollection(String newName) {
		if (container != null)
			container.setName(newName);
		refreshViews();
	}

	/**
	 * The documents of the container, or none.
	 */
	public List<Document> getDocuments() {
		return container == null ? new ArrayList<>() : container.getDocuments();
	}

	/**
	 * Shows the documents again after they were changed in place.
	 */
	public void refreshViews() {
		if (treeView == null)
			return;
		List<Field> roots = new ArrayList<>();
		List<Document> docs = individualDoc != null ? Arrays.asList(individualDoc) : getDocuments();
		for (Document doc : docs) {
			Field f = resolve(doc, stepPath);
			if (f != null)
				roots.add(f);
		}
		shownRoots = roots;
		switch (activeView) {
		case TABLE:
			tableView.show(roots, getBreadCrumbs());
			break;
		case JSON:
			jsonView.show(roots, valueConverter.getSerializer(jsonViewFormat));
			break;
		default:
			if (container != null && container.isVisible() && stepPath.isEmpty() && individualDoc == null) {
				List<Field> top = new ArrayList<>();
				top.add(container);
				treeView.show(top);
				treeView.getTreeViewer().expandToLevel(container, 1);
			} else
				treeView.show(roots);
		}
	}

	private static Field resolve(Field doc, List<String> path) {
		Field f = doc;
		for (String segment : path) {
			if (!(f instanceof ObjectField))
				return null;
			f = ((ObjectField) f).getField(segment);
		}
		return f;
	}

	/**
	 * E.g. "users > address > lines" after stepping into address.lines.
	 */
	public String getBreadCrumbs() {
		StringBuilder s = new StringBuilder(container == null || container.getName() == null ? "" : container.getName());
		if (individualDoc != null)
			s.append(" > ").append(getLabel(individualDoc));
		for (String segment : stepPath)
			s.append(" > ").append(segment);
		return s.toString();
	}

	/**
	 * The label of a field in the key column: root documents are numbered "(n) id".
	 */
	String getLabel(Field f) {
		int index = indexOfRoot(f);
		if (index < 0)
			return f.getName() == null ? "" : f.getName();
		String name;
		if (f instanceof Document) {
			Field id = ((Document) f).getIdField();
			name = id == null ? f.getName() : valueConverter.convertValueToString(id.getValue());
		} else
			name = f.getPathName();
		return numberDocuments ? "(" + (index + 1) + ") " + name : name;
	}

	private int indexOfRoot(Field f) {
		for (int i = 0; i < shownRoots.size(); i++) {
			if (shownRoots.get(i) == f)
				return i;
		}
		return -1;
	}

	String getValueText(Field f) {
		return valueConverter.convertValueToString(f);
	}

	String getTypeText(Field f) {
		if (f instanceof Document)
			return "Document";
		return f.getType() == null ? "" : f.getType().getDisplayName();
	}

	void fireSelectionChanged() {
		if (owner != null)
			owner.selectionChanged();
	}

	/**
	 * The selected field: in the tree the selected node, in the table the clicked cell of the
	 * selected row (or the row), in the JSON view the document at the caret. Null when nothing is
	 * selected.
	 */
	public Field getSelectedField() {
		switch (activeView) {
		case TABLE:
			return tableView.getSelectedField();
		case JSON:
			return jsonView.getSelectedRoot();
		default:
			List<Field> sel = treeView.getSelectedFields();
			return sel.isEmpty() ? null : sel.get(0);
		}
	}

	/**
	 * The selected node or row (in the table the row, not the cell), or null.
	 */
	public Field getSelectedObject() {
		List<Field> sel = getSelectedFields();
		return sel.isEmpty() ? null : sel.get(0);
	}

	/**
	 * All selected nodes or rows; in the JSON view the document at the caret.
	 */
	public List<Field> getSelectedFields() {
		switch (activeView) {
		case TABLE:
			return tableView.getSelectedRows();
		case JSON:
			List<Field> list = new ArrayList<>();
			Field root = jsonView.getSelectedRoot();
			if (root != null)
				list.add(root);
			return list;
		default:
			return treeView.getSelectedFields();
		}
	}

	/**
	 * The documents of the selection, each once, in selection order.
	 */
	public List<Document> getSelectedDocuments() {
		List<Document> docs = new ArrayList<>();
		for (Field f : getSelectedFields()) {
			Document d = f.getDocRoot();
			if (d != null && !docs.contains(d))
				docs.add(d);
		}
		return docs;
	}

	private Field getSelectedRoot() {
		Field f = getSelectedObject();
		while (f != null && indexOfRoot(f) < 0)
			f = f.getParent();
		return f;
	}

	private boolean canStepInto() {
		Field f = getSelectedField();
		return f instanceof ObjectField && f.getDocRoot() != null && f.getDocRoot() != f;
	}

	/**
	 * Shows, instead of the documents, the object or array at the selected field's path in every
	 * shown document (individually: in the selected document only).
	 */
	public boolean stepInto(boolean individually) {
		if (!canStepInto())
			return false;
		Field f = getSelectedField();
		stepPath.clear();
		stepPath.addAll(Arrays.asList(f.getPathName().split("\\.")));
		if (individually)
			individualDoc = f.getDocRoot();
		refreshViews();
		return true;
	}

	/**
	 * Goes back one level; at the top level the documents show again.
	 */
	public boolean stepOut() {
		if (stepPath.isEmpty())
			return false;
		stepPath.remove(stepPath.size() - 1);
		if (stepPath.isEmpty())
			individualDoc = null;
		refreshViews();
		return true;
	}

	/**
	 * Whether the field's value can be edited in its cell: a plain value of a document, not its id,
	 * in a view with cell editors whose owner writes edits.
	 */
	boolean canEditInPlace(Field f) {
		if (f == null || cellEditorProvider == null || owner == null || !owner.isAllowUpdates())
			return false;
		ObjectField parent = f.getParent();
		boolean isId = parent instanceof Document && parent == f.getDocRoot()
				&& f.getName().equals(((Document) parent).getIdFieldName());
		return !(f instanceof ObjectField) && f.getDocRoot() != null && !isId && indexOfRoot(f) < 0;
	}

	/**
	 * Works out which document actions the selection allows.
	 */
	public MenuItemStates determineMenuOptions() {
		MenuItemStates s = new MenuItemStates();
		List<Field> sel = getSelectedFields();
		Field field = getSelectedField();
		boolean one = sel.size() == 1 && field != null;
		boolean isRoot = one && (field instanceof Document || indexOfRoot(field) >= 0);
		ObjectField parent = one ? field.getParent() : null;
		boolean inArray = parent != null && parent.getType() == FieldType.ARRAY && !(parent instanceof DocumentList);
		boolean isId = one && parent instanceof Document && field.getName().equals(((Document) parent).getIdFieldName());
		s.mnCollectionRefresh = true;
		s.mnCollectionCopyValue = one;
		s.mnCollectionCopyMultiple = sel.size() > 1;
		s.mnCollectionEditValue = one && !isRoot && !(field instanceof ObjectField) && !isId;
		s.mnCollectionAddNewValue = one;
		s.mnCollectionRemoveField = one && !isRoot && !inArray && !isId;
		s.mnCollectionRemoveElement = one && !isRoot && inArray;
		s.mnCollectionRenameKey = s.mnCollectionRemoveField;
		s.mnCollectionAddKey = one && field instanceof ObjectField && field.getType() != FieldType.ARRAY;
		s.mnCollectionAddElement = one && field instanceof ObjectField && field.getType() == FieldType.ARRAY;
		s.mnCollectionAddColumn = activeView == DocsViewContainer.Views.TABLE && !shownRoots.isEmpty();
		s.mnCollectionDeleteDoc = !sel.isEmpty() && field != null && field.getDocRoot() != null;
		s.mnCollectionRemoveMultiple = sel.size() > 1;
		s.mnCollectionEditJSON = one && field.getDocRoot() != null;
		s.mnCollectionRefreshDoc = one && field.getDocRoot() != null;
		s.mnCollectionStepInto = activeView != DocsViewContainer.Views.JSON && one && canStepInto();
		s.mnCollectionStepIntoIndividually = s.mnCollectionStepInto;
		s.mnCollectionStepOut = !stepPath.isEmpty();
		return s;
	}

	/**
	 * The JSON text of a field (in the JSON view's format), of its value only or as "name: value".
	 */
	public String toClipboardText(Field f, boolean valueOnly) {
		DBValueSerializer serializer = valueConverter.getSerializer(jsonViewFormat);
		String value = f instanceof ObjectField ? serializer.serialize(f).text
				: f.getType() == FieldType.STRING && valueOnly ? String.valueOf(f.getValue())
						: serializer.serialize(f.getValue()).text;
		if (valueOnly || f instanceof Document)
			return value;
		return "\"" + f.getName() + "\": " + value;
	}
}
