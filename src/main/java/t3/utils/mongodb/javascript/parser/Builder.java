package t3.utils.mongodb.javascript.parser;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

/**
 * Builds the ANTLR parser for shell JavaScript. Token start and stop indices are UTF-16 offsets into
 * the given string, so callers can cut commands out of it with substring.
 */
public final class Builder {

    private Builder() {
    }

    public static class Parser {

        private final String source;

        public Parser(String source) {
            this.source = source == null ? "" : source;
        }

        /**
         * The parser reports syntax errors through its error count and the error nodes of the tree;
         * nothing is printed to the console. Every syntax error leaves at least one error node, which
         * carries the offending token's line and position. Call program() on the result to parse.
         */
        @SuppressWarnings("deprecation")
        public ECMAScriptParser build() {
            // ANTLRInputStream counts UTF-16 chars, as String does; the code point streams would not.
            ECMAScriptLexer lexer = new ECMAScriptLexer(new ANTLRInputStream(source));
            lexer.removeErrorListeners();
            ECMAScriptParser parser = new ECMAScriptParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.setErrorHandler(new ErrorNodeStrategy());
            return parser;
        }
    }

    /**
     * The default recovery skips tokens until it can go on, and the skipped tokens become error
     * nodes. When it skips none, as when the offending token can follow what was parsed, that token
     * is added as an error node all the same, so that the error can be located.
     */
    private static class ErrorNodeStrategy extends DefaultErrorStrategy {

        /** Token indexes that already have an error node; nested rules recover at the same token. */
        private final Set<Integer> reported = new HashSet<>();

        @Override
        public void recover(org.antlr.v4.runtime.Parser recognizer, RecognitionException e) {
            int before = recognizer.getInputStream().index();
            super.recover(recognizer, e);
            Token offending = e.getOffendingToken();
            if (recognizer.getInputStream().index() == before && offending != null && reported.add(offending.getTokenIndex())) {
                recognizer.getContext().addErrorNode(recognizer.createErrorNode(recognizer.getContext(), offending));
            }
        }
    }
}
