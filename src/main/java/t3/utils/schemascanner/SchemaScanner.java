package t3.utils.schemascanner;

import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Reads sample documents of a collection and collects the field paths they use into a schema
 * document, for the field choosers.
 */
public class SchemaScanner {

	/**
	 * Receives the result of a scan. It may be called on any thread.
	 */
	public interface Callback {
		/**
		 * @param schemaDocument One field per path found, nested documents as object fields.
		 * @param errorOccurred Whether reading the documents failed; the schema then holds what was
		 * 			found before the failure.
		 */
		void schemaScanDone(Document schemaDocument, boolean errorOccurred);
	}

	private final DBValueConverter converter = new DBValueConverter();

	public SchemaScanner() {
	}

	/**
	 * Scans up to numDocs documents of the collection off the UI thread and hands the schema to
	 * the callback, on that thread. Each field appears once, in the order first seen, with the
	 * type of its first value. Embedded documents become object fields with their own fields; an
	 * array becomes an array field holding the fields of the documents it contains, so that its
	 * children's paths are the dotted paths an index uses (e.g. "items.sku").
	 */
	public void readAndScanDocuments(Connection connection, String database, String collection, int numDocs,
			Callback callback) {
		Thread thread = new Thread(() -> {
			Document schema = new Document();
			boolean error = false;
			try (MongoCursor<org.bson.Document> cursor = connection.getClient().getDatabase(database)
					.getCollection(collection).find().limit(Math.max(numDocs, 1)).iterator()) {
				while (cursor.hasNext()) {
					merge(schema, cursor.next());
				}
			} catch (RuntimeException e) {
				Logger.error(e, "Could not scan the documents of " + database + "." + collection);
				error = true;
			}
			callback.schemaScanDone(schema, error);
		}, "SchemaScan:" + database + "." + collection);
		thread.setDaemon(true);
		thread.start();
	}

	private void merge(ObjectField target, Map<?, ?> object) {
		for (Map.Entry<?, ?> entry : object.entrySet()) {
			merge(target, String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	private void merge(ObjectField target, String name, Object value) {
		Field field = target.getField(name);
		if (field == null) {
			if (value instanceof Map) {
				field = new ObjectField(name);
			} else if (value instanceof List) {
				field = new ObjectField(name, FieldType.ARRAY);
			} else {
				field = new Field(name, converter.toField(name, value).getType());
			}
			target.addField(field);
		}
		if (!(field instanceof ObjectField)) {
			return;
		}
		if (value instanceof Map) {
			merge((ObjectField) field, (Map<?, ?>) value);
		} else if (value instanceof List) {
			for (Object element : (List<?>) value) {
				if (element instanceof Map) {
					merge((ObjectField) field, (Map<?, ?>) element);
				}
			}
		}
	}
}
