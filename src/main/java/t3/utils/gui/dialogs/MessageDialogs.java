package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.properties.AppProperties;

/**
 * Message dialogs with custom button labels. Each returns the index of the pressed button (0 for the
 * first), or -1 when the dialog was closed without a button.
 */
public class MessageDialogs {

	private MessageDialogs() {
	}

	/**
	 * Opens a modal message dialog with two buttons.
	 *
	 * @param kind a {@link MessageDialog} kind, e.g. {@link MessageDialog#QUESTION}
	 * @param firstIsDefault true to make the first button the default one (pressed by Enter),
	 *            false to make it the second
	 */
	public static int openDialog(Shell parent, String title, String message, int kind, String button0, String button1,
			boolean firstIsDefault) {
		MessageDialog dialog = new MessageDialog(parent, title, null, message, validKind(kind), firstIsDefault ? 0 : 1,
				button0, button1);
		return dialog.open();
	}

	/**
	 * Shows a message with one button and a "don't show again" check box. Once the box was ticked
	 * and the button pressed, later calls with the same setting key return 0 without showing
	 * anything.
	 */
	public static int openDontAskAgainDialog(Shell parent, String title, String message, int kind, String settingKey,
			String button0, boolean firstIsDefault) {
		return openDontAskAgain(parent, title, message, kind, settingKey, 0, -1, button0);
	}

	/**
	 * Asks a question with two buttons and a "don't ask again" check box. When the box is ticked,
	 * the pressed button's index is stored under the setting key and later calls return it without
	 * asking. The button at cancelIndex is never stored.
	 *
	 * @param firstIsDefault true to make the first button the default one, false for the cancel
	 *            button
	 */
	public static int openDontAskAgainDialog(Shell parent, String title, String message, int kind, String settingKey,
			String button0, String button1, boolean firstIsDefault, int cancelIndex) {
		return openDontAskAgain(parent, title, message, kind, settingKey, firstIsDefault ? 0 : cancelIndex, cancelIndex,
				button0, button1);
	}

	/**
	 * As the two-button form, with three buttons.
	 */
	public static int openDontAskAgainDialog(Shell parent, String title, String message, int kind, String settingKey,
			String button0, String button1, String button2, boolean firstIsDefault, int cancelIndex) {
		return openDontAskAgain(parent, title, message, kind, settingKey, firstIsDefault ? 0 : cancelIndex, cancelIndex,
				button0, button1, button2);
	}

	private static int openDontAskAgain(Shell parent, String title, String message, int kind, String settingKey,
			int defaultIndex, int cancelIndex, String... buttons) {
		AppProperties properties = AppProperties.INSTANCE;
		if (properties.getDontAskAgainSettings().contains(settingKey)) {
			int stored = properties.getDontAskAgainSettings().get(settingKey);
			return stored;
		}
		String toggleText = kind == MessageDialog.INFORMATION || buttons.length == 1
				? "Don't show this message again" : "Don't ask me again";
		DontAskAgainDialog dialog = new DontAskAgainDialog(parent, title, message, validKind(kind), defaultIndex,
				toggleText, buttons);
		int result = dialog.open();
		// Closing the dialog and the cancel button are never remembered.
		if (dialog.dontAskAgain && result >= 0 && result != cancelIndex) {
			properties.getDontAskAgainSettings().set(settingKey, result);
		}
		return result;
	}

	private static int validKind(int kind) {
		return kind >= MessageDialog.NONE && kind <= MessageDialog.QUESTION_WITH_CANCEL ? kind : MessageDialog.NONE;
	}

	/** A message dialog with a check box under the message. */
	private static class DontAskAgainDialog extends MessageDialog {
		private final String toggleText;
		boolean dontAskAgain;

		DontAskAgainDialog(Shell parent, String title, String message, int kind, int defaultIndex, String toggleText,
				String... buttons) {
			super(parent, title, null, message, kind, defaultIndex, buttons);
			this.toggleText = toggleText;
		}

		@Override
		protected Control createCustomArea(Composite parent) {
			Button toggle = new Button(parent, SWT.CHECK);
			toggle.setText(toggleText);
			toggle.addListener(SWT.Selection, e -> dontAskAgain = toggle.getSelection());
			return toggle;
		}
	}
}
