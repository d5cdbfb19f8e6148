package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * One result of one command, shown in its own result tab. Every part carries the command it came
 * from, and through it the id of its execution.
 */
public abstract class IntelliShellOutputPart {

    private final IntelliShellCommand command;
    private final ShellOutput shellOutput;

    protected IntelliShellOutputPart(IntelliShellCommand command, ShellOutput shellOutput) {
        this.command = command;
        this.shellOutput = shellOutput;
    }

    public IntelliShellCommand getCommand() {
        return command;
    }

    /**
     * What the shell printed for the command, with the connection status where it was queried;
     * null for parts the driver produced.
     */
    public ShellOutput getShellOutput() {
        return shellOutput;
    }

    /**
     * True when the command may have switched the database or the connection and the part carries
     * the shell's status from after it.
     */
    public boolean getMayHaveChangedConnectionStatus() {
        return command.getMayHaveChangedConnectionStatus() && shellOutput != null && shellOutput.getShellStatus() != null;
    }

    public String getTitle() {
        return command.getShortText();
    }
}
