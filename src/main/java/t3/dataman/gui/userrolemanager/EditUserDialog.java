/*
 * A JFace dialog for adding a new database user or editing an existing one, with a connection and
 * database info bar, name and password fields, a table of granted roles and a JSON editor for
 * custom data. The user object must be in place before the dialog area is built. New users get one
 * from the constructor; existing users get one from setUser. Role grants and revokes change that
 * user object directly and then refresh the role table. On OK, the typed name, password and
 * validated custom data are copied into the user, which is handed to the controller's asynchronous
 * add or update. Its callbacks run on the display thread and either close the dialog or show the
 * error and re-enable OK.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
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

import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * The dialog closes with OK only from the controller's success callback, not directly from
 * okPressed, so the dialog stays open while the add or update query runs.
 */
public class EditUserDialog extends SmartSizeDialogBase {

    private final String INFO_PASSWORD_NOT_SHOWN = "The password is set, but not shown. Use the field above to set a new password.";
    /**
     * The same wording is set as the initial hint text in createUserNameBox, before updateContents
     * picks a hint by isNewUser.
     */
    private final String INFO_PASSWORD_SHOWN = "Use the field above to set the password. The password must be set.";

    /**
     * SWT treats a zero echo character as no masking, so the password field shows plain text while
     * this value is set.
     */
    private final char PWD_ECHO_CHAR_NONE = '\0';
    /**
     * Assigned once in the constructor depending on the platform: a filled circle character on Mac
     * and Windows, an asterisk elsewhere.
     */
    private final char PWD_ECHO_CHAR_ASTERISK;

    protected final UserManagementController userController;
    /**
     * Selects the add or update path in okPressed, the OK button label and the password hint shown
     * by updateContents.
     */
    protected boolean isNewUser;
    protected Connection connection;
    protected String database;
    /**
     * For an edit this stays null until setUser is called, and createRolesTab dereferences it, so
     * setUser must run before the dialog is opened.
     */
    protected User user;

    protected Composite databaseInfoBar;
    protected Label lblHostDescription;
    protected Label lblDB;
    protected Text txtUserPwd;
    Label lblPasswordHint;

    private JsonEditor customDataEditor;
    private Text txtUserName;
    private Table roleTable;
    private TableViewer tvRoles;
    private Button btnOK;
    private TabFolder tabFolder;
    private TabItem tabCustomData;
    /**
     * Captured in setUser; updateUser compares the edited name against it and passes it to the
     * controller so the existing user can be found. It stays null for new users, which never reach
     * updateUser.
     */
    private String originalUserName;

    /**
     * For a new user, an empty User is created and the title is set here. For an edit, the title
     * is set later by setUser.
     */
    public EditUserDialog(Shell parentShell, boolean isNewUser, UserManagementController userController) {
        super(parentShell);
        this.userController = userController;
        this.isNewUser = isNewUser;
        if (isNewUser) {
            user = new User();
            setShellText("Add User");
        }

        // Both branches assign the final field, as the language requires for a final field without
        // an initializer.
        if (OperatingSystem.isMac() || OperatingSystem.isWindows()) {
            PWD_ECHO_CHAR_ASTERISK = '\u25CF';
        } else {
            PWD_ECHO_CHAR_ASTERISK = '*';
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite)super.createDialogArea(parent);
        GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Minimum size of 600 by 400 for the whole content area, applied through the grid layout
        // data.
        gd_container.minimumWidth = 600;
        gd_container.minimumHeight = 400;
        container.setLayoutData(gd_container);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        container.setLayout(layout);

        // Children of a one-column grid stack top to bottom in creation order: info bar,
        // separator, name and password rows, then the tab folder, which takes the remaining space.
        createDatabaseInfoBar(container);

        Label separator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        createUserNameBox(container);

        tabFolder = new TabFolder(container, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // create the roles tab
        TabItem tabRoles = new TabItem(tabFolder, SWT.NONE);
        tabRoles.setText("Roles");
        tabRoles.setControl(createRolesTab(tabFolder));

        // create the json/custom data tab
        tabCustomData = new TabItem(tabFolder, SWT.NONE);
        tabCustomData.setText("Custom Data");
        tabCustomData.setControl(createCustomDataTab(tabFolder));

        return container;
    }

    /**
     * Builds a three-column grid where every row fills exactly three cells: label, field and an
     * extra cell. Empty labels fill unused cells so the fields line up.
     */
    protected void createUserNameBox(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        container.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(0, 0, 0, 0).create());

        // first row: user name
        Label lblName = new Label(container, SWT.NONE);
        lblName.setText("Name:");
        txtUserName = new Text(container, SWT.BORDER);
        txtUserName.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
        new Label(container, SWT.NONE); // placeholder for alignment

        // second row: password
        Label lblPassword = new Label(container, SWT.NONE);
        lblPassword.setText("Password:");
        txtUserPwd = new Text(container, SWT.BORDER);
        txtUserPwd.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
        // The password starts masked; the eye icon below toggles between this character and no
        // masking.
        txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);

