/*
 * Shows the database's current operations as a paged document view and lets the user kill a
 * selected one. The constructor and createContentArea stack an info bar, a navigation bar, the
 * document view and a status bar in one column. The navigation controls write a skip value into
 * txtFrom and call refresh, which reads the page window back through getFrom and getLimit and
 * hands it to docsViewController.refreshCurrentOps. The inherited isBusy flag gates refreshing,
 * killing and switching views, so none of them starts while an earlier request is still running.
 */
package t3.dataman.gui.taskview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.statsview.StatsTab;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * Task monitor tab.
 */
public class TaskMonitorTab extends StatsTab {
    /**
     * Starts true and is cleared by the first refreshCurrentOps call that gets past the busy
     * check, so only that first request passes true for warnings.
     */
    protected boolean isShowWarnings = true;

    public TaskMonitorTab(Composite parent, AppWindow appWindow, Connection connection) {
        super(parent, appWindow, connection);

        // Operation fields keep the order they arrive in rather than being sorted, and the table
        // view uses "opid" as its id field.
        docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
        docsView.getDocsTableView().setIdFieldName("opid");
    }

    protected void createContentArea() {
        // All margins and spacing are zero so the bars and the document view sit flush against
        // each other.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        // In this one-column grid, creation order sets the vertical order: info bar, navigation
        // bar, document view (created next), then the status bar.
        createDatabaseInfoBar();
        createNavigationBar(this);

        docsView = new DocsView(this, this, valueConverter, null,
                appWindow.controller.createColComparator());
        docsView.init(false);
        docsView.registerFocusListener(focusAdapter);
        // FILL_BOTH lets the document view take the space the fixed-height bars leave.
        docsView.setLayoutData(new GridData(GridData.FILL_BOTH));

        addPopupHandler();

        createBottomStatusBar();
    }

    /**
     * Enables the task monitor toolbar upon receiving the focus.
     */
    public void gotOverallFocus() {
        // Most toolbar handlers call this first, so the task monitor toolbar is enabled whenever
        // the user touches any control here.
        appWindow.enableToolbarTaskMonitor();
    }

    public void refresh() {
        // Reads the page window from the current field values, so callers set txtFrom or txtLimit
        // before calling this.
        refreshCurrentOps(getFrom(), getLimit());
    }

    protected void refreshCurrentOps(int from, int limit) {
        // While busy, this only shows a message and returns, leaving isShowWarnings and isQueryOp
        // as they were.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        // The btnEnd handler passes -1 for from, which reaches the controller unchanged instead of
        // a value taken from txtFrom.
        docsViewController.refreshCurrentOps(connection, database, this, from, limit, isShowWarnings);
        isShowWarnings = false;
        showOperationStatus("Getting current operations", true, false);
        // Set after the request is issued, marking the pending work as a query.
        isQueryOp = true;
    }

