package t3.dataman.gui.indexmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.utils.DBValueConverter;
import t3.utils.Tuple;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The index work of MongoDatabaseController: creates (or drops and re-creates) an index from an
 * IndexInfo, reads one index back into an IndexInfo, drops indexes, and turns an IndexInfo into
 * its two JSON texts and back. The server is called on a background thread; results go to the
 * callbacks on the UI thread.
 */
public class IndexOperations {

	/** Server error code of a dropIndexes for a name that does not exist. */
	private static final int INDEX_NOT_FOUND = 27;

	/** Options whose value must be a number; the geo tab stores text it cannot parse as int. */
	private static final String[] NUMERIC_OPTIONS = { IndexInfo.OPTION_2DMIN, IndexInfo.OPTION_2DMAX,
			IndexInfo.OPTION_2DBITS, IndexInfo.OPTION_BUCKET_SIZE };
	/** Options that hold whole numbers; a server may return them as double or long. */
	private static final String[] WHOLE_NUMBER_OPTIONS = { IndexInfo.OPTION_TTL, IndexInfo.OPTION_2DBITS,
			IndexInfo.OPTION_2DSPHERE_INDEX_VERSION, IndexInfo.OPTION_BUCKET_SIZE, "textIndexVersion" };
	/** Entries of a listIndexes document that describe the stored index, not a create option. */
	private static final String[] NOT_OPTIONS = { "key", "v", "ns" };

	/** A call to the server, run on the background thread; returns the success result. */
	private interface ServerCall<T> {
		T run() throws Exception;
	}

	private static final DBValueConverter CONVERTER = new DBValueConverter();

	private final AppWindow window;
	private final DatabaseController controller;
	private final Display display;

	public IndexOperations(AppWindow window, DatabaseController controller) {
		this.window = window;
		this.controller = controller;
		this.display = window.getShell().getDisplay();
	}

	// ------------------------------------------------------------------ create

	/**
	 * Builds the createIndexes spec from the IndexInfo now (on the caller's thread), then on a
	 * background thread drops originalIndexName when isModify is set (an index that is already
	 * gone is no error) and creates the index. onSuccess gets the name of the new index,
	 * onError the server's message; both run on the UI thread, after the connection's tree has
	 * been asked to read the indexes again.
	 */
	public void createIndex(Connection connection, String db, String collection, IndexInfo indexInfo,
			boolean isModify, String originalIndexName, Function<String, ?> onSuccess, Function<String, ?> onError) {
		BasicDBObject spec;
		try {
			spec = toIndexSpec(indexInfo);
		} catch (IllegalArgumentException e) {
			String errMsg = e.getMessage();
			post(() -> onError.apply(errMsg));
			return;
		}
		String indexName = spec.getString("name");
		boolean dropFirst = isModify && originalIndexName != null && !originalIndexName.isEmpty();
		boolean[] dropped = { false };
		inBackground("Create index " + db + "." + collection + "." + indexName, () -> {
			MongoCollection<org.bson.Document> coll = connection.getClient().getDatabase(db).getCollection(collection);
			if (dropFirst) {
				try {
					coll.dropIndex(originalIndexName);
					dropped[0] = true;
				} catch (MongoCommandException e) {
					if (e.getErrorCode() != INDEX_NOT_FOUND) {
						throw e;
					}
				}
			}
			connection.getClient().getDatabase(db).runCommand(
					new org.bson.Document("createIndexes", collection).append("indexes", List.of(spec)));
			return indexName;
		}, name -> {
			controller.refreshConnection(connection, db);
			onSuccess.apply(name);
		}, errMsg -> {
			if (dropped[0]) {
				controller.refreshConnection(connection, db);
			}
			onError.apply(errMsg);
		});
	}

	/**
	 * The createIndexes entry for an IndexInfo: { key: fields, name: ..., options... }. Without a
	 * name, the server's default name is used (e.g. "a_1_b_-1"). Geo bounds the geo tab kept as
	 * text are sent as numbers when they are numbers.
	 */
	static BasicDBObject toIndexSpec(IndexInfo indexInfo) {
		BasicDBObject keys = (BasicDBObject) CONVERTER.toDBValue(indexInfo.getDocFields());
		if (keys.isEmpty()) {
			throw new IllegalArgumentException("The index has no fields. Add at least one field.");
		}
		BasicDBObject options = (BasicDBObject) CONVERTER.toDBValue(indexInfo.getDocOptions());
		BasicDBObject spec = new BasicDBObject("key", keys);
		Object name = options.get(IndexInfo.OPTION_NAME);
		spec.put(IndexInfo.OPTION_NAME, name instanceof String && !((String) name).trim().isEmpty()
				? ((String) name).trim() : defaultName(keys));
		for (Map.Entry<String, Object> option : options.entrySet()) {
			if (!option.getKey().equals(IndexInfo.OPTION_NAME)) {
				spec.put(option.getKey(), option.getValue());
			}
		}
		for (String key : NUMERIC_OPTIONS) {
			if (spec.get(key) instanceof String) {
				spec.put(key, toNumber((String) spec.get(key)));
			}
		}
		return spec;
	}

