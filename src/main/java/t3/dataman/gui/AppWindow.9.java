package t3.dataman.gui;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.megashell.ShellExecutableNotFoundException;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.utils.MongoChef;
import t3.utils.PathScanner;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.export.CopyMode;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.properties.AppProperties;
import t3.utils.ssh.SshException;
import t3.utils.swt.SwtUtils;

/**
 * Main window; it keeps the connection tree and the open tabs in step with database, collection
 * and index events.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;
    public DatabaseController controller;
    private OpenConnectionsTree openConnectionsTree = null;
    private CTabFolder tabFolder;

    /**
     * context must be the IndexTab that asked for the index, or the cast fails. A null node skips
     * the tree refresh, but the tab is still notified.
     */
    public void indexAdded(CollectionNode collectionNode, String indexName, Object context) {
        if (collectionNode != null) {
            // refresh with true updates labels across the node's subtree; update then redraws the
            // node's own label.
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
        }
        ((IndexTab) context).indexCreated(indexName);
    }

	/**
	 * context must be an IndexTab, or the cast fails.
	 */
	public void indexCreationFailed(String errMsg, Object context) {
        ((IndexTab) context).indexCreationFailed(errMsg);
    }

    private enum TooltipStyles {Collection, GridFS, Index}


    /**
     * Holds the source collection, copy mode, insertion mode and target name for one collection
     * copy.
     */
    private static class CopyCollectionInfo {
        CollectionNode sourceCollection;
        CopyMode copyMode;
        DocumentInsertionMode documentInsertionMode;
        String targetName;

        CopyCollectionInfo(CollectionNode sourceCollection, CopyMode copyMode, DocumentInsertionMode documentInsertionMode, String targetName) {
            this.sourceCollection = sourceCollection;
            this.copyMode = copyMode;
            this.documentInsertionMode = documentInsertionMode;
            this.targetName = targetName;
        }
    }

    /**
     * Only tabs whose control is a CollectionTab are refreshed; other tab kinds are left as they
     * are.
     */
    private void refreshAllCollectionTabs() {
        for (CTabItem tabItem : this.tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;
                tab.refresh();
            }
        }
    }

    /**
     * Tabs are matched by equal connection info, database name and old collection name. Their
     * title, tooltip and collection are switched to the new name.
     */
    public void collectionRenamed(CollectionNode collectionNode, String newName) {
        // Events can arrive after the window has closed, and disposed widgets must not be touched.
        if (shell.isDisposed()) {
            return;
        }
        // A node without a database, connection or connection info is left unrenamed, and no tab
        // is touched.
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        final String dbName = databaseNode.getName();
        ConnectionNode connectionNode = databaseNode.getParent();
        if (connectionNode == null) {
            return;
        }
        Connection connection = connectionNode.getConnection();
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        ConnectionInfo info = connection.getConnectionInfo();
        for (CTabItem tabItem : this.tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() != null && info.equals(tab.getConnection().getConnectionInfo())) {
                    if (databaseNode.getName().equals(tab.getDatabase())) {
                        if (collectionNode.getName().equals(tab.getCollection())) {
                            tabItem.setText(newName);
                            updateTooltip(tabItem, TooltipStyles.Collection, dbName, newName);
                            tab.resetCollection(dbName, newName);
                        }
                    }
                }
            }
        }
        // The loop above matches tabs by the old collection name, so the node is renamed only
        // after every matching tab has been updated.
        collectionNode.setName(newName);
        openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
    }

    public void collectionOperationFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Collection operation failed", errMsg);
    }

    /**
     * The new collection is opened in a tab at once; the database node must have a connection node
     * as its parent.
     */
    public void collectionAdded(DatabaseNode databaseNode, String collName) {
        if (shell.isDisposed()) {
            return;
        }
        // the node attaches itself to its parent database node
        new CollectionNode(collName, databaseNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        openCollection(databaseNode.getParent().getConnection(), databaseNode.getName(), collName);
    }

    public void gridFSBucketAdded(DatabaseNode databaseNode, String bucket) {
        if (shell.isDisposed()) {
            return;
        }
        // A GridFS bucket is stored as two collections, for example bucket "fs" gives "fs.chunks"
        // and "fs.files". Both nodes are added to the tree, but no tab is opened.
        new CollectionNode(bucket + ".chunks", databaseNode);
        new CollectionNode(bucket + ".files", databaseNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
    }


    /**
     * The connection model is updated only when a connection exists, but the tree node is always
     * added.
     */
    public void databaseAdded(ConnectionNode connectionNode, String dbName) {
        if (shell.isDisposed()) {
            return;
        }
        if (connectionNode.getConnection() != null) {
            connectionNode.getConnection().addDatabase(dbName);
        }
        new DatabaseNode(dbName, connectionNode);
        this.openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
        this.openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
    }

    public void databaseAddFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Failed to add database", errMsg);
    }

    /**
     * For each dropped database, its collection tabs are closed and it is removed from the
     * connection model and the tree. Only CollectionTab tabs are closed here.
     */
    public void databasesDropped(List<DatabaseNode> databaseNodes) {
        if (shell.isDisposed()) {
            return;
        }

        for (DatabaseNode databaseNode : databaseNodes) {
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                return;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                return;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            // SWT's getItems returns a fresh array, so disposing items inside this loop does not
            // disturb the iteration.
            for (CTabItem tabItem : this.tabFolder.getItems()) {
                Control control = tabItem.getControl();
                if (control instanceof CollectionTab) {
                    CollectionTab tab = (CollectionTab) control;
                    if (tab.getConnection() != null && info.equals(tab.getConnection().getConnectionInfo())) {
                        if (databaseNode.getName().equals(tab.getDatabase())) {
                            tabItem.dispose();
                        }
                    }
                }
            }
            if (connectionNode.getConnection() != null) {
                connectionNode.getConnection().removeDatabase(databaseNode.getName());
            }
            connectionNode.removeDatabase(databaseNode);
            this.openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
            this.openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
        }
    }


    public void databaseDropFailed(String errMsg) {
        if (shell.isDisposed()) {
            return;
        }
        MessageDialog.openError(this.shell, "Failed to drop database", errMsg);
    }


    /**
     * Any failure while opening becomes a dialog that offers to open the shell settings. A null
     * connection or null connection info does nothing.
     */
    public void openIntelliShell(Connection connection, String db) {
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        Logger.debug("Opening IntelliShell on " + connection.getConnectionInfo().toDumpString() + "...");
        try {
            createIntelliShellTab(connection, db);
            // The welcome tab is closed only after the shell tab was created, so a failure leaves
            // it in place.
            closeWelcomeTab();
            enableToolbarIntelliShellView();
        }
        catch (Exception ex) {
            String title, message;
            // Which shell setting is in effect decides the message text.
            boolean usingShellOnPath = AppProperties.INSTANCE.isUseMegaShellExecutableOnPath();
            // A missing executable gives one of three messages: the shell is looked up on PATH,
            // the configured path is blank, or the path is set but invalid.
            if (ex instanceof ShellExecutableNotFoundException) {
                title = "Shell Configuration";
                if (usingShellOnPath) {
                    message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                        "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                        "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                        "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                        "that is found on the 'PATH' environment variable, but no executable can currently be found.\n\nPlease select 'Configure' below if " +
                        "you wish to update the shell settings.";
                }
                else {
                    // A null or whitespace-only configured path counts as not set.
                    String megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                    if (megaShellExecutablePath.isEmpty()) {
                        message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                            "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                            "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                            "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                            "at a specified file path, but the file path is currently not set.\n\nPlease select 'Configure' below if " +
                            "you wish to update the shell settings.";
                    }
                    else {
                        message = "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? " +
                            "A little configuration is required before we get going.\n\nIntelliShell requires access to a 'mongo' shell executable " +
                            "in order to operate. It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found " +
                            "in the 'bin' directory of your local MongoDB installation.\n\nThe current settings state to use the 'mongo' shell executable " +
                            "at a specified file path, but it is currently set to an invalid location.\n\nPlease select 'Configure' below if " +
                            "you wish to update the shell settings.";
                    }
                }
            }
            else {
                title = "Unable to open shell";
                if (ex instanceof SshException) {
                    message = "Unable to open SSH session.\n\n" + ex.getMessage() + "\n\n" +
                        "Please select review your connection settings.";
                }
                else {
                    // Shows the executable that would be used: the one found on PATH or the
                    // configured path. It is blank when neither yields one.
                    String megaShellExecutablePath = Strings.nullToEmpty(usingShellOnPath ? PathScanner.findShell() :
                        AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                    message = "The 'mongo' shell executable, which is currently configured as '" + megaShellExecutablePath + "', " +
                        "cannot be run due to the following reason:\n\n" + ex.getMessage() + "\n\n" +
                        "Please select 'Configure' below if you wish to update the shell settings.";
                }
            }
            // Result 0 is the first button, "Configure". Cancel or closing the dialog leaves the
            // settings untouched.
            int result = MessageDialogs.openDialog(getShell(), title, message, MessageDialog.QUESTION, "Configure",
                "Cancel", true);
            if (result == 0) {
                // Only a REGISTERED license opens the settings in commercial mode; every other
                // license type gets the non-commercial mode.
                PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
                if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
                    propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
                }
                PropertiesDialog dlg;
                dlg = new PropertiesDialog(getShell(), PropertiesDialog.T3Tools.DM, propertiesMode, PropertiesDialog.Category.MEGA_SHELL);
                int res = dlg.open();
                // The timezone is reset and collection tabs are refreshed only when the dialog was
                // confirmed and its date settings changed.
                if (res == Window.OK && dlg.isDateChanged()) {
                    controller.resetTimezone();
                    refreshAllCollectionTabs();
                }
            }
        }
    }

    /**
     * The composite is built before any tab item exists, so an exception from its constructor
     * creates no tab item. The connection's info must be non-null for the tab title.
     */
    public void createIntelliShellTab(final Connection connection, final String db) throws Exception {
        final IntelliShellComposite intelliShellComposite = new IntelliShellComposite(tabFolder, SWT.NONE, connection, db, this);
        final Shell shell = getShell();
        final CTabItem tabItem = doCreateIntelliShellTab(intelliShellComposite, tabFolder, shell);
        tabItem.setShowClose(true);
        tabItem.setText("IntelliShell: " + connection.getConnectionInfo().getName());
        // Disposing a CTabItem does not dispose its control, so the listener does it. It also
        // re-enables the toolbar for whichever tab remains, and reports when the last tab has
        // gone.
        tabItem.addDisposeListener(e -> {
            enableToolbarForTab();
            if (tabItem.getControl() != null) {
                tabItem.getControl().dispose();
            }
            if (tabFolder.getItems().length == 0) {
                allTabsClosed();
            }
        });
        // The control is attached after the dispose listener is registered. Selection comes last
        // so the tab opens showing its content.
        tabItem.setControl(intelliShellComposite);
        tabFolder.setSelection(tabItem);
    }

    /**
     * Appends the new tab at the end of the folder.
     */
    public CTabItem doCreateIntelliShellTab(IntelliShellComposite intelliShellComposite, CTabFolder tabFolder, Shell shell) {
        return doCreateIntelliShellTab(-1, intelliShellComposite, tabFolder, shell);
    }

    // A negative index appends the tab; the hook asks to save the shell content before the tab goes away.
    public CTabItem doCreateIntelliShellTab(int index, IntelliShellComposite intelliShellComposite, CTabFolder tabFolder, Shell shell) {
        return index < 0 ? SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE,
            ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
                // The prompt fires only while the tab still holds this composite. A tab whose
                // control has been swapped out is closed without asking to save.
                if (theTabItem.getControl() == intelliShellComposite) {
                    intelliShellComposite.promptToSave(shell);
                }
                return null;
            })) : SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, index,
            ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
                if (theTabItem.getControl() == intelliShellComposite) {
                    intelliShellComposite.promptToSave(shell);
                }
                return null;
            }));
    }

    public void createAggregationTab(final String database, final String collection, final Connection connection) {
        AggregationComposite aggregationComposite = new AggregationComposite(tabFolder, SWT.NONE, connection, database, collection, this);
        final CTabItem tabItem = doCreateAggregationTab(aggregationComposite, tabFolder, getShell());
        tabItem.setShowClose(true);
        tabItem.setText("Aggregation: " + collection);
        tabItem.addDisposeListener(e -> {
            enableToolbarForTab();
            if (tabItem.getControl() != null) {
                tabItem.getControl().dispose();
            }
            if (tabFolder.getItems().length == 0) {
                allTabsClosed();
            }
        });
        // The composite receives its tab item before it becomes that item's control.
        aggregationComposite.setTopLevelTabItem(tabItem);
        tabItem.setControl(aggregationComposite);
        tabFolder.setSelection(tabItem);
    }


    /**
     * Appends the new tab at the end of the folder.
     */
    public CTabItem doCreateAggregationTab(final AggregationComposite aggregationComposite, final CTabFolder tabFolder, final Shell shell) {
        return doCreateAggregationTab(-1, aggregationComposite, tabFolder, shell);
    }

    // A negative index appends the tab; the hook asks to save the aggregation before the tab goes away.
    public CTabItem doCreateAggregationTab(final int index, final AggregationComposite aggregationComposite, final CTabFolder tabFolder, final Shell shell) {
        return index < 0 ? SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
            if (theTabItem.getControl() == aggregationComposite) {
                aggregationComposite.promptToSave(shell);
            }
            return null;
        })) : SwtUtils.createCTabItemWithPreDisposeHooks(tabFolder, SWT.NONE, index, ImmutableList.of((Function<CTabItem, Void>) theTabItem -> {
            if (theTabItem.getControl() == aggregationComposite) {
                aggregationComposite.promptToSave(shell);
            }
            return null;
        }));
    }

    /**
     * Nothing happens when the node has no item in the tree.
     */
    public void showAndSelectConnection(ConnectionNode connectionNode) {
        Tree tree = this.openConnectionsTree.getConnTreeViewer().getTree();
        TreeItem connectionTreeItem = TreeScanner.find(tree.getItems(), connectionNode);
        if (connectionTreeItem != null) {
            connectionTreeItem.setExpanded(true);
            tree.showItem(connectionTreeItem);
            tree.setSelection(connectionTreeItem);
            this.openConnectionsTree.getConnTreeViewer().refresh();
            this.openConnectionsTree.activateMenus();
        }
    }

    /**
     * Closes tabs of the five listed control types whose connection id equals this connection's.
     * Controls of any other type keep a null id and stay open. The connection and its info must be
     * non-null; a null id closes nothing.
     */
    public void closeTabs(Connection connection) {
        if (shell.isDisposed()) {
            return;
        }
        UUID connId = connection.getConnectionInfo().getId();
        if (connId == null) {
            return;
        }
        try {
            for (CTabItem tabItem : this.tabFolder.getItems()) {
                Control control = tabItem.getControl();
                UUID tabConnId = null;
                if (control instanceof DocsViewContainer) {
                    DocsViewContainer tab = (DocsViewContainer) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof IndexTab) {
                    IndexTab tab = (IndexTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof UserTab) {
                    UserTab tab = (UserTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof RolesTab) {
                    RolesTab tab = (RolesTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                else if (control instanceof GridFsViewTab) {
                    GridFsViewTab tab = (GridFsViewTab) control;
                    if (tab.getConnection() != null) {
                        tabConnId = tab.getConnection().getConnectionInfo().getId();
                    }
                }
                // connId is known to be non-null, so a tab whose connection id stayed null never
                // matches.
                if (connId.equals(tabConnId)) {
                    tabItem.dispose();
                }
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
