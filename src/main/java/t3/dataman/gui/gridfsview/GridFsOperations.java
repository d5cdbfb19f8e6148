package t3.dataman.gui.gridfsview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import t3.dataman.gui.AppWindow;
import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;

/**
 * The GridFS work of MongoDatabaseController, through the driver's legacy GridFS API: finds the
 * files of a bucket by one criterion, adds, removes, saves, opens, renames, retypes files and
 * edits their metadata. Each operation runs on a thread of its own and reports to the view's
 * callbacks on the UI thread (updateProgress from the worker), ending in operationDone;
 * cancelling asks the operations started for those callbacks to stop at their next file or chunk.
 */
public class GridFsOperations {

	/** Operations running per view, so a cancel request finds them. */
	private static final Map<GridFsViewControllerCallbacks, Set<Job>> RUNNING = new IdentityHashMap<>();

	private static final DBValueConverter CONVERTER = new DBValueConverter();

	private static final Pattern OBJECT_ID = Pattern.compile("(?:ObjectId\\(\\s*[\"']([0-9a-fA-F]{24})[\"']\\s*\\)|([0-9a-fA-F]{24}))");
	private static final Pattern DATE = Pattern.compile(
			"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?)?(Z)?");
	private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{1,32}");

	private static final int COPY_BUFFER = 64 * 1024;

	private final AppWindow window;
	private final Display display;

	/** One running operation; cancelled is set by cancelGridFSOperation. */
	private static final class Job {
		volatile boolean cancelled;
	}

	/** The work of an operation, run on its own thread. */
	private interface Work {
		void run(Job job);
	}

	/** Thrown from a stream when the operation was cancelled while bytes moved. */
	private static final class CancelledException extends IOException {
		private static final long serialVersionUID = 1L;

		CancelledException() {
			super("cancelled");
		}
	}

	public GridFsOperations(AppWindow window) {
		this.window = window;
		this.display = window.getShell().getDisplay();
	}

	// ------------------------------------------------------------------ find

	/**
	 * Reads one page of the bucket's files that match the query, sorted by sortField (null for
	 * none) in sortDir, on a background thread; the page goes to showResult. A skip of -1 reads
	 * the last page: as many files as the limit from the end. False (and nothing started) when
	 * the query is null, i.e. the criterion could not be used.
	 */
	public boolean retrieve(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			DBObject query, int skip, int limit, GridFsField sortField, int sortDir) {
		if (query == null)
			return false;
		start(callbacks, "GridFS find", job -> {
			try {
				DBCollection files = db(connection, database).getCollection(bucket + ".files");
				int from = skip;
				if (from < 0)
					from = limit <= 0 ? 0 : (int) Math.max(0, files.count(query) - limit);
				List<GridFsFile> found = new ArrayList<>();
				try (DBCursor cursor = files.find(query).skip(from).limit(Math.max(limit, 0))) {
					DBObject sort = sortOf(sortField, sortDir);
					if (sort != null)
						cursor.sort(sort);
					while (!job.cancelled && cursor.hasNext())
						found.add(toGridFsFile(cursor.next()));
				}
				if (!job.cancelled) {
					GridFsResult result = new GridFsResult(found, from, limit);
					post(callbacks, () -> callbacks.showResult(result));
				}
			} catch (RuntimeException e) {
				failed(callbacks, "Could not read the files of bucket " + bucket + ".", e);
			}
			end(callbacks, job, true);
		});
		return true;
	}

	/**
	 * The files document's field a sort field stands for; the id breaks ties so that pages do not
	 * overlap.
	 */
	static DBObject sortOf(GridFsField sortField, int sortDir) {
		if (sortField == null)
			return null;
		int dir = sortDir < 0 ? -1 : 1;
		String key;
		switch (sortField) {
		case NAME: key = "filename"; break;
		case SIZE: key = "length"; break;
		case TYPE: key = "contentType"; break;
		case UPLOAD_DATE: key = "uploadDate"; break;
		case MD5: key = "md5"; break;
		case ID:
		default:
			return new BasicDBObject("_id", dir);
		}
		return new BasicDBObject(key, dir).append("_id", dir);
	}

	/**
	 * Files whose name contains the text, ignoring case; blank text finds all files.
	 */
	public static DBObject nameQuery(String text) {
		return containsQuery("filename", text);
	}

	/**
	 * Files whose content type contains the text, ignoring case; blank text finds all files.
	 */
	public static DBObject typeQuery(String text) {
		return containsQuery("contentType", text);
	}

