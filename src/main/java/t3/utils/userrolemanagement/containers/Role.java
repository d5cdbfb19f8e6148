package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A role: name, database, type, its privileges and the roles it inherits. A role listed under a
 * user also knows that user (getAssignedTo). A default Role has an empty name and stands for
 * "any role" in filters.
 */
public class Role {

	public enum RoleTypes {
		USER, BUILTIN
	}

	/** Names of the roles the server defines itself; used when a listing does not say. */
	private static final Set<String> BUILTIN_NAMES = new HashSet<>(Arrays.asList("read", "readWrite",
			"dbAdmin", "dbOwner", "userAdmin", "clusterAdmin", "clusterManager", "clusterMonitor",
			"hostManager", "backup", "restore", "readAnyDatabase", "readWriteAnyDatabase",
			"userAdminAnyDatabase", "dbAdminAnyDatabase", "root", "enableSharding", "__system",
			"__queryableBackup", "directShardOperations"));

	private static final String ICON_BUILTIN = "/t3/utils/fc/roles/16x16/role_builtin.png";

	private static final String ICON_USER = "/t3/utils/fc/roles/16x16/role_user.png";

	private String name;

	private String database;

	private RoleTypes roleType;

	private final List<Privilege> privileges = new ArrayList<>();

	private final List<Role> roles = new ArrayList<>();

	/** Set by User when the role is granted to it. */
	User assignedTo;

	public Role() {
		this("", "");
	}

	/**
	 * The type is guessed from the name: a server-defined name gives BUILTIN, anything else USER.
	 */
	public Role(String name, String database) {
		this.name = name == null ? "" : name;
		this.database = database;
		this.roleType = BUILTIN_NAMES.contains(this.name) ? RoleTypes.BUILTIN : RoleTypes.USER;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/**
	 * May be null for a role that was not given a database.
	 */
	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public RoleTypes getRoleType() {
		return roleType;
	}

	public void setRoleType(RoleTypes roleType) {
		this.roleType = roleType;
	}

	public String getIcon16x16() {
		return roleType == RoleTypes.BUILTIN ? ICON_BUILTIN : ICON_USER;
	}

	/**
	 * The user this role row belongs to, or null for a role that is not listed under a user.
	 */
	public User getAssignedTo() {
		return assignedTo;
	}

	/**
	 * The live list of privileges.
	 */
	public List<Privilege> getPrivileges() {
		return privileges;
	}

	/**
	 * The live list of inherited roles.
	 */
	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * Adds each role that is not inherited yet (by name and database).
	 */
	public void grantRoles(List<Role> newRoles) {
		for (Role role : newRoles) {
			if (role != this && !containsMatch(roles, role)) {
				roles.add(role);
			}
		}
	}

	/**
	 * Removes every inherited role that matches one of the given roles.
	 */
	public void revokeRoles(List<Role> oldRoles) {
		for (Role role : oldRoles) {
			roles.removeIf(r -> r == role || r.matches(role));
		}
	}

	/**
	 * True if name and database are equal; a null database counts as empty.
	 */
	public boolean matches(Role other) {
		return other != null && name.equals(other.name)
				&& Objects.equals(nullToEmpty(database), nullToEmpty(other.database));
	}

	/**
	 * A deep copy: the privileges and the inherited-role list are copied, so edits to the clone
	 * leave this role untouched. The owning user is kept.
	 */
	@Override
	public Role clone() {
		Role r = new Role(name, database);
		r.roleType = roleType;
		r.assignedTo = assignedTo;
		for (Privilege p : privileges) {
			r.privileges.add(p.copy());
		}
		r.roles.addAll(roles);
		return r;
	}

	static boolean containsMatch(List<Role> list, Role role) {
		for (Role r : list) {
			if (r.matches(role)) {
				return true;
			}
		}
		return false;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
