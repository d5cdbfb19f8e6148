/*
 * Reads the current server status through the controller when refreshed and shows it as a fully
 * expanded tree.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

/*
 * A tab that displays server status 
 */
public class ServerStatusTab extends StatsTab {

	public ServerStatusTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Server Status");
	}

	@Override
	public void refresh() {
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		// Only the connection is needed, because the status covers the server as a whole.
		docsViewController.refreshServerStatus(connection, this);
		showOperationStatus("Reading server status", true, false);
		isQueryOp = false;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// A result delivered after disposal is dropped, since touching disposed SWT widgets
		// throws.
		if (isDisposed()) return;
		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}

}
