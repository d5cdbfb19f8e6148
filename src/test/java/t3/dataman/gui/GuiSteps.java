package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The steps the GUI job tests share, on the UI thread of the test's display: waiting while events
 * run, answering dialogs that block, pressing buttons and finding widgets.
 */
final class GuiSteps {

	private GuiSteps() {
	}

	/** Runs the display's events until the condition holds; fails after 30 s. */
	static void waitFor(BooleanSupplier condition, String what) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	/**
	 * Answers a dialog that blocks: once a shell with this title shows, the step runs on it (once).
	 * A step that fails closes the shell, so the test goes on and fails on what it checks next.
	 */
	static void onShell(String title, Consumer<Shell> step) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30_000;
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						try {
							step.accept(shell);
						} catch (RuntimeException e) {
							e.printStackTrace();
							shell.close();
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, poll);
	}

	/** Presses the enabled button with this label (mnemonics left out). */
	static void press(Composite parent, String label) {
		for (Button button : all(parent, Button.class)) {
			if (button.getText().replace("&", "").equals(label) && button.isEnabled()) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new IllegalStateException("No enabled button " + label);
	}

	/** The first widget of the type in the control and below it, or null. */
	static <T> T find(Control control, Class<T> type) {
		List<T> found = all(control, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The widgets of the type in the control and below it, parents first. */
	static <T> List<T> all(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	/** The child item with this label, or null. */
	static TreeItem item(TreeItem parent, String label) {
		for (TreeItem item : parent.getItems()) {
			if (item.getText().equals(label)) {
				return item;
			}
		}
		return null;
	}

	/** The text on the clipboard. */
	static String clipboard() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}
}