    protected void createNavigationBar(Composite owner) {
        toolBar = new Composite(owner, SWT.NONE);
        // Ten columns, one per child in order: back buttons, Skip label, txtFrom, forward buttons,
        // Limit label, txtLimit, refresh button, Kill button, spacer, view combo.
        GridLayout gl_toolBar = new GridLayout(10, false);
        gl_toolBar.verticalSpacing = 0;
        gl_toolBar.marginTop = 0;
        gl_toolBar.marginHeight = 0;
        gl_toolBar.marginLeft = 0;
        gl_toolBar.marginWidth = 0;
        gl_toolBar.marginRight = 5;
        toolBar.setLayout(gl_toolBar);
        GridData gd_toolBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_toolBar.heightHint = 30;
        toolBar.setLayoutData(gd_toolBar);

        // The same two-column layout is shared by both arrow containers, each holding two 24x24
        // icon buttons side by side.
        GridLayout glNoSpace = Components.zeroMarginGridLayout(2);
        glNoSpace.verticalSpacing = 0;
        glNoSpace.horizontalSpacing = 0;
        Composite backBtnsContainer = new Composite(toolBar, SWT.NONE);
        backBtnsContainer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        backBtnsContainer.setLayout(glNoSpace);

        btnStart = Components.createIconButton(backBtnsContainer);
        GridData gd_btnStart = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd_btnStart.heightHint = 24;
        gd_btnStart.widthHint = 24;
        btnStart.setLayoutData(gd_btnStart);
        btnStart.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
        btnStart.setAlignment(SWT.RIGHT);
        btnStart.setToolTipText("Show first page of operations");
        btnStart.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                gotOverallFocus();
                // When the button's data is "exited", the mouse-up is ignored, but gotOverallFocus
                // has already run.
                if ("exited".equals(btnStart.getData()))
                    return;
                // Only the skip field is reset; refresh then reads "0" back from it.
                txtFrom.setText("0");
                refresh();
            }
        });

        btnPrev = Components.createIconButton(backBtnsContainer);
        GridData gd_btnPrev = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd_btnPrev.heightHint = 24;
        gd_btnPrev.widthHint = 24;
        btnPrev.setLayoutData(gd_btnPrev);
        btnPrev.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
        btnPrev.setAlignment(SWT.RIGHT);
        btnPrev.setToolTipText("Show previous page of operations");
        btnPrev.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                gotOverallFocus();
                if ("exited".equals(btnPrev.getData()))
                    return;
                // Both fields are parsed through Validator, with the last used values passed as
                // fallbacks.
                int from = Validator.checkIntegerInput(txtFrom, lastFrom);
                int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
                from -= limit;
                // Clamps at the first page; for example, skip 50 with limit 100 gives -50, which
                // becomes 0.
                if (from < 0) from = 0;
                txtFrom.setText(String.valueOf(from));
                refresh();
            }
        });

        Label lblSkip = new Label(toolBar, SWT.NONE);
        lblSkip.setText("Skip");
        lblSkip.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        lblSkip.setToolTipText("Skip this number of operations");

        // Stored in the inherited txtFrom field, which refresh reads through getFrom.
        txtFrom = new Text(toolBar, SWT.BORDER);
        txtFrom.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(50, SWT.DEFAULT).create());
        txtFrom.setToolTipText("Skip this number of operations");
        txtFrom.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                gotOverallFocus();
                // The return value is not used here; only the check on the field runs when focus
                // leaves.
                Validator.checkIntegerInput(txtFrom, lastFrom);
            }
        });
        txtFrom.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Pressing Enter checks the field and reloads, so a new skip value takes effect
                // without clicking a button.
                if (e.keyCode == '\r') {
                    Validator.checkIntegerInput(txtFrom, lastFrom);
                    refresh();
                }
            }
        });
        // The verifier is attached before the initial text is set, so the default "0" also goes
        // through it.
        txtFrom.addVerifyListener(new NumberVerifier());
        txtFrom.setText("0");

        Composite forwBtnsContainer = new Composite(toolBar, SWT.NONE);
        forwBtnsContainer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        forwBtnsContainer.setLayout(glNoSpace);

        btnNext = Components.createIconButton(forwBtnsContainer);
        GridData gd_btnNext = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_btnNext.heightHint = 24;
        gd_btnNext.widthHint = 24;
        btnNext.setLayoutData(gd_btnNext);
        btnNext.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
        btnNext.setAlignment(SWT.LEFT);
        btnNext.setToolTipText("Show next page of operations");
        btnNext.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                gotOverallFocus();
                if ("exited".equals(btnNext.getData()))
                    return;
                int from = Validator.checkIntegerInput(txtFrom, lastFrom);
                int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
                // Adding the limit can overflow int and wrap negative; for example, skip
                // 2147483600 plus limit 100 wraps, and the skip becomes 2147483647 - 100 =
                // 2147483547.
                from += limit;
                if (from < 0)
                    from = Integer.MAX_VALUE - limit;
                txtFrom.setText(String.valueOf(from));
                refresh();
            }
        });

        btnEnd = Components.createIconButton(forwBtnsContainer);
        GridData gd_btnEnd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_btnEnd.heightHint = 24;
        gd_btnEnd.widthHint = 24;
        btnEnd.setLayoutData(gd_btnEnd);
        btnEnd.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
        btnEnd.setAlignment(SWT.LEFT);
        btnEnd.setToolTipText("Show last page of operations");
        btnEnd.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                gotOverallFocus();
                if ("exited".equals(btnEnd.getData()))
                    return;
                // The limit is parsed directly rather than through Validator, so empty or
                // non-numeric text makes the click do nothing.
                try {
                    int limit = Integer.parseInt(txtLimit.getText());
                    // Bypasses refresh and txtFrom, asking the controller for the last page with
                    // from = -1; the skip field keeps its old text.
                    refreshCurrentOps(-1, limit);
                } catch (NumberFormatException ex) {
                }
            }
        });

        Label lblLimit = new Label(toolBar, SWT.NONE);
        lblLimit.setText("Limit");
        lblLimit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        lblLimit.setToolTipText("Number of operations to show on page");

        txtLimit = new Text(toolBar, SWT.BORDER);
        txtLimit.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(40, SWT.DEFAULT).create());
        txtLimit.setToolTipText("Number of operations to show on page");
        txtLimit.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                gotOverallFocus();
                // Unlike the skip field, the limit check passes an extra argument of 1000.
                Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
            }
        });
        txtLimit.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == '\r') {
                    Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
                    refresh();
                }
            }
        });
        txtLimit.addVerifyListener(new NumberVerifier());
        // A page shows 100 operations until the user changes this.
        txtLimit.setText("100");

        lblBtnRefresh = Components.createIconButton(toolBar);
        GridData gd_lblBtnRefresh = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_lblBtnRefresh.heightHint = 24;
        gd_lblBtnRefresh.widthHint = 24;
        lblBtnRefresh.setLayoutData(gd_lblBtnRefresh);
        lblBtnRefresh.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_refresh.png"));
        lblBtnRefresh.setAlignment(SWT.CENTER);
        lblBtnRefresh.setToolTipText("Refresh");
        lblBtnRefresh.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                // Unlike the arrow buttons, this checks "exited" before gotOverallFocus, so an
                // ignored click leaves the toolbar state untouched.
                if ("exited".equals(lblBtnRefresh.getData()))
                    return;
                gotOverallFocus();
                Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
                refresh();
            }
        });

        // Has no busy check of its own; killOperation performs it and reports when busy.
        final Button btnKill = new Button(toolBar, SWT.PUSH);
        btnKill.setText("Kill Operation");
        btnKill.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                killOperation();
            }
        });

        // The spacer grabs the spare horizontal space, pushing the view combo to the right edge.
        toolBarSpace = new Composite(toolBar, SWT.NONE);
        toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

        comboViewType = new Combo(toolBar, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The items are in the order tree, table, JSON, and index 0 is selected at start.
        comboViewType.setItems(new String[]{"Tree View", "Table View", "JSON View"});
        comboViewType.select(0);
        comboViewType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                // The activate methods return false and do nothing while busy; this handler does
                // not check the result.
                switch (getComboSelectedView()) {
                    case TREE:
                        activateTreeView();
                        break;
                    case TABLE:
                        activateTableView();
                        break;
                    case JSON:
                        activateJsonView();
                        break;
                }
            }
        });

        iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
        iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
        iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png");
        iconPaste16x16 = ImageSource.getImage("/t3/utils/fc/16x16/paste.png");
        iconFind16x16 = ImageSource.getImage("/t3/utils/fc/16x16/find.png");
    }

    /**
     * Switches to the DocsTreeView.
     */
    public boolean activateTreeView() {
        // Each activate method returns false with nothing changed while busy; on success it also
        // sets the combo, so calls that do not come from the combo keep it in step with the shown
        // view.
        if (isBusy)
            return false;

        docsView.activateTreeView();
        setComboSelectedView(DocsViewContainer.Views.TREE);
        return true;
    }

    /**
     * Switches to the DocsTableView.
     */
    public boolean activateTableView() {
        if (isBusy)
            return false;

        docsView.activateTableView();
        setComboSelectedView(DocsViewContainer.Views.TABLE);
        return true;
    }

    /**
     * Switches to the JsonView.
     */
    public boolean activateJsonView() {
        if (isBusy)
            return false;

        docsView.activateJsonView();
        setComboSelectedView(DocsViewContainer.Views.JSON);
        return true;
    }

    /**
     * Kills the operation.
     */
    protected void killOperation() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // With no selection, the method returns quietly without a dialog.
        final Field field = docsView.getSelectedObject();
        if (field == null)
            return;
        // Even when a nested field is selected, the whole operation document is used, and its name
        // appears in the confirmation.
        final Document op = field.getDocRoot(); /* step up the tree to topmost node */
        if (op == null)
            return;
        // openConfirm returns true only when the user presses OK; cancelling or closing leaves the
        // operation running.
        final boolean confirmed = MessageDialog.openConfirm(getShell(), "Kill Operation", "WARNING!\n"
                + "Terminate running operations with extreme caution!\n"
                + "Only terminate operations initiated by clients "
                + "and do not terminate internal database operations.\n\n"
                + "Kill operation " + op.getName() + " ?");
        if (!confirmed)
            return;

        // The status line is updated only when the controller's killOperation returns true; it
        // shows the selected field's path, not the operation's name.
        if (docsViewController.killOperation(connection, database, this, op)) {
            showOperationStatus("Editing value of '" + field.getPathName() + "'");
        }
    }

    /**
     * Routes the generic delete action, such as the Shift+Del menu item, to killing the selected
     * operation.
     */
    public void deleteDocument() {
        killOperation();
    }

    /**
     * Fill context menu.
     *
     * @param menu   the context menu
     * @param states the enabled states of the menu items
     * @return null
     */
    protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        // Only the Kill item's enabled state depends on this; the other items follow the flags in
        // states.
        boolean allowUpdates = isAllowUpdates();

        MenuItem mnRefreshView = new AccMenuItem(menu, SWT.PUSH);
        mnRefreshView.setText("Refresh View");
        // MOD1 is the platform's primary modifier, Ctrl on most systems and Command on macOS.
        mnRefreshView.setAccelerator(SWT.MOD1 + 'R');
        mnRefreshView.setImage(iconBlank16x16);
        mnRefreshView.setEnabled(states.mnCollectionRefresh);
        mnRefreshView.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                refresh();
            }
        });

        // This separator is always added, since Refresh View is always present.
        new MenuItem(menu, SWT.SEPARATOR);

        // needsSep1 records that a group was just added, so a separator goes only between
        // non-empty groups; for example, with Kill and Copy both enabled, one separator follows
        // Kill and another precedes Step Into.
        boolean needsSep1 = false;
        if (states.mnCollectionDeleteDoc) {
            needsSep1 = true;
            MenuItem mnDelDoc = new AccMenuItem(menu, SWT.PUSH);
            mnDelDoc.setText("Kill Operation...");
            mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
            mnDelDoc.setEnabled(allowUpdates);
            mnDelDoc.setImage(iconBlank16x16);
            mnDelDoc.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    deleteDocument();
                }
            });
        }

        if (needsSep1) {
            new MenuItem(menu, SWT.SEPARATOR);
            needsSep1 = false;
        }
        // The three copy items share one flag, so they appear or are hidden together.
        if (states.mnCollectionCopyValue) {
            needsSep1 = true;
            MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Value To Clipboard");
            mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
            mnCopyValue.setImage(iconCopy16x16);
            mnCopyValue.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(true);
                }
            });
            MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
            mnCopyField.setText("Copy Field To Clipboard");
            mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
            mnCopyField.setImage(iconBlank16x16);
            mnCopyField.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(false);
                }
            });
            MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Document To Clipboard");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);
            mnCopyDoc.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    copyDocumentsToClipboard();
                }
            });
        }

        if (states.mnCollectionStepInto) {
            if (needsSep1) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSep1 = false;
            }
            MenuItem mnStepInto = new AccMenuItem(menu, SWT.PUSH);
            mnStepInto.setText("Step Into");
            mnStepInto.setAccelerator(SWT.CR);
            mnStepInto.setImage(iconBlank16x16);
            mnStepInto.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    stepInto();
                }
            });
            // Making Step Into the default item gives it the platform's default-item styling in
            // the menu.
            menu.setDefaultItem(mnStepInto);
        }

        if (states.mnCollectionStepIntoIndividually) {
            if (needsSep1) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSep1 = false;
            }
            MenuItem mnStepIntoIndividually = new AccMenuItem(menu, SWT.PUSH);
            mnStepIntoIndividually.setText("Step Into Individually");
            mnStepIntoIndividually.setAccelerator(SWT.SHIFT + SWT.CR);
            mnStepIntoIndividually.setImage(iconBlank16x16);
            mnStepIntoIndividually.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    stepIntoIndividually();
                }
            });
        }

        // As the last group, this does not reset needsSep1 after adding its separator.
        if (states.mnCollectionStepOut) {
            if (needsSep1) {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            MenuItem mnStepOut = new AccMenuItem(menu, SWT.PUSH);
            mnStepOut.setText("Step Out");
            mnStepOut.setAccelerator(SWT.BS);
            mnStepOut.setImage(iconBlank16x16);
            mnStepOut.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    stepOut();
                }
            });
        }

        // The items are added to the given menu in place; the method always returns null.
        return null;
    }
}
