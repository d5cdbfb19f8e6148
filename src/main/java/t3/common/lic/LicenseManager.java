package t3.common.lic;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the licence status. This build holds no licence key and reads none, so the status is
 * always TRIAL; nothing makes it REGISTERED.
 */
public class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private final LicenseStatus status = new LicenseStatus(LicenseStatus.LicenseTypes.TRIAL,
			"Trial license. No license key is installed.");

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public LicenseStatus getLicenseStatus() {
		return status;
	}

	/**
	 * Shows the licence type and its description, parented to the given shell.
	 */
	public void openManagerDialog(Shell parent) {
		MessageDialog.openInformation(parent, "License Manager",
				"License type: " + status.getLicenseType() + "\n\n" + status.getDescription());
	}
}