        // create the icon button to show/hide the password
        final Label lblToggle = Components.createIconButton(container);
        lblToggle.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblToggle.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye.png"));
        // This layout data, with a 20 by 20 size hint, is the one in effect because it replaces
        // the data set just above.
        lblToggle.setLayoutData(GridDataFactory.fillDefaults().hint(20, 20).create());
        lblToggle.setAlignment(SWT.CENTER);
        lblToggle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    // mouse left the button while the user was holding
                    // the mouse button pressed
                    return;
                }
                // A zero echo character means the password is currently visible, so this click
                // masks it again and restores the open-eye icon. Otherwise it unmasks and shows
                // the blocked-eye icon.
                if (txtUserPwd.getEchoChar() == PWD_ECHO_CHAR_NONE) {
                    txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
                    lblToggle.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye.png"));
                } else {
                    txtUserPwd.setEchoChar(PWD_ECHO_CHAR_NONE);
                    lblToggle.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye-blocked_tn.png"));
                }
            }
        });

        // third row: password hint
        new Label(container, SWT.NONE); // placeholder for alignment
        // The hint sits in the middle column under the password field, with empty labels in the
        // first and third cells.
        lblPasswordHint = new Label(container, SWT.NONE);
        lblPasswordHint.setText("Use the field above to set the password. The password must be set.");
        lblPasswordHint.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        new Label(container, SWT.NONE); // placeholder for alignment
    }

    /**
     * Eight columns are declared but only four labels are added, so the host icon, host text,
     * database icon and database name sit on one row at the left. updateContents fills both text
     * labels later.
     */
    protected void createDatabaseInfoBar(Composite container) {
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

    protected Control createCustomDataTab(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 5;
        layout.marginTop = 0;
        container.setLayout(layout);

        // create the label
        Label lblEditor = new Label(container, SWT.NONE);
        lblEditor.setText("Custom Data");

        // create the JSON editor
        Composite containerEditor = new Composite(container, SWT.NONE);
        containerEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        containerEditor.setLayout(Components.zeroMarginGridLayout(1));
        // The editor starts with an empty JSON object until updateContents replaces it with the
        // user's custom data.
        customDataEditor = new JsonEditor(containerEditor, SWT.NONE, 13);
        customDataEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        customDataEditor.getDocument().set("{\n}");

        // create a button to validate the json
        Button btnValidate = new Button(container, SWT.PUSH);
        btnValidate.setText("Validate JSON");
        btnValidate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        btnValidate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passing true shows a confirmation when parsing succeeds. okPressed passes false,
                // so only errors are shown there.
                validateJson(true);
            }
        });

        return container;
    }

    /**
     * A two-column grid: the role table grabs the remaining width on the left, and the grant and
     * revoke buttons stack on the right.
     */
    protected Control createRolesTab(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 5;
        layout.marginTop = 0;
        container.setLayout(layout); // create the container for the table

        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // create the table and its columns
        roleTable = new Table(containerTable, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
        roleTable.setHeaderVisible(true);
        if (OperatingSystem.isWindows()) {
            roleTable.setLinesVisible(false);
        } else {
            roleTable.setLinesVisible(true);
        }
        TableColumn col1 = new TableColumn(roleTable, SWT.NONE);
        col1.setText("Role");
        TableColumn col2 = new TableColumn(roleTable, SWT.NONE);
        col2.setText("Database");
        // automatically resize the columns aka put the same size for all columns
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(col1, new ColumnWeightData(5));
        tableColumnLayout.setColumnData(col2, new ColumnWeightData(5));
        containerTable.setLayout(tableColumnLayout);
        // define column content
        tvRoles = new T3TableViewer(roleTable);
        TableViewerColumn tvCol1 = new TableViewerColumn(tvRoles, col1);
        TableViewerColumn tvCol2 = new TableViewerColumn(tvRoles, col2);
        tvCol1.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows that are not Role objects render as blank text.
                if (element == null || !(element instanceof Role)) {
                    return "";
                }
                return ((Role) element).getName();
            }

            @Override
            public Image getImage(Object element) {
                if (element != null && element instanceof Role) {
                    return ImageSource.getImage(((Role) element).getIcon16x16());
                } else {
                    // ColumnLabelProvider returns no image by default, so non-Role rows show no
                    // icon.
                    return super.getImage(element);
                }
            }
        });
        tvCol2.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A role without a database shows an empty cell rather than a null string.
                if (element == null || !(element instanceof Role)) {
                    return "";
                }
                String db = ((Role)element).getDatabase();
                if (db == null) {
                    return "";
                } else {
                    return db;
                }
            }
        });

        // attach the content
        tvRoles.setContentProvider(new ArrayContentProvider());
        // The viewer is not re-fed a new input. grantRoles and revokeRoles change the user and
        // then refresh this viewer to show the result.
        tvRoles.setInput(user.getRoles());

        // handle DEL key for roles
        roleTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The Delete key in the table does the same as the Revoke Roles button and menu
                // item.
                if (e.keyCode == SWT.DEL) {
                    revokeRoles();
                }
            }
        });

        // create a context menu for the table
        Menu popupMenu = new Menu(roleTable);
        roleTable.setMenu(popupMenu);
        popupMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // clear the menu first
                MenuItem[] items = popupMenu.getItems();
                for (MenuItem item : items) {
                    item.dispose();
                }
                // Revoke Roles
                AccMenuItem mnRevokeRoles = new AccMenuItem(popupMenu, SWT.NONE);
                mnRevokeRoles.setText("Revoke Roles");
                // The accelerator shows Delete beside the item; the actual Delete key press is
                // handled by the key listener on the table.
                mnRevokeRoles.setAccelerator(SWT.DEL);
                TableItem[] sel = roleTable.getSelection();
                // With no rows selected the item is disabled, although revokeRoles would also
                // return early in that case.
                mnRevokeRoles.setEnabled(sel != null && sel.length > 0);
                mnRevokeRoles.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        revokeRoles();
                    }
                });
            }
        });

        // On Mac the table is packed, redrawn, and its parent laid out again once the current
        // event finishes, after the tab contents are in place.
        if (OperatingSystem.isMac()) {
            roleTable.pack();
            roleTable.getParent().redraw();

            // re-layout the table's parent asynchronously
            roleTable.getDisplay().asyncExec(() -> roleTable.getParent().layout(true, true));
        }

        // add a container for the buttons
        Composite containerButtons = new Composite(container, SWT.NONE);
        // The button column grabs vertical space only, leaving horizontal space to the table.
        containerButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        GridLayout glButtons = Components.zeroMarginGridLayout(1);
        glButtons.verticalSpacing = 2;
        containerButtons.setLayout(glButtons);
        // add a button to grant new roles
        Button btnGrant = new Button(containerButtons, SWT.PUSH);
        btnGrant.setText("Grant Roles...");
        btnGrant.setAlignment(SWT.CENTER);
        btnGrant.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                grantRoles();
            }
        });
        // add a button to revoke existing roles
        Button btnRevoke = new Button(containerButtons, SWT.PUSH);
        btnRevoke.setText("Revoke Roles");
        btnRevoke.setAlignment(SWT.CENTER);
        btnRevoke.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                revokeRoles();
            }
        });

        return container;
    }

    /**
     * Requires connection, database and user to be set and the widgets to exist. The password
     * field is always emptied, so an edit never shows the stored password, and the custom data
     * text comes from the controller's JSON for this user.
     */
    protected void updateContents() {
        lblHostDescription.setText(connection.getConnectionInfo().toShortString());
        lblDB.setText(database);
        databaseInfoBar.layout(true, true);

        txtUserName.setText(user.getName());
        txtUserPwd.setText("");
        if (isNewUser) {
            lblPasswordHint.setText(INFO_PASSWORD_SHOWN);
        } else {
            lblPasswordHint.setText(INFO_PASSWORD_NOT_SHOWN);
        }
        customDataEditor.getDocument().set(userController.getCustomDataJson(user));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is kept so addUser and updateUser can disable it while their query runs
        // and re-enable it on failure.
        btnOK = createButton(parent, IDialogConstants.OK_ID, isNewUser ? "Add User" : "Update User", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    /**
     * For a new user the database name is also stored on the user. For an edit, the user's own
     * database is left unchanged.
     */
    public void setDatabaseInfo(Connection connection, String databaseName) {
        this.connection = connection;
        database = databaseName;
        if (isNewUser) {
            user.setDatabase(databaseName);
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * Sets the title and records the name before any editing, so a later rename can be detected in
     * updateUser.
     */
    public void setUser(User user) {
        this.user = user;
        setShellText("Edit User " + user.getName());
        originalUserName = user.getName();
    }

    @Override
    protected void okPressed()
    {
        // Name and password are copied into the user before validation. If the JSON is invalid the
        // dialog stays open, and the next OK copies them again.
        user.setName(txtUserName.getText());
        user.setPwd(txtUserPwd.getText());
        Document jsonDoc = validateJson(false);
        if (jsonDoc == null) {
            return;
        }
        user.setCustomData(jsonDoc);

        // Neither branch closes the dialog here; closing happens in the controller's success
        // callback.
        if (isNewUser) {
            addUser();
        } else {
            updateUser();
        }
    }

    /**
     * Returns the parsed custom data, or null when parsing fails. On failure it reports the
     * message with row and column, switches to the Custom Data tab and puts the caret at the error
     * position, so the user lands on the problem.
     */
    protected Document validateJson(boolean showConfirmation) {
        Document jsonDoc = null;
        try {
            jsonDoc = userController.validateCustomData(customDataEditor.getDocument().get());
            if(showConfirmation) {
                MessageDialog.openInformation(getShell(), "JSON Validation", "JSON ok");
            }
        } catch (JsonParseException ex) {
            MessageDialog.openInformation(getShell(), "JSON Validation", "Custom data contains invalid JSON:\n" +
                    ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
            tabFolder.setSelection(tabCustomData);
            customDataEditor.setSelection(ex.getErrPos(), ex.getErrPos());
        }
        return jsonDoc;
    }

    /**
     * Removes each selected role from the user, skipping rows whose data is not a Role. With no
     * selection nothing changes and the table is not refreshed.
     */
    protected void revokeRoles() {
        TableItem[] selItems = roleTable.getSelection();
        if (selItems == null || selItems.length == 0) {
            return;
        }

        for (TableItem selItem : selItems) {
            if (selItem.getData() instanceof Role) {
                user.revokeRole((Role) selItem.getData());
            }
        }

        tvRoles.refresh(true, true);
    }

    /**
     * Opens a role picker for the same connection and database. On any result other than OK the
     * user is left unchanged; otherwise every selected role is granted before a single refresh.
     */
    protected void grantRoles() {
        RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), userController, connection, database);
        roleDlg.setOkText("Grant");
        int res = roleDlg.open();
        if (res != IDialogConstants.OK_ID) {
            return;
        }

        List<Role> roles = roleDlg.getSelectedRoles();
        for (Role role : roles) {
            user.grantRole(role);
        }

        tvRoles.refresh(true, true);
    }

    /**
     * OK is disabled so the user cannot be submitted twice while the query runs. The display is
     * captured now, and the last argument posts each callback to it with asyncExec, so the
     * callbacks run on the UI thread.
     */
    protected void addUser() {
        btnOK.setEnabled(false);
        Display display = getShell().getDisplay();
        userController.addUser(connection, database, user, new Function<User, Void>() {
            @Override
            public Void apply(User user) {
                // Both callbacks check the role table first because the dialog may have been
                // closed, disposing its widgets, before the query finished.
                if (roleTable.isDisposed())
                    return null; // user has closed the dialog while we were executing the query
                // Calls the base implementation directly: this class's own okPressed would copy
                // and submit the user again instead of closing the dialog.
                EditUserDialog.super.okPressed();
                return null;
            } }, new Function<String, Void>() {
                @Override
                public Void apply(String errMsg) {
                    if (roleTable.isDisposed())
                        return null; // user has closed the dialog while we were executing the query
                    MessageDialog.openError(getShell(), "Add User", "Failed to add user \"" + user.getName() + "\".\n\n" + errMsg);
                    // After a failure the dialog stays open with the user's input, and OK is
                    // enabled again for a retry.
                    btnOK.setEnabled(true);
                    return null;
                } }, r -> display.asyncExec(r));
    }

    /**
     * A rename first needs confirmation, because it means dropping the original user and inserting
     * it again under the new name. If the user declines, the dialog stays open, OK stays enabled
     * and nothing is sent.
     */
    protected void updateUser() {
        if (!originalUserName.equals(user.getName())) {
            boolean confirmed = MessageDialog.openQuestion(getShell(), "Update User",
                    "MongoDB doesn't directly support changing the name of an existing user.\n\n" +
                            "Do you want to drop the original user and re-insert it under the new name?");
            if (!confirmed) {
                return;
            }
        }
        btnOK.setEnabled(false);
        Display display = getShell().getDisplay();
        // The original name is passed along with the edited user, whose name may already differ
        // from it.
        userController.updateUser(connection, database, user, originalUserName, new Function<User, Void>() {
            @Override
            public Void apply(User user) {
                if (roleTable.isDisposed())
                    return null; // user has closed the dialog while we were executing the query
                // Success closes the dialog through the base implementation, the same way addUser
                // does.
                EditUserDialog.super.okPressed();
                return null;
            } }, new Function<String, Void>() {
                @Override
                public Void apply(String errMsg) {
                    if (roleTable.isDisposed())
                        return null; // user has closed the dialog while we were executing the query
                    // The error names the user by its new name, which can differ from the original
                    // when a rename failed.
                    MessageDialog.openError(getShell(), "Update User", "Failed to update user \"" + user.getName() + "\".\n\n" + errMsg);
                    btnOK.setEnabled(true);
                    return null;
                } }, r -> display.asyncExec(r));
    }
}
