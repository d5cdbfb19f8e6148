package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the resizable dialogs. The shell gets a size that fits the screen before the dialog area is
 * built, so subclasses may size their content from it, and the dialog opens at its preferred size
 * but never larger than the screen. {@link #updateContents()} runs once the widgets exist.
 */
public abstract class SmartSizeDialogBase extends Dialog {

	/** The shell size the dialog area is built in, on a screen that is large enough. */
	private static final int PREFERRED_WIDTH = 800;
	private static final int PREFERRED_HEIGHT = 600;

	private String shellText;

	protected SmartSizeDialogBase(Shell parentShell) {
		super(parentShell);
	}

	/** Sets the window title, now or when the shell is created. */
	public void setShellText(String text) {
		shellText = text;
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setText(text == null ? "" : text);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (shellText != null) {
			newShell.setText(shellText);
		}
		// At most 80% of the screen, e.g. 800 x 600 on a large screen.
		Rectangle area = newShell.getDisplay().getPrimaryMonitor().getClientArea();
		newShell.setSize(Math.min(PREFERRED_WIDTH, area.width * 4 / 5), Math.min(PREFERRED_HEIGHT, area.height * 4 / 5));
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		Rectangle area = getShell().getMonitor().getClientArea();
		return new Point(Math.min(size.x, area.width), Math.min(size.y, area.height));
	}

	@Override
	public void create() {
		super.create();
		updateContents();
	}

	/** Enables or disables the composite and every control inside it. */
	protected void setEnabledRecursive(Composite composite, boolean enabled) {
		composite.setEnabled(enabled);
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				setEnabledRecursive((Composite) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Fills the widgets from the dialog's data. Called once, after the dialog area and the buttons
	 * have been created and before the dialog is shown. Does nothing here.
	 */
	protected void updateContents() {
	}
}
