/*
 * Models one database index as two documents: docFields lists the indexed keys in key order, and
 * docOptions holds the index options such as name, unique, TTL and text weights. Key values are 1
 * for ascending, -1 for descending, and the type name as a string for every other type. The option
 * setters keep docOptions minimal: a null value, a false flag or a blank string removes the field,
 * and any other value creates or updates it with a set type. Weights live in a nested "weights"
 * object that is dropped once it is empty. The move and shuffle methods reorder, in place, the
 * collections returned by the documents' getFields.
 */
package t3.dataman.gui.indexmanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;

import t3.utils.Tuple;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class IndexInfo {
	public static final String INDEX_TYPE_ASCENDING = "ascending";
	public static final String INDEX_TYPE_DESCENDING = "descending";
	public static final String INDEX_TYPE_HASHED = "hashed";
	public static final String INDEX_TYPE_TEXT = "text";
	public static final String INDEX_TYPE_2DSPHERE = "2dsphere";
	public static final String INDEX_TYPE_2D = "2d";
	public static final String INDEX_TYPE_GEOHAYSTACK = "geoHaystack";

	public static final String OPTION_NAME = "name";
	public static final String OPTION_UNIQUE = "unique";
	public static final String OPTION_SPARSE = "sparse";
	public static final String OPTION_DROP_DUPS = "dropDups";
	public static final String OPTION_TTL = "expireAfterSeconds";
	public static final String OPTION_BACKGROUND = "background";

	public static final String OPTION_DEF_LANG = "default_language";
	public static final String OPTION_LANG_OVERRIDE = "language_override";
	public static final String OPTION_WEIGHTS = "weights";

	public static final String OPTION_2DMIN = "min";
	public static final String OPTION_2DMAX = "max";
	public static final String OPTION_2DBITS = "bits";
	public static final String OPTION_2DSPHERE_INDEX_VERSION = "2dsphereIndexVersion";
	public static final String OPTION_BUCKET_SIZE = "bucketSize";

	/**
	 * Pairs of language code and display name, in the order listed; the final pair uses "none" for
	 * both.
	 */
	public static final Tuple<String, String>[] TEXT_LANGUAGES = new Tuple[] { new Tuple<String, String>("da", "Danish"),
			new Tuple<String, String>("nl", "Dutch"), new Tuple<String, String>("en", "English"),
			new Tuple<String, String>("fi", "Finnish"), new Tuple<String, String>("fr", "French"),
			new Tuple<String, String>("de", "German"), new Tuple<String, String>("hu", "Hungarian"),
			new Tuple<String, String>("it", "Italian"), new Tuple<String, String>("nb", "Norwegian"),
			new Tuple<String, String>("pt", "Portuguese"), new Tuple<String, String>("ro", "Romanian"),
			new Tuple<String, String>("ru", "Russian"), new Tuple<String, String>("es", "Spanish"),
			new Tuple<String, String>("sv", "Swedish"), new Tuple<String, String>("tr", "Turkish"),
			new Tuple<String, String>("none", "none") };

	/**
	 * Index keys, one field per key, in an order that the move and shuffle methods change;
	 * addIndexField writes the values.
	 */
	private Document docFields = new Document();
	/**
	 * Index options keyed by the OPTION_ constants; text weights sit in a nested object field
	 * under OPTION_WEIGHTS.
	 */
	private Document docOptions = new Document();

	public Document getDocFields() {
		return docFields;
	}

	public void setDocFields(Document docFields) {
		this.docFields = docFields;
	}

	public Document getDocOptions() {
		return docOptions;
	}

	public void setDocOptions(Document docOptions) {
		this.docOptions = docOptions;
	}

	/**
	 * Ascending and descending become the integers 1 and -1, and any other type is stored as its
	 * name: ("age", "descending") adds age: -1, while ("loc", "2dsphere") adds loc: "2dsphere".
	 * indexType must not be null, since equals is called on it.
	 */
	public void addIndexField(String fieldName, String indexType) {
		Field indexField;
		if (indexType.equals(INDEX_TYPE_ASCENDING))
			indexField = new Field(fieldName, FieldType.NUMBER_INT, new Integer(1));
		else if (indexType.equals(INDEX_TYPE_DESCENDING))
			indexField = new Field(fieldName, FieldType.NUMBER_INT, new Integer(-1));
		else
			indexField = new Field(fieldName, FieldType.STRING, indexType);
		docFields.addField(indexField);
	}

	public boolean hasIndexField(String fieldName) {
		return docFields.hasField(fieldName);
	}

	public Collection<Field> getIndexFields() {
		return docFields.getFields();
	}

	/**
	 * Matches by identity, not equals, so only the same Field instance taken from getIndexFields
	 * is found; any other Field gives -1.
	 */
	public int getIndexFieldIndex(Field indexField) {
		int i = 0;
		for (Field keyField : docFields.getFields()) {
			if (keyField == indexField)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Same identity search over the weights; with no weights object, getWeights yields an empty
	 * list and the result is -1.
	 */
	public int getWeightFieldIndex(Field indexField) {
		int i = 0;
		for (Field weightField : getWeights()) {
			if (weightField == indexField)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * A "weights" option that is not an object is discarded and replaced by a fresh empty object
	 * before the weight is added.
	 */
	public void addWeight(String weightFieldName) {
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		if (!(weightsField instanceof ObjectField)) {
			docOptions.removeField(weightsField);
			weightsField = null;
		}
		if (weightsField == null) {
			weightsField = new ObjectField(OPTION_WEIGHTS);
			docOptions.addField(weightsField);
		}
		// The default weight is 1, but if the name already has a weight, for example title: 5,
		// that 5 is reused for the new field, which is typed NUMBER_INT whatever the old field's
		// type was.
		Object weight = 1;
		// Keep an existing weight value for this field
		for (Field weightField : ((ObjectField) weightsField).getFields()) {
			if (weightField.getName().equals(weightFieldName)) {
				weight = weightField.getValue();
				break;
			}
		}
		((ObjectField) weightsField).addField(new Field(weightFieldName, FieldType.NUMBER_INT, weight));
	}

	/**
	 * False when there is no weights option or when it is not an object.
	 */
	public boolean hasWeightField(String fieldName) {
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		if (!(weightsField instanceof ObjectField))
			return false;
		return ((ObjectField) weightsField).hasField(fieldName);
	}

	/**
	 * Both removeWeight overloads finish with checkRemoveWeights, so removing the last weight also
	 * deletes the weights option.
	 */
	public void removeWeight(Field weightField) {
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		if (!(weightsField instanceof ObjectField))
			return;
		((ObjectField) weightsField).removeField(weightField);
		checkRemoveWeights((ObjectField) weightsField);
	}

	public void removeWeight(String weightFieldName) {
		Field weightsField = docOptions.getField(OPTION_WEIGHTS);
		if (!(weightsField instanceof ObjectField))
			return;
		((ObjectField) weightsField).removeField(weightFieldName);
		checkRemoveWeights((ObjectField) weightsField);
	}

	private void checkRemoveWeights(ObjectField weightsField) {
		// Remove "weights" if no content (simplify doc)
		if (weightsField.getFields().size() == 0)
			docOptions.removeField(weightsField);
	}

	/**
	 * With no weights object, a new empty ArrayList is returned, so changes to it never reach
	 * docOptions; moveWeightField never casts it, because getWeightFieldIndex has already returned
	 * -1 in that case.
	 */
	public Collection<Field> getWeights() {
		Field weights = docOptions.getField(OPTION_WEIGHTS);
		if (weights instanceof ObjectField)
			return ((ObjectField) weights).getFields();
		return new ArrayList<Field>();
	}

	/**
	 * SWT.UP moves the field one place toward the start, SWT.DOWN one place toward the end, and
	 * any other direction does nothing. Moving the first field up or the last one down gives an
	 * out-of-range target, which swapListEntries ignores. The cast requires getIndexFields to
	 * return an ArrayList.
	 */
	public void moveIndexField(Field indexField, int direction) {
		int index = getIndexFieldIndex(indexField);
		if (index < 0)
			return;
		int targetIndex;
		if (direction == SWT.UP) {
			targetIndex = index - 1;
		} else if (direction == SWT.DOWN) {
			targetIndex = index + 1;
		} else
			return; // Unknown direction
		swapListEntries((ArrayList<Field>) getIndexFields(), index, targetIndex);
	}

	/**
	 * Same as moveIndexField, but over the weights list.
	 */
	public void moveWeightField(Field weightField, int direction) {
		int index = getWeightFieldIndex(weightField);
		if (index < 0)
			return;
		int targetIndex;
		if (direction == SWT.UP) {
			targetIndex = index - 1;
		} else if (direction == SWT.DOWN) {
			targetIndex = index + 1;
		} else
			return; // Unknown direction
		swapListEntries((ArrayList<Field>) getWeights(), index, targetIndex);
	}

	/**
	 * Swaps two entries by inserting and removing, and ignores out-of-range indexes. For [A,B,C,D]
	 * with indexes 0 and 2: add(0,C) gives [C,A,B,C,D], remove(3) gives [C,A,B,D], remove(1) gives
	 * [C,B,D], and add(2,A) gives [C,B,A,D].
	 */
	private static <E> void swapListEntries(List<E> list, int sourceIndex, int targetIndex) {
		int minIndex;
		int maxIndex;
		if (sourceIndex < targetIndex) {
			minIndex = sourceIndex;
			maxIndex = targetIndex;
		} else {
			minIndex = targetIndex;
			maxIndex = sourceIndex;
		}
		if (minIndex < 0)
			return;
		if (maxIndex >= list.size())
			return;
		E minEntry = list.get(minIndex);
		E maxEntry = list.get(maxIndex);
		// The insert shifts the old entries right by one, so the stale maxEntry sits at maxIndex+1
		// and is removed before the stale minEntry at minIndex+1; removing in the other order
		// would shift the second index.
		list.add(minIndex, maxEntry);
		list.remove(maxIndex+1);
		list.remove(minIndex+1);
		list.add(maxIndex, minEntry);
	}
	
	/**
	 * Moves the field at sourceIndex next to target, which is found by identity: before it, or
	 * after it when below is true. For example, with [A,B,C,D], sourceIndex 0, target C and below
	 * true, targetIndex becomes 3, add gives [A,B,C,A,D] and remove(0) gives [B,C,A,D]. An unknown
	 * target leaves the list unchanged, and sourceIndex is not range-checked.
	 */
	public void shuffleIndexField(Field target, int sourceIndex, boolean below) {
		int targetIndex = -1;
		ArrayList<Field> indexFields = (ArrayList<Field>) getIndexFields();
		int sz = indexFields.size();
		for(int i=0;i<sz;i++)
			if(indexFields.get(i)==target) {
				targetIndex = i;
				break;
			}  
		if(targetIndex==-1) return;
		if(below) targetIndex++;
		Field source = indexFields.get(sourceIndex);
		// Moving D (index 3) above A: add(0, D) gives [D,A,B,C,D], and since 3 > 0 the copy to
		// remove is now at index 4.
		indexFields.add(targetIndex, source);
		if(sourceIndex>targetIndex) // Make sure we update correct index to remove
			sourceIndex++;
		indexFields.remove(sourceIndex);
	}


	/**
	 * Objects that are not a Field are ignored.
	 */
	public void removeFieldInfo(Object indexField) {
		if (indexField instanceof Field)
			docFields.removeField((Field) indexField);
	}

	public Object getName() {
		return docOptions.getFieldValue(OPTION_NAME);
	}

	/**
	 * A null or whitespace-only name removes the name option; otherwise the field is created if
	 * absent.
	 */
	public void setName(String name) {
		if (name == null || name.trim().isEmpty()) {
			docOptions.removeField(OPTION_NAME);
			return;
		}
		Field nameField = docOptions.getField(OPTION_NAME);
		if (nameField == null) {
			nameField = new Field(OPTION_NAME, FieldType.STRING);
			docOptions.addField(nameField);
		}
		// An existing name field is retyped to STRING, so a value loaded with another type is
		// normalised.
		nameField.setType(FieldType.STRING);
		nameField.setValue(name);
	}

	public Object getUnique() {
		return docOptions.getFieldValue(OPTION_UNIQUE);
	}

	/**
	 * A false or null flag removes the option instead of storing false, so unique appears only
	 * when true; sparse, dropDups and background follow the same rule.
	 */
	public void setUnique(Boolean isUnique) {
		Field field = docOptions.getField(OPTION_UNIQUE);
		if (isUnique == null || !isUnique)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_UNIQUE, FieldType.BOOLEAN, isUnique));
			else {
				field.setType(FieldType.BOOLEAN);
				field.setValue(isUnique);
			}
		}
	}

	public Object getSparse() {
		return docOptions.getFieldValue(OPTION_SPARSE);
	}

	public void setSparse(Boolean isSparse) {
		Field field = docOptions.getField(OPTION_SPARSE);
		if (isSparse == null || !isSparse)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_SPARSE, FieldType.BOOLEAN, isSparse));
			else {
				field.setType(FieldType.BOOLEAN);
				field.setValue(isSparse);
			}
		}
	}

	public Object getDropDuplicates() {
		return docOptions.getFieldValue(OPTION_DROP_DUPS);
	}

	public void setDropDuplicates(Boolean isDropDuplicates) {
		Field field = docOptions.getField(OPTION_DROP_DUPS);
		if (isDropDuplicates == null || !isDropDuplicates)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_DROP_DUPS, FieldType.BOOLEAN, isDropDuplicates));
			else {
				field.setType(FieldType.BOOLEAN);
				field.setValue(isDropDuplicates);
			}
		}
	}

	public Object getTTL() {
		return docOptions.getFieldValue(OPTION_TTL);
	}

	/**
	 * Only null removes the TTL; zero and negative values are stored as NUMBER_INT.
	 */
	public void setTTL(Integer ttl) {
		Field field = docOptions.getField(OPTION_TTL);
		if (ttl == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_TTL, FieldType.NUMBER_INT, ttl));
			else {
				field.setType(FieldType.NUMBER_INT);
				field.setValue(ttl);
			}
		}
	}

	public Object getBuildInBackground() {
		return docOptions.getFieldValue(OPTION_BACKGROUND);
	}

	public void setBuildInBackground(Boolean isBuildInBackground) {
		Field field = docOptions.getField(OPTION_BACKGROUND);
		if (isBuildInBackground == null || !isBuildInBackground)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_BACKGROUND, FieldType.BOOLEAN, isBuildInBackground));
			else {
				field.setType(FieldType.BOOLEAN);
				field.setValue(isBuildInBackground);
			}
		}
	}

	public Object getDefaultLanguage() {
		return docOptions.getFieldValue(OPTION_DEF_LANG);
	}

	/**
	 * Null or blank removes the option, and the value is not checked against TEXT_LANGUAGES.
	 */
	public void setDefaultLanguage(String defaultLanguage) {
		Field field = docOptions.getField(OPTION_DEF_LANG);
		if (defaultLanguage == null || defaultLanguage.trim().isEmpty())
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_DEF_LANG, FieldType.STRING, defaultLanguage));
			else {
				field.setType(FieldType.STRING);
				field.setValue(defaultLanguage);
			}
		}
	}

	public Object getLanguageOverride() {
		return docOptions.getFieldValue(OPTION_LANG_OVERRIDE);
	}

	/**
	 * Same rule as setDefaultLanguage: a blank value clears the option, and anything else is
	 * stored as STRING.
	 */
	public void setLanguageOverride(String languageOverride) {
		Field field = docOptions.getField(OPTION_LANG_OVERRIDE);
		if (languageOverride == null || languageOverride.trim().isEmpty())
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_LANG_OVERRIDE, FieldType.STRING, languageOverride));
			else {
				field.setType(FieldType.STRING);
				field.setValue(languageOverride);
			}
		}
	}
 
	public Object get2dMin() {
		return docOptions.getFieldValue(OPTION_2DMIN);
	}

	/**
	 * A new field is typed NUMBER whatever the value's class, but an existing field is retyped
	 * NUMBER only for a Double and UNKNOWN otherwise. An Integer 5 therefore gives NUMBER when the
	 * field is created and UNKNOWN when it is updated. set2dMax follows the same rule.
	 */
	public void set2dMin(Object min) {
		Field field = docOptions.getField(OPTION_2DMIN);
		if (min == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_2DMIN, FieldType.NUMBER, min));
			else {
				if(min instanceof Double) {
					field.setType(FieldType.NUMBER);
					field.setValue(min);
				} else {
					field.setType(FieldType.UNKNOWN);
					field.setValue(min);
				}
			}
		}
	}

	public Object get2dMax() {
		return docOptions.getFieldValue(OPTION_2DMAX);
	}

	public void set2dMax(Object max) {
		Field field = docOptions.getField(OPTION_2DMAX);
		if (max == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_2DMAX, FieldType.NUMBER, max));
			else {
				if(max instanceof Double) {
					field.setType(FieldType.NUMBER);
					field.setValue(max);
				} else {
					field.setType(FieldType.UNKNOWN);
					field.setValue(max);
				}
			}
		}
	}

	public Object get2dBits() {
		return docOptions.getFieldValue(OPTION_2DBITS);
	}

	/**
	 * Like set2dMin, but an Integer maps to NUMBER_INT; setBucketSize follows this same rule.
	 */
	public void set2dBits(Object bits) {
		Field field = docOptions.getField(OPTION_2DBITS);
		if (bits == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_2DBITS, FieldType.NUMBER_INT, bits));
			else {
				if(bits instanceof Integer) {
					field.setType(FieldType.NUMBER_INT);
					field.setValue(bits);
				} else {
					field.setType(FieldType.UNKNOWN);
					field.setValue(bits);					
				}
			}
		}
	}

	public Object get2dsphereIndexVersion() {
		return docOptions.getFieldValue(OPTION_2DSPHERE_INDEX_VERSION);
	}

	/**
	 * The parameter is an Integer, so the field is always NUMBER_INT; null removes it.
	 */
	public void set2dsphereIndexVersion(Integer indexVersion) {
		Field field = docOptions.getField(OPTION_2DSPHERE_INDEX_VERSION);
		if (indexVersion == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_2DSPHERE_INDEX_VERSION, FieldType.NUMBER_INT, indexVersion));
			else {
				field.setType(FieldType.NUMBER_INT);
				field.setValue(indexVersion);
			}
		}
	}
	
	public Object getBucketSize() {
		return docOptions.getFieldValue(OPTION_BUCKET_SIZE);
	}

	public void setBucketSize(Object bucketSize) {
		Field field = docOptions.getField(OPTION_BUCKET_SIZE);
		if (bucketSize == null)
			docOptions.removeField(field);
		else {
			if (field == null)
				docOptions.addField(new Field(OPTION_BUCKET_SIZE, FieldType.NUMBER_INT, bucketSize));
			else {
				if(bucketSize instanceof Integer) {
					field.setType(FieldType.NUMBER_INT);
					field.setValue(bucketSize);
				} else {
					field.setType(FieldType.UNKNOWN);
					field.setValue(bucketSize);					
				}				
			}
		}
	}
}
