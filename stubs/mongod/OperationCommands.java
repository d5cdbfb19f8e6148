/*
 * Stand-in for a MongoDB server's currentOp and killOp commands and its test command sleep
 * ({sleep: 1, millis: n}, as mongod answers it with test commands enabled), which the memory
 * backend lacks. Only the commands that come through here are tracked: currentOp lists the
 * sleeps running at that moment and the currentOp command itself, each with an opid; killOp
 * interrupts the operation with that opid, which then fails with "operation was interrupted".
 * All three may only be run against the admin database, as on mongod.
 */
package mongod;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

final class OperationCommands {

	private static final String ADMIN = "admin";
	private static final int BAD_VALUE = 2;
	private static final int UNAUTHORIZED = 13;
	private static final int INTERRUPTED = 11601;

	private static final AtomicInteger NEXT_OPID = new AtomicInteger(1);
	private static final AtomicInteger NEXT_CONNECTION = new AtomicInteger(1);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	private static final AttributeKey<Integer> CONNECTION_ID = AttributeKey.valueOf("stubConnectionId");

	/** The running operations of each stand-in server, by opid. */
	private static final Map<StubMongod, Map<Integer, Op>> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

	private OperationCommands() {
	}

	private static final class Op {
		final int opid = NEXT_OPID.getAndIncrement();
		final Channel channel;
		final String databaseName;
		final Document command;
		final Instant started = Instant.now();
		final CountDownLatch killed = new CountDownLatch(1);

		Op(Channel channel, String databaseName, Document command) {
			this.channel = channel;
			this.databaseName = databaseName;
			this.command = command;
		}

		Document describe() {
			long micros = Math.max(0, Duration.between(started, Instant.now()).toNanos() / 1000);
			int connection = connectionId(channel);
			Document doc = new Document("type", "op");
			doc.append("host", address(channel == null ? null : channel.localAddress()));
			doc.append("desc", "conn" + connection);
			doc.append("connectionId", connection);
			doc.append("client", address(channel == null ? null : channel.remoteAddress()));
			doc.append("active", true);
			doc.append("currentOpTime", OffsetDateTime.now(ZoneOffset.UTC).format(TIME));
			doc.append("opid", opid);
			doc.append("secs_running", micros / 1_000_000);
			doc.append("microsecs_running", micros);
			doc.append("op", "command");
			doc.append("ns", databaseName + ".$cmd");
			doc.append("command", command);
			doc.append("numYields", 0);
			doc.append("waitingForLock", false);
			return doc;
		}
	}

	private static int connectionId(Channel channel) {
		if (channel == null)
			return 0;
		Integer id = channel.attr(CONNECTION_ID).get();
		if (id == null) {
			channel.attr(CONNECTION_ID).setIfAbsent(NEXT_CONNECTION.getAndIncrement());
			id = channel.attr(CONNECTION_ID).get();
		}
		return id;
	}

	private static String address(SocketAddress address) {
		if (address instanceof InetSocketAddress) {
			InetSocketAddress a = (InetSocketAddress) address;
			return a.getHostString() + ":" + a.getPort();
		}
		return address == null ? "" : address.toString();
	}

	private static void requireAdmin(String databaseName, String command) {
		if (!ADMIN.equals(databaseName))
			throw new MongoServerError(UNAUTHORIZED, "Unauthorized", command + " may only be run against the admin database.");
	}

	private static Map<Integer, Op> running(StubMongod backend) {
		return RUNNING.computeIfAbsent(backend, b -> new ConcurrentHashMap<>());
	}

	private static Op begin(StubMongod backend, Channel channel, String databaseName, Document query) {
		Op op = new Op(channel, databaseName, query);
		running(backend).put(op.opid, op);
		return op;
	}

	private static void end(StubMongod backend, Op op) {
		running(backend).remove(op.opid);
	}

	/** {currentOp: 1}: every tracked operation running now, the currentOp command included. */
	static Document currentOp(StubMongod backend, Channel channel, String databaseName, Document query) {
		requireAdmin(databaseName, "currentOp");
		Op self = begin(backend, channel, databaseName, query);
		try {
			List<Document> inprog = new ArrayList<>();
			running(backend).values().stream().sorted((a, b) -> Integer.compare(a.opid, b.opid))
					.forEach(op -> inprog.add(op.describe()));
			return new Document("inprog", inprog).append("ok", 1.0);
		} finally {
			end(backend, self);
		}
	}

	/** {killOp: 1, op: opid}: interrupts that operation; like mongod, an unknown opid is no error. */
	static Document killOp(StubMongod backend, String databaseName, Document query) {
		requireAdmin(databaseName, "killOp");
		Object opid = query.get("op");
		if (!(opid instanceof Number))
			throw new MongoServerError(BAD_VALUE, "BadValue", "Did not provide \"op\" field");
		Op op = running(backend).get(((Number) opid).intValue());
		if (op != null)
			op.killed.countDown();
		return new Document("info", "attempting to kill op").append("ok", 1.0);
	}

	/**
	 * {sleep: 1, millis: n} (or secs: n; 100 seconds when neither is given): answers after that time,
	 * or fails with "operation was interrupted" when killOp names it first.
	 */
	static Document sleep(StubMongod backend, Channel channel, String databaseName, Document query) {
		requireAdmin(databaseName, "sleep");
		long millis = 100_000;
		if (query.get("millis") instanceof Number)
			millis = ((Number) query.get("millis")).longValue();
		else if (query.get("secs") instanceof Number)
			millis = ((Number) query.get("secs")).longValue() * 1000;
		Op op = begin(backend, channel, databaseName, query);
		try {
			if (op.killed.await(Math.max(0, millis), TimeUnit.MILLISECONDS))
				throw new MongoServerError(INTERRUPTED, "Interrupted", "operation was interrupted");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MongoServerError(INTERRUPTED, "Interrupted", "operation was interrupted");
		} finally {
			end(backend, op);
		}
		return new Document("ok", 1.0);
	}
}
