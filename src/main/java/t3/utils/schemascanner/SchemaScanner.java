package t3.utils.schemascanner;

import t3.utils.connman.Connection;
import t3.utils.document.Document;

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

	public SchemaScanner() {
	}

	/**
	 * Scans up to numDocs documents of the collection off the UI thread and hands the schema to
	 * the callback.
	 */
	public void readAndScanDocuments(Connection connection, String database, String collection, int numDocs,
			Callback callback) {
		throw new UnsupportedOperationException("schema scan: not yet available");
	}
}
