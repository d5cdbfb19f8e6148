package t3.utils.mongodb.intellishell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Point;

import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * The top-level source elements that share lines: a command spanning several lines, or several
 * commands on one line. A span covers its lines from the start of the first to the end of the
 * last.
 */
public class CommandSpan {

    private final List<ECMAScriptParser.SourceElementContext> sourceElementContexts;
    private final int startOffset;
    private final int endOffset;
    private final int lineBelowStartOffset;
    private final int lineBelowEndOffset;

    /**
     * @param startOffset offset of the first line's first character
     * @param endOffset offset just past the last line's last character (its line end, or the text's
     *        end)
     * @param lineBelowStartOffset offset of the line below when that line is blank, else -1
     * @param lineBelowEndOffset offset just past that blank line's last character, else -1
     */
    public CommandSpan(List<ECMAScriptParser.SourceElementContext> sourceElementContexts, int startOffset, int endOffset,
            int lineBelowStartOffset, int lineBelowEndOffset) {
        this.sourceElementContexts = Collections.unmodifiableList(new ArrayList<>(sourceElementContexts));
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.lineBelowStartOffset = lineBelowStartOffset;
        this.lineBelowEndOffset = lineBelowEndOffset;
    }

    public List<ECMAScriptParser.SourceElementContext> getSourceElementContexts() {
        return sourceElementContexts;
    }

    /**
     * The selection runs from x to y. A caret (x == y) touches the span anywhere on its lines,
     * including the end of its last line. A selection touches it when it covers at least one of
     * its characters; one that ends at the start of the span's first line does not.
     */
    public boolean isTouchedBySelection(Point selection) {
        int from = Math.min(selection.x, selection.y);
        int to = Math.max(selection.x, selection.y);
        if (from == to) {
            return from >= startOffset && from <= endOffset;
        }
        return from < endOffset && to > startOffset;
    }

    /**
     * True for a caret (no selection) on the blank line right below the span, as after typing a
     * command and pressing Enter.
     */
    public boolean isCaretImmediatelyBelowCommand(Point selection) {
        if (selection.x != selection.y || lineBelowStartOffset < 0) {
            return false;
        }
        return selection.x >= lineBelowStartOffset && selection.x <= lineBelowEndOffset;
    }

    @Override
    public String toString() {
        return "CommandSpan[" + startOffset + ".." + endOffset + ", " + sourceElementContexts.size() + " element(s)]";
    }
}
