/*
 * Runs each user and role request on a shared pool of daemon worker threads, calls the synchronous
 * server steps that a subclass supplies, and hands the result back through the caller's executor
 * (for getRoles, through the caller's display). Each task catches the RuntimeException a step
 * throws, logs it through report, and passes errorText of it to the error callback. The multi-item
 * jobs (dropUsers, changeRoles, deleteRoles) walk their items in order, stop at the first failure,
 * and report the items finished before it. The privilege action catalogue is read from a classpath
 * resource once and shared by getAvailableActions and action.
 */
package t3.utils.userrolemanagement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.BSONObject;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.google.common.base.Function;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;

import t3.utils.SerializationOption;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The part both controllers share: the background thread, the callback bookkeeping of the
 * multi-item jobs, custom data and the action catalogue. Subclasses supply the synchronous server
 * steps, which throw on failure.
 */
abstract class UserManagementControllerBase implements UserManagementController {

	/** Custom data text of a user without custom data; also the editor's starting text. */
	static final String EMPTY_JSON = "{\n}";

	/**
	 * Each line that is not blank and does not start with "#" holds an action name, optionally
	 * followed by a tab and its description.
	 */
	private static final String ACTIONS_RESOURCE = "/t3/utils/userrolemanagement/privilege-actions.txt";

