/*
 * Inserts three documents into scan.c on a MongoServer from StubMongod and asks SchemaScanner for
 * the schema of only the first two. The scanner answers through a callback, so the schema is
 * handed over through a CompletableFuture, which the test waits on for at most 20 seconds. collect
 * then flattens the returned field tree into path names for one ordered comparison.
 */
package t3.utils.schemascanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * The scan behind the index tab's field choosers: each path once, in the order first seen, with
 * the fields of embedded documents and of documents inside arrays as dotted paths; only as many
 * documents as asked for are read.
 */
class SchemaScannerTest {

	@Test
	void scanMergesNestedAndArrayFieldsOfTheFirstDocuments() throws Exception {
		MongoServer server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		Connection connection = new Connection(new ConnectionInfo(UUID.randomUUID(), "local",
				"mongodb://127.0.0.1:" + server.getLocalAddress().getPort()));
		try {
			connection.getClient().getDatabase("scan").getCollection("c").insertMany(List.of(
					Document.parse("{a: 1, address: {city: 'x'}, items: [{sku: 'A'}, {qty: 2}]}"),
					Document.parse("{a: 'two', address: {zip: '1'}, tags: ['t']}"),
					Document.parse("{late: true}")));
			CompletableFuture<t3.utils.document.Document> result = new CompletableFuture<>();
			// The limit of 2 means the third document is never read, so late must not appear among
			// the paths.
			new SchemaScanner().readAndScanDocuments(connection, "scan", "c", 2, (schema, error) -> {
				assertFalse(error);
				result.complete(schema);
			});
			t3.utils.document.Document schema = result.get(20, TimeUnit.SECONDS);

			List<String> paths = new ArrayList<>();
			collect(schema.getFields(), paths);
			// address.city comes from the first document and address.zip from the second.
			// items.sku and items.qty come from the two array elements. tags comes last because it
			// is first seen in the second document.
			assertEquals(List.of("_id", "a", "address", "address.city", "address.zip", "items", "items.sku", "items.qty", "tags"),
					paths);
			// a is an int in the first document and a string in the second, and the type kept is
			// the one seen first.
			assertEquals(FieldType.NUMBER_INT, schema.getField("a").getType());
			assertEquals(FieldType.ARRAY, schema.getField("items").getType());
		} finally {
			connection.close();
			server.shutdownNow();
		}
	}

	/**
	 * Walks depth first, adding each field's path and then, for an ObjectField, its children's
	 * paths, so nested paths follow their parent.
	 */
	private static void collect(List<Field> fields, List<String> into) {
		for (Field field : fields) {
			into.add(field.getPathName());
			if (field instanceof ObjectField) {
				collect(((ObjectField) field).getFields(), into);
			}
		}
	}
}
