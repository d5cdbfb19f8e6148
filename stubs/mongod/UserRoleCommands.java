/*
 * Stand-in for a MongoDB server's user and role commands (usersInfo, createUser, updateUser,
 * dropUser, grantRolesToUser, revokeRolesFromUser, rolesInfo, createRole, updateRole, dropRole),
 * which the memory backend lacks. From 2.6 on, users and roles are documents kept here per server,
 * laid out as in admin.system.users and admin.system.roles, a password only as a salted hash (the
 * memory backend answers no queries on the admin database, so they are not stored there); the
 * built-in roles are a fixed table below. A server set to a version before 2.6 has none of these
 * commands; there <db>.system.users is a plain collection that clients write to directly.
 */
package mongod;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.NoSuchCommandException;
import de.bwaldvogel.mongo.oplog.NoopOplog;

final class UserRoleCommands {

	private static final String ADMIN = "admin";
	private static final String EXTERNAL = "$external";
	private static final String USERS = "system.users";
	private static final String ROLES = "system.roles";

	private static final int BAD_VALUE = 2;
	private static final int USER_NOT_FOUND = 11;
	private static final int ROLE_NOT_FOUND = 31;
	private static final int ROLE_EXISTS = 51002;
	private static final int USER_EXISTS = 51003;

	/** One lock for all stand-in servers in the process; the commands are short. */
	private static final Object LOCK = new Object();

	private static final Map<StubMongod, Boolean> LEGACY = Collections.synchronizedMap(new WeakHashMap<>());

	private static final SecureRandom RANDOM = new SecureRandom();

	// ---- built-in roles ----

	private static final List<String> READ = List.of("changeStream", "collStats", "dbHash", "dbStats", "find",
			"killCursors", "listCollections", "listIndexes");
	private static final List<String> WRITE = List.of("convertToCapped", "createCollection", "createIndex",
			"dropCollection", "dropIndex", "insert", "remove", "renameCollectionSameDB", "update");
	private static final List<String> DB_ADMIN = List.of("bypassDocumentValidation", "collMod", "collStats", "compact",
			"convertToCapped", "createCollection", "createIndex", "dbStats", "dropCollection", "dropDatabase",
			"dropIndex", "enableProfiler", "listCollections", "listIndexes", "planCacheIndexFilter", "planCacheRead",
			"planCacheWrite", "reIndex", "renameCollectionSameDB", "storageDetails", "validate");
	private static final List<String> PROFILE = List.of("changeStream", "collStats", "convertToCapped",
			"createCollection", "dbHash", "dbStats", "dropCollection", "find", "killCursors", "listCollections",
			"listIndexes", "planCacheRead");
	private static final List<String> USER_ADMIN = List.of("changeCustomData", "changePassword", "createRole",
			"createUser", "dropRole", "dropUser", "grantRole", "revokeRole", "setAuthenticationRestriction", "viewRole",
			"viewUser");
	private static final List<String> MONITOR = List.of("connPoolStats", "getCmdLineOpts", "getLog", "getParameter",
			"getShardMap", "hostInfo", "inprog", "listDatabases", "listSessions", "listShards", "netstat",
			"replSetGetConfig", "replSetGetStatus", "serverStatus", "shardingState", "top");
	private static final List<String> MANAGER = List.of("addShard", "appendOplogNote", "applicationMessage",
			"cleanupOrphaned", "flushRouterConfig", "listSessions", "listShards", "removeShard", "replSetConfigure",
			"replSetGetConfig", "replSetGetStatus", "replSetStateChange", "resync");
	private static final List<String> HOST = List.of("applicationMessage", "closeAllDatabases", "connPoolSync",
			"cpuProfiler", "flushRouterConfig", "fsync", "invalidateUserCache", "killAnyCursor", "killAnySession",
			"killop", "logRotate", "resync", "setParameter", "shutdown", "touch", "unlock");
	private static final List<String> RESTORE = List.of("bypassDocumentValidation", "changeCustomData",
			"changePassword", "collMod", "convertToCapped", "createCollection", "createIndex", "createRole",
			"createUser", "dropCollection", "dropRole", "dropUser", "grantRole", "insert", "revokeRole", "viewRole",
			"viewUser");

