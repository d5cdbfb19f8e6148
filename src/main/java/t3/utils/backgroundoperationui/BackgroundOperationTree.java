/*
 * Shows the controller's operations as an SWT tree whose items are created when first needed and
 * cached per operation, with detail lines as grey child items, and below the tree a status row for
 * the selected operation. The controller drives it through refresh, select and refreshAll; each
 * refresh takes one locked snapshot, so the state, progress and message shown belong to the same
 * moment. Cancelling from the menu or the button goes back to the controller, and its later
 * refresh shows the new state. clear lets the controller drop ended top-level operations, then
 * disposes their items and forgets their whole subtree.
 */
package t3.utils.backgroundoperationui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.backgroundoperationui.BackgroundOperation.State;
import t3.utils.backgroundoperationui.BackgroundOperationController.Snapshot;
import t3.utils.gui.Components;

/**
 * The operations pane: a tree of the controller's operations, each with its state and progress and
 * with its detail lines and child operations below it, and under the tree the progress of the
 * selected operation with a button to cancel it. Used on the UI thread only.
 */
public class BackgroundOperationTree extends Composite {

	private final BackgroundOperationController controller;
	/**
	 * Maps each operation to its tree item; an entry may hold a disposed item, which itemFor
	 * replaces. Entries leave the map only through forget, called from clear.
	 */
	private final Map<BackgroundOperation, TreeItem> items = new HashMap<>();
	private final Tree tree;
	private final ProgressBar progressBar;
	private final Label lblStatus;
	private final Button btnCancel;

	public BackgroundOperationTree(Composite parent, BackgroundOperationController controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		setLayout(Components.zeroMarginGridLayout(1));

		tree = new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Any change of selection, by the user or by select, rewrites the status row for the newly
		// selected operation.
		tree.addListener(SWT.Selection, e -> updateStatus());

		Menu menu = new Menu(tree);
		MenuItem miCancel = new MenuItem(menu, SWT.PUSH);
		miCancel.setText("&Cancel Operation");
		miCancel.addListener(SWT.Selection, e -> cancelSelected());
		menu.addListener(SWT.Show, e -> {
			BackgroundOperation op = getSelectedOperation();
			// The state is read through the controller's lock at the moment the menu opens, so an
			// operation that ended since the last refresh is already greyed out here.
			miCancel.setEnabled(op != null && controller.stateOf(op) == State.RUNNING);
		});
		tree.setMenu(menu);

		Composite statusBar = new Composite(this, SWT.NONE);
		statusBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusBar.setLayout(Components.zeroMarginGridLayout(3));
		progressBar = new ProgressBar(statusBar, SWT.HORIZONTAL | SWT.SMOOTH);
		GridData gdProgress = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gdProgress.widthHint = 80;
		progressBar.setLayoutData(gdProgress);
		progressBar.setMaximum(100);
		lblStatus = new Label(statusBar, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel = new Button(statusBar, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setToolTipText("Cancels the selected operation and its sub-operations");
		btnCancel.addListener(SWT.Selection, e -> cancelSelected());
		updateStatus();
	}

	/** Removes every top-level operation that has ended, with its sub-operations. */
	public void clear() {
		// The controller has already taken these out of its list, so a refresh arriving for them
		// later finds isListed false and creates no new item.
		for (BackgroundOperation op : controller.removeEndedOperations()) {
			TreeItem item = items.get(op);
			// Disposing the top item also disposes its child items in SWT, so only the map entries
			// of the subtree must be removed by hand.
			forget(op);
			if (item != null && !item.isDisposed()) {
				item.dispose();
			}
		}
		updateStatus();
	}

	/** Adds the items of all operations that have none yet, and updates all. */
	void refreshAll() {
		for (BackgroundOperation op : controller.getRootOperations()) {
			refreshSubtree(op);
		}
		updateStatus();
	}

	private void refreshSubtree(BackgroundOperation op) {
		// Refreshing the parent first means its item exists before the children's items are
		// attached under it.
		refresh(op);
		for (BackgroundOperation child : controller.getChildren(op)) {
			refreshSubtree(child);
		}
	}

	/** Creates the operation's item if needed and shows its current state. */
	void refresh(BackgroundOperation op) {
		// Without this check itemFor would create a fresh item for an operation whose top-level
		// operation clear has already removed.
		if (!controller.isListed(op)) {
			return;
		}
		TreeItem item = itemFor(op);
		Snapshot snapshot = controller.snapshot(op);
		// Joins title and status, e.g. a title "Import -" becomes "Import - done"; other titles
		// get a dash separator with spaces before the status.
		item.setText(op.getTitle().trim() + (endsWithDash(op.getTitle()) ? " " : " \u2013 ") + statusText(op, snapshot));
		Display display = getDisplay();
		// Failed rows are dark red, cancelled ones dark grey; null restores the tree's default
		// colour for running and done rows.
		switch (snapshot.state) {
		case FAILED:
			item.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));
			break;
		case CANCELLED:
			item.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			break;
		default:
			item.setForeground(null);
			break;
		}
		// Keeps the status row below the tree in step when the shown operation is the selected
		// one.
		if (op == getSelectedOperation()) {
			updateStatus();
		}
	}

