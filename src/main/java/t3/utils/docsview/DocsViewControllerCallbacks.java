package t3.utils.docsview;

import t3.utils.QueryResult;

/**
 * What the DocsViewController reports back to the view that asked for a read. Every call comes on
 * the UI thread.
 */
public interface DocsViewControllerCallbacks {
	/**
	 * A read finished. displayDocsCount asks for the "documents x to y" status.
	 */
	void showResult(QueryResult result, boolean displayDocsCount);

	/**
	 * A read or an operation failed; the message is shown and the view stays as it was.
	 */
	void operationFailed(String message);

	/**
	 * The operation started by the view ended (after showResult or operationFailed, or on its own
	 * for an operation without a result).
	 */
	void operationDone();
}
