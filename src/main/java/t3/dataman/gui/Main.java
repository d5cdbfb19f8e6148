package t3.dataman.gui;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.MongoChef;

/**
 * Starts the program: the main window, wired to the data layer, and the SWT event loop. Open
 * connections are closed when the window has been closed.
 */
public class Main {

	public static void main(String[] args) {
		Display.setAppName(MongoChef.getAppName());
		Display display = new Display();
		AppWindow window = createWindow(display);
		Shell shell = window.getShell();
		// The shell gets a size of its own, 80% of the screen as the dialogs have, before it opens
		// maximized: with only the implied initial size, tabs opened later stay blank under a
		// window manager and Restore shrinks the window to its menu bar.
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		shell.setSize(area.width * 4 / 5, area.height * 4 / 5);
		shell.setMaximized(true);
		window.open();
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException e) {
				// One failing action must not end the program; the error goes to the log.
				Logger.error(e, "Unhandled error in the UI thread");
			}
		}
		window.controller.getConnectionManager().closeAllConnections();
		display.dispose();
		System.exit(0);
	}

	/**
	 * Builds the main window and its controller as main() does, without opening the window.
	 */
	static AppWindow createWindow(Display display) {
		AppWindow window = new AppWindow(display);
		MongoDatabaseController controller = new MongoDatabaseController(window);
		window.setController(controller);
		return window;
	}
}