	/**
	 * A cached pool creates threads as tasks arrive and reuses idle ones, so requests never queue
	 * behind each other; daemon threads do not keep the JVM alive at exit.
	 */
	private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "user-management");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Null until actionCatalogue() first runs, then an unmodifiable map that is never rebuilt.
	 */
	private static Map<String, String> actionCatalogue;

	// ---- server steps, run on the worker thread ----

	abstract UserList readUsers(MongoClient client, String database);

	/** Creates the user with its name, password, roles and custom data. */
	abstract void insertUser(MongoClient client, String database, User user);

	/** Writes roles, custom data and (if not empty) the password of an existing user. */
	abstract void writeUser(MongoClient client, String database, User user);

	/**
	 * Takes only a name, so updateUser can drop the old name after the renamed user has been
	 * created.
	 */
	abstract void removeUser(MongoClient client, String database, String userName);

	/** Roles arrive with a database filled in. */
	abstract void addRolesToUser(MongoClient client, User user, List<Role> roles);

	/**
	 * Roles arrive with a database filled in, as for addRolesToUser, since both go through
	 * withDatabase.
	 */
	abstract void removeRolesFromUser(MongoClient client, User user, List<Role> roles);

	/**
	 * The returned list goes to onSuccess unchanged, so the interface's promise of new instances
	 * in a mutable list rests on this step.
	 */
	abstract List<Role> readRoles(MongoClient client, String database, boolean includeBuiltInRoles,
			boolean includeDetails);

	abstract void insertRole(MongoClient client, Role role);

	abstract void writeRole(MongoClient client, Role role);

	abstract void removeRole(MongoClient client, Role role);

	// ---- UserManagementController ----

	@Override
	public String getCustomDataJson(User user) {
		Document doc = user.getCustomData();
		if (doc == null) {
			return EMPTY_JSON;
		}
		// A user without custom data gets EMPTY_JSON, so the editor always starts with an object
		// to type into.
		return new MongoConverter().getJsonSerializer().serialize(doc, SerializationOption.NONE).text;
	}

	@Override
	public Document validateCustomData(String json) throws JsonParseException {
		// A syntax error reaches the caller as JsonParseException; valid input is turned from the
		// driver's BSON into the application's Document.
		return toDocument(new JsonParserMongoDB().parse(json));
	}

	@Override
	public void addUser(Connection connection, String database, User user, Function<User, ?> onSuccess,
			Function<String, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			try {
				insertUser(client(connection), database, user);
				executor.execute(() -> onSuccess.apply(user));
			}
			catch (RuntimeException e) {
				report(e);
				executor.execute(() -> onError.apply(errorText(e)));
			}
		});
	}

	@Override
	public void updateUser(Connection connection, String database, User user, String originalUserName,
			Function<User, ?> onSuccess, Function<String, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			String error = null;
			try {
				MongoClient client = client(connection);
				// No rename (or no original name given): the user is written in place, and an
				// empty password leaves the stored one as it is.
				if (originalUserName == null || originalUserName.equals(user.getName())) {
					writeUser(client, database, user);
				}
				else if (user.getPwd().isEmpty()) {
					// The stored password cannot be carried over, because it is kept only as a
					// hash that depends on the user name.
					error = "Renaming a user re-creates it, so a password must be set.";
				}
				else {
					// Created first, so a failure leaves the original user in place.
					insertUser(client, database, user);
					// Reached only after the insert succeeded, so a failure here leaves both users
					// on the server; e.g. renaming "a" to "b" with a failing drop reports 'The
					// user was created as "b", but the original user "a" could not be dropped:'
					// followed by the server's text.
					try {
						removeUser(client, database, originalUserName);
					}
					catch (RuntimeException e) {
						report(e);
						error = "The user was created as \"" + user.getName() + "\", but the original user \""
								+ originalUserName + "\" could not be dropped:\n" + errorText(e);
					}
				}
			}
			catch (RuntimeException e) {
				// Covers failures of client lookup, writeUser and insertUser; when the insert
				// fails, the original user is untouched.
				report(e);
				error = errorText(e);
			}
			// The lambdas need an effectively final value, and error is assigned in several
			// branches.
			String message = error;
			if (message == null) {
				executor.execute(() -> onSuccess.apply(user));
			}
			else {
				executor.execute(() -> onError.apply(message));
			}
		});
	}

	@Override
	public void getRoles(Connection connection, String database, boolean includeBuiltInRoles, boolean includeDetails,
			Function<List<Role>, ?> onSuccess, Function<String, ?> onError) {
		// No executor is passed, so the results go to the UI thread of the caller's display.
		Display current = Display.getCurrent();
		// Display.getCurrent() is null off the UI thread; the default display is then used.
		Display display = current != null ? current : Display.getDefault();
		Executor ui = r -> {
			try {
				// asyncExec throws SWTException once the display is disposed; the result is then
				// dropped, so the worker thread ends normally.
				display.asyncExec(r);
			}
			catch (SWTException e) {
				// The display was closed in the meantime, and with it everyone waiting for the roles.
			}
		};
		WORKER.execute(() -> {
			try {
				List<Role> roles = readRoles(client(connection), database, includeBuiltInRoles, includeDetails);
				ui.execute(() -> onSuccess.apply(roles));
			}
			catch (RuntimeException e) {
				report(e);
				ui.execute(() -> onError.apply(errorText(e)));
			}
		});
	}

	@Override
	public void getUsers(Connection connection, String database, Function<UserList, ?> onSuccess,
			Function<String, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			try {
				UserList users = readUsers(client(connection), database);
				executor.execute(() -> onSuccess.apply(users));
			}
			catch (RuntimeException e) {
				report(e);
				executor.execute(() -> onError.apply(errorText(e)));
			}
		});
	}

	@Override
	public void dropUsers(Connection connection, String database, List<User> users, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor) {
		// Copied on the calling thread, so later changes to the caller's list do not affect the
		// job.
		List<User> todo = new ArrayList<>(users);
		WORKER.execute(() -> {
			List<User> done = new ArrayList<>();
			User current = null;
			try {
				MongoClient client = client(connection);
				for (User user : todo) {
					// Remembered so the catch block can name the failing user; it stays null if
					// the client lookup fails first. E.g. users [a, b, c] with b failing yield
					// onError([a], b, text), and c is never tried.
					current = user;
					removeUser(client, database, user.getName());
					done.add(user);
				}
				executor.execute(() -> onSuccess.apply(done));
			}
			catch (RuntimeException e) {
				report(e);
				User failed = current;
				executor.execute(() -> onError.apply(new Triple<>(done, failed, errorText(e))));
			}
		});
	}

	@Override
	public void grantRoles(Connection connection, List<User> users, List<Role> roles, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor) {
		// Every user shares the same roles list; withDatabase builds a separate list per user, so
		// the shared one is never changed. Users that are equal collapse into one entry.
		Map<User, List<Role>> userRoles = new LinkedHashMap<>();
		for (User user : users) {
			userRoles.put(user, roles);
		}
		changeRoles(connection, userRoles, true, onSuccess, onError, executor);
	}

	@Override
	public void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor) {
		// The copy fixes the order and contents before the job starts on the worker thread.
		changeRoles(connection, new LinkedHashMap<>(userRoles), false, onSuccess, onError, executor);
	}

	/**
	 * Grants or revokes per user on the server. The User objects are changed only through the
	 * executor, right before the callback, and only for the users the server has accepted.
	 */
	private void changeRoles(Connection connection, Map<User, List<Role>> userRoles, boolean grant,
			Function<List<User>, ?> onSuccess, Function<Triple<List<User>, User, String>, ?> onError,
			Executor executor) {
		WORKER.execute(() -> {
			// Maps each user the server accepted to the roles actually sent, databases filled in,
			// which applyRoleChanges then applies.
			Map<User, List<Role>> done = new LinkedHashMap<>();
			User current = null;
			try {
				MongoClient client = client(connection);
				for (Map.Entry<User, List<Role>> entry : userRoles.entrySet()) {
					current = entry.getKey();
					// E.g. a role "read" without a database, for a user of database "sales", is
					// sent as a copy naming "sales".
					List<Role> roles = withDatabase(entry.getValue(), current.getDatabase());
					// Nothing is sent for an empty list, which the server would refuse.
					if (!roles.isEmpty()) {
						if (grant) {
							addRolesToUser(client, current, roles);
						}
						else {
							removeRolesFromUser(client, current, roles);
						}
					}
					// A user with no roles counts as done without a server call.
					done.put(current, roles);
				}
				// applyRoleChanges is evaluated inside the executor task, so the User objects are
				// changed on the callback thread and not on the worker.
				executor.execute(() -> onSuccess.apply(applyRoleChanges(done, grant)));
			}
			catch (RuntimeException e) {
				report(e);
				User failed = current;
				// The failing user is not in done, so its User object keeps its old roles.
				executor.execute(() -> onError.apply(new Triple<>(applyRoleChanges(done, grant), failed, errorText(e))));
			}
		});
	}

	private static List<User> applyRoleChanges(Map<User, List<Role>> done, boolean grant) {
		for (Map.Entry<User, List<Role>> entry : done.entrySet()) {
			for (Role role : entry.getValue()) {
				if (grant) {
					entry.getKey().grantRole(role);
				}
				else {
					entry.getKey().revokeRole(role);
				}
			}
		}
		// Users come back in the order they were processed.
		return new ArrayList<>(done.keySet());
	}

	/**
	 * A role without a database is taken to be in the user's database; such roles are replaced by
	 * copies that name it. Other roles are passed on as they are.
	 */
	private static List<Role> withDatabase(List<Role> roles, String userDatabase) {
		List<Role> result = new ArrayList<>();
		for (Role role : roles) {
			if (role.getDatabase() == null || role.getDatabase().isEmpty()) {
				// A copy, because the same Role object may be granted to users of different
				// databases in one job.
				Role copy = role.clone();
				copy.setDatabase(userDatabase);
				result.add(copy);
			}
			else {
				result.add(role);
			}
		}
		return result;
	}

	@Override
	public void deleteRoles(Connection connection, List<Role> roles, Function<List<Role>, ?> onSuccess,
			Function<Triple<List<Role>, Role, String>, ?> onError, Executor executor) {
		// Copied for the same reason as in dropUsers; each role is dropped from its own database
		// by removeRole.
		List<Role> todo = new ArrayList<>(roles);
		WORKER.execute(() -> {
			List<Role> done = new ArrayList<>();
			Role current = null;
			try {
				MongoClient client = client(connection);
				for (Role role : todo) {
					current = role;
					removeRole(client, role);
					done.add(role);
				}
				executor.execute(() -> onSuccess.apply(done));
			}
			catch (RuntimeException e) {
				report(e);
				Role failed = current;
				executor.execute(() -> onError.apply(new Triple<>(done, failed, errorText(e))));
			}
		});
	}

	@Override
	public void getGrantees(Connection connection, Role role, boolean scanAllDBs, Function<List<User>, ?> onSuccess,
			Function<Tuple<List<User>, String>, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			List<User> found = new ArrayList<>();
			try {
				// Ordered and free of duplicates: the role's own database is scanned first and not
				// scanned a second time when the server list also names it.
				Set<String> databases = new LinkedHashSet<>();
				databases.add(role.getDatabase());
				if (scanAllDBs) {
					// Listing the databases happens on the worker thread, so its failure also
					// reaches onError, with nothing found yet.
					for (String database : connection.getDatabaseNames()) {
						databases.add(database);
					}
				}
				MongoClient client = client(connection);
				for (String database : databases) {
					for (User user : readUsers(client, database).getUsers()) {
						if (user.hasRole(role)) {
							found.add(user);
						}
					}
				}
				executor.execute(() -> onSuccess.apply(found));
			}
			catch (RuntimeException e) {
				report(e);
				// found holds the matches of the databases read before the failing one; e.g. if
				// the second of three databases fails, only the first one's holders are reported.
				executor.execute(() -> onError.apply(new Tuple<>(found, errorText(e))));
			}
		});
	}

	@Override
	public void createRole(Connection connection, Role role, Function<Role, ?> onSuccess,
			Function<Tuple<Role, String>, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			try {
				insertRole(client(connection), role);
				executor.execute(() -> onSuccess.apply(role));
			}
			catch (RuntimeException e) {
				report(e);
				// The role comes back with the text so the caller can tell which request failed.
				executor.execute(() -> onError.apply(new Tuple<>(role, errorText(e))));
			}
		});
	}

	@Override
	public void updateRole(Connection connection, Role role, Function<Role, ?> onSuccess,
			Function<Tuple<Role, String>, ?> onError, Executor executor) {
		WORKER.execute(() -> {
			try {
				writeRole(client(connection), role);
				executor.execute(() -> onSuccess.apply(role));
			}
			catch (RuntimeException e) {
				report(e);
				executor.execute(() -> onError.apply(new Tuple<>(role, errorText(e))));
			}
		});
	}

	@Override
	public List<Action> getAvailableActions(Connection connection) {
		// A new list on each call, in the order the names appear in the resource file.
		List<Action> actions = new ArrayList<>();
		for (Map.Entry<String, String> entry : actionCatalogue().entrySet()) {
			actions.add(new Action(entry.getKey(), entry.getValue()));
		}
		return actions;
	}

	// ---- helpers for the subclasses ----

	static MongoClient client(Connection connection) {
		return connection.getClient();
	}

	/**
	 * An action by name, with its description from the catalogue (empty if it is not listed).
	 */
	static Action action(String name) {
		return new Action(name, actionCatalogue().get(name));
	}

	static Document toDocument(BSONObject bson) {
		return MongoConverter.convertToDocument(bson, "");
	}

	/**
	 * The custom data as a driver document, written out in shell syntax and read back.
	 */
	static BasicDBObject toBson(Document doc) {
		// The Document is written in shell syntax and parsed back by the same parser the editor
		// uses; a parse failure becomes IllegalArgumentException, a RuntimeException, so the
		// worker tasks report it through their error callbacks.
		String json = new MongoConverter().getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(doc).text;
		try {
			return new JsonParserMongoDB().parse(json);
		}
		catch (JsonParseException e) {
			throw new IllegalArgumentException("The custom data cannot be converted: " + e.getMessage(), e);
		}
	}

	static String errorText(Throwable e) {
		if (e instanceof MongoCommandException) {
			// For a server command failure this is the server's own message, without the error
			// code and response around it.
			return ((MongoCommandException) e).getErrorMessage();
		}
		String msg = e.getMessage();
		// Exceptions without a message fall back to the class name, e.g. "NullPointerException".
		return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
	}

	private static void report(Throwable e) {
		Logger.warn(e, "User management request failed");
	}

	/**
	 * Synchronized so callers on the worker and UI threads build the map only once.
	 */
	private static synchronized Map<String, String> actionCatalogue() {
		if (actionCatalogue == null) {
			Map<String, String> catalogue = new LinkedHashMap<>();
			try (InputStream in = UserManagementControllerBase.class.getResourceAsStream(ACTIONS_RESOURCE)) {
				// A missing resource is logged like a read failure and leaves an empty catalogue,
				// which is cached and not retried.
				if (in == null) {
					throw new IOException("resource not found: " + ACTIONS_RESOURCE);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.isBlank() || line.startsWith("#")) {
						continue;
					}
					int tab = line.indexOf('\t');
					if (tab < 0) {
						catalogue.put(line.trim(), "");
					}
					else {
						// E.g. "find\tQuery documents" gives "find" with "Query documents". A
						// repeated name replaces the description but keeps the place of its first
						// line.
						catalogue.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
					}
				}
			}
			catch (IOException e) {
				Logger.error(e, "Could not read the privilege actions");
			}
			// Lines read before an I/O failure are kept.
			actionCatalogue = Collections.unmodifiableMap(catalogue);
		}
		return actionCatalogue;
	}
}
