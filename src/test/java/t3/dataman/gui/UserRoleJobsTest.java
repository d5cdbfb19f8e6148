/*
 * Drives the users-and-roles features of the application window end to end. Each test seeds
 * databases through a direct MongoClient, opens the Users or Roles tab through the menu bar, a
 * tool item or window methods, and answers dialogs by scheduling handlers with onShell before
 * pressing the button that opens them. Handlers nested inside a handler run while that dialog is
 * still open, so the order of registration mirrors the order in which shells appear. Results are
 * checked both in the widgets and in the server's usersInfo and rolesInfo replies. The shared
 * server outlives every test, so each test works in databases of its own name.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.gui.GuiSteps.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.connman.ConnectionInfo;

/**
 * The jobs of the users-and-roles issue through the Users and Roles tabs and their dialogs as Main
 * wires them, against the in-process stand-in server at 6.0.0 (and 2.4.0 / 2.2.0 where named).
 * Dialogs are answered by the test as a user would.
 */
class UserRoleJobsTest {

	/**
	 * Started once in startServer and shut down in stopServer, so every test sees the data earlier
	 * tests left behind.
	 */
	private static MongoServer server;
	/**
	 * Built from the port actually bound, because the server is started on port 0.
	 */
	private static String uri;
	/**
	 * Direct client for seeding and for reading the server's state, independent of the window's
	 * own connections.
	 */
	private static MongoClient client;

	/**
	 * A fresh display per test, created in openWindow and disposed in closeWindow.
	 */
	private Display display;
	private AppWindow window;
	private MongoDatabaseController controller;
	private TreeViewer viewer;

	@BeforeAll
	static void startServer() {
		// Port 0 asks the system for any free port; the chosen one is read back on the next line.
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		client = new MongoClient(new MongoClientURI(uri));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void openWindow() {
		display = new Display();
		// The window is built by Main as the application builds it, so menus, tool items and
		// controller wiring are the real ones.
		window = Main.createWindow(display);
		window.open();
		// The cast assumes Main installs a MongoDatabaseController; any other controller fails
		// setup with a ClassCastException.
		controller = (MongoDatabaseController) window.controller;
		viewer = window.getOpenConnectionsTree().getConnTreeViewer();
	}

	@AfterEach
	void closeWindow() {
		// Connections are closed before the shell and display go away, so none outlives this
		// test's display.
		controller.getConnectionManager().closeAllConnections();
		window.getShell().close();
		display.dispose();
	}

	@Test
	void manageUsersListsUsersWithRolesAndFiltersByRole() {
		// ann holds roles in two databases and ben only one, so one role in the filter is held by
		// ann alone.
		createUser("listdb", "ann", role("read", "listdb"), role("readWrite", "other"));
		createUser("listdb", "ben", role("read", "listdb"));
		connect(uri, "listdb");
		// Sending Selection to the item runs its listeners as a click would.
		menuItem("Database", "Manage Users").notifyListeners(SWT.Selection, new Event());
		Tree users = find(selectedTab("Users: listdb"), Tree.class);
		waitFor(() -> labels(users.getItems()).equals(List.of("ann", "ben")), "the users");
		// Expanding a user shows its roles as child rows labelled "role @ db".
		assertEquals(List.of("read @ listdb", "readWrite @ other"), labels(expand(users.getItem(0))));

		Combo filter = find(selectedTab("Users: listdb"), Combo.class);
		// The filter offers "<any>" and then each distinct role once: "read @ listdb" appears once
		// although both users hold it.
		assertEquals(List.of("<any>", "read @ listdb", "readWrite @ other"), List.of(filter.getItems()));
		// Index 2 is "readWrite @ other", held only by ann; select alone fires no listeners, hence
		// the explicit Selection event.
		filter.select(2);
		filter.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("ann"), labels(users.getItems()));
	}

