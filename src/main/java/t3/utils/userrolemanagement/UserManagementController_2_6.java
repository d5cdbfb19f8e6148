/*
 * Manages users and roles through the server's user and role commands, each operation building one
 * command document and running it through command(), which throws on any failed reply. Reads parse
 * the replies leniently: entries that are not documents are skipped, and missing fields become
 * empty strings or empty lists through string() and list(). Roles go out as {role, db} documents
 * from rolesToBson, with a role lacking a database placed in the user's or role's own database.
 */
package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.MongoClient;

import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * User management for servers from 2.6 on, through the user and role commands (usersInfo,
 * createUser, updateUser, dropUser, grantRolesToUser, revokeRolesFromUser, rolesInfo, createRole,
 * updateRole, dropRole).
 */
public class UserManagementController_2_6 extends UserManagementControllerBase {

	/** Users of this database authenticate elsewhere and have no password here. */
	private static final String EXTERNAL_DB = "$external";

	public UserManagementController_2_6() {
	}

	@Override
	UserList readUsers(MongoClient client, String database) {
		// usersInfo with 1 lists the users of the database the command runs on.
		CommandResult result = command(client, database, new BasicDBObject("usersInfo", 1));
		UserList users = new UserList();
		for (Object entry : list(result.get("users"))) {
			if (!(entry instanceof BSONObject)) {
				continue;
			}
			BSONObject doc = (BSONObject) entry;
			String db = string(doc.get("db"));
			// The reply's db wins; a missing one falls back to the queried database.
			User user = new User(string(doc.get("user")), db.isEmpty() ? database : db);
			// grantRole copies each role and drops a repeat of the same name and database.
			for (Role role : parseRoles(doc.get("roles"))) {
				user.grantRole(role);
			}
			Object customData = doc.get("customData");
			// Only a document is taken; otherwise custom data stays null.
			if (customData instanceof BSONObject) {
				user.setCustomData(toDocument((BSONObject) customData));
			}
			users.addUser(user);
		}
		return users;
	}

	@Override
	void insertUser(MongoClient client, String database, User user) {
		BasicDBObject cmd = new BasicDBObject("createUser", user.getName());
		// $external users get no pwd at all; on any other database an empty password is refused
		// before the request.
		if (!EXTERNAL_DB.equals(database)) {
			if (user.getPwd().isEmpty()) {
				throw new IllegalArgumentException("The password must be set.");
			}
			cmd.append("pwd", user.getPwd());
		}
		// roles is always sent, an empty list when the user has none.
		appendUserData(cmd, database, user);
		command(client, database, cmd);
	}

	@Override
	void writeUser(MongoClient client, String database, User user) {
		BasicDBObject cmd = new BasicDBObject("updateUser", user.getName());
		// Without pwd, updateUser keeps the stored password.
		if (!user.getPwd().isEmpty()) {
			cmd.append("pwd", user.getPwd());
		}
		// The roles sent replace the stored list; custom data is sent only when non-null, so null
		// leaves the stored custom data as it is.
		appendUserData(cmd, database, user);
		command(client, database, cmd);
	}

	private static void appendUserData(BasicDBObject cmd, String database, User user) {
		cmd.append("roles", rolesToBson(user.getRoles(), database));
		if (user.getCustomData() != null) {
			cmd.append("customData", toBson(user.getCustomData()));
		}
	}

	@Override
	void removeUser(MongoClient client, String database, String userName) {
		command(client, database, new BasicDBObject("dropUser", userName));
	}

	@Override
	void addRolesToUser(MongoClient client, User user, List<Role> roles) {
		// userDatabase throws before the request when the user has no database; roles without a
		// database default to the user's.
		command(client, userDatabase(user),
				new BasicDBObject("grantRolesToUser", user.getName()).append("roles", rolesToBson(roles, user.getDatabase())));
	}

	@Override
	void removeRolesFromUser(MongoClient client, User user, List<Role> roles) {
		command(client, userDatabase(user),
				new BasicDBObject("revokeRolesFromUser", user.getName()).append("roles", rolesToBson(roles, user.getDatabase())));
	}

	@Override
	List<Role> readRoles(MongoClient client, String database, boolean includeBuiltInRoles, boolean includeDetails) {
		// The two flags go to the server as booleans, so one command serves both plain and
		// detailed listings.
		BasicDBObject cmd = new BasicDBObject("rolesInfo", 1).append("showBuiltinRoles", includeBuiltInRoles)
				.append("showPrivileges", includeDetails);
		CommandResult result = command(client, database, cmd);
		List<Role> roles = new ArrayList<>();
		for (Object entry : list(result.get("roles"))) {
			if (!(entry instanceof BSONObject)) {
				continue;
			}
			BSONObject doc = (BSONObject) entry;
			String db = string(doc.get("db"));
			Role role = new Role(string(doc.get("role")), db.isEmpty() ? database : db);
			Object builtin = doc.get("isBuiltin");
			// Overwritten only when the reply carries a boolean; otherwise the name-based guess
			// from the Role constructor stays.
			if (builtin instanceof Boolean) {
				role.setRoleType((Boolean) builtin ? Role.RoleTypes.BUILTIN : Role.RoleTypes.USER);
			}
			// Without details the inherited-role and privilege lists stay empty.
			if (includeDetails) {
				// An inherited role without db in the reply gets an empty database through
				// string().
				role.getRoles().addAll(parseRoles(doc.get("roles")));
				role.getPrivileges().addAll(parsePrivileges(doc.get("privileges")));
			}
			roles.add(role);
		}
		return roles;
	}

