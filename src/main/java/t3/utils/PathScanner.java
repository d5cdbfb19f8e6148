package t3.utils;

import java.io.File;

/**
 * Looks up executables on the PATH environment variable.
 */
public class PathScanner {

	private PathScanner() {
	}

	/**
	 * The absolute path of the first 'mongo' ('mongo.exe' on Windows) executable on PATH, or
	 * null when there is none.
	 */
	public static String findShell() {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		String name = OperatingSystem.isWindows() ? "mongo.exe" : "mongo";
		for (String dir : path.split(File.pathSeparator)) {
			if (dir.isEmpty()) {
				continue;
			}
			File candidate = new File(dir, name);
			if (candidate.isFile() && candidate.canExecute()) {
				return candidate.getAbsolutePath();
			}
		}
		return null;
	}
}
