package t3.utils.mongodb.intellishell;

import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Document;

/**
 * Documents a command returned in the shell: one document, an array of documents, or the first
 * documents of a cursor.
 */
public class IntelliShellStaticDocumentCollection extends IntelliShellOutputPart {

    private final List<Document> documents;

    public IntelliShellStaticDocumentCollection(IntelliShellCommand command, ShellOutput shellOutput, List<Document> documents) {
        super(command, shellOutput);
        this.documents = documents;
    }

    public List<Document> getDocuments() {
        return documents;
    }
}