	/** Selects the operation's item and scrolls it into view. */
	void select(BackgroundOperation op) {
		if (!controller.isListed(op)) {
			return;
		}
		TreeItem item = itemFor(op);
		refresh(op);
		tree.setSelection(item);
		tree.showItem(item);
		updateStatus();
	}

	/**
	 * Creates missing ancestor items first through recursion, so a child never waits for its
	 * parent's refresh. Detail lines are added right away, before any child operation, so they
	 * always sit first under the title.
	 */
	private TreeItem itemFor(BackgroundOperation op) {
		TreeItem item = items.get(op);
		if (item != null && !item.isDisposed()) {
			return item;
		}
		BackgroundOperation parent = op.getParent();
		item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(itemFor(parent), SWT.NONE);
		item.setData(op);
		items.put(op, item);
		Display display = getDisplay();
		for (String detail : op.getDetails()) {
			// Detail items carry no data; getSelectedOperation relies on that to walk up to the
			// operation.
			TreeItem detailItem = new TreeItem(item, SWT.NONE);
			detailItem.setText(detail);
			detailItem.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		if (parent == null) {
			item.setExpanded(true);
		} else {
			TreeItem parentItem = items.get(parent);
			// The parent is top-level when its item has no parent item; deeper operations stay
			// collapsed until the user opens them.
			if (parentItem.getParentItem() == null) {
				// Children of a top-level operation are visible as they arrive.
				parentItem.setExpanded(true);
			}
		}
		return item;
	}

	private void forget(BackgroundOperation op) {
		items.remove(op);
		for (BackgroundOperation child : controller.getChildren(op)) {
			forget(child);
		}
	}

	private static boolean endsWithDash(String title) {
		return title.trim().endsWith("-");
	}

	/** E.g. "running", "250/1000 (25%)", "done", "failed: no such file". */
	private static String statusText(BackgroundOperation op, Snapshot snapshot) {
		switch (snapshot.state) {
		case DONE:
			return "done";
		case CANCELLED:
			return "cancelled";
		case FAILED:
			return snapshot.message == null || snapshot.message.isEmpty() ? "failed" : "failed: " + snapshot.message;
		default:
			// With no total reported yet, e.g. before the first updateProgress, the row just says
			// running.
			if (op.isIndeterminate() || snapshot.total <= 0) {
				return "running";
			}
			return String.format("%d/%d (%d%%)", snapshot.done, snapshot.total, percent(snapshot));
		}
	}

	private static int percent(Snapshot snapshot) {
		if (snapshot.total <= 0) {
			return 0;
		}
		// Computed in long so 100 times a large done cannot overflow, then clamped: 1200 of 1000
		// shows 100, a negative done shows 0.
		return (int) Math.min(100L, Math.max(0L, 100L * snapshot.done / snapshot.total));
	}

	private BackgroundOperation getSelectedOperation() {
		TreeItem[] selection = tree.getSelection();
		if (selection.length == 0) {
			return null;
		}
		// A detail line stands for its operation.
		for (TreeItem item = selection[0]; item != null; item = item.getParentItem()) {
			if (item.getData() instanceof BackgroundOperation) {
				return (BackgroundOperation) item.getData();
			}
		}
		return null;
	}

	private void cancelSelected() {
		BackgroundOperation op = getSelectedOperation();
		if (op != null) {
			controller.cancelBackgroundOperation(op);
		}
	}

	private void updateStatus() {
		if (isDisposed()) {
			return;
		}
		BackgroundOperation op = getSelectedOperation();
		if (op == null) {
			progressBar.setSelection(0);
			lblStatus.setText("");
			btnCancel.setEnabled(false);
			return;
		}
		Snapshot snapshot = controller.snapshot(op);
		// A finished operation shows a full bar even when it never reported a total.
		progressBar.setSelection(snapshot.state == State.DONE ? 100 : percent(snapshot));
		String status = statusText(op, snapshot);
		lblStatus.setText(status);
		lblStatus.setToolTipText(status);
		btnCancel.setEnabled(snapshot.state == State.RUNNING);
	}
}
