package t3.dataman.gui.megashell;

/**
 * No usable shell executable: none on PATH, no path configured, or the configured path is not an
 * executable file. The main window answers it with its "Shell Configuration" dialog.
 */
public class ShellExecutableNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShellExecutableNotFoundException(String message) {
        super(message);
    }
}
