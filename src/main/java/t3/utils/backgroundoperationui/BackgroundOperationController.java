package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.backgroundoperationui.BackgroundOperation.State;
import t3.utils.docsview.DocsViewControllerCallbacks;

/**
 * Holds the operations shown in the operations pane and tells the pane and the update listeners
 * about changes. Operations report from any thread; the pane, the listeners and the operations'
 * callbacks are served on the UI thread of the display the controller was created on.
 */
public class BackgroundOperationController {

	private final Object lock = new Object();
	private final Function<BackgroundOperation, ?> cancelHandler;
	private final Display display;
	private final List<Runnable> updateListeners = new CopyOnWriteArrayList<>();
	// Guarded by lock.
	private final List<BackgroundOperation> rootOperations = new ArrayList<>();
	private final Set<BackgroundOperation> changed = new LinkedHashSet<>();
	private boolean updateScheduled;

	private volatile BackgroundOperationTree tree;

	/**
	 * @param cancelHandler called with each operation that is cancelled, to stop the work behind it
	 */
	public BackgroundOperationController(Function<BackgroundOperation, ?> cancelHandler) {
		this.cancelHandler = cancelHandler;
		Display current = Display.getCurrent();
		this.display = current != null ? current : Display.getDefault();
	}

	/** The listener runs on the UI thread after operations were added, changed or removed. */
	public void addUpdateListener(Runnable listener) {
		updateListeners.add(listener);
	}

	/** Top-level operations that have not ended. */
	public int getNumberOfRunningBackgroundOperations() {
		synchronized (lock) {
			int running = 0;
			for (BackgroundOperation op : rootOperations) {
				if (op.state() == State.RUNNING) {
					running++;
				}
			}
			return running;
		}
	}

	/** The pane that shows the operations; it is filled with those that exist already. */
	public void setBackgroundOperationTree(BackgroundOperationTree tree) {
		this.tree = tree;
		if (tree != null) {
			tree.refreshAll();
		}
	}

	/**
	 * Creates a top-level operation.
	 *
	 * @param owner the tab the operation was started from, or null
	 * @param completionCallback run with null when the operation is done, or null
	 * @param failureCallback run with the error message when the operation fails or is cancelled,
	 *            or null
	 * @param indeterminate true if the operation reports no measurable progress
	 * @param title the text shown for the operation
	 * @param details further lines shown under the title, e.g. source and target
	 */
	public BackgroundOperation createBackgroundOperation(DocsViewControllerCallbacks owner,
			Function<String, ?> completionCallback, Function<String, ?> failureCallback, boolean indeterminate, String title,
			String... details) {
		return createBackgroundOperation(null, owner, completionCallback, failureCallback, indeterminate, title, 0, details);
	}

	/**
	 * Creates an operation under a parent (top-level when parent is null).
	 *
	 * @param style style bits, e.g. {@link BackgroundOperation#PROGRESS_FROM_CHILDREN}
	 * @see #createBackgroundOperation(DocsViewControllerCallbacks, Function, Function, boolean, String,
	 *      String...)
	 */
	public BackgroundOperation createBackgroundOperation(BackgroundOperation parent, DocsViewControllerCallbacks owner,
			Function<String, ?> completionCallback, Function<String, ?> failureCallback, boolean indeterminate, String title,
			int style, String... details) {
		BackgroundOperation op = new BackgroundOperation(this, parent, owner, completionCallback, failureCallback,
				indeterminate, title, style, details);
		synchronized (lock) {
			if (parent == null) {
				rootOperations.add(op);
			} else {
				parent.children().add(op);
			}
		}
		if (op.hasStyle(BackgroundOperation.PROGRESS_FROM_CHILDREN)) {
			// Children are added right after their parent, in the same UI event, so the first check
			// waits until that event is over.
			asyncExec(() -> checkChildren(op));
		}
		changed(op);
		return op;
	}

	/** Shows the operation selected in the pane. Nothing happens for null. */
	public void selectOperation(BackgroundOperation op) {
		BackgroundOperationTree currentTree = tree;
		if (op == null || currentTree == null || currentTree.isDisposed()) {
			return;
		}
		currentTree.select(op);
	}

	/**
	 * Cancels the operation and all its running descendants: each is passed to the cancel handler
	 * and its failure callback runs. Ended operations are left as they are.
	 */
	public void cancelBackgroundOperation(BackgroundOperation op) {
		List<BackgroundOperation> cancelled = new ArrayList<>();
		synchronized (lock) {
			collectRunning(op, cancelled);
			for (BackgroundOperation each : cancelled) {
				each.setEnded(State.CANCELLED, "Cancelled");
			}
		}
		for (BackgroundOperation each : cancelled) {
			try {
				cancelHandler.apply(each);
			} catch (RuntimeException e) {
				Logger.error(e, "Failed to cancel the operation {0}", each.getTitle());
			}
			ended(each, State.CANCELLED, "Cancelled");
		}
	}

