/*
 * Base for the query builder pane shown beside the documents view. It keeps the Owner it calls
 * back into and a drag flag that owners switch by view mode; subclasses implement clear and the
 * actual pane contents.
 */
package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;

public abstract class SearchPane extends Composite {
	protected final Owner owner;
	protected boolean isDragEnabled = true;

	public SearchPane(final Composite sashForm, final Owner callback) {
		super(sashForm, SWT.BORDER);
		owner = callback;
	}

	public void enableDrag(final boolean enabled) {
		isDragEnabled = enabled;
	}

	abstract public void clear(boolean isClearMain);

	/**
	 * Owner lets the pane set the query's base, sort and fields, fetch a dragged field, then run
	 * the query or hide itself.
	 */
	public static interface Owner {
		public void setQueryBase(String queryBase);
		public void setQuerySort(String sort);
		public void setQueryFields(String queryFields);
		public Field getDragField(String dragField);
		public DBValueConverter getDBValueConverter();
		public CellEditorProvider getCellEditorProvider();
		public void runQuery();
		public void hideSearchPane();
		public void showProjectionAndSort(boolean show);
	}
}
