/*
 * Opens the main window on a fresh Display and checks its title, the order of its top-level menus
 * with mnemonic ampersands removed, and that the first CTabFolder's selected tab holds the welcome
 * tab.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.welcometab.WelcomeTab;

class MainWindowTest {

	@Test
	void windowOpensWithTitleMenusAndWelcomeTab() {
		Display display = new Display();
		try {
			AppWindow window = Main.createWindow(display);
			window.open();
			// Up to 50 pending events are handled to let the window lay itself out.
			// readAndDispatch returns at once when nothing is queued, so this never blocks.
			for (int i = 0; i < 50; i++) {
				display.readAndDispatch();
			}
			assertEquals("DataTool \u00b7 Sample Vendor \u00b7 TRIAL LICENSE", window.getShell().getText());
			List<String> menus = new ArrayList<>();
			for (MenuItem item : window.getShell().getMenuBar().getItems()) {
				menus.add(item.getText().replace("&", ""));
			}
			assertEquals(List.of("File", "Edit", "Database", "Collection", "Index", "Document", "GridFS", "View", "Help"),
					menus);
			CTabFolder tabs = find(window.getShell(), CTabFolder.class);
			assertNotNull(tabs);
			assertInstanceOf(WelcomeTab.class, tabs.getSelection().getControl());
			window.getShell().close();
		} finally {
			// Runs even when an assertion fails, so the next test can create its own Display.
			display.dispose();
		}
	}
}
