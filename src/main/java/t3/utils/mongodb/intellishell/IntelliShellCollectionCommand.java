package t3.utils.mongodb.intellishell;

import t3.utils.connman.Connection;

/**
 * A command that is a method chain on a collection with constant arguments, so it can also run
 * through the driver on the connection, as long as the shell's db still belongs to it.
 */
public class IntelliShellCollectionCommand extends IntelliShellCommand {

    private final CollectionMethodCall collectionMethodCall;
    private final Connection connection;
    private final boolean connectionPotentiallyInvalid;

    /**
     * @param connection the connection the driver would use; null when the text is only parsed
     * @param connectionPotentiallyInvalid an earlier command may have pointed the shell's db at
     *        another server, so the driver must not stand in for the shell
     */
    public IntelliShellCollectionCommand(String commandText, IntelliShellExecuteCommand originatingExecuteCommand, int commandIndex,
            int totalNumberOfCommands, boolean lastCommand, CollectionMethodCall collectionMethodCall, Connection connection,
            boolean connectionPotentiallyInvalid) {
        super(commandText, originatingExecuteCommand, commandIndex, totalNumberOfCommands, lastCommand, true, false);
        this.collectionMethodCall = collectionMethodCall;
        this.connection = connection;
        this.connectionPotentiallyInvalid = connectionPotentiallyInvalid;
    }

    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * True when the driver can run the command in place of the shell.
     */
    public boolean isRunnableThroughDriver() {
        return connection != null && !connectionPotentiallyInvalid;
    }
}
