package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.pmw.tinylog.Logger;

/**
 * One query run in a collection view (query, projection and sort as JSON text, skip and limit),
 * kept in the process-wide query history, newest first.
 */
public class PreviousQuery {
	private static final int MAX_HISTORY = 50;
	private static final LinkedList<PreviousQuery> HISTORY = new LinkedList<>();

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
		HISTORY.removeIf(p -> p.sameQuery(q));
		HISTORY.addFirst(q);
		while (HISTORY.size() > MAX_HISTORY)
			HISTORY.removeLast();
	}

	/**
	 * The history of one collection, newest first.
	 */
	public static synchronized List<PreviousQuery> getHistory(String database, String collection) {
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
