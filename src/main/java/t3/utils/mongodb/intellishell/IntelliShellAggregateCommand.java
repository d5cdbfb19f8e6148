/*
 * Adds no state or behaviour of its own and passes every argument on unchanged, so callers can
 * tell aggregate chains from other collection commands by type alone.
 */
package t3.utils.mongodb.intellishell;

import t3.utils.connman.Connection;

/**
 * A collection method chain whose first call is aggregate.
 */
public class IntelliShellAggregateCommand extends IntelliShellCollectionCommand {

    /**
     * The splitter builds one only for a recognised collection chain whose first call is named
     * aggregate; other chains become plain collection commands.
     */
    public IntelliShellAggregateCommand(String commandText, IntelliShellExecuteCommand originatingExecuteCommand, int commandIndex,
            int totalNumberOfCommands, boolean lastCommand, CollectionMethodCall collectionMethodCall, Connection connection,
            boolean connectionPotentiallyInvalid) {
        super(commandText, originatingExecuteCommand, commandIndex, totalNumberOfCommands, lastCommand, collectionMethodCall, connection,
                connectionPotentiallyInvalid);
    }
}
