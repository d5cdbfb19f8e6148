/*
 * Stand-in for a MongoDB server's index commands where the memory backend falls short: it refuses
 * the wildcard text key {"$**": "text"} ("all text fields") with "unknown operator: $**", and it
 * creates a second index of a name or key pattern that an index already has, which mongod refuses
 * (IndexKeySpecsConflict, IndexOptionsConflict). A wildcard key is stored under another name in
 * createIndexes and shown under its own name again in listIndexes; everything else is the memory
 * backend's.
 */
package mongod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

final class IndexCommands {

	private static final String WILDCARD = "$**";
	private static final String STORED_WILDCARD = "_stubAllTextFields_";
	private static final int INDEX_OPTIONS_CONFLICT = 85;
	private static final int INDEX_KEY_SPECS_CONFLICT = 86;

	private IndexCommands() {
	}

	/** memoryBackend runs a command (named by its first key) on the memory backend. */
	static Document createIndexes(Document query, Function<Document, Document> memoryBackend) {
		Object indexes = query.get("indexes");
		if (!(indexes instanceof List)) {
			return memoryBackend.apply(query);
		}
		List<Document> existing = existingIndexes(query.get("createIndexes"), memoryBackend);
		Document rewritten = new Document(query);
		List<Object> specs = new ArrayList<>();
		for (Object spec : (List<?>) indexes) {
			checkConflicts(spec, existing);
			specs.add(renameKey(spec, WILDCARD, STORED_WILDCARD));
		}
		rewritten.put("indexes", specs);
		return memoryBackend.apply(rewritten);
	}

	static Document listIndexes(Supplier<Document> memoryBackend) {
		Document response = memoryBackend.get();
		Object cursor = response.get("cursor");
		if (cursor instanceof Document && ((Document) cursor).get("firstBatch") instanceof List) {
			List<Object> batch = new ArrayList<>();
			for (Object spec : (List<?>) ((Document) cursor).get("firstBatch")) {
				batch.add(renameKey(spec, STORED_WILDCARD, WILDCARD));
			}
			((Document) cursor).put("firstBatch", batch);
		}
		return response;
	}

	private static List<Document> existingIndexes(Object collection, Function<Document, Document> memoryBackend) {
		List<Document> result = new ArrayList<>();
		try {
			Object cursor = listIndexes(() -> memoryBackend.apply(new Document("listIndexes", collection))).get("cursor");
			for (Object spec : (List<?>) ((Document) cursor).get("firstBatch")) {
				result.add((Document) spec);
			}
		} catch (RuntimeException e) {
			// No such collection yet: no indexes.
		}
		return result;
	}

	/**
	 * mongod's rules: a name may only be reused for the same key pattern with the same options,
	 * and a key pattern only once under one name.
	 */
	private static void checkConflicts(Object spec, List<Document> existing) {
		if (!(spec instanceof Document)) {
			return;
		}
		Document requested = (Document) spec;
		for (Document index : existing) {
			boolean sameName = index.get("name") != null && index.get("name").equals(requested.get("name"));
			boolean sameKey = index.get("key") != null && index.get("key").equals(requested.get("key"));
			if (sameName && !sameKey) {
				throw new MongoServerError(INDEX_KEY_SPECS_CONFLICT, "IndexKeySpecsConflict",
						"An existing index has the same name as the requested index. Requested index: " + requested
								+ ", existing index: " + index);
			}
			if (sameName && !options(index).equals(options(requested))) {
				throw new MongoServerError(INDEX_OPTIONS_CONFLICT, "IndexOptionsConflict",
						"An existing index has the same name as the requested index. Requested index: " + requested
								+ ", existing index: " + index);
			}
			if (sameKey && !sameName) {
				throw new MongoServerError(INDEX_OPTIONS_CONFLICT, "IndexOptionsConflict",
						"Index already exists with a different name: " + index.get("name"));
			}
		}
	}

	private static Document options(Document spec) {
		Document options = new Document(spec);
		options.remove("v");
		options.remove("ns");
		return options;
	}

	/** A copy of the index spec with the key field "from" renamed to "to", in place. */
	private static Object renameKey(Object spec, String from, String to) {
		if (!(spec instanceof Document) || !(((Document) spec).get("key") instanceof Document)) {
			return spec;
		}
		Document key = (Document) ((Document) spec).get("key");
		if (!key.containsKey(from)) {
			return spec;
		}
		Document newKey = new Document();
		for (Map.Entry<String, Object> entry : key.entrySet()) {
			newKey.put(entry.getKey().equals(from) ? to : entry.getKey(), entry.getValue());
		}
		Document copy = new Document((Document) spec);
		copy.put("key", newKey);
		return copy;
	}
}
