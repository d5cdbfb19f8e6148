package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/**
 * A TableViewer that remembers its focus cell manager, so callers can ask it for the focused cell.
 */
public class T3TableViewer extends TableViewer {
	private TableViewerFocusCellManager focusCellManager;

	public T3TableViewer(Table table) {
		super(table);
	}

	public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
		this.focusCellManager = focusCellManager;
	}

	/**
	 * The manager set with setFocusCellManager, or null.
	 */
	public TableViewerFocusCellManager getFocusCellManager() {
		return focusCellManager;
	}
}
