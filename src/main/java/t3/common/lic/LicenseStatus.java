package t3.common.lic;

/**
 * The licence type in effect and a short text that describes it.
 */
public class LicenseStatus {

	public enum LicenseTypes {
		TRIAL, NON_COMMERCIAL, REGISTERED
	}

	private final LicenseTypes licenseType;
	private final String description;

	public LicenseStatus(LicenseTypes licenseType, String description) {
		this.licenseType = licenseType;
		this.description = description;
	}

	public LicenseTypes getLicenseType() {
		return licenseType;
	}

	public String getDescription() {
		return description;
	}
}
