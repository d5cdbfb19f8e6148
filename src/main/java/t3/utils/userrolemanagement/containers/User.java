package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document;

/**
 * A database user: name, database, password (clear text, only as typed in the dialog), custom
 * data and granted roles. Each role in the list is this user's own copy and returns this user from
 * getAssignedTo.
 */
public class User {

	private String name;

	private String database;

	private String pwd = "";

	private Document customData;

	private final List<Role> roles = new ArrayList<>();

	public User() {
		this("", "");
	}

	public User(String name, String database) {
		this.name = name == null ? "" : name;
		this.database = database;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * The password typed in the dialog; empty when it was left untouched.
	 */
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd == null ? "" : pwd;
	}

	/**
	 * May be null when the user has no custom data.
	 */
	public Document getCustomData() {
		return customData;
	}

	public void setCustomData(Document customData) {
		this.customData = customData;
	}

	/**
	 * The live list of granted roles.
	 */
	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * Adds a copy of the role owned by this user, unless a role with the same name and database is
	 * already granted.
	 */
	public void grantRole(Role role) {
		if (Role.containsMatch(roles, role)) {
			return;
		}
		Role own = role.clone();
		own.assignedTo = this;
		roles.add(own);
	}

	/**
	 * Removes the role and any other granted role with the same name and database.
	 */
	public void revokeRole(Role role) {
		roles.removeIf(r -> r == role || r.matches(role));
	}

	/**
	 * True for the "any" role (empty name), otherwise if a granted role matches it.
	 */
	public boolean hasRole(Role role) {
		return role.getName().isEmpty() || Role.containsMatch(roles, role);
	}

	/**
	 * True if name and database are equal.
	 */
	public boolean matches(User other) {
		return other != null && name.equals(other.name) && nullToEmpty(database).equals(nullToEmpty(other.database));
	}

	/**
	 * A copy with its own role list; the custom data document is shared, since it is only ever
	 * replaced, never changed.
	 */
	@Override
	public User clone() {
		User u = new User();
		u.copyFrom(this);
		return u;
	}

	/**
	 * Takes over all values of other. This user keeps its own role list object, refilled with
	 * copies of other's roles.
	 */
	public void copyFrom(User other) {
		if (other == this) {
			return;
		}
		name = other.name;
		database = other.database;
		pwd = other.pwd;
		customData = other.customData;
		roles.clear();
		for (Role role : other.roles) {
			Role own = role.clone();
			own.assignedTo = this;
			roles.add(own);
		}
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
