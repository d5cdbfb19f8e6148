package t3.dataman.gui;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import t3.utils.Tuple;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.docsview.DocsView;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.notifications.NotificationHost;

/**
 * Main application window. Each menu recomputes its items' enablement, labels and accelerators in
 * menuShown from the selected tab and the connections-tree selection. The enable methods only set
 * the base items that menuShown reads.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;
    private AccMenuItem mnCollectionOpen;
    private AccMenuItem mnCollectionQueryBuilder;
    protected AccMenuItem mnCollectionAddDoc;

    private AccMenuItem mnIndexModify;

    private ToolItem tbitImport;
    private ToolItem tbitExport;
    private OpenConnectionsTree openConnectionsTree = null;

    private void createCollectionMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Co&llection");

        final Menu collectionSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(collectionSubMenu);

        mnCollectionOpen = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionOpen.setText("&Open Collection View");
        mnCollectionOpen.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.openCollection();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        mnCollectionAddDoc = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionAddDoc.setText("Add &Document...");
        mnCollectionAddDoc.setAccelerator(SWT.MOD1 + 'D', true);
        mnCollectionAddDoc.setEnabled(false);
        mnCollectionAddDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.addDocument();
                }
            }
        });

        final MenuItem miUpdateDialog = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        miUpdateDialog.setText("Update Dialog...");
        miUpdateDialog.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.showUpdateDialog(false);
                }
            }
        });
        final MenuItem miRemove = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        miRemove.setText("Remove Dialog...");
        miRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.showRemoveDialog(false);
                }
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        mnCollectionQueryBuilder = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionQueryBuilder.setText("&Query Builder...");
        mnCollectionQueryBuilder.setAccelerator(SWT.MOD1 + 'F', true);
        mnCollectionQueryBuilder.setEnabled(false);
        mnCollectionQueryBuilder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.find();
                }
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionExport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionExport.setText("E&xport...");
        mnCollectionExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                AppWindow.this._export();
            }
        });

        final AccMenuItem mnCollectionImport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionImport.setText("&Import...");
        mnCollectionImport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                _import();
            }
        });

        final AccMenuItem mnCollectionCopy = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionCopy.setText("Cop&y Collection");
        mnCollectionCopy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openConnectionsTree.copyCollections();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionAddIndex = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionAddIndex.setText("Add &Index...");
        mnCollectionAddIndex.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openIndexTab();
            }
        });

        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionStats = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionStats.setText("S&how Statistics");
        mnCollectionStats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCollectionStats();
            }
        });
        new MenuItem(collectionSubMenu, SWT.SEPARATOR);

        final AccMenuItem mnCollectionRename = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionRename.setText("Rena&me Collection...");
        mnCollectionRename.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                renameSelectedCollection();
            }
        });

        final AccMenuItem mnCollectionClear = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionClear.setText("C&lear Collection");
        mnCollectionClear.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearSelectedCollections();
            }
        });
        final AccMenuItem mnCollectionDrop = new AccMenuItem(collectionSubMenu, SWT.PUSH);
        mnCollectionDrop.setText("D&rop Collection");
        mnCollectionDrop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dropSelectedCollections();
            }
        });

        // Accelerators such as DEL, F8 and MOD1+C are attached on each show rather than at
        // creation, and resetAllAccelerators runs on hide. Keys like DEL then stay with the
        // focused widget while the menu is closed.
        collectionSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // These follow mnCollectionOpen, i.e. the management level passed to
                // enableCollectionMenu. Update and Remove below follow the document level through
                // mnCollectionAddDoc.
                mnCollectionAddIndex.setEnabled(mnCollectionOpen.isEnabled());
                mnCollectionStats.setEnabled(mnCollectionOpen.isEnabled());
                mnCollectionRename.setEnabled(mnCollectionOpen.isEnabled());

                miUpdateDialog.setAccelerator(SWT.MOD1 + 'U');
                miUpdateDialog.setEnabled(mnCollectionAddDoc.isEnabled());

                miRemove.setAccelerator(SWT.F8);
                miRemove.setEnabled(mnCollectionAddDoc.isEnabled());

                // first holds the collections the tree would act on; second tells whether they can
                // be exported.
                Tuple<List<CollectionNode>, Boolean> /*selectedCollections, isExportable*/ selectedColls = openConnectionsTree.getActionableCollections();
                boolean isExportable = selectedColls.second;

                // The plural label is used only when more than one collection is actionable. Zero
                // or one keeps the singular.
                if (selectedColls.first.size() > 1) {
                    mnCollectionDrop.setText("D&rop Collections");
                    mnCollectionClear.setText("C&lear Collections");
                } else {
                    mnCollectionDrop.setText("D&rop Collection");
                    mnCollectionClear.setText("C&lear Collection");
                }
                // Clear needs at least one actionable collection and tree focus. Drop checks focus
                // only.
                mnCollectionClear.setEnabled(selectedColls.first.size() > 0 && openConnectionsTree.hasFocus());
                mnCollectionDrop.setEnabled(openConnectionsTree.hasFocus());
                mnCollectionDrop.setAccelerator(SWT.DEL);

                // Copy is offered only for an exportable tree selection while the document-level
                // items are disabled.
                mnCollectionCopy.setEnabled(isExportable && !mnCollectionAddDoc.isEnabled());
                mnCollectionCopy.setAccelerator(SWT.MOD1 + 'C');
                // These mirror tbitExport and tbitImport in enableCollectionMenu. Keep the two
                // rule sets equal.
                mnCollectionExport.setEnabled(mnCollectionAddDoc.isEnabled() || isExportable);
                mnCollectionImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
            }
            
            @Override
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(collectionSubMenu, mnCollectionAddDoc, mnCollectionQueryBuilder);
            }
        });
    }

    /**
     * Sets the management-level item (Open Collection) and the document-level items (Add Document,
     * Query Builder). It then recomputes the toolbar Import and Export buttons from them and the
     * tree selection.
     */
    public void enableCollectionMenu(boolean enableManagementLevel,
            boolean enableDocumentLevel) {
        // SWT throws on calls to disposed widgets, so these return early when the shell or items
        // are gone. The tree check covers calls made before openConnectionsTree is assigned.
        if (shell.isDisposed()) return;
        if (mnCollectionOpen.isDisposed()) return;
        if (tbitExport.isDisposed()) return;
        if (tbitImport.isDisposed()) return;
        if (openConnectionsTree == null) return;
        this.mnCollectionOpen.setEnabled(enableManagementLevel);
        this.mnCollectionAddDoc.setEnabled(enableDocumentLevel);
        this.mnCollectionQueryBuilder.setEnabled(enableDocumentLevel);
        Tuple<List<CollectionNode>,Boolean> selectedColls = openConnectionsTree.getActionableCollections();
        boolean isExportable = selectedColls.second;
        // Same rules as mnCollectionExport and mnCollectionImport in menuShown. Change both places
        // together.
        this.tbitExport.setEnabled(mnCollectionAddDoc.isEnabled() || isExportable);
        this.tbitImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
    }


    private void createIndexMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Inde&x");

        final Menu indexSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(indexSubMenu);

        mnIndexModify = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexModify.setText("&Modify Index...");
        mnIndexModify.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openIndexTab();
            }
        });

        final AccMenuItem mnIndexProperties = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexProperties.setText("&Show Properties");
        mnIndexProperties.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showIndexProperties();
            }
        });

        final AccMenuItem mnIndexDrop = new AccMenuItem(indexSubMenu, SWT.PUSH);
        mnIndexDrop.setText("&Drop Index");
        mnIndexDrop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dropSelectedIndices();
            }
        });

        indexSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // Properties copies the state of Modify, which only enableIndexMenu sets.
                mnIndexProperties.setEnabled(mnIndexModify.getEnabled());
                List<IndexNode> selectedIndexes = openConnectionsTree.getActionableIndexes().first;
                // Drop needs tree focus, at least one actionable index, and no index for which
                // containsIdIndex holds.
                mnIndexDrop.setEnabled(
                    openConnectionsTree.hasFocus() &&
                    selectedIndexes.size() > 0 &&
                    !OpenConnectionsTree.containsIdIndex(selectedIndexes));
                mnIndexDrop.setAccelerator(SWT.DEL);
                if (selectedIndexes.size() > 1) {
                    mnIndexDrop.setText("&Drop Indices");
                } else {
                    mnIndexDrop.setText("&Drop Index");
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // Accelerator 0 removes the DEL binding set in menuShown, so Delete goes back to
                // other widgets once the menu closes.
                mnIndexDrop.setAccelerator(0);
            }
        });
    }

    /**
     * Only Modify Index is set here. Properties and Drop are recomputed when the Index menu opens.
     */
    public void enableIndexMenu(boolean enabled) {
        if (shell.isDisposed()) return;
        if (mnIndexModify.isDisposed()) return;
        this.mnIndexModify.setEnabled(enabled);
    }

    private void createDocumentMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Docu&ment");

        final Menu documentSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(documentSubMenu);

        final MenuItem mnEditValue = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditValue.setText("&Edit Value / Type...");
        mnEditValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // States are read again at selection time rather than reused from menuShown.
                    // The branch order matches the label chosen in menuShown.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionEditValue) {
                        cTab.editValue();
                    } else if (states.mnCollectionAddNewValue) {
                        cTab.addNewValue();
                    }
                }
            }
        });

        final MenuItem mnRemoveKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRemoveKey.setText("Re&move Field");
        mnRemoveKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    // Field removal and element removal both go through removeField. Only the
                    // label set in menuShown differs.
                    if (states.mnCollectionRemoveField ||
                            states.mnCollectionRemoveElement) {
                        cTab.removeField();
                    }
                }
            }
        });

        final MenuItem mnRenameKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRenameKey.setText("Re&name Field...");
        mnRenameKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.renameKey();
                }
            }
        });

        final MenuItem mnAddKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnAddKey.setText("&Add Field/Value...");
        mnAddKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionAddKey) {
                        // Same priority as the labels in menuShown: key, then element, then
                        // column. If none holds, nothing happens.
                        cTab.addKey();
                    } else if (states.mnCollectionAddElement) {
                        cTab.addElement();
                    } else if (states.mnCollectionAddColumn) {
                        cTab.addTableColumn();
                    }
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnEditJSON = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditJSON.setText("Edit &JSON...");
        mnEditJSON.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    cTab.editDocumentJson();
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnDelDoc = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnDelDoc.setText("&Remove Document");
        mnDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                    // Same priority as menuShown: deleting a single document comes before removing
                    // multiple selected items.
                    DocsView.MenuItemStates states = cTab.determineMenuOptions();
                    if (states.mnCollectionDeleteDoc) {
                        cTab.deleteDocument();
                    } else if (states.mnCollectionRemoveMultiple) {
                        cTab.removeMultipleItems();
                    }
                }
            }
        });

        documentSubMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // Runs before the per-item setEnabled calls below, so those calls decide each
                // item's final state.
                activateAll(documentSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                // With no selected tab the default states are used and allowUpdates stays false,
                // so every item gated on it ends up disabled.
                DocsView.MenuItemStates cStates = new DocsView.MenuItemStates();
                boolean allowUpdates = false;
                if (cTab != null) {
                    cStates = cTab.determineMenuOptions();
                    allowUpdates = cTab.isAllowUpdates();
                }

                // DEL is bound to only one item at a time. When a single document is the target,
                // Delete Document takes Shift+DEL and Remove Field takes DEL. When several items
                // are selected, DEL goes to Remove Selected Items and Remove Field gets no
                // accelerator.
                if (cStates.mnCollectionDeleteDoc) {
                    mnDelDoc.setText("De&lete Document");
                    mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                    mnDelDoc.setEnabled(allowUpdates);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                } else if (cStates.mnCollectionRemoveMultiple) {
                    mnDelDoc.setText("Remove Se&lected Items");
                    mnDelDoc.setAccelerator(SWT.DEL);
                    mnDelDoc.setEnabled(allowUpdates);
                } else {
                    mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                    mnDelDoc.setEnabled(false);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                }
                mnEditJSON.setEnabled(cStates.mnCollectionEditJSON && allowUpdates);
                mnEditJSON.setAccelerator(SWT.MOD1 + 'J');

                mnAddKey.setEnabled(allowUpdates);
                mnAddKey.setAccelerator(SWT.MOD1 + 'K');
                // Key beats element beats column. The mnAddKey handler checks in the same order,
                // so labels and actions must change together. If none applies, the item is
                // disabled and keeps its previous label.
                if (cStates.mnCollectionAddKey) {
                    mnAddKey.setText("&Add Field/Value...");
                } else if (cStates.mnCollectionAddElement) {
                    mnAddKey.setText("&Add Element...");
                } else if (cStates.mnCollectionAddColumn) {
                    mnAddKey.setText("&Add Field (Column)...");
                } else {
                    mnAddKey.setEnabled(false);
                }
                if (cStates.mnCollectionRemoveField) {
                    mnRemoveKey.setEnabled(allowUpdates);
                    mnRemoveKey.setText("Re&move Field");
                } else if (cStates.mnCollectionRemoveElement) {
                    mnRemoveKey.setText("Re&move Element");
                    mnRemoveKey.setEnabled(allowUpdates);
                } else {
                    mnRemoveKey.setEnabled(false);
                }
                mnRenameKey.setEnabled(cStates.mnCollectionRenameKey && allowUpdates);
                mnRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);

                mnEditValue.setAccelerator(SWT.MOD1 + 'E');
                // Mirrors the edit-or-add branch in the mnEditValue handler, so the label matches
                // the action that will run.
                if (cStates.mnCollectionEditValue) {
                    mnEditValue.setEnabled(allowUpdates);
                    mnEditValue.setText("&Edit Value / Type...");
                } else if(cStates.mnCollectionAddNewValue) {
                    mnEditValue.setText("Add N&ew Value...");
                    mnEditValue.setEnabled(allowUpdates);
                } else {
                    mnEditValue.setEnabled(false);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(documentSubMenu);
            }
        });
    }


}
