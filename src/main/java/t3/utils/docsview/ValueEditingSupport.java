package t3.utils.docsview;

import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.ValueConversion;
import t3.utils.document.Field;

/**
 * Edits a value in its cell of the tree or table: the text typed is read as a value of the field's
 * type and handed to the DocsView's owner, which writes it.
 */
class ValueEditingSupport extends EditingSupport {
	private final DocsView docsView;
	private final Function<Object, Field> cellField;

	/**
	 * cellField gives the field shown in this column's cell of a row or node.
	 */
	ValueEditingSupport(ColumnViewer viewer, DocsView docsView, Function<Object, Field> cellField) {
		super(viewer);
		this.docsView = docsView;
		this.cellField = cellField;
	}

	@Override
	protected boolean canEdit(Object element) {
		return docsView.canEditInPlace(cellField.apply(element));
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return docsView.cellEditorProvider.createCellEditor((Composite) getViewer().getControl());
	}

	@Override
	protected Object getValue(Object element) {
		return ValueConversion.toText(cellField.apply(element), docsView.valueConverter);
	}

	@Override
	protected void setValue(Object element, Object value) {
		Field f = cellField.apply(element);
		if (f == null || value == null || value.equals(getValue(element)))
			return;
		Object newValue;
		try {
			newValue = ValueConversion.toValue(value.toString(), f.getType());
		} catch (IllegalArgumentException e) {
			MessageDialog.openError(getViewer().getControl().getShell(), "Edit Value", e.getMessage());
			return;
		}
		docsView.owner.updateFieldValue(f, f.getType(), newValue);
	}
}
