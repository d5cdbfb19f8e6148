package t3.utils.mongodb.intellishell;

/**
 * One command of an execution, as the splitter cut it from the text: its source text, its place
 * among the execution's commands, and what running it may do to the shell's connection.
 */
public class IntelliShellCommand {

    private final String commandText;
    private final IntelliShellExecuteCommand originatingExecuteCommand;
    private final int commandIndex;
    private final int totalNumberOfCommands;
    private final boolean lastCommand;
    private final boolean expressionStatement;
    private final boolean mayHaveChangedConnectionStatus;

    /**
     * A command that stands alone: the first of its execution, not an expression, not changing the
     * connection.
     */
    public IntelliShellCommand(String commandText, IntelliShellExecuteCommand originatingExecuteCommand, int totalNumberOfCommands, boolean lastCommand) {
        this(commandText, originatingExecuteCommand, 0, totalNumberOfCommands, lastCommand, false, false);
    }

    /**
     * @param commandIndex 0-based place of the command in its execution
     * @param expressionStatement the command is a single expression, so its value can be taken
     * @param mayHaveChangedConnectionStatus running it may switch the database or the connection
     */
    public IntelliShellCommand(String commandText, IntelliShellExecuteCommand originatingExecuteCommand, int commandIndex, int totalNumberOfCommands,
            boolean lastCommand, boolean expressionStatement, boolean mayHaveChangedConnectionStatus) {
        this.commandText = commandText;
        this.originatingExecuteCommand = originatingExecuteCommand;
        this.commandIndex = commandIndex;
        this.totalNumberOfCommands = totalNumberOfCommands;
        this.lastCommand = lastCommand;
        this.expressionStatement = expressionStatement;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
    }

    public String getCommandText() {
        return commandText;
    }

    public IntelliShellExecuteCommand getOriginatingExecuteCommand() {
        return originatingExecuteCommand;
    }

    public int getTotalNumberOfCommands() {
        return totalNumberOfCommands;
    }

    /**
     * The last command of its execution; its part ends the execution.
     */
    public boolean isLastCommand() {
        return lastCommand;
    }

    public boolean isExpressionStatement() {
        return expressionStatement;
    }

    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }

    /**
     * The first line of the command, cut to 40 characters: the title of its result tab.
     */
    public String getShortText() {
        String text = commandText == null ? "" : commandText.trim();
        int newLine = text.indexOf('\n');
        boolean cut = false;
        if (newLine >= 0) {
            text = text.substring(0, newLine).trim();
            cut = true;
        }
        if (text.length() > 40) {
            text = text.substring(0, 40);
            cut = true;
        }
        return cut ? text + "..." : text;
    }

    @Override
    public String toString() {
        return (commandIndex + 1) + "/" + totalNumberOfCommands + ": " + commandText;
    }
}
