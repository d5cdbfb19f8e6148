package t3.dataman.gui.megashell;

/**
 * Text the shell printed, with its line count and, where it was asked for, the shell's connection
 * status.
 */
public class ShellOutput {

    private final String text;
    private final int lineCount;
    private final ShellStatus shellStatus;
    private final boolean shellProcessFailedToStart;

    public ShellOutput(String text, int lineCount) {
        this(text, lineCount, null, false);
    }

    public ShellOutput(String text, int lineCount, ShellStatus shellStatus, boolean shellProcessFailedToStart) {
        this.text = text;
        this.lineCount = lineCount;
        this.shellStatus = shellStatus;
        this.shellProcessFailedToStart = shellProcessFailedToStart;
    }

    public String getText() {
        return text;
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * Null when the status was not queried.
     */
    public ShellStatus getShellStatus() {
        return shellStatus;
    }

    /**
     * True when the process ended before it got ready; the text then holds what it printed.
     */
    public boolean isShellProcessFailedToStart() {
        return shellProcessFailedToStart;
    }

    @Override
    public String toString() {
        return "ShellOutput[lines=" + lineCount + ", status=" + shellStatus + ", failedToStart=" + shellProcessFailedToStart + "]";
    }
}
