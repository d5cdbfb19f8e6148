package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.common.collect.Collections2;

/**
 * The users of one database as read by a user-management controller.
 */
public class UserList {

	private final List<User> users = new ArrayList<>();

	/**
	 * The live list of all users.
	 */
	public List<User> getUsers() {
		return users;
	}

	/**
	 * A live view of the users holding the given role; the "any" role (empty name) gives all
	 * users. Being a view, it follows later additions, removals and role changes.
	 */
	public Collection<User> getUsers(Role filter) {
		if (filter == null || filter.getName().isEmpty()) {
			return users;
		}
		return Collections2.filter(users, user -> user.hasRole(filter));
	}

	public void addUser(User user) {
		users.add(user);
	}

	public void removeUser(User user) {
		users.remove(user);
	}

	/**
	 * Every role name held by any user, mapped to the sorted names of the databases it is
	 * granted on.
	 */
	public SortedMap<String, SortedSet<String>> generateUserRolesList() {
		SortedMap<String, SortedSet<String>> result = new TreeMap<>();
		for (User user : users) {
			for (Role role : user.getRoles()) {
				result.computeIfAbsent(role.getName(), k -> new TreeSet<>())
						.add(role.getDatabase() == null ? "" : role.getDatabase());
			}
		}
		return result;
	}
}
