package t3.dataman.gui.gridfsview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.docsview.T3TableViewer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.gridfs.GridFsFile;

/**
 * Edits the Name cell of the GridFS table in place. A changed, non-empty name goes to the tab,
 * which asks the controller to rename the file.
 */
public class GridFsFileNameEditor extends EditingSupport {
	protected final GridFsViewTab tab;
	private final TableViewer viewer;

	/**
	 * @param cellEditorProvider Not used: a file name is plain text, edited with a text cell
	 * 			editor.
	 */
	public GridFsFileNameEditor(GridFsViewTab tab, T3TableViewer viewer, CellEditorProvider cellEditorProvider) {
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
		String name = ((GridFsFile) element).getName();
		return name == null ? "" : name;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (!(element instanceof GridFsFile) || value == null)
			return;
		String newName = value.toString();
		if (newName.isEmpty() || newName.equals(getValue(element)))
			return;
		tab.renameFile((GridFsFile) element, newName);
	}
}
