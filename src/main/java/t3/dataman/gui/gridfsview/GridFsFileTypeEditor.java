package t3.dataman.gui.gridfsview;

import t3.utils.docsview.T3TableViewer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.gridfs.GridFsFile;

/**
 * Edits the Type cell (content type) of the GridFS table in place, with the name editor's text
 * cell editor. A changed type goes to the tab, which asks the controller to store it.
 */
public class GridFsFileTypeEditor extends GridFsFileNameEditor {

	public GridFsFileTypeEditor(GridFsViewTab tab, T3TableViewer viewer, CellEditorProvider cellEditorProvider) {
		super(tab, viewer, cellEditorProvider);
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
