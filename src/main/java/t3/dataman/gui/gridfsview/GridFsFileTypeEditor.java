package t3.dataman.gui.gridfsview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.docsview.T3TableViewer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.gridfs.GridFsFile;

/**
 * Edits the Type cell (content type) of the GridFS table in place. A changed type goes to the
 * tab, which asks the controller to store it.
 */
public class GridFsFileTypeEditor extends EditingSupport {
	private final GridFsViewTab tab;
	private final TableViewer viewer;

	/**
	 * @param cellEditorProvider Not used: a content type is plain text, edited with a text cell
	 * 			editor.
	 */
	public GridFsFileTypeEditor(GridFsViewTab tab, T3TableViewer viewer, CellEditorProvider cellEditorProvider) {
		super(viewer);
		this.tab = tab;
		this.viewer = viewer;
	}

	/** Created on first use and reused, so each edit does not leave a hidden text widget behind. */
	private TextCellEditor cellEditor;

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (cellEditor == null || cellEditor.getControl() == null || cellEditor.getControl().isDisposed())
			cellEditor = new TextCellEditor(viewer.getTable());
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof GridFsFile;
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof GridFsFile))
			return "";
		String type = ((GridFsFile) element).getType();
		return type == null ? "" : type;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (!(element instanceof GridFsFile) || value == null)
			return;
		String mimeType = value.toString().trim();
		if (mimeType.equals(getValue(element)))
			return;
		tab.setFileType((GridFsFile) element, mimeType);
	}
}