	/** The name the server gives an index without one: each key and its value, joined by "_". */
	static String defaultName(Map<String, Object> keys) {
		StringBuilder name = new StringBuilder();
		for (Map.Entry<String, Object> key : keys.entrySet()) {
			if (name.length() > 0) {
				name.append('_');
			}
			Object value = key.getValue();
			if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
				value = ((Number) value).longValue();
			}
			name.append(key.getKey()).append('_').append(value);
		}
		return name.toString();
	}

	/** The number a text holds, or the text itself (for the server to refuse) when it is none. */
	private static Object toNumber(String text) {
		try {
			double d = Double.parseDouble(text.trim());
			if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
				return (int) d;
			}
			return d;
		} catch (NumberFormatException e) {
			return text;
		}
	}

	// ------------------------------------------------------------------ read

	/**
	 * Reads the named index with listIndexes on a background thread and passes it, as an
	 * IndexInfo, to indexInfoUpdateFunc on the UI thread. When it cannot be read, an error dialog
	 * says why and the function is not called.
	 */
	public void getIndexInfo(Connection connection, String database, String collection, String indexName,
			Function<IndexInfo, ?> indexInfoUpdateFunc) {
		inBackground("Read index " + database + "." + collection + "." + indexName, () -> {
			for (org.bson.Document index : connection.getClient().getDatabase(database).getCollection(collection)
					.listIndexes()) {
				if (indexName.equals(index.get("name"))) {
					return toIndexInfo(index);
				}
			}
			throw new IllegalStateException("The index " + indexName + " no longer exists.");
		}, indexInfoUpdateFunc::apply, errMsg -> MessageDialog.openError(window.getShell(), "Modify Index",
				"Could not read index " + indexName + " of " + database + "." + collection + ".\n\n" + errMsg));
	}

	/**
	 * An IndexInfo for one listIndexes entry: the key document becomes the fields, everything
	 * else but the index version becomes the options. Whole-number directions and counts are
	 * made Integers (a server may store them as doubles), and a text index as the server stores
	 * it ({_fts: "text", _ftsx: 1}) gets back one "text" key per weighted field.
	 */
	static IndexInfo toIndexInfo(Map<String, Object> index) {
		IndexInfo info = new IndexInfo();
		Document fields = new Document();
		Object key = index.get("key");
		if (key instanceof Map) {
			Object weights = index.get(IndexInfo.OPTION_WEIGHTS);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) key).entrySet()) {
				String name = String.valueOf(entry.getKey());
				if (name.equals("_fts") && weights instanceof Map) {
					for (Object weighted : ((Map<?, ?>) weights).keySet()) {
						fields.addField(new Field(String.valueOf(weighted), FieldType.STRING, IndexInfo.INDEX_TYPE_TEXT));
					}
				} else if (!name.equals("_ftsx")) {
					fields.addField(wholeNumber(CONVERTER.toField(name, entry.getValue())));
				}
			}
		}
		info.setDocFields(fields);

		Document options = new Document();
		for (Map.Entry<String, Object> entry : index.entrySet()) {
			if (!List.of(NOT_OPTIONS).contains(entry.getKey())) {
				options.addField(CONVERTER.toField(entry.getKey(), entry.getValue()));
			}
		}
		for (String option : WHOLE_NUMBER_OPTIONS) {
			Field field = options.getField(option);
			if (field != null) {
				wholeNumber(field);
			}
		}
		if (options.getField(IndexInfo.OPTION_WEIGHTS) instanceof ObjectField) {
			((ObjectField) options.getField(IndexInfo.OPTION_WEIGHTS)).getFields().forEach(IndexOperations::wholeNumber);
		}
		info.setDocOptions(options);
		return info;
	}

	/** Makes a double or long with a whole value within int range an Integer. */
	private static Field wholeNumber(Field field) {
		Object value = field.getValue();
		if ((value instanceof Double || value instanceof Long) && !(field instanceof ObjectField)) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
				field.setType(FieldType.NUMBER_INT);
				field.setValue((int) d);
			}
		}
		return field;
	}

	// ------------------------------------------------------------------ JSON

	/**
	 * The fields and the options of the IndexInfo as indented mongo shell JSON, in the order the
	 * model holds them.
	 */
	public static Tuple<String, String> getIndexJson(IndexInfo indexInfo) {
		return new Tuple<>(CONVERTER.getJsonSerializer().serialize(indexInfo.getDocFields()).text,
				CONVERTER.getJsonSerializer().serialize(indexInfo.getDocOptions()).text);
	}

	/**
	 * Parses mongo shell JSON into a Document; blank text is an empty document.
	 */
	public static Document validateJson(String json) throws JsonParseException {
		return CONVERTER.toDocument(new JsonParserMongoDB().parse(json), "");
	}

	// ------------------------------------------------------------------ drop

	/**
	 * Asks for confirmation, then drops the indexes on a background thread. Those dropped (or
	 * already gone) leave the tree through AppWindow.indicesDropped; failures are listed in an
	 * error dialog. The _id index is never dropped.
	 */
	public void dropIndices(List<IndexNode> indices) {
		List<IndexNode> targets = new ArrayList<>();
		for (IndexNode node : indices) {
			if (!node.isPlaceholder() && !node.isIdIndex() && node.getParent() != null) {
				targets.add(node);
			}
		}
		if (targets.isEmpty()) {
			return;
		}
		boolean oneCollection = targets.stream().allMatch(node -> node.getParent() == targets.get(0).getParent());
		List<String> names = new ArrayList<>();
		for (IndexNode node : targets) {
			names.add(oneCollection ? node.getName() : node.getName() + " (" + namespace(node.getParent()) + ")");
		}
		String what = (targets.size() == 1 ? "index " : targets.size() + " indexes ") + String.join(", ", names)
				+ (oneCollection ? " of " + namespace(targets.get(0).getParent()) : "");
		if (!MessageDialog.openConfirm(window.getShell(), targets.size() == 1 ? "Drop Index" : "Drop Indices",
				"Drop " + what + "?")) {
			return;
		}
		List<IndexNode> dropped = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		inBackground("Drop indexes", () -> {
			for (IndexNode node : targets) {
				CollectionNode coll = node.getParent();
				try {
					coll.getConnection().getClient().getDatabase(coll.getDatabaseName()).getCollection(coll.getName())
							.dropIndex(node.getName());
					dropped.add(node);
				} catch (RuntimeException e) {
					if (e instanceof MongoCommandException && ((MongoCommandException) e).getErrorCode() == INDEX_NOT_FOUND) {
						dropped.add(node);
						continue;
					}
					Logger.error(e, "Could not drop index " + node.getName());
					errors.add("Could not drop index " + node.getName() + ": " + describe(e));
				}
			}
			return null;
		}, ignored -> {
			if (!dropped.isEmpty()) {
				window.indicesDropped(dropped);
			}
			if (!errors.isEmpty()) {
				MessageDialog.openError(window.getShell(), "Drop Index", String.join("\n", errors));
			}
		}, errMsg -> MessageDialog.openError(window.getShell(), "Drop Index", errMsg));
	}

	// ------------------------------------------------------------------ helpers

	private static String namespace(CollectionNode coll) {
		return coll.getDatabaseName() + "." + coll.getName();
	}

	/**
	 * Runs the call on a background thread, then posts onSuccess with its result, or onFailure
	 * with the server's message, to the UI thread; nothing is posted once the window is closed.
	 */
	private <T> void inBackground(String task, ServerCall<T> call, java.util.function.Consumer<T> onSuccess,
			java.util.function.Consumer<String> onFailure) {
		Thread thread = new Thread(() -> {
			Runnable result;
			try {
				T value = call.run();
				result = () -> onSuccess.accept(value);
			} catch (Exception e) {
				Logger.error(e, task + " failed");
				String errMsg = describe(e);
				result = () -> onFailure.accept(errMsg);
			}
			post(result);
		}, task);
		thread.setDaemon(true);
		thread.start();
	}

	private void post(Runnable task) {
		try {
			if (!display.isDisposed()) {
				display.asyncExec(() -> {
					Shell shell = window.getShell();
					if (shell != null && !shell.isDisposed()) {
						task.run();
					}
				});
			}
		} catch (SWTException e) {
			// The display was disposed meanwhile: nobody is left to tell.
		}
	}

	/** The server's own message where there is one, else the exception's. */
	private static String describe(Throwable e) {
		String msg = null;
		if (e instanceof MongoCommandException) {
			msg = ((MongoCommandException) e).getErrorMessage();
		} else if (e instanceof MongoWriteException) {
			msg = ((MongoWriteException) e).getError().getMessage();
		}
		if (msg == null || msg.trim().isEmpty()) {
			msg = e.getMessage();
		}
		return (msg == null || msg.trim().isEmpty()) ? e.toString() : msg;
	}
}