	@Override
	void insertRole(MongoClient client, Role role) {
		command(client, role.getDatabase(), roleCommand("createRole", role));
	}

	@Override
	void writeRole(MongoClient client, Role role) {
		command(client, role.getDatabase(), roleCommand("updateRole", role));
	}

	@Override
	void removeRole(MongoClient client, Role role) {
		command(client, role.getDatabase(), new BasicDBObject("dropRole", role.getName()));
	}

	/**
	 * Actions are sent by name, and inherited roles without a database default to the role's own
	 * database.
	 */
	private static BasicDBObject roleCommand(String commandName, Role role) {
		BasicDBList privileges = new BasicDBList();
		for (Privilege privilege : role.getPrivileges()) {
			BasicDBList actions = new BasicDBList();
			for (Action action : privilege.getActionList()) {
				actions.add(action.getName());
			}
			privileges.add(new BasicDBObject("resource", resourceToBson(privilege.getResource())).append("actions", actions));
		}
		return new BasicDBObject(commandName, role.getName()).append("privileges", privileges)
				.append("roles", rolesToBson(role.getRoles(), role.getDatabase()));
	}

	// ---- conversions ----

	private static CommandResult command(MongoClient client, String database, BasicDBObject cmd) {
		CommandResult result = client.getDB(database).command(cmd);
		// Turns a failed reply into an exception, so callers see every server error instead of a
		// result to check.
		result.throwOnError();
		return result;
	}

	private static String userDatabase(User user) {
		if (user.getDatabase() == null || user.getDatabase().isEmpty()) {
			throw new IllegalArgumentException("The user \"" + user.getName() + "\" has no database.");
		}
		return user.getDatabase();
	}

	/**
	 * {role, db} documents; a role without a database is taken to be in defaultDb.
	 */
	private static BasicDBList rolesToBson(List<Role> roles, String defaultDb) {
		BasicDBList list = new BasicDBList();
		for (Role role : roles) {
			// Example: readWrite with a null database, for defaultDb "sales", becomes {role:
			// readWrite, db: sales}.
			String db = role.getDatabase() == null || role.getDatabase().isEmpty() ? defaultDb : role.getDatabase();
			list.add(new BasicDBObject("role", role.getName()).append("db", db));
		}
		return list;
	}

	private static BasicDBObject resourceToBson(Resource resource) {
		// anyResource is checked before cluster; the plain form sends the stored strings, empty
		// ones included.
		if (resource.isAnyResource()) {
			return new BasicDBObject("anyResource", true);
		}
		if (resource.isCluster()) {
			return new BasicDBObject("cluster", true);
		}
		return new BasicDBObject("db", resource.getDatabase()).append("collection", resource.getCollection());
	}

	/**
	 * Reads [{role, db}] as well as plain role names.
	 */
	private static List<Role> parseRoles(Object value) {
		List<Role> roles = new ArrayList<>();
		// Plain string entries become roles with a null database.
		for (Object entry : list(value)) {
			if (entry instanceof BSONObject) {
				BSONObject doc = (BSONObject) entry;
				roles.add(new Role(string(doc.get("role")), string(doc.get("db"))));
			}
			else if (entry instanceof String) {
				roles.add(new Role((String) entry, null));
			}
		}
		return roles;
	}

	private static List<Privilege> parsePrivileges(Object value) {
		List<Privilege> privileges = new ArrayList<>();
		for (Object entry : list(value)) {
			if (!(entry instanceof BSONObject)) {
				continue;
			}
			BSONObject doc = (BSONObject) entry;
			Privilege privilege = new Privilege(parseResource(doc.get("resource")));
			for (Object action : list(doc.get("actions"))) {
				// Each action value is turned into text with String.valueOf before conversion.
				privilege.getActionList().add(action(String.valueOf(action)));
			}
			privileges.add(privilege);
		}
		return privileges;
	}

	private static Resource parseResource(Object value) {
		if (value instanceof BSONObject) {
			BSONObject doc = (BSONObject) value;
			if (Boolean.TRUE.equals(doc.get("anyResource"))) {
				return Resource.CreateAnyResourceResource();
			}
			if (Boolean.TRUE.equals(doc.get("cluster"))) {
				return Resource.CreateClusterResource();
			}
			return Resource.CreateResource(string(doc.get("db")), string(doc.get("collection")));
		}
		// A missing or non-document resource becomes a database and collection resource with empty
		// strings.
		return Resource.CreateResource("", "");
	}

	private static List<?> list(Object value) {
		// Anything but a list, null included, gives an empty list, so the callers' loops run zero
		// times.
		return value instanceof List ? (List<?>) value : new ArrayList<>();
	}

	private static String string(Object value) {
		return value == null ? "" : value.toString();
	}
}