	/** Built-in roles of every database, by name: their privileges for a database. */
	private static final Map<String, Function<String, List<Document>>> DB_ROLES = new LinkedHashMap<>();

	/** Built-in roles that exist only in the admin database. */
	private static final Map<String, Function<String, List<Document>>> ADMIN_ROLES = new LinkedHashMap<>();

	static {
		DB_ROLES.put("read", db -> List.of(priv(coll(db, ""), READ), priv(coll(db, "system.js"), READ)));
		DB_ROLES.put("readWrite", db -> List.of(priv(coll(db, ""), READ, WRITE), priv(coll(db, "system.js"), READ, WRITE)));
		DB_ROLES.put("dbAdmin", db -> List.of(priv(coll(db, ""), DB_ADMIN), priv(coll(db, "system.profile"), PROFILE)));
		DB_ROLES.put("userAdmin", db -> List.of(priv(coll(db, ""), USER_ADMIN)));
		DB_ROLES.put("dbOwner", db -> merge(DB_ROLES.get("readWrite").apply(db), DB_ROLES.get("dbAdmin").apply(db),
				DB_ROLES.get("userAdmin").apply(db)));

		// The admin-only built-in roles here lack mongod's internal __system role, so a request
		// for __system@admin is treated as a user-defined role and, since none is stored, fails
		// with RoleNotFound.
		ADMIN_ROLES.put("readAnyDatabase", db -> List.of(priv(coll("", ""), READ), priv(cluster(), List.of("listDatabases"))));
		ADMIN_ROLES.put("readWriteAnyDatabase",
				db -> List.of(priv(coll("", ""), READ, WRITE), priv(cluster(), List.of("listDatabases"))));
		ADMIN_ROLES.put("userAdminAnyDatabase", db -> List.of(priv(coll("", ""), USER_ADMIN),
				priv(cluster(), List.of("authSchemaUpgrade", "invalidateUserCache", "listDatabases"))));
		ADMIN_ROLES.put("dbAdminAnyDatabase",
				db -> List.of(priv(coll("", ""), DB_ADMIN), priv(cluster(), List.of("listDatabases"))));
		ADMIN_ROLES.put("clusterMonitor", db -> List.of(priv(cluster(), MONITOR)));
		ADMIN_ROLES.put("clusterManager", db -> List.of(priv(cluster(), MANAGER)));
		ADMIN_ROLES.put("hostManager", db -> List.of(priv(cluster(), HOST)));
		ADMIN_ROLES.put("clusterAdmin", db -> merge(List.of(priv(coll("", ""), List.of("dropDatabase"))),
				ADMIN_ROLES.get("clusterMonitor").apply(db), ADMIN_ROLES.get("clusterManager").apply(db),
				ADMIN_ROLES.get("hostManager").apply(db)));
		ADMIN_ROLES.put("backup", db -> List.of(priv(coll("", ""), List.of("find", "listCollections", "listIndexes")),
				priv(cluster(), List.of("appendOplogNote", "getParameter", "listDatabases", "serverStatus"))));
		ADMIN_ROLES.put("restore",
				db -> List.of(priv(coll("", ""), RESTORE), priv(cluster(), List.of("getParameter"))));
		ADMIN_ROLES.put("enableSharding", db -> List.of(priv(coll("", ""), List.of("enableSharding"))));
		ADMIN_ROLES.put("root", db -> merge(ADMIN_ROLES.get("readWriteAnyDatabase").apply(db),
				ADMIN_ROLES.get("dbAdminAnyDatabase").apply(db), ADMIN_ROLES.get("userAdminAnyDatabase").apply(db),
				ADMIN_ROLES.get("clusterAdmin").apply(db), ADMIN_ROLES.get("backup").apply(db),
				ADMIN_ROLES.get("restore").apply(db)));
	}

	private UserRoleCommands() {
	}

	// ---- users ----

