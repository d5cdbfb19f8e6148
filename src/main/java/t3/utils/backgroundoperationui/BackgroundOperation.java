package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import t3.utils.docsview.DocsViewControllerCallbacks;

/**
 * One job shown in the operations pane, e.g. an export. The code doing the job reports through
 * {@link #updateProgress(int, int)} and ends it with {@link #operationDone()} or
 * {@link #operationFailed(String)}; these may be called from any thread. An operation ends exactly
 * once: done runs the completion callback, failure and cancellation run the failure callback.
 * Callbacks run on the UI thread.
 * <p>
 * Operations are created by {@link BackgroundOperationController}, optionally under a parent.
 */
public class BackgroundOperation {

	/**
	 * Style bit: the operation does no work of its own. Its progress counts its ended children, and
	 * it ends when all of them have ended: done if all are done, failed otherwise.
	 */
	public static final int PROGRESS_FROM_CHILDREN = 0x4000;

	enum State {
		RUNNING, DONE, FAILED, CANCELLED
	}

	private final BackgroundOperationController controller;
	private final BackgroundOperation parent;
	private final String title;
	private final List<String> details;
	private final int style;
	private final boolean indeterminate;
	private final List<BackgroundOperation> children = new ArrayList<>();

	private volatile Function<String, ?> completionCallback;
	private volatile Function<String, ?> failureCallback;

	// Guarded by the controller's lock.
	private State state = State.RUNNING;
	private int done;
	private int total;
	private String message;

	BackgroundOperation(BackgroundOperationController controller, BackgroundOperation parent,
			DocsViewControllerCallbacks owner, Function<String, ?> completionCallback, Function<String, ?> failureCallback,
			boolean indeterminate, String title, int style, String[] details) {
		this.controller = controller;
		this.parent = parent;
		this.completionCallback = completionCallback;
		this.failureCallback = failureCallback;
		this.indeterminate = indeterminate;
		this.title = title == null ? "" : title;
		this.style = style;
		this.details = details == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(details));
	}

	/** Runs with null once the operation is done. Replaces the callback given at creation. */
	public void setCompletionCallback(Function<String, ?> callback) {
		completionCallback = callback;
	}

	/**
	 * Runs with the error message once the operation has failed or was cancelled. Replaces the
	 * callback given at creation.
	 */
	public void setFailureCallback(Function<String, ?> callback) {
		failureCallback = callback;
	}

	/** Reports that done of total units are finished, e.g. 250 of 1000 documents. */
	public void updateProgress(int done, int total) {
		controller.progress(this, done, total);
	}

	/** Ends the operation successfully. Ignored once it has ended. */
	public void operationDone() {
		controller.end(this, State.DONE, null);
	}

	/** Ends the operation with an error message. Ignored once it has ended. */
	public void operationFailed(String errorMessage) {
		controller.end(this, State.FAILED, errorMessage);
	}

	/** True once the operation was cancelled; the code doing the job should then stop. */
	public boolean isCancelled() {
		return controller.stateOf(this) == State.CANCELLED;
	}

	BackgroundOperation getParent() {
		return parent;
	}

	String getTitle() {
		return title;
	}

	List<String> getDetails() {
		return details;
	}

	boolean hasStyle(int bit) {
		return (style & bit) != 0;
	}

	boolean isIndeterminate() {
		return indeterminate;
	}

	Function<String, ?> getCompletionCallback() {
		return completionCallback;
	}

	Function<String, ?> getFailureCallback() {
		return failureCallback;
	}

	// The members below are only used while holding the controller's lock.

	List<BackgroundOperation> children() {
		return children;
	}

	State state() {
		return state;
	}

	int done() {
		return done;
	}

	int total() {
		return total;
	}

	String message() {
		return message;
	}

	void setProgress(int done, int total) {
		this.done = done;
		this.total = total;
	}

	void setEnded(State state, String message) {
		this.state = state;
		this.message = message;
		if (state == State.DONE && total > 0) {
			done = total;
		}
	}
}
