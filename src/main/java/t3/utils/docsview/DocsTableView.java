/*
 * Builds the table view and fills it: show disposes every column and rebuilds them from the keys
 * of the shown roots, then hands the roots to the viewer as rows. Each column reads its cell
 * through cellField, which serves the label, the tooltip and the ValueEditingSupport alike. A
 * mouse-down records the column under the pointer in selectedColumn, which getSelectedField pairs
 * with the single selected row to answer DocsView's selection queries. Each show resets
 * selectedColumn, because the column indices change.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * The table view of a DocsView: one row per shown document (or stepped-into object), one column
 * per key, the id column first. A breadcrumb line above names what is shown.
 */
public class DocsTableView {
	/**
	 * Header of the extra column holding roots that are not objects, such as the numbers of a
	 * stepped-into array.
	 */
	private static final String VALUE_COLUMN = "Value";

	private final DocsView docsView;
	private final Composite composite;
	private final Label breadCrumbs;
	private final T3TableViewer tableViewer;
	private final List<String> columns = new ArrayList<>();
	/**
	 * These flags are read only when show builds the columns, so a change takes effect at the next
	 * show; showTypeIcons is read when tooltips are asked for.
	 */
	private boolean colsAlphabeticallyOrdered = true;
	private boolean suppressIdCol = false;
	private boolean showBreadCrumbs = true;
	private boolean showTypeIcons = true;
	private String idFieldName = "_id";
	/** Column of the last click or key navigation, -1 for none. */
	private int selectedColumn = -1;