	@Test
	void addEditAndDropUsers() {
		// The spare user makes the tab open with a known list and, later, shows that the rename
		// did not add a user.
		createUser("userdb", "spare");
		// Seeding "other" makes it a database the role dialog can pick in its database combo.
		seed("other");
		Composite tab = openUsers("userdb", List.of("spare"));
		Tree users = find(tab, Tree.class);
		List<String> validation = new ArrayList<>();
		onShell("Add User", false, s -> {
			// Text fields are found in widget order: the first holds the user name, the second the
			// password.
			texts(s).get(0).setText("amy");
			texts(s).get(1).setText("pw1");
			chooseRole(s, "Grant Roles...", "userdb", "read");
			chooseRole(s, "Grant Roles...", "other", "readWrite");
			find(s, StyledText.class).setText("{team: 'blue', level: 3}");
			// The message box handler is registered before Validate JSON is pressed, because
			// onShell only starts polling from this point.
			onShell("JSON Validation", true, m -> validation.add(close(m)));
			press(s, "Validate JSON");
			press(s, "Add User");
		});
		press(tab, "Add...");
		waitFor(() -> labels(users.getItems()).contains("amy"), "the new user");
		assertEquals(List.of("JSON ok"), validation);
		// The check expects amy at index 0 of usersInfo, ahead of spare.
		Document amy = usersInfo("userdb").get(0);
		assertEquals(List.of(role("read", "userdb"), role("readWrite", "other")), amy.get("roles"));
		// customData is typed in relaxed JSON with unquoted keys and single quotes and is stored
		// as a Document with the integer 3.
		assertEquals(new Document("team", "blue").append("level", 3), amy.get("customData"));
		assertTrue(hasPassword("userdb", "amy", "pw1"));

		// The row is looked up by label because its position among the users is not fixed.
		select(users, users.getItem(labels(users.getItems()).indexOf("amy")));
		onShell("Edit User amy", false, s -> {
			texts(s).get(1).setText("newpw");
			// Row 0 of the role table is "read @ userdb"; revoking it leaves only "readWrite @
			// other", as checked below.
			find(s, Table.class).setSelection(0);
			press(s, "Revoke Roles");
			texts(s).get(0).setText("amelia");
			// Renaming brings up an "Update User" question, answered Yes.
			onShell("Update User", true, q -> press(q, "Yes"));
			press(s, "Update User");
		});
		press(tab, "Edit...");
		waitFor(() -> labels(users.getItems()).contains("amelia"), "the renamed user");
		Document amelia = usersInfo("userdb").get(0);
		assertEquals(List.of("amelia", List.of(role("readWrite", "other"))), List.of(amelia.get("user"), amelia.get("roles")));
		assertTrue(hasPassword("userdb", "amelia", "newpw"));
		// Still two users, amelia and spare, so the rename replaced amy rather than adding a
		// second user.
		assertEquals(2, usersInfo("userdb").size());

		// Both users are selected, so one confirmation drops them together.
		select(users, users.getItems());
		onShell("Drop User", true, q -> press(q, "Yes"));
		press(tab, "Drop");
		waitFor(() -> users.getItemCount() == 0, "the dropped users");
		assertTrue(usersInfo("userdb").isEmpty());
	}

	@Test
	void droppingLastUserOfFilteredRoleShowsAllUsers() {
		createUser("dropdb", "keep");
		createUser("dropdb", "gone", role("read", "dropdb"));
		Composite tab = openUsers("dropdb", List.of("gone", "keep"));
		Tree users = find(tab, Tree.class);
		Combo filter = find(tab, Combo.class);
		// Index 1 is "read @ dropdb", held only by gone, so the tree shows gone alone and item 0
		// is that user.
		filter.select(1);
		filter.notifyListeners(SWT.Selection, new Event());
		select(users, users.getItem(0));
		onShell("Drop User", true, q -> press(q, "Yes"));
		press(tab, "Drop");
		waitFor(() -> labels(users.getItems()).equals(List.of("keep")), "all users left");
		// Once the last holder of the filtered role is dropped, the filter falls back to "<any>"
		// and keep is shown again.
		assertEquals("<any>", filter.getText());
	}

