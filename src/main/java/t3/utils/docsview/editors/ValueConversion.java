package t3.utils.docsview.editors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

import com.mongodb.BasicDBObject;

import t3.utils.DBValueConverter;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;

/**
 * Turns the text typed for a value into the driver value of a field type, and a field's value
 * into the text offered for editing. The texts the views show (ObjectId("..."), dates as
 * "yyyy-MM-dd HH:mm:ss.SSS", NumberLong(..)) are read back.
 */
public final class ValueConversion {

	/** The types a value can be given in the edit dialogs, in the order offered. */
	public static final FieldType[] EDITABLE_TYPES = { FieldType.STRING, FieldType.NUMBER, FieldType.NUMBER_INT,
			FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE, FieldType.OBJECT_ID,
			FieldType.NULL, FieldType.OBJECT, FieldType.ARRAY, FieldType.REGEX, FieldType.CODE, FieldType.MIN_KEY,
			FieldType.MAX_KEY };

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd" };

	private ValueConversion() {
	}

	/**
	 * The value of the given type that the text stands for; text that is no such value throws
	 * IllegalArgumentException with a message for the user.
	 */
	public static Object toValue(String text, FieldType type) {
		String t = text == null ? "" : text.trim();
		try {
			switch (type) {
			case STRING:
				return text == null ? "" : text;
			case NUMBER:
				return Double.valueOf(unwrap(t, "NumberDouble"));
			case NUMBER_INT:
				return Integer.valueOf(unwrap(t, "NumberInt"));
			case NUMBER_LONG:
				return Long.valueOf(unwrap(t, "NumberLong"));
			case NUMBER_DECIMAL:
				return Decimal128.parse(unwrap(t, "NumberDecimal"));
			case BOOLEAN:
				if (t.equalsIgnoreCase("true"))
					return Boolean.TRUE;
				if (t.equalsIgnoreCase("false"))
					return Boolean.FALSE;
				throw new IllegalArgumentException();
			case DATE:
				return toDate(unwrap(unwrap(t, "ISODate"), "new Date"));
			case OBJECT_ID:
				return new ObjectId(unwrap(t, "ObjectId"));
			case NULL:
				return null;
			case OBJECT:
				return new JsonParserMongoDB().parse(t.isEmpty() ? "{}" : t);
			case MIN_KEY:
				return new MinKey();
			case MAX_KEY:
				return new MaxKey();
			case CODE:
				return new Code(text == null ? "" : text);
			case REGEX:
				if (!t.startsWith("/"))
					return Pattern.compile(t);
				return jsonValue(t);
			case ARRAY: {
				Object v = jsonValue(t.isEmpty() ? "[]" : t);
				if (!(v instanceof List))
					throw new IllegalArgumentException();
				return v;
			}
			default:
				return jsonValue(t);
			}
		} catch (JsonParseException e) {
			throw new IllegalArgumentException("Invalid " + type.getDisplayName() + ": " + e.getMessage() + " at line "
					+ e.getErrRow() + ", col " + e.getErrCol());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("\"" + t + "\" is not a valid " + type.getDisplayName() + " value.");
		}
	}

	/**
	 * One JSON value in shell notation (e.g. [1, 2], /ab/i, Timestamp(1, 2)).
	 */
	private static Object jsonValue(String text) throws JsonParseException {
		BasicDBObject wrapper = new JsonParserMongoDB().parse("{\"v\": " + text + "\n}");
		return wrapper.get("v");
	}

	/**
	 * The text inside name("...") or name(...), else the text itself.
	 */
	private static String unwrap(String text, String name) {
		Matcher m = Pattern.compile("^" + Pattern.quote(name) + "\\(\\s*[\"']?(.*?)[\"']?\\s*\\)$").matcher(text);
		return m.matches() ? m.group(1) : text;
	}

	private static Date toDate(String text) {
		TimeZone zone = AppProperties.INSTANCE.isShowDatesInLocalTimeZone() ? TimeZone.getDefault()
				: TimeZone.getTimeZone("UTC");
		String t = text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+00:00" : text;
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setTimeZone(zone);
			fmt.setLenient(false);
			try {
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = fmt.parse(t, pos);
				if (d != null && pos.getIndex() == t.length())
					return d;
			} catch (RuntimeException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException(new ParseException(text, 0));
	}

	/**
	 * The text to edit a field's value with: strings as they are, dates as the views show them,
	 * ObjectIds by their hex digits, objects and arrays as shell JSON.
	 */
	public static String toText(Field field, DBValueConverter converter) {
		if (field == null)
			return "";
		Object value = field.getValue();
		if (field instanceof ObjectField)
			return converter.getJsonSerializer().serialize(converter.toDBValue(field)).text;
		switch (field.getType()) {
		case STRING:
			return value == null ? "" : value.toString();
		case OBJECT_ID:
			return ((ObjectId) value).toHexString();
		case NULL:
			return "";
		case CODE:
			return value instanceof Code ? ((Code) value).getCode() : String.valueOf(value);
		case NUMBER_DECIMAL:
		case NUMBER_LONG:
		case NUMBER_INT:
		case NUMBER:
		case BOOLEAN:
		case DATE:
			return converter.convertValueToString(value);
		case REGEX:
			return value instanceof Pattern ? ((Pattern) value).pattern() : converter.convertValueToString(value);
		default:
			return converter.convertValueToString(value);
		}
	}
}
