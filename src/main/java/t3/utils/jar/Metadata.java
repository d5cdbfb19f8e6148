package t3.utils.jar;

/**
 * What the program's jar manifest says about the build.
 */
public class Metadata {

	private final String version;

	public Metadata(String version) {
		this.version = version;
	}

	/**
	 * The manifest's Implementation-Version.
	 */
	public String getLongVersionNumber() {
		return version;
	}
}
