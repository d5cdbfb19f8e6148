package t3.utils.mongodb.intellishell;

import com.mongodb.Cursor;

/**
 * An open driver cursor, such as that of an aggregation, which the result view pages through.
 */
public class IntelliShellLiveCursor extends IntelliShellOutputPart {

    private final Cursor cursor;

    public IntelliShellLiveCursor(IntelliShellCommand command, Cursor cursor) {
        super(command, null);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
