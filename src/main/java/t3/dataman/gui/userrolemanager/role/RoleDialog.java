/*
 * Modal SWT/JFace dialog that adds, edits or views one database role: its name and database, the
 * users it is granted to, the privileges it holds and the roles it inherits from. The role shown
 * is a clone held in roleCache. Privilege and inherited-role edits change only that clone, and OK
 * in add or edit mode sends it to the UserManagementController. Grantee add, remove and refresh
 * calls go to the controller as soon as the user acts. Every controller call is asynchronous: its
 * success and failure callbacks are posted back to the UI thread through Display.asyncExec, and
 * each checks for disposal or re-enables the widgets it disabled before the call.
 */
package t3.dataman.gui.userrolemanager.role;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.userrolemanager.EditUserDialog;
import t3.dataman.gui.userrolemanager.RoleSelectionDialog;
import t3.dataman.gui.userrolemanager.UserSelectionDialog;
import t3.utils.OperatingSystem;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

public class RoleDialog extends SmartSizeDialogBase {
  /**
   * Header texts for the grantees list, switched by the two refresh buttons to show which scope
   * was loaded last.
   */
  protected static final String DISPLAY_LOCAL_GRANTEES = "Users in current DB who have been granted this role:";
  protected static final String DISPLAY_ALL_GRANTEES = "Users in all DBs who have been granted this role:";
  /**
   * Picks which editing features are active: only ADD_NEW_2_6 makes the name editable and turns
   * off the grantees tab, only EDIT_2_6 sends an update on OK, and both VIEW modes disable the
   * privilege and role buttons.
   */
  public static enum Mode {
    ADD_NEW_2_6,
    EDIT_2_6,
    VIEW_2_6,
    VIEW_2_4
  }

  /**
   * Working copy of the role being shown; it must be set through setRole before the contents are
   * filled in, because updateShellFromRoleCache reads it without a null check.
   */
  protected Role roleCache;
  protected Connection connection;
  /**
   * Runs every server-side operation; each of its calls takes a success callback, a failure
   * callback and an executor for those callbacks.
   */
  protected final UserManagementController controller;
  protected final Mode mode;

  /**
   * Grantees currently listed, which is also the input of tvGrantees; add and remove callbacks
   * change this list in place and then refresh the viewer.
   */
  protected List<User> grantees = new ArrayList<>();
  /**
   * Scope of the last grantee load, true for the current database only; editGrantee reloads with
   * the same scope.
   */
  protected boolean isLocalGrantees = true;

  protected Text txtName;
  protected Text txtDatabase;
  protected Table tableGrantees;
  protected TableViewer tvGrantees;
  protected Button btnScanAllDBs;
  protected Button btnAddGrantee;
  protected Button btnRemoveGrantees;
  protected Button btnScanCurrentDB;
  protected Button btnEditGrantee;

  private Button btnAddPrivilege;
  private Button btnEditPrivilege;
  private Button btnRemovePrivilege;
  private Tree treePrivileges;
  protected TreeViewer tvPrivileges = null;

  protected TableViewer tvRoles = null;
  private Table tableRoles;
  private Button btnGrantRoles;
  private Button btnRevokeRoles;

  protected TabFolder tabFolder;
  protected TabItem tabGrantees;
  protected TabItem tabPrivileges;
  protected TabItem tabRoles;

  /**
   * Blocking is turned on, so open() returns only after the dialog closes and its return value can
   * be compared with Window.OK. The shell title comes from the mode, and the style is
   * application-modal, so other windows of the application take no input while it is open.
   */
  public RoleDialog(Shell parentShell, UserManagementController controller, Mode mode) {
    super(parentShell);
    this.controller = controller;
    this.mode = mode;
    setBlockOnOpen(true);
    setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);

