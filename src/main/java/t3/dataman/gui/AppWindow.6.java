package t3.dataman.gui;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.statsview.AllCollectionStatsTab;
import t3.dataman.gui.statsview.CollectionStatsTab;
import t3.dataman.gui.statsview.DatabaseStatsTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.dataman.gui.welcometab.WelcomeTabFactory;
import t3.utils.MongoChef;
import t3.utils.Tuple;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Main window. It holds the tab folder, the menu and toolbar items whose enabled state follows the
 * active tab, and opens tabs for whatever is selected in the connection tree.
 */
public class AppWindow implements NotificationHost {
    //----- Members -----
    private final Shell shell;

    public DatabaseController controller;

    protected AccMenuItem mnCollectionAddDoc;
    protected AccMenuItem mnRefreshView;
    protected AccMenuItem mnCloseTab;
    protected AccMenuItem mnNextTab;
    protected AccMenuItem mnPrevTab;

    //----- Toolbar buttons -----
    private ToolItem tbitImport;
    private ToolItem tbitExport;

    private CTabFolder tabFolder;
    private CTabItem welcomeTabItem;

    private OpenConnectionsTree openConnectionsTree = null;

    /**
     * True only after enableToolbarCollectionView; every other toolbar method and
     * disableToolbarConnectionTree set it to false.
     */
    boolean isImExportFromTab = true;

    //----- Inner types -----
    private enum TooltipStyles {
        Collection,
        GridFS,
        Index
    }

    private void showAboutDlg() {
        // Stays empty if the manifest cannot be read, and the dialog still opens.
        String appVersion = "";

        try {
            Metadata metadata = JarReader.getManifestMetadata(this.getClass());
            appVersion = metadata.getLongVersionNumber();
        } catch (IOException e) {
            Logger.error("Failed to read the metadata.");
        }

        AboutDialog dlg = new AboutDialog(shell, MongoChef.getAppName(), appVersion);
        dlg.open();
    }