	static Document usersInfo(StubMongod backend, String db, Document query) {
		require26(backend, "usersInfo");
		synchronized (LOCK) {
			Object arg = query.get("usersInfo");
			List<Document> found = new ArrayList<>();
			for (Document user : all(backend, USERS)) {
				if (userSelected(arg, db, user)) {
					found.add(userInfo(user, truthy(query.get("showCredentials"))));
				}
			}
			found.sort((a, b) -> a.get("_id").toString().compareTo(b.get("_id").toString()));
			return ok(new Document("users", found));
		}
	}

	static Document createUser(StubMongod backend, String db, Document query) {
		require26(backend, "createUser");
		synchronized (LOCK) {
			String name = name(query, "createUser");
			if (find(backend, USERS, id(db, name)) != null) {
				throw new MongoServerError(USER_EXISTS, "Location51003", "User \"" + name + "@" + db + "\" already exists");
			}
			if (!(query.get("roles") instanceof List)) {
				throw badValue("\"createUser\" command requires a \"roles\" array");
			}
			// mongod from 4.0 on also gives each new user a userId UUID and reports it in
			// usersInfo. User documents here have no such field.
			Document user = new Document("_id", id(db, name)).append("user", name)
					.append("db", db);
			// createUser options other than pwd, roles and customData are ignored here. mongod
			// also reads options such as mechanisms, digestPassword and
			// authenticationRestrictions, while the credentials built below are always
			// SCRAM-SHA-256 only.
			if (EXTERNAL.equals(db)) {
				if (query.containsKey("pwd")) {
					throw badValue("Cannot set the password for users defined on the '$external' database");
				}
			}
			else {
				user.append("credentials", credentials(password(query)));
			}
			user.append("roles", roleRefs(backend, db, query.get("roles")));
			if (query.containsKey("customData")) {
				user.append("customData", customData(query));
			}
			store(backend, USERS, user);
			return ok(new Document());
		}
	}

	static Document updateUser(StubMongod backend, String db, Document query) {
		require26(backend, "updateUser");
		synchronized (LOCK) {
			String name = name(query, "updateUser");
			Document user = existingUser(backend, db, name);
			// Only pwd, roles and customData count as fields to update. An updateUser that sets
			// only mechanisms or authenticationRestrictions, which mongod accepts, fails here with
			// BadValue.
			if (!query.containsKey("pwd") && !query.containsKey("roles") && !query.containsKey("customData")) {
				throw badValue("Must specify at least one field to update in updateUser");
			}
			if (query.containsKey("pwd")) {
				if (EXTERNAL.equals(db)) {
					throw badValue("Cannot set the password for users defined on the '$external' database");
				}
				user.put("credentials", credentials(password(query)));
			}
			if (query.containsKey("roles")) {
				user.put("roles", roleRefs(backend, db, query.get("roles")));
			}
			if (query.containsKey("customData")) {
				user.put("customData", customData(query));
			}
			store(backend, USERS, user);
			return ok(new Document());
		}
	}

	static Document dropUser(StubMongod backend, String db, Document query) {
		require26(backend, "dropUser");
		synchronized (LOCK) {
			String name = name(query, "dropUser");
			existingUser(backend, db, name);
			remove(backend, USERS, id(db, name));
			return ok(new Document());
		}
	}

	static Document grantRolesToUser(StubMongod backend, String db, Document query) {
		return changeUserRoles(backend, db, query, "grantRolesToUser", true);
	}

	static Document revokeRolesFromUser(StubMongod backend, String db, Document query) {
		return changeUserRoles(backend, db, query, "revokeRolesFromUser", false);
	}

	private static Document changeUserRoles(StubMongod backend, String db, Document query, String command,
			boolean grant) {
		require26(backend, command);
		synchronized (LOCK) {
			String name = name(query, command);
			Document user = existingUser(backend, db, name);
			if (!(query.get("roles") instanceof List) || ((List<?>) query.get("roles")).isEmpty()) {
				throw badValue("\"" + command + "\" command requires a non-empty \"roles\" array");
			}
			List<Document> roles = new ArrayList<>(docs(user.get("roles")));
			for (Document ref : roleRefs(backend, db, query.get("roles"))) {
				if (grant && !roles.contains(ref)) {
					roles.add(ref);
				}
				else if (!grant) {
					roles.remove(ref);
				}
			}
			user.put("roles", roles);
			store(backend, USERS, user);
			return ok(new Document());
		}
	}

