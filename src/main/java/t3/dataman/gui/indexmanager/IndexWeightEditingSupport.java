package t3.dataman.gui.indexmanager;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.validation.NumberVerifier;

/**
 * Edits a text index field's weight in the Weight column. Only digits can be typed; a weight must
 * be a whole number from 1 to 99999 (the range MongoDB accepts), anything else keeps the old
 * value.
 */
public class IndexWeightEditingSupport extends EditingSupport {
	private static final int MAX_WEIGHT = 99999;

	private final TableViewer viewer;

	public IndexWeightEditingSupport(T3TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		TextCellEditor editor = new TextCellEditor(viewer.getTable());
		((Text) editor.getControl()).addVerifyListener(new NumberVerifier());
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof Field;
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof Field))
			return "";
		Object weight = ((Field) element).getValue();
		return weight == null ? "" : weight.toString();
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (!(element instanceof Field) || value == null)
			return;
		int weight;
		try {
			weight = Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException ex) {
			return;
		}
		if (weight < 1 || weight > MAX_WEIGHT)
			return;
		Field field = (Field) element;
		field.setType(FieldType.NUMBER_INT);
		field.setValue(weight);
		viewer.update(element, null);
	}
}
