package t3.dataman.gui;

import com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.export.CopyCollectionDialog;
import t3.utils.export.CopyMode;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.json.JsonParseException;

public class AppWindow implements NotificationHost
{
    private final Shell shell;
    public DatabaseController controller;
    public BackgroundOperationController backgroundOperationController;
    private NotificationBar notificationBar;
    private CTabFolder tabFolder;
    private CTabItem welcomeTabItem;
    private OpenConnectionsTree openConnectionsTree = null;

    private enum TooltipStyles
    {
        Collection, GridFS, Index
    }

    private static class CopyCollectionInfo
    {
        CollectionNode sourceCollection;
        CopyMode copyMode;
        DocumentInsertionMode documentInsertionMode;
        String targetName;

        CopyCollectionInfo(CollectionNode sourceCollection, CopyMode copyMode,
            DocumentInsertionMode documentInsertionMode,
            String targetName)
        {
            this.sourceCollection = sourceCollection;
            this.copyMode = copyMode;
            this.documentInsertionMode = documentInsertionMode;
            this.targetName = targetName;
        }
    }

    /**
     * Returns true once the refresh of target collection names has been requested, not when the
     * copy is done. It returns false only when no target database is given.
     */
    boolean copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB)
    {
        if (targetDatabase == null) {
            return false;
        }
        // Copies the list because the copy runs later, after the callback fires, and the caller
        // may change its list before then.
        List<CollectionNode> sourceCollectionList = new ArrayList<>(sourceCollections);

        targetDatabase.getParent().getConnection().refreshCollectionNames(targetDatabase.getName(), errMsg -> {
            // The callback can arrive after the window has closed, so it does nothing once the
            // shell is disposed.
            if (getShell().isDisposed()) {
                return null;
            }
            if (!Strings.isNullOrEmpty(errMsg)) {
                // Dialogs and the copy itself must run on the UI thread, so both are posted with
                // asyncExec and not run inside the callback.
                getShell().getDisplay().asyncExec(
                    () -> MessageDialog.openError(getShell(), "Copy Collections", "Failed to read target collection names:\n\n" + errMsg));
                return null;
            }
            getShell().getDisplay().asyncExec(() -> {
                _copyCollections(sourceCollectionList, targetDatabase, isCopyDB);
            });
            return null;
        });
        return true;
    }

    /**
     * Runs on the UI thread and may open one dialog for each name clash. All choices are gathered
     * first and the copies start only after that, so cancelling any dialog leaves nothing started.
     */
    private void _copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB)
    {
        List<CopyCollectionInfo> copyOps = new ArrayList<>();
        Connection targetConnection = targetDatabase.getParent().getConnection();
        // The clash check uses this list, fetched just after the refresh, and it is not updated
        // while the dialogs are open.
        List<String> targetCollections = targetConnection.getCollectionNames(targetDatabase.getName(), false);

        // if target collections already exist, then ask which ones should be overwritten
        boolean applyToAll = false;
        // These hold the choice made with "apply to all". Once set, later clashing collections
        // skip the dialog and reuse it.
        DocumentInsertionMode applyToAllDuplIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;
        CopyMode applyToAllCopyMode = CopyMode.APPEND;
        for (int i = 0; i < sourceCollections.size(); i++) {
            CollectionNode sourceCollection = sourceCollections.get(i);
            // special case: by default, if the target collection does not exist then perform a basic copy operation;
            // if the target collection exists then ask the user what they want to do
            CopyMode copyMode = CopyMode.APPEND;
            DocumentInsertionMode documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
            String targetName = sourceCollection.getName();
            // A collection with no same-named target is copied under its own name with APPEND and
            // INSERT_WITH_NEW_ID, without asking.
            if (targetCollections.contains(sourceCollection.getName())) {
                if (!applyToAll) {
                    DatabaseNode sourceDatabase = sourceCollection.getParent();
                    Connection sourceConnection = sourceDatabase.getParent().getConnection();
                    String targetCollectionName = "";
                    // Looks for the first free name to propose: n=0 gives "Copy_of_users", then
                    // "Copy(1)_of_users", "Copy(2)_of_users", and so on. A name is skipped if it
                    // exists in the target or if an earlier operation in this batch already uses
                    // it as its target.
                    for (int n = 0; n < Integer.MAX_VALUE; n++) {
                        if (n == 0) {
                            targetCollectionName = "Copy_of_" + sourceCollection.getName();
                        } else {
                            targetCollectionName = String.format("Copy(%d)_of_%s", n, sourceCollection.getName());
                        }
                        boolean targetCollExists = targetCollections.contains(targetCollectionName);
                        boolean nameAlreadyChosen = false;
                        for (CopyCollectionInfo copyOp : copyOps) {
                            if (targetCollectionName.equals(copyOp.targetName)) {
                                nameAlreadyChosen = true;
                                break;
                            }
                        }
                        if (!targetCollExists && !nameAlreadyChosen) {
                            break;
                        }
                    }
                    // The last argument is true only while more collections follow this one.
                    CopyCollectionDialog dlg = new CopyCollectionDialog(getShell(), targetCollectionName, i < sourceCollections.size()-1);
                    dlg.setDatabaseInfo(sourceConnection, sourceDatabase.getName(), sourceCollection.getName(), targetConnection, targetDatabase.getName());
                    int res = dlg.open();
                    // Any result other than 0 ends the whole batch, including collections already
                    // decided in earlier rounds.
                    if (res != 0) {
                        return;
                    }
                    copyMode = dlg.getCopyMode();
                    documentInsertionMode = dlg.getIdPolicy();
                    // Creating a new target turns into a plain append with new ids under the name
                    // from the dialog. This choice is never stored for "apply to all", so later
                    // clashes still ask.
                    if (copyMode == CopyMode.CREATE_NEW_TARGET) {
                        targetName = dlg.getTargetName();
                        copyMode = CopyMode.APPEND;
                        documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
                    } else {
                        if (dlg.isApplyToAll()) {
                            applyToAll = true;
                            applyToAllCopyMode = copyMode;
                            applyToAllDuplIdPolicy = documentInsertionMode;
                        }
                    }
                } else {
                    copyMode = applyToAllCopyMode;
                    documentInsertionMode = applyToAllDuplIdPolicy;
                }
            }
            // Every source collection gets one entry, so copyOps is empty only when no collections
            // were passed in.
            copyOps.add(new CopyCollectionInfo(sourceCollection, copyMode, documentInsertionMode, targetName));
        }

        // nothing to copy
        if (copyOps.size() == 0) {
            return;
        }

        // All entries read from the first collection's database and connection, so every source
        // collection is expected to share one database.
        DatabaseNode sourceDatabase = copyOps.get(0).sourceCollection.getParent();
        Connection sourceConnection = sourceDatabase.getParent().getConnection();

        // create one parent background operation for all copy operations
        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(
            null,
            null, null, null, false, isCopyDB ? "Copy Database - " : "Copy Collections - ",
            4096,
            new String[] {
                String.format("Source DB: %s @ %s", sourceDatabase.getName(), sourceConnection.getConnectionInfo().getName()),
                String.format("Target DB: %s @ %s", targetDatabase.getName(), targetConnection.getConnectionInfo().getName()) });
        // A one-element holder lets the lambdas change the count; it holds {done, total}. With 3
        // collections it starts at 0/3, and after the third callback 3 >= 3 ends the parent
        // operation.
        int[] overallProgress = new int[] { 0, copyOps.size() };
        parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        // create copy collection operations
        for (CopyCollectionInfo copyOp : copyOps) {
            // The same callback is passed for both completion slots, so each child counts exactly
            // once toward the parent's progress. The target tree is refreshed after each child so
            // new collections show up.
            Function<String, Void> finishedCallback = String -> {
                overallProgress[0]++;
                if (overallProgress[0] >= overallProgress[1]) {
                    parentOp.operationDone();
                } else {
                    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
                }
                controller.refreshConnection(targetConnection, targetDatabase);
                return null;
            };
            // Each child is created under parentOp, so the task monitor groups all copies under
            // one entry.
            BackgroundOperation op = backgroundOperationController.createBackgroundOperation(
                parentOp,
                null, finishedCallback, finishedCallback, false,
                copyOp.sourceCollection.getName() + " \u2192 " + copyOp.targetName,
                8192, new String[0]);
            try {
                controller.getDocsViewController().exportDocumentsToCollection(sourceConnection, sourceDatabase.getName(), copyOp.sourceCollection.getName(),
                    op, "", "", "", 0, 0,
                    targetConnection, targetDatabase.getName(), copyOp.targetName, false, copyOp.documentInsertionMode, controller.getConnectionManager(),
                    true);
            } catch (JsonParseException ex) {
                // ignore
            }
        }

        // display background task monitor and select the operation we just created
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * Acts only on the first selected tree item. A selected collection stands for its parent
     * database, and any other node kind is ignored.
     */
    void addCollection()
    {
        // openConnectionsTree must be set before this is called.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode selDatabase = (DatabaseNode) selData;
            controller.addCollection(selDatabase);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode databaseNode = ((CollectionNode) selData).getParent();
            controller.addCollection(databaseNode);
        } else {
            return;
        }
    }

    /**
     * Resolves the selection in the same way as addCollection: a database, or the parent database
     * of a collection.
     */
    void addGridFSBucket()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode selDatabase = (DatabaseNode) selData;
            controller.addGridFSBucket(selDatabase);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode databaseNode = ((CollectionNode) selData).getParent();
            controller.addGridFSBucket(databaseNode);
        } else {
            return;
        }
    }

    /**
     * A connection, database or collection selection leads to its connection node. A collection
     * without a parent database is ignored.
     */
    void addDatabase()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof ConnectionNode) {
            ConnectionNode connectionNode = (ConnectionNode) selData;
            controller.addDatabase(connectionNode);
        } else if (selData instanceof DatabaseNode) {
            ConnectionNode connectionNode = ((DatabaseNode) selData).getParent();
            controller.addDatabase(connectionNode);
        } else if (selData instanceof CollectionNode) {
            DatabaseNode dbNode = ((CollectionNode) selData).getParent();
            if (dbNode != null) {
                ConnectionNode connectionNode = dbNode.getParent();
                controller.addDatabase(connectionNode);
            }
        } else {
            return;
        }
    }

    /**
     * If the selection holds the _id index, nothing is dropped, not even the other selected
     * indexes.
     */
    void dropSelectedIndices()
    {
        // get all selected Index Nodes
        List<IndexNode> indexNodes = openConnectionsTree.getActionableIndexes().first;
        if (indexNodes.size() == 0) {
            return;
        }

        // cannot drop _id index
        if (OpenConnectionsTree.containsIdIndex(indexNodes)) {
            return;
        }

        controller.dropIndices(indexNodes);
    }

    /**
     * Returns null when the folder is disposed, nothing is selected, or the selected tab holds
     * another kind of control. The getters below follow the same rule for their own tab types.
     */
    private CollectionTab getSelectedCollectionTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof CollectionTab)) {
            return null;
        }
        return (CollectionTab)ctrl;
    }

    private GridFsViewTab getSelectedGridFSViewTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof GridFsViewTab)) {
            return null;
        }
        return (GridFsViewTab)ctrl;
    }

    private TaskMonitorTab getSelectedTaskMonitorTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof TaskMonitorTab)) {
            return null;
        }
        return (TaskMonitorTab)ctrl;
    }

    private StatsTab getSelectedStatsTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof StatsTab)) {
            return null;
        }
        return (StatsTab)ctrl;
    }

    private AggregationComposite getSelectedAggregationTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof AggregationComposite)) {
            return null;
        }
        return (AggregationComposite)ctrl;
    }

    private IntelliShellComposite getSelectedIntelliShellTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof IntelliShellComposite)) {
            return null;
        }
        return (IntelliShellComposite)ctrl;
    }
    
    private IndexTab getSelectedIndexTab()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof IndexTab)) {
            return null;
        }
        return (IndexTab)ctrl;
    }

    private UserTab getSelectedUserTab() {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof UserTab)) {
            return null;
        }
        return (UserTab)ctrl;
    }

    private RolesTab getSelectedRolesTab() {
        if (tabFolder.isDisposed()) {
            return null;
        }
        CTabItem tabItem = tabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        Control ctrl = tabItem.getControl();
        if (!(ctrl instanceof RolesTab)) {
            return null;
        }
        return (RolesTab)ctrl;
    }

    private CTabItem getSelectedTabItem()
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        return tabFolder.getSelection();
    }

    /**
     * Matches by identity on the tab's control. Returns null if no tab holds it or the folder is
     * disposed.
     */
    public CTabItem getTabItem(Control control)
    {
        if (tabFolder.isDisposed()) {
            return null;
        }
        for (CTabItem tabItem : tabFolder.getItems()) {
            if (tabItem.getControl() == control) {
                return tabItem;
            }
        }
        return null;
    }

    public OpenConnectionsTree getOpenConnectionsTree()
    {
        return openConnectionsTree;
    }

    /**
     * The welcome tab keeps its own reference, so it is updated here too.
     */
    public void setController(DatabaseController controller)
    {
        this.controller = controller;
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            // The welcome tab item is assumed to always hold a WelcomeTab.
            WelcomeTab tab = (WelcomeTab) welcomeTabItem.getControl();
            tab.setController(controller);
        }
    }

    public void setConnectionTreeContent(List<?> connections)
    {
        openConnectionsTree.getConnTreeViewer().setInput(connections);
    }

    public void updateConnectionTree()
    {
        openConnectionsTree.getConnTreeViewer().refresh(true);
        openConnectionsTree.getConnTree().setFocus();
        openConnectionsTree.activateMenus();
    }

    public CollectionTab createCollectionTab(String database, String collection, Connection connection)
    {
        // The tab's control is created with the folder as its parent, not the item.
        final CTabItem tabItem = new CTabItem(tabFolder, 0);
        updateTooltip(tabItem, TooltipStyles.Collection, database, collection);
        tabItem.setShowClose(true);
        tabItem.setText(collection);
        // Closing the item does not dispose its control because the control belongs to the folder.
        // This listener disposes it, resets the toolbar, and reports when the last tab has closed.
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        // setControl must follow creation of the control; selecting the item afterwards brings the
        // new tab to the front.
        CollectionTab collTab = new CollectionTab(tabFolder, this, connection);
        tabItem.setControl(collTab);
        tabFolder.setSelection(tabItem);

        return collTab;
    }

    public void refreshWelcomePage()
    {
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab)welcomeTabItem.getControl();
            tab.refreshWelcomePage();
        }
    }

    public NotificationBar getNotificationBar()
    {
        return notificationBar;
    }

    /**
     * Example: Collection style with "shop" and "users" gives "COLLECTION VIEW\nDatabase:
     * shop\nCollection: users". GridFS style labels the detail "Bucket".
     */
    private void updateTooltip(CTabItem tabItem, TooltipStyles style, String database, String details) {
        String header = "";
        String detailsHeader = "Collection";
        switch (style) {
            case Collection: header = "COLLECTION VIEW\n"; break;
            case GridFS: header = "GRIDFS VIEW\n"; detailsHeader = "Bucket"; break;
            case Index: header = "INDEX\n"; break;
            default: break;
        }
        tabItem.setToolTipText(String.format("%sDatabase: %s\n%s: %s", header, database, detailsHeader, details));
    }

    /**
     * Stats tabs get no tooltip but are closed the same way as the other tabs.
     */
    private CTabItem createStatsTab(String title, StatsTab statsTab)
    {
        final CTabItem tabItem = new CTabItem(tabFolder, 0);
        tabItem.setShowClose(true);
        tabItem.setText(title);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        tabItem.setControl(statsTab);
        tabFolder.setSelection(tabItem);
        enableToolbarStatsView();

        return tabItem;
    }

    GridFsViewTab createGridFSTab(String database, String bucket, Connection connection) {
        final CTabItem tabItem = new CTabItem(tabFolder, 0);
        tabItem.setShowClose(true);
        tabItem.setText(bucket);
        updateTooltip(tabItem, TooltipStyles.GridFS, database, bucket);
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }
                if (tabFolder.getItems().length == 0) {
                    AppWindow.this.allTabsClosed();
                }
            }
        });

        GridFsViewTab gridFsTab = new GridFsViewTab(tabFolder, this, controller, connection);
        tabItem.setControl(gridFsTab);
        tabFolder.setSelection(tabItem);

        return gridFsTab;
    }

    /**
     * Refreshes every open tab that shows this collection. A tab matches on equal connection info
     * plus database and collection name, so several tabs can match.
     */
    public void collectionCleared(CollectionNode collectionNode)
    {
        Connection connection = collectionNode.getConnection();
        DatabaseNode databaseNode = collectionNode.getParent();
        for (CTabItem tabItem : tabFolder.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) {
                continue;
            }
            CollectionTab tab = (CollectionTab) control;
            // Tabs without a connection cannot match and are skipped.
            if (tab.getConnection() == null) {
                continue;
            }
            if (!connection.getConnectionInfo().equals(tab.getConnection().getConnectionInfo())) {
                continue;
            }
            if (!databaseNode.getName().equals(tab.getDatabase()) ||
                !collectionNode.getName().equals(tab.getCollection())) {
                continue;
            }
            tab.refresh();
        }
    }

    /**
     * For each dropped collection, its open tabs are closed first, then the node is removed from
     * the model and the tree is redrawn.
     */
    public void collectionsDropped(List<CollectionNode> collectionNodes)
    {
        if (shell.isDisposed()) {
            return;
        }

        for (CollectionNode collectionNode : collectionNodes) {
            DatabaseNode databaseNode = collectionNode.getParent();
            if (databaseNode == null) {
                break;
            }
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                break;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                break;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (CTabItem tabItem : tabFolder.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) {
                    continue;
                }
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) {
                    continue;
                }
                if (!info.equals(tab.getConnection().getConnectionInfo())) {
                    continue;
                }
                if (!databaseNode.getName().equals(tab.getDatabase()) ||
                    !collectionNode.getName().equals(tab.getCollection())) {
                    continue;
                }
                // Disposing the item runs its dispose listener, which disposes the CollectionTab
                // and may report that all tabs are closed.
                tabItem.dispose();
            }

            databaseNode.removeCollection(collectionNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            // refresh rebuilds the database's children. update redraws the database node's own
            // label.
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }
    }

    public void indicesDropped(List<IndexNode> indexNodes)
    {
        if (shell.isDisposed()) {
            return;
        }

        for (IndexNode indexNode : indexNodes) {
            // Indexes without a parent collection are skipped; the rest are removed and their
            // collection nodes are redrawn.
            CollectionNode collectionNodeNode = indexNode.getParent();
            if (collectionNodeNode == null) {
                continue;
            }

            collectionNodeNode.removeIndex(indexNode);
            openConnectionsTree.getConnTreeViewer().refresh(collectionNodeNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNodeNode, null);
        }
    }
}
