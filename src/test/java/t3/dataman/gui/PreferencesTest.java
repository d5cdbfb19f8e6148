/*
 * Checks the Preferences dialog through the main window against an in-process MongoDB server. The
 * test saves the settings and JVM time zone it changes, fixes a New York default zone with dates
 * shown in UTC and table view, then opens a collection tab. It changes the dialog's values with OK
 * and checks their effects, then reopens the dialog, cancels a change and restores everything in
 * finally. Dialogs are driven from timers posted before the menu item opens them, and waits pump
 * the display until a condition holds.
 */
package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static t3.dataman.gui.GuiSteps.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import mongod.StubMongod;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.properties.AppProperties;

class PreferencesTest {

	/**
	 * Edit › Preferences: OK saves the number of documents and the default view, which the next
	 * collection tab uses, and the time zone, in which the open tab shows its dates once refreshed;
	 * reopening shows the saved values; Cancel keeps them.
	 */
	@Test
	void okTakesEffectReopenShowsTheValuesAndCancelKeepsThem() {
		AppProperties props = AppProperties.INSTANCE;
		int oldNumDocs = props.getInitNumDocsInDocsView();
		DocsViewContainer.Views oldView = props.getDefaultCollectionView();
		boolean oldLocal = props.isShowDatesInLocalTimeZone();
		TimeZone oldZone = TimeZone.getDefault();
		// With the JVM zone fixed and dates shown in UTC, epoch 0 reads as 1970-01-01
		// 00:00:00.000. In local time it becomes five hours earlier.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		props.setShowDatesInLocalTimeZone(false);
		// Table view makes the first tab a Table that cells() can read.
		props.setDefaultCollectionView(DocsViewContainer.Views.TABLE);
		MongoServer server = StubMongod.start("127.0.0.1", 0, "6.0.0");
		int port = server.getLocalAddress().getPort();
		try (MongoClient client = new MongoClient("127.0.0.1", port)) {
			client.getDatabase("prefs").getCollection("dated", BasicDBObject.class)
					.insertOne(new BasicDBObject("_id", 1).append("at", new Date(0)));
			client.getDatabase("prefs").getCollection("other", BasicDBObject.class).insertOne(new BasicDBObject("_id", 1));
		}
		Display display = new Display();
		try {
			AppWindow window = Main.createWindow(display);
			window.open();
			MongoDatabaseController controller = (MongoDatabaseController) window.controller;
			controller.connect(new ConnectionInfo(UUID.randomUUID(), "prefs", "mongodb://127.0.0.1:" + port));
			// connect returns before the connection is open, so the display is pumped until one is
			// listed.
			waitUntil(display, () -> !controller.getConnectionManager().getOpenConnections().isEmpty());
			Connection connection = controller.getConnectionManager().getOpenConnections().get(0);
			CollectionTab dated = read(display, window.openCollection(connection, "prefs", "dated"));
			assertEquals(List.of("1", "1970-01-01 00:00:00.000"), cells(dated));

			MenuItem preferences = menuItem(window.getShell(), "Edit", "Pr&eferences...");
			runDialog(display, preferences, dlg -> {
				// The first spinner is the number of documents, set 7 above its old value so the
				// change is visible.
				all(dlg, Spinner.class).get(0).setSelection(oldNumDocs + 7);
				// Index 2 of the view combo is expected to be the JSON view, which the new tab and
				// the reopened dialog both show.
				viewCombo(dlg).select(2);
				// Both radio buttons are set by hand because a programmatic setSelection does not
				// clear the other button of the group.
				button(dlg, "The local time zone").setSelection(true);
				button(dlg, "UTC").setSelection(false);
				button(dlg, "OK").notifyListeners(SWT.Selection, new Event());
			});
			// Epoch 0 in New York time is 19:00 on the previous day (UTC-5 in winter), so the open
			// tab has switched to local dates.
			waitUntil(display, () -> cells(dated).contains("1969-12-31 19:00:00.000"));
			CollectionTab other = read(display, window.openCollection(connection, "prefs", "other"));
			assertEquals(DocsViewContainer.Views.JSON, all(other, DocsView.class).get(0).getActiveView());
			// The new tab's page-size field starts at the saved number of documents.
			assertEquals(String.valueOf(oldNumDocs + 7), limit(other).getText());

			List<String> shown = new ArrayList<>();
			runDialog(display, preferences, dlg -> {
				Spinner spinner = all(dlg, Spinner.class).get(0);
				shown.add(spinner.getSelection() + " " + viewCombo(dlg).getText());
				// Changed and then cancelled, so the saved value must stay at the old value plus
				// 7.
				spinner.setSelection(oldNumDocs + 8);
				button(dlg, "Cancel").notifyListeners(SWT.Selection, new Event());
			});
			assertEquals(List.of((oldNumDocs + 7) + " JSON View"), shown);
			assertEquals(oldNumDocs + 7, props.getInitNumDocsInDocsView());
			controller.getConnectionManager().closeAllConnections();
		} finally {
			display.dispose();
			server.shutdownNow();
			// Restores the shared settings and the JVM zone, even after a failure.
			props.setInitNumDocsInDocsView(oldNumDocs);
			props.setDefaultCollectionView(oldView);
			props.setShowDatesInLocalTimeZone(oldLocal);
			TimeZone.setDefault(oldZone);
		}
	}

