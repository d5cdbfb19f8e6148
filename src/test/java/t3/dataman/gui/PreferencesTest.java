package t3.dataman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.Test;

import t3.utils.docsview.DocsViewContainer;
import t3.utils.properties.AppProperties;

class PreferencesTest {

	/**
	 * Edit › Preferences: OK saves the collection-view settings and the time zone, which the value
	 * converters use at once; reopening shows the saved values; Cancel keeps them.
	 */
	@Test
	void okSavesAndReopenShowsTheValuesAndCancelKeepsThem() {
		AppProperties props = AppProperties.INSTANCE;
		int oldNumDocs = props.getInitNumDocsInDocsView();
		DocsViewContainer.Views oldView = props.getDefaultCollectionView();
		boolean oldLocal = props.isShowDatesInLocalTimeZone();
		TimeZone oldZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		props.setShowDatesInLocalTimeZone(false);
		Display display = new Display();
		try {
			AppWindow window = Main.createWindow(display);
			window.open();
			MenuItem preferences = menuItem(window.getShell(), "Edit", "Pr&eferences...");
			Date date = new Date(0);
			assertEquals("1970-01-01 00:00:00.000", window.controller.createDBValueConverter().convertValueToString(date));

			runDialog(display, preferences, dlg -> {
				find(dlg, Spinner.class).get(0).setSelection(oldNumDocs + 7);
				viewCombo(dlg).select(2);
				button(dlg, "The local time zone").setSelection(true);
				button(dlg, "UTC").setSelection(false);
				button(dlg, "OK").notifyListeners(SWT.Selection, new Event());
			});
			assertEquals(oldNumDocs + 7, props.getInitNumDocsInDocsView());
			assertEquals(DocsViewContainer.Views.JSON, props.getDefaultCollectionView());
			assertEquals("1969-12-31 19:00:00.000", window.controller.createDBValueConverter().convertValueToString(date));

			List<String> shown = new ArrayList<>();
			runDialog(display, preferences, dlg -> {
				Spinner spinner = find(dlg, Spinner.class).get(0);
				shown.add(spinner.getSelection() + " " + viewCombo(dlg).getText());
				spinner.setSelection(oldNumDocs + 8);
				button(dlg, "Cancel").notifyListeners(SWT.Selection, new Event());
			});
			assertEquals(List.of((oldNumDocs + 7) + " JSON View"), shown);
			assertEquals(oldNumDocs + 7, props.getInitNumDocsInDocsView());
		} finally {
			display.dispose();
			props.setInitNumDocsInDocsView(oldNumDocs);
			props.setDefaultCollectionView(oldView);
			props.setShowDatesInLocalTimeZone(oldLocal);
			TimeZone.setDefault(oldZone);
		}
	}

	/** Selects the menu item; the dialog it opens is driven by the action, posted before it opens. */
	private static void runDialog(Display display, MenuItem item, Consumer<Shell> action) {
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				if ("Preferences".equals(shell.getText())) {
					action.accept(shell);
				}
			}
		});
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static MenuItem menuItem(Shell shell, String menu, String text) {
		for (MenuItem top : shell.getMenuBar().getItems()) {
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
		for (Combo combo : find(dlg, Combo.class)) {
			if (combo.indexOf("Table View") >= 0) {
				return combo;
			}
		}
		throw new AssertionError("no view combo");
	}

	private static Button button(Shell dlg, String textStart) {
		for (Button button : find(dlg, Button.class)) {
			if (button.getText().startsWith(textStart)) {
				return button;
			}
		}
		throw new AssertionError("no button " + textStart);
	}

	private static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
