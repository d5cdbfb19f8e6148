/*
 * Shows statistics for every collection of the current database as a flat table rather than an
 * expanded tree. refresh asks the shared controller for the data, and showResult displays it, then
 * switches the documents view to its table.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

public class AllCollectionStatsTab extends StatsTab {

	public AllCollectionStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Collection Statistics");
		
		// configure the DocsTableView
		docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
		// Columns keep the order of the result instead of being sorted by name. The id column,
		// breadcrumbs and type icons are hidden, which leaves a plain grid with one row per
		// collection.
		docsView.getDocsTableView().setSuppressIdCol(true);
		docsView.getDocsTableView().setShowBreadCrumbs(false);
		docsView.getDocsTableView().setShowTypeIcons(false);
	}
	
	@Override
	public void refresh() {
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		docsViewController.refreshAllCollectionStats(connection, database, this);
		showOperationStatus("Reading statistics", true, false);
		isQueryOp = false;
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed()) return;
		super.showResult(result, displayDocsCount);
		// This calls the DocsView's own switch to table mode; the activateTableView override on
		// this tab only returns false.
		docsView.activateTableView();
	}

}
