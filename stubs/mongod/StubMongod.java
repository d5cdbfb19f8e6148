/*
 * Stand-in for a MongoDB server, for runs and tests on machines where no mongod can be installed.
 * It is mongo-java-server's in-memory backend; it reports wire version 17 and a server version that
 * defaults to 6.0.0 and is set with --version. Data lives in memory and is gone when it stops.
 */
package mongod;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class StubMongod extends MemoryBackend {

	/** Usage: StubMongod [port] [--version x.y.z]; listens on 127.0.0.1, port 27017 by default. */
	public static void main(String[] args) throws InterruptedException {
		int port = 27017;
		String version = "6.0.0";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--version")) {
				version = args[++i];
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		start("127.0.0.1", port, version);
		System.out.println("stand-in mongod " + version + " listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** Starts a server; port 0 picks a free one (see MongoServer.getLocalAddress()). */
	public static MongoServer start(String host, int port, String version) {
		StubMongod backend = new StubMongod();
		backend.version(serverVersion(version));
		MongoServer server = new MongoServer(backend);
		// A command runs on its connection's event loop thread, and connections share those threads
		// round-robin; many threads keep a long sleep from stalling other connections.
		server.bind(new java.net.InetSocketAddress(host, port), 0, 64);
		return server;
	}

	/** Commands the program sends that the memory backend lacks; the rest go to the backend. */
	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		switch (command) {
		case "usersInfo": return UserRoleCommands.usersInfo(this, databaseName, query);
		case "createUser": return UserRoleCommands.createUser(this, databaseName, query);
		case "updateUser": return UserRoleCommands.updateUser(this, databaseName, query);
		case "dropUser": return UserRoleCommands.dropUser(this, databaseName, query);
		case "grantRolesToUser": return UserRoleCommands.grantRolesToUser(this, databaseName, query);
		case "revokeRolesFromUser": return UserRoleCommands.revokeRolesFromUser(this, databaseName, query);
		case "rolesInfo": return UserRoleCommands.rolesInfo(this, databaseName, query);
		case "createRole": return UserRoleCommands.createRole(this, databaseName, query);
		case "updateRole": return UserRoleCommands.updateRole(this, databaseName, query);
		case "dropRole": return UserRoleCommands.dropRole(this, databaseName, query);
		case "currentOp": return OperationCommands.currentOp(this, channel, databaseName, query);
		case "killOp": return OperationCommands.killOp(this, databaseName, query);
		case "sleep": return OperationCommands.sleep(this, channel, databaseName, query);
		case "explain": return ExplainCommands.explain(this, channel, databaseName, query);
		case "aggregate": return AggregateCommands.aggregate(this, channel, databaseName, query, () -> super.handleCommand(channel, databaseName, command, query));
		case "collStats": return StatsCommands.collStats(this, databaseName, query, () -> super.handleCommand(channel, databaseName, command, query));
		case "createIndexes": return IndexCommands.createIndexes(query, q -> super.handleCommand(channel, databaseName, q.keySet().iterator().next(), q));
		case "listIndexes": return IndexCommands.listIndexes(() -> super.handleCommand(channel, databaseName, command, query));
		case "insert": case "update": case "delete": return UserRoleCommands.systemUsersWrite(this, databaseName, command, query,
				() -> super.handleCommand(channel, databaseName, command, query));
		default:
			return super.handleCommand(channel, databaseName, command, query);
		}
	}

	private static MongoVersion serverVersion(String version) {
		List<Integer> parts = new ArrayList<>();
		for (String p : version.split("\\.")) {
			parts.add(Integer.valueOf(p));
		}
		return new MongoVersion() {
			@Override
			public List<Integer> getVersionArray() {
				return parts;
			}

			@Override
			public int getWireVersion() {
				return 17;
			}
		};
	}
}
