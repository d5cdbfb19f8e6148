package t3.utils.collectionview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;

/**
 * One query run in a collection view (query, projection and sort as JSON text, skip and limit),
 * kept in the query history, newest first. The history is saved beside the settings
 * (~/.datatool/query-history.json, one JSON object a line) after each query and read on first use.
 */
public class PreviousQuery {
	private static final int MAX_HISTORY = 50;
	private static final LinkedList<PreviousQuery> HISTORY = new LinkedList<>();
	/** The history file; set when the history is first used, as "user.home" is then. */
	private static Path file;

	/** Set once the history migration ran in this process. */
	public static boolean legacyBookmarksAdded = false;

	public final String database;
	public final String collection;
	public final String query;
	public final String projection;
	public final String sort;
	public final int skip;
	public final int limit;

	public PreviousQuery(String database, String collection, String query, String projection, String sort, int skip,
			int limit) {
		this.database = database;
		this.collection = collection;
		this.query = query == null ? "" : query;
		this.projection = projection == null ? "" : projection;
		this.sort = sort == null ? "" : sort;
		this.skip = skip;
		this.limit = limit;
	}

	/**
	 * Moves a query history kept in an earlier storage format into the current history. That older
	 * storage is not used by this program, so there is never anything to move.
	 */
	public static void mapdb_migrateHistory() {
		Logger.debug("No earlier query history to migrate");
	}

	/**
	 * Adds the query at the front; an equal earlier entry (same collection and texts) is dropped.
	 */
	public static synchronized void add(PreviousQuery q) {
		load();
		HISTORY.removeIf(p -> p.sameQuery(q));
		HISTORY.addFirst(q);
		while (HISTORY.size() > MAX_HISTORY)
			HISTORY.removeLast();
		save();
	}

	private static void load() {
		if (file != null)
			return;
		file = Paths.get(System.getProperty("user.home"), ".datatool", "query-history.json");
		if (!Files.isRegularFile(file))
			return;
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.isBlank())
					continue;
				BasicDBObject o = BasicDBObject.parse(line);
				HISTORY.add(new PreviousQuery(o.getString("database"), o.getString("collection"), o.getString("query"),
						o.getString("projection"), o.getString("sort"), o.getInt("skip", 0), o.getInt("limit", 0)));
			}
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Failed to read the query history from {}", file);
		}
	}

	private static void save() {
		List<String> lines = new ArrayList<>();
		for (PreviousQuery q : HISTORY) {
			lines.add(new BasicDBObject("database", q.database).append("collection", q.collection).append("query", q.query)
					.append("projection", q.projection).append("sort", q.sort).append("skip", q.skip)
					.append("limit", q.limit).toJson());
		}
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.error(e, "Failed to save the query history to {}", file);
		}
	}

	/**
	 * The history of one collection, newest first.
	 */
	public static synchronized List<PreviousQuery> getHistory(String database, String collection) {
		load();
		List<PreviousQuery> list = new ArrayList<>();
		for (PreviousQuery q : HISTORY) {
			if (eq(q.database, database) && eq(q.collection, collection))
				list.add(q);
		}
		return list;
	}

	private boolean sameQuery(PreviousQuery q) {
		return eq(database, q.database) && eq(collection, q.collection) && query.equals(q.query)
				&& projection.equals(q.projection) && sort.equals(q.sort);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The query as a one-line shell call, e.g. find({a: 1}).sort({b: -1}).
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("find(").append(query.isEmpty() ? "{}" : query);
		if (!projection.isEmpty())
			s.append(", ").append(projection);
		s.append(')');
		if (!sort.isEmpty())
			s.append(".sort(").append(sort).append(')');
		return s.toString().replaceAll("\\s+", " ");
	}
}
