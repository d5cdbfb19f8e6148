package t3.dataman.gui.indexmanager;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Field;

/**
 * Edits the name of an index key in the Field column. The viewer's input is the live field list
 * of the index keys document, so the key is renamed by putting a field with the new name, the same
 * type and the same value at its position. Empty names and names another key already has are
 * ignored. A text key's weight row keeps the old name.
 */
public class IndexFieldEditingSupport extends EditingSupport {
	private final TableViewer viewer;

	public IndexFieldEditingSupport(T3TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return new TextCellEditor(viewer.getTable());
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof Field && viewer.getInput() instanceof List;
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof Field))
			return "";
		return ((Field) element).getName();
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (!(element instanceof Field) || value == null || !(viewer.getInput() instanceof List))
			return;
		Field field = (Field) element;
		String newName = value.toString().trim();
		if (newName.isEmpty() || newName.equals(field.getName()))
			return;
		@SuppressWarnings("unchecked")
		List<Field> keys = (List<Field>) viewer.getInput();
		int pos = -1;
		for (int i = 0; i < keys.size(); i++) {
			Field key = keys.get(i);
			// Fields are matched by identity, as IndexInfo does.
			if (key == field)
				pos = i;
			else if (newName.equals(key.getName()))
				return;
		}
		if (pos < 0)
			return;
		Field renamed = new Field(newName, field.getType(), field.getValue());
		keys.set(pos, renamed);
		viewer.refresh(true);
		viewer.setSelection(new StructuredSelection(renamed));
	}
}
