package t3.utils.mongodb;

import org.bson.BSONObject;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;

/**
 * The value converter for the MongoDB driver's types.
 */
public class MongoConverter extends DBValueConverter {
	private static final MongoConverter SHARED = new MongoConverter();

	public MongoConverter() {
	}

	/**
	 * The document of a driver object (e.g. a command result or a cursor's next document).
	 */
	public static Document convertToDocument(BSONObject object, String name) {
		return SHARED.toDocument(object, name);
	}
}