	// ---- roles ----

	static Document rolesInfo(StubMongod backend, String db, Document query) {
		require26(backend, "rolesInfo");
		synchronized (LOCK) {
			Object arg = query.get("rolesInfo");
			boolean showPrivileges = truthy(query.get("showPrivileges"));
			List<Document> selected = new ArrayList<>();
			if (arg instanceof Number) {
				if (truthy(query.get("showBuiltinRoles"))) {
					for (String name : builtinNames(db)) {
						selected.add(new Document("role", name).append("db", db));
					}
				}
				for (Document role : all(backend, ROLES)) {
					if (db.equals(role.get("db"))) {
						selected.add(new Document("role", role.get("role")).append("db", db));
					}
				}
			}
			else {
				for (Object entry : arg instanceof List ? (List<?>) arg : List.of(arg)) {
					Document ref = roleRef(db, entry);
					// Roles that do not exist are left out of the answer, as the server does.
					if (isBuiltin(ref) || find(backend, ROLES, id(ref)) != null) {
						selected.add(ref);
					}
				}
			}
			List<Document> result = new ArrayList<>();
			for (Document ref : selected) {
				result.add(roleInfo(backend, ref, showPrivileges));
			}
			return ok(new Document("roles", result));
		}
	}

	static Document createRole(StubMongod backend, String db, Document query) {
		require26(backend, "createRole");
		synchronized (LOCK) {
			String name = name(query, "createRole");
			Document self = new Document("role", name).append("db", db);
			if (isBuiltin(self)) {
				throw badValue("Cannot create roles with the same name as a built-in role");
			}
			if (find(backend, ROLES, id(db, name)) != null) {
				throw new MongoServerError(ROLE_EXISTS, "Location51002", "Role \"" + name + "@" + db + "\" already exists");
			}
			if (!(query.get("privileges") instanceof List)) {
				throw badValue("\"createRole\" command requires a \"privileges\" array");
			}
			if (!(query.get("roles") instanceof List)) {
				throw badValue("\"createRole\" command requires a \"roles\" array");
			}
			Document role = new Document("_id", id(db, name)).append("role", name).append("db", db)
					.append("privileges", privileges(db, query.get("privileges")))
					.append("roles", inheritedRefs(backend, self, query.get("roles")));
			store(backend, ROLES, role);
			return ok(new Document());
		}
	}

	static Document updateRole(StubMongod backend, String db, Document query) {
		require26(backend, "updateRole");
		synchronized (LOCK) {
			String name = name(query, "updateRole");
			Document self = new Document("role", name).append("db", db);
			if (isBuiltin(self)) {
				throw badValue("Cannot update built-in role: " + name + "@" + db);
			}
			Document role = existingRole(backend, self);
			if (!query.containsKey("privileges") && !query.containsKey("roles")) {
				throw badValue("Must specify at least one field to update in updateRole");
			}
			if (query.containsKey("privileges")) {
				role.put("privileges", privileges(db, query.get("privileges")));
			}
			if (query.containsKey("roles")) {
				role.put("roles", inheritedRefs(backend, self, query.get("roles")));
			}
			store(backend, ROLES, role);
			return ok(new Document());
		}
	}

	static Document dropRole(StubMongod backend, String db, Document query) {
		require26(backend, "dropRole");
		synchronized (LOCK) {
			String name = name(query, "dropRole");
			Document self = new Document("role", name).append("db", db);
			if (isBuiltin(self)) {
				throw badValue("Cannot drop built-in role: " + name + "@" + db);
			}
			existingRole(backend, self);
			remove(backend, ROLES, id(self));
			// Users and roles that held the dropped role lose it, as on a real server.
			for (Document user : all(backend, USERS)) {
				if (docs(user.get("roles")).contains(self)) {
					user.put("roles", without(user.get("roles"), self));
					store(backend, USERS, user);
				}
			}
			for (Document role : all(backend, ROLES)) {
				if (docs(role.get("roles")).contains(self)) {
					role.put("roles", without(role.get("roles"), self));
					store(backend, ROLES, role);
				}
			}
			return ok(new Document());
		}
	}

