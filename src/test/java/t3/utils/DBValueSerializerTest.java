/*
 * Serialises one fixed document, holding an ObjectId, a long, a Date at epoch zero and a mixed
 * list, through each serializer DBValueConverter hands out, and compares the exact text. It then
 * checks that the shell syntax parses back to an equal document with JsonParserMongoDB.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.export.ExportFormat;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class DBValueSerializerTest {

	private final DBValueConverter converter = new DBValueConverter();
	private final BasicDBObject doc = new BasicDBObject("_id", new ObjectId("5f1d7f0e8e1b2c3d4e5f6a7b"))
			.append("n", 5L).append("at", new Date(0)).append("tags", List.of(1, "a"));

	@Test
	void eachFormatWritesItsOwnSyntax() {
		// The mongoexport form is extended JSON with $oid and $date, and the long is written as a
		// bare 5.
		assertEquals("{\"_id\": {\"$oid\": \"5f1d7f0e8e1b2c3d4e5f6a7b\"}, \"n\": 5, \"at\": {\"$date\": \"1970-01-01T00:00:00Z\"},"
				+ " \"tags\": [1, \"a\"]}", converter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(doc).text);
		// The shell form names the types instead, with ObjectId, NumberLong and ISODate with
		// milliseconds, all on one line.
		assertEquals("{\"_id\": ObjectId(\"5f1d7f0e8e1b2c3d4e5f6a7b\"), \"n\": NumberLong(5),"
				+ " \"at\": ISODate(\"1970-01-01T00:00:00.000Z\"), \"tags\": [1, \"a\"]}",
				converter.getJsonSerializer().serialize(doc, SerializationOption.SINGLE_LINE).text);
		// The simple multi-line form indents by two spaces and nests the $date object.
		assertEquals("{\n  \"n\": 5,\n  \"at\": {\n    \"$date\": \"1970-01-01T00:00:00Z\"\n  }\n}",
				converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE)
						.serialize(new BasicDBObject("n", 5L).append("at", new Date(0))).text);
		// Lists and bare strings serialise on their own too, the list over several lines by
		// default.
		assertEquals("[\n  1,\n  \"a\"\n]", converter.getJsonSerializer().serialize(List.of(1, "a")).text);
		assertEquals("\"x\"", converter.getJsonSerializer().serialize("x").text);
	}

	@Test
	void shellTextOfADocumentFieldParsesBackToTheDocument() throws Exception {
		String text = converter.getJsonSerializer().serialize(converter.toDocument(doc, "")).text;
		assertEquals(doc, new JsonParserMongoDB().parse(text));
	}
}
