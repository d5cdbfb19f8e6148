package t3.utils.workbench.shellobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One call in a shell method chain such as db.coll.find({a: 1}).sort({b: -1}): the method name and
 * its argument values as driver values (documents as BasicDBObject, arrays as java.util.List,
 * strings, numbers, booleans, ObjectId, Date, Pattern, null).
 */
public class ShellMethodCall {

    private final String methodName;
    private final List<Object> argumentValues;

    public ShellMethodCall(String methodName) {
        this(methodName, Collections.emptyList());
    }

    public ShellMethodCall(String methodName, List<?> argumentValues) {
        this.methodName = methodName;
        this.argumentValues = Collections.unmodifiableList(new ArrayList<>(argumentValues));
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(methodName).append('(');
        for (int i = 0; i < argumentValues.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(argumentValues.get(i));
        }
        return sb.append(')').toString();
    }
}
