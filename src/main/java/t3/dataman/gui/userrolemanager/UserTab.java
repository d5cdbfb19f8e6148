/*
 * Builds an SWT tab that lists a database's users in a tree viewer, narrowed by a role chosen in a
 * combo, with buttons, a popup menu, keys and double-click all routed to add, edit, drop, grant,
 * revoke and refresh actions. The fields userList and currFilterRole are the shared state:
 * showUsers feeds the viewer the users holding the current role, and updateUserRolesList rebuilds
 * the combo from userList. Which actions are allowed comes from getActionStates, computed from the
 * tree selection, and buttons, menu and Delete key all read it. Database work goes through the
 * controller with success and failure callbacks, which are posted to the UI thread through
 * Display.asyncExec and first check isDisposed. refresh and every action read connection and
 * database, which setDatabaseInfo sets.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.dataman.gui.AppWindow;
import t3.utils.OperatingSystem;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The constructor builds the whole widget tree, and the protected create methods are the points a
 * subclass can override to change that layout.
 */
public class UserTab extends Composite {

	protected final AppWindow appWindow;

	/**
	 * Each controller call takes a success callback, a failure callback and an executor; this
	 * class always passes one that posts to the display thread.
	 */
	protected final UserManagementController userController;

	/**
	 * Null until setDatabaseInfo is called; getConnection returns it as is.
	 */
	protected Connection connection;

	protected String database;

	/**
	 * Holds every loaded user regardless of the filter; filtering happens only when showUsers asks
	 * it for the users of currFilterRole.
	 */
	protected UserList userList = new UserList();

	/**
	 * A fresh Role stands for the unfiltered "<any>" entry, and updateUserRolesList falls back to
	 * it when the chosen role disappears.
	 */
	protected Role currFilterRole = new Role();

	/**
	 * Kept index-aligned with the items of filterList, so combo index i selects
	 * filterRoles.get(i); index 0 is the no-filter Role.
	 */
	protected List<Role> filterRoles = new ArrayList<Role>();

	protected Composite databaseInfoBar;

	protected Label lblHostDescription;

	protected Label lblDB;

	protected Composite bottomStatusBar;

	protected Label lblStatus;

	private TreeViewer tvUsers;

	private Tree userTree;

	private Button btnEditUser;

	private Button btnAddUser;

	private Button btnRemoveUser;

	private Button btnRefresh;

	private Button btnRevokeRoles;

	private Button btnGrantRoles;

	private Combo filterList;
	
	/**
	 * Keys of the map returned by getActionStates; the buttons, the popup menu and the Delete key
	 * all read the same four keys.
	 */
	protected static final String ALLOW_EDIT = "allow_edit";

	protected static final String ALLOW_DROP = "allow_drop";

	protected static final String ALLOW_GRANT = "allow_grant";

	protected static final String ALLOW_REVOKE = "allow_revoke";


