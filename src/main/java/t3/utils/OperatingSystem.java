package t3.utils;

import java.util.Locale;

/**
 * Tells the platform apart by the "os.name" system property.
 */
public class OperatingSystem {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OperatingSystem() {
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac") || OS_NAME.contains("darwin");
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isLinux() {
		return OS_NAME.contains("linux");
	}
}
