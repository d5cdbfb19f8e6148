/*
 * Stand-in for a MongoDB server's collStats answer where the memory backend's differs from
 * mongod's: a collection that does not exist fails with "Collection [db.coll] not found." (code 26,
 * NamespaceNotFound), and the sizes of the indexes come as indexSizes with their sum as
 * totalIndexSize. The numbers themselves are the memory backend's.
 */
package mongod;

import java.util.Map;
import java.util.function.Supplier;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

final class StatsCommands {

	private static final int NAMESPACE_NOT_FOUND = 26;

	private StatsCommands() {
	}

	static Document collStats(StubMongod backend, String databaseName, Document query, Supplier<Document> memoryBackend) {
		Object name = query.get("collStats");
		if (name instanceof String && backend.resolveDatabase(databaseName).resolveCollection((String) name, false) == null)
			throw new MongoServerError(NAMESPACE_NOT_FOUND, "NamespaceNotFound",
					"Collection [" + databaseName + "." + name + "] not found.");
		Document stats = memoryBackend.get();
		Object sizes = stats.get("indexSize");
		if (sizes instanceof Map) {
			long total = 0;
			for (Object size : ((Map<?, ?>) sizes).values())
				total += size instanceof Number ? ((Number) size).longValue() : 0;
			Document answer = new Document();
			for (Map.Entry<String, Object> e : stats.entrySet()) {
				if (e.getKey().equals("indexSize")) {
					answer.append("totalIndexSize", total);
					answer.append("indexSizes", e.getValue());
				} else
					answer.append(e.getKey(), e.getValue());
			}
			stats = answer;
		}
		return stats;
	}
}
