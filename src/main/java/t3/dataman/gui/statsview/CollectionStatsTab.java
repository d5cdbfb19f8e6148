/*
 * Shows statistics for the one collection named in the inherited collection field, read through
 * the controller on refresh and shown as a fully expanded tree.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

public class CollectionStatsTab extends StatsTab {

	public CollectionStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Collection Statistics");
	}
	
	@Override
	public void refresh() {
		// While isBusy is set, the user gets a dialog and no new read is started on top of the
		// pending one.
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		docsViewController.refreshCollectionStats(connection, database, collection, this);
		showOperationStatus("Reading statistics", true, false);
		isQueryOp = false;
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// If the tab was disposed before the result is delivered, the result is dropped, since
		// using disposed SWT widgets throws.
		if (isDisposed()) return;
		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}

}