	/** Waits until the tab's read has ended (its progress bar is hidden again). */
	private static CollectionTab read(Display display, CollectionTab tab) {
		// The bar is looked up once. The wait ends when it is hidden and the tab contains a Table.
		ProgressBar bar = all(tab, ProgressBar.class).get(0);
		waitUntil(display, () -> !bar.getVisible() && !all(tab, Table.class).isEmpty());
		return tab;
	}

	private static List<String> cells(CollectionTab tab) {
		// Cells are listed row by row, each row with all its columns.
		List<String> cells = new ArrayList<>();
		Table table = all(tab, Table.class).get(0);
		for (TableItem item : table.getItems()) {
			for (int i = 0; i < table.getColumnCount(); i++) {
				cells.add(item.getText(i));
			}
		}
		return cells;
	}

	private static Text limit(Composite tab) {
		for (Text text : all(tab, Text.class)) {
			// The page-size field is found by its tooltip.
			if ("Number of documents to show on a page".equals(text.getToolTipText())) {
				return text;
			}
		}
		throw new AssertionError("no limit field");
	}

	/** Selects the menu item; the dialog it opens is driven by the action, posted before it opens. */
	private static void runDialog(Display display, MenuItem item, Consumer<Shell> action) {
		// Posted before the selection because the dialog runs its own event loop when opened, so
		// the action runs inside that loop. Only shells titled Preferences receive it.
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				if ("Preferences".equals(shell.getText())) {
					action.accept(shell);
				}
			}
		});
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static void waitUntil(Display display, BooleanSupplier condition) {
		// Gives the condition 20 seconds before the test fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertFalse(System.currentTimeMillis() > end, "timed out");
			if (!display.readAndDispatch()) {
				// When no event is pending, a 50 ms timer wakes display.sleep() so conditions that
				// change off the UI thread are still checked.
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	private static MenuItem menuItem(Shell shell, String menu, String text) {
		for (MenuItem top : shell.getMenuBar().getItems()) {
			// Top-level menus are compared with ampersands removed, but item text keeps them,
			// which is why the caller passes "Pr&eferences...".
			if (top.getText().replace("&", "").equals(menu)) {
				for (MenuItem item : top.getMenu().getItems()) {
					if (item.getText().startsWith(text)) {
						return item;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static Combo viewCombo(Shell dlg) {
		for (Combo combo : all(dlg, Combo.class)) {
			// The view combo is the one whose entries include "Table View".
			if (combo.indexOf("Table View") >= 0) {
				return combo;
			}
		}
		throw new AssertionError("no view combo");
	}

	private static Button button(Shell dlg, String textStart) {
		for (Button button : all(dlg, Button.class)) {
			// Returns the first button whose text starts with the given prefix.
			if (button.getText().startsWith(textStart)) {
				return button;
			}
		}
		throw new AssertionError("no button " + textStart);
	}
}