	// ---- 2.4: <db>.system.users as a plain collection ----

	/**
	 * insert, update and delete: on a server before 2.6 those aimed at system.users are applied to
	 * the collection here, because the memory backend refuses writes to system collections. Every
	 * other write goes to the backend through fallback.
	 */
	static Document systemUsersWrite(StubMongod backend, String db, String command, Document query,
			Supplier<Document> fallback) {
		if (!USERS.equals(query.get(command)) || !isLegacy(backend)) {
			return fallback.get();
		}
		synchronized (LOCK) {
			MongoCollection<?> users = collection(backend, db, USERS);
			int n = 0;
			Document result = new Document();
			switch (command) {
			case "insert":
				List<Document> documents = docs(query.get("documents"));
				for (Document doc : documents) {
					if (!doc.containsKey("_id")) {
						doc.put("_id", new ObjectId());
					}
				}
				List<Document> errors = users.insertDocuments(documents, !Boolean.FALSE.equals(query.get("ordered")));
				n = documents.size() - errors.size();
				if (!errors.isEmpty()) {
					result.put("writeErrors", errors);
				}
				break;
			case "update":
				int modified = 0;
				for (Document update : docs(query.get("updates"))) {
					Document r = users.updateDocuments((Document) update.get("q"), (Document) update.get("u"),
							ArrayFilters.empty(), truthy(update.get("multi")), truthy(update.get("upsert")),
							NoopOplog.get());
					n += ((Number) r.getOrDefault("n", 0)).intValue();
					modified += ((Number) r.getOrDefault("nModified", 0)).intValue();
				}
				result.put("nModified", modified);
				break;
			default: // delete
				for (Document delete : docs(query.get("deletes"))) {
					n += users.deleteDocuments((Document) delete.get("q"),
							((Number) delete.getOrDefault("limit", 0)).intValue(), NoopOplog.get());
				}
				break;
			}
			result.put("n", n);
			return ok(result);
		}
	}

	// ---- documents ----

	private static Document userInfo(Document user, boolean showCredentials) {
		Document info = new Document("_id", user.get("_id")).append("user", user.get("user")).append("db", user.get("db"));
		if (showCredentials && user.containsKey("credentials")) {
			info.append("credentials", user.get("credentials"));
		}
		info.append("roles", user.get("roles"));
		if (user.containsKey("customData")) {
			info.append("customData", user.get("customData"));
		}
		// mongod 4.0 and later by default creates both SCRAM-SHA-1 and SCRAM-SHA-256 credentials
		// for a user with a password and lists both mechanisms. A user created here has
		// SCRAM-SHA-256 alone.
		info.append("mechanisms", user.containsKey("credentials") ? List.of("SCRAM-SHA-256") : List.of("PLAIN"));
		return info;
	}

	private static Document roleInfo(StubMongod backend, Document ref, boolean showPrivileges) {
		boolean builtin = isBuiltin(ref);
		Document stored = builtin ? null : find(backend, ROLES, id(ref));
		List<Document> own = builtin ? new ArrayList<>() : docs(stored.get("roles"));
		Set<Document> inherited = new LinkedHashSet<>();
		collectInherited(backend, own, inherited);
		Document info = new Document("_id", id(ref)).append("role", ref.get("role")).append("db", ref.get("db"))
				.append("isBuiltin", builtin).append("roles", own).append("inheritedRoles", new ArrayList<>(inherited));
		if (showPrivileges) {
			List<Document> privileges = ownPrivileges(backend, ref);
			List<List<Document>> all = new ArrayList<>();
			all.add(privileges);
			for (Document r : inherited) {
				all.add(ownPrivileges(backend, r));
			}
			info.append("privileges", privileges).append("inheritedPrivileges", merge(all));
		}
		return info;
	}

