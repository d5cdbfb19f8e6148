package t3.utils.userrolemanagement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import com.google.common.base.Function;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Reads and changes the users and roles of a server. Every method that takes callbacks works off
 * the calling thread and hands its result to the callbacks through the given executor (callers
 * pass one that posts to the UI thread). getRoles takes no executor and calls back on the UI
 * thread of the display it was called from.
 *
 * Where a job goes through several users or roles one by one and one of them fails, the job stops
 * there, and the error callback receives the items done so far, the failing item and the error
 * text.
 */
public interface UserManagementController {

	/**
	 * The user's custom data as JSON text for editing; "{\n}" when it has none.
	 */
	String getCustomDataJson(User user);

	/**
	 * Parses custom data JSON (shell syntax allowed). Throws JsonParseException on invalid input.
	 */
	Document validateCustomData(String json) throws JsonParseException;

	/**
	 * Creates the user in the database. onSuccess receives the user, onError the error text.
	 */
	void addUser(Connection connection, String database, User user, Function<User, ?> onSuccess,
			Function<String, ?> onError, Executor executor);

	/**
	 * Writes password (unless empty), roles and custom data of the user. If the user's name differs
	 * from originalUserName, the user is created under the new name and the original is dropped;
	 * that needs the password.
	 */
	void updateUser(Connection connection, String database, User user, String originalUserName,
			Function<User, ?> onSuccess, Function<String, ?> onError, Executor executor);

	/**
	 * Reads the roles defined in the database, with the built-in ones if includeBuiltInRoles, and
	 * with privileges and inherited roles if includeDetails. Each call returns new instances in a
	 * mutable list. The callbacks run on the UI thread.
	 */
	void getRoles(Connection connection, String database, boolean includeBuiltInRoles, boolean includeDetails,
			Function<List<Role>, ?> onSuccess, Function<String, ?> onError);

	void getUsers(Connection connection, String database, Function<UserList, ?> onSuccess,
			Function<String, ?> onError, Executor executor);

	/**
	 * onSuccess receives the dropped users; onError the users dropped before the failure, the
	 * failing user and the error text.
	 */
	void dropUsers(Connection connection, String database, List<User> users, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor);

	/**
	 * Grants the roles to each user in the user's database, and on success adds them to the User
	 * objects. onSuccess receives the users; onError the users granted before the failure, the
	 * failing user and the error text.
	 */
	void grantRoles(Connection connection, List<User> users, List<Role> roles, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor);

	/**
	 * Revokes each user's listed roles, and on success removes them from the User objects.
	 * Results as for grantRoles.
	 */
	void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Function<List<User>, ?> onSuccess,
			Function<Triple<List<User>, User, String>, ?> onError, Executor executor);

	/**
	 * Drops each role from its own database. onSuccess receives the dropped roles; onError the roles
	 * dropped before the failure, the failing role and the error text.
	 */
	void deleteRoles(Connection connection, List<Role> roles, Function<List<Role>, ?> onSuccess,
			Function<Triple<List<Role>, Role, String>, ?> onError, Executor executor);

	/**
	 * The users that hold the role, from the role's database or from all databases. onError
	 * receives the users found before the failure and the error text. Both lists are mutable.
	 */
	void getGrantees(Connection connection, Role role, boolean scanAllDBs, Function<List<User>, ?> onSuccess,
			Function<Tuple<List<User>, String>, ?> onError, Executor executor);

	void createRole(Connection connection, Role role, Function<Role, ?> onSuccess,
			Function<Tuple<Role, String>, ?> onError, Executor executor);

	/**
	 * Replaces the role's privileges and inherited roles with those of the given role.
	 */
	void updateRole(Connection connection, Role role, Function<Role, ?> onSuccess,
			Function<Tuple<Role, String>, ?> onError, Executor executor);

	/**
	 * The privilege actions that can be assigned, as a new mutable list on every call.
	 */
	List<Action> getAvailableActions(Connection connection);
}