	/**
	 * No users appear until setDatabaseInfo and then refresh are called, since the viewer gets no
	 * input here.
	 */
	public UserTab(Composite parent, AppWindow appWindow, UserManagementController controller) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.userController = controller;
		createDialogArea(this);
	}

	public Connection getConnection() {
		return connection;
	}


	/**
	 * Runs when the tree gains focus and at the start of every button handler, so the window's
	 * toolbar follows this tab.
	 */
	protected void gotOverallFocus() {
		appWindow.enableToolbarIndexTab();
	}


	/**
	 * Layout is one column: info bar, separator, a two-column main area, then the status bar.
	 */
	protected void createDialogArea(Composite parent) {
		GridLayout layout = Components.zeroMarginGridLayout(1);
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		parent.setLayout(layout);

		createDatabaseInfoBar(parent);

		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite mainContainer = new Composite(parent, SWT.NONE);
		mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mainContainer.setLayout(Components.zeroMarginGridLayout(2));

		createFilterList(mainContainer);
		// Empty filler for the second column of the first row, so the tree and the button column
		// start together on the next row.
		new Label(mainContainer, SWT.NONE);

		createUsersTree(mainContainer);
		createButtonRow(mainContainer);

		createBottomStatusBar(parent);

		// Must come after createButtonRow, since it sets the enabled state of every button field;
		// with no selection yet only Add and Refresh end up enabled.
		enableButtons();

		parent.pack(true);
	}


	/**
	 * Host icon and description, then database icon and name; both text labels stay empty until
	 * setDatabaseInfo fills them.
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


	/**
	 * The combo is read-only, so a selection can only be one of the entries that
	 * updateUserRolesList put in it.
	 */
	protected void createFilterList(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(Components.zeroMarginGridLayout(2));

		Label lblFilter = new Label(container, SWT.NONE);
		lblFilter.setText("Filter by role:");

		filterList = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		filterList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		filterList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selIndex = filterList.getSelectionIndex();
				// getSelectionIndex gives -1 when nothing is selected, which would fail in
				// filterRoles.get.
				if (selIndex >= 0) {
					currFilterRole = filterRoles.get(selIndex);
					showUsers();
				}
			}
		});
	}


	/**
	 * Tree rows carry either User or Role objects as data; the selection checks below tell them
	 * apart by instanceof.
	 */
	protected void createUsersTree(Composite container) {

		Composite containerTreeCol = new Composite(container, SWT.NONE);
		containerTreeCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		containerTreeCol.setLayout(Components.zeroMarginGridLayout(1));

		Composite containerTree = new Composite(containerTreeCol, SWT.NONE);
		containerTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// MULTI allows several rows at once, which dropUsers, addRoles and revokeRoles handle and
		// getActionStates restricts.
		int style = SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
		userTree = new Tree(containerTree, style);
		userTree.setHeaderVisible(true);
		if (OperatingSystem.isWindows()) {
			userTree.setLinesVisible(false);
		}
		else {
			userTree.setLinesVisible(true);
		}

		TreeColumn userColumn = new TreeColumn(userTree, SWT.NONE);
		userColumn.setText("User");
		TreeColumnLayout layout = new TreeColumnLayout();
		// TreeColumnLayout must be the layout of the composite that holds only the tree; weight 1
		// makes the single column take the full width.
		layout.setColumnData(userColumn, new ColumnWeightData(1));
		containerTree.setLayout(layout);

		tvUsers = new TreeViewer(userTree);
		new TreeViewerColumn(tvUsers, userColumn);
		tvUsers.setLabelProvider(new UserColumnLabelProvider());
		tvUsers.setContentProvider(new UserTreeContentProvider());
		// A plain ViewerSorter orders rows by their label text.
		tvUsers.setSorter(new ViewerSorter());
		tvUsers.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				enableButtons();
			}
		});

		// The menu is rebuilt each time it opens, so its enabled states match the selection at
		// that moment.
		Menu popupMenu = new Menu(userTree);
		userTree.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {

			public void menuShown(MenuEvent e) {
				// Old items are disposed first; without this every opening would add another full
				// set.
				for (MenuItem item : popupMenu.getItems()) {
					item.dispose();
				}
				Map<String, Boolean> states = getActionStates();

				AccMenuItem mnEdit = new AccMenuItem(popupMenu, SWT.NONE);
				mnEdit.setText("Edit...");
				mnEdit.setAccelerator(SWT.CR);
				// The unboxing cannot fail on null, because getActionStates always fills all four
				// keys.
				mnEdit.setEnabled(states.get(ALLOW_EDIT));
				mnEdit.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updateUser();
					}
				});

				AccMenuItem mnDrop = new AccMenuItem(popupMenu, SWT.NONE);
				mnDrop.setText("Drop");
				mnDrop.setAccelerator(SWT.DEL);
				mnDrop.setEnabled(states.get(ALLOW_DROP));
				mnDrop.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						dropUsers();
					}
				});

				AccMenuItem mnGrant = new AccMenuItem(popupMenu, SWT.NONE);
				mnGrant.setText("Grant Roles...");
				mnGrant.setEnabled(states.get(ALLOW_GRANT));
				mnGrant.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addRoles();
					}
				});

				AccMenuItem mnRevoke = new AccMenuItem(popupMenu, SWT.NONE);
				mnRevoke.setText("Revoke Role");
				mnRevoke.setEnabled(states.get(ALLOW_REVOKE));
				// Drop and Revoke both show Delete; the key handler below picks one by what is
				// selected.
				mnRevoke.setAccelerator(SWT.DEL);
				mnRevoke.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						revokeRoles();
					}
				});

				AccMenuItem mnRefresh = new AccMenuItem(popupMenu, SWT.NONE);
				mnRefresh.setText("Refresh");
				mnRefresh.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						refresh();
					}
				});
			}
		});

		userTree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});

		// Enter and keypad Enter try to edit; updateUser itself refuses role rows and multiple
		// selections.
		userTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					updateUser();
				}
				else if (e.keyCode == SWT.DEL) {
					// A user selection drops, a role selection revokes; a mixed selection disables
					// both, so Delete then does nothing.
					Map<String, Boolean> states = getActionStates();
					if (states.get(ALLOW_DROP)) {
						dropUsers();
					}
					else if (states.get(ALLOW_REVOKE)) {
						revokeRoles();
					}
				}
			}
		});

		// Double-clicking a role row does nothing, because updateUser checks ALLOW_EDIT first.
		userTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				updateUser();
			}
		});

		// macOS: force a relayout of the tree's parent
		if (OperatingSystem.isMac()) {
			userTree.pack();
			userTree.getParent().redraw();
			// The full layout is posted with asyncExec, so it runs on the UI thread after the
			// current work ends instead of during construction.
			userTree.getDisplay().asyncExec(() -> userTree.getParent().layout(true, true));
		}
	}


	/**
	 * A narrow column that grabs vertical but not horizontal space, so the tree gets the remaining
	 * width.
	 */
	protected Composite createButtonRow(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		container.setLayout(Components.zeroMarginGridLayout(1));

		btnAddUser = new Button(container, SWT.PUSH);
		btnAddUser.setAlignment(SWT.CENTER);
		btnAddUser.setText("Add...");
		btnAddUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnAddUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				addUser();
			}
		});

		btnEditUser = new Button(container, SWT.PUSH);
		btnEditUser.setAlignment(SWT.CENTER);
		btnEditUser.setText("Edit...");
		btnEditUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnEditUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				updateUser();
			}
		});

		btnRemoveUser = new Button(container, SWT.PUSH);
		btnRemoveUser.setAlignment(SWT.CENTER);
		btnRemoveUser.setText("Drop");
		btnRemoveUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnRemoveUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				dropUsers();
			}
		});

		btnGrantRoles = new Button(container, SWT.PUSH);
		btnGrantRoles.setAlignment(SWT.CENTER);
		btnGrantRoles.setText("Grant Roles...");
		btnGrantRoles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnGrantRoles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				addRoles();
			}
		});

		btnRevokeRoles = new Button(container, SWT.PUSH);
		btnRevokeRoles.setAlignment(SWT.CENTER);
		btnRevokeRoles.setText("Revoke Role");
		btnRevokeRoles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnRevokeRoles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				revokeRoles();
			}
		});

		btnRefresh = new Button(container, SWT.PUSH);
		btnRefresh.setAlignment(SWT.CENTER);
		btnRefresh.setText("Refresh");
		btnRefresh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		btnRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gotOverallFocus();
				refresh();
			}
		});

		return container;
	}


	/**
	 * A bordered single-row bar holding lblStatus across the full width.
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
	 * connection must be non-null, as its connection info is read at once; this only stores state
	 * and updates labels, it does not reload users.
	 */
	public void setDatabaseInfo(Connection connection, String databaseName) {
		this.connection = connection;
		this.database = databaseName;

		lblHostDescription.setText(connection.getConnectionInfo().toShortString());
		lblDB.setText(databaseName);
		// Relayout because the new label texts change their preferred widths.
		databaseInfoBar.layout(true, true);
	}


	/**
	 * Disables the tree and the Add, Edit and Drop buttons while loading, then replaces userList
	 * with the result.
	 */
	public void refresh() {
		userTree.setEnabled(false);
		btnAddUser.setEnabled(false);
		btnEditUser.setEnabled(false);
		btnRemoveUser.setEnabled(false);

		// The display is taken now, while the shell is reachable, for the executor lambda that
		// posts both callbacks to the UI thread.
		Display display = getShell().getDisplay();
		userController.getUsers(connection, database, new Function<UserList, Object>() {

			@Override
			public Object apply(UserList userList) {
				// The tab may have been disposed before the result arrives; touching widgets then
				// would fail.
				if (isDisposed()) {
					return null;
				}
				// Edit and Drop are set true here, but showUsers right after calls enableButtons,
				// which narrows them back to what the selection allows.
				userTree.setEnabled(true);
				btnAddUser.setEnabled(true);
				btnEditUser.setEnabled(true);
				btnRemoveUser.setEnabled(true);
				UserTab.this.userList = userList;
				showUsers();
				updateUserRolesList();
				return null;
			}
		}, new Function<String, Object>() {

			@Override
			public Object apply(String errMsg) {
				if (isDisposed()) {
					return null;
				}
				MessageDialog.openError(getShell(), "Users",
						"Could not read users from database:\n" + errMsg);
				return null;
			}
		}, r -> display.asyncExec(r));
	}


	/**
	 * setInput replaces the tree content, so the button states are recomputed from whatever
	 * selection survives.
	 */
	private void showUsers() {
		tvUsers.setInput(userList.getUsers(currFilterRole));
		enableButtons();
	}


	/**
	 * Adds the dialog's user to userList locally instead of reloading from the database.
	 */
	protected void addUser() {
		EditUserDialog userDialog = new EditUserDialog(getShell(), true, userController);
		userDialog.setDatabaseInfo(connection, database);
		int res = userDialog.open();
		if (res != Window.OK) {
			return;
		}
		User user = userDialog.getUser();
		userList.addUser(user);
		// If the new user lacks the current filter role, the filter is reset to "<any>" before the
		// combo is rebuilt, so the new user is visible and can be selected.
		if (!user.hasRole(currFilterRole)) {
			currFilterRole = new Role();
		}
		updateUserRolesList();
		showUsers();

		// finally: select item
		StructuredSelection sel = new StructuredSelection(user);
		// The true flag also scrolls the tree so the new user comes into view.
		tvUsers.setSelection(sel, true);
	}


	/**
	 * Edits only the first selected row, and only when it is a User and getActionStates allows
	 * editing.
	 */
	protected void updateUser() {
		TreeItem[] sel = userTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		if (!getActionStates().get(ALLOW_EDIT)) {
			return;
		}
		Object selData = sel[0].getData();
		if (!(selData instanceof User)) {
			return;
		}
		User user = (User) selData;

		EditUserDialog userDialog = new EditUserDialog(getShell(), false, userController);
		userDialog.setDatabaseInfo(connection, database);
		// The dialog works on a clone, so Cancel leaves the listed user untouched.
		userDialog.setUser(user.clone());
		int res = userDialog.open();

		if (res != Window.OK) {
			return;
		}
		// Copying back into the same object keeps the tree item bound to it; refresh then updates
		// its label and child role rows.
		user.copyFrom(userDialog.getUser());
		tvUsers.refresh(user, true);
		updateUserRolesList();
	}


	/**
	 * Drops the selected users
	 */
	protected void dropUsers() {
		// Role rows in the selection are ignored; with no user rows nothing happens.
		TreeItem[] sel = userTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		List<User> selectedUsers = new ArrayList<User>();
		for (TreeItem selItem : sel) {
			if (selItem.getData() instanceof User) {
				selectedUsers.add((User) selItem.getData());
			}
		}
		if (selectedUsers.size() == 0) {
			return;
		}

		// One user is named in the question; for three users it reads "Drop 3 users?".
		String msg;
		if (selectedUsers.size() == 1) {
			msg = "Drop user \"" + selectedUsers.get(0).getName() + "\" ?";
		}
		else {
			msg = "Drop " + selectedUsers.size() + " users?";
		}
		boolean confirmed = MessageDialog.openQuestion(getShell(), "Drop User", msg);
		if (!confirmed) {
			return;
		}
		Display display = getShell().getDisplay();
		// On success every returned user is removed from userList, then the combo and the filtered
		// tree are rebuilt.
		userController.dropUsers(connection, database, selectedUsers, new Function<List<User>, Void>() {

			@Override
			public Void apply(List<User> droppedUsers) {
				if (isDisposed()) {
					return null;
				}
				for (User user : droppedUsers) {
					userList.removeUser(user);
				}
				updateUserRolesList();
				showUsers();
				return null;
			}
		}, new Function<Triple<List<User>, User, String>, Void>() {

			@Override
			public Void apply(Triple<List<User>, User, String> params) {
				if (isDisposed()) {
					return null;
				}
				// The users in params.first are removed from userList as on success; params.second
				// names the user in the message, or an empty string when null, and params.third is
				// the error text.
				for (User user : params.first) {
					userList.removeUser(user);
				}
				tvUsers.refresh(true);
				String failedName = "";
				if (params.second != null) {
					failedName = params.second.getName();
				}
				MessageDialog.openError(getShell(), "Drop Users", "Failed to drop user \"" + failedName + "\".\n\n"
						+ params.third);
				updateUserRolesList();
				showUsers();
				return null;
			}
		}, r -> display.asyncExec(r));
	}


	/**
	 * Role rows in the selection are ignored, so only User rows receive the chosen roles.
	 */
	protected void addRoles() {
		RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), userController, connection, database);
		roleDlg.setOkText("Grant");
		int res = roleDlg.open();
		if (res != Window.OK) {
			return;
		}
		// The roles are asked for before the selection is read; an empty selection after the
		// dialog ends the method without a call.
		List<Role> roles = roleDlg.getSelectedRoles();
		List<User> selectedUsers = new ArrayList<User>();
		TreeItem[] sel = userTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		for (TreeItem treeItem : sel) {
			if (treeItem.getData() instanceof User) {
				selectedUsers.add((User) treeItem.getData());
			}
		}
		Display display = getShell().getDisplay();
		// On success the combo is rebuilt with any new role names and the tree is refreshed in
		// place rather than re-filtered.
		userController.grantRoles(connection, selectedUsers, roles, new Function<List<User>, Void>() {

			@Override
			public Void apply(List<User> users) {
				if (isDisposed()) {
					return null;
				}
				updateUserRolesList();
				tvUsers.refresh(true);
				return null;
			}
		}, new Function<Triple<List<User>, User, String>, Void>() {

			@Override
			public Void apply(Triple<List<User>, User, String> params) {
				if (isDisposed()) {
					return null;
				}
				tvUsers.refresh(true);
				String failedName = "";
				if (params.second != null) {
					failedName = params.second.getName();
				}
				MessageDialog.openError(getShell(), "Grant Roles", "Failed to grant roles to user " + failedName + ":\n\n"
						+ params.third);
				return null;
			}
		}, r -> display.asyncExec(r));
	}


	/**
	 * Only Role rows count; User rows in the selection are ignored.
	 */
	protected void revokeRoles() {
		HashMap<User, List<Role>> selectedUserRoles = new HashMap<User, List<Role>>();
		TreeItem[] sel = userTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}

		// The question comes before the selection is grouped, so confirming with only user rows
		// selected still calls the controller with an empty map.
		boolean confirmed = MessageDialog.openQuestion(getShell(), "Revoke Roles", "Revoke selected user roles?");
		if (!confirmed) {
			return;
		}
		// Groups roles by the user they are assigned to; roles A and B of u1 plus C of u2 give
		// {u1: [A, B], u2: [C]}.
		for (TreeItem treeItem : sel) {
			if (treeItem.getData() instanceof Role) {
				Role role = (Role) treeItem.getData();
				List<Role> roles = selectedUserRoles.get(role.getAssignedTo());
				if (roles == null) {
					roles = new ArrayList<Role>();
					selectedUserRoles.put(role.getAssignedTo(), roles);
				}
				roles.add(role);
			}
		}
		Display display = getShell().getDisplay();
		// Both outcomes rebuild the combo and refresh the tree, as some roles may already have
		// been revoked when a failure is reported.
		userController.revokeRoles(connection, selectedUserRoles, new Function<List<User>, Void>() {

			@Override
			public Void apply(List<User> revokedUsers) {
				if (isDisposed()) {
					return null;
				}
				updateUserRolesList();
				tvUsers.refresh(true);
				return null;
			}
		}, new Function<Triple<List<User>, User, String>, Void>() {

			@Override
			public Void apply(Triple<List<User>, User, String> params) {
				if (isDisposed()) {
					return null;
				}
				updateUserRolesList();
				tvUsers.refresh(true);
				String failedName = "";
				if (params.second != null) {
					failedName = params.second.getName();
				}
				MessageDialog.openError(getShell(), "Revoke Roles", "Failed to revoke roles from user " + failedName
						+ ":\n\n" + params.third);
				return null;
			}
		}, r -> display.asyncExec(r));
	}


	/**
	 * Rebuilds filterList and filterRoles in lockstep and keeps the current filter selected if it
	 * still exists.
	 */
	protected void updateUserRolesList() {
		filterRoles.clear();
		filterRoles.add(new Role());
		filterList.removeAll();
		filterList.add("<any>");
		// removeAll clears the combo selection; an empty current filter name reselects "<any>" at
		// once.
		if (currFilterRole.getName().isEmpty()) {
			filterList.select(0);
		}

		SortedMap<String, SortedSet<String>> sortedUserRoles = userList.generateUserRolesList();
		// Combo index of the next entry, starting at 1 because "<any>" is 0.
		int i = 1;
		// Iterates sorted role names, then sorted database names; {admin: {db1, db2}, reader:
		// {db1}} gives "admin @ db1", "admin @ db2", "reader @ db1" at indexes 1 to 3.
		for (String roleName : sortedUserRoles.keySet()) {
			for (String dbName : sortedUserRoles.get(roleName)) {
				Role role = new Role(roleName, dbName);
				filterRoles.add(role);
				filterList.add(roleName + " @ " + dbName);

				// Role.matches decides whether this entry is the current filter; with reader in
				// db1 selected, index 3 is chosen.
				if (role.matches(currFilterRole)) {
					filterList.select(i);
				}
				i++;
			}
		}
		// No entry matched, so the old filter role no longer exists in userList and the filter
		// falls back to "<any>".
		if (filterList.getSelectionIndex() < 0) {
			filterList.select(0);
			currFilterRole = new Role();
		}
	}


	/**
	 * Always returns all four keys, each false when nothing is selected.
	 */
	protected Map<String, Boolean> getActionStates() {
		Map<String, Boolean> states = new HashMap<String, Boolean>();
		TreeItem[] selItems = userTree.getSelection();
		if (selItems == null || selItems.length == 0) {
			states.put(ALLOW_EDIT, false);
			states.put(ALLOW_DROP, false);
			states.put(ALLOW_GRANT, false);
			states.put(ALLOW_REVOKE, false);
			return states;
		}
		if (selItems.length > 1) {
			// multiselection -> can't edit
			states.put(ALLOW_EDIT, false);
		}
		else if (!(selItems[0].getData() instanceof User)) {
			// we only edit users with a single selection
			states.put(ALLOW_EDIT, false);
		}
		else {
			states.put(ALLOW_EDIT, true);
		}

		// User drop / role add / role delete
		boolean allowDrop = false;
		// One user selected allows edit, drop and grant; two roles allow only revoke; rows with
		// other data set neither flag.
		boolean allowGrant = false;
		boolean allowRevoke = false;
		boolean isUserSelected = false;
		boolean isRoleSelected = false;
		for (TreeItem selItem : selItems) {
			// Once both kinds have been seen the result is fixed, so the rest of the selection
			// need not be scanned.
			if (isUserSelected && isRoleSelected) {
				break;
			}
			if (selItem.getData() instanceof User) {
				isUserSelected = true;
				allowDrop = true;
				allowGrant = true;
			}
			else if (selItem.getData() instanceof Role) {
				isRoleSelected = true;
				allowRevoke = true;
			}
		}

		if (isRoleSelected && isUserSelected) {
			// mixture of different types => don't allow any action
			allowDrop = false;
			allowGrant = false;
			allowRevoke = false;
		}
		states.put(ALLOW_DROP, allowDrop);
		states.put(ALLOW_GRANT, allowGrant);
		states.put(ALLOW_REVOKE, allowRevoke);
		return states;
	}


	/**
	 * Add and Refresh are set enabled every time, which also restores Add after refresh disabled
	 * it.
	 */
	protected void enableButtons() {
		Map<String, Boolean> states = getActionStates();

		btnAddUser.setEnabled(true);
		btnEditUser.setEnabled(states.get(ALLOW_EDIT));
		btnRemoveUser.setEnabled(states.get(ALLOW_DROP));
		btnGrantRoles.setEnabled(states.get(ALLOW_GRANT));
		btnRevokeRoles.setEnabled(states.get(ALLOW_REVOKE));
		btnRefresh.setEnabled(true);
	}

}