	private static List<Document> ownPrivileges(StubMongod backend, Document ref) {
		String name = ref.get("role").toString();
		String db = ref.get("db").toString();
		if (DB_ROLES.containsKey(name)) {
			return DB_ROLES.get(name).apply(db);
		}
		if (ADMIN.equals(db) && ADMIN_ROLES.containsKey(name)) {
			return ADMIN_ROLES.get(name).apply(db);
		}
		Document stored = find(backend, ROLES, id(ref));
		return stored == null ? new ArrayList<>() : docs(stored.get("privileges"));
	}

	private static void collectInherited(StubMongod backend, List<Document> refs, Set<Document> into) {
		for (Document ref : refs) {
			if (into.add(ref)) {
				Document stored = isBuiltin(ref) ? null : find(backend, ROLES, id(ref));
				if (stored != null) {
					collectInherited(backend, docs(stored.get("roles")), into);
				}
			}
		}
	}

	private static boolean userSelected(Object arg, String db, Document user) {
		if (arg instanceof Number) {
			return db.equals(user.get("db"));
		}
		if (arg instanceof Document && ((Document) arg).containsKey("forAllDBs")) {
			return truthy(((Document) arg).get("forAllDBs"));
		}
		for (Object entry : arg instanceof List ? (List<?>) arg : List.of(arg)) {
			if (entry instanceof String && entry.equals(user.get("user")) && db.equals(user.get("db"))) {
				return true;
			}
			if (entry instanceof Document && user.get("user").equals(((Document) entry).get("user"))
					&& user.get("db").equals(((Document) entry).get("db"))) {
				return true;
			}
		}
		return false;
	}

	/** Role references of a user, each checked to exist; a plain name is a role of db. */
	private static List<Document> roleRefs(StubMongod backend, String db, Object roles) {
		List<Document> refs = new ArrayList<>();
		for (Object entry : roles instanceof List ? (List<?>) roles : List.of()) {
			Document ref = roleRef(db, entry);
			existingRole(backend, ref);
			if (!refs.contains(ref)) {
				refs.add(ref);
			}
		}
		return refs;
	}

	/** Roles a role inherits: they must exist, be in its database unless it is in admin, and not lead back to it. */
	private static List<Document> inheritedRefs(StubMongod backend, Document self, Object roles) {
		List<Document> refs = roleRefs(backend, self.get("db").toString(), roles);
		for (Document ref : refs) {
			if (!ADMIN.equals(self.get("db")) && !self.get("db").equals(ref.get("db"))) {
				throw badValue("Roles on the '" + self.get("db") + "' database cannot be granted roles from other databases");
			}
			Set<Document> reached = new LinkedHashSet<>();
			collectInherited(backend, List.of(ref), reached);
			if (reached.contains(self)) {
				throw new MongoServerError(BAD_VALUE, "BadValue", "Granting " + ref.get("role") + "@" + ref.get("db")
						+ " to " + self.get("role") + "@" + self.get("db") + " would introduce a cycle in the role graph");
			}
		}
		return refs;
	}

	private static Document roleRef(String db, Object entry) {
		if (entry instanceof String) {
			return new Document("role", entry).append("db", db);
		}
		if (entry instanceof Document && ((Document) entry).get("role") instanceof String) {
			Object roleDb = ((Document) entry).get("db");
			return new Document("role", ((Document) entry).get("role")).append("db", roleDb == null ? db : roleDb.toString());
		}
		throw badValue("Role names must be either strings or objects with \"role\" and \"db\" fields");
	}