    private void showWelcomeTab() {
        welcomeTabItem = new CTabItem(tabFolder, SWT.NONE);
        welcomeTabItem.setShowClose(false);
        welcomeTabItem.setText("Welcome");

        // Disposing a CTabItem does not dispose its control in SWT. Without this listener the
        // welcome content would stay in the folder.
        welcomeTabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (welcomeTabItem.getControl() != null) {
                    welcomeTabItem.getControl().dispose();
                }
            }
        });

        // The welcome content gets the controller before it becomes the tab's control and takes
        // focus.
        WelcomeTab welcomeTab = WelcomeTabFactory.createWelcomeTab(tabFolder);

        welcomeTab.setController(controller);

        welcomeTabItem.setControl(welcomeTab);

        tabFolder.setSelection(welcomeTabItem);

        welcomeTab.setFocus();
    }

    public void closeWelcomeTab() {
        // Clearing the field makes repeated calls no-ops. Every open* method calls this.
        if (welcomeTabItem != null) {
            welcomeTabItem.dispose();
            welcomeTabItem = null;
        }
    }

    /**
     * Toolbar state for a collection tab. Only this view enables adding documents and sets
     * isImExportFromTab to true.
     */
    public void enableToolbarCollectionView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, true);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        // setEnabled is only called on items that are still alive, for example while the window is
        // closing.
        if (!mnCollectionAddDoc.isDisposed()) {
            mnCollectionAddDoc.setEnabled(true);
        }

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(true);

        isImExportFromTab = true;
    }

    /**
     * Aggregation tab: script file items are on and refresh is off.
     */
    public void enableToolbarAggregationView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(true);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * IntelliShell tab. Its settings match the aggregation view.
     */
    public void enableToolbarIntelliShellView() {
        enableFileMenu(false);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(true);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * GridFS tab: only the GridFS menu, IntelliShell and refresh are enabled among the
     * view-specific items.
     */
    public void enableToolbarGridFSView() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(true);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Stats tab: refresh is enabled and the document views are off.
     */
    public void enableToolbarStatsView() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * Task monitor: like the stats view, but the document views are enabled.
     */
    public void enableToolbarTaskMonitor() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(true);

        isImExportFromTab = false;
    }

    /**
     * Index tab: the index menu is on, while IntelliShell and refresh are off.
     */
    public void enableToolbarIndexTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(true);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(false);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }

    /**
     * User and role tabs: refresh and IntelliShell are enabled.
     */
    public void enableToolbarUserRoleTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);

        if (!mnRefreshView.isDisposed()) {
            mnRefreshView.setEnabled(true);
        }

        if (!mnNextTab.isDisposed()) {
            mnNextTab.setEnabled(true);
        }

        if (!mnPrevTab.isDisposed()) {
            mnPrevTab.setEnabled(true);
        }

        if (!mnCloseTab.isDisposed()) {
            mnCloseTab.setEnabled(true);
        }

        enableDocsViews(false);

        isImExportFromTab = false;
    }


    /**
     * Disables both import and export buttons and clears the tab-scoped import/export flag.
     */
    public void disableToolbarConnectionTree() {
        if (!tbitImport.isDisposed()) {
            tbitImport.setEnabled(false);
        }

        if (!tbitExport.isDisposed()) {
            tbitExport.setEnabled(false);
        }

        isImExportFromTab = false;
    }

    public void openAggregationScreen(Connection connection,
                                      String database, String collection) {
        // The toolbar is set first, then the welcome tab is closed, then the new tab is created.
        enableToolbarAggregationView();
        closeWelcomeTab();
        createAggregationTab(database, collection, connection);
    }

    /**
     * Searches the open collection tabs for the one that shows the queried collection.
     */
    Tuple<CTabItem, CollectionTab> switchToCollectionTab(Connection connection,
                                                         String database, String collection) {
        // A disposed shell yields an empty tuple, which callers read as "no matching tab".
        if (shell.isDisposed()) {
            return new Tuple<CTabItem, CollectionTab>(null, null);
        }

        UUID connId = connection.getConnectionInfo().getId();
        if (connId == null) {
            return null;
        }

        for (CTabItem tabItem : tabFolder.getItems()) {
            final Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;

                // A tab without a connection keeps a null id, and since connId is not null here,
                // that tab never matches.
                UUID tabConnId = null;
                if (tab.getConnection() != null) {
                    tabConnId = tab.getConnection().getConnectionInfo().getId();
                }

                // Objects.equals also treats a null database or collection as equal to null.
                if (Objects.equals(tabConnId, connId) &&
                        Objects.equals(database, tab.getDatabase()) &&
                        Objects.equals(collection, tab.getCollection())) {
                    return new Tuple<CTabItem, CollectionTab>(tabItem, tab);
                }
            }
        }

        return new Tuple<CTabItem, CollectionTab>(null, null);
    }

    CollectionTab openCollection(Connection connection,
                                 String database, String collection) {
        // The toolbar is switched before the lookup, so reselecting an existing tab also sets the
        // collection toolbar.
        enableToolbarCollectionView();
        closeWelcomeTab();

        // Starts as an empty tuple, so when multiple collection tabs are allowed no lookup happens
        // and a new tab is always created.
        Tuple<CTabItem, CollectionTab> existingTab = new Tuple<CTabItem, CollectionTab>(null, null);
        if (!AppProperties.INSTANCE.isAllowMultipleCollectionTabs()) {
            existingTab = switchToCollectionTab(connection, database, collection);
        }
        if (existingTab.first != null) {
            tabFolder.setSelection(existingTab.first);

            return existingTab.second;
        }

        CollectionTab tab = createCollectionTab(database, collection, connection);
        tab.setDatabase(database);
        tab.setCollection(collection);
        // Loads the first batch of documents, sized by the configured initial document count.
        tab.queryNext(0, AppProperties.INSTANCE.getInitNumDocsInDocsView());

        return tab;
    }

    CollectionTab openReference(Connection connection, Object id,
                                String database, String collection) {
        enableToolbarCollectionView();
        closeWelcomeTab();

        // Always creates a new tab, whatever the multiple-tabs setting says.
        CollectionTab tab = createCollectionTab(database, collection, connection);
        // Filters on _id only. For example, an id that serializes as 42 gives the base query {_id:
        // 42}.
        String query = "{_id: " + controller.createDBValueConverter().
                getJsonSerializer().serialize(id).text + "}";
        tab.setQueryBase(query);
        tab.setDatabase(database);
        tab.setCollection(collection);
        // Only one document is requested because _id is unique within a collection.
        tab.queryNext(0, 1);

        return tab;
    }

    IndexTab openIndexTab() {
        // With nothing selected no tab opens. Only the first selected item is used.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        CollectionNode collectionNode;
        String originalIndexName;
        boolean isAddNew;

        // A collection node opens the tab in add mode with an empty index name. An index node
        // edits that existing index.
        if (selData instanceof CollectionNode) {
            collectionNode = (CollectionNode) selData;

            originalIndexName = "";
            isAddNew = true;
        } else if (selData instanceof IndexNode) {
            IndexNode indexNode = (IndexNode) selData;
            collectionNode = indexNode.getParent();
            originalIndexName = indexNode.getName();
            isAddNew = false;
        } else {
            // Any other node kind opens nothing.
            return null;
        }

        // Placeholder collection nodes get no tab.
        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getParent().getName();
        String collectionName = collectionNode.getName();

        closeWelcomeTab();

        // The tree nests connection, then database, then collection, so the grandparent holds the
        // connection.
        Connection connection = collectionNode.getParent().getParent().getConnection();

        final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        if (isAddNew) {
            tabItem.setText("Add Index");
        } else {
            tabItem.setText(originalIndexName);
        }

        updateTooltip(tabItem, TooltipStyles.Index, databaseName, collectionName);
        // On close, the toolbar is updated for the remaining tab and the tab's control is
        // disposed. allTabsClosed runs only when the folder holds no items.
        tabItem.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                enableToolbarForTab();
                if (tabItem.getControl() != null) {
                    tabItem.getControl().dispose();
                }

                if (tabFolder.getItems().length == 0) {
                    allTabsClosed();
                }
            }
        });

        final IndexTab indexTab = new IndexTab(tabFolder, this, isAddNew);
        indexTab.setDatabaseInfo(connection, databaseName, collectionName,
                isAddNew ? "" : originalIndexName);

        // The existing index definition reaches the tab through the callback. In add mode nothing
        // is fetched.
        if (!isAddNew) {
            controller.getIndexInfo(connection, collectionNode.getParent().getName(),
                    collectionNode.getName(), originalIndexName,
                    new Function<IndexInfo, Void>() {
                        @Override
                        public Void apply(IndexInfo indexInfo) {
                            indexTab.setIndexInfo(indexInfo);
                            return null;
                        }
                    });
        }

        // Scans sample documents, as many as the initial document count, and hands the results to
        // the index tab.
        SchemaScanner schemaScanner = controller.getSchemaScanner();
        schemaScanner.readAndScanDocuments(connection,
                collectionNode.getParent().getName(),
                collectionNode.getName(),
                AppProperties.INSTANCE.getInitNumDocsInDocsView(),
                indexTab);

        tabItem.setControl(indexTab);

        tabFolder.setSelection(tabItem);

        enableToolbarIndexTab();

        return indexTab;
    }


    UserTab openUsersTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) selData;

            closeWelcomeTab();

            Connection connection = databaseNode.getParent().getConnection();
            // Servers older than 2.4 get a message and no tab.
            if (!connection.isVersionOrLater(2, 4, 0)) {
                MessageDialog.openInformation(getShell(), "User Management",
                        "We are very sorry!\n\n" + MongoChef.getAppName() +
                                " currently supports user management for MongoDB 2.4 and later.");
                return null;
            }

            final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Users: " + databaseNode.getName());
            tabItem.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    enableToolbarForTab();
                    if (tabItem.getControl() != null) {
                        tabItem.getControl().dispose();
                    }

                    if (tabFolder.getItems().length == 0) {
                        allTabsClosed();
                    }
                }
            });

            UserManagementController userController;
            // Servers at 2.6 or later use the 2.6 controller, and 2.4 up to 2.6 use the 2.4 one.
            if (connection.isVersionOrLater(2, 6, 0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            UserTab userTab = new UserTab(tabFolder, this, userController);
            tabItem.setControl(userTab);

            tabFolder.setSelection(tabItem);

            // The database must be set before refresh so the refresh targets it.
            userTab.setDatabaseInfo(connection, databaseNode.getName());
            userTab.refresh();

            enableToolbarUserRoleTab();

            return userTab;
        }

        return null;
    }

    RolesTab openRolesTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) selData;

            closeWelcomeTab();

            Connection connection = databaseNode.getParent().getConnection();
            // Servers older than 2.4 get a message and no tab.
            if (!connection.isVersionOrLater(2, 4, 0)) {
                MessageDialog.openInformation(getShell(), "Roles Management",
                        "We are very sorry!\n\n" + MongoChef.getAppName() +
                                " currently supports roles management for MongoDB 2.6 and later.");
                return null;
            }

            final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Roles: " + databaseNode.getName());
            tabItem.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    enableToolbarForTab();
                    if (tabItem.getControl() != null) {
                        tabItem.getControl().dispose();
                    }

                    if (tabFolder.getItems().length == 0) {
                        allTabsClosed();
                    }
                }
            });

            UserManagementController userController;
            // Chooses the controller by server version, the same way as the users tab.
            if (connection.isVersionOrLater(2, 6, 0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            RolesTab rolesTab = new RolesTab(tabFolder, this, connection, userController);
            tabItem.setControl(rolesTab);

            tabFolder.setSelection(tabItem);

            // The database must be set before refresh so the refresh targets it.
            rolesTab.setDatabaseInfo(databaseNode.getName());
            rolesTab.refresh();

            enableToolbarUserRoleTab();

            return rolesTab;
        }

        return null;
    }

    StatsTab showCollectionStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            // Placeholder collection nodes get no stats tab.
            if (collectionNode.isPlaceholder()) {
                return null;
            }

            DatabaseNode databaseNode = collectionNode.getParent();
            Connection connection = databaseNode.getParent().getConnection();

            closeWelcomeTab();

            StatsTab tab = new CollectionStatsTab(tabFolder, this, connection);
            createStatsTab("Stats: " + databaseNode.getName() + "." +
                    collectionNode.getName(), tab);
            // Database and collection are set before refresh, which reads them.
            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();

            return tab;
        }

        return null;
    }

    StatsTab showDatabaseStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        DatabaseNode databaseNode;

        Object selData = sel[0].getData();
        // A collection node shows the stats of its enclosing database.
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
        } else {
            return null;
        }

        Connection connection = databaseNode.getParent().getConnection();

        enableToolbarCollectionView();
        closeWelcomeTab();

        StatsTab tab = new DatabaseStatsTab(tabFolder, this, connection);
        createStatsTab("Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

    StatsTab showAllCollectionStats() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }

        Object selData = sel[0].getData();
        // Only a database node opens the all-collections stats.
        if (!(selData instanceof DatabaseNode)) {
            return null;
        }

        DatabaseNode databaseNode = (DatabaseNode) selData;
        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        StatsTab tab = new AllCollectionStatsTab(tabFolder, this, connection);
        createStatsTab("All Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }
}
