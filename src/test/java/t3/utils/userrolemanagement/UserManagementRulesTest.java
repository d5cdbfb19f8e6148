/*
 * Runs the user and role rules against two MongoServer instances from StubMongod, one reporting
 * version 6.0.0 and one 2.4.0. Both are started once for all tests and shared through static
 * connections. The model tests use only User, Role and UserList objects. The controller tests
 * create users directly with runCommand, then call a controller whose success callback completes
 * the future with null and whose failure callback completes it with the error. Each controller
 * call gets Runnable::run as its last argument, so anything handed to it runs at once on the same
 * thread.
 */
package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The rules the users and roles screens rest on: role matching, the role filter of a user list,
 * clone/copyFrom, and what the controllers report when a job over several users fails part-way.
 */
class UserManagementRulesTest {

	private static MongoServer server;
	private static MongoServer server24;
	private static Connection connection;
	private static Connection connection24;

	@BeforeAll
	static void connect() {
		server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		server24 = StubMongod.start("127.0.0.1", 0, "2.4.0");
		connection = open(server);
		connection24 = open(server24);
	}

	@AfterAll
	static void disconnect() {
		connection.close();
		connection24.close();
		server.shutdownNow();
		server24.shutdownNow();
	}

	@Test
	void rolesMatchByNameAndDatabaseAndFilterTheUserList() {
		// A null database and an empty one count as equal, so these two roles match.
		assertTrue(new Role("read", null).matches(new Role("read", "")));
		assertFalse(new Role("read", "a").matches(new Role("read", "b")));

		User ann = user("ann", new Role("read", "a"));
		User ben = user("ben", new Role("readWrite", "a"));
		UserList list = new UserList();
		list.addUser(ann);
		list.addUser(ben);
		// getUsers returns a filtered view, not a snapshot, and readers is read again below after
		// ben changes.
		Collection<User> readers = list.getUsers(new Role("read", "a"));
		assertEquals(List.of(ann), new ArrayList<>(readers));
		// A Role made with no arguments matches every user, so both users come back in the order
		// they were added.
		assertEquals(List.of(ann, ben), new ArrayList<>(list.getUsers(new Role())));
		ben.grantRole(new Role("read", "a"));
		assertEquals(List.of(ann, ben), new ArrayList<>(readers), "the filtered view follows role changes");
		// Granting a role sets its assignedTo to the user it was granted to.
		assertSame(ben, ben.getRoles().get(1).getAssignedTo());
		ben.grantRole(new Role("read", "a"));
		// ben already holds read@a, so the second grant is ignored and ben keeps only readWrite
		// and read.
		assertEquals(2, ben.getRoles().size(), "a matching role is granted once");
	}

	@Test
	void cloneIsIndependentAndCopyFromKeepsTheListObject() {
		User original = user("eve", new Role("read", "a"));
		// The clone has its own name and its own role list. Changing them leaves the original
		// untouched, and the clone's new role points back at the clone.
		User clone = original.clone();
		clone.setName("eva");
		clone.revokeRole(new Role("read", "a"));
		clone.grantRole(new Role("dbAdmin", "a"));
		assertEquals("eve", original.getName());
		assertEquals("read", original.getRoles().get(0).getName());
		assertSame(clone, clone.getRoles().get(0).getAssignedTo());

		List<Role> roles = original.getRoles();
		// copyFrom refills the original's existing list with copies of the clone's roles,
		// reassigned to the original, instead of swapping in a new list or sharing role objects.
		original.copyFrom(clone);
		assertSame(roles, original.getRoles());
		assertEquals("eva", original.getName());
		assertEquals("dbAdmin", roles.get(0).getName());
		assertSame(original, roles.get(0).getAssignedTo());
		assertNotSame(clone.getRoles().get(0), roles.get(0));
	}