	@Test
	void grantRolesToTwoUsersThenRevokeOnRoleRow() {
		createUser("grantdb", "g1");
		createUser("grantdb", "g2");
		Composite tab = openUsers("grantdb", List.of("g1", "g2"));
		Tree users = find(tab, Tree.class);
		// Selecting both users makes one pass through the role dialog grant dbAdmin to each.
		select(users, users.getItems());
		chooseRole(tab, "Grant Roles...", "grantdb", "dbAdmin");
		List<Document> dbAdmin = List.of(role("dbAdmin", "grantdb"));
		waitFor(() -> rolesOf("grantdb", 0).equals(dbAdmin) && rolesOf("grantdb", 1).equals(dbAdmin), "the grants");

		waitFor(() -> expand(users.getItem(0)).length == 1, "the granted role row");
		// Selecting the role row under g1, rather than the user, makes Revoke Role act on g1 only;
		// g2 keeps dbAdmin, as the last check shows.
		select(users, users.getItem(0).getItem(0));
		onShell("Revoke Roles", true, q -> press(q, "Yes"));
		press(tab, "Revoke Role");
		waitFor(() -> rolesOf("grantdb", 0).isEmpty(), "the revoke");
		assertEquals(dbAdmin, rolesOf("grantdb", 1));
	}

