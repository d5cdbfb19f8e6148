/*
 * Builds the properties dialog on its dates category twice: once pressing OK untouched, and once
 * after flipping the date radio buttons. It checks that isDateChanged reports only the second. The
 * flip changes the global AppProperties date setting, so the test saves that setting first and
 * restores it in finally.
 */
package t3.utils.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.properties.AppProperties;

class PropertiesDialogTest {

	@Test
	void onlyAChangedDateSettingIsReported() {
		boolean oldLocal = AppProperties.INSTANCE.isShowDatesInLocalTimeZone();
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			// OK with nothing changed must not report a date change.
			assertFalse(pressOk(shell, false));
			assertTrue(pressOk(shell, true));
			// After the flip, the stored setting is the opposite of what it was.
			assertEquals(!oldLocal, AppProperties.INSTANCE.isShowDatesInLocalTimeZone());
		} finally {
			display.dispose();
			AppProperties.INSTANCE.setShowDatesInLocalTimeZone(oldLocal);
		}
	}

	private static boolean pressOk(Shell shell, boolean flipDates) {
		PropertiesDialog dlg = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM,
				PropertiesDialog.PropertiesMode.NonCommercialLicenseUser, PropertiesDialog.Category.DATES);
		// create() builds the widgets without opening the dialog, so the radios can be found and
		// OK pressed with no event loop.
		dlg.create();
		if (flipDates) {
			flipDateRadios(dlg.getShell());
		}
		dlg.okPressed();
		return dlg.isDateChanged();
	}

	private static void flipDateRadios(Control control) {
		if (control instanceof Button) {
			Button button = (Button) control;
			// Matches the two date radios by label; flipping both swaps which one is selected.
			if (button.getText().equals("UTC") || button.getText().startsWith("The local time zone")) {
				button.setSelection(!button.getSelection());
			}
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				flipDateRadios(child);
			}
		}
	}
}