	private static List<Document> privileges(String db, Object value) {
		List<Document> privileges = new ArrayList<>();
		for (Object entry : (List<?>) value) {
			if (!(entry instanceof Document) || !(((Document) entry).get("resource") instanceof Document)
					|| !(((Document) entry).get("actions") instanceof List)) {
				throw badValue("Each privilege needs a \"resource\" document and an \"actions\" array");
			}
			Document resource = (Document) ((Document) entry).get("resource");
			List<?> actions = (List<?>) ((Document) entry).get("actions");
			if (actions.isEmpty()) {
				throw badValue("Privileges must have at least one action");
			}
			Document normal;
			if (truthy(resource.get("cluster"))) {
				normal = cluster();
			}
			else if (truthy(resource.get("anyResource"))) {
				normal = new Document("anyResource", true);
			}
			else if (resource.get("db") instanceof String && resource.get("collection") instanceof String) {
				normal = coll(resource.get("db").toString(), resource.get("collection").toString());
			}
			else {
				throw badValue("A resource needs \"db\" and \"collection\" strings, \"cluster\" or \"anyResource\"");
			}
			if (!ADMIN.equals(db) && !db.equals(normal.get("db"))) {
				throw badValue("Roles on the '" + db
						+ "' database cannot be granted privileges that target other databases or the cluster");
			}
			privileges.add(new Document("resource", normal).append("actions",
					actions.stream().map(Object::toString).distinct().collect(Collectors.toList())));
		}
		return privileges;
	}

