/*
 * Checks the static query builders of GridFsOperations one criterion at a time, comparing each
 * returned BasicDBObject with one built by hand. A null result means the text is refused, and an
 * empty object means no condition. The sort test walks every GridFsField through sortOf. The last
 * test drives GridFsViewerComparator over two files, applying it through the sorted helper as a
 * plain Comparator.
 */
package t3.dataman.gui.gridfsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.DBValueConverter;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;

/**
 * How the text typed for each search criterion becomes a query (or is refused), the sort the Sort
 * by choice stands for, and the order a column header click gives the loaded rows.
 */
class GridFsCriteriaTest {

	/**
	 * Builds the single-operator shape {key: {op: value}} that the date, size and md5 criteria
	 * produce.
	 */
	private static BasicDBObject op(String key, String op, Object value) {
		return new BasicDBObject(key, new BasicDBObject(op, value));
	}

	@Test
	void nameAndTypeMatchAPartIgnoringCaseWithRegexCharactersTakenLiterally() {
		// Surrounding spaces are trimmed, and the dot and parentheses are backslash-escaped so
		// they match literally.
		assertEquals(new BasicDBObject("filename", new BasicDBObject("$regex", "a\\.b\\(1\\)").append("$options", "i")),
				GridFsOperations.nameQuery(" a.b(1) "));
		assertEquals(new BasicDBObject("contentType", new BasicDBObject("$regex", "image").append("$options", "i")),
				GridFsOperations.typeQuery("image"));
		// Blank text gives an empty query, not null, so it adds no condition rather than being
		// refused.
		assertEquals(new BasicDBObject(), GridFsOperations.nameQuery("  "));
	}

	@Test
	void idTakesHexDigitsOrObjectIdAndRefusesOtherText() {
		ObjectId id = new ObjectId("5f0c8a7b9d3e2a1b4c5d6e7f");
		// Upper-case hex gives the same id as lower case.
		assertEquals(new BasicDBObject("_id", id), GridFsOperations.idQuery("5F0C8A7B9D3E2A1B4C5D6E7F"));
		assertEquals(new BasicDBObject("_id", id), GridFsOperations.idQuery("ObjectId('5f0c8a7b9d3e2a1b4c5d6e7f')"));
		// Twenty-three digits, one short of the 24 an ObjectId needs, are refused.
		assertNull(GridFsOperations.idQuery("5f0c8a7b9d3e2a1b4c5d6e7"));
		assertNull(GridFsOperations.idQuery("ObjectId(\"xyz\")"));
		assertEquals(new BasicDBObject(), GridFsOperations.idQuery(""));
	}

	@Test
	void dateTakesDayTimeAndMillisInUtcAndRefusesImpossibleDates() {
		// true maps to $gt and the milliseconds are kept.
		assertEquals(op("uploadDate", "$gt", new Date(1_600_000_000_123L)),
				GridFsOperations.dateQuery("2020-09-13 12:26:40.123", true));
		// A day alone means its UTC midnight: 1,599,955,200,000 is 44,800,000 ms, or 12 h 26 min
		// 40 s, before the 1,600,000,000,000 of the full timestamp below.
		assertEquals(op("uploadDate", "$lt", new Date(1_599_955_200_000L)), GridFsOperations.dateQuery("2020-09-13", false));
		// parseDate also accepts the ISO form with T and Z.
		assertEquals(new Date(1_600_000_000_000L), GridFsOperations.parseDate("2020-09-13T12:26:40Z"));
		// A day that does not exist is refused rather than rolled over into the next month.
		assertNull(GridFsOperations.dateQuery("2020-02-30", true));
		// The dotted day-first form is not accepted.
		assertNull(GridFsOperations.dateQuery("13.09.2020", true));
	}

