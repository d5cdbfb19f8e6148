/*
 * computeCompletionProposals cuts the current line's text from its start up to the caret and
 * passes it to computeProposals, which works on plain strings and returns Proposal values, so the
 * matching can run without an editor. Each Proposal is then turned into a JFace CompletionProposal
 * that replaces the typed prefix. Collection names are fetched from the MegaShell on every
 * request. Context information is not offered: those interface methods return null.
 */
package t3.utils.mongodb.megashell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.JavaScript;

/**
 * Content assist for the IntelliShell editor: after "db." the collection names of the shell's
 * database and the database methods, after "db.<collection>." the collection methods. Proposals
 * are filtered by the part of the name already typed. Typing '.' opens the list.
 */
public class MegaShellContentAssistProcessor implements IContentAssistProcessor {

    /**
     * Besides being proposed after "db.", this list decides two cases: a collection whose name
     * equals one of these is proposed as a getCollection call, and after "db.<one of these>."
     * nothing is proposed.
     */
    static final List<String> DATABASE_METHODS = Arrays.asList("adminCommand", "aggregate", "createCollection", "createView",
            "currentOp", "dropDatabase", "getCollection", "getCollectionInfos", "getCollectionNames", "getMongo", "getName",
            "getProfilingStatus", "getSiblingDB", "hello", "killOp", "listCommands", "runCommand", "serverStatus", "setProfilingLevel",
            "stats", "version");

    /**
     * Offered when the dotted name has three or more segments and the second is not a database
     * method, e.g. "db.people.fi" with prefix "fi".
     */
    static final List<String> COLLECTION_METHODS = Arrays.asList("aggregate", "bulkWrite", "countDocuments", "createIndex",
            "createIndexes", "deleteMany", "deleteOne", "distinct", "drop", "dropIndex", "dropIndexes", "estimatedDocumentCount",
            "explain", "find", "findOne", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "getIndexes", "insertMany",
            "insertOne", "isCapped", "renameCollection", "replaceOne", "stats", "updateMany", "updateOne", "watch");

    /**
     * May be null; then only database methods are proposed after "db.".
     */
    private final MegaShell megaShell;

    public MegaShellContentAssistProcessor(MegaShell megaShell) {
        this.megaShell = megaShell;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        IDocument document = viewer.getDocument();
        String before;
        try {
            // Only the caret's line is examined, so a dotted name broken across lines gets no
            // proposals.
            int lineStart = document.getLineOffset(document.getLineOfOffset(offset));
            before = document.get(lineStart, offset - lineStart);
        } catch (BadLocationException e) {
            return new ICompletionProposal[0];
        }
        List<ICompletionProposal> proposals = new ArrayList<>();
        for (Proposal proposal : computeProposals(before)) {
            // The replaced range ends at the caret and spans the typed prefix, and the cursor
            // position is counted from the start of the replacement: for "db.peo" with the caret
            // at 20, the chars 17..20 become "people" and the caret lands at 17 + 6.
            proposals.add(new CompletionProposal(proposal.replacement, offset - proposal.prefixLength, proposal.prefixLength,
                    proposal.cursorPosition, null, proposal.display, null, null));
        }
        return proposals.toArray(new ICompletionProposal[0]);
    }

    /**
     * The proposals for the text of the line up to the caret.
     */
    List<Proposal> computeProposals(String lineBeforeCaret) {
        // The dotted name that ends at the caret, such as "db.peo" or "db.people.fi".
        int start = lineBeforeCaret.length();
        // Walks back over identifier chars and dots: in "x = db.people.fi" it stops at the space,
        // leaving "db.people.fi".
        while (start > 0) {
            char c = lineBeforeCaret.charAt(start - 1);
            if (Character.isJavaIdentifierPart(c) || c == '.') {
                start--;
            } else {
                break;
            }
        }
        // The -1 limit keeps the trailing empty segment, so "db." splits into ["db", ""] and the
        // empty prefix matches every name; without it "db." would give one segment and no
        // proposals.
        String[] parts = lineBeforeCaret.substring(start).split("\\.", -1);
        List<Proposal> proposals = new ArrayList<>();
        if (parts.length < 2 || !"db".equals(parts[0])) {
            return proposals;
        }
        String prefix = parts[parts.length - 1];
        if (parts.length == 2) {
            List<String> collections = megaShell == null ? new ArrayList<>() : megaShell.getCollectionNames();
            for (String collection : collections) {
                if (collection.startsWith(prefix)) {
                    // Names that are not valid JavaScript variables, or that clash with a database
                    // method, are written as getCollection('...'): backslashes are doubled before
                    // quotes are escaped so the added escapes are not doubled again, e.g. a'b
                    // gives getCollection('a\'b'). The label stays the raw name and the caret goes
                    // after the closing parenthesis.
                    if (JavaScript.isValidJavaScriptVariableName(collection) && !DATABASE_METHODS.contains(collection)) {
                        proposals.add(new Proposal(collection, collection, collection.length(), prefix.length()));
                    } else {
                        String call = "getCollection('" + collection.replace("\\", "\\\\").replace("'", "\\'") + "')";
                        proposals.add(new Proposal(call, collection, call.length(), prefix.length()));
                    }
                }
            }
            addMethods(proposals, DATABASE_METHODS, prefix);
        } else if (!DATABASE_METHODS.contains(parts[1])) {
            addMethods(proposals, COLLECTION_METHODS, prefix);
        }
        return proposals;
    }

    /**
     * Keeps the list's order; matching is case-sensitive, so "Fi" matches nothing.
     */
    private static void addMethods(List<Proposal> proposals, List<String> methods, String prefix) {
        for (String method : methods) {
            if (method.startsWith(prefix)) {
                // The caret goes between the parentheses.
                proposals.add(new Proposal(method + "()", method + "()", method.length() + 1, prefix.length()));
            }
        }
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Typing '.' opens the list at once, which is when "db." or "db.<collection>." has just
        // been completed.
        return new char[] { '.' };
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    /** A proposal: the text that replaces the typed prefix, its label and the caret position in it. */
    static final class Proposal {
        /**
         * Inserted in place of the typed prefix.
         */
        final String replacement;
        final String display;
        /**
         * Offset of the caret from the start of the replacement.
         */
        final int cursorPosition;
        /**
         * Number of chars before the caret that the replacement overwrites.
         */
        final int prefixLength;

        Proposal(String replacement, String display, int cursorPosition, int prefixLength) {
            this.replacement = replacement;
            this.display = display;
            this.cursorPosition = cursorPosition;
            this.prefixLength = prefixLength;
        }

        /**
         * Gives the label, so a printed list of proposals reads as the names shown to the user.
         */
        @Override
        public String toString() {
            return display;
        }
    }
}
