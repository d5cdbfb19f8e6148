/*
 * Stand-in for a MongoDB server's explain of an aggregate ({aggregate: ..., explain: true}), which
 * the memory backend lacks; aggregates without explain go to the backend. The plan is computed from
 * the pipeline: the leading $match stages become the filter of a $cursor stage whose query plan is
 * that of a find with the same filter (see ExplainCommands), and the remaining stages follow as given.
 */
package mongod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

final class AggregateCommands {

	private AggregateCommands() {
	}

	static Document aggregate(StubMongod backend, Channel channel, String databaseName, Document query,
			Supplier<Document> toBackend) {
		if (!Boolean.TRUE.equals(query.get("explain"))) {
			return toBackend.get();
		}
		String collection = String.valueOf(query.get("aggregate"));
		List<?> pipeline = query.get("pipeline") instanceof List ? (List<?>) query.get("pipeline") : List.of();

		List<Object> matches = new ArrayList<>();
		int next = 0;
		while (next < pipeline.size() && pipeline.get(next) instanceof Document
				&& ((Document) pipeline.get(next)).containsKey("$match")) {
			matches.add(((Document) pipeline.get(next)).get("$match"));
			next++;
		}
		Document filter = matches.isEmpty() ? new Document()
				: matches.size() == 1 ? (Document) matches.get(0) : new Document("$and", matches);

		Document findPlan = ExplainCommands.explain(backend, channel, databaseName,
				new Document("explain", new Document("find", collection).append("filter", filter))
						.append("verbosity", "queryPlanner"));

		List<Object> stages = new ArrayList<>();
		stages.add(new Document("$cursor", new Document("queryPlanner", findPlan.get("queryPlanner"))));
		stages.addAll(pipeline.subList(next, pipeline.size()));

		return new Document("explainVersion", "1")
				.append("stages", stages)
				.append("serverInfo", findPlan.get("serverInfo"))
				.append("command", query)
				.append("ok", 1.0);
	}
}