	@Test
	void jobsOverSeveralUsersReportWhatWasDoneBeforeTheFailure() throws Exception {
		UserManagementController controller = new UserManagementController_2_6();
		// Only u1 and u3 are created on the server. ghost never exists, so each job fails on its
		// second user.
		command("createUser", "u1");
		command("createUser", "u3");
		User u1 = new User("u1", "partdb");
		User ghost = new User("ghost", "partdb");
		User u3 = new User("u3", "partdb");

		CompletableFuture<Triple<List<User>, User, String>> granted = new CompletableFuture<>();
		// The failure Triple holds the users done so far, the user that failed and the server's
		// message. A null here would mean the success callback ran, and grant.first would then
		// throw.
		controller.grantRoles(connection, List.of(u1, ghost, u3), List.of(new Role("read", "partdb")),
				done -> granted.complete(null), granted::complete, Runnable::run);
		Triple<List<User>, User, String> grant = granted.get(10, TimeUnit.SECONDS);
		assertEquals(List.of(u1), grant.first);
		assertSame(ghost, grant.second);
		assertEquals("Could not find user \"ghost\" for db \"partdb\"", grant.third);
		// The job stops at ghost. u3 is never reached, and ghost's failed grant is not added to
		// its User object either.
		assertEquals(1, u1.getRoles().size(), "only accepted grants reach the User objects");
		assertTrue(ghost.getRoles().isEmpty() && u3.getRoles().isEmpty());

		CompletableFuture<Triple<List<User>, User, String>> dropped = new CompletableFuture<>();
		controller.dropUsers(connection, "partdb", List.of(u1, ghost, u3), done -> dropped.complete(null),
				dropped::complete, Runnable::run);
		Triple<List<User>, User, String> drop = dropped.get(10, TimeUnit.SECONDS);
		assertEquals(List.of(u1), drop.first);
		assertSame(ghost, drop.second);
		// u1 was dropped before the failure and u3 was never reached, so only u3 is left in
		// partdb.
		assertEquals(List.of("u3"), userNames());
	}

	@Test
	void renameNeedsPasswordAndOnly24AdminUsersHoldOtherDatabasesRoles() throws Exception {
		UserManagementController controller = new UserManagementController_2_4();
		User user = user("kim", new Role("read", "other"));
		user.setPwd("pw");
		CompletableFuture<String> added = new CompletableFuture<>();
		// On the 2.4 server a user outside admin may not hold read@other, so the failure callback
		// receives this message.
		controller.addUser(connection24, "shop24", user, u -> added.complete(null), added::complete, Runnable::run);
		assertEquals("On MongoDB 2.4 only users of the admin database can hold roles of other databases "
				+ "(role read @ other).", added.get(10, TimeUnit.SECONDS));

		user.setName("kira");
		// The rename from kim to kira comes with an empty password, and the controller refuses it
		// with the message checked below.
		user.setPwd("");
		CompletableFuture<String> renamed = new CompletableFuture<>();
		controller.updateUser(connection24, "shop24", user, "kim", u -> renamed.complete(null), renamed::complete,
				Runnable::run);
		assertEquals("Renaming a user re-creates it, so a password must be set.", renamed.get(10, TimeUnit.SECONDS));
	}

	private static Connection open(MongoServer s) {
		Connection c = new Connection(new ConnectionInfo(UUID.randomUUID(), "t",
				"mongodb://127.0.0.1:" + s.getLocalAddress().getPort()));
		c.connect();
		return c;
	}

	private static User user(String name, Role role) {
		User user = new User(name, "a");
		user.grantRole(role);
		return user;
	}

	private static void command(String command, String name) {
		connection.getClient().getDatabase("partdb")
				.runCommand(new Document(command, name).append("pwd", "pw").append("roles", List.of()));
	}

	@SuppressWarnings("unchecked")
	private static List<String> userNames() {
		List<String> names = new ArrayList<>();
		// usersInfo: 1 lists the users of partdb, and only each user's user field is kept, in the
		// order the server returns them.
		for (Document user : (List<Document>) connection.getClient().getDatabase("partdb")
				.runCommand(new Document("usersInfo", 1)).get("users")) {
			names.add(user.getString("user"));
		}
		return names;
	}
}