	private static Document existingUser(StubMongod backend, String db, String name) {
		Document user = find(backend, USERS, id(db, name));
		if (user == null) {
			throw new MongoServerError(USER_NOT_FOUND, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
		}
		return user;
	}

	private static Document existingRole(StubMongod backend, Document ref) {
		if (isBuiltin(ref)) {
			return ref;
		}
		Document role = find(backend, ROLES, id(ref));
		if (role == null) {
			throw new MongoServerError(ROLE_NOT_FOUND, "RoleNotFound", "Could not find role: " + ref.get("role") + "@" + ref.get("db"));
		}
		return role;
	}

	private static boolean isBuiltin(Document ref) {
		return builtinNames(ref.get("db").toString()).contains(ref.get("role").toString());
	}

	private static List<String> builtinNames(String db) {
		List<String> names = new ArrayList<>(DB_ROLES.keySet());
		if (ADMIN.equals(db)) {
			names.addAll(ADMIN_ROLES.keySet());
		}
		return names;
	}

	private static Document credentials(String password) {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(salt);
			byte[] hash = sha.digest(password.getBytes(StandardCharsets.UTF_8));
			// mongod derives SCRAM-SHA-256 credentials from a salted password (PBKDF2 over
			// iterationCount rounds) and stores storedKey and serverKey in base64. Here storedKey
			// is a single SHA-256 over salt and password, written in hex, with no serverKey. The
			// 15000 is a fixed label that the hash does not use, so these credentials do not match
			// what mongod would compute for the same password and salt.
			return new Document("SCRAM-SHA-256", new Document("iterationCount", 15000)
					.append("salt", Base64.getEncoder().encodeToString(salt)).append("storedKey", HexFormat.of().formatHex(hash)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String password(Document query) {
		Object pwd = query.get("pwd");
		if (!(pwd instanceof String)) {
			throw badValue("Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
		}
		if (((String) pwd).isEmpty()) {
			throw badValue("Password cannot be empty");
		}
		return (String) pwd;
	}

	private static Document customData(Document query) {
		if (!(query.get("customData") instanceof Document)) {
			throw badValue("\"customData\" must be an object");
		}
		return (Document) query.get("customData");
	}

	private static String name(Document query, String command) {
		Object name = query.get(command);
		if (!(name instanceof String) || ((String) name).isEmpty()) {
			throw badValue("\"" + command + "\" needs a non-empty name");
		}
		return (String) name;
	}

	private static Document priv(Document resource, List<?>... actions) {
		List<String> all = new ArrayList<>();
		for (List<?> list : actions) {
			for (Object a : list) {
				if (!all.contains(a.toString())) {
					all.add(a.toString());
				}
			}
		}
		Collections.sort(all);
		return new Document("resource", resource).append("actions", all);
	}

	/** One privilege per resource, with the union of the actions. */
	@SafeVarargs
	private static List<Document> merge(List<Document>... lists) {
		return merge(Arrays.asList(lists));
	}

	private static List<Document> merge(List<List<Document>> lists) {
		Map<Document, List<String>> byResource = new LinkedHashMap<>();
		for (List<Document> list : lists) {
			for (Document p : list) {
				List<String> actions = byResource.computeIfAbsent((Document) p.get("resource"), r -> new ArrayList<>());
				for (Object a : (List<?>) p.get("actions")) {
					if (!actions.contains(a.toString())) {
						actions.add(a.toString());
					}
				}
			}
		}
		List<Document> merged = new ArrayList<>();
		byResource.forEach((resource, actions) -> merged.add(priv(resource, actions)));
		return merged;
	}

	private static Document coll(String db, String collection) {
		return new Document("db", db).append("collection", collection);
	}

	private static Document cluster() {
		return new Document("cluster", true);
	}

	private static List<Document> without(Object refs, Document ref) {
		List<Document> list = new ArrayList<>(docs(refs));
		list.remove(ref);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<Document> docs(Object value) {
		if (!(value instanceof List)) {
			return new ArrayList<>();
		}
		List<Document> list = new ArrayList<>();
		for (Object o : (List<Object>) value) {
			if (o instanceof Document) {
				list.add((Document) o);
			}
		}
		return list;
	}

	private static String id(String db, String name) {
		return db + "." + name;
	}

	private static String id(Document ref) {
		return id(ref.get("db").toString(), ref.get("role").toString());
	}

	private static boolean truthy(Object value) {
		return value instanceof Boolean ? (Boolean) value
				: value instanceof Number ? ((Number) value).doubleValue() != 0 : value != null;
	}

	private static MongoServerError badValue(String message) {
		return new MongoServerError(BAD_VALUE, "BadValue", message);
	}

	private static Document ok(Document result) {
		result.put("ok", 1.0);
		return result;
	}

	// ---- storage ----

	/** The users and roles of one server, as documents by _id ("<db>.<name>"). */
	private static final class Store {
		final Map<String, Map<String, Document>> collections = new LinkedHashMap<>();
	}

	private static final Map<StubMongod, Store> STORES = Collections.synchronizedMap(new WeakHashMap<>());

	/** The collection of a 2.4 server's database, created if missing through the database object. */
	private static MongoCollection<?> collection(StubMongod backend, String db, String name) {
		MongoDatabase database = backend.resolveDatabase(db);
		MongoCollection<?> collection = database.resolveCollection(name, false);
		return collection != null ? collection : database.createCollectionOrThrowIfExists(name, CollectionOptions.withDefaults());
	}

	private static Map<String, Document> documents(StubMongod backend, String name) {
		return STORES.computeIfAbsent(backend, b -> new Store()).collections.computeIfAbsent(name, n -> new LinkedHashMap<>());
	}

	/** Copies of the stored documents, so edits go back only through store. */
	private static List<Document> all(StubMongod backend, String name) {
		List<Document> result = new ArrayList<>();
		for (Document doc : documents(backend, name).values()) {
			result.add(doc.cloneDeeply());
		}
		return result;
	}

	private static Document find(StubMongod backend, String name, String id) {
		Document doc = documents(backend, name).get(id);
		return doc == null ? null : doc.cloneDeeply();
	}

	private static void store(StubMongod backend, String name, Document doc) {
		documents(backend, name).put(doc.get("_id").toString(), doc.cloneDeeply());
	}

	private static void remove(StubMongod backend, String name, String id) {
		documents(backend, name).remove(id);
	}

	// ---- server version ----

	private static void require26(StubMongod backend, String command) {
		if (isLegacy(backend)) {
			throw new NoSuchCommandException(command);
		}
	}

	/** True for a server version before 2.6, which has no user or role commands. */
	private static boolean isLegacy(StubMongod backend) {
		return LEGACY.computeIfAbsent(backend, b -> {
			String[] parts = String.valueOf(b.getServerStatus().get("version")).split("\\.");
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return major < 2 || (major == 2 && minor < 6);
		});
	}
}
