package t3.utils.docsview;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import t3.utils.connman.Connection;

/**
 * A control showing documents in a tree, table or JSON view: collection tabs, stats and task tabs,
 * and the IntelliShell and aggregation results. It is a class, not an interface, because the main
 * window keeps the selected container in a Control variable (and tests tab controls with
 * instanceof).
 */
public abstract class DocsViewContainer extends Composite {

	/**
	 * The three ways of showing documents.
	 */
	public static enum Views {
		TREE, TABLE, JSON
	}

	/** Gets the focus back when the user leaves the view with Escape; may be null. */
	protected Control resetFocusControl;

	public DocsViewContainer(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Each returns true when the view was switched.
	 */
	public abstract boolean activateTreeView();

	public abstract boolean activateTableView();

	public abstract boolean activateJsonView();

	public abstract boolean isTreeViewActive();

	public abstract boolean isTableViewActive();

	public abstract boolean isJsonViewActive();

	/**
	 * The connection the documents came from, or null.
	 */
	public abstract Connection getConnection();

	/**
	 * The control that Escape in the view gives the focus back to (e.g. the shell input).
	 */
	public void setResetFocusControl(Control control) {
		this.resetFocusControl = control;
	}

	/**
	 * The clipboard's text, or null when it holds none.
	 */
	public static String getClipboardText(Display display) {
		Clipboard clipboard = new Clipboard(display);
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * Puts text on the clipboard.
	 */
	public static void setClipboardText(Display display, String text) {
		if (text == null || text.isEmpty())
			return;
		Clipboard clipboard = new Clipboard(display);
		try {
			clipboard.setContents(new Object[] { text }, new TextTransfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
