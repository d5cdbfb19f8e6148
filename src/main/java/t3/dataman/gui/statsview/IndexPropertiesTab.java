/*
 * Shows the properties of the one index named at construction, within the inherited database and
 * collection. The name appears in the heading and is sent to the controller on every refresh, and
 * the result is shown as a fully expanded tree.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

/*
 * A tab that displays index properties of a collection 
 */
public class IndexPropertiesTab extends StatsTab {
	
	/**
	 * The name is fixed for the life of the tab; a different index needs a new tab.
	 */
	protected String indexName;

	public IndexPropertiesTab(Composite parent, AppWindow appWindow, Connection connection, String indexName) {
		super(parent, appWindow, connection);
		this.indexName = indexName;
		lblInfo.setText("Index Properties: " + indexName);
	}
	
	@Override
	public void refresh() {
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		// Unlike the statistics tabs, this passes the index name as well as the database and
		// collection.
		docsViewController.refreshIndexProperties(connection, database, collection, indexName, this);
		showOperationStatus("Reading index properties", true, false);
		isQueryOp = false;
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// A result delivered after the tab was disposed is ignored, since disposed SWT widgets
		// throw when used.
		if (isDisposed()) return;
		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}

}
