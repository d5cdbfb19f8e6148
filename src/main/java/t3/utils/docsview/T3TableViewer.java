package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/**
 * A TableViewer that keeps the focus cell manager its owner sets up for it.
 */
public class T3TableViewer extends TableViewer {
	private TableViewerFocusCellManager focusCellManager;

	public T3TableViewer(Table table) {
		super(table);
	}

	public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
		this.focusCellManager = focusCellManager;
	}
}
