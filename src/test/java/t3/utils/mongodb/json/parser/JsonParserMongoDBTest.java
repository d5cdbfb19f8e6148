/*
 * Checks JsonParserMongoDB on shell-style input: unquoted and single-quoted keys, ObjectId,
 * ISODate, NumberLong and regex literals, nested operators and blank text. It also checks the
 * one-based positions and the messages carried by its JsonParseException.
 */
package t3.utils.mongodb.json.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;

class JsonParserMongoDBTest {

	private final JsonParserMongoDB parser = new JsonParserMongoDB();

	@Test
	void readsShellSyntaxAndBlankText() throws JsonParseException {
		BasicDBObject o = parser.parse("{_id: ObjectId(\"5f1d7f0e8e1b2c3d4e5f6a7b\"), at: ISODate(\"2020-01-02T03:04:05Z\"),"
				+ " n: NumberLong(5), 'name': 'x', r: /ab/i, age: {$gt: 30}}");
		assertEquals(new ObjectId("5f1d7f0e8e1b2c3d4e5f6a7b"), o.get("_id"));
		assertEquals(new Date(1577934245000L), o.get("at"));
		assertEquals(5L, o.get("n"));
		assertEquals("x", o.get("name"));
		// The i suffix of /ab/i becomes Pattern.CASE_INSENSITIVE and no other flag.
		assertEquals(Pattern.CASE_INSENSITIVE, ((Pattern) o.get("r")).flags());
		assertEquals(new BasicDBObject("$gt", 30), o.get("age"));
		// Whitespace-only text gives an empty document, not an exception.
		assertTrue(parser.parse("  ").isEmpty());
	}

	@Test
	void errorsGiveOneBasedRowColumnAndPosition() {
		// Counting from 1, the error sits on the closing brace at overall position 13. That is row
		// 2, column 6, after two spaces, b, the colon and a space.
		JsonParseException e = assertThrows(JsonParseException.class, () -> parser.parse("{a: 1,\n  b: }"));
		assertEquals(2, e.getErrRow());
		assertEquals(6, e.getErrCol());
		assertEquals(13, e.getErrPos());
		e = assertThrows(JsonParseException.class, () -> parser.parse("{a: 1} x"));
		assertEquals("Unexpected text after the end of the document", e.getMessage());
		// Column 8 is the x, after the 6 characters of {a: 1} and one space.
		assertEquals(8, e.getErrCol());
		e = assertThrows(JsonParseException.class, () -> parser.parse("[1, 2]"));
		// A top-level array is refused because only a document is accepted.
		assertEquals("A JSON document { ... } was expected", e.getMessage());
	}
}
