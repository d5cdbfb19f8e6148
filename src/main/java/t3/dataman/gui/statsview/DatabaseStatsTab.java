/*
 * Reads statistics for the database in the inherited database field through the controller when
 * refreshed, and shows the returned documents as a fully expanded tree.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

/*
 * A tab that displays statistics of a database 
 */
public class DatabaseStatsTab extends StatsTab {

	public DatabaseStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Database Statistics");
	}

	@Override
	public void refresh() {
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		// Only the connection and database name are passed, so the figures cover the whole
		// database rather than one collection.
		docsViewController.refreshDatabaseStats(connection, database, this);
		showOperationStatus("Reading statistics", true, false);
		isQueryOp = false;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed()) return;
		super.showResult(result, displayDocsCount);
		// expandAll opens every nested level, so all statistics values are visible without
		// clicking through the tree.
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}

}
