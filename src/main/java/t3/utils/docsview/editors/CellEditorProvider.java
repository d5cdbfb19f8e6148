package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Creates the value editors of the views.
 */
public class CellEditorProvider {

	public CellEditorProvider() {
	}

	/**
	 * An editor for values of the given type.
	 */
	public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
		return new StandaloneEditor(parent, type);
	}

	/**
	 * The in-place editor of a value cell of the tree and table views: the value as text.
	 */
	public CellEditor createCellEditor(Composite parent) {
		return new TextCellEditor(parent);
	}

	/**
	 * An editor for plain text.
	 */
	public StandaloneEditor createStandaloneTextEditor(Composite parent) {
		return new StandaloneEditor(parent, null);
	}
}
