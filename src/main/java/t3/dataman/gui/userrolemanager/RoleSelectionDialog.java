/*
 * Shows a dialog for choosing database roles over a given connection. A read-only combo lists the
 * connection's databases. Picking one loads its roles through the controller's asynchronous
 * callbacks and caches them per database in dbRoles, and a sorted one-column table shows them. The
 * user can type a role name, select table rows, or both. Pressing OK collects all of them into
 * selectedRoles, which getSelectedRoles returns after the dialog closes. updateContents needs the
 * dialog area to exist already, and setOkText only takes effect if called before the button bar is
 * built.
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
import t3.utils.userrolemanagement.containers.Role;

/**
 * Dialog used for choosing one or more roles defined in a database.
 * 
 */
public class RoleSelectionDialog extends SmartSizeDialogBase {

    protected UserManagementController  controller;
    protected Connection                connection;
    protected String                    defaultDatabase;
    /**
     * Cache of fetched roles keyed by database name, filled only by the success callback in
     * getDatabaseRoles. A database whose fetch failed gets no entry, so selecting it again retries
     * the fetch.
     */
    protected HashMap<String, List<Role>> dbRoles = new HashMap<String, List<Role>>();
    /**
     * Appended to in okPressed: the typed role first, then the selected rows.
     */
    protected List<Role>                selectedRoles = new ArrayList<Role>();
    
    protected Text                      txtRoleName;
    protected Label                     lblRoleName;
    protected Label                     lblChooseRoles;
    private Combo                       comboDBs;
    private Table                       rolesTable;
    private TableViewer                 tvRoles;
    
    /**
     * Read once in createButtonsForButtonBar, so later changes do not relabel an existing button.
     */
    protected String                    okText = "Add";
    
    public RoleSelectionDialog(Shell parentShell, UserManagementController controller, Connection connection, String defaultDatabase) {
        super(parentShell);
        this.controller = controller;
        this.connection = connection;
        this.defaultDatabase = defaultDatabase;
        setShellText("Choose Role(s)");
    }

    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_container.widthHint = 450;
        // Two thirds of the shell height at creation time, using integer division; for example, a
        // shell 600 pixels high gives a hint of 400.
        gd_container.heightHint = ((getShell().getSize().y) * 2) / 3;
        container.setLayoutData(gd_container);
        
        Label lblDatabase = new Label(container, SWT.NONE);
        lblDatabase.setText("Select database where roles are defined:");
        
