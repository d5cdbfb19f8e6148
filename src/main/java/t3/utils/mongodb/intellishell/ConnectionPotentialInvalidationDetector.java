package t3.utils.mongodb.intellishell;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Token;

import t3.utils.mongodb.javascript.parser.ECMAScriptLexer;

/**
 * Looks at commands before they run and tells which of them may change the shell's connection
 * status, and whether the shell's db may since point at another server than the connection's.
 * <ul>
 * <li>"use other", "db = db.getSiblingDB('other')" and "db = db.getMongo().getDB('other')" switch
 * the database on the same connection.</li>
 * <li>Any other assignment to db, such as "db = connect('host/other')", may leave the connection:
 * from then on the connection counts as potentially invalid, for the rest of the session.</li>
 * <li>db.auth(), db.logout() and rs.* calls may change the user or the replica set state.</li>
 * </ul>
 * One detector serves one shell session; it keeps what it has seen.
 */
public class ConnectionPotentialInvalidationDetector {

    private boolean connectionPotentiallyInvalid;

    public ConnectionPotentialInvalidationDetector() {
    }

    /**
     * Notes the command and tells whether running it may change the connection status.
     */
    public synchronized boolean inspect(String commandText) {
        List<Token> tokens = significantTokens(commandText);
        boolean mayChange = false;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            String text = token.getText();
            if (token.getType() == ECMAScriptLexer.ShellHelper) {
                if (text.startsWith("use")) {
                    mayChange = true;
                }
                continue;
            }
            if (token.getType() != ECMAScriptLexer.Identifier || isMemberName(tokens, i)) {
                continue;
            }
            if ("db".equals(text) && nextIs(tokens, i + 1, ECMAScriptLexer.Assign)) {
                mayChange = true;
                if (!isSameConnectionDatabaseSwitch(tokens, i + 2)) {
                    connectionPotentiallyInvalid = true;
                }
            } else if ("db".equals(text) && nextIs(tokens, i + 1, ECMAScriptLexer.Dot) && i + 2 < tokens.size()
                    && ("auth".equals(tokens.get(i + 2).getText()) || "logout".equals(tokens.get(i + 2).getText()))) {
                mayChange = true;
            } else if ("rs".equals(text) && nextIs(tokens, i + 1, ECMAScriptLexer.Dot)) {
                mayChange = true;
            }
        }
        return mayChange;
    }

    public synchronized boolean isConnectionPotentiallyInvalid() {
        return connectionPotentiallyInvalid;
    }

    /**
     * db.getSiblingDB(...) or db.getMongo().getDB(...), and nothing else up to the end of the
     * assignment.
     */
    private static boolean isSameConnectionDatabaseSwitch(List<Token> tokens, int start) {
        String rest = joinUpToStatementEnd(tokens, start);
        return rest.matches("db\\.getSiblingDB\\(.*\\)") || rest.matches("db\\.getMongo\\(\\)\\.getDB\\(.*\\)");
    }

    private static String joinUpToStatementEnd(List<Token> tokens, int start) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = start; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            int type = token.getType();
            if (depth == 0 && (type == ECMAScriptLexer.SemiColon || type == ECMAScriptLexer.Comma)) {
                break;
            }
            if (type == ECMAScriptLexer.OpenParen || type == ECMAScriptLexer.OpenBracket || type == ECMAScriptLexer.OpenBrace) {
                depth++;
            } else if (type == ECMAScriptLexer.CloseParen || type == ECMAScriptLexer.CloseBracket || type == ECMAScriptLexer.CloseBrace) {
                depth--;
            }
            sb.append(token.getText());
        }
        return sb.toString();
    }

    /** A name after a dot, as in x.db, is a property, not the db variable. */
    private static boolean isMemberName(List<Token> tokens, int i) {
        return i > 0 && (tokens.get(i - 1).getType() == ECMAScriptLexer.Dot || tokens.get(i - 1).getType() == ECMAScriptLexer.QuestionDot);
    }

    private static boolean nextIs(List<Token> tokens, int i, int type) {
        return i < tokens.size() && tokens.get(i).getType() == type;
    }

    @SuppressWarnings("deprecation")
    private static List<Token> significantTokens(String text) {
        ECMAScriptLexer lexer = new ECMAScriptLexer(new ANTLRInputStream(text == null ? "" : text));
        lexer.removeErrorListeners();
        List<Token> tokens = new ArrayList<>();
        for (Token token = lexer.nextToken(); token.getType() != Token.EOF; token = lexer.nextToken()) {
            if (token.getChannel() == Token.DEFAULT_CHANNEL) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
