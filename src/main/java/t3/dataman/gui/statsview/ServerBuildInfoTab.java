/*
 * Reads the server's build information through the controller when refreshed and shows it as a
 * fully expanded tree.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

/*
 * A tab that displays server build info 
 */
public class ServerBuildInfoTab extends StatsTab {

	public ServerBuildInfoTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Server Build Info");
	}

	@Override
	public void refresh() {
		if (isBusy) {MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!"); return;};
		// Only the connection is passed, because build info belongs to the server and not to a
		// database or collection.
		docsViewController.refreshServerBuildInfo(connection, this);
		showOperationStatus("Reading server build info", true, false);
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