	/** Children first, so the work behind them stops before their parent's. */
	private void collectRunning(BackgroundOperation op, List<BackgroundOperation> result) {
		for (BackgroundOperation child : op.children()) {
			collectRunning(child, result);
		}
		if (op.state() == State.RUNNING) {
			result.add(op);
		}
	}

	/** Removes the top-level operations that have ended, and returns them. */
	List<BackgroundOperation> removeEndedOperations() {
		List<BackgroundOperation> removed = new ArrayList<>();
		synchronized (lock) {
			for (BackgroundOperation op : rootOperations) {
				if (op.state() != State.RUNNING) {
					removed.add(op);
				}
			}
			rootOperations.removeAll(removed);
		}
		fireUpdateListeners();
		return removed;
	}

	List<BackgroundOperation> getRootOperations() {
		synchronized (lock) {
			return new ArrayList<>(rootOperations);
		}
	}

	/** False once the operation's top-level operation was removed from the pane. */
	boolean isListed(BackgroundOperation op) {
		BackgroundOperation root = op;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		synchronized (lock) {
			return rootOperations.contains(root);
		}
	}

	List<BackgroundOperation> getChildren(BackgroundOperation op) {
		synchronized (lock) {
			return new ArrayList<>(op.children());
		}
	}

	/** A consistent copy of the operation's state: state, done, total and message. */
	Snapshot snapshot(BackgroundOperation op) {
		synchronized (lock) {
			return new Snapshot(op.state(), op.done(), op.total(), op.message());
		}
	}

	State stateOf(BackgroundOperation op) {
		synchronized (lock) {
			return op.state();
		}
	}

	void progress(BackgroundOperation op, int done, int total) {
		synchronized (lock) {
			if (op.state() != State.RUNNING) {
				return;
			}
			op.setProgress(done, total);
		}
		changed(op);
	}

	void end(BackgroundOperation op, State state, String message) {
		synchronized (lock) {
			if (op.state() != State.RUNNING) {
				return;
			}
			op.setEnded(state, message);
		}
		ended(op, state, message);
	}

	/** Runs the callback for the end state and updates the parent. */
	private void ended(BackgroundOperation op, State state, String message) {
		changed(op);
		Function<String, ?> callback = state == State.DONE ? op.getCompletionCallback() : op.getFailureCallback();
		if (callback != null) {
			asyncExec(() -> {
				try {
					callback.apply(message);
				} catch (RuntimeException e) {
					Logger.error(e, "Callback of the operation {0} failed", op.getTitle());
				}
			});
		}
		BackgroundOperation parent = op.getParent();
		if (parent != null && parent.hasStyle(BackgroundOperation.PROGRESS_FROM_CHILDREN)) {
			asyncExec(() -> checkChildren(parent));
		}
	}

	/** For a parent whose progress follows its children: counts them, and ends it once all ended. */
	private void checkChildren(BackgroundOperation parent) {
		int ended = 0;
		int failed = 0;
		int total;
		synchronized (lock) {
			if (parent.state() != State.RUNNING) {
				return;
			}
			total = parent.children().size();
			for (BackgroundOperation child : parent.children()) {
				if (child.state() != State.RUNNING) {
					ended++;
				}
				if (child.state() == State.FAILED || child.state() == State.CANCELLED) {
					failed++;
				}
			}
			if (ended < total) {
				parent.setProgress(ended, total);
			}
		}
		if (ended < total) {
			changed(parent);
		} else if (failed == 0) {
			end(parent, State.DONE, null);
		} else {
			end(parent, State.FAILED, String.format("%d of %d failed", failed, total));
		}
	}

	/** Queues a refresh of the operation's row and the listeners, at most one at a time. */
	private void changed(BackgroundOperation op) {
		synchronized (lock) {
			changed.add(op);
			if (updateScheduled) {
				return;
			}
			updateScheduled = true;
		}
		asyncExec(this::flushChanges);
	}

	private void flushChanges() {
		List<BackgroundOperation> toRefresh;
		synchronized (lock) {
			toRefresh = new ArrayList<>(changed);
			changed.clear();
			updateScheduled = false;
		}
		BackgroundOperationTree currentTree = tree;
		if (currentTree != null && !currentTree.isDisposed()) {
			for (BackgroundOperation op : toRefresh) {
				currentTree.refresh(op);
			}
		}
		fireUpdateListeners();
	}

	private void fireUpdateListeners() {
		for (Runnable listener : updateListeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				Logger.error(e, "An operations update listener failed");
			}
		}
	}

	private void asyncExec(Runnable runnable) {
		if (!display.isDisposed()) {
			try {
				display.asyncExec(runnable);
			} catch (org.eclipse.swt.SWTException e) {
				// The display went away in between; there is nobody left to tell.
			}
		}
	}

	/** The state of an operation at one moment. */
	static final class Snapshot {
		final State state;
		final int done;
		final int total;
		final String message;

		Snapshot(State state, int done, int total, String message) {
			this.state = state;
			this.done = done;
			this.total = total;
			this.message = message;
		}
	}
}
