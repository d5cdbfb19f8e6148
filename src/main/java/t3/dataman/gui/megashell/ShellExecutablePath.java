package t3.dataman.gui.megashell;

import java.io.File;

import com.google.common.base.Strings;

import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.properties.AppProperties;

/**
 * The shell executable the IntelliShell runs, as the settings say: the one found on PATH, or the
 * configured file.
 */
public final class ShellExecutablePath {

    private ShellExecutablePath() {
    }

    /**
     * On PATH, the 'mongo' shell is looked for first and the MongoDB Shell 'mongosh' second.
     *
     * @throws ShellExecutableNotFoundException when none is on PATH, or the configured path is blank or
     *         not an executable file
     */
    public static String get() throws ShellExecutableNotFoundException {
        if (AppProperties.INSTANCE.isUseMegaShellExecutableOnPath()) {
            String onPath = PathScanner.findShell();
            if (Strings.isNullOrEmpty(onPath)) {
                onPath = findOnPath(OperatingSystem.isWindows() ? "mongosh.exe" : "mongosh");
            }
            if (Strings.isNullOrEmpty(onPath)) {
                throw new ShellExecutableNotFoundException("No shell executable found on PATH.");
            }
            return onPath;
        }
        String configured = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
        if (configured.isEmpty()) {
            throw new ShellExecutableNotFoundException("The shell executable path is not set.");
        }
        File file = new File(configured);
        if (!file.isFile() || !file.canExecute()) {
            throw new ShellExecutableNotFoundException("'" + configured + "' is not an executable file.");
        }
        return file.getAbsolutePath();
    }

    private static String findOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isEmpty()) {
                File candidate = new File(dir, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
