/*
 * Builds an SWT tab that lists database roles in a one-column table, with a filter combo,
 * Add/Edit/Remove/Refresh buttons, a right-click menu, a host and database info bar, and a status
 * bar. Role data comes from the UserManagementController: refresh asks it for roles and feeds the
 * result into the TableViewer in a callback, while removeRoles asks it to delete roles and patches
 * the shared currentRolesList when it answers. Selection changes drive enableButtons, which works
 * with enableDelete and getEditCaption to decide which actions fit the selected rows. The
 * connection's server version gates adding, deleting and editing, and refresh queries the database
 * name last passed to setDatabaseInfo.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.userrolemanager.role.RoleDialog;
import t3.dataman.gui.userrolemanager.role.RoleDialog.Mode;
import t3.utils.OperatingSystem;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.Role.RoleTypes;

/**
 * Every widget is built inside the constructor, so the connection must already be usable when the
 * tab is created.
 */
public class RolesTab extends Composite {
    
    /**
     * Caption for a single user-defined role, and also the disabled placeholder when not exactly
     * one role is selected.
     */
    private static final String EDIT_CAPTION = "Edit...";
    /**
     * Shown instead of the edit caption when the single selected role is not user-defined, because
     * editRole then opens the dialog read-only.
     */
    private static final String VIEW_CAPTION = "View...";

    /**
     * getSelectedFilter maps combo indexes 0, 1 and 2 to ALL, USER and BUILTIN in this order.
     */
    private enum RoleFilters {
        ALL, USER, BUILTIN
    };

    protected final AppWindow appWindow;
    protected final UserManagementController userController;
            
    /**
     * Used for every controller call and for the version checks against 2.6.0 that gate Add,
     * Remove and the edit mode.
     */
    protected Connection connection; 
	/**
	 * Database that refresh passes to the controller; it stays null until setDatabaseInfo is
	 * called.
	 */
	protected String database;
	protected Composite databaseInfoBar;
	protected Label lblHostDescription;
	protected Label lblDB;
	protected Composite bottomStatusBar;
	protected Label lblStatus;
    
    /**
     * This is the same list object that showRoles hands to tvRoles as input. Removing deleted
     * roles from it and then refreshing the viewer drops their rows without fetching again.
     */
    protected List<Role> currentRolesList = new ArrayList<>();
    /**
     * Its selection index picks the active RoleFilters value, and any change triggers a refresh.
     */
    Combo comboFilter;
    TableViewer tvRoles;
    private Button btnAddRole;
    private Button btnEditRole;
    private Button btnDeleteRole;
    private Table tableRoles;
    private Button btnRefresh;
    
    public RolesTab(Composite parent, AppWindow appWindow, Connection connection, UserManagementController controller) {
        super(parent, SWT.NONE);
        this.appWindow = appWindow;
        this.connection = connection;
        userController = controller;
        
        // The fields are assigned first because building the widgets reads connection, for example
        // in the version checks for the Add button and the filter items.
        createDialogArea(this);
    }
    
    public Connection getConnection() {
        return connection;
    }

    protected void gotOverallFocus() {        
        appWindow.enableToolbarIndexTab();
    }

    
    /**
     * Stacks the info bar, separator, main area and status bar in a one-column grid. Creation
     * order is the visual order from top to bottom. Only the main area grabs vertical space, so it
     * takes all the leftover height.
     */
    protected void createDialogArea(Composite parent) {
        
        GridLayout layout = Components.zeroMarginGridLayout(1);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        parent.setLayout(layout);
        
        // - - - Info bar - - -
        createDatabaseInfoBar(parent);

        // - - - Separator - - -
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // --- Main content area ---
        Composite mainContainer = new Composite(parent, SWT.NONE);
        mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createMainContentArea(mainContainer);
        
        // - - - Status bar - - -
        createBottomStatusBar(parent);
        
        parent.pack(true);
        
    }
    
