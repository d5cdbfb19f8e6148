/*
 * Lets the user pick database users, either by typing a name or by selecting rows from a table of
 * the users defined in a chosen database. createDialogArea builds a combo of database names, a
 * name field and a multi-select table. updateContents then loads the default database's users, and
 * each combo selection loads that database's users. Users are requested from the controller
 * asynchronously and cached per database in dbUsers; the callbacks get a runner that posts them to
 * the display thread. okPressed gathers the typed name and the selected rows into selectedUsers,
 * which callers read through getSelectedUsers.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

public class UserSelectionDialog extends SmartSizeDialogBase {
    protected UserManagementController controller;
    protected Connection connection;
    protected String defaultDatabase;

    /**
     * Maps a database name to its users, filled only by the success callback in getDatabaseUsers;
     * a name already present skips the controller request.
     */
    protected HashMap<String, List<User>> dbUsers = new HashMap<>();
    /**
     * Filled only in okPressed, by appending the typed user and the selected rows.
     */
    protected List<User> selectedUsers = new ArrayList<>();

    protected Text txtUserName;
    protected Label lblUserName;
    protected Label lblChooseUsers;
    private Combo comboDBs;
    private Table usersTable;
    private TableViewer tvUsers;

    public UserSelectionDialog(Shell parentShell, UserManagementController controller, Connection connection, String defaultDatabase) {
        super(parentShell);
        this.controller = controller;
        this.connection = connection;
        this.defaultDatabase = defaultDatabase;

        setShellText("Choose User(s)");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_container.widthHint = 450;
        // Height is two thirds of the shell's current height with integer division, e.g. a 601 px
        // shell gives a 400 px hint.
        gd_container.heightHint = getShell().getSize().y * 2 / 3;
        container.setLayoutData(gd_container);

        Label lblDatabase = new Label(container, SWT.NONE);
        lblDatabase.setText("Select database where users are defined");

        comboDBs = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboDBs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        comboDBs.setText(defaultDatabase);
        // i tracks each name's position so select(i) marks the default database; if no name equals
        // defaultDatabase, nothing is selected by this loop.
        int i = 0;
        for (String database : connection.getDatabaseNames()) {
            comboDBs.add(database);
            if (database.equals(defaultDatabase)) {
                comboDBs.select(i);
            }
            i++;
        }
        comboDBs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A negative index means no item is selected, and getItem would fail on it.
                int selIndex = comboDBs.getSelectionIndex();
                if (selIndex < 0) return;
                getDatabaseUsers(comboDBs.getItem(selIndex));
            }
        });

        lblUserName = new Label(container, SWT.NONE);
        lblUserName.setText("Enter user name:");

        txtUserName = new Text(container, SWT.BORDER);
        txtUserName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enter in the name field confirms at once, like the Add button.
        txtUserName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });

        lblChooseUsers = new Label(container, SWT.NONE);
        lblChooseUsers.setText("Or choose user(s):");

        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Create the table
        usersTable = new Table(containerTable, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        usersTable.setHeaderVisible(false);
        usersTable.setLinesVisible(false);
        usersTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });
        // A double-click confirms with whatever rows are selected at that moment.
        usersTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                okPressed();
            }
        });

        TableColumn colUsers = new TableColumn(usersTable, SWT.NONE);
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // The single column has weight 1, so it takes the whole width of containerTable.
        tableColumnLayout.setColumnData(colUsers, new ColumnWeightData(1));
        containerTable.setLayout(tableColumnLayout);

        tvUsers = new TableViewer(usersTable);
        new TableViewerColumn(tvUsers, colUsers);

        tvUsers.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows read as "name @ database", e.g. "admin @ main".
                if (element == null || !(element instanceof User)) return "";
                User user = (User)element;
                return user.getName() + " @ " + user.getDatabase();
            }

            @Override
            public Image getImage(Object element) {
                if (null != element && element instanceof User) {
                    return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");
                }
                return super.getImage(element);
            }
        });

        // The default ViewerSorter orders rows by their label text.
        tvUsers.setSorter(new ViewerSorter());
        tvUsers.setContentProvider(new ArrayContentProvider());

        // On macOS the table is packed and redrawn now, and a full layout is queued for the next
        // event loop cycle.
        if (OperatingSystem.isMac()) {
            usersTable.pack();
            usersTable.getParent().redraw();
            // force resizing in the next cycle
            usersTable.getDisplay().asyncExec(() -> usersTable.getParent().layout(true, true));
        }

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // A typed name is paired with the combo's current text as its database, and selected rows
        // are added as well, so one confirmation can yield both.
        if (!txtUserName.getText().isEmpty())
            selectedUsers.add(new User(txtUserName.getText(), comboDBs.getText()));

        TableItem[] selItems = usersTable.getSelection();
        // The viewer stores each element as its row's data, so the instanceof check keeps only
        // rows that hold a User.
        if (selItems != null) {
            for (TableItem selItem : selItems) {
                if (selItem.getData() instanceof User)
                    selectedUsers.add((User)selItem.getData());
            }
        }

        // The JFace base sets the OK return code and closes the dialog.
        super.okPressed();
    }

    @Override
    protected void updateContents() {
        // do not call super

        getDatabaseUsers(defaultDatabase);

        txtUserName.setFocus();
    }

    protected void showDBUsers(String database) {
        // Callers here invoke this only once the database is a key in dbUsers; an unknown name
        // would pass null as input.
        tvUsers.setInput(dbUsers.get(database));
    }

    public List<User> getSelectedUsers() {
        return selectedUsers;
    }

    public void getDatabaseUsers(String databaseName) {
        if (dbUsers.containsKey(databaseName)) {
            showDBUsers(databaseName);
            return;
        }

        // Clears the table while the request is pending, so rows from the previously shown
        // database do not linger.
        tvUsers.setInput(new ArrayList<User>());

        // The display is captured now because the callbacks may run later; the runner passed last
        // posts each one through asyncExec.
        Display display = getShell().getDisplay(); // for updating UI on correct thread

        controller.
            getUsers(connection, databaseName, new Function<UserList,Void>() {
                @Override
                public Void apply(UserList users) {
                    // if dialog closed, just exit
                    if (usersTable.isDisposed())
                        return null;
                    // The result is cached even if the user has since switched databases, but it
                    // is shown only if the combo still names this database. For example, choosing
                    // A and then B before A's reply arrives caches A without displaying it.
                    dbUsers.put(databaseName, users.getUsers());
                    if (comboDBs.getText().trim().equals(databaseName))
                        showDBUsers(databaseName);
                    return null;
                }
            }, new Function<String,Void>() {
                @Override
                public Void apply(String errMsg) {
                    // if dialog closed, just exit
                    if (usersTable.isDisposed())
                        return null;
                    // Nothing is cached on failure, so selecting the same database again sends a
                    // new request.
                    MessageDialog.openInformation(
                        getShell(), "Database Users",
                        "Could not read users from database " + databaseName + "\n\n" + errMsg);
                    return null;
                }
            }, (Runnable r) -> display.asyncExec(r));
    }
}