	@Test
	void manageRolesFiltersAddsEditsViewsAndRemovesRoles() {
		// seed returns the database name, so connect can wait for it to appear in the connection
		// tree.
		connect(uri, seed("roledb"));
		ToolItem rolesButton = toolItem("Roles");
		// The Roles tool item is pressed only after it becomes enabled following the database
		// selection.
		waitFor(rolesButton::isEnabled, "the Roles button");
		rolesButton.notifyListeners(SWT.Selection, new Event());
		Composite tab = selectedTab("Roles: roledb");
		Table roles = find(tab, Table.class);
		// Built-in roles are listed alongside user-defined ones, so dbOwner shows the list has
		// loaded.
		waitFor(() -> labels(roles.getItems()).contains("dbOwner"), "the built-in roles");

		List<String> explained = new ArrayList<>();
		onShell("Add New Role", false, s -> {
			texts(s).get(0).setText("auditor");
			// tabControl also brings the tab to the front before its controls are used.
			Composite privileges = tabControl(s, "Privileges");
			onShell("Add New Privilege", false, p -> {
				// The collection name "c" goes into the second combo of the privilege dialog.
				all(p, Combo.class).get(1).setText("c");
				Table available = all(p, Table.class).get(0);
				// select on a Table adds to the current selection, so find and insert both move
				// across with one press of ">".
				available.select(labels(available.getItems()).indexOf("find"));
				available.select(labels(available.getItems()).indexOf("insert"));
				press(p, ">");
				press(p, "OK");
			});
			press(privileges, "Add...");
			Tree tree = find(privileges, Tree.class);
			// The first child of the first privilege row is the find action, which the menu's
			// Explain Action then describes.
			tree.setSelection(expand(tree.getItem(0))[0]);
			// Show is sent as a real opening of the menu would send it, before its items are read.
			tree.getMenu().notifyListeners(SWT.Show, new Event());
			onShell("Explain Action: find", true, m -> explained.add(close(m)));
			item(tree.getMenu().getItems(), "Explain Action").notifyListeners(SWT.Selection, new Event());
			chooseRole(tabControl(s, "Roles"), "Add...", "roledb", "read");
			press(s, "OK");
		});
		press(tab, "Add...");
		waitFor(() -> labels(roles.getItems()).contains("auditor"), "the new role");
		Document auditor = rolesInfo("roledb").get(0);
		assertEquals(List.of(new Document("resource", new Document("db", "roledb").append("collection", "c"))
				.append("actions", List.of("find", "insert"))), auditor.get("privileges"));
		assertEquals(List.of(role("read", "roledb")), auditor.get("roles"));
		// The explanation starts with the action name followed by its description.
		assertTrue(explained.get(0).startsWith("find:\n\nQuery documents"), explained.toString());

		select(roles, "auditor");
		// Row data from before the edit; the wait below holds until the selection sits on a
		// reloaded row carrying a new data object.
		Object stale = roles.getSelection()[0].getData();
		onShell("Edit Role", false, s -> {
			chooseRole(tabControl(s, "Roles"), "Add...", "roledb", "dbAdmin");
			press(s, "OK");
		});
		press(tab, "Edit...");
		waitFor(() -> roles.getSelectionCount() == 1 && roles.getSelection()[0].getData() != stale, "the reloaded roles");
		assertEquals(List.of(role("read", "roledb"), role("dbAdmin", "roledb")), rolesInfo("roledb").get(0).get("roles"));

		select(roles, "read");
		List<Boolean> editable = new ArrayList<>();
		onShell("View Role", false, s -> {
			// The built-in read role shows two privileges, and its disabled Add... button shows
			// the dialog is read-only.
			editable.add(find(tabControl(s, "Privileges"), Tree.class).getItemCount() == 2);
			editable.add(button(tabControl(s, "Privileges"), "Add...").isEnabled());
			press(s, "OK");
		});
		press(tab, "View...");
		assertEquals(List.of(true, false), editable, "two privileges, shown read-only");

		List<String> refused = new ArrayList<>();
		onShell("Remove Role", true, m -> refused.add(close(m)));
		// DEL on the table, with the built-in "read" still selected, asks to remove it and is
		// refused with a message box.
		Event del = new Event();
		del.keyCode = SWT.DEL;
		roles.notifyListeners(SWT.KeyDown, del);
		waitFor(() -> !refused.isEmpty(), "the refusal");
		assertEquals(List.of("Built-in roles cannot be removed."), refused);

		select(roles, "auditor");
		onShell("Remove Roles", true, q -> press(q, "Yes"));
		press(tab, "Remove");
		waitFor(() -> !labels(roles.getItems()).contains("auditor"), "the removed role");
		assertTrue(rolesInfo("roledb").isEmpty());

		Combo filter = find(tab, Combo.class);
		// Index 2 of the filter shows built-in roles only, in the listed order; index 1 below
		// shows user-defined roles only.
		filter.select(2);
		filter.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> labels(roles.getItems()).equals(List.of("read", "readWrite", "dbAdmin", "userAdmin", "dbOwner")),
				"only built-in roles");
		// clerk is created on the server directly; it appears after the filter change, so that
		// change reads the roles again.
		createRole("roledb", "clerk");
		filter.select(1);
		filter.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> labels(roles.getItems()).equals(List.of("clerk")), "only user-defined roles");
	}

	@Test
	void grantedToListsGrantsRevokesAndOpensUsers() {
		// viewer is held by h1 in grantedb and by h2 from another database; h3 holds no role yet.
		createRole("grantedb", "viewer");
		createUser("grantedb", "h1", role("viewer", "grantedb"));
		createUser("elsewhere", "h2", role("viewer", "grantedb"));
		createUser("grantedb", "h3");
		Composite tab = openRoles("grantedb", "viewer");
		select(find(tab, Table.class), "viewer");
		List<List<String>> shown = new ArrayList<>();
		List<String> opened = new ArrayList<>();
		onShell("Edit Role", false, s -> {
			Composite granted = tabControl(s, "Granted To");
			Table grantees = find(granted, Table.class);
			// The current database shows only h1; all databases adds h2 from "elsewhere".
			press(granted, "Refresh for current DB");
			waitFor(() -> labels(grantees.getItems()).equals(List.of("h1 @ grantedb")), "the local grantees");
			press(granted, "Refresh for all DBs");
			waitFor(() -> labels(grantees.getItems()).size() == 2, "the grantees of all databases");
			shown.add(labels(grantees.getItems()));

			// Typing h3 in the user dialog and pressing Add grants viewer to h3.
			onShell("Choose User(s)", false, u -> {
				texts(u).get(0).setText("h3");
				press(u, "Add");
			});
			press(granted, "Add...");
			waitFor(() -> labels(grantees.getItems()).contains("h3 @ grantedb"), "the new grantee");

			select(grantees, "h1 @ grantedb");
			onShell("Remove Grantees", true, q -> press(q, "Yes"));
			press(granted, "Remove");
			waitFor(() -> !labels(grantees.getItems()).contains("h1 @ grantedb"), "the revoke");

			select(grantees, "h2 @ elsewhere");
			// Open... on h2 shows that user's edit dialog, whose first text field holds the name;
			// it is cancelled without changes.
			onShell("Edit User h2", false, u -> {
				opened.add(texts(u).get(0).getText());
				press(u, "Cancel");
			});
			press(granted, "Open...");
			// Cancelling the role dialog does not undo grants and revokes made on the Granted To
			// tab; the checks below find them on the server.
			press(s, "Cancel");
		});
		press(tab, "Edit...");

		assertEquals(List.of(List.of("h1 @ grantedb", "h2 @ elsewhere")), shown);
		assertEquals(List.of("h2"), opened);
		// Index 0 is h1, whose viewer role was revoked; index 1 is h3, which gained it.
		assertEquals(List.of(), usersInfo("grantedb").get(0).get("roles"));
		assertEquals(List.of(role("viewer", "grantedb")), usersInfo("grantedb").get(1).get("roles"));
	}

	@Test
	void grantArrivingAfterRoleDialogClosedIsIgnored() {
		createRole("latedb", "viewer");
		createUser("latedb", "late");
		Composite tab = openRoles("latedb", "viewer");
		select(find(tab, Table.class), "viewer");
		onShell("Edit Role", false, s -> {
			onShell("Choose User(s)", false, u -> {
				texts(u).get(0).setText("late");
				press(u, "Add");
			});
			press(tabControl(s, "Granted To"), "Add...");
			press(s, "Cancel");
		});
		press(tab, "Edit...");
		// The grant reaches the server although the role dialog was cancelled right after Add...
		// was pressed.
		waitFor(() -> !rolesOf("latedb", 0).isEmpty(), "the grant");
		// The extra 500 ms keep the event loop running, so the grant's callback is delivered
		// within this test after the dialog has gone.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end, "the grant's callback");
	}

	@Test
	void duplicateUserAndInvalidCustomDataShowErrorsAndKeepDialogOpen() {
		createUser("errdb", "dup");
		Composite tab = openUsers("errdb", List.of("dup"));
		List<String> messages = new ArrayList<>();
		List<Boolean> stillOpen = new ArrayList<>();
		onShell("Add User", false, s -> {
			find(s, StyledText.class).setText("{\n  a: 1,\n  b: }");
			onShell("JSON Validation", true, m -> messages.add(close(m)));
			press(s, "Validate JSON");
			find(s, StyledText.class).setText("{}");
			texts(s).get(0).setText("dup");
			texts(s).get(1).setText("pw");
			// The failure is shown in a message box titled like the dialog; message set to true
			// picks the box, which has no text fields.
			onShell("Add User", true, m -> messages.add(close(m)));
			press(s, "Add User");
			// Waiting inside the handler keeps the dialog open while the server's reply arrives.
			waitFor(() -> messages.size() == 2, "the server's error");
			// Add User still enabled shows the dialog stayed open for a correction.
			stillOpen.add(button(s, "Add User").isEnabled());
			press(s, "Cancel");
		});
		press(tab, "Add...");

		assertTrue(messages.get(0).startsWith("Custom data contains invalid JSON:") && messages.get(0).contains("line 3"),
				messages.get(0));
		assertEquals("Failed to add user \"dup\".\n\nUser \"dup@errdb\" already exists", messages.get(1));
		assertEquals(List.of(true), stillOpen);
		assertEquals(1, usersInfo("errdb").size());
	}

	@Test
	void usersAndBuiltInRolesOfVersion24LiveInSystemUsers() {
		MongoServer old = StubMongod.start("127.0.0.1", 0, "2.4.0");
		String oldUri = "mongodb://127.0.0.1:" + old.getLocalAddress().getPort();
		try (MongoClient oldClient = new MongoClient(new MongoClientURI(oldUri))) {
			// The insert creates the database, so it appears under the connection.
			oldClient.getDatabase("legacy").getCollection("c").insertOne(new Document("n", 1));
			connect(oldUri, "legacy");
			Composite tab = window.openUsersTab();
			onShell("Add User", false, s -> {
				texts(s).get(0).setText("old1");
				texts(s).get(1).setText("pw");
				chooseRole(s, "Grant Roles...", "legacy", "read");
				press(s, "Add User");
			});
			press(tab, "Add...");
			Tree users = find(tab, Tree.class);
			waitFor(() -> labels(users.getItems()).equals(List.of("old1")), "the new user");
			select(users, users.getItem(0));
			chooseRole(tab, "Grant Roles...", "legacy", "readWrite");
			// On 2.4 the user lives in system.users with pwd as the MD5 hex of "old1:mongo:pw" (no
			// prefix bytes) and roles as plain names without a database.
			Document stored = new Document("user", "old1").append("pwd", hex("MD5", new byte[0], "old1:mongo:pw"))
					.append("roles", List.of("read", "readWrite"));
			// systemUser drops _id, so the comparison covers only these three fields.
			waitFor(() -> stored.equals(systemUser(oldClient)), "the grant");

			select(users, users.getItem(0));
			onShell("Drop User", true, q -> press(q, "Yes"));
			press(tab, "Drop");
			waitFor(() -> systemUser(oldClient) == null, "the drop");

			Composite rolesTab = window.openRolesTab();
			Table roles = find(rolesTab, Table.class);
			// Four built-in roles here, without the dbOwner seen on 6.0.0.
			waitFor(() -> labels(roles.getItems()).equals(List.of("read", "readWrite", "dbAdmin", "userAdmin")), "the roles");
			// Add... stays disabled, so user-defined roles are not offered on this version.
			assertFalse(button(rolesTab, "Add...").isEnabled());
		} finally {
			old.shutdownNow();
		}
	}

	@Test
	void serverBefore24GetsUserManagementMessage() {
		MongoServer ancient = StubMongod.start("127.0.0.1", 0, "2.2.0");
		try {
			String ancientUri = "mongodb://127.0.0.1:" + ancient.getLocalAddress().getPort();
			try (MongoClient c = new MongoClient(new MongoClientURI(ancientUri))) {
				c.getDatabase("olddb").getCollection("c").insertOne(new Document());
			}
			connect(ancientUri, "olddb");
			List<String> message = new ArrayList<>();
			// The handler is registered first because the message appears during openUsersTab,
			// which then returns null instead of a tab.
			onShell("User Management", true, m -> message.add(close(m)));
			assertNull(window.openUsersTab());
			assertTrue(message.get(0).endsWith("currently supports user management for MongoDB 2.4 and later."), message.toString());
		} finally {
			ancient.shutdownNow();
		}
	}

	// ------------------------------------------------------------------ server side

	private static Document role(String name, String db) {
		// The same shape as the role entries of usersInfo replies, so lists of them compare with
		// equals.
		return new Document("role", name).append("db", db);
	}

	private static String seed(String db) {
		// The insert creates the database so it shows in the connection tree; the name is returned
		// for chaining into connect.
		client.getDatabase(db).getCollection("c").insertOne(new Document("n", 1));
		return db;
	}

	private static void createUser(String db, String name, Document... roles) {
		seed(db);
		// Each user gets the password "pw"; with no roles given the list is empty.
		client.getDatabase(db).runCommand(new Document("createUser", name).append("pwd", "pw").append("roles", List.of(roles)));
	}

	private static void createRole(String db, String name) {
		seed(db);
		// One privilege allowing find; the empty collection name covers every collection of the
		// database.
		client.getDatabase(db).runCommand(new Document("createRole", name).append("roles", List.of())
				.append("privileges", List.of(new Document("resource", new Document("db", db).append("collection", ""))
						.append("actions", List.of("find")))));
	}

	@SuppressWarnings("unchecked")
	private static List<Document> usersInfo(String db) {
		// showCredentials makes the reply include the SCRAM data hasPassword reads.
		return (List<Document>) client.getDatabase(db).runCommand(new Document("usersInfo", 1).append("showCredentials", true))
				.get("users");
	}

	@SuppressWarnings("unchecked")
	private static List<Document> rolesOf(String db, int index) {
		// The index follows usersInfo order; fewer users than index + 1 throws
		// IndexOutOfBoundsException.
		return (List<Document>) usersInfo(db).get(index).get("roles");
	}

	@SuppressWarnings("unchecked")
	private static List<Document> rolesInfo(String db) {
		// showPrivileges adds each role's privileges, which the role assertions compare.
		return (List<Document>) client.getDatabase(db).runCommand(new Document("rolesInfo", 1).append("showPrivileges", true)).get("roles");
	}

	/** The stand-in keeps SHA-256(salt + password); a match shows which password the program sent. */
	private static boolean hasPassword(String db, String user, String password) {
		// findFirst().get() throws NoSuchElementException when no user of that name exists.
		Document stored = usersInfo(db).stream().filter(u -> u.get("user").equals(user)).findFirst().get();
		Document scram = (Document) ((Document) stored.get("credentials")).get("SCRAM-SHA-256");
		return hex("SHA-256", Base64.getDecoder().decode(scram.getString("salt")), password).equals(scram.get("storedKey"));
	}

	private static Document systemUser(MongoClient c) {
		// The _id is projected away so the document compares equal to one built by hand; first()
		// returns null once the user is gone.
		return c.getDatabase("legacy").getCollection("system.users").find().projection(new Document("_id", 0)).first();
	}

	private static String hex(String algorithm, byte[] prefix, String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// The prefix bytes are hashed ahead of the text; an empty prefix hashes the text
			// alone.
			digest.update(prefix);
			return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// The checked exceptions of getInstance are wrapped so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ window side

	private void connect(String serverUri, String database) {
		// A random id per call keeps each connection distinct in the connection manager.
		controller.connect(new ConnectionInfo(UUID.randomUUID(), "local", serverUri));
		Tree tree = viewer.getTree();
		// Waits until there is exactly one connection node and the database is among its children.
		waitFor(() -> tree.getItemCount() == 1 && labels(tree.getItem(0).getItems()).contains(database), "the connection");
		for (TreeItem item : tree.getItem(0).getItems()) {
			if (item.getText().equals(database)) {
				// Both the viewer selection and a tree Selection event are set, so listeners on
				// either see the database chosen.
				viewer.setSelection(new StructuredSelection(item.getData()));
				select(tree, item);
			}
		}
	}

	private Composite openUsers(String database, List<String> users) {
		connect(uri, seed(database));
		Composite tab = window.openUsersTab();
		// The users must match exactly and in order, not merely contain the names.
		waitFor(() -> labels(find(tab, Tree.class).getItems()).equals(users), "the users");
		return tab;
	}

	private Composite openRoles(String database, String role) {
		connect(uri, database);
		Composite tab = window.openRolesTab();
		waitFor(() -> labels(find(tab, Table.class).getItems()).contains(role), "the roles");
		return tab;
	}

	private Composite selectedTab(String title) {
		CTabFolder folder = find(window.getShell(), CTabFolder.class);
		// Fails when a different tab is in front, so the caller only ever gets the tab just
		// opened.
		assertEquals(title, folder.getSelection().getText());
		return (Composite) folder.getSelection().getControl();
	}

	private MenuItem menuItem(String menu, String item) {
		Menu sub = item(window.getShell().getMenuBar().getItems(), menu).getMenu();
		// Show lets the menu update its items before one is looked up, as opening it on screen
		// would.
		sub.notifyListeners(SWT.Show, new Event());
		return item(sub.getItems(), item);
	}

	private ToolItem toolItem(String text) {
		for (ToolBar bar : all(window.getShell(), ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (text.equals(item.getText())) {
					return item;
				}
			}
		}
		throw new IllegalStateException("No tool item " + text);
	}

	/** In the role selection dialog the button opens: picks the database and types the role name. */
	private void chooseRole(Composite parent, String button, String db, String name) {
		onShell("Choose Role(s)", false, s -> {
			Combo dbs = find(s, Combo.class);
			// The database is chosen by its position among the combo's items.
			dbs.select(List.of(dbs.getItems()).indexOf(db));
			texts(s).get(0).setText(name);
			// The default button is fired rather than one found by label.
			s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		press(parent, button);
	}

	private static Composite tabControl(Shell shell, String tab) {
		TabFolder folder = find(shell, TabFolder.class);
		TabItem item = item(folder.getItems(), tab);
		folder.setSelection(item);
		return (Composite) item.getControl();
	}

	private static TreeItem[] expand(TreeItem item) {
		Event event = new Event();
		event.item = item;
		// The Expand event is sent first so any Expand listener can fill in children before they
		// are read.
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
		return item.getItems();
	}

	private static void select(Tree tree, TreeItem... items) {
		tree.setSelection(items);
		Event event = new Event();
		// The first item becomes the event item; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		event.item = items[0];
		tree.notifyListeners(SWT.Selection, event);
	}

	private static void select(Table table, String label) {
		// Only the first row with this exact label is selected and announced.
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().equals(label)) {
				table.setSelection(i);
				Event event = new Event();
				event.item = table.getItem(i);
				table.notifyListeners(SWT.Selection, event);
				return;
			}
		}
		throw new IllegalStateException("No row " + label);
	}

	private static List<String> labels(Item[] items) {
		List<String> labels = new ArrayList<>();
		for (Item item : items) {
			labels.add(item.getText());
		}
		return labels;
	}

	private static <T extends Item> T item(T[] items, String text) {
		for (T item : items) {
			// Mnemonic ampersands and any text after a tab are dropped, so "&Manage Users\tCtrl+U"
			// matches "Manage Users".
			if (item.getText().replace("&", "").split("\t")[0].equals(text)) {
				return item;
			}
		}
		throw new IllegalStateException("No item " + text);
	}

	/**
	 * Runs the step once on the first visible shell with this title, polling from the UI thread. A
	 * message box is told apart from a dialog of the same title by having no text fields.
	 */
	private void onShell(String title, boolean message, Consumer<Shell> step) {
		// After 20 seconds polling stops without failing here; the test's own later waits then
		// report what is missing.
		long end = System.currentTimeMillis() + 20_000;
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// message set to true matches only shells without Text widgets, and false only
					// shells with at least one.
					if (title.equals(shell.getText()) && shell.isVisible() && message == texts(shell).isEmpty()) {
						try {
							step.accept(shell);
						} catch (RuntimeException | AssertionError e) {
							e.printStackTrace();
							shell.close();
						}
						// Returning without re-arming ensures the step runs at most once.
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					// Re-armed every 50 ms until a matching shell appears or the deadline passes.
					display.timerExec(50, this);
				}
			}
		};
		// Timers run only while the display dispatches events, such as during a wait or inside a
		// modal dialog's loop.
		display.timerExec(50, poll);
	}

	/** The message of a message box, which is then closed. */
	private static String close(Shell shell) {
		List<String> texts = new ArrayList<>();
		all(shell, Label.class).forEach(label -> {
			// Empty labels are skipped; the remaining texts are joined by newlines in widget
			// order.
			if (!label.getText().isEmpty()) {
				texts.add(label.getText());
			}
		});
		shell.close();
		return String.join("\n", texts);
	}

	private static List<Text> texts(Composite composite) {
		return all(composite, Text.class);
	}

	private static Button button(Composite composite, String label) {
		for (Button button : all(composite, Button.class)) {
			// Ampersands and surrounding spaces are removed before comparing, so "&Add User "
			// matches "Add User".
			if (button.getText().replace("&", "").trim().equals(label)) {
				return button;
			}
		}
		throw new IllegalStateException("No button " + label);
	}

	/** Presses the button once it is enabled; several stay disabled until a request reports back. */
	private void press(Composite composite, String label) {
		Button button = button(composite, label);
		// Pressing a disabled button would do nothing, so the press waits until the button is
		// enabled.
		waitFor(button::isEnabled, label + " to be enabled");
		button.notifyListeners(SWT.Selection, new Event());
	}
}
