/*
 * Stand-in for a MongoDB server's explain command, which the memory backend lacks. Only the
 * explain of a find is answered: a plan computed from the command rather than from a planner.
 * The plan is a collection scan with the find's filter (IDHACK for a filter on _id alone), under
 * SORT, SKIP, LIMIT and PROJECTION_DEFAULT stages as the find asks; the documents examined are
 * the collection's documents, the documents returned are counted with the filter, skip and limit.
 * executionStats comes with any verbosity but "queryPlanner".
 */
package mongod;

import java.util.ArrayList;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

final class ExplainCommands {

	private static final int BAD_VALUE = 2;

	private ExplainCommands() {
	}

	static Document explain(StubMongod backend, Channel channel, String databaseName, Document query) {
		Object explained = query.get("explain");
		if (!(explained instanceof Document) || !((Document) explained).containsKey("find")) {
			throw new MongoServerError(BAD_VALUE, "BadValue", "the stand-in server explains find commands only");
		}
		Document find = (Document) explained;
		String collection = String.valueOf(find.get("find"));
		Document filter = find.get("filter") instanceof Document ? (Document) find.get("filter") : new Document();
		long skip = number(find.get("skip"));
		long limit = Math.abs(number(find.get("limit")));

		long total = count(backend, channel, databaseName, collection, new Document());
		long matched = count(backend, channel, databaseName, collection, filter);
		long returned = Math.max(0, matched - skip);
		if (limit > 0) {
			returned = Math.min(returned, limit);
		}
		boolean idHack = filter.size() == 1 && filter.containsKey("_id") && !(filter.get("_id") instanceof Document);

		Document plan = idHack ? new Document("stage", "IDHACK")
				: new Document("stage", "COLLSCAN").append("filter", filter).append("direction", "forward");
		if (find.get("sort") instanceof Document && !((Document) find.get("sort")).isEmpty()) {
			plan = new Document("stage", "SORT").append("sortPattern", find.get("sort")).append("inputStage", plan);
		}
		if (skip > 0) {
			plan = new Document("stage", "SKIP").append("skipAmount", skip).append("inputStage", plan);
		}
		if (limit > 0) {
			plan = new Document("stage", "LIMIT").append("limitAmount", limit).append("inputStage", plan);
		}
		if (find.get("projection") instanceof Document && !((Document) find.get("projection")).isEmpty()) {
			plan = new Document("stage", "PROJECTION_DEFAULT").append("transformBy", find.get("projection"))
					.append("inputStage", plan);
		}

		Document result = new Document("queryPlanner", new Document("plannerVersion", 1)
				.append("namespace", databaseName + "." + collection)
				.append("indexFilterSet", false)
				.append("parsedQuery", filter)
				.append("winningPlan", plan)
				.append("rejectedPlans", new ArrayList<>()));
		if (!"queryPlanner".equals(query.get("verbosity"))) {
			result.append("executionStats", new Document("executionSuccess", true)
					.append("nReturned", returned)
					.append("executionTimeMillis", 0)
					.append("totalKeysExamined", idHack ? matched : 0)
					.append("totalDocsExamined", idHack ? matched : total));
		}
		result.append("command", find);
		result.append("serverInfo", new Document("host", "127.0.0.1")
				.append("version", String.valueOf(backend.getServerStatus().get("version"))));
		result.append("ok", 1.0);
		return result;
	}

	private static long count(StubMongod backend, Channel channel, String databaseName, String collection, Document filter) {
		Document answer = backend.handleCommand(channel, databaseName, "count",
				new Document("count", collection).append("query", filter));
		return number(answer.get("n"));
	}

	private static long number(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}
}
