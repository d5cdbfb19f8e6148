/*
 * Builds IndexInfo objects by hand, or from an index document as the server lists it, and checks
 * them through IndexOperations. getIndexJson gives the pair of fields and options JSON,
 * validateJson parses them back, toIndexInfo reads server documents, and toIndexSpec builds what
 * is sent to create an index. Each test starts from a new IndexInfo. Assertions read the model
 * through getDocFields, getDocOptions and the weights collection.
 */
package t3.dataman.gui.indexmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.Tuple;
import t3.utils.document.Field;
import t3.utils.json.JsonParseException;

/**
 * The rules of the index model and of its JSON: options are stored only when set, weights follow
 * the text fields, every option survives the JSON tab's round trip in its order, and indexes read
 * from a server or sent to it are converted as mongod writes and expects them.
 */
class IndexInfoTest {

	@Test
	void everyOptionSurvivesJsonRoundTripInOrder() throws JsonParseException {
		IndexInfo info = new IndexInfo();
		// b is added before a, so the JSON check shows insertion order kept, not sorting.
		info.addIndexField("b", IndexInfo.INDEX_TYPE_DESCENDING);
		info.addIndexField("a", IndexInfo.INDEX_TYPE_ASCENDING);
		info.addIndexField("t", IndexInfo.INDEX_TYPE_TEXT);
		info.addIndexField("loc", IndexInfo.INDEX_TYPE_2D);
		info.setName("idx");
		info.setUnique(true);
		info.setSparse(true);
		info.setDropDuplicates(true);
		// A TTL of zero is a set value and must survive, unlike a cleared one.
		info.setTTL(0);
		info.setBuildInBackground(true);
		info.setDefaultLanguage("german");
		info.setLanguageOverride("lang");
		// The weight defaults to 1, which is checked after the round trip.
		info.addWeight("t");
		info.set2dMin(-90);
		info.set2dMax(90);
		info.set2dBits(26);
		info.set2dsphereIndexVersion(2);
		info.setBucketSize(5);

		// first holds the key fields as JSON indented by two spaces, second the options.
		Tuple<String, String> json = IndexOperations.getIndexJson(info);
		assertEquals("{\n  \"b\": -1,\n  \"a\": 1,\n  \"t\": \"text\",\n  \"loc\": \"2d\"\n}", json.first);
		IndexInfo back = new IndexInfo();
		// Parsing both halves into a new IndexInfo and printing again must give identical text.
		back.setDocFields(IndexOperations.validateJson(json.first));
		back.setDocOptions(IndexOperations.validateJson(json.second));
		assertEquals(json.first, IndexOperations.getIndexJson(back).first);
		assertEquals(json.second, IndexOperations.getIndexJson(back).second);
		// Options keep the order in which they were set; setDropDuplicates and setTTL are stored
		// as dropDups and expireAfterSeconds.
		assertEquals(List.of("name", "unique", "sparse", "dropDups", "expireAfterSeconds", "background",
				"default_language", "language_override", "weights", "min", "max", "bits", "2dsphereIndexVersion",
				"bucketSize"), names(back.getDocOptions().getFields()));
		assertEquals(0, back.getTTL());
		assertEquals(1, back.getWeights().iterator().next().getValue());
	}

	@Test
	void clearedOptionsLeaveTheOptionsDocument() {
		IndexInfo info = new IndexInfo();
		info.setName("n");
		info.setUnique(true);
		info.setTTL(60);
		// A blank name, false, null and an empty string each remove their option rather than
		// storing an empty value.
		info.setName("  ");
		info.setUnique(false);
		info.setSparse(null);
		info.setTTL(null);
		info.setDefaultLanguage("");
		assertTrue(info.getDocOptions().getFields().isEmpty());
	}

	@Test
	void weightsKeepTheirValueAndGoWithTheLastTextField() {
		IndexInfo info = new IndexInfo();
		info.addWeight("title");
		// The weight is changed in place, so the second addWeight for the same field must keep 7
		// rather than reset it.
		info.getWeights().iterator().next().setValue(7);
		info.addWeight("title");
		assertEquals(1, info.getWeights().size());
		assertEquals(7, info.getWeights().iterator().next().getValue());
		info.removeWeight("title");
		assertFalse(info.hasWeightField("title"));
		// Removing the last weight drops the whole weights option.
		assertNull(info.getDocOptions().getField(IndexInfo.OPTION_WEIGHTS));
	}

	@Test
	void invalidJsonReportsLineAndColumn() {
		// The stray ']' is on the third line, at column 6 counting from 1: two spaces, b, colon,
		// space, then the bracket.
		JsonParseException e = assertThrows(JsonParseException.class, () -> IndexOperations.validateJson("{\n  a: 1,\n  b: ]\n}"));
		assertEquals(3, e.getErrRow());
		assertEquals(6, e.getErrCol());
	}

	@Test
	void serverTextIndexAndDoublesAreReadBack() {
		// A server text index lists its key as _fts/_ftsx and keeps the real field names and
		// weights in the weights option; numbers arrive as doubles.
		Document listed = Document.parse("{v: 2, key: {_fts: 'text', _ftsx: 1, n: 1.0}, name: 't', ns: 'd.c',"
				+ " weights: {body: 1.0, title: 3}, default_language: 'english', expireAfterSeconds: 3600.0, textIndexVersion: 3}");
		IndexInfo info = IndexOperations.toIndexInfo(listed);
		// The weight names replace _fts and _ftsx in weights order, and the plain key n follows.
		assertEquals(List.of("body", "title", "n"), names(info.getIndexFields()));
		assertEquals("text", info.getDocFields().getFieldValue("title"));
		// The double 1.0 reads back as the integer 1.
		assertEquals(1, info.getDocFields().getFieldValue("n"));
		// v and ns are absent from the options, while textIndexVersion is kept.
		assertEquals(List.of("name", "weights", "default_language", "expireAfterSeconds", "textIndexVersion"),
				names(info.getDocOptions().getFields()));
		// 3600.0 reads back as the integer 3600.
		assertEquals(3600, info.getTTL());
		assertEquals(1, info.getWeights().iterator().next().getValue());
	}

	@Test
	void specGetsDefaultNameNumericBoundsAndNeedsAField() {
		IndexInfo info = new IndexInfo();
		// An index without fields cannot become a spec.
		assertThrows(IllegalArgumentException.class, () -> IndexOperations.toIndexSpec(info));
		info.addIndexField("a", IndexInfo.INDEX_TYPE_ASCENDING);
		info.addIndexField("b", IndexInfo.INDEX_TYPE_DESCENDING);
		info.addIndexField("loc", IndexInfo.INDEX_TYPE_2D);
		// Bounds given as text become numbers: -180.5 a double, 180 an integer.
		info.set2dMin("-180.5");
		info.set2dMax("180");
		BasicDBObject spec = IndexOperations.toIndexSpec(info);
		// The default name joins each field and its type with underscores: a_1, b_-1, loc_2d.
		assertEquals("a_1_b_-1_loc_2d", spec.get("name"));
		assertEquals(-180.5, spec.get("min"));
		assertEquals(180, spec.get("max"));
		// key comes first and name second, ahead of the options.
		assertEquals(List.of("key", "name", "min", "max"), new ArrayList<>(spec.keySet()));
	}

	private static List<String> names(Iterable<Field> fields) {
		List<String> names = new ArrayList<>();
		fields.forEach(f -> names.add(f.getName()));
		return names;
	}
}
