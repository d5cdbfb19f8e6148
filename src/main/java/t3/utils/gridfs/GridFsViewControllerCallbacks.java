package t3.utils.gridfs;

import t3.utils.connman.Connection;

/**
 * How the controller reports a GridFS operation back to the view that started it. Every operation
 * ends with operationDone, also when it failed or was cancelled. All methods except
 * updateProgress touch widgets, so the controller posts them to the UI thread with
 * Display.asyncExec; updateProgress is called from the worker thread. None is called from within
 * the call that starts an operation, because the view starts its busy status only after that
 * call has returned.
 */
public interface GridFsViewControllerCallbacks {
	/**
	 * Ends the operation: clears the busy status, progress and cancel link.
	 */
	void operationDone();

	/**
	 * Shows a page of files that a query read.
	 */
	void showResult(GridFsResult result);

	/**
	 * Adds a stored file to the shown result without refreshing the table; with replace, files of
	 * the same name are removed from the result first. Followed by updateView.
	 */
	void addFile(GridFsFile file, boolean replace);

	/**
	 * Re-paints the table from the shown result.
	 */
	void updateView();

	/**
	 * Re-paints the table and selects the given file.
	 */
	void updateView(GridFsFile select);

	/**
	 * @param percentageDone 0 to 100; 0 leaves the progress bar unchanged.
	 */
	void updateProgress(int percentageDone);

	/**
	 * Removes a deleted file from the shown result. Followed by updateView.
	 */
	void removeFile(GridFsFile file);

	Connection getConnection();
}
