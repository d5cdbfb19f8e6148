package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the application name and the version from the jar manifest.
 */
public class AboutDialog extends MessageDialog {

	/**
	 * An empty version means the manifest could not be read, and the dialog says so.
	 */
	public AboutDialog(Shell parent, String appName, String appVersion) {
		super(parent, "About " + appName, null, appName + "\n\n" + (appVersion == null || appVersion.isEmpty()
				? "Version unknown: the jar manifest could not be read (e.g. the program was not started from its jar)."
				: "Version " + appVersion), MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
