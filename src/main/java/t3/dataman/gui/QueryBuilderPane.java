package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.editors.json.JsonEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;

/**
 * The query builder beside a collection tab's documents: query, projection and sort as shell JSON
 * in larger editors than the tab's search box. Run hands them to the owner and runs the query;
 * Explain runs the same query with explain and opens the plan in an Explain tab. A field dragged
 * from the results adds its path to the editor it is dropped on: with its value as a condition to
 * the query, as "path: 1" to projection and sort.
 */
public class QueryBuilderPane extends SearchPane {
	private final AppWindow window;
	final JsonEditor txtQuery;
	final JsonEditor txtProjection;
	final JsonEditor txtSort;
	final Button btnExplain;
	/** The field paths of the collection's first documents, read when the pane first shows. */
	final Combo comboFields;
	private boolean scanned = false;

	public QueryBuilderPane(final Composite sashForm, final Owner owner, final AppWindow window) {
		super(sashForm, owner);
		this.window = window;
		setLayout(GridLayoutFactory.fillDefaults().margins(5, 5).create());

		final Composite header = new Composite(this, SWT.NONE);
		header.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		header.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		final Label title = new Label(header, SWT.NONE);
		title.setText("Query Builder");
		title.setFont(JFaceResources.getBannerFont());
		title.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		button(header, "Hide", "Hide the query builder", owner::hideSearchPane);

		final Composite fieldRow = new Composite(this, SWT.NONE);
		fieldRow.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		fieldRow.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		new Label(fieldRow, SWT.NONE).setText("Field");
		comboFields = new Combo(fieldRow, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboFields.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		comboFields.setToolTipText("Add a condition on a field of the collection's first documents");

		txtQuery = editor("Query", 5, "Drop a field of the results here to add a condition on its value");
		comboFields.addListener(SWT.Selection, e -> {
			if (comboFields.getSelectionIndex() >= 0)
				txtQuery.getDocument().set(addEntry(txtQuery.getDocument().get(),
						"\"" + comboFields.getText() + "\": {$exists: true}"));
			comboFields.deselectAll();
		});
		txtProjection = editor("Projection", 2, "Drop a field here to show only the fields dropped");
		txtSort = editor("Sort", 2, "Drop a field here to sort by it");

		final Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		buttons.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(true).create());
		button(buttons, "Run", "Run the query (Ctrl+Enter)", this::run);
		btnExplain = button(buttons, "Explain", "Show how the server runs the query", this::explain);
		button(buttons, "Clear", "Clear the query builder and the tab's query", () -> clear(true));

		final Label hint = new Label(this, SWT.WRAP);
		hint.setText("Drag fields from the tree or table view into the editors above.");
		hint.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(100, SWT.DEFAULT).create());
	}

	private JsonEditor editor(final String label, final int lines, final String tip) {
		new Label(this, SWT.NONE).setText(label);
		// 1 editable + 4 monospace + 8 undo
		final JsonEditor editor = new JsonEditor(this, SWT.NONE, 13);
		final int height = editor.getViewer().getTextWidget().getLineHeight() * lines + 8;
		editor.setLayoutData(GridDataFactory.fillDefaults().grab(true, lines > 2).hint(100, height).create());
		editor.getViewer().getTextWidget().setToolTipText(tip);
		editor.getViewer().getTextWidget().addVerifyKeyListener(e -> {
			if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
				e.doit = false;
				run();
			}
		});
		final DropTarget target = new DropTarget(editor.getViewer().getTextWidget(), DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(final DropTargetEvent event) {
				event.detail = isDragEnabled ? DND.DROP_COPY : DND.DROP_NONE;
			}

			@Override
			public void dragOperationChanged(final DropTargetEvent event) {
				dragEnter(event);
			}

			@Override
			public void drop(final DropTargetEvent event) {
				if (event.data instanceof String)
					dropField(editor, (String) event.data);
			}
		});
		return editor;
	}

	private Button button(final Composite parent, final String text, final String tip, final Runnable action) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setToolTipText(tip);
		button.setLayoutData(GridDataFactory.fillDefaults().create());
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	/**
	 * Adds the dragged field (its path as the drag source gave it) to the editor: to the query as
	 * "path": value, to projection and sort as "path": 1. The owner decides which field that is;
	 * nothing is added when it gives none or while dragging is off.
	 */
	void dropField(final JsonEditor editor, final String dragPath) {
		if (!isDragEnabled)
			return;
		final Field field = owner.getDragField(dragPath);
		if (field == null || field.getPathName().isEmpty())
			return;
		final String value = editor == txtQuery
				? owner.getDBValueConverter().getJsonSerializer().serialize(owner.getDBValueConverter().toDBValue(field)).text
				: "1";
		editor.getDocument().set(addEntry(editor.getDocument().get(), "\"" + field.getPathName() + "\": " + value));
	}

	/**
	 * The JSON object text with one more "key: value" entry before its closing brace; blank text
	 * gives an object of that entry alone.
	 */
	static String addEntry(final String json, final String entry) {
		final String text = json.trim();
		final int close = text.lastIndexOf('}');
		if (text.isEmpty() || close < 0)
			return "{" + entry + "}";
		final String body = text.substring(0, close).trim();
		return body + (body.endsWith("{") ? "" : ", ") + entry + text.substring(close);
	}

	private static String text(final JsonEditor editor) {
		return editor.getDocument().get().trim();
	}

	/**
	 * Checks the three editors; on invalid JSON shows the error, puts the caret at its position
	 * and returns false.
	 */
	private boolean validate() {
		final JsonParserMongoDB parser = new JsonParserMongoDB();
		final String[] names = { "Query", "Projection", "Sort" };
		final JsonEditor[] editors = { txtQuery, txtProjection, txtSort };
		for (int i = 0; i < editors.length; i++) {
			try {
				parser.parse(text(editors[i]));
			} catch (final JsonParseException ex) {
				MessageDialog.openError(getShell(), "Invalid " + names[i],
						ex.getMessage().replaceAll("\\.\\s*$", "") + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				editors[i].setSelection(ex.getErrPos(), ex.getErrPos());
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands query, projection and sort to the owner's search box.
	 */
	private boolean applyToOwner() {
		if (!validate())
			return false;
		owner.setQueryBase(text(txtQuery));
		owner.setQueryFields(text(txtProjection));
		owner.setQuerySort(text(txtSort));
		if (!text(txtProjection).isEmpty() || !text(txtSort).isEmpty())
			owner.showProjectionAndSort(true);
		return true;
	}

	void run() {
		if (applyToOwner())
			owner.runQuery();
	}

	/**
	 * Runs the query with explain, from the tab's skip with its limit; the plan opens in an
	 * Explain tab.
	 */
	void explain() {
		if (!(owner instanceof CollectionViewer) || !applyToOwner())
			return;
		final CollectionViewer viewer = (CollectionViewer) owner;
		final DocsViewControllerCallbacks callbacks = new DocsViewControllerCallbacks() {
			@Override
			public void showResult(final QueryResult result, final boolean displayDocsCount) {
				if (!window.getShell().isDisposed())
					window.showExplainResult(result);
			}

			@Override
			public void operationFailed(final String message) {
				if (!isDisposed())
					MessageDialog.openError(getShell(), "Explain", message);
			}

			@Override
			public void operationDone() {
				if (!btnExplain.isDisposed())
					btnExplain.setEnabled(true);
			}
		};
		try {
			window.controller.getDocsViewController().explain(viewer.getConnection(), viewer.getDatabase(),
					viewer.getCollection(), text(txtQuery), text(txtProjection), text(txtSort), viewer.getFrom(),
					viewer.getLimit(), callbacks);
			btnExplain.setEnabled(false);
		} catch (final JsonParseException ex) {
			// validate() parsed the same texts already.
			MessageDialog.openError(getShell(), "Explain", ex.getMessage());
		}
	}

	/**
	 * On first showing, reads the field paths of the collection's first documents (as many as a
	 * collection tab first shows) into the field list.
	 */
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		if (!visible || scanned || !(owner instanceof CollectionTab))
			return;
		scanned = true;
		final CollectionTab tab = (CollectionTab) owner;
		final Display display = getDisplay();
		tab.getSchemaScanner().readAndScanDocuments(tab.getConnection(), tab.getDatabase(), tab.getCollection(),
				AppProperties.INSTANCE.getInitNumDocsInDocsView(), (schema, error) -> display.asyncExec(() -> {
					if (comboFields.isDisposed())
						return;
					final List<String> paths = new ArrayList<>();
					addPaths(schema, paths);
					comboFields.setItems(paths.toArray(new String[0]));
				}));
	}

	private static void addPaths(final ObjectField object, final List<String> paths) {
		for (final Field f : object.getFields()) {
			paths.add(f.getPathName());
			if (f instanceof ObjectField)
				addPaths((ObjectField) f, paths);
		}
	}

	/**
	 * Empties the three editors; isClearMain also empties the owner's query, projection and sort.
	 */
	@Override
	public void clear(final boolean isClearMain) {
		txtQuery.getDocument().set("");
		txtProjection.getDocument().set("");
		txtSort.getDocument().set("");
		if (isClearMain) {
			owner.setQueryBase("");
			owner.setQueryFields("");
			owner.setQuerySort("");
		}
	}
}