	DocsTableView(DocsView docsView) {
		this.docsView = docsView;
		composite = new Composite(docsView, SWT.NONE);
		composite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 2).create());
		breadCrumbs = new Label(composite, SWT.NONE);
		breadCrumbs.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(3, 2).create());
		Table table = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer = new T3TableViewer(table);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addSelectionChangedListener(e -> docsView.fireSelectionChanged());
		// The pointer position is recorded here so that getSelectedField knows which cell of the
		// row was hit.
		table.addListener(SWT.MouseDown, e -> selectedColumn = columnAt(new Point(e.x, e.y)));
		editOnDoubleClick(tableViewer);
		// A double click on an embedded object cell steps into it; documents are excluded because
		// they are the rows themselves.
		table.addListener(SWT.MouseDoubleClick, e -> {
			Field f = getSelectedField();
			if (f instanceof ObjectField && !(f instanceof Document))
				docsView.stepInto(false);
		});
	}

	/**
	 * Cell editors open on a double click (or F2), not on a single one.
	 */
	static void editOnDoubleClick(ColumnViewer viewer) {
		// Only a double click, a programmatic request or F2 with no modifier opens an editor; a
		// single click or any other key does not.
		ColumnViewerEditorActivationStrategy strategy = new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent e) {
				return e.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
						|| e.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
						|| (e.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && e.keyCode == SWT.F2
								&& (e.stateMask & SWT.MODIFIER_MASK) == 0);
			}
		};
		// KEYBOARD_ACTIVATION lets key events reach the strategy, which is what makes F2 work.
		int features = ColumnViewerEditor.KEYBOARD_ACTIVATION;
		// Any viewer that is not a TreeViewer is cast to TableViewer, so only tree and table
		// viewers may be passed.
		if (viewer instanceof TreeViewer)
			TreeViewerEditor.create((TreeViewer) viewer, strategy, features);
		else
			TableViewerEditor.create((TableViewer) viewer, strategy, features);
	}

	private int columnAt(Point pt) {
		// Finds the row under the point first, then the cell whose bounds hold it; clicks below
		// the last row or to the right of the last column give -1.
		TableItem item = tableViewer.getTable().getItem(pt);
		if (item == null)
			return -1;
		for (int i = 0; i < tableViewer.getTable().getColumnCount(); i++) {
			if (item.getBounds(i).contains(pt))
				return i;
		}
		return -1;
	}

	Composite getControl() {
		return composite;
	}

	public T3TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * True (the default) sorts the key columns with the column comparator; false keeps the order in
	 * which the keys first occur.
	 */
	public void setColsAlphabeticallyOrdered(boolean ordered) {
		this.colsAlphabeticallyOrdered = ordered;
	}

	/**
	 * Leaves out the id column.
	 */
	public void setSuppressIdCol(boolean suppress) {
		this.suppressIdCol = suppress;
	}

	public void setShowBreadCrumbs(boolean show) {
		this.showBreadCrumbs = show;
		((org.eclipse.swt.layout.GridData) breadCrumbs.getLayoutData()).exclude = !show;
		breadCrumbs.setVisible(show);
		composite.layout(true);
	}

	/**
	 * Whether the key columns are headed with the value type.
	 */
	public void setShowTypeIcons(boolean show) {
		this.showTypeIcons = show;
	}

	/**
	 * The key shown first and identifying the rows ("_id" unless set).
	 */
	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	void show(List<Field> roots, String crumbs) {
		breadCrumbs.setText(crumbs == null ? "" : crumbs);
		Table table = tableViewer.getTable();
		// Redraw stays off while columns are disposed and recreated; the finally block turns it
		// back on even if building fails.
		table.setRedraw(false);
		try {
			for (TableColumn c : table.getColumns())
				c.dispose();
			columns.clear();
			// A LinkedHashSet merges keys shared by several roots and keeps the order of first
			// occurrence; for example, roots {_id,b,a} and {_id,c} give [_id,b,a,c].
			Set<String> keys = new LinkedHashSet<>();
			boolean scalars = false;
			for (Field root : roots) {
				if (root instanceof ObjectField) {
					for (Field f : ((ObjectField) root).getFields())
						keys.add(f.getName());
				} else
					scalars = true;
			}
			// The id key leaves the sorted keys and, if any root had it and it is not suppressed,
			// goes in front; in the example the columns become [_id,a,b,c] when sorted.
			boolean hasId = keys.remove(idFieldName);
			List<String> sorted = new ArrayList<>(keys);
			if (colsAlphabeticallyOrdered)
				sorted.sort(docsView::compareKeys);
			if (hasId && !suppressIdCol)
				columns.add(idFieldName);
			columns.addAll(sorted);
			if (scalars)
				columns.add(VALUE_COLUMN);
			for (final String key : columns) {
				TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.LEFT);
				col.getColumn().setText(key);
				col.getColumn().setWidth(key.equals(idFieldName) ? 220 : 150);
				col.getColumn().setResizable(true);
				col.getColumn().setMoveable(true);
				// The key is captured per column, so editing, label and tooltip all resolve the
				// same cell for a row.
				col.setEditingSupport(new ValueEditingSupport(tableViewer, docsView, row -> cellField(row, key)));
				col.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						Field f = cellField(element, key);
						return f == null ? "" : docsView.getValueText(f);
					}

					@Override
					public String getToolTipText(Object element) {
						Field f = cellField(element, key);
						return f == null || !showTypeIcons ? null : docsView.getTypeText(f);
					}
				});
			}
			// A column index from before the rebuild could point at a different key now.
			selectedColumn = -1;
			tableViewer.setInput(roots);
		} finally {
			table.setRedraw(true);
		}
	}

	private Field cellField(Object row, String key) {
		// An object row gives its field named key, or null when that row lacks it; a scalar row
		// appears only in the Value column, as itself.
		if (!(row instanceof Field))
			return null;
		if (row instanceof ObjectField) {
			Field f = ((ObjectField) row).getField(key);
			if (f != null || !VALUE_COLUMN.equals(key))
				return f;
			return null;
		}
		return VALUE_COLUMN.equals(key) ? (Field) row : null;
	}

	/**
	 * The selected rows.
	 */
	List<Field> getSelectedRows() {
		List<Field> rows = new ArrayList<>();
		for (Object o : tableViewer.getStructuredSelection().toList()) {
			if (o instanceof Field)
				rows.add((Field) o);
		}
		return rows;
	}

	/**
	 * The clicked cell of the single selected row, or the row itself when no cell was clicked.
	 */
	Field getSelectedField() {
		List<Field> rows = getSelectedRows();
		// With several rows selected, the first row is returned and the clicked column is ignored.
		if (rows.size() != 1)
			return rows.isEmpty() ? null : rows.get(0);
		// selectedColumn is -1 when no cell was hit, so the row itself is returned then.
		if (selectedColumn < 0 || selectedColumn >= columns.size())
			return rows.get(0);
		Field cell = cellField(rows.get(0), columns.get(selectedColumn));
		// A click on an empty cell of the row falls back to the row.
		return cell == null ? rows.get(0) : cell;
	}

	void select(Field row) {
		// The true argument scrolls the row into view.
		tableViewer.setSelection(row == null ? StructuredSelection.EMPTY : new StructuredSelection(row), true);
	}
}
