package t3.utils.mongodb.intellishell;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Field;

/**
 * An array a command returned in the shell that is not an array of documents, such as the list of
 * collection names. The field is of type ARRAY and holds one field per element.
 */
public class IntelliShellStaticArrayField extends IntelliShellOutputPart {

    private final Field arrayField;

    public IntelliShellStaticArrayField(IntelliShellCommand command, ShellOutput shellOutput, Field arrayField) {
        super(command, shellOutput);
        this.arrayField = arrayField;
    }

    public Field getArrayField() {
        return arrayField;
    }
}
