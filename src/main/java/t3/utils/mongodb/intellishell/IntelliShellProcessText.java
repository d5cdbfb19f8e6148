package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Text a command produced in the shell: what it printed, a value that is not a document, or an
 * error message.
 */
public class IntelliShellProcessText extends IntelliShellOutputPart {

    private final String processText;

    public IntelliShellProcessText(IntelliShellCommand command, ShellOutput shellOutput, String processText) {
        super(command, shellOutput);
        this.processText = processText;
    }

    public String getProcessText() {
        return processText;
    }
}
