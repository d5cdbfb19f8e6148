/*
 * Checks two building blocks of ImportExportJobs. parseDocuments reads either one document per
 * line or a JSON array and reports the failing line. insert handles a duplicate _id as its
 * DocumentInsertionMode says. The insert test runs every mode against an in-process stub mongod,
 * each in a collection named after the mode, so the modes never see each other's documents.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;

/** The rules under the import jobs: reading documents from text, and the duplicate-_id policies. */
class ImportExportRulesTest {

	@Test
	void readsDocumentsPerLineOrAsArrayAndReportsTheBadLine() throws Exception {
		// Per-line input accepts shell syntax such as unquoted keys and ObjectId(...), and the
		// trailing newline adds no document.
		assertEquals(2, ImportExportJobs.parseDocuments("{a: 1}\n{\"b\": ObjectId(\"5f0000000000000000000000\")}\n").size());
		// An array spread over lines is read as a whole, and $numberLong becomes an Int64.
		List<BsonDocument> array = ImportExportJobs.parseDocuments("[\n {\"a\": 1},\n {\"a\": {\"$numberLong\": \"2\"}}\n]");
		assertEquals(2, array.size());
		assertEquals(2L, array.get(1).getInt64("a").getValue());
		ImportExportJobs.JsonTextException e = assertThrows(ImportExportJobs.JsonTextException.class,
				() -> ImportExportJobs.parseDocuments("{\"a\": 1}\n{\"a\": 2,,}\n{\"a\": 3}"));
		assertEquals(2, e.getLine());
		// Array items without a comma between them are refused rather than read as two documents.
		assertThrows(ImportExportJobs.JsonTextException.class, () -> ImportExportJobs.parseDocuments("[{\"a\": 1} {\"a\": 2}]"));
	}

	@Test
	void duplicateIdIsInsertedWithNewIdOverwrittenOrSkipped() throws Exception {
		MongoServer server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		try (MongoClient client = new MongoClient(
				new MongoClientURI("mongodb://127.0.0.1:" + server.getLocalAddress().getPort()))) {
			for (DocumentInsertionMode mode : DocumentInsertionMode.values()) {
				MongoCollection<BsonDocument> target = client.getDatabase("rules").getCollection(mode.name(), BsonDocument.class);
				// Seeds _id 1 so the first imported document collides and the second does not.
				target.insertOne(BsonDocument.parse("{_id: 1, v: 'old'}"));
				ImportExportJobs.insert(target, new ArrayList<>(ImportExportJobs.parseDocuments("{_id: 1, v: 'new'}\n{_id: 2, v: 'other'}")),
						mode);
				List<String> values = new ArrayList<>();
				for (BsonDocument d : target.find()) {
					values.add(d.getString("v").getValue());
				}
				// Sorted so the order returned by find() plays no part in the check.
				values.sort(null);
				// INSERT_WITH_NEW_ID keeps old and adds new under another id, giving 3 documents;
				// OVERWRITE replaces old with new, giving 2; any other mode skips the duplicate
				// and keeps old, giving 2.
				List<String> expected = mode == DocumentInsertionMode.INSERT_WITH_NEW_ID ? List.of("new", "old", "other")
						: mode == DocumentInsertionMode.OVERWRITE ? List.of("new", "other") : List.of("old", "other");
				assertEquals(expected, values, mode.name());
			}
		} finally {
			// Stopped in finally so a failing mode does not leave the server running.
			server.shutdownNow();
		}
	}
}