        comboDBs = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboDBs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        comboDBs.setText(defaultDatabase);
        // i tracks the index of the item just added, so select(i) picks the entry matching
        // defaultDatabase; if no name matches, nothing is selected.
        int i=0;
        for (String database : connection.getDatabaseNames()) {
            comboDBs.add(database);
            if (database.equals(defaultDatabase))
                comboDBs.select(i);
            i++;
        }
        comboDBs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The index is negative when no item is selected, and there is then no database to
                // load.
                int selIndex = comboDBs.getSelectionIndex();
                if (selIndex < 0)
                    return;
                getDatabaseRoles(comboDBs.getItem(selIndex));
            }
        });
        
        lblRoleName = new Label(container, SWT.NONE);
        lblRoleName.setText("Enter role name:");
        
        txtRoleName = new Text(container, SWT.BORDER);
        txtRoleName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtRoleName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the name field confirms the dialog just like the OK button.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });
        
        lblChooseRoles = new Label(container, SWT.NONE);
        lblChooseRoles.setText("Or choose role(s):");
       
        // A separate composite is needed because a TableColumnLayout must be the layout of the
        // table's own parent; weight 1 lets the single column fill the width.
        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        rolesTable = new Table(containerTable, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        rolesTable.setHeaderVisible(false);
        rolesTable.setLinesVisible(false);
        rolesTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });
        rolesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                okPressed();
            }
        });
        TableColumn colRole = new TableColumn(rolesTable, SWT.NONE);
        
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(colRole, new ColumnWeightData(1));
        containerTable.setLayout(tableColumnLayout);
        
        tvRoles = new TableViewer(rolesTable);
        // Binds the viewer to the existing column so the label provider below supplies its text
        // and icon.
        new TableViewerColumn(tvRoles, colRole);
        tvRoles.setLabelProvider(new ColumnLabelProvider() {
            @Override 
            public String getText(Object element) { 
                if (element != null && element instanceof Role) 
                    return ((Role) element).getName(); 
                else 
                    return ""; 
            } 
            @Override 
            public Image getImage(Object element) { 
                if (null != element && element instanceof Role) {
                    return ImageSource.getImage(((Role) element).getIcon16x16()); 
                } else { 
                    return super.getImage(element); 
                } 
            } 
         });
        // Orders rows by the label text from getText, so roles appear alphabetically by name.
        tvRoles.setSorter(new ViewerSorter());
        tvRoles.setContentProvider(new ArrayContentProvider());
        // On macOS, the table is packed and its parent is laid out again in a later event-loop
        // pass, once the dialog has its size.
        if (OperatingSystem.isMac()) {
            rolesTable.pack();
            rolesTable.getParent().redraw();
            rolesTable.getDisplay().asyncExec( () -> rolesTable.getParent().layout(true, true) );
        }
        return container;
    }

    /**
     * Create contents of the button bar.
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, okText, true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // A typed name becomes a new Role tied to the database currently shown in the combo,
        // whether or not it exists in the table.
        if (!txtRoleName.getText().isEmpty()) {
            selectedRoles.add(new Role(txtRoleName.getText(), comboDBs.getText()));
        }
        // Each item's data is the Role the viewer placed there, which the instanceof check
        // confirms before casting.
        TableItem[] selItems = rolesTable.getSelection();
        if (selItems != null) {
            for (TableItem selItem : selItems) {
                if (selItem.getData() instanceof Role) {
                    selectedRoles.add( (Role)selItem.getData() );
                }
            }
        }
        // Runs after collecting, since the superclass closes the dialog and disposes the widgets
        // read above.
        super.okPressed();
    }

    /**
     * Loads the default database's roles and focuses the name field. It needs txtRoleName and
     * tvRoles to exist, so it must run after createDialogArea.
     */
    protected void updateContents() {
        getDatabaseRoles(defaultDatabase);
        txtRoleName.setFocus();
    }
    
    protected void showDBRoles(String database) {
        // Callers invoke this only once dbRoles holds an entry for the database.
        tvRoles.setInput(dbRoles.get(database));
    }

    public List<Role> getSelectedRoles() {
        return selectedRoles;
    }

    public void getDatabaseRoles(final String databaseName) {
        
        // On a cache hit the roles are shown at once without contacting the database again.
        if (dbRoles.containsKey(databaseName)) {
            showDBRoles(databaseName);
            return;
        }
        // Empties the table while the fetch is pending, so the previous database's roles are not
        // shown under the new selection.
        tvRoles.setInput(new ArrayList<String>());
        controller.getRoles(connection, databaseName, true, false,
                // on successful fetch:
                new Function<List<Role>, Void>() {
                    @Override
                    public Void apply(List<Role> roles) {
                        // The callback can arrive after the dialog has closed; a disposed table
                        // means there are no widgets left to update.
                        if (rolesTable.isDisposed())
                            return null;
                        dbRoles.put(databaseName, roles);
                        // The result is cached either way but shown only if the combo still names
                        // this database. For example, if the user picks A and then B before A's
                        // roles arrive, A is stored but B's (still empty) view stays.
                        if (comboDBs.getText().trim().equals(databaseName))
                            showDBRoles(databaseName);
                        return null;
                    }
                }, 
        // on error:
                new Function<String, Void>() {
                    @Override
                    public Void apply(String errMsg) {
                        if (rolesTable.isDisposed())
                            return null;
                        // No cache entry is written here, so the table stays empty until the
                        // database is selected again.
                        MessageDialog.openInformation(getShell(), "Database Roles", "Could not read roles from database "+databaseName+"\n\n"+errMsg);
                        return null;
                    }
        });
    }

    /**
     * Call this before the dialog is opened, since the OK button takes its label when it is
     * created.
     */
    public void setOkText(String okText) {
        this.okText = okText;
    }
}
