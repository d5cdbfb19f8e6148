package t3.utils.swt;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * SWT helpers for tabs, shortcuts and controls.
 */
public class SwtUtils {

	private SwtUtils() {
	}

	/**
	 * The accelerator as menus show it, e.g. "Ctrl+R" for SWT.MOD1 + 'R' on Linux and Windows.
	 */
	public static String getShortCutString(int accelerator) {
		return LegacyActionTools.convertAccelerator(accelerator);
	}

	/**
	 * Releases the mouse capture that a click on the label left behind, so the pop-up menu shown
	 * next closes on the first click outside it.
	 */
	public static void forcePopUpMenuToCloseCorrectly(Control control) {
		if (control != null && !control.isDisposed()) {
			control.setCapture(false);
		}
	}

	/**
	 * A tab item, appended, that disposes its control when it is disposed.
	 */
	public static CTabItem createControlDisposingCTabItem(CTabFolder folder, int style) {
		return disposeControlWithItem(new CTabItem(folder, style));
	}

	/**
	 * A tab item, inserted at the index, that disposes its control when it is disposed.
	 */
	public static CTabItem createControlDisposingCTabItem(CTabFolder folder, int style, int index) {
		return disposeControlWithItem(new CTabItem(folder, style, index));
	}

	private static CTabItem disposeControlWithItem(CTabItem item) {
		item.addDisposeListener(e -> {
			Control control = item.getControl();
			if (control != null && !control.isDisposed()) {
				control.dispose();
			}
		});
		return item;
	}

	/**
	 * A tab item, appended, whose hooks are called with the item before it is disposed, while it
	 * is still in its folder and holds its control.
	 */
	public static CTabItem createCTabItemWithPreDisposeHooks(CTabFolder folder, int style,
			List<Function<CTabItem, Void>> hooks) {
		return new HookedCTabItem(folder, style, -1, hooks);
	}

	/**
	 * As above, inserted at the index.
	 */
	public static CTabItem createCTabItemWithPreDisposeHooks(CTabFolder folder, int style, int index,
			List<Function<CTabItem, Void>> hooks) {
		return new HookedCTabItem(folder, style, index, hooks);
	}

	private static class HookedCTabItem extends CTabItem {
		private final List<Function<CTabItem, Void>> hooks;
		private boolean hooksCalled;

		HookedCTabItem(CTabFolder folder, int style, int index, List<Function<CTabItem, Void>> hooks) {
			super(folder, style, index < 0 ? folder.getItemCount() : index);
			this.hooks = hooks;
		}

		@Override
		protected void checkSubclass() {
			// Subclassed only to run the hooks before dispose.
		}

		@Override
		public void dispose() {
			if (!isDisposed() && !hooksCalled) {
				hooksCalled = true;
				for (Function<CTabItem, Void> hook : hooks) {
					hook.apply(this);
				}
			}
			super.dispose();
		}
	}

	/**
	 * The tab item whose control is the given control or the nearest of its ancestors, or null.
	 */
	public static CTabItem getCTabItemOfControl(Control control) {
		for (Control current = control; current != null; current = current.getParent()) {
			if (current.getParent() instanceof CTabFolder) {
				for (CTabItem item : ((CTabFolder) current.getParent()).getItems()) {
					if (item.getControl() == current) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Selects the tab that holds the control, if any.
	 */
	public static void switchToTabOfControl(Control control) {
		CTabItem item = getCTabItemOfControl(control);
		if (item != null) {
			item.getParent().setSelection(item);
		}
	}

	/**
	 * The root or its first descendant, depth first, that is an instance of the type, or null.
	 */
	public static Control getFirstControlOfType(Control root, Class<?> type) {
		if (root == null || type.isInstance(root)) {
			return root;
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				Control found = getFirstControlOfType(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void closeAllTabs(CTabFolder folder) {
		for (CTabItem item : folder.getItems()) {
			item.dispose();
		}
	}

	/**
	 * Puts the caret before the character at the 1-based row and column (as a JSON parse error
	 * reports them), each clamped to the text, and scrolls to it.
	 */
	public static void setCaretOffset(int row, int column, StyledText text) {
		int line = Math.max(0, Math.min(row - 1, text.getLineCount() - 1));
		int lineLength = text.getLine(line).length();
		int offset = text.getOffsetAtLine(line) + Math.max(0, Math.min(column - 1, lineLength));
		text.setSelection(offset);
		text.showSelection();
	}
}
