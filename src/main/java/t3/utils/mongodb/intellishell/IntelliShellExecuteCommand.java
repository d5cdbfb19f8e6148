package t3.utils.mongodb.intellishell;

import java.util.UUID;
import java.util.function.Function;

/**
 * One request to run shell text: the commands, whether the shell's own output is wanted (raw
 * mode), and the callback that receives every output part. Each instance has its own id, which all
 * parts of its run carry.
 */
public class IntelliShellExecuteCommand {

    private final UUID id = UUID.randomUUID();
    private final String commandsText;
    private final boolean showRawShellOutput;
    private final Function<IntelliShellOutputPart, ?> onResult;

    public IntelliShellExecuteCommand(String commandsText, boolean showRawShellOutput, Function<IntelliShellOutputPart, ?> onResult) {
        this.commandsText = commandsText == null ? "" : commandsText;
        this.showRawShellOutput = showRawShellOutput;
        this.onResult = onResult;
    }

    public UUID getId() {
        return id;
    }

    public String getCommandsText() {
        return commandsText;
    }

    public boolean isShowRawShellOutput() {
        return showRawShellOutput;
    }

    /**
     * Hands a part to the callback, on the calling thread.
     */
    public void sendResult(IntelliShellOutputPart part) {
        if (onResult != null) {
            onResult.apply(part);
        }
    }
}
