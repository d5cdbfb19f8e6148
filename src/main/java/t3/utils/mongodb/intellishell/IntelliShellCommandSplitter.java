package t3.utils.mongodb.intellishell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

import t3.utils.connman.Connection;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Cuts shell text into commands, one per top-level source element, and recognises the method
 * chains on a collection whose arguments are constants, such as db.people.find({age: {$gt: 30}}),
 * db['my coll'].aggregate([...]) or db.getCollection('people').find().
 */
public class IntelliShellCommandSplitter {

    private final Connection connection;
    private final ConnectionPotentialInvalidationDetector detector;

    /**
     * @param connection the connection that collection commands may run on through the driver;
     *        null when the text is only parsed
     * @param detector the session's detector, which sees every command in order; may be null
     */
    public IntelliShellCommandSplitter(Connection connection, ConnectionPotentialInvalidationDetector detector) {
        this.connection = connection;
        this.detector = detector;
    }

    /**
     * Splits the execution's text. In raw shell mode every command is a plain command, as the
     * shell is to print its own output.
     *
     * @throws IllegalArgumentException when the text has a syntax error; the message gives the
     *         first error's line (1-based) and position (0-based)
     */
    public List<IntelliShellCommand> split(IntelliShellExecuteCommand executeCommand, boolean rawShellMode) {
        String text = executeCommand.getCommandsText();
        ECMAScriptParser parser = new Builder.Parser(text).build();
        List<String> errors = new ArrayList<>();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg,
                    RecognitionException e) {
                String near = offendingSymbol instanceof Token ? ((Token) offendingSymbol).getText() : null;
                errors.add("Syntax error at line " + line + ", position " + charPositionInLine
                        + (near == null || near.isEmpty() ? "." : ", at '" + near + "'."));
            }
        });
        List<ECMAScriptParser.SourceElementContext> elements = getTopLevelSourceElements(parser.program());
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(errors.get(0));
        }

        List<IntelliShellCommand> commands = new ArrayList<>();
        int total = elements.size();
        for (int i = 0; i < total; i++) {
            ECMAScriptParser.SourceElementContext element = elements.get(i);
            String commandText = text.substring(element.getStart().getStartIndex(), getStopOffset(element, parser.getTokenStream()) + 1);
            boolean last = i == total - 1;
            boolean mayChange = detector != null && detector.inspect(commandText);
            boolean potentiallyInvalid = detector != null && detector.isConnectionPotentiallyInvalid();
            ECMAScriptParser.SingleExpressionContext expression = getSingleExpression(element);
            CollectionMethodCall methodCall = rawShellMode || mayChange || expression == null ? null : toCollectionMethodCall(expression);
            if (methodCall != null && "aggregate".equals(methodCall.getFirstMethodName())) {
                commands.add(new IntelliShellAggregateCommand(commandText, executeCommand, i, total, last, methodCall, connection, potentiallyInvalid));
            } else if (methodCall != null) {
                commands.add(new IntelliShellCollectionCommand(commandText, executeCommand, i, total, last, methodCall, connection, potentiallyInvalid));
            } else {
                // "it" continues the last cursor in the shell, so it is not taken as a value.
                boolean isExpression = expression != null && !"it".equals(expression.getText());
                commands.add(new IntelliShellCommand(commandText, executeCommand, i, total, last, isExpression, mayChange));
            }
        }
        return commands;
    }

    /**
     * The spans of the text's commands, in text order. Source elements that share a line belong to
     * the same span.
     */
    public static List<CommandSpan> getCommandSpans(String text) {
        String source = text == null ? "" : text;
        ECMAScriptParser parser = new Builder.Parser(source).build();
        List<ECMAScriptParser.SourceElementContext> elements = getTopLevelSourceElements(parser.program());
        if (elements.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> lineStarts = new ArrayList<>();
        lineStarts.add(0);
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }

        List<CommandSpan> spans = new ArrayList<>();
        List<ECMAScriptParser.SourceElementContext> current = new ArrayList<>();
        int currentFirstLine = -1;
        int currentLastLine = -1;
        for (ECMAScriptParser.SourceElementContext element : elements) {
            int startOffset = element.getStart() == null ? 0 : element.getStart().getStartIndex();
            int stopOffset = Math.max(startOffset, getStopOffset(element, parser.getTokenStream()));
            int firstLine = lineOf(lineStarts, startOffset);
            int lastLine = lineOf(lineStarts, stopOffset);
            if (!current.isEmpty() && firstLine <= currentLastLine) {
                current.add(element);
                currentLastLine = Math.max(currentLastLine, lastLine);
            } else {
                if (!current.isEmpty()) {
                    spans.add(createSpan(current, currentFirstLine, currentLastLine, lineStarts, source));
                }
                current = new ArrayList<>();
                current.add(element);
                currentFirstLine = firstLine;
                currentLastLine = lastLine;
            }
        }
        spans.add(createSpan(current, currentFirstLine, currentLastLine, lineStarts, source));
        return spans;
    }

    private static CommandSpan createSpan(List<ECMAScriptParser.SourceElementContext> elements, int firstLine, int lastLine,
            List<Integer> lineStarts, String text) {
        int start = lineStarts.get(firstLine);
        int end = lineEnd(lineStarts, lastLine, text);
        int belowStart = -1;
        int belowEnd = -1;
        if (lastLine + 1 < lineStarts.size()) {
            int candidateStart = lineStarts.get(lastLine + 1);
            int candidateEnd = lineEnd(lineStarts, lastLine + 1, text);
            if (text.substring(candidateStart, candidateEnd).trim().isEmpty()) {
                belowStart = candidateStart;
                belowEnd = candidateEnd;
            }
        }
        return new CommandSpan(elements, start, end, belowStart, belowEnd);
    }

    /** Offset just past the line's last character: its '\n', or the end of the text. */
    private static int lineEnd(List<Integer> lineStarts, int line, String text) {
        return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
    }

    private static int lineOf(List<Integer> lineStarts, int offset) {
        int line = Collections.binarySearch(lineStarts, offset);
        return line >= 0 ? line : -line - 2;
    }

    /**
     * The source elements directly under the program, in text order.
     */
    static List<ECMAScriptParser.SourceElementContext> getTopLevelSourceElements(ECMAScriptParser.ProgramContext program) {
        List<ECMAScriptParser.SourceElementContext> elements = new ArrayList<>();
        if (program.children != null) {
            for (ParseTree child : program.children) {
                if (child instanceof ECMAScriptParser.SourceElementContext && ((ECMAScriptParser.SourceElementContext) child).getStart() != null) {
                    elements.add((ECMAScriptParser.SourceElementContext) child);
                }
            }
        }
        return elements;
    }

    /**
     * The offset of the element's last character. A statement that ends the text without a
     * semicolon stops at the end-of-file token; its last real token is used instead.
     */
    private static int getStopOffset(ECMAScriptParser.SourceElementContext element, TokenStream tokens) {
        Token stop = element.getStop();
        if (stop == null) {
            return element.getStart().getStartIndex();
        }
        int index = stop.getTokenIndex();
        while (stop.getType() == Token.EOF || stop.getChannel() != Token.DEFAULT_CHANNEL) {
            index--;
            if (index < element.getStart().getTokenIndex()) {
                return element.getStart().getStopIndex();
            }
            stop = tokens.get(index);
        }
        return stop.getStopIndex();
    }

    /**
     * The expression of a statement that is a single expression, else null.
     */
    private static ECMAScriptParser.SingleExpressionContext getSingleExpression(ECMAScriptParser.SourceElementContext element) {
        if (element.statement() == null || element.statement().expressionStatement() == null) {
            return null;
        }
        List<ECMAScriptParser.SingleExpressionContext> expressions = element.statement().expressionStatement().expressionSequence().singleExpression();
        return expressions.size() == 1 ? expressions.get(0) : null;
    }

    /**
     * db.coll.m1(args).m2(args)..., with db['coll'] or db.getCollection('coll') for names that are
     * not identifiers, and dotted names such as db.system.profile. Null when the expression is not
     * such a chain or an argument is not a constant.
     */
    static CollectionMethodCall toCollectionMethodCall(ECMAScriptParser.SingleExpressionContext expression) {
        // Flatten the chain, outermost last: names (String) and calls (ArgumentsContext).
        List<Object> segments = new ArrayList<>();
        ECMAScriptParser.SingleExpressionContext current = expression;
        while (true) {
            if (current instanceof ECMAScriptParser.ArgumentsExpressionContext && ((ECMAScriptParser.ArgumentsExpressionContext) current).QuestionDot() == null) {
                segments.add(0, ((ECMAScriptParser.ArgumentsExpressionContext) current).arguments());
                current = ((ECMAScriptParser.ArgumentsExpressionContext) current).singleExpression();
            } else if (current instanceof ECMAScriptParser.MemberDotExpressionContext) {
                segments.add(0, ((ECMAScriptParser.MemberDotExpressionContext) current).identifierName().getText());
                current = ((ECMAScriptParser.MemberDotExpressionContext) current).singleExpression();
            } else if (current instanceof ECMAScriptParser.MemberIndexExpressionContext) {
                ECMAScriptParser.MemberIndexExpressionContext index = (ECMAScriptParser.MemberIndexExpressionContext) current;
                List<ECMAScriptParser.SingleExpressionContext> keys = index.expressionSequence().singleExpression();
                if (keys.size() != 1 || !isStringLiteral(keys.get(0))) {
                    return null;
                }
                segments.add(0, ShellValues.unquote(keys.get(0).getText()));
                current = index.singleExpression();
            } else if (current instanceof ECMAScriptParser.IdentifierExpressionContext && "db".equals(current.getText())) {
                break;
            } else {
                return null;
            }
        }

        try {
            String collectionName;
            int position;
            if (segments.size() >= 2 && "getCollection".equals(segments.get(0)) && segments.get(1) instanceof ECMAScriptParser.ArgumentsContext) {
                List<Object> arguments = ShellValues.toArguments((ECMAScriptParser.ArgumentsContext) segments.get(1));
                if (arguments.size() != 1 || !(arguments.get(0) instanceof String)) {
                    return null;
                }
                collectionName = (String) arguments.get(0);
                position = 2;
            } else {
                int firstCall = 0;
                while (firstCall < segments.size() && segments.get(firstCall) instanceof String) {
                    firstCall++;
                }
                // At least one name for the collection and one for the method.
                if (firstCall < 2 || firstCall >= segments.size()) {
                    return null;
                }
                collectionName = String.join(".", segments.subList(0, firstCall - 1).toArray(new String[0]));
                position = firstCall - 1;
            }
            List<ShellMethodCall> calls = new ArrayList<>();
            for (; position < segments.size(); position += 2) {
                if (!(segments.get(position) instanceof String) || position + 1 >= segments.size()
                        || !(segments.get(position + 1) instanceof ECMAScriptParser.ArgumentsContext)) {
                    return null;
                }
                calls.add(new ShellMethodCall((String) segments.get(position),
                        ShellValues.toArguments((ECMAScriptParser.ArgumentsContext) segments.get(position + 1))));
            }
            if (calls.isEmpty() || collectionName.isEmpty()) {
                return null;
            }
            return new CollectionMethodCall(collectionName, calls);
        } catch (ShellValues.NotConstantException | RuntimeException e) {
            return null;
        }
    }

    private static boolean isStringLiteral(ECMAScriptParser.SingleExpressionContext expression) {
        return expression instanceof ECMAScriptParser.LiteralExpressionContext
                && ((ECMAScriptParser.LiteralExpressionContext) expression).literal().StringLiteral() != null;
    }
}
