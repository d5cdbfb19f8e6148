package t3.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.properties.AppProperties;

/**
 * Converts between the driver's values (DBObject, ObjectId, Date, ...) and the Field trees the views
 * show, and formats values as text. Dates are shown in UTC, or in the local time zone when the
 * Preferences say so.
 */
public class DBValueConverter {

	public DBValueConverter() {
	}

	/**
	 * A serializer writing JSON in the given format.
	 */
	public DBValueSerializer getSerializer(ExportFormat format) {
		return new DBValueSerializer(this, format);
	}

	/**
	 * The mongo shell serializer, whose output the JSON parser reads back.
	 */
	public DBValueSerializer getJsonSerializer() {
		return getSerializer(ExportFormat.JSON_MONGO_SHELL);
	}

	/**
	 * A short text for one value as the views show it: dates as "yyyy-MM-dd HH:mm:ss.SSS" (UTC or
	 * local), ObjectIds as ObjectId("..."), objects and arrays by their size, null as "null".
	 */
	public String convertValueToString(Object value) {
		if (value instanceof Field)
			return fieldValueToString((Field) value);
		if (value == null)
			return "null";
		if (value instanceof Date) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			fmt.setTimeZone(AppProperties.INSTANCE.isShowDatesInLocalTimeZone() ? TimeZone.getDefault()
					: TimeZone.getTimeZone("UTC"));
			return fmt.format((Date) value);
		}
		if (value instanceof ObjectId)
			return "ObjectId(\"" + ((ObjectId) value).toHexString() + "\")";
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof DBRef) {
			DBRef ref = (DBRef) value;
			return "DBRef(\"" + ref.getCollectionName() + "\", " + convertValueToString(ref.getId())
					+ (ref.getDatabaseName() == null ? "" : ", \"" + ref.getDatabaseName() + "\"") + ")";
		}
		if (value instanceof BSONObject || value instanceof Map || value instanceof List)
			return fieldValueToString(toField("", value));
		return getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(value, SerializationOption.SINGLE_LINE).text;
	}

	private String fieldValueToString(Field field) {
		if (field instanceof ObjectField) {
			int n = ((ObjectField) field).getFields().size();
			if (field.getType() == FieldType.ARRAY)
				return "[ " + n + (n == 1 ? " element ]" : " elements ]");
			return "{ " + n + (n == 1 ? " field }" : " fields }");
		}
		return convertValueToString(field.getValue());
	}

	/**
	 * The field type of a driver value.
	 */
	protected FieldType getFieldType(Object value) {
		if (value == null)
			return FieldType.NULL;
		if (value instanceof String)
			return FieldType.STRING;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return FieldType.NUMBER_INT;
		if (value instanceof Long)
			return FieldType.NUMBER_LONG;
		if (value instanceof Double || value instanceof Float)
			return FieldType.NUMBER;
		if (value instanceof Decimal128)
			return FieldType.NUMBER_DECIMAL;
		if (value instanceof Boolean)
			return FieldType.BOOLEAN;
		if (value instanceof Date)
			return FieldType.DATE;
		if (value instanceof ObjectId)
			return FieldType.OBJECT_ID;
		if (value instanceof DBRef)
			return FieldType.DBREF;
		if (value instanceof List)
			return FieldType.ARRAY;
		if (value instanceof BSONObject || value instanceof Map)
			return FieldType.OBJECT;
		if (value instanceof Pattern || value instanceof BsonRegularExpression)
			return FieldType.REGEX;
		if (value instanceof Binary || value instanceof byte[] || value instanceof java.util.UUID)
			return FieldType.BINARY;
		if (value instanceof BSONTimestamp || value instanceof BsonTimestamp)
			return FieldType.TIMESTAMP;
		if (value instanceof Code)
			return FieldType.CODE;
		if (value instanceof Symbol)
			return FieldType.SYMBOL;
		if (value instanceof MinKey)
			return FieldType.MIN_KEY;
		if (value instanceof MaxKey)
			return FieldType.MAX_KEY;
		return FieldType.UNKNOWN;
	}

	/**
	 * A field tree for a driver value: objects and arrays become ObjectFields (array elements are
	 * named by their index), anything else a Field holding the value.
	 */
	public Field toField(String name, Object value) {
		FieldType type = getFieldType(value);
		if (type == FieldType.ARRAY) {
			ObjectField array = new ObjectField(name, FieldType.ARRAY);
			int i = 0;
			for (Object element : (List<?>) value)
				array.addField(toField(String.valueOf(i++), element));
			return array;
		}
		if (type == FieldType.OBJECT) {
			ObjectField object = new ObjectField(name);
			addFields(object, value);
			return object;
		}
		return new Field(name, type, value);
	}

	/**
	 * A document holding the fields of a driver object (a BSONObject or a Map).
	 */
	public Document toDocument(Object object, String name) {
		Document doc = new Document(name);
		addFields(doc, object);
		return doc;
	}

	private void addFields(ObjectField target, Object object) {
		if (object instanceof BSONObject) {
			BSONObject bson = (BSONObject) object;
			for (String key : bson.keySet())
				target.addField(toField(key, bson.get(key)));
		} else if (object instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet())
				target.addField(toField(String.valueOf(e.getKey()), e.getValue()));
		}
	}

	/**
	 * The driver value of a field: objects and documents become BasicDBObjects, arrays
	 * BasicDBLists; other fields give their value.
	 */
	public Object toDBValue(Field field) {
		if (field instanceof ObjectField) {
			ObjectField object = (ObjectField) field;
			if (object.getType() == FieldType.ARRAY) {
				BasicDBList list = new BasicDBList();
				for (Field f : object.getFields())
					list.add(toDBValue(f));
				return list;
			}
			BasicDBObject dbo = new BasicDBObject();
			for (Field f : object.getFields())
				dbo.put(f.getName(), toDBValue(f));
			return dbo;
		}
		return field == null ? null : field.getValue();
	}
}
