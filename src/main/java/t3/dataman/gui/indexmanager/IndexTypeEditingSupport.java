/*
 * Lets the user pick an index key's type in a table column through a read-only combo box listing
 * INDEX_TYPES. getValue maps a Field's stored value to a combo position. setValue hands the Field
 * and the chosen type name to updateCallback, then refreshes the row.
 */
package t3.dataman.gui.indexmanager;

import java.util.function.Function;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.utils.Tuple;
import t3.utils.document.Field;

public class IndexTypeEditingSupport extends EditingSupport {

	/**
	 * Positions 0 and 1 must stay ascending and descending, because getValue maps the stored
	 * values 1 and -1 to them.
	 */
	private static final String[] INDEX_TYPES = { IndexInfo.INDEX_TYPE_ASCENDING, IndexInfo.INDEX_TYPE_DESCENDING, IndexInfo.INDEX_TYPE_HASHED, IndexInfo.INDEX_TYPE_TEXT, IndexInfo.INDEX_TYPE_2DSPHERE, IndexInfo.INDEX_TYPE_2D, IndexInfo.INDEX_TYPE_GEOHAYSTACK };
	private final TableViewer viewer;
	private final Function<Tuple<Field, String>, ?> updateCallback;
	
	public IndexTypeEditingSupport(TableViewer viewer, Function<Tuple<Field, String>, ?> updateCallback) {
		super(viewer);
		this.viewer = viewer;
		this.updateCallback = updateCallback;
    }

	protected CellEditor getCellEditor(Object element) {
		return new ComboBoxCellEditor(viewer.getTable(), INDEX_TYPES, SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	protected boolean canEdit(Object element) {
		return true;
	}

	/**
	 * For example, -1 gives 1 and "text" gives 3. An unrecognised value or a non-Field element
	 * gives 0, which shows as ascending. A Field with a null value throws a NullPointerException.
	 */
	protected Object getValue(Object element) {
		if(element!=null && (element instanceof Field)){
			Object indexType = ((Field) element).getValue();
			if(indexType.equals(new Integer(1)))
				return 0;
			else if(indexType.equals(new Integer(-1)))
				return 1;
			else {
				for(int i=2;i<INDEX_TYPES.length;i++)
					if(indexType.equals(INDEX_TYPES[i]))
						return i;
			}
		}
		return 0;
	}

	protected void setValue(Object element, Object value) {
		if(element==null||!(element instanceof Field)) return;
		Integer selIndex = (Integer) value;
		// The selection index is turned back into a type name, for example 2 becomes "hashed";
		// updating the Field is left to the callback.
		updateCallback.apply(new Tuple<>((Field)element,INDEX_TYPES[selIndex]));
	    viewer.update(element, null);
	}
}
