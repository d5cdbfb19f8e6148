package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Small widget helpers shared by the screens.
 */
public class Components {

	/** Data of an icon button while the pointer is over it. */
	private static final String ICON_BUTTON_ENTERED = "entered";
	/** Data of an icon button while the left mouse button is held on it. */
	private static final String ICON_BUTTON_PRESSED = "pressed";
	/**
	 * Data of an icon button once the pointer has left it. Callers ignore a mouse-up while the data
	 * holds this value, so a press that is dragged off the button does nothing.
	 */
	private static final String ICON_BUTTON_EXITED = "exited";

	private Components() {
	}

	/**
	 * A grid layout with the given number of columns of unequal width, no margins and the default
	 * spacing. Callers may change the returned layout.
	 */
	public static GridLayout zeroMarginGridLayout(int numColumns) {
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		return layout;
	}

	/**
	 * A flat button made of a label: the caller sets its image, tool tip and mouse listener. A frame
	 * is drawn while the pointer is over it. The label's data is "entered", "pressed" or "exited";
	 * it holds "exited" after the pointer has left, so a mouse-up that ends outside the button can
	 * be told apart.
	 */
	public static Label createIconButton(Composite parent) {
		return createIconButton(parent, null);
	}

	/**
	 * As {@link #createIconButton(Composite)}, on the given background (null keeps the default).
	 */
	public static Label createIconButton(Composite parent, Color background) {
		final Label button = new Label(parent, SWT.NONE);
		if (background != null) {
			button.setBackground(background);
		}
		button.addListener(SWT.MouseEnter, e -> {
			button.setData(ICON_BUTTON_ENTERED);
			button.redraw();
		});
		button.addListener(SWT.MouseExit, e -> {
			button.setData(ICON_BUTTON_EXITED);
			button.redraw();
		});
		button.addListener(SWT.MouseDown, e -> {
			if (e.button == 1) {
				button.setData(ICON_BUTTON_PRESSED);
				button.redraw();
			}
		});
		// Registered before the caller's listeners, so they see "entered" after a normal click and
		// "exited" when the press was dragged off the button.
		button.addListener(SWT.MouseUp, e -> {
			if (!ICON_BUTTON_EXITED.equals(button.getData())) {
				button.setData(ICON_BUTTON_ENTERED);
				button.redraw();
			}
		});
		button.addPaintListener(e -> {
			Object state = button.getData();
			if (!button.isEnabled() || !(ICON_BUTTON_ENTERED.equals(state) || ICON_BUTTON_PRESSED.equals(state))) {
				return;
			}
			Point size = button.getSize();
			if (size.x < 3 || size.y < 3) {
				return;
			}
			GC gc = e.gc;
			Display display = button.getDisplay();
			gc.setForeground(display.getSystemColor(ICON_BUTTON_PRESSED.equals(state)
					? SWT.COLOR_WIDGET_DARK_SHADOW : SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, 4, 4);
		});
		return button;
	}

	/**
	 * Creates, but does not show, a small help window with the given text, placed under the anchor
	 * control. It is at most width by height pixels (the text scrolls when longer) and closes when
	 * it loses focus or on Escape. The caller makes it visible and gives it focus.
	 */
	public static Shell createInfoPopup(Shell parent, String text, int width, int height, Control anchor) {
		final Shell popup = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
		Display display = popup.getDisplay();
		FillLayout layout = new FillLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		popup.setLayout(layout);
		popup.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

		Text content = new Text(popup, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		content.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		content.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		content.setText(text == null ? "" : text);
		content.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				popup.dispose();
			}
		});

		// The height shrinks to the text when the text needs less room than allowed.
		Point preferred = popup.computeSize(width, SWT.DEFAULT);
		popup.setSize(width, Math.min(height, preferred.y));

		Point location;
		if (anchor != null && !anchor.isDisposed()) {
			Rectangle bounds = anchor.getBounds();
			location = anchor.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
		} else {
			location = display.getCursorLocation();
		}
		popup.setLocation(fitIntoMonitor(popup, location));

		popup.addListener(SWT.Deactivate, e -> popup.getDisplay().asyncExec(() -> {
			if (!popup.isDisposed()) {
				popup.dispose();
			}
		}));
		return popup;
	}

	/** Moves the location so that a window of the shell's size stays on the monitor of the location. */
	private static Point fitIntoMonitor(Shell shell, Point location) {
		Point size = shell.getSize();
		Rectangle area = null;
		for (Monitor monitor : shell.getDisplay().getMonitors()) {
			if (monitor.getBounds().contains(location)) {
				area = monitor.getClientArea();
				break;
			}
		}
		if (area == null) {
			area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		}
		int x = Math.max(area.x, Math.min(location.x, area.x + area.width - size.x));
		int y = Math.max(area.y, Math.min(location.y, area.y + area.height - size.y));
		return new Point(x, y);
	}
}
