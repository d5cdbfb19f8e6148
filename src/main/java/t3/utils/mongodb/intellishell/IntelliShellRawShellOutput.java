package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * The shell's own output, as it printed it (raw shell mode, and the connection notices).
 */
public class IntelliShellRawShellOutput extends IntelliShellOutputPart {

    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command) {
        super(command, shellOutput);
    }

    @Override
    public String getTitle() {
        return "Shell Output";
    }
}
