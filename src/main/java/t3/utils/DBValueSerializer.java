package t3.utils;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.document.Field;
import t3.utils.export.ExportFormat;

/**
 * Writes values as JSON text with the driver's JsonWriter: mongo shell syntax for
 * JSON_MONGO_SHELL, relaxed extended JSON on one line for JSON_MONGOEXPORT and indented for
 * JSON_SIMPLE_MULTILINE.
 */
public class DBValueSerializer {
	private static final String INDENT = "  ";
	private static final String WRAP_KEY = "v";

	/**
	 * The JSON text of one value.
	 */
	public static class Result {
		public final String text;

		public Result(String text) {
			this.text = text;
		}
	}

	private final DBValueConverter converter;
	private final ExportFormat format;

	public DBValueSerializer(DBValueConverter converter, ExportFormat format) {
		this.converter = converter;
		this.format = format;
	}

	/**
	 * Serializes a Field (or Document), a driver value, or null, in the format's own layout.
	 */
	public Result serialize(Object value) {
		return serialize(value, SerializationOption.NONE);
	}

	public Result serialize(Object value, SerializationOption option) {
		boolean indent = option != SerializationOption.SINGLE_LINE && format != ExportFormat.JSON_MONGOEXPORT;
		JsonMode mode = format == ExportFormat.JSON_MONGO_SHELL ? JsonMode.SHELL : JsonMode.RELAXED;
		JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(mode).indent(indent)
				.indentCharacters(INDENT).newLineCharacters("\n").build();
		Object dbValue = value instanceof Field ? converter.toDBValue((Field) value) : value;
		if (dbValue instanceof BasicDBObject)
			return new Result(((BasicDBObject) dbValue).toJson(settings));
		if (dbValue instanceof DBObject && !(dbValue instanceof java.util.List))
			return new Result(new BasicDBObject(((DBObject) dbValue).toMap()).toJson(settings));
		// Anything else is written as the value of a one-field wrapper document, which is then
		// stripped again.
		String json = new BasicDBObject(WRAP_KEY, dbValue).toJson(settings);
		return new Result(unwrap(json, indent));
	}

	private static String unwrap(String json, boolean indent) {
		String prefix = "\"" + WRAP_KEY + "\": ";
		if (!indent) {
			int start = json.indexOf(prefix) + prefix.length();
			return json.substring(start, json.lastIndexOf('}')).trim();
		}
		String[] lines = json.split("\n", -1);
		StringBuilder out = new StringBuilder();
		// First line "{", last line "}", the value starts on the second line after the key.
		for (int i = 1; i < lines.length - 1; i++) {
			String line = lines[i];
			if (i == 1)
				line = line.substring(line.indexOf(prefix) + prefix.length());
			else if (line.startsWith(INDENT))
				line = line.substring(INDENT.length());
			if (out.length() > 0)
				out.append('\n');
			out.append(line);
		}
		return out.toString().trim();
	}
}
