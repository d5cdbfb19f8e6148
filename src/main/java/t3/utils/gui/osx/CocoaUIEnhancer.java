package t3.utils.gui.osx;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the About, Preferences and Quit items of the macOS application menu, which SWT hands out as
 * the display's system menu. On other platforms there is no such menu and nothing happens.
 */
public class CocoaUIEnhancer {

	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	/**
	 * Names the application menu's items after the application, runs the about and preferences
	 * actions from their items, and registers the close listener for the menu's hiding.
	 */
	public void hookApplicationMenu(Display display, Listener closeListener, IAction aboutAction,
			IAction preferencesAction) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		if (closeListener != null) {
			systemMenu.addListener(SWT.Hide, closeListener);
		}
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT:
				item.setText("About " + appName);
				if (aboutAction != null) {
					item.addListener(SWT.Selection, e -> aboutAction.run());
				}
				break;
			case SWT.ID_PREFERENCES:
				if (preferencesAction != null) {
					item.addListener(SWT.Selection, e -> preferencesAction.run());
				}
				break;
			case SWT.ID_HIDE:
				item.setText("Hide " + appName);
				break;
			case SWT.ID_QUIT:
				item.setText("Quit " + appName);
				break;
			default:
				break;
			}
		}
	}
}
