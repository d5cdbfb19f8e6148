package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoQueryException;

import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.export.ImportExportJobs;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Runs the reads of the document views (collection queries, the statistics and task monitor reads,
 * killOp) on background threads and reports back through the views' DocsViewControllerCallbacks
 * on the UI thread: showResult or operationFailed, then operationDone. Also the entry point of the
 * import and export jobs.
 */
public class DocsViewController {
	private final Display display;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "DocsViewController");
		t.setDaemon(true);
		return t;
	});
	/** The running read of each view. */
	private final Map<DocsViewControllerCallbacks, Task> running = new ConcurrentHashMap<>();

	private static final class Task {
		volatile boolean cancelled;
		volatile Cursor cursor;
	}

	private interface Read {
		QueryResult run(Task task) throws Exception;
	}

	public DocsViewController(Display display) {
		this.display = display;
	}

	private void submit(DocsViewControllerCallbacks callbacks, boolean displayDocsCount, boolean reportErrors, Read read) {
		final Task task = new Task();
		Task previous = running.put(callbacks, task);
		if (previous != null)
			previous.cancelled = true;
		executor.execute(() -> {
			QueryResult result = null;
			String error = null;
			try {
				result = read.run(task);
			} catch (Exception e) {
				Logger.debug(e, "Read failed");
				error = message(e);
			}
			final QueryResult fResult = result;
			final String fError = error;
			asyncExec(() -> {
				running.remove(callbacks, task);
				if (task.cancelled)
					return;
				if (fError != null) {
					if (reportErrors)
						callbacks.operationFailed(fError);
				} else
					callbacks.showResult(fResult, displayDocsCount);
				callbacks.operationDone();
			});
		});
	}

	/**
	 * The server's own error message for a failed command, otherwise the exception's.
	 */
	private static String message(Exception e) {
		String server = e instanceof MongoCommandException ? ((MongoCommandException) e).getErrorMessage()
				: e instanceof MongoQueryException ? ((MongoQueryException) e).getErrorMessage() : null;
		if (server != null && !server.isEmpty())
			return server;
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private void asyncExec(Runnable r) {
		if (!display.isDisposed())
			display.asyncExec(r);
	}

	/**
	 * Cancels the running read of that view: its result is dropped and operationDone follows at
	 * once.
	 */
	public void cancel(DocsViewControllerCallbacks callbacks) {
		Task task = running.remove(callbacks);
		if (task == null)
			return;
		task.cancelled = true;
		Cursor cursor = task.cursor;
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException e) {
				Logger.debug(e, "Closing a cancelled cursor failed");
			}
		}
		asyncExec(callbacks::operationDone);
	}

	@SuppressWarnings("deprecation")
	private static DB db(Connection connection, String database) {
		MongoClient client = connection.getClient();
		if (client == null)
			throw new IllegalStateException("Not connected");
		return client.getDB(database);
	}

	private static String server(Connection connection) {
		return connection == null ? "" : connection.getCurrentServerShortString();
	}

	private static DBObject parse(String json) throws JsonParseException {
		return new JsonParserMongoDB().parse(json);
	}

	private static String text(String json) {
		return json == null || json.trim().isEmpty() ? "{}" : json.trim();
	}

	/**
	 * Reads one page of a collection. query, projection and sort are shell JSON (blank means none);
	 * they are parsed before anything runs, so invalid JSON throws here and nothing is read. from
	 * -1 asks for the last page. The result carries the total count of matching documents.
	 */
	public void find(Connection connection, String database, String collection, String query, String projection,
			String sort, int from, int limit, DocsViewControllerCallbacks callbacks) throws JsonParseException {
		final DBObject q = parse(query);
		final DBObject p = parse(projection);
		final DBObject s = parse(sort);
		submit(callbacks, true, true, task -> {
			DBCollection coll = db(connection, database).getCollection(collection);
			long count = coll.getCount(q);
			int skip = from;
			if (skip < 0)
				skip = (int) Math.max(0, count - Math.max(limit, 1));
			DBCursor cursor = coll.find(q, p.keySet().isEmpty() ? null : p).sort(s).skip(skip).limit(Math.max(limit, 0));
			task.cursor = cursor;
			DocumentList docs = new DocumentList(collection);
			try {
				while (!task.cancelled && cursor.hasNext())
					docs.addField(MongoConverter.convertToDocument(cursor.next(), ""));
			} finally {
				cursor.close();
			}
			return new QueryResult(server(connection), database, collection, text(query), p.keySet().isEmpty() ? "" : text(projection),
					s.keySet().isEmpty() ? "" : text(sort), skip, limit, count, docs);
		});
	}

	/**
	 * Runs the query with explain (verbosity executionStats), from skip from with limit documents
	 * (0: no limit). The result holds the plan as its one document, with the query parts as asked.
	 * Invalid JSON throws here and nothing runs.
	 */
	public void explain(Connection connection, String database, String collection, String query, String projection,
			String sort, int from, int limit, DocsViewControllerCallbacks callbacks) throws JsonParseException {
		final DBObject q = parse(query);
		final DBObject p = parse(projection);
		final DBObject s = parse(sort);
		submit(callbacks, false, true, task -> {
			BasicDBObject find = new BasicDBObject("find", collection).append("filter", q);
			if (!p.keySet().isEmpty())
				find.append("projection", p);
			if (!s.keySet().isEmpty())
				find.append("sort", s);
			if (from > 0)
				find.append("skip", from);
			if (limit > 0)
				find.append("limit", limit);
			CommandResult plan = command(db(connection, database),
					new BasicDBObject("explain", find).append("verbosity", "executionStats"));
			plan.remove("ok");
			DocumentList docs = new DocumentList(collection);
			docs.addField(MongoConverter.convertToDocument(plan, "Explain"));
			return new QueryResult(server(connection), database, collection, text(query),
					p.keySet().isEmpty() ? "" : text(projection), s.keySet().isEmpty() ? "" : text(sort), Math.max(from, 0),
					limit, 1, docs);
		});
	}

	/**
	 * Reads up to limit further documents of an open cursor (forward only). The result's from is
	 * the number of documents read before.
	 */
	public void readCursor(Cursor cursor, String serverDescription, int from, int limit, DocsViewControllerCallbacks callbacks) {
		submit(callbacks, true, true, task -> {
			DocumentList docs = new DocumentList("");
			int n = 0;
			while (!task.cancelled && n < limit && cursor.hasNext()) {
				docs.addField(MongoConverter.convertToDocument(cursor.next(), ""));
				n++;
			}
			long total = cursor.hasNext() ? -1 : from + n;
			return new QueryResult(serverDescription, "", "", "", "", "", from, limit, total, docs);
		});
	}

	private QueryResult commandResult(Connection connection, String database, String collection, String name,
			DBObject result) {
		DocumentList docs = new DocumentList(name);
		docs.addField(MongoConverter.convertToDocument(result, name));
		return new QueryResult(server(connection), database, collection, "", "", "", 0, 0, 1, docs);
	}

	private static CommandResult command(DB db, DBObject command) {
		CommandResult result = db.command(command);
		result.throwOnError();
		return result;
	}

	public void refreshServerStatus(Connection connection, DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> commandResult(connection, "admin", null, "serverStatus",
				command(db(connection, "admin"), new BasicDBObject("serverStatus", 1))));
	}

	public void refreshServerBuildInfo(Connection connection, DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> commandResult(connection, "admin", null, "buildInfo",
				command(db(connection, "admin"), new BasicDBObject("buildInfo", 1))));
	}

	public void refreshDatabaseStats(Connection connection, String database, DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> commandResult(connection, database, null, database,
				command(db(connection, database), new BasicDBObject("dbStats", 1))));
	}

	public void refreshCollectionStats(Connection connection, String database, String collection,
			DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> commandResult(connection, database, collection, collection,
				command(db(connection, database), new BasicDBObject("collStats", collection))));
	}

	/**
	 * One collStats document per collection of the database, in name order.
	 */
	public void refreshAllCollectionStats(Connection connection, String database, DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> {
			DB db = db(connection, database);
			DocumentList docs = new DocumentList(database);
			for (String name : db.getCollectionNames()) {
				if (task.cancelled)
					break;
				Document doc = MongoConverter.convertToDocument(command(db, new BasicDBObject("collStats", name)), name);
				doc.setIdFieldName("ns");
				docs.addField(doc);
			}
			return new QueryResult(server(connection), database, null, "", "", "", 0, 0, docs.getFields().size(), docs);
		});
	}

	/**
	 * The index's description (as listIndexes returns it) with its "size" in bytes from collStats'
	 * indexSizes, when the server reports one.
	 */
	public void refreshIndexProperties(Connection connection, String database, String collection, String indexName,
			DocsViewControllerCallbacks callbacks) {
		submit(callbacks, false, true, task -> {
			DB db = db(connection, database);
			DocumentList docs = new DocumentList(collection);
			for (DBObject index : db.getCollection(collection).getIndexInfo()) {
				if (!indexName.equals(index.get("name")))
					continue;
				Object sizes = command(db, new BasicDBObject("collStats", collection)).get("indexSizes");
				if (sizes instanceof DBObject && ((DBObject) sizes).containsField(indexName))
					index.put("size", ((DBObject) sizes).get(indexName));
				docs.addField(MongoConverter.convertToDocument(index, indexName));
			}
			if (docs.getFields().isEmpty())
				throw new IllegalStateException("Index " + indexName + " not found");
			return new QueryResult(server(connection), database, collection, "", "", "", 0, 0, 1, docs);
		});
	}

	/**
	 * One page of the server's current operations (currentOp lists those of the whole server,
	 * whichever database the monitor was opened on), each document identified by its "opid". from
	 * -1 asks for the last page; a limit below 1 counts as 1. A failure is reported only when
	 * showWarnings is set.
	 */
	public void refreshCurrentOps(Connection connection, String database, DocsViewControllerCallbacks callbacks, int from,
			int limit, boolean showWarnings) {
		final int pageSize = Math.max(limit, 1);
		submit(callbacks, true, showWarnings, task -> {
			CommandResult result = command(db(connection, "admin"), new BasicDBObject("currentOp", 1));
			List<DBObject> ops = new ArrayList<>();
			Object inprog = result.get("inprog");
			if (inprog instanceof List) {
				for (Object op : (List<?>) inprog) {
					if (op instanceof DBObject)
						ops.add((DBObject) op);
				}
			}
			int skip = from < 0 ? Math.max(0, ops.size() - pageSize) : from;
			DocumentList docs = new DocumentList("currentOp");
			for (DBObject op : ops.subList(Math.min(skip, ops.size()), (int) Math.min(ops.size(), (long) skip + pageSize))) {
				Document doc = MongoConverter.convertToDocument(op, "");
				doc.setIdFieldName("opid");
				docs.addField(doc);
			}
			return new QueryResult(server(connection), database, null, "", "", "", skip, pageSize, ops.size(), docs);
		});
	}

	/**
	 * Asks the server to kill the operation (by its "opid"). Returns false, starting nothing, when
	 * the document has no opid; otherwise operationDone (or operationFailed) follows.
	 */
	public boolean killOperation(Connection connection, String database, DocsViewControllerCallbacks callbacks,
			Document op) {
		final Object opid = op == null ? null : op.getFieldValue("opid");
		if (opid == null || connection == null)
			return false;
		executor.execute(() -> {
			String error = null;
			try {
				command(db(connection, "admin"), new BasicDBObject("killOp", 1).append("op", opid));
			} catch (Exception e) {
				error = message(e);
			}
			final String fError = error;
			asyncExec(() -> {
				if (fError != null)
					callbacks.operationFailed(fError);
				callbacks.operationDone();
			});
		});
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Import and export (the Operations pane jobs)
	// ------------------------------------------------------------------------------------------

	/**
	 * Writes the documents matching query/projection/sort/skip/limit (blank and 0 mean all) to a
	 * file in the given format.
	 */
	public void exportDocumentsToFile(Connection connection, String database, String collection, BackgroundOperation op,
			String targetPath, ExportFormat format, Object formatOptions, String query, String projection, String sort,
			int skip, int limit) throws JsonParseException {
		ImportExportJobs.exportToFile(connection, database, collection, op, targetPath, format, query, projection, sort,
				skip, limit);
	}

	/**
	 * Copies the matching documents into another collection (possibly on another connection).
	 */
	public void exportDocumentsToCollection(Connection connection, String database, String collection,
			BackgroundOperation op, String query, String projection, String sort, int skip, int limit,
			Connection targetConnection, String targetDatabase, String targetCollection, boolean isExportJob,
			DocumentInsertionMode insertionMode, ConnectionManager connectionManager, boolean copyIndexes)
			throws JsonParseException {
		ImportExportJobs.exportToCollection(connection, database, collection, op, query, projection, sort, skip, limit,
				targetConnection, targetDatabase, targetCollection, insertionMode, copyIndexes);
	}

	public void exportDocumentsToClipboard(Connection connection, String database, String collection,
			BackgroundOperation op, ExportFormat format, Object formatOptions, String query, String projection,
			String sort, int skip, int limit, Shell shell) throws JsonParseException {
		ImportExportJobs.exportToClipboard(connection, database, collection, op, format, query, projection, sort, skip,
				limit, shell);
	}

	public void importDocumentsFromJsonFile(Connection connection, String database, String collection,
			BackgroundOperation op, String filePath, DocumentInsertionMode insertionMode) {
		ImportExportJobs.importFromFile(connection, database, collection, op, filePath, insertionMode);
	}

	/**
	 * Checks that the file holds valid JSON documents, completing or failing the operation.
	 */
	public void validateJsonFile(String filePath, BackgroundOperation op) {
		ImportExportJobs.validateFile(filePath, op);
	}

	public void importDocumentsFromClipboard(Connection connection, String database, String collection,
			String clipboardText, BackgroundOperation op, ExportFormat format, DocumentInsertionMode insertionMode) {
		// Every format is read by the same parser, so the format needs no handling of its own.
		ImportExportJobs.importFromText(connection, database, collection, clipboardText, op, insertionMode);
	}

	public void importDocumentsFromCollection(Connection connection, String database, String collection,
			BackgroundOperation op, Connection sourceConnection, String sourceDatabase, String sourceCollection,
			DocumentInsertionMode insertionMode, ConnectionManager connectionManager) {
		ImportExportJobs.importFromCollection(connection, database, collection, op, sourceConnection, sourceDatabase,
				sourceCollection, insertionMode);
	}

}