	private static DBObject containsQuery(String key, String text) {
		if (text == null || text.trim().isEmpty())
			return new BasicDBObject();
		return new BasicDBObject(key, new BasicDBObject("$regex", escapeRegex(text.trim())).append("$options", "i"));
	}

	/**
	 * The file of that id, given as 24 hex digits or as ObjectId("..."); null when the text is
	 * neither. Blank text finds all files.
	 */
	public static DBObject idQuery(String text) {
		if (text == null || text.trim().isEmpty())
			return new BasicDBObject();
		Matcher m = OBJECT_ID.matcher(text.trim());
		if (!m.matches())
			return null;
		String hex = m.group(1) != null ? m.group(1) : m.group(2);
		return new BasicDBObject("_id", new ObjectId(hex.toLowerCase()));
	}

	/**
	 * Files uploaded after (or before) the date, written yyyy-MM-dd[ HH:mm[:ss[.SSS]]] (or with a T
	 * and a closing Z for UTC) in the time zone the dates are shown in; null when the text is no
	 * such date. Blank text finds all files.
	 */
	public static DBObject dateQuery(String text, boolean after) {
		if (text == null || text.trim().isEmpty())
			return new BasicDBObject();
		Date date = parseDate(text.trim());
		if (date == null)
			return null;
		return new BasicDBObject("uploadDate", new BasicDBObject(after ? "$gt" : "$lt", date));
	}

