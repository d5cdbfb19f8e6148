/*
 * Reads and writes users as documents of <db>.system.users with plain find, insert, update and
 * remove calls, and offers only the server's fixed built-in roles. readUsers turns each document
 * into a User, granting a Role for each name in "roles", in the legacy "readOnly" flag and in
 * "otherDBRoles". Every write first runs the user's roles through roleNames, which routes roles of
 * the user's own database to "roles" and roles of other databases to "otherDBRoles.<db>", and
 * allows the latter only for admin users. checkFound turns a write that touched zero documents
 * into an error, and every role-changing method throws.
 */
package t3.utils.userrolemanagement;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * User management for 2.4 servers: users are documents of <db>.system.users
 * ({user, pwd, roles: [names], otherDBRoles: {db: [names]}} where pwd is the hex MD5 of
 * "user:mongo:password"), and the only roles are the server's fixed built-in ones.
 */
public class UserManagementController_2_4 extends UserManagementControllerBase {

	private static final String ADMIN_DB = "admin";

	/**
	 * readRoles offers these on every database and adds ADMIN_ONLY_ROLES only for the admin
	 * database.
	 */
	private static final List<String> DB_ROLES = Arrays.asList("read", "readWrite", "dbAdmin", "userAdmin");

	private static final List<String> ADMIN_ONLY_ROLES = Arrays.asList("clusterAdmin", "readAnyDatabase",
			"readWriteAnyDatabase", "userAdminAnyDatabase", "dbAdminAnyDatabase");

	private static final String NO_USER_DEFINED_ROLES = "MongoDB 2.4 has no user-defined roles.";

	public UserManagementController_2_4() {
	}

	@Override
	UserList readUsers(MongoClient client, String database) {
		UserList users = new UserList();
		// try-with-resources closes the cursor even when building a user throws part way.
		try (DBCursor cursor = users(client, database).find()) {
			for (DBObject doc : cursor) {
				// A document without a "user" field gives an empty name through string().
				User user = new User(string(doc.get("user")), database);
				Object roles = doc.get("roles");
				if (roles instanceof List) {
					for (Object name : (List<?>) roles) {
						// Names in "roles" belong to the database being read; grantRole skips a
						// name already granted on the same database.
						user.grantRole(new Role(String.valueOf(name), database));
					}
				}
				else if (doc.containsField("readOnly")) {
					// a user written before roles existed
					user.grantRole(new Role(Boolean.TRUE.equals(doc.get("readOnly")) ? "read" : "readWrite", database));
				}
				// Maps each database name to a list of role names, each of which becomes a role on
				// that database; non-list values are skipped.
				Object other = doc.get("otherDBRoles");
				if (other instanceof BSONObject) {
					BSONObject otherRoles = (BSONObject) other;
					for (String db : otherRoles.keySet()) {
						Object names = otherRoles.get(db);
						if (names instanceof List) {
							for (Object name : (List<?>) names) {
								user.grantRole(new Role(String.valueOf(name), db));
							}
						}
					}
				}
				users.addUser(user);
			}
		}
		return users;
	}

	@Override
	void insertUser(MongoClient client, String database, User user) {
		// The password is checked before any server request, so a rejected user leaves nothing
		// behind.
		if (user.getPwd().isEmpty()) {
			throw new IllegalArgumentException("The password must be set.");
		}
		checkNoCustomData(user);
		DBCollection coll = users(client, database);
		if (coll.findOne(new BasicDBObject("user", user.getName())) != null) {
			throw new IllegalStateException("User \"" + user.getName() + "\" already exists in database " + database + ".");
		}
		// Only the digest is stored: user "ann" with password "x" stores the MD5 hex of
		// "ann:mongo:x".
		BasicDBObject doc = new BasicDBObject("user", user.getName()).append("pwd", digest(user.getName(), user.getPwd()));
		appendRoles(doc, database, user.getRoles());
		coll.insert(doc);
	}

	@Override
	void writeUser(MongoClient client, String database, User user) {
		checkNoCustomData(user);
		BasicDBObject set = new BasicDBObject();
		// appendRoles always sets "roles", so $set replaces the whole stored list, with an empty
		// list when the user has no own-database roles.
		appendRoles(set, database, user.getRoles());
		// An empty password leaves the stored pwd as it is.
		if (!user.getPwd().isEmpty()) {
			set.append("pwd", digest(user.getName(), user.getPwd()));
		}
		BasicDBObject update = new BasicDBObject("$set", set);
		// With no other-database roles left, $unset drops any old otherDBRoles; when some remain,
		// $set replaces the whole subdocument.
		if (!set.containsField("otherDBRoles")) {
			update.append("$unset", new BasicDBObject("otherDBRoles", ""));
		}
		// Matches on the user name alone; checkFound throws when the write result reports zero
		// documents.
		checkFound(users(client, database).update(new BasicDBObject("user", user.getName()), update), user.getName());
	}

	@Override
	void removeUser(MongoClient client, String database, String userName) {
		checkFound(users(client, database).remove(new BasicDBObject("user", userName)), userName);
	}

	@Override
	void addRolesToUser(MongoClient client, User user, List<Role> roles) {
		BasicDBObject addToSet = new BasicDBObject();
		// roleNames throws for a non-admin user with a role of another database before anything is
		// written. Example: admin user granted read@admin and read@sales sends {$addToSet: {roles:
		// {$each: [read]}, "otherDBRoles.sales": {$each: [read]}}}, and names already stored are
		// not added again.
		for (Map.Entry<String, BasicDBList> entry : roleNames(user.getDatabase(), roles).entrySet()) {
			addToSet.append(entry.getKey(), new BasicDBObject("$each", entry.getValue()));
		}
		checkFound(users(client, user.getDatabase()).update(new BasicDBObject("user", user.getName()),
				new BasicDBObject("$addToSet", addToSet)), user.getName());
	}