    switch(mode) {
    case ADD_NEW_2_6:
      setShellText("Add New Role");
      break;
    case EDIT_2_6:
      setShellText("Edit Role");
      break;
    case VIEW_2_6:
      setShellText("View Role");
      break;
    case VIEW_2_4:
      setShellText("View Role");
    default:
      break;
    }
  }

  /**
   * Stores a clone, so privilege and role edits made in the dialog never touch the caller's Role;
   * the caller reads the result back through getRole after OK.
   */
  public void setRole(Role role) {
    roleCache = role.clone();
  }

  /**
   * Returns the working copy itself, including changes made before a cancel.
   */
  public Role getRole() {
    return roleCache;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * Copies the two text fields into the cached role just before it is sent to the controller; a
   * null cache is left untouched.
   */
  private void updateCachedRoleFromShell() {
    if (roleCache == null) {
      return;
    }
    roleCache.setName(txtName.getText());
    roleCache.setDatabase(txtDatabase.getText());
  }

  /**
   * Pushes the cached role into the widgets. The viewers get the role's own privilege and role
   * collections as input, so later changes to those collections show after a refresh. The null
   * checks skip viewers that have not been built.
   */
  private void updateShellFromRoleCache() {
    txtName.setText(roleCache.getName());
    txtDatabase.setText(roleCache.getDatabase());

    if(tvPrivileges != null) {
      tvPrivileges.setInput(roleCache.getPrivileges());
      tvPrivileges.refresh();
    }

    if(tvRoles != null) {
      tvRoles.setInput(roleCache.getRoles());
      tvRoles.refresh();
    }
  }

  /**
   * Fills every widget from the cached role and, in every mode except add, starts a grantee load
   * for the current database. The widgets must already exist.
   */
  protected void updateContents() {
    updateShellFromRoleCache();
    if (enableGrantees()) {
      getGrantees(false);
    }
  }

  /**
   * A new role has no grantees yet, so only the edit and view modes load them.
   */
  protected boolean enableGrantees() {
    return (mode == Mode.EDIT_2_6 || mode == Mode.VIEW_2_6 || mode == Mode.VIEW_2_4);
  }

  /**
   * Enabling turns on add and both refresh buttons, then sets Open and Remove from the current
   * selection. Disabling turns off all five buttons.
   */
  protected void enableGranteeButtons(boolean enabled) {
    btnAddGrantee.setEnabled(enabled);
    btnScanCurrentDB.setEnabled(enabled);
    btnScanAllDBs.setEnabled(enabled);
    if (enabled) {
      setGranteeButtonStates();
    }
    else {
      btnRemoveGrantees.setEnabled(enabled);
      btnEditGrantee.setEnabled(enabled);
    }
  }

  /**
   * Remove works on any non-empty selection and Open only on exactly one row. For example, with
   * three rows selected Remove is enabled and Open is disabled.
   */
  protected void setGranteeButtonStates() {
    TableItem[] selItems = tableGrantees.getSelection();
    if (selItems == null || selItems.length == 0) {
      btnRemoveGrantees.setEnabled(false);
      btnEditGrantee.setEnabled(false);
    }
    else {
      btnRemoveGrantees.setEnabled(true);
      // can only edit one grantee at a time
      btnEditGrantee.setEnabled(selItems.length == 1);
    }
  }

  /**
   * Loads the role's grantees from the current database only or from all databases. The grantee
   * buttons stay disabled until a callback arrives, so only one load or change runs at a time from
   * this tab.
   */
  protected void getGrantees(boolean scanAllDBs) {
    isLocalGrantees = !scanAllDBs;
    enableGranteeButtons(false);
    final Display display = getShell().getDisplay();
    // Both callbacks run on the UI thread through asyncExec. If the dialog closed during the load,
    // tabGrantees is disposed and the result is dropped. On failure the controller still returns
    // the users it found, so params.first is shown after the error message, and params.second is
    // the error text.
    controller.getGrantees(connection, roleCache, scanAllDBs,
        new Function<List<User>, Void>() {
      @Override
      public Void apply(List<User> users) {
        if (tabGrantees.isDisposed()) {
          return null;
        }
        grantees = users;
        tvGrantees.setInput(grantees);
        enableGranteeButtons(true);
        return null;
      }
    },
    new Function<Tuple<List<User>, String>, Void>() {
      @Override
      public Void apply(Tuple<List<User>, String> params) {
        if (tabGrantees.isDisposed()) {
          return null;
        }
        MessageDialog.openError(getShell(), "Retrieving Grantees", "Failed to retrieve grantees.\n\n" + params.second);
        grantees = params.first;
        tvGrantees.setInput(grantees);
        enableGranteeButtons(true);
        return null;
      }
    },
    (r) -> display.asyncExec(r));
  }

  /**
   * Builds the two-column form (labels left, fields right) above a tab folder that spans both
   * columns and takes all extra space. The minimum size is 450 by 400 pixels.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite)super.createDialogArea(parent);
    GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd_container.minimumWidth = 450;
    gd_container.minimumHeight = 400;
    container.setLayoutData(gd_container);

    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 10;
    container.setLayout(layout);

    Label lblName = new Label(container, SWT.NULL);
    lblName.setText("Name:");

    txtName = new Text(container, SWT.BORDER);
    txtName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
    // Role names can be typed only when adding; an existing role keeps its name. The database
    // field is never editable.
    txtName.setEditable(mode == Mode.ADD_NEW_2_6);

    Label lblDatabase = new Label(container, SWT.NULL);
    lblDatabase.setText("Database:");

    txtDatabase = new Text(container, SWT.BORDER);
    txtDatabase.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
    txtDatabase.setEditable(false);

    tabFolder = new TabFolder(container, SWT.NONE);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    tabGrantees = new TabItem(tabFolder, SWT.NONE);
    tabGrantees.setText("Granted To");
    createGranteesTab();

    tabPrivileges = new TabItem(tabFolder, SWT.NONE);
    tabPrivileges.setText("Privileges");
    createPrivilegesTab();

    tabRoles = new TabItem(tabFolder, SWT.NONE);
    tabRoles.setText("Roles");
    createRolesTab();

    // A new role has no grantees yet, so the dialog opens on the Privileges tab instead.
    if(mode == Mode.ADD_NEW_2_6) {
      tabFolder.setSelection(tabPrivileges);
    }

    if(mode != Mode.VIEW_2_4) {
    }

    // Packs with changed=true, so every child's layout is recomputed before the dialog sizes
    // itself.
    container.pack(true);

    return container;
  }

  /**
   * Grid of two columns: the header label spans both, the table sits left with the Add, Open and
   * Remove column to its right, and the two refresh buttons fill the first cell of the next row.
   */
  private void createGranteesTab() {
    Composite container = new Composite(tabFolder, SWT.NONE);
    tabGrantees.setControl(container);
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 5;
    layout.marginTop = 0;
    container.setLayout(layout);

    final Label lblGranteeSet = new Label(container, SWT.NONE);
    lblGranteeSet.setText(DISPLAY_LOCAL_GRANTEES);
    lblGranteeSet.setLayoutData(GridDataFactory.fillDefaults().grab(true,  false).span(2, 1).align(SWT.FILL, SWT.CENTER).create());

    Composite containerTable = new Composite(container, SWT.NONE);
    containerTable.setLayout(GridLayoutFactory.fillDefaults().create());
    containerTable.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).create());

    createGranteesTable(containerTable);

    Composite containerButtonCol = new Composite(container, SWT.NULL);
    containerButtonCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    containerButtonCol.setLayout(Components.zeroMarginGridLayout(1));

    btnAddGrantee = new Button(containerButtonCol, SWT.PUSH);
    btnAddGrantee.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
    btnAddGrantee.setText("Add...");
    btnAddGrantee.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addGrantees();
      }
    });

    btnEditGrantee = new Button(containerButtonCol, SWT.PUSH);
    btnEditGrantee.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
    btnEditGrantee.setText("Open...");
    btnEditGrantee.setEnabled(false);
    btnEditGrantee.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        editGrantee();
      }
    });

    btnRemoveGrantees = new Button(containerButtonCol, SWT.PUSH);
    btnRemoveGrantees.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
    btnRemoveGrantees.setText("Remove");
    btnRemoveGrantees.setEnabled(false);
    btnRemoveGrantees.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        removeGrantees();
      }
    });

    // Each refresh button sets the header text first and then reloads, so the label always names
    // the scope of the list being loaded.
    Composite containerScanButtons = new Composite(container, SWT.NONE);
    containerScanButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    containerScanButtons.setLayout(Components.zeroMarginGridLayout(2));

    btnScanCurrentDB = new Button(containerScanButtons, SWT.PUSH);
    btnScanCurrentDB.setText("Refresh for current DB");
    btnScanCurrentDB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        lblGranteeSet.setText(DISPLAY_LOCAL_GRANTEES);
        getGrantees(false);
      }
    });

    btnScanAllDBs = new Button(containerScanButtons, SWT.PUSH);
    btnScanAllDBs.setText("Refresh for all DBs");
    btnScanAllDBs.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        lblGranteeSet.setText(DISPLAY_ALL_GRANTEES);
        getGrantees(true);
      }
    });

    // In add mode this still leaves the table and buttons disabled, because enableGranteesTab
    // overrides the argument for ADD_NEW_2_6.
    enableGranteesTab(true);
  }

  /**
   * Turns the whole grantees tab on or off. In add mode it always stays off, since the role does
   * not exist on the server yet.
   */
  protected void enableGranteesTab(boolean enabled) {
    if (mode == Mode.ADD_NEW_2_6) enabled = false; // can't assign users to a new role
    tableGrantees.setEnabled(enabled);
    enableGranteeButtons(enabled);
  }

  /**
   * Wraps the table in its own composite because TableColumnLayout must be the layout of a
   * composite whose only child is the table. The single column has weight 1, so it always fills
   * the table width.
   */
  protected void createGranteesTable(Composite container) {
    Composite containerTable = new Composite(container, SWT.NONE);
    containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    tableGrantees = new Table(containerTable, SWT.MULTI
        | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    tableGrantees.setHeaderVisible(true);
    // Grid lines are hidden on Windows and shown on other platforms.
    if(OperatingSystem.isWindows()) {
      tableGrantees.setLinesVisible(false);
    }
    else {
      tableGrantees.setLinesVisible(true);
    }
    // DEL calls removeGrantees directly, and that call returns at once on an empty selection.
    tableGrantees.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if(e.keyCode == SWT.DEL) {
          removeGrantees();
        }
      }
    });

    TableColumn colUser = new TableColumn(tableGrantees, SWT.NONE);
    colUser.setText("User");

    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    tableColumnLayout.setColumnData(colUser, new ColumnWeightData(1));

    containerTable.setLayout(tableColumnLayout);

    tvGrantees = new TableViewer(tableGrantees);
    final TableViewerColumn tvCol1 = new TableViewerColumn(tvGrantees, colUser);

    tvCol1.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element == null || !(element instanceof User)) return "";
        // Rows show the user as "name @ database", for example "alice @ admin", because an
        // all-database scan can list users with the same name from different databases.
        return ((User)element).getName() + " @ " + ((User)element).getDatabase();
      }

      @Override
      public Image getImage(Object element) {
        if (element instanceof User) {
          return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");
        }
        return super.getImage(element);
      }
    });

    tvGrantees.setContentProvider(new ArrayContentProvider());
    // Keeps Open and Remove in step with the selection after every change.
    tvGrantees.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        setGranteeButtonStates();
      }

    });

    // The context menu is rebuilt each time it opens: old items are disposed, then new ones are
    // created with enabled states taken from the selection at that moment.
    final Menu popupMenu = new Menu(tableGrantees);
    tableGrantees.setMenu(popupMenu);
    popupMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        MenuItem[] items = popupMenu.getItems();
        for (MenuItem item : items) {
          item.dispose();
        }

        final TableItem[] selItems = tableGrantees.getSelection();
        if (selItems == null) return;

        AccMenuItem mnEditGrantee = new AccMenuItem(popupMenu, SWT.NONE);
        mnEditGrantee.setText("Open User...");
        // Open needs exactly one row and Remove needs at least one. The DEL accelerator shown here
        // is only a hint, because the table's own key listener handles the key.
        mnEditGrantee.setEnabled(selItems.length == 1);
        mnEditGrantee.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            editGrantee();
          }
        });

        AccMenuItem mnRemoveGrantee = new AccMenuItem(popupMenu, SWT.NONE);
        mnRemoveGrantee.setText("Remove");
        mnRemoveGrantee.setEnabled(selItems.length > 0);
        mnRemoveGrantee.setAccelerator(SWT.DEL);
        mnRemoveGrantee.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            removeGrantees();
          }
        });
      }
    });


    // On macOS the table is packed and the parent is laid out again later through asyncExec, after
    // the widget tree is fully built.
    if(OperatingSystem.isMac()) {
      tableGrantees.pack();
      tableGrantees.getParent().redraw();
      tableGrantees.getDisplay().asyncExec(() -> {
        tableGrantees.getParent().layout(true, true);
      });
    }
  }

  /**
   * Grid of two columns: the tree spans five rows on the left, and Add, Edit and Remove stack in
   * the right column.
   */
  private void createPrivilegesTab() {
    Composite container = new Composite(tabFolder, SWT.NONE);
    tabPrivileges.setControl(container);
    final GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 5;
    layout.marginTop = 0;
    container.setLayout(layout);

    Label lblPrivileges = new Label(container, SWT.NONE);
    lblPrivileges.setText("Privileges granted to this role:");
    lblPrivileges.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).create());

    final Composite containerTree = new Composite(container, SWT.NONE);
    containerTree.setLayout(GridLayoutFactory.fillDefaults().create());
    containerTree.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 5).create());

    createPrivilegesTree(containerTree);

    btnAddPrivilege = new Button(container, SWT.PUSH);
    btnAddPrivilege.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
    btnAddPrivilege.setText("Add...");
    btnAddPrivilege.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addPrivilege();
      }
    });

    btnEditPrivilege = new Button(container, SWT.PUSH);
    btnEditPrivilege.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
    btnEditPrivilege.setText("Edit...");
    btnEditPrivilege.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        editPrivilege();
      }
    });

    btnRemovePrivilege = new Button(container, SWT.PUSH);
    btnRemovePrivilege.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
    btnRemovePrivilege.setText("Remove");
    btnRemovePrivilege.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        removePrivileges();
      }
    });

    // Enables all three buttons at first, except in view modes. After that, the selection listener
    // below decides Edit and Remove each time the selection changes.
    enablePrivilegesTab(true);
    tvPrivileges.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        // In view modes the listener returns early, so the buttons stay disabled as
        // enablePrivilegesTab left them.
        if(mode == Mode.VIEW_2_6 || mode == Mode.VIEW_2_4) { return; }
        IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
        // The tree holds Privilege nodes with child elements such as Action. Edit needs exactly
        // one top-level Privilege, while Remove needs every selected node to be a Privilege. For
        // example, one privilege plus one of its actions gives Edit off and Remove off.
        boolean editPrivilege = selection.size() == 1 && selection.getFirstElement() instanceof Privilege;
        boolean removePrivilege = selection.size() > 0;
        for(Object element : selection.toList()) {
          removePrivilege = removePrivilege && (element instanceof Privilege);
          if(!removePrivilege) { break; } // short circuit to prevent redundant checks 
        }
        btnEditPrivilege.setEnabled(editPrivilege);
        btnRemovePrivilege.setEnabled(removePrivilege);
      }
    });
  }

  /**
   * Opens PrivilegeDialog seeded with a new privilege whose resource uses the role's database. On
   * OK the result is added to the cached role's privilege collection, which is the tree's input,
   * and the tree is refreshed. Nothing reaches the server until the role dialog's OK.
   */
  protected void addPrivilege() {
    PrivilegeDialog privilegeDialog = new PrivilegeDialog(getShell(), controller);
    privilegeDialog.setShellText("Add New Privilege");
    privilegeDialog.setPrivilege(new Privilege(Resource.CreateResource(txtDatabase.getText(), "")));
    privilegeDialog.setConnection(connection);
    int dialogResult = privilegeDialog.open();
    if(dialogResult == Window.OK) {
      roleCache.getPrivileges().add(privilegeDialog.getPrivilege());
      tvPrivileges.refresh();
    }
  }

  /**
   * Works on a single selected node. If that node is a child rather than a Privilege, the tree
   * path's first segment gives the owning Privilege. A node that appears under more than one path
   * is logged and skipped, because the owner would be ambiguous.
   */
  protected void editPrivilege() {
    IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
    if(selection.size() != 1) { return; }
    Privilege selectedPrivilege = null;
    Object element = selection.getFirstElement();
    if(element instanceof Privilege) {
      selectedPrivilege = (Privilege) selection.getFirstElement();
    } else {
      ITreeSelection ts = (ITreeSelection) selection;
      TreePath[] paths = ts.getPathsFor(element);
      if(paths.length != 1) {
        Logger.error("Failed to extract the path {0}", Arrays.toString(paths));
        return;
      }
      selectedPrivilege = (Privilege) paths[0].getFirstSegment();
    }
    PrivilegeDialog privilegeDialog = new PrivilegeDialog(getShell(), controller);
    privilegeDialog.setShellText("Edit Privilege");
    privilegeDialog.setPrivilege(selectedPrivilege);
    privilegeDialog.setConnection(connection);
    int dialogResult = privilegeDialog.open();
    if(dialogResult == Window.OK) {
      // The edited result is copied into the existing Privilege object, so the tree keeps the same
      // element and the cached role's collection keeps it in the same place.
      privilegeDialog.getPrivilege().copyTo(selectedPrivilege);
      tvPrivileges.refresh(true); 
    }
  }

  /**
   * The tree follows the argument even in view modes, so privileges can still be browsed and
   * expanded there. Only the three buttons are forced off.
   */
  protected void enablePrivilegesTab(boolean enabled) {
    treePrivileges.setEnabled(enabled);

    if(mode == Mode.VIEW_2_6 || mode == Mode.VIEW_2_4) enabled = false;
    btnAddPrivilege.setEnabled(enabled);
    btnEditPrivilege.setEnabled(enabled);
    btnRemovePrivilege.setEnabled(enabled);

  }

  /**
   * Removes the top-level Privilege of every selected path from the cached role. If both a
   * privilege and one of its children are selected, the second removal of the same privilege finds
   * nothing to remove.
   */
  protected void removePrivileges() {
    IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
    if(selection.size() == 0) { return; }
    ITreeSelection ts = (ITreeSelection) selection;
    for(TreePath path : ts.getPaths()) {
      roleCache.getPrivileges().remove(path.getFirstSegment());
    }
    tvPrivileges.refresh();
  }

  /**
   * Uses the same wrapping as the grantees table: TableColumnLayout's tree counterpart needs a
   * composite that holds only the tree, and the single column fills the width.
   */
  private void createPrivilegesTree(Composite container) {
    Composite containerTreeCol = new Composite(container, SWT.NONE);
    containerTreeCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    containerTreeCol.setLayout(Components.zeroMarginGridLayout(1));

    Composite containerTree = new Composite(containerTreeCol, SWT.NONE);
    containerTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    treePrivileges = new Tree(containerTree, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL |
        SWT.V_SCROLL);
    treePrivileges.setHeaderVisible(true);
    if(OperatingSystem.isWindows()) {
      treePrivileges.setLinesVisible(false);
    }
    else {
      treePrivileges.setLinesVisible(true);
    }

    TreeColumn colPrivilege = new TreeColumn(treePrivileges, SWT.NONE);
    colPrivilege.setText("Privilege");

    TreeColumnLayout layout = new TreeColumnLayout();
    layout.setColumnData(colPrivilege, new ColumnWeightData(1));
    containerTree.setLayout(layout);

    tvPrivileges = new TreeViewer(treePrivileges);
    new TreeViewerColumn(tvPrivileges, colPrivilege);
    tvPrivileges.setLabelProvider(new PrivilegesTreeLabelProvider());
    tvPrivileges.setContentProvider(new PrivilegesTreeContentProvider());
    // Orders top-level nodes by category: privileges on any resource first (0), then cluster
    // privileges (1), then other privileges (2), and all other elements last (3). Within a
    // category the default viewer comparator sorts by label text.
    tvPrivileges.setSorter(new ViewerSorter() {
      @Override
      public int category(Object element) {
        if(element instanceof Privilege) {
          Privilege p = (Privilege) element;
          if(p.getResource().isAnyResource()) {
            return 0;
          } else if(p.getResource().isCluster()) {
            return 1;
          } else {
            return 2;
          }
        } else {
          return 3;
        }
      }
    });

    // Keyboard and double-click shortcuts run only while the matching button is enabled, so they
    // follow the mode and selection rules set in the selection listener.
    treePrivileges.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if(e.keyCode == SWT.DEL) {
          if(btnRemovePrivilege.isEnabled()) { removePrivileges(); }
        } else if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
          if(btnEditPrivilege.isEnabled()) { editPrivilege(); }
        }
      }      
    });

    treePrivileges.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {
        if(btnEditPrivilege.isEnabled()) { editPrivilege(); }
      }
    });

    // Rebuilt on every show. The Edit and Remove items show enabled only for a single Privilege
    // outside VIEW_2_6, and their handlers still check the buttons, so in VIEW_2_4 the items do
    // nothing when clicked.
    final Menu popupMenu = new Menu(treePrivileges);
    treePrivileges.setMenu(popupMenu);
    popupMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        MenuItem[] items = popupMenu.getItems();
        for (MenuItem item : items) {
          item.dispose();
        }
        IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
        AccMenuItem mnEditPrivilege = new AccMenuItem(popupMenu, SWT.NONE);
        mnEditPrivilege.setText("Edit Privilege...");
        mnEditPrivilege.setEnabled(!mode.equals(Mode.VIEW_2_6) && (selection.size() == 1) && (selection.getFirstElement() instanceof Privilege));
        mnEditPrivilege.setAccelerator(SWT.CR);
        mnEditPrivilege.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            if(btnEditPrivilege.isEnabled()) { editPrivilege(); }
          }
        });
        AccMenuItem mnRemovePrivilege = new AccMenuItem(popupMenu, SWT.NONE);
        mnRemovePrivilege.setText("Remove Privilege");
        mnRemovePrivilege.setEnabled(!mode.equals(Mode.VIEW_2_6) && (selection.size() == 1) && (selection.getFirstElement() instanceof Privilege));
        mnRemovePrivilege.setAccelerator(SWT.DEL);
        mnRemovePrivilege.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            if(btnRemovePrivilege.isEnabled()) { removePrivileges(); }
          }
        });

        new MenuItem(popupMenu, SWT.SEPARATOR);

        AccMenuItem mnExplainAction = new AccMenuItem(popupMenu, SWT.NONE);
        mnExplainAction.setText("Explain Action");
        // Available only when exactly one Action node is selected. The handler reads the selection
        // captured when the menu opened, then shows the action's name and description in an
        // information box.
        mnExplainAction.setEnabled((selection.size() == 1) && (selection.getFirstElement() instanceof Action));
        mnExplainAction.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            Action selectedAction = (Action) selection.getFirstElement();
            MessageDialog.openInformation(getShell(),
                "Explain Action: " + selectedAction.getName(), 
                String.format("%s:%n%n%s", selectedAction.getName(), selectedAction.getDescription()));
          }
        });
      }
    });

    if(OperatingSystem.isMac()) {
      treePrivileges.pack();
      treePrivileges.getParent().redraw();
      treePrivileges.getDisplay().asyncExec(() -> {
        treePrivileges.getParent().layout(true, true);
      });
    }
  }

  /**
   * Grid of two columns: the roles table spans two rows on the left, with Add above Remove on the
   * right.
   */
  private void createRolesTab() {
    Composite container = new Composite(tabFolder, SWT.NONE);
    tabRoles.setControl(container);
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 5;
    layout.marginTop = 0;
    container.setLayout(layout);

    Label lblRoles = new Label(container, SWT.NONE);
    lblRoles.setText("Other roles from which this role inherits privileges:");
    lblRoles.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).align(SWT.FILL, SWT.CENTER).create());

    Composite containerTable = new Composite(container, SWT.NONE);
    containerTable.setLayout(GridLayoutFactory.fillDefaults().create());
    containerTable.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).span(1, 2).create());

    createRolesTable(containerTable);

    btnGrantRoles = new Button(container, SWT.PUSH);
    btnGrantRoles.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
    btnGrantRoles.setText("Add...");
    btnGrantRoles.addSelectionListener(new SelectionAdapter() { 
      @Override
      public void widgetSelected(SelectionEvent e) {
        addRoles();
      }
    });

    btnRevokeRoles = new Button(container, SWT.PUSH);
    btnRevokeRoles.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
    btnRevokeRoles.setText("Remove");
    btnRevokeRoles.addSelectionListener(new SelectionAdapter() { 
      @Override
      public void widgetSelected(SelectionEvent e) {
        revokeRoles();
      }
    });

    // As on the privileges tab, the table stays enabled in view modes and only the two buttons are
    // turned off.
    enableRolesTab(true);
  }

  protected void enableRolesTab(boolean enabled) {
    tableRoles.setEnabled(enabled);
    if(mode == Mode.VIEW_2_6 || mode == Mode.VIEW_2_4) { enabled = false; }
    btnGrantRoles.setEnabled(enabled);
    btnRevokeRoles.setEnabled(enabled);
  }

  /**
   * Two columns with equal weights of 5, so Role and Database each take half of the table width.
   * The same single-child composite wrapping is used for TableColumnLayout.
   */
  protected void createRolesTable(Composite container) {
    Composite containerTable = new Composite(container, SWT.NONE);
    containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    tableRoles = new Table(containerTable, SWT.MULTI
        | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    tableRoles.setHeaderVisible(true);
    if(OperatingSystem.isWindows()) {
      tableRoles.setLinesVisible(false);
    }
    else {
      tableRoles.setLinesVisible(true);
    }
    tableRoles.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if(e.keyCode == SWT.DEL) {
          if(btnRevokeRoles.isEnabled()) { revokeRoles(); }
        }
      }
    });

    TableColumn colRole = new TableColumn(tableRoles, SWT.NONE);
    colRole.setText("Role");

    TableColumn colDB = new TableColumn(tableRoles, SWT.NONE);
    colDB.setText("Database");

    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    tableColumnLayout.setColumnData(colRole, new ColumnWeightData(5));
    tableColumnLayout.setColumnData(colDB, new ColumnWeightData(5));

    containerTable.setLayout(tableColumnLayout);

    tvRoles = new TableViewer(tableRoles);
    final TableViewerColumn tvCol1 = new TableViewerColumn(tvRoles, colRole);
    final TableViewerColumn tvCol2 = new TableViewerColumn(tvRoles, colDB);

    tvCol1.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element == null || !(element instanceof Role)) return "";
        return ((Role)element).getName();
      }

      @Override
      public Image getImage(Object element) {
        // Each role supplies its own icon path, which ImageSource turns into the image shown
        // beside its name.
        if (null != element) {
          if (element instanceof Role) {              
            return ImageSource.getImage(((Role) element).getIcon16x16());
          }
        }
        return super.getImage(element);
      }

    });

    tvCol2.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element == null || !(element instanceof Role)) return "";
        return ((Role)element).getDatabase();
      }
    });

    tvRoles.setContentProvider(new ArrayContentProvider());

    final Menu popupMenu = new Menu(tableRoles);
    tableRoles.setMenu(popupMenu);
    // Rebuilt on every show. The label changes between singular and plural with the selection
    // count.
    popupMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        MenuItem[] items = popupMenu.getItems();
        for (MenuItem item : items) {
          item.dispose();
        }
        final TableItem[] selItems = tableRoles.getSelection();
        if (selItems == null) return;


        AccMenuItem mnRevokeRoles = new AccMenuItem(popupMenu, SWT.NONE);
        mnRevokeRoles.setText(selItems.length == 1 ? "Revoke Role" : "Revoke Roles");
        mnRevokeRoles.setEnabled(selItems.length > 0);
        mnRevokeRoles.setAccelerator(SWT.DEL);
        // This second setEnabled replaces the one above, so the item's enabled state follows the
        // Remove button and not the selection count.
        mnRevokeRoles.setEnabled(btnRevokeRoles.isEnabled());
        mnRevokeRoles.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            if(btnRevokeRoles.isEnabled()) { revokeRoles(); }
          }
        });
      }
    });


    if(OperatingSystem.isMac()) {
      tableRoles.pack();
      tableRoles.getParent().redraw();
      tableRoles.getDisplay().asyncExec(() -> {
        tableRoles.getParent().layout(true, true);
      });
    }
  }

  /**
   * Asks for confirmation, then revokes this role from every selected user on the server. Each
   * user key maps to the same one-element list holding roleCache.
   */
  protected void removeGrantees() {
    final TableItem[] selItems = tableGrantees.getSelection();
    if (selItems == null || selItems.length == 0) return;

    // Confirmation text uses the count when several are selected, for example "Revoke this role
    // from the 3 selected grantees?".
    boolean confirmed = MessageDialog.openQuestion(getShell(), "Remove Grantees",
        selItems.length == 1 ?
            "Revoke this role from the selected grantee?" :
              "Revoke this role from the " + selItems.length + " selected grantees?");
    if (!confirmed) return;

    final List<Role> revokedRoles = new ArrayList<Role>();
    revokedRoles.add(roleCache);

    final HashMap<User, List<Role>> revokedUsers = new HashMap<>();

    for (TableItem selItem : selItems) {
      if (selItem.getData() instanceof User) {
        revokedUsers.put((User)selItem.getData(), revokedRoles);
      }
    }

    Display display = getShell().getDisplay();
    // On success the revoked users are removed from the shown list. On failure, params.first holds
    // the users revoked before the failure, and they are still removed. params.second is the user
    // that failed, which may be null, and params.third is the error text. Both callbacks drop out
    // if the dialog has been disposed.
    controller.revokeRoles(connection, revokedUsers,
        new Function<List<User>, Object>() {
      @Override
      public Object apply(List<User> revokedUsers) {
        if (tabGrantees.isDisposed()) { return null; }
        for (User revokedUser : revokedUsers) {
          grantees.remove(revokedUser);
        }
        tvGrantees.refresh(true, true);
        return null;
      }
    },
    new Function<Triple<List<User>, User, String>, Object>() {
      @Override
      public Object apply(Triple<List<User>, User, String> params) {
        if (tabGrantees.isDisposed()) { return null; }

        for (User revokedUser : params.first) {
          grantees.remove(revokedUser);
        }
        tvGrantees.refresh(true, true);

        String failedName = "";
        if (params.second != null) failedName = params.second.getName();
        MessageDialog.openError(getShell(),
            "Removing Grantees",
            "Failed to remove grantee " + failedName + ".\n\n" + params.third);

        return null;
      }
    },
    (r) -> display.asyncExec(r));
  }

  /**
   * Lets the user pick users for the role's database, then grants this role to them on the server
   * right away.
   */
  protected void addGrantees() {
    UserSelectionDialog dlg = new UserSelectionDialog(getShell(), controller, connection, txtDatabase.getText());
    int res = dlg.open();
    if (res != Window.OK) return;

    List<Role> roles = new ArrayList<>();
    roles.add(roleCache);
    List<User> users = dlg.getSelectedUsers();
    Display display = getShell().getDisplay();
    // Users returned as granted are added only if no listed grantee matches them, so repeated
    // grants do not duplicate rows. The failure callback does the same with the users granted
    // before the failure, then names the user that failed, falling back to an empty name when
    // params.second is null.
    controller.grantRoles(connection, users, roles,
        new Function<List<User>, Void>() {
      @Override
      public Void apply(List<User> newGrantees) {
        if (tabGrantees.isDisposed()) { return null; }
        for (User newGrantee : newGrantees) {
          if (!isGranteeAlreadyShowing(newGrantee)) {
            grantees.add(newGrantee);
          }
          tvGrantees.refresh(true, true);
        }
        return null;
      }
    },
    new Function<Triple<List<User>, User, String>, Object>() {
      @Override
      public Object apply(Triple<List<User>, User, String> params) {
        if (tabGrantees.isDisposed()) { return null; }
        for (User newGrantee : params.first) {
          if (!isGranteeAlreadyShowing(newGrantee)) {
            grantees.add(newGrantee);
          }
          tvGrantees.refresh(true, true);
        }

        String failedName = "";
        if (params.second != null) failedName = params.second.getName();
        MessageDialog.openError(getShell(),
            "Add Grantees",
            "Failed to grant this role to " + failedName + ".\n\n" + params.third);

        return null;
      }
    },
    (r) -> display.asyncExec(r));
  }

  /**
   * Linear scan using User.matches instead of equals, so the result depends on that method's
   * notion of the same user.
   */
  protected boolean isGranteeAlreadyShowing(User newGrantee) {
    for (User grantee : grantees) {
      if (grantee.matches(newGrantee)) return true;
    }
    return false;
  }

  /**
   * Opens the single selected grantee in EditUserDialog on a clone, so cancelling leaves the
   * listed user unchanged. After OK the grantee list is reloaded with the last scope, because the
   * user's edits may have changed their grants.
   */
  protected void editGrantee() {
    TableItem[] selItems = tableGrantees.getSelection();
    if (selItems == null || selItems.length != 1) return;
    if (!(selItems[0].getData() instanceof User)) return;

    User grantee = (User) selItems[0].getData();

    EditUserDialog userDialog = new EditUserDialog(getShell(), false, controller);
    userDialog.setDatabaseInfo(connection, grantee.getDatabase());
    userDialog.setUser(grantee.clone());

    int res = userDialog.open();
    if (res != Window.OK) return;
    getGrantees(!isLocalGrantees);
  }

  /**
   * Lets the user pick roles from this role's database and adds them as inherited roles of the
   * cached role only. The server sees them when OK sends the role.
   */
  protected void addRoles() {
    RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), controller, connection, roleCache.getDatabase());
    roleDlg.setOkText("Add");
    int res = roleDlg.open();
    if (res != Window.OK) return;

    List<Role> roles = roleDlg.getSelectedRoles();
    roleCache.grantRoles(roles);
    tvRoles.refresh(true, true);
  }

  /**
   * Removes the selected inherited roles from the cached role only; rows whose data is not a Role
   * are skipped.
   */
  protected void revokeRoles() {
    TableItem[] selItems = tableRoles.getSelection();
    if (selItems == null || selItems.length == 0) return;

    List<Role> revokedRoles = new ArrayList<>();
    for (TableItem selItem : selItems) {
      if (selItem.getData() instanceof Role) {
        revokedRoles.add((Role)selItem.getData());
      }
    }
    roleCache.revokeRoles(revokedRoles);

    tvRoles.refresh(true, true);
  }

  /**
   * In add and edit mode the dialog stays open until the controller replies, and the success
   * callback closes it. View modes close at once with nothing sent.
   */
  @Override
  protected void okPressed() {
    switch(mode) {
    case ADD_NEW_2_6:
      createNewRole();
      break;
    case EDIT_2_6:
      updateRole();
      break;
    case VIEW_2_6:
    case VIEW_2_4:
    default:
      super.okPressed();
      break;
    }
  }

  /**
   * Disables all three tabs so the role cannot change while the request is in flight. It then
   * copies the text fields into the cache and asks the controller to create the role.
   */
  protected void createNewRole() {
    // disable things while we work
    enablePrivilegesTab(false);
    enableRolesTab(false);
    enableGranteesTab(false);
    updateCachedRoleFromShell();
    Display display = getShell().getDisplay();
    controller.createRole(connection, roleCache,
        new Function<Role, Object>() {
      @Override
      public Object apply(Role role) {
        // Calls the base okPressed directly; calling okPressed here would reach this class's
        // override and send the request again.
        RoleDialog.super.okPressed();
        return null;
      }
    },
    new Function<Tuple<Role, String>, Object>() {
      @Override
      public Object apply(Tuple<Role, String> params) {
        // After showing the error, the tabs are re-enabled so the user can correct the role and
        // press OK again. The grantees tab stays off because the mode is add.
        MessageDialog.openError(getShell(),
            "Add Role",
            "Failed to add role:\n\n" + params.second);
        // re-enable the shell
        enablePrivilegesTab(true);
        enableRolesTab(true);
        enableGranteesTab(true);

        return null;
      }
    },
    (r) -> display.asyncExec(r));
  }

  /**
   * Same flow as createNewRole, but the cached role is sent as an update to an existing role.
   */
  protected void updateRole() {
    enablePrivilegesTab(false);
    enableRolesTab(false);
    enableGranteesTab(false);
    updateCachedRoleFromShell();
    Display display = getShell().getDisplay();
    controller.updateRole(connection, roleCache,
        new Function<Role, Object>() {
      @Override
      public Object apply(Role role) {
        // Closes through the base okPressed for the same reason as in createNewRole, which avoids
        // sending the update again.
        RoleDialog.super.okPressed();
        return null;
      }
    },
    new Function<Tuple<Role, String>, Object>() {
      @Override
      public Object apply(Tuple<Role, String> params) {
        // Shows the controller's error text, then re-enables the privilege, role and grantee tabs,
        // which were disabled for the request.
        MessageDialog.openError(getShell(),
            "Update Role",
            "Failed to update role:\n\n" + params.second);

        // re-enable the shell
        enablePrivilegesTab(true);
        enableRolesTab(true);
        enableGranteesTab(true);

        return null;
      }
    },
    (r) -> display.asyncExec(r));
  }
}
