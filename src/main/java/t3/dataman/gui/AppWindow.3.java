package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.utils.OperatingSystem;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.docsview.DocsView;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationHost;

/**
 * Main application window: builds the Edit and Database menus, routes their actions to the
 * selected tab or the connection tree, and enables them to match the current selection.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;

    public  DatabaseController controller;
    private AccMenuItem mnDatabaseAddCollection;
    protected AccMenuItem mnTreeView;
    protected AccMenuItem mnTableView;
    protected AccMenuItem mnJsonView;
    private ToolItem tbitImport;
    private ToolItem tbitExport;
    private ToolItem tbitUsers;
    private ToolItem tbitRoles;
    private CTabFolder tabFolder;
    private OpenConnectionsTree openConnectionsTree = null;
    /**
     * When true, import and export act on the selected collection tab if there is one; otherwise
     * they act on the connection tree.
     */
    boolean isImExportFromTab=true;


    /**
     * The menu items may already be disposed when this is called, and setEnabled on a disposed
     * widget throws, so each one is checked first.
     */
    public void enableDocsViews(boolean enabled) {
        if(!mnTreeView.isDisposed()) mnTreeView.setEnabled(enabled);
        if(!mnTableView.isDisposed()) mnTableView.setEnabled(enabled);
        if(!mnJsonView.isDisposed()) mnJsonView.setEnabled(enabled);
    }





    private void createEditMenu(Menu menuBar) {

        MenuItem mnEdit = new MenuItem(menuBar, SWT.CASCADE);
        mnEdit.setText("&Edit");

        Menu editSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnEdit.setMenu(editSubMenu);

        MenuItem mnEditCopyValue = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyValue.setText("&Copy Value");
        mnEditCopyValue.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                GridFsViewTab gTab = getSelectedGridFSViewTab();
                StatsTab sTab = getSelectedStatsTab();
                // Order of precedence is collection tab, then GridFS tab, then stats tab; only one
                // handler runs.
                if(cTab!=null) {
                    cTab.copySelectionToClipboard(true);
                } else if(gTab!=null) {
                    gTab.copyValues();
                } else if(sTab!=null) {
                    sTab.copySelectionToClipboard(true);
                }
            }
        });

        MenuItem mnEditCopyField = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyField.setText("&Copy Field");
        mnEditCopyField.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                if(cTab!=null) {
                    cTab.copySelectionToClipboard(false);
                } else if(sTab!=null) {
                    sTab.copySelectionToClipboard(false);
                }
            }
        });

        MenuItem mnEditCopyDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditCopyDoc.setText("&Copy Document");
        mnEditCopyDoc.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                if (cTab != null) {
                    cTab.copyDocumentsToClipboard();
                } else if (sTab!=null) {
                    sTab.copyDocumentsToClipboard();
                }
            }
        });

        MenuItem mnEditPasteDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
        mnEditPasteDoc.setText("&Paste Document(s)");
        mnEditPasteDoc.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.paste();
                }
            }
        });


        editSubMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                // Every item starts enabled on each opening; the branches below only relabel or
                // disable, so state from an earlier opening does not carry over.
                activateAll(editSubMenu);
                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                // cStates stays null only when neither a collection tab nor a stats tab is
                // selected; every later branch that reads it comes after a "cTab==null &&
                // sTab==null" test, so it is never dereferenced while null.
                DocsView.MenuItemStates cStates = null;
                if(cTab!=null) {
                    cStates = cTab.determineMenuOptions();
                    // Find is forced on for collection tabs and off for stats tabs, whatever
                    // determineMenuOptions returned.
                    cStates.mnCollectionFind=true;
                } else if(sTab!=null) {
                    cStates = sTab.determineMenuOptions();
                    cStates.mnCollectionFind=false;
                }
                GridFsViewTab gTab = getSelectedGridFSViewTab();

                // Accelerators are bound only while the menu is open and cleared in menuHidden, so
                // outside the open menu these key combinations are not tied to the Edit items.
                mnEditCopyValue.setAccelerator(SWT.MOD1 + 'C');
                // A GridFS tab counts only when neither a collection tab nor a stats tab is
                // selected; then the item reads "Copy" and any other selection disables it.
                if(cTab==null && sTab==null) {
                    if(gTab!=null) {
                        mnEditCopyValue.setText("&Copy");
                    } else {
                        mnEditCopyValue.setEnabled(false);
                    }
                }
                else if(cTab!=null && cTab.isJsonViewActive()) {
                    mnEditCopyValue.setText("&Copy");
                }
                else if(cStates.mnCollectionCopyValue) {
                    mnEditCopyValue.setText("&Copy Field");
                } else if(cStates.mnCollectionCopyMultiple) {
                    mnEditCopyValue.setText("&Copy Selected Items");
                } else {
                    mnEditCopyValue.setEnabled(false);
                }
                mnEditCopyField.setAccelerator(SWT.MOD1+SWT.ALT+'C');
                if(cTab==null && sTab==null) { mnEditCopyField.setEnabled(false); }
                else if(cTab!=null && cTab.isJsonViewActive()) {
                    mnEditCopyField.setText("&Copy Field"); mnEditCopyField.setEnabled(false);
                } else if(cStates.mnCollectionCopyValue) {
                    mnEditCopyField.setText("&Copy Field");
                } else { mnEditCopyField.setEnabled(false); }

                mnEditCopyDoc.setAccelerator(SWT.SHIFT+SWT.MOD1+'C');
                // Copy Document reads "Copy Document" for a single value selection and "Copy
                // Selected Documents" for a multiple selection; otherwise it is disabled.
                if(cTab==null && sTab==null) { mnEditCopyDoc.setEnabled(false); }
                else if(cStates.mnCollectionCopyValue) mnEditCopyDoc.setText("&Copy Document");
                else if(cStates.mnCollectionCopyMultiple) mnEditCopyDoc.setText("&Copy Selected Documents");
                else mnEditCopyDoc.setEnabled(false);

                mnEditPasteDoc.setAccelerator(SWT.MOD1+'V');
                // Paste works only in a collection tab, matching its handler.
                mnEditPasteDoc.setEnabled(cTab!=null);
            }

            @Override
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(editSubMenu);
            }
        });

        // The Preferences item and its separator are added only on non-Mac platforms.
        if(!OperatingSystem.isMac()) {
            new MenuItem(editSubMenu, SWT.SEPARATOR);
            MenuItem mnProperties = new MenuItem(editSubMenu, SWT.PUSH);
            mnProperties.setText("Pr&eferences...");

            mnProperties.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
                    // Only a REGISTERED license type opens the dialog in commercial mode; every
                    // other type uses non-commercial mode.
                    if (LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED)) {
                        propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
                    }
                    PropertiesDialog dlg = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode);
                    int res = dlg.open();
                    if (res==0 && dlg.isDateChanged()) {
                        //Date settings changed: reset the time zone and refresh the shown values.
                        controller.resetTimezone();
                        refreshAllCollectionTabs();
                    }
                }
            });
        }
    }


    /**
     * Exports from the selected collection tab and returns; maximizeTaskBar runs only when
     * exportDocuments returns true. Without a collection tab, export goes through the connection
     * tree.
     */
    private void _export() {
        if(isImExportFromTab) {
            CTabItem tabItem = tabFolder.getSelection();
            if(tabItem!=null && tabItem.getControl() instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) tabItem.getControl();
                if(tab.exportDocuments()) {
                    maximizeTaskBar();
                }
                return;
            }
        }
        openConnectionsTree.export();
    }

    /**
     * Imports into the collection of the selected tab, passing the tab itself; without a
     * collection tab, import goes through the connection tree.
     */
    private void _import() {
        if(isImExportFromTab) {
            CTabItem tabItem = tabFolder.getSelection();
            if(tabItem!=null && tabItem.getControl() instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) tabItem.getControl();
                importIntoCollection(tab.getConnection(), tab.getDatabase(), tab.getCollection(), tab);
                return;
            }
        }
        openConnectionsTree.doImport();
    }



    private void createDatabaseMenu(Menu menuBar) {

        MenuItem mnDatabase = new MenuItem(menuBar, SWT.CASCADE);
        mnDatabase.setText("&Database");

        Menu databaseSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnDatabase.setMenu(databaseSubMenu);

        final AccMenuItem mnDatabaseCopy = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseCopy.setText("&Copy Collections");
        mnDatabaseCopy.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.copyDatabaseCollections();
            }
        });

        final AccMenuItem mnDatabasePasteCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabasePasteCollection.setText("&Paste Collection");
        mnDatabasePasteCollection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.paste();
            }
        });

        final AccMenuItem mnDatabaseExport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseExport.setText("&Export Collections...");
        mnDatabaseExport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.exportDatabaseCollections();
            }
        });

        final AccMenuItem mnDatabaseImport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseImport.setText("&Import Collections...");
        mnDatabaseImport.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.doImport();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        mnDatabaseAddCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAddCollection.setText("Add C&ollection...");
        mnDatabaseAddCollection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addCollection();
            }
        });

        final AccMenuItem mnDatabaseAddGridFSBucket = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAddGridFSBucket.setText("Add GridFS &Bucket...");
        mnDatabaseAddGridFSBucket.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                addGridFSBucket();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnDatabaseUsers = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseUsers.setText("Manage &Users");

        mnDatabaseUsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openUsersTab();
            }
        });

        final AccMenuItem mDatabaseRoles = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mDatabaseRoles.setText("Manage &Roles");

        mDatabaseRoles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRolesTab();
            }
        });



        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        final AccMenuItem mnDatabaseStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseStats.setText("Database &Statistics");
        mnDatabaseStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showDatabaseStats();
            }
        });

        final AccMenuItem mnDatabaseAllCollStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseAllCollStats.setText("Collection S&tatistics");
        mnDatabaseAllCollStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAllCollectionStats();
            }
        });



        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        MenuItem mnDatabaseTaskMonitor = new MenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseTaskMonitor.setText("Task &Monitor");
        mnDatabaseTaskMonitor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCurrentOps();
            }
        });

        new MenuItem(databaseSubMenu, SWT.SEPARATOR);


        final AccMenuItem mnDatabaseDrop = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseDrop.setText("&Drop Database");
        mnDatabaseDrop.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dropSelectedDatabases();
            }
        });

        // Every database action is gated on the enabled state of mnDatabaseAddCollection, which
        // enableDatabaseMenu sets, so that item acts as the flag for the whole menu.
        databaseSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                mnDatabaseCopy.setAccelerator(SWT.MOD1+'C');
                mnDatabaseCopy.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseExport.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseImport.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabasePasteCollection.setAccelerator(SWT.MOD1+'V');
                // Paste also needs something copied earlier in the tree, either a collection or a
                // whole database.
                mnDatabasePasteCollection.setEnabled(mnDatabaseAddCollection.isEnabled() &&
                        (openConnectionsTree.hasCopySourceCollection() || openConnectionsTree.hasCopySourceDatabase()));
                mnDatabaseAddGridFSBucket.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseUsers.setEnabled(mnDatabaseAddCollection.isEnabled());
                mDatabaseRoles.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseStats.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseAllCollStats.setEnabled(mnDatabaseAddCollection.isEnabled());
                mnDatabaseTaskMonitor.setEnabled(mnDatabaseAddCollection.isEnabled());
                List<DatabaseNode> selectedDBs = openConnectionsTree.getActionableDatabases();
                // The label turns plural once more than one database is actionable.
                if(selectedDBs.size()>1) {
                    mnDatabaseDrop.setText("&Drop Databases");
                } else {
                    mnDatabaseDrop.setText("&Drop Database");
                }
                mnDatabaseDrop.setAccelerator(SWT.DEL);
                // Drop needs at least one actionable database and focus in the connection tree;
                // the Del accelerator exists only while this menu is open.
                mnDatabaseDrop.setEnabled(selectedDBs.size()>0 && openConnectionsTree.hasFocus());
            }
            @Override
            public void menuHidden(MenuEvent e) {
                // Clear the accelerators again so they are bound only while the menu is shown.
                mnDatabaseCopy.setAccelerator(0);
                mnDatabasePasteCollection.setAccelerator(0);
                mnDatabaseDrop.setAccelerator(0);
            }
        });
    }

    //enables or disables the database menu and the database toolbar items
    public void enableDatabaseMenu(boolean enabled) {
        // SWT throws on access to a disposed widget, so return early if the window or its menu and
        // toolbar are already gone.
        if(shell.isDisposed()) return;

        if(mnDatabaseAddCollection.isDisposed()) return;

        if(tbitUsers.isDisposed()) return;

        mnDatabaseAddCollection.setEnabled(enabled);

        tbitUsers.setEnabled(enabled);
        tbitRoles.setEnabled(enabled);

        List<DatabaseNode> selectedDBs;
        // Before the connection tree exists, an empty list is used, which leaves import and export
        // disabled.
        if(openConnectionsTree==null) selectedDBs = new ArrayList<>();
        else selectedDBs = openConnectionsTree.getActionableDatabases();
        // Toolbar import and export need exactly one actionable database; none or several disable
        // them, unlike Drop, which accepts several.
        tbitExport.setEnabled(enabled && selectedDBs.size()==1);
        tbitImport.setEnabled(enabled && selectedDBs.size()==1);
    }
}
