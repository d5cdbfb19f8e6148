package t3.utils.mongodb.json.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.bson.BsonInvalidOperationException;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonReader;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBObjectCodec;
import com.mongodb.MongoClient;

import t3.utils.json.JsonParseException;

/**
 * Parses a document in mongo shell syntax (unquoted keys, ObjectId(..), ISODate(..),
 * NumberLong(..), ...) with the driver's JsonReader.
 */
public class JsonParserMongoDB {

	public JsonParserMongoDB() {
	}

	/**
	 * Parses one document; blank text gives an empty document. Invalid text throws with the 1-based
	 * row, column and position of the character at which the reader gave up.
	 */
	public BasicDBObject parse(String json) throws JsonParseException {
		if (json == null || json.trim().isEmpty())
			return new BasicDBObject();
		CountingReader in = new CountingReader(new StringReader(json));
		try {
			JsonReader reader = new JsonReader(in);
			DBObject parsed = new DBObjectCodec(MongoClient.getDefaultCodecRegistry()).decode(reader,
					DecoderContext.builder().build());
			// The reader stops after the document; anything but white space after it is an error.
			int c;
			while ((c = in.read()) != -1) {
				if (!Character.isWhitespace(c))
					throw JsonParseException.at("Unexpected text after the end of the document", json, in.count);
			}
			return parsed instanceof BasicDBObject ? (BasicDBObject) parsed : new BasicDBObject(parsed.toMap());
		} catch (BsonInvalidOperationException e) {
			// The decoder only accepts a document at the top level.
			throw JsonParseException.at("A JSON document { ... } was expected", json, Math.max(in.count, 1));
		} catch (org.bson.json.JsonParseException | IllegalArgumentException e) {
			throw JsonParseException.at(message(e), json, Math.max(in.count, 1));
		} catch (IOException e) {
			throw JsonParseException.at(e.getMessage(), json, in.count);
		}
	}

	private static String message(Exception e) {
		String msg = e.getMessage();
		return msg == null || msg.isEmpty() ? "Invalid JSON" : msg;
	}

	/**
	 * Counts the characters handed out, which is how far the reader got.
	 */
	private static final class CountingReader extends Reader {
		private final Reader in;
		int count;

		CountingReader(Reader in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			int c = in.read();
			if (c != -1)
				count++;
			return c;
		}

		@Override
		public int read(char[] buf, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			int c = read();
			if (c == -1)
				return -1;
			buf[off] = (char) c;
			return 1;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
