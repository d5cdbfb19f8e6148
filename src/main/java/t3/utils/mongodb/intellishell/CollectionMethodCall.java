package t3.utils.mongodb.intellishell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * A method chain on a collection, such as db.people.find({age: {$gt: 30}}).sort({name: 1}): the
 * collection name and the calls, each with its argument values.
 */
public class CollectionMethodCall {

    private final String collectionName;
    private final List<ShellMethodCall> methodCallChain;

    public CollectionMethodCall(String collectionName, List<ShellMethodCall> methodCallChain) {
        this.collectionName = collectionName;
        this.methodCallChain = Collections.unmodifiableList(new ArrayList<>(methodCallChain));
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<ShellMethodCall> getMethodCallChain() {
        return methodCallChain;
    }

    /**
     * The name of the first call, such as "find" or "aggregate".
     */
    public String getFirstMethodName() {
        return methodCallChain.isEmpty() ? null : methodCallChain.get(0).getMethodName();
    }

    @Override
    public String toString() {
        return collectionName + "." + methodCallChain;
    }
}