	static Date parseDate(String text) {
		Matcher m = DATE.matcher(text);
		if (!m.matches())
			return null;
		try {
			String millis = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
			LocalDateTime local = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
					m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
					Integer.parseInt(millis) * 1_000_000);
			ZoneId zone = m.group(8) == null && AppProperties.INSTANCE.isShowDatesInLocalTimeZone() ? ZoneId.systemDefault()
					: ZoneOffset.UTC;
			return Date.from(local.atZone(zone).toInstant());
		} catch (DateTimeException e) {
			return null;
		}
	}

	/**
	 * Files larger (or smaller) than the size in bytes; null when the text is no whole number of 0
	 * or more. Blank text finds all files.
	 */
	public static DBObject sizeQuery(String text, boolean larger) {
		if (text == null || text.trim().isEmpty())
			return new BasicDBObject();
		long size;
		try {
			size = Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (size < 0)
			return null;
		return new BasicDBObject("length", new BasicDBObject(larger ? "$gt" : "$lt", size));
	}

	/**
	 * Files whose MD5 starts with the hex digits given (all 32 for one checksum); null when the text
	 * is not up to 32 hex digits. Blank text finds all files.
	 */
	public static DBObject md5Query(String text) {
		if (text == null || text.trim().isEmpty())
			return new BasicDBObject();
		String md5 = text.trim();
		if (!MD5.matcher(md5).matches())
			return null;
		return new BasicDBObject("md5", new BasicDBObject("$regex", "^" + md5.toLowerCase()));
	}

	/** Escapes the characters that mean something in a regular expression. */
	private static String escapeRegex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A row for a document of the files collection. Metadata that is not a document is kept as
	 * its error text.
	 */
	static GridFsFile toGridFsFile(DBObject doc) {
		Object name = doc.get("filename");
		Object length = doc.get("length");
		Object type = doc.get("contentType");
		Object date = doc.get("uploadDate");
		Object md5 = doc.get("md5");
		Object meta = doc.get("metadata");
		Document metaData = null;
		String metadataError = null;
		if (meta instanceof DBObject && !(meta instanceof BasicDBList)) {
			metaData = CONVERTER.toDocument(meta, "");
		} else if (meta != null) {
			metadataError = "The meta data is not a document: " + CONVERTER.convertValueToString(meta);
		}
		return new GridFsFile(doc.get("_id"), name == null ? null : name.toString(),
				length instanceof Number ? ((Number) length).longValue() : 0, type == null ? null : type.toString(),
				date instanceof Date ? (Date) date : null, md5 == null ? null : md5.toString(), metaData, metadataError);
	}

	// ------------------------------------------------------------------ add

	/**
	 * Stores the files in the bucket, each under its name or, withPath, its absolute path, with a
	 * content type guessed from the name. With replace, the files of the same name stored before
	 * are removed once the new one is in. Each stored file goes to addFile; a cancelled add removes
	 * the chunks of the file it was storing.
	 */
	public void addFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			List<File> files, boolean withPath, boolean replace) {
		List<File> inFiles = new ArrayList<>(files);
		start(callbacks, "GridFS add", job -> {
			List<String> errors = new ArrayList<>();
			GridFsFile last = null;
			try {
				DB db = db(connection, database);
				GridFS gridFs = new GridFS(db, bucket);
				DBCollection filesColl = db.getCollection(bucket + ".files");
				long total = 0;
				for (File file : inFiles)
					total += Math.max(file.length(), 0);
				long[] done = { 0 };
				long totalBytes = Math.max(total, 1);
				for (File file : inFiles) {
					if (job.cancelled)
						break;
					String name = withPath ? file.getAbsolutePath() : file.getName();
					GridFSInputFile in = null;
					try (InputStream stream = new ProgressInputStream(new FileInputStream(file), job, n -> {
						done[0] += n;
						callbacks.updateProgress(percentage(done[0], totalBytes));
					})) {
						in = gridFs.createFile(stream, name);
						in.setContentType(contentTypeOf(file));
						in.save();
					} catch (IOException | RuntimeException e) {
						if (in != null)
							db.getCollection(bucket + ".chunks").remove(new BasicDBObject("files_id", in.getId()));
						if (job.cancelled)
							break;
						Logger.error(e, "Could not add {} to GridFS", file);
						errors.add(file.getPath() + ": " + messageOf(e));
						continue;
					}
					if (replace)
						gridFs.remove(new BasicDBObject("filename", name).append("_id", new BasicDBObject("$ne", in.getId())));
					DBObject stored = filesColl.findOne(new BasicDBObject("_id", in.getId()));
					GridFsFile added = toGridFsFile(stored != null ? stored : in);
					last = added;
					post(callbacks, () -> callbacks.addFile(added, replace));
				}
			} catch (RuntimeException e) {
				Logger.error(e, "Could not add files to GridFS");
				errors.add(messageOf(e));
			}
			GridFsFile select = last;
			post(callbacks, () -> callbacks.updateView(select));
			if (!errors.isEmpty())
				failed(callbacks, "Could not add these files:\n\n" + String.join("\n", errors));
			end(callbacks, job, true);
		});
	}

	/**
	 * The MIME type the name's extension stands for, or null.
	 */
	static String contentTypeOf(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) {
			try {
				type = Files.probeContentType(file.toPath());
			} catch (IOException | RuntimeException e) {
				type = null;
			}
		}
		return type;
	}

	// ------------------------------------------------------------------ remove

	/**
	 * Removes the files (their files document and chunks); each one removed goes to removeFile.
	 */
	public void removeFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			List<GridFsFile> files) {
		List<GridFsFile> targets = new ArrayList<>(files);
		start(callbacks, "GridFS remove", job -> {
			try {
				DB db = db(connection, database);
				DBCollection chunks = db.getCollection(bucket + ".chunks");
				DBCollection filesColl = db.getCollection(bucket + ".files");
				int n = 0;
				for (GridFsFile file : targets) {
					if (job.cancelled)
						break;
					filesColl.remove(new BasicDBObject("_id", file.getId()));
					chunks.remove(new BasicDBObject("files_id", file.getId()));
					post(callbacks, () -> callbacks.removeFile(file));
					callbacks.updateProgress(percentage(++n, targets.size()));
				}
			} catch (RuntimeException e) {
				failed(callbacks, "Could not remove the files.", e);
			}
			post(callbacks, () -> callbacks.updateView());
			end(callbacks, job, true);
		});
	}

	// ------------------------------------------------------------------ save, open

	/**
	 * Writes the files into the folder, each under the last part of its name; a file of that name
	 * in the folder is overwritten. A cancelled save deletes the file it was writing.
	 */
	public void writeOutFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			List<GridFsFile> files, String exportDir) {
		List<GridFsFile> targets = new ArrayList<>(files);
		start(callbacks, "GridFS save", job -> {
			List<String> errors = new ArrayList<>();
			try {
				GridFS gridFs = new GridFS(db(connection, database), bucket);
				long total = 0;
				for (GridFsFile file : targets)
					total += file.getSize();
				long[] done = { 0 };
				long totalBytes = Math.max(total, 1);
				for (GridFsFile file : targets) {
					if (job.cancelled)
						break;
					File out = new File(exportDir, baseName(file.getName()));
					try {
						readFile(gridFs, file, out, job, n -> {
							done[0] += n;
							callbacks.updateProgress(percentage(done[0], totalBytes));
						});
					} catch (IOException | RuntimeException e) {
						out.delete();
						if (job.cancelled)
							break;
						Logger.error(e, "Could not save {} to {}", file.getName(), out);
						errors.add(file.getName() + ": " + messageOf(e));
					}
				}
			} catch (RuntimeException e) {
				errors.add(messageOf(e));
			}
			if (!errors.isEmpty())
				failed(callbacks, "Could not save these files to " + exportDir + ":\n\n" + String.join("\n", errors));
			// This save runs without the view's busy status, so it ends that status only when no
			// other operation of the view is running.
			end(callbacks, job, false);
		});
	}

	/**
	 * Writes the file to a temporary folder under the last part of its name and hands it to the
	 * program the system opens that kind of file with.
	 */
	public void openFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			GridFsFile file) {
		start(callbacks, "GridFS open", job -> {
			try {
				GridFS gridFs = new GridFS(db(connection, database), bucket);
				File dir = Files.createTempDirectory("gridfs-view").toFile();
				dir.deleteOnExit();
				String name = baseName(file.getName());
				File out = new File(dir, name.isEmpty() ? "file" : name);
				out.deleteOnExit();
				readFile(gridFs, file, out, job, n -> {
				});
				if (!job.cancelled) {
					post(callbacks, () -> {
						if (!Program.launch(out.getAbsolutePath())) {
							MessageDialog.openInformation(shellOf(callbacks), "View File", "No program is set up to open "
									+ file.getName() + ".\n\nA copy was saved as " + out.getAbsolutePath());
						}
					});
				}
			} catch (IOException | RuntimeException e) {
				failed(callbacks, "Could not open " + file.getName() + ".", e);
			}
			end(callbacks, job, true);
		});
	}

	/**
	 * Copies the stored file into out, counting the bytes; stops with CancelledException when the
	 * job is cancelled.
	 */
	private static void readFile(GridFS gridFs, GridFsFile file, File out, Job job, java.util.function.LongConsumer progress)
			throws IOException {
		GridFSDBFile stored = gridFs.findOne(new BasicDBObject("_id", file.getId()));
		if (stored == null)
			throw new IOException("The file no longer exists in the bucket.");
		try (InputStream in = new ProgressInputStream(stored.getInputStream(), job, progress);
				OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[COPY_BUFFER];
			int n;
			while ((n = in.read(buf)) > 0)
				os.write(buf, 0, n);
		}
	}

	/** The part of a stored name after its last slash or backslash. */
	static String baseName(String name) {
		if (name == null)
			return "";
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(i + 1);
	}

	// ------------------------------------------------------------------ rename, type, metadata

	public void renameFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			GridFsFile file, String fileName) {
		updateFile(connection, database, bucket, callbacks, file, "rename " + file.getName(),
				new BasicDBObject("$set", new BasicDBObject("filename", fileName)), () -> file.setName(fileName));
	}

	/**
	 * Stores the content type; a blank type removes it.
	 */
	public void changeContentType(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks callbacks, GridFsFile file, String cType) {
		String type = cType == null || cType.trim().isEmpty() ? null : cType.trim();
		DBObject update = type == null ? new BasicDBObject("$unset", new BasicDBObject("contentType", ""))
				: new BasicDBObject("$set", new BasicDBObject("contentType", type));
		updateFile(connection, database, bucket, callbacks, file, "change the type of " + file.getName(), update,
				() -> file.setType(type));
	}

	/**
	 * Stores the metadata given as JSON, or removes it when the text is null. False (and nothing
	 * started) when the text is not a JSON document.
	 */
	public boolean updateMetaData(Connection connection, String database, String bucket,
			GridFsViewControllerCallbacks callbacks, GridFsFile file, String metaDataText) {
		DBObject update;
		Document metaData;
		if (metaDataText == null) {
			update = new BasicDBObject("$unset", new BasicDBObject("metadata", ""));
			metaData = null;
		} else {
			BasicDBObject parsed;
			try {
				parsed = new JsonParserMongoDB().parse(metaDataText);
			} catch (JsonParseException e) {
				return false;
			}
			update = new BasicDBObject("$set", new BasicDBObject("metadata", parsed));
			metaData = CONVERTER.toDocument(parsed, "");
		}
		updateFile(connection, database, bucket, callbacks, file, "update the meta data of " + file.getName(), update,
				() -> file.setMetaData(metaData));
		return true;
	}

	/**
	 * Applies the update to the file's document; then changes the row on the UI thread and shows it.
	 */
	private void updateFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
			GridFsFile file, String what, DBObject update, Runnable changeRow) {
		start(callbacks, "GridFS update", job -> {
			try {
				DBCollection files = db(connection, database).getCollection(bucket + ".files");
				if (files.update(new BasicDBObject("_id", file.getId()), update).getN() == 0)
					throw new IllegalStateException("The file no longer exists in the bucket.");
				post(callbacks, () -> {
					changeRow.run();
					callbacks.updateView(file);
				});
			} catch (RuntimeException e) {
				failed(callbacks, "Could not " + what + ".", e);
			}
			end(callbacks, job, true);
		});
	}

	// ------------------------------------------------------------------ cancel

	/**
	 * Asks the operations running for these callbacks to stop; each ends with operationDone.
	 */
	public static void cancel(GridFsViewControllerCallbacks callbacks) {
		synchronized (RUNNING) {
			Set<Job> jobs = RUNNING.get(callbacks);
			if (jobs != null) {
				for (Job job : jobs)
					job.cancelled = true;
			}
		}
	}

	// ------------------------------------------------------------------ threads

	private void start(GridFsViewControllerCallbacks callbacks, String name, Work work) {
		Job job = new Job();
		synchronized (RUNNING) {
			RUNNING.computeIfAbsent(callbacks, c -> Collections.newSetFromMap(new IdentityHashMap<>())).add(job);
		}
		Thread thread = new Thread(() -> {
			try {
				work.run(job);
			} catch (RuntimeException e) {
				Logger.error(e, name + " failed");
				end(callbacks, job, true);
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Unregisters the job and posts operationDone; when always is false, only if no other
	 * operation of these callbacks is still running.
	 */
	private void end(GridFsViewControllerCallbacks callbacks, Job job, boolean always) {
		boolean othersRunning;
		synchronized (RUNNING) {
			Set<Job> jobs = RUNNING.get(callbacks);
			if (jobs == null || !jobs.remove(job))
				return;
			othersRunning = !jobs.isEmpty();
			if (jobs.isEmpty())
				RUNNING.remove(callbacks);
		}
		if (always || !othersRunning)
			post(callbacks, callbacks::operationDone);
	}

	/**
	 * Runs the task on the UI thread unless the view (when it is a widget) or the display is gone.
	 */
	private void post(GridFsViewControllerCallbacks callbacks, Runnable task) {
		if (display.isDisposed())
			return;
		try {
			display.asyncExec(() -> {
				if (callbacks instanceof Widget && ((Widget) callbacks).isDisposed())
					return;
				task.run();
			});
		} catch (SWTException e) {
			// The display was disposed meanwhile.
		}
	}

	private void failed(GridFsViewControllerCallbacks callbacks, String message, Exception e) {
		Logger.error(e, message);
		failed(callbacks, message + "\n\n" + messageOf(e));
	}

	private void failed(GridFsViewControllerCallbacks callbacks, String message) {
		post(callbacks, () -> MessageDialog.openError(shellOf(callbacks), "GridFS", message));
	}

	private Shell shellOf(GridFsViewControllerCallbacks callbacks) {
		return callbacks instanceof Control ? ((Control) callbacks).getShell() : window.getShell();
	}

	private static String messageOf(Exception e) {
		Throwable t = e;
		while (t.getCause() != null && t.getCause() != t && (t.getMessage() == null || t.getMessage().startsWith("couldn't")))
			t = t.getCause();
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	private static int percentage(long done, long total) {
		return (int) Math.min(100, done * 100 / Math.max(total, 1));
	}

	@SuppressWarnings("deprecation") // the legacy API that GridFS needs
	private static DB db(Connection connection, String database) {
		return connection.getClient().getDB(database);
	}

	/**
	 * Counts the bytes read and stops with CancelledException once the job is cancelled.
	 */
	private static final class ProgressInputStream extends FilterInputStream {
		private final Job job;
		private final java.util.function.LongConsumer progress;

		ProgressInputStream(InputStream in, Job job, java.util.function.LongConsumer progress) {
			super(in);
			this.job = job;
			this.progress = progress;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n <= 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (job.cancelled)
				throw new CancelledException();
			int n = super.read(b, off, len);
			if (n > 0)
				progress.accept(n);
			return n;
		}
	}
}