	@Test
	void sizeTakesWholeBytesWhereTrueMeansLarger() {
		// The number is compared as a Long; true maps to $gt, false to $lt.
		assertEquals(op("length", "$gt", 1024L), GridFsOperations.sizeQuery("1024", true));
		assertEquals(op("length", "$lt", 0L), GridFsOperations.sizeQuery("0", false));
		// Negative and fractional sizes are refused.
		assertNull(GridFsOperations.sizeQuery("-1", true));
		assertNull(GridFsOperations.sizeQuery("1.5", true));
	}

	@Test
	void md5TakesUpToThirtyTwoHexDigitsAsAPrefix() {
		// The digits are lower-cased and anchored with ^, so they match the start of the stored
		// hash.
		assertEquals(op("md5", "$regex", "^ab12"), GridFsOperations.md5Query("AB12"));
		assertNull(GridFsOperations.md5Query("ab1g"));
		// Thirty-three digits exceed the 32 of an MD5 and are refused.
		assertNull(GridFsOperations.md5Query("0123456789abcdef0123456789abcdef0"));
	}

	@Test
	void sortByFieldBreaksTiesById() {
		assertNull(GridFsOperations.sortOf(null, 1));
		// Keys are listed in the enum's declaration order, so each field's ordinal indexes its
		// key; reordering GridFsField means reordering this array.
		String[] keys = { "filename", "length", "_id", "contentType", "uploadDate", "md5" };
		for (GridFsField field : GridFsField.values()) {
			String key = keys[field.ordinal()];
			BasicDBObject descending = new BasicDBObject(key, -1);
			// _id is appended as a tie-breaker in the same direction, except when _id is already
			// the sort key.
			if (!key.equals("_id"))
				descending.append("_id", -1);
			assertEquals(descending, GridFsOperations.sortOf(field, -1));
		}
		assertEquals(new BasicDBObject("length", 1).append("_id", 1), GridFsOperations.sortOf(GridFsField.SIZE, 1));
	}

	@Test
	void headerComparatorOrdersEachFieldAndFlipsOnTheSecondClick() {
		// second carries the later timestamp, so it orders after first by id.
		ObjectId first = new ObjectId(new Date(1_000_000L), 1), second = new ObjectId(new Date(2_000_000L), 1);
		GridFsFile a = new GridFsFile(first, "a.txt", 20, null, new Date(5), "ff", null, null);
		GridFsFile b = new GridFsFile(second, "B.txt", 10, "text/plain", new Date(1), "0a", null, null);
		GridFsViewerComparator comparator = new GridFsViewerComparator(new DBValueConverter());
		// Before any header click, b sorts ahead of a.
		assertEquals(List.of(b, a), sorted(comparator, b, a));
		// The file expected first in ascending order for each field: a.txt precedes B.txt, which a
		// case-sensitive order would reverse; a's null type precedes text/plain; b's 10 bytes,
		// earlier date and md5 0a come first; the earlier id comes first.
		Object[][] expected = { { GridFsField.NAME, a }, { GridFsField.SIZE, b }, { GridFsField.TYPE, a },
				{ GridFsField.UPLOAD_DATE, b }, { GridFsField.MD5, b }, { GridFsField.ID, a } };
		for (Object[] row : expected) {
			// A first click on a field sorts ascending (SWT.UP), even after the previous field was
			// left descending; a second click on the same field flips to SWT.DOWN.
			comparator.setSortField((GridFsField) row[0]);
			assertEquals(SWT.UP, comparator.getDirection());
			assertEquals(row[1], sorted(comparator, a, b).get(0), row[0].toString());
			comparator.setSortField((GridFsField) row[0]);
			assertEquals(SWT.DOWN, comparator.getDirection());
			assertEquals(row[1], sorted(comparator, a, b).get(1), row[0] + " descending");
		}
	}

	private static List<GridFsFile> sorted(GridFsViewerComparator comparator, GridFsFile... files) {
		List<GridFsFile> list = new ArrayList<>(List.of(files));
		// The viewer argument is null, and compare works without it.
		list.sort((x, y) -> comparator.compare(null, x, y));
		return list;
	}
}