	@Override
	void removeRolesFromUser(MongoClient client, User user, List<Role> roles) {
		BasicDBObject pullAll = new BasicDBObject();
		// $pullAll removes every occurrence of each name from the same fields that addRolesToUser
		// fills.
		for (Map.Entry<String, BasicDBList> entry : roleNames(user.getDatabase(), roles).entrySet()) {
			pullAll.append(entry.getKey(), entry.getValue());
		}
		checkFound(users(client, user.getDatabase()).update(new BasicDBObject("user", user.getName()),
				new BasicDBObject("$pullAll", pullAll)), user.getName());
	}

	/**
	 * The fixed built-in roles of the database; no server request is needed.
	 */
	@Override
	List<Role> readRoles(MongoClient client, String database, boolean includeBuiltInRoles, boolean includeDetails) {
		List<Role> roles = new ArrayList<>();
		// With no user-defined roles, leaving out the built-in ones leaves nothing.
		if (!includeBuiltInRoles) {
			return roles;
		}
		// Copied because Arrays.asList is fixed-size and addAll on it would throw.
		List<String> names = new ArrayList<>(DB_ROLES);
		if (ADMIN_DB.equals(database)) {
			names.addAll(ADMIN_ONLY_ROLES);
		}
		for (String name : names) {
			Role role = new Role(name, database);
			role.setRoleType(Role.RoleTypes.BUILTIN);
			roles.add(role);
		}
		return roles;
	}

	@Override
	void insertRole(MongoClient client, Role role) {
		throw new IllegalStateException(NO_USER_DEFINED_ROLES);
	}

	@Override
	void writeRole(MongoClient client, Role role) {
		throw new IllegalStateException(NO_USER_DEFINED_ROLES);
	}

	@Override
	void removeRole(MongoClient client, Role role) {
		throw new IllegalStateException(NO_USER_DEFINED_ROLES);
	}

	// ---- helpers ----

	private static DBCollection users(MongoClient client, String database) {
		// Each collection access goes through here, so every public method rejects a null or empty
		// database.
		if (database == null || database.isEmpty()) {
			throw new IllegalArgumentException("No database given.");
		}
		return client.getDB(database).getCollection("system.users");
	}

	/**
	 * Sets "roles" to the names of the roles in the user's database and, for the admin database,
	 * "otherDBRoles" to those of other databases.
	 */
	private static void appendRoles(BasicDBObject doc, String database, List<Role> roles) {
		Map<String, BasicDBList> names = roleNames(database, roles);
		// remove takes "roles" out of the map, so whatever remains is an "otherDBRoles.<db>"
		// entry.
		doc.append("roles", names.containsKey("roles") ? names.remove("roles") : new BasicDBList());
		if (!names.isEmpty()) {
			BasicDBObject other = new BasicDBObject();
			for (Map.Entry<String, BasicDBList> entry : names.entrySet()) {
				// Strips the prefix to get the database name: "otherDBRoles.sales" becomes
				// "sales".
				other.append(entry.getKey().substring("otherDBRoles.".length()), entry.getValue());
			}
			doc.append("otherDBRoles", other);
		}
	}

	/**
	 * Role names by the field that holds them: "roles" for the user's own database and
	 * "otherDBRoles.<db>" for another one, which only admin users may have.
	 */
	private static Map<String, BasicDBList> roleNames(String userDatabase, List<Role> roles) {
		// A null or empty role database counts as the user's own; LinkedHashMap keeps fields in
		// first-seen order.
		Map<String, BasicDBList> names = new LinkedHashMap<>();
		for (Role role : roles) {
			String db = role.getDatabase();
			String field;
			if (db == null || db.isEmpty() || db.equals(userDatabase)) {
				field = "roles";
			}
			else if (ADMIN_DB.equals(userDatabase)) {
				field = "otherDBRoles." + db;
			}
			else {
				throw new IllegalArgumentException("On MongoDB 2.4 only users of the admin database can hold roles of "
						+ "other databases (role " + role.getName() + " @ " + db + ").");
			}
			BasicDBList list = names.computeIfAbsent(field, k -> new BasicDBList());
			// Drops repeats within one field only; the same name on two databases stays in both
			// lists.
			if (!list.contains(role.getName())) {
				list.add(role.getName());
			}
		}
		return names;
	}

	private static void checkNoCustomData(User user) {
		// Null or empty custom data passes; any field makes the write fail before any request.
		if (user.getCustomData() != null && !user.getCustomData().getFields().isEmpty()) {
			throw new IllegalArgumentException("MongoDB 2.4 does not store custom data for users.");
		}
	}

	private static void checkFound(WriteResult result, String userName) {
		if (result.getN() == 0) {
			throw new IllegalStateException("User \"" + userName + "\" not found.");
		}
	}

	/**
	 * The hex MD5 of "user:mongo:password", the form 2.4 stores.
	 */
	private static String digest(String userName, String password) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5")
					.digest((userName + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the hash as positive, and %032x pads leading zeros so the result is
			// always 32 hex digits.
			return String.format("%032x", new BigInteger(1, hash));
		}
		catch (NoSuchAlgorithmException e) {
			// Java platforms must support MD5, so this is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static String string(Object value) {
		// Null becomes an empty string, so a missing field never yields null.
		return value == null ? "" : value.toString();
	}
}