    /**
     * Uses a two-column grid. The filter row spans both columns, and the table cell spans one
     * column and four rows. The four buttons each take one row of the second column, so they stack
     * beside the table.
     */
    private void createMainContentArea(Composite container) {
        container.setLayout(Components.zeroMarginGridLayout(2));

    	Composite containerFilter = new Composite(container, SWT.NONE);
        containerFilter.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        containerFilter.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        Label lblFilter = new Label(containerFilter, SWT.NONE);
        lblFilter.setText("Filter roles by: ");
        comboFilter = new Combo(containerFilter, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboFilter.setItems(getRoleComboItems());
        comboFilter.select(0);
        // A filter change fetches again instead of filtering rows in place, because the USER
        // filter changes what is requested from the controller.
        comboFilter.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		refresh();
        	};
        });
        
    	Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayout(GridLayoutFactory.fillDefaults().create());
        containerTable.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).span(1,4).create());
        createRolesTable(containerTable);

        btnAddRole = new Button(container, SWT.PUSH);
        btnAddRole.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnAddRole.setText("Add...");
        // Adding is offered only on servers at 2.6.0 or later, and enableButtons applies the same
        // rule again after each selection change.
        btnAddRole.setEnabled(connection.isVersionOrLater(2, 6, 0));
        btnAddRole.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                addRole();
            }
        });

        btnEditRole = new Button(container, SWT.PUSH);
        btnEditRole.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnEditRole.setText("Edit...");
        // Edit and Remove start disabled because nothing is selected yet; enableButtons turns them
        // on once a selection exists.
        btnEditRole.setEnabled(false);
        btnEditRole.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                editRole();
            }
        });
        
        btnDeleteRole = new Button(container, SWT.PUSH);
        btnDeleteRole.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
        btnDeleteRole.setText("Remove");
        btnDeleteRole.setEnabled(false);
        btnDeleteRole.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                removeRoles();
            }
        });
        
        btnRefresh = new Button(container, SWT.PUSH);
        btnRefresh.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
        btnRefresh.setText("Refresh");
        btnRefresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                refresh();
            }
        });
    }

    private void createRolesTable(Composite container) {
        // TableColumnLayout needs a composite whose only child is the table, so the table gets its
        // own holder inside the grid cell.
        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tableRoles = new Table(containerTable, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);        
        tableRoles.setHeaderVisible(true);
        if (OperatingSystem.isWindows()) {
            tableRoles.setLinesVisible(false);
        } else {
            tableRoles.setLinesVisible(true);
        }        
        
        TableColumn colRole = new TableColumn(tableRoles, SWT.NONE);
        colRole.setText("Roles");

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // Weight 1 on the only column makes it fill the whole table width when the tab is resized.
        tableColumnLayout.setColumnData(colRole, new ColumnWeightData(1));
        
        containerTable.setLayout(tableColumnLayout);
                        
        tvRoles = new TableViewer(tableRoles);

        // Wraps the existing column so that the viewer's label provider supplies its text and
        // icon. Rows that are not a Role show "<unknown>" and the default image.
        new TableViewerColumn(tvRoles, colRole);
        tvRoles.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element == null || !(element instanceof Role))
                    return "<unknown>";
                Role role = (Role) element;
                return role.getName();
            }
            
            @Override
            public Image getImage(Object element) {
                if (null != element && element instanceof Role) {
                    return ImageSource.getImage(((Role) element).getIcon16x16());
                }
                return super.getImage(element);
            }
        });

        tvRoles.setContentProvider(new ArrayContentProvider());
        // Open events, such as a double-click or Enter on a row, go to editRole, which ignores any
        // selection that is not exactly one role.
        tvRoles.addOpenListener(new IOpenListener() {
            @Override
            public void open(OpenEvent event) {
                editRole();
            }
        });
        tvRoles.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                enableButtons();
            }
        });

        // The Delete key goes straight to removeRoles, which filters out built-in roles and asks
        // for confirmation itself.
        tableRoles.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL) {
                    removeRoles();
                }
            }
        });
        
        tableRoles.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                gotOverallFocus();
            }
        });

        // The menu is rebuilt each time it opens. Old items are disposed first so they don't pile
        // up, and then captions and enabled states are computed from the selection at that moment.
        final Menu popupMenu = new Menu(tableRoles);
        tableRoles.setMenu(popupMenu);
        popupMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                for (MenuItem item : popupMenu.getItems())
                    item.dispose();
                TableItem[] selItems = tableRoles.getSelection();
                if (selItems == null)
                    return;

                String editCaption = getEditCaption();
                final AccMenuItem mnEditRole = new AccMenuItem(popupMenu, SWT.NONE);
                // An empty caption means not exactly one Role is selected, so the item stays
                // visible but disabled and reads "Edit...".
                if (editCaption.isEmpty()) {
                    mnEditRole.setText(EDIT_CAPTION);
                    mnEditRole.setEnabled(false);
                } else {
                    mnEditRole.setText(editCaption);
                }
                // The accelerators only display Enter and Delete; the table already acts on those
                // keys through the open and key listeners.
                mnEditRole.setAccelerator(SWT.CR);
                mnEditRole.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        editRole();
                    }
                });

                final AccMenuItem mnRemoveRoles = new AccMenuItem(popupMenu, SWT.NONE);
                mnRemoveRoles.setText("Remove");
                mnRemoveRoles.setAccelerator(SWT.DEL);
                mnRemoveRoles.setEnabled(enableDelete());
                mnRemoveRoles.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        removeRoles();
                    }
                });
            };
        });
                
        // On Mac, repack the table and lay out its parent again asynchronously.
        // The parent layout of the table is a TableColumnLayout.
        if (OperatingSystem.isMac()) {
            tableRoles.pack();
            tableRoles.getParent().redraw();
            tableRoles.getDisplay().asyncExec(() -> {
                tableRoles.getParent().layout(true, true);
                });
        }    
    }

    /**
     * The info bar holds a server icon with the host label and a database icon with the database
     * label. Both labels stay empty until setDatabaseInfo fills them.
     */
    protected void createDatabaseInfoBar(Composite container) {
        // - - - Info bar - - -
        databaseInfoBar = new Composite(container, SWT.NONE);
        databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        GridLayout gridLayout = new GridLayout(8, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 5;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 3;
        gridLayout.marginRight = 3;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 2;
        databaseInfoBar.setLayout(gridLayout);

        Label hostImage = new Label(databaseInfoBar, SWT.NONE);
        hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        
        lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
        lblHostDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label dbImage = new Label(databaseInfoBar, SWT.NONE);
        dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        lblDB = new Label(databaseInfoBar, SWT.NONE);
        lblDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        
    }

    /**
     * Builds a bordered one-column bar holding lblStatus, stretched horizontally. It returns the
     * bar and also stores it in bottomStatusBar.
     */
    protected Composite createBottomStatusBar(Composite parent) {
        bottomStatusBar = new Composite(parent, SWT.BORDER);
        GridData barData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        bottomStatusBar.setLayoutData(barData);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginTop = 2;
        gridLayout.marginBottom = 2;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 3;
        gridLayout.marginRight = 3;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        bottomStatusBar.setLayout(gridLayout);

        lblStatus = new Label(bottomStatusBar, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        return bottomStatusBar;
    } 

    /**
     * Stores the name for later refreshes and shows the host summary and the database name.
     * Calling layout(true, true) re-measures the labels, whose text width has just changed.
     */
    public void setDatabaseInfo(String databaseName) {
        this.database = databaseName;
        lblHostDescription.setText(connection.getConnectionInfo().toShortString());
        lblDB.setText(databaseName);
        databaseInfoBar.layout(true, true);
    }

    public void refresh() {
        refresh(null);
    }
    
    /**
     * Example: with "Only Built-In Roles" at index 2, includeBuiltInRoles is true, so the
     * controller returns both kinds and the callback keeps only BUILTIN roles. With index 1
     * (USER), the controller is asked to leave built-in roles out, so no filtering happens here.
     */
    public void refresh(Role selectWhenDone) {
        final RoleFilters activeFilter = getSelectedFilter();
        boolean includeBuiltInRoles = !activeFilter.equals(RoleFilters.USER);
        userController.getRoles(connection, database, includeBuiltInRoles, true, 
                new Function<List<Role>, Void>() {
                    @Override
                    public Void apply(List<Role> roles) {
                        // The reply can arrive after the tab has been closed, and touching
                        // disposed SWT widgets throws an exception, so both callbacks stop early
                        // in that case.
                        if (isDisposed())
                            return null;
                        if (activeFilter.equals(RoleFilters.BUILTIN)) {
                            List<Role> onlyBuiltIn = new ArrayList<>();
                            for (Role role : roles) {
                                if (role.getRoleType().equals(Role.RoleTypes.BUILTIN)) {
                                    onlyBuiltIn.add(role);
                                }
                            }
                            roles = onlyBuiltIn;
                        }
                        showRoles(roles);
                        if (selectWhenDone != null) {
                            // Matches by name and database rather than by reference, so a Role
                            // from a dialog can still find its row in the freshly loaded list. The
                            // first match is selected, which fires the viewer's selection listener
                            // and updates the buttons.
                            for (Role role : currentRolesList) {
                                if (role.getName().equals(selectWhenDone.getName()) && 
                                    role.getDatabase().equals(selectWhenDone.getDatabase())) {
                                    tvRoles.setSelection(new StructuredSelection(role));
                                    break;
                                }
                            }
                        }
                        return null;
                    }
                }, 
                new Function<String, Void>() {
                    @Override
                    public Void apply(String errMsg) {
                        if (isDisposed())
                            return null;
                        MessageDialog.openError(getShell(), "Roles", "Could not read roles:\n" + errMsg);
                        return null;
                    }
                }
                );

    }
    
    private void showRoles(List<Role> roles) {
        // showRoles can also be reached from asynchronous callbacks, so it checks for disposal
        // again before replacing the list and the viewer input with the same object.
        if (isDisposed())
            return;
        currentRolesList = roles;
        tvRoles.setInput(roles);
    }
    
    /**
     * Opens the dialog in add mode on a blank user-defined role for the current database. On OK it
     * reloads the list and selects the created role by the name and database the dialog returns.
     * On cancel nothing is reloaded.
     */
    protected void addRole() {
        RoleDialog dlg = new RoleDialog(getShell(), userController, Mode.ADD_NEW_2_6);
        dlg.setConnection(connection);
        Role newUserDefRole = new Role("", database);
        newUserDefRole.setRoleType(RoleTypes.USER);
        dlg.setRole(newUserDefRole);
        int res = dlg.open();
        if (res != RoleDialog.OK)
            return;
        Role newRole = dlg.getRole();
        refresh(newRole);
    }
    
    private void editRole() {
        IStructuredSelection selection = (IStructuredSelection)tvRoles.getSelection();
        if (selection.size() != 1)
            return;
        Role selectedRole = (Role)selection.getFirstElement();

        // Example: a built-in role on a 2.6 server gives VIEW_2_6, and a user role on a 2.6 server
        // gives EDIT_2_6. Any role on an older server gives VIEW_2_4, because the version check
        // runs last and overrides the earlier choice.
        RoleDialog.Mode mode;
        if (!selectedRole.getRoleType().equals(RoleTypes.USER)) {
            mode = Mode.VIEW_2_6;
        } else
            mode = Mode.EDIT_2_6;
        if (!connection.isVersionOrLater(2, 6, 0))
            mode = Mode.VIEW_2_4;
        RoleDialog editor = new RoleDialog(getShell(), userController, mode);
        editor.setConnection(connection);
        editor.setRole(selectedRole);
        int res = editor.open();
        // The view modes return even after OK, since nothing could have changed; only an accepted
        // EDIT_2_6 dialog reloads the list and reselects the role.
        if (res != RoleDialog.OK || mode == Mode.VIEW_2_6 || mode == Mode.VIEW_2_4)// viewing only
            return;
        refresh(editor.getRole());
    }

    /**
     * Reads the selection straight from the table widget, so rows whose data is not a Role are
     * skipped rather than cast.
     */
    protected void removeRoles() {
        TableItem[] selItems = tableRoles.getSelection();
        if (selItems == null || selItems.length == 0)
            return;

        // A single built-in role is refused at once, before a list is built or a question is
        // asked.
        if (selItems.length == 1 && selItems[0].getData() instanceof Role
               && ((Role) selItems[0].getData()).getRoleType().equals(Role.RoleTypes.BUILTIN)) {
            MessageDialog.openInformation(getShell(), "Remove Role", "Built-in roles cannot be removed.");
            return;
        }

        // Example: with three rows selected and one of them built-in, roles holds two and the
        // question reads "Remove 2 selected user-defined roles?". If every selected role is
        // built-in, roles stays empty and the same refusal message as above is shown.
        List<Role> roles = new ArrayList<>();
        for (TableItem selItem : selItems) {
            if (!(selItem.getData() instanceof Role))
                continue;
            Role role = (Role) selItem.getData();
            if (role.getRoleType().equals(Role.RoleTypes.BUILTIN)) // can't delete built-in roles
                continue;
            roles.add(role);
        }
        if (roles.size() == 0) {
            MessageDialog.openInformation(getShell(), "Remove Role", "Built-in roles cannot be removed.");
            return;
        }
           
        boolean confirmed = MessageDialog.openQuestion(getShell(), "Remove Roles",  
                (roles.size() == 1) ? "Remove selected user-defined role?" : "Remove " + roles.size() + " selected user-defined roles?"); 
        if(!confirmed) {
            return;
        }
        
        // The table and all buttons stay disabled while the delete runs; each of the two callbacks
        // enables them again.
        enableUI(false);
        
        final Display display = getShell().getDisplay();
        // The last argument runs any Runnable it receives on the SWT UI thread through asyncExec,
        // which is where widget access is allowed.
        userController.deleteRoles(connection, roles, 
                new Function<List<Role>,Object>() {
                    @Override
                    public Object apply(List<Role> deletedRoles) {
                        if (isDisposed())
                            return null;
                        // Removes the deleted roles from the shared list. refresh(true, true) then
                        // rebuilds the rows from it and updates the labels of those that remain.
                        for (Role role : deletedRoles)
                            currentRolesList.remove(role);
                        enableUI(true);
                        tvRoles.refresh(true, true);
                        return null;
                    }
                }, 
                new Function<Triple<List<Role>, Role, String>, Object>() {
                    @Override
                    public Object apply(Triple<List<Role>, Role, String> params) {
                        if (isDisposed())
                            return null;
                        // On a partial failure, the roles in params.first are dropped just as on
                        // success. params.second is the role that failed, and the name is left
                        // empty when it is null. params.third is the error text shown below it.
                        for (Role role : params.first)
                            currentRolesList.remove(role);
                        tvRoles.refresh(true, true);
                        String failedName = "";
                        if (params.second != null)
                            failedName = params.second.getName();
                        MessageDialog.openError(getShell(), "Remove Roles", "Failed to remove role " +
                                failedName + "\n\n" + params.third);
                        enableUI(true);
                        return null;
                    }
                },
                (r) -> {
                    display.asyncExec(r);
                });
    }
    
    /**
     * Disabling switches off the table and all four buttons. Enabling hands the decision to
     * enableButtons, so Add, Edit and Remove follow the selection and server version instead of
     * all turning on.
     */
    protected void enableUI(boolean enabled) {
        tableRoles.setEnabled(enabled);
        if (enabled)
            enableButtons();
        else {
            btnAddRole.setEnabled(enabled);
            btnEditRole.setEnabled(enabled);
            btnDeleteRole.setEnabled(enabled);
            btnRefresh.setEnabled(enabled);
        }
    }
    
    /**
     * Servers at 2.6.0 or later get three entries in RoleFilters order, while older servers get a
     * single entry.
     */
    private String[] getRoleComboItems() {
        if (connection.isVersionOrLater(2, 6, 0))
            return new String[] { "Built-In and User-Defined Roles", "Only User-Defined Roles", "Only Built-In Roles" };
        return new String[] { "Only Built-In Roles" };
    }
    
    /**
     * getSelectionIndex returns -1 when nothing is selected, and that falls through to ALL.
     */
    private RoleFilters getSelectedFilter() {
        switch (comboFilter.getSelectionIndex()) {
        case 0:
            return RoleFilters.ALL;
        case 1:
            return RoleFilters.USER;
        case 2:
            return RoleFilters.BUILTIN;
        default:
            return RoleFilters.ALL;
        }
    }

    /**
     * Example: with no selection, Edit and Remove are off. With two or more rows, Edit is off and
     * reads "Edit...". With one Role, Edit is on and shows "View..." or "Edit..." from
     * getEditCaption. Remove also needs every selected role to be user-defined and the server to
     * be 2.6 or later, and Refresh is always on.
     */
    protected void enableButtons() {
        boolean is2_6 = connection.isVersionOrLater(2, 6, 0);
        TableItem[] selItems = tableRoles.getSelection();
        btnRefresh.setEnabled(true);
        btnAddRole.setEnabled(is2_6);
        if (selItems == null || selItems.length == 0) {
            btnEditRole.setEnabled(false);
            btnDeleteRole.setEnabled(false);
        } else {
            if (selItems.length > 1) {
                btnEditRole.setText(EDIT_CAPTION);
                btnEditRole.setEnabled(false);
            } else {
                if (selItems[0].getData() instanceof Role) {
                    btnEditRole.setText(getEditCaption());
                    btnEditRole.setEnabled(true);
                }
            }
            btnDeleteRole.setEnabled(enableDelete() && is2_6);
        }
    }
    
    /**
     * Returns false as soon as any selected Role is not USER, and rows without Role data are
     * ignored. An empty selection yields true, and enableButtons only calls this method when
     * something is selected.
     */
    protected boolean enableDelete() {
        TableItem[] selItems = tableRoles.getSelection();
        if (selItems == null)
            return false;
        for (TableItem selItem : selItems) {
            if (selItem.getData() instanceof Role) {
                if (!((Role) selItem.getData()).getRoleType().equals(Role.RoleTypes.USER))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string for zero rows, several rows or a single non-Role row. Otherwise it
     * returns "View..." for a role that is not user-defined and "Edit..." for a user-defined one.
     * The popup menu treats the empty result as a sign to disable its edit item.
     */
    protected String getEditCaption() {
        TableItem[] selItems = tableRoles.getSelection();
        if (selItems == null || selItems.length != 1)
            return "";
        if (selItems[0].getData() instanceof Role) {
            if (!((Role) selItems[0].getData()).getRoleType().equals(Role.RoleTypes.USER))
                return VIEW_CAPTION;
            else
                return EDIT_CAPTION;
        } else
            return "";
    }

}
