/*
 * Builds the tree view: the roots given to show are the top nodes, and the content provider takes
 * each object's children from its fields. Labels come from DocsView, and only the Value column can
 * be edited, with the node itself as the cell's field. When keysSortAlpha is set, the keys of
 * objects are ordered with DocsView.compareKeys; arrays keep their element order.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * The tree view of a DocsView: one root node per shown document (or stepped-into object), with
 * Key, Value and Type columns.
 */
public class DocsTreeView {
	private final DocsView docsView;
	private final TreeViewer treeViewer;

	DocsTreeView(DocsView docsView) {
		this.docsView = docsView;
		treeViewer = new TreeViewer(docsView, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		column("Key", 330, f -> docsView.getLabel(f));
		column("Value", 380, f -> docsView.getValueText(f)).setEditingSupport(
				new ValueEditingSupport(treeViewer, docsView, o -> o instanceof Field ? (Field) o : null));
		column("Type", 110, f -> docsView.getTypeText(f));
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The input is always a List of fields: the empty list set below, or the roots
				// from show.
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				if (!(element instanceof ObjectField))
					return new Object[0];
				ObjectField object = (ObjectField) element;
				// The children are copied so that sorting never reorders the list getFields
				// returns.
				List<Field> children = new ArrayList<>(object.getFields());
				// Arrays are not sorted, since ordering their index names by string order would
				// put "10" before "2".
				if (docsView.keysSortAlpha && object.getType() != FieldType.ARRAY)
					children.sort((a, b) -> docsView.compareKeys(a.getName(), b.getName()));
				return children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof Field ? ((Field) element).getParent() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// Empty objects and arrays get no expand arrow.
				return element instanceof ObjectField && !((ObjectField) element).getFields().isEmpty();
			}
		});
		// An empty input is set so that getElements can cast the input to a List before the first
		// show.
		treeViewer.setInput(new ArrayList<Field>());
		treeViewer.addSelectionChangedListener(e -> docsView.fireSelectionChanged());
		DocsTableView.editOnDoubleClick(treeViewer);
	}

	private TreeViewerColumn column(String title, int width, java.util.function.Function<Field, String> text) {
		TreeViewerColumn col = new TreeViewerColumn(treeViewer, SWT.LEFT);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.getColumn().setResizable(true);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements that are not fields show as empty text in every column.
				return element instanceof Field ? text.apply((Field) element) : "";
			}
		});
		return col;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	void show(List<Field> roots) {
		treeViewer.setInput(roots);
		// A single document is opened, so its fields show at once.
		if (roots.size() == 1 && roots.get(0) instanceof Document)
			treeViewer.expandToLevel(roots.get(0), 1);
	}

	List<Field> getSelectedFields() {
		List<Field> fields = new ArrayList<>();
		for (Object o : treeViewer.getStructuredSelection().toList()) {
			if (o instanceof Field)
				fields.add((Field) o);
		}
		return fields;
	}

	void select(Field field) {
		treeViewer.setSelection(field == null ? StructuredSelection.EMPTY : new StructuredSelection(field), true);
	}
}
