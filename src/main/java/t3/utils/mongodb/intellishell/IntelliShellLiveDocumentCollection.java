package t3.utils.mongodb.intellishell;

/**
 * A find chain on a collection, to be run and paged through the driver by the result view.
 */
public class IntelliShellLiveDocumentCollection extends IntelliShellOutputPart {

    private final CollectionMethodCall collectionMethodCall;

    public IntelliShellLiveDocumentCollection(IntelliShellCommand command, CollectionMethodCall collectionMethodCall) {
        super(command, null);
        this.collectionMethodCall = collectionMethodCall;
    }

    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }
}
