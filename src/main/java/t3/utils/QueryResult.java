package t3.utils;

import t3.utils.document.DocumentList;

/**
 * The documents one read returned, with what was asked for: server, database, collection, query,
 * projection and sort (JSON text, never null), skip and limit.
 */
public class QueryResult {
	private final String serverDescription;
	private final String database;
	private final String collection;
	private final String queryString;
	private final String projectionString;
	private final String sortString;
	private final int from;
	private final int limit;
	private final long totalCount;
	private final DocumentList docsContainer;

	/**
	 * totalCount is the number of matching documents, or -1 when it was not counted. from is the
	 * skip actually used (a last-page request resolves to a real skip here).
	 */
	public QueryResult(String serverDescription, String database, String collection, String queryString,
			String projectionString, String sortString, int from, int limit, long totalCount, DocumentList docsContainer) {
		this.serverDescription = nz(serverDescription);
		this.database = nz(database);
		this.collection = collection;
		this.queryString = nz(queryString);
		this.projectionString = nz(projectionString);
		this.sortString = nz(sortString);
		this.from = from;
		this.limit = limit;
		this.totalCount = totalCount;
		this.docsContainer = docsContainer;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	public String getServerDescription() {
		return serverDescription;
	}

	public String getDatabase() {
		return database;
	}

	/**
	 * May be null for server-level reads.
	 */
	public String getCollection() {
		return collection;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getProjectionString() {
		return projectionString;
	}

	public String getSortString() {
		return sortString;
	}

	public int getFrom() {
		return from;
	}

	public int getLimit() {
		return limit;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public DocumentList getDocsContainer() {
		return docsContainer;
	}
}
