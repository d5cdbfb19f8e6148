package t3.utils.mongodb.intellishell;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.bson.BsonBinarySubType;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * Turns the constant expressions of shell commands into driver values: object literals into
 * BasicDBObject, array literals into java.util.List, and the shell's type constructors (ObjectId,
 * ISODate, NumberLong, ...) into the matching BSON types. Anything that needs the shell to be
 * evaluated, such as a variable or a function, is reported as not constant.
 */
final class ShellValues {

    /** Thrown for an expression whose value only the shell can compute. */
    static class NotConstantException extends Exception {
        private static final long serialVersionUID = 1L;

        NotConstantException(String message) {
            super(message);
        }
    }

    private static final DateTimeFormatter OFFSET_DATE_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd().toFormatter();

    private ShellValues() {
    }

    static Object toValue(ECMAScriptParser.SingleExpressionContext expression) throws NotConstantException {
        if (expression instanceof ECMAScriptParser.ParenthesizedExpressionContext) {
            List<ECMAScriptParser.SingleExpressionContext> inner = ((ECMAScriptParser.ParenthesizedExpressionContext) expression)
                    .expressionSequence().singleExpression();
            if (inner.size() != 1) {
                throw notConstant(expression);
            }
            return toValue(inner.get(0));
        }
        if (expression instanceof ECMAScriptParser.ObjectLiteralExpressionContext) {
            return toDocument(((ECMAScriptParser.ObjectLiteralExpressionContext) expression).objectLiteral());
        }
        if (expression instanceof ECMAScriptParser.ArrayLiteralExpressionContext) {
            return toList(((ECMAScriptParser.ArrayLiteralExpressionContext) expression).arrayLiteral());
        }
        if (expression instanceof ECMAScriptParser.LiteralExpressionContext) {
            return toLiteral(((ECMAScriptParser.LiteralExpressionContext) expression).literal());
        }
        if (expression instanceof ECMAScriptParser.UnaryExpressionContext) {
            ECMAScriptParser.UnaryExpressionContext unary = (ECMAScriptParser.UnaryExpressionContext) expression;
            String operator = unary.getChild(0).getText();
            Object operand = toValue(unary.singleExpression());
            if (operand instanceof Number && ("-".equals(operator) || "+".equals(operator))) {
                return "-".equals(operator) ? negate((Number) operand) : operand;
            }
            throw notConstant(expression);
        }
        if (expression instanceof ECMAScriptParser.IdentifierExpressionContext) {
            String name = expression.getText();
            if ("Infinity".equals(name)) {
                return Double.POSITIVE_INFINITY;
            }
            if ("NaN".equals(name)) {
                return Double.NaN;
            }
            if ("MinKey".equals(name)) {
                return new MinKey();
            }
            if ("MaxKey".equals(name)) {
                return new MaxKey();
            }
            throw notConstant(expression);
        }
        if (expression instanceof ECMAScriptParser.ArgumentsExpressionContext) {
            ECMAScriptParser.ArgumentsExpressionContext call = (ECMAScriptParser.ArgumentsExpressionContext) expression;
            if (call.QuestionDot() == null && call.singleExpression() instanceof ECMAScriptParser.IdentifierExpressionContext) {
                return construct(call.singleExpression().getText(), toArguments(call.arguments()), false, expression);
            }
            throw notConstant(expression);
        }
        if (expression instanceof ECMAScriptParser.NewExpressionContext) {
            ECMAScriptParser.NewExpressionContext newExpression = (ECMAScriptParser.NewExpressionContext) expression;
            if (newExpression.newTarget().getChildCount() == 1 && newExpression.newTarget().Identifier() != null) {
                List<Object> arguments = newExpression.arguments() == null ? new ArrayList<>() : toArguments(newExpression.arguments());
                return construct(newExpression.newTarget().getText(), arguments, true, expression);
            }
            throw notConstant(expression);
        }
        throw notConstant(expression);
    }

    /**
     * The values of a call's arguments.
     */
    static List<Object> toArguments(ECMAScriptParser.ArgumentsContext arguments) throws NotConstantException {
        List<Object> values = new ArrayList<>();
        for (ECMAScriptParser.ArgumentContext argument : arguments.argument()) {
            if (argument.Ellipsis() != null) {
                throw notConstant(argument);
            }
            values.add(toValue(argument.singleExpression()));
        }
        return values;
    }

    static BasicDBObject toDocument(ECMAScriptParser.ObjectLiteralContext objectLiteral) throws NotConstantException {
        BasicDBObject document = new BasicDBObject();
        for (ECMAScriptParser.PropertyAssignmentContext property : objectLiteral.propertyAssignment()) {
            if (property instanceof ECMAScriptParser.PropertyExpressionAssignmentContext) {
                ECMAScriptParser.PropertyExpressionAssignmentContext assignment = (ECMAScriptParser.PropertyExpressionAssignmentContext) property;
                document.put(toKey(assignment.propertyName()), toValue(assignment.singleExpression()));
            } else if (property instanceof ECMAScriptParser.ComputedPropertyExpressionAssignmentContext) {
                ECMAScriptParser.ComputedPropertyExpressionAssignmentContext computed = (ECMAScriptParser.ComputedPropertyExpressionAssignmentContext) property;
                Object key = toValue(computed.singleExpression(0));
                if (!(key instanceof String)) {
                    throw notConstant(property);
                }
                document.put((String) key, toValue(computed.singleExpression(1)));
            } else {
                throw notConstant(property);
            }
        }
        return document;
    }

    /**
     * A plain list, not a BasicDBList: callers tell arrays from documents with instanceof DBObject,
     * which a BasicDBList would also pass.
     */
    static List<Object> toList(ECMAScriptParser.ArrayLiteralContext arrayLiteral) throws NotConstantException {
        // A hole such as [1, , 2] has no constant value. A single trailing comma is allowed.
        boolean previousWasComma = true;
        for (ParseTree child : arrayLiteral.children) {
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() == ECMAScriptParser.Comma) {
                if (previousWasComma) {
                    throw notConstant(arrayLiteral);
                }
                previousWasComma = true;
            } else if (child instanceof ECMAScriptParser.ArrayElementContext) {
                previousWasComma = false;
            }
        }
        List<Object> list = new ArrayList<>();
        for (ECMAScriptParser.ArrayElementContext element : arrayLiteral.arrayElement()) {
            if (element.Ellipsis() != null) {
                throw notConstant(element);
            }
            list.add(toValue(element.singleExpression()));
        }
        return list;
    }

    private static String toKey(ECMAScriptParser.PropertyNameContext propertyName) throws NotConstantException {
        if (propertyName.StringLiteral() != null) {
            return unquote(propertyName.StringLiteral().getText());
        }
        if (propertyName.numericLiteral() != null) {
            return String.valueOf(toNumber(propertyName.numericLiteral()));
        }
        return propertyName.getText();
    }

    private static Object toLiteral(ECMAScriptParser.LiteralContext literal) throws NotConstantException {
        if (literal.NullLiteral() != null) {
            return null;
        }
        if (literal.BooleanLiteral() != null) {
            return Boolean.valueOf(literal.getText());
        }
        if (literal.StringLiteral() != null) {
            return unquote(literal.getText());
        }
        if (literal.TemplateStringLiteral() != null) {
            String text = literal.getText();
            if (text.contains("${")) {
                throw notConstant(literal);
            }
            return unescape(text.substring(1, text.length() - 1));
        }
        if (literal.RegularExpressionLiteral() != null) {
            String text = literal.getText();
            int end = text.lastIndexOf('/');
            return toPattern(text.substring(1, end), text.substring(end + 1));
        }
        return toNumber(literal.numericLiteral());
    }

    private static Number toNumber(ECMAScriptParser.NumericLiteralContext numeric) {
        String text = numeric.getText().replace("_", "");
        if (numeric.DecimalLiteral() != null) {
            if (text.matches("[0-9]+")) {
                BigDecimal value = new BigDecimal(text);
                // As in the shell: whole numbers that fit are int32, the others double.
                if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                    return Integer.valueOf(value.intValue());
                }
                return Double.valueOf(value.doubleValue());
            }
            return Double.parseDouble(text);
        }
        if (numeric.BigIntLiteral() != null) {
            return parseLong(text.substring(0, text.length() - 1));
        }
        long value = parseLong(text);
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return Integer.valueOf((int) value);
        }
        return Double.valueOf(value);
    }

    private static long parseLong(String text) {
        String lower = text.toLowerCase();
        long value;
        if (lower.startsWith("0x")) {
            value = Long.parseUnsignedLong(lower.substring(2), 16);
        } else if (lower.startsWith("0o")) {
            value = Long.parseLong(lower.substring(2), 8);
        } else if (lower.startsWith("0b")) {
            value = Long.parseLong(lower.substring(2), 2);
        } else {
            value = Long.parseLong(lower);
        }
        return value;
    }

    private static Number negate(Number number) {
        if (number instanceof Integer) {
            if (number.intValue() == Integer.MIN_VALUE) {
                return Double.valueOf(-number.doubleValue());
            }
            return Integer.valueOf(-number.intValue());
        }
        if (number instanceof Long) {
            return -number.longValue();
        }
        return -number.doubleValue();
    }

    private static Object construct(String name, List<Object> arguments, boolean isNew, ParseTree expression) throws NotConstantException {
        Object first = arguments.isEmpty() ? null : arguments.get(0);
        switch (name) {
            case "ObjectId":
                if (first == null) {
                    return new ObjectId();
                }
                if (first instanceof String && ObjectId.isValid((String) first)) {
                    return new ObjectId((String) first);
                }
                break;
            case "ISODate":
                return first == null ? new Date() : toDate(first, expression);
            case "Date":
                // Date() without new gives a string in JavaScript; only the shell can say which.
                if (isNew) {
                    return first == null ? new Date() : toDate(first, expression);
                }
                break;
            case "NumberLong":
            case "Long":
                if (first instanceof Number || first instanceof String) {
                    return Long.parseLong(first.toString().trim());
                }
                break;
            case "NumberInt":
            case "Int32":
                if (first instanceof Number || first instanceof String) {
                    return Integer.parseInt(first.toString().trim());
                }
                break;
            case "Double":
                if (first instanceof Number || first instanceof String) {
                    return Double.parseDouble(first.toString().trim());
                }
                break;
            case "NumberDecimal":
            case "Decimal128":
                if (first instanceof Number || first instanceof String) {
                    return Decimal128.parse(first.toString().trim());
                }
                break;
            case "UUID":
                if (first instanceof String) {
                    return toUuid((String) first);
                }
                break;
            case "BinData":
                if (arguments.size() == 2 && arguments.get(0) instanceof Number && arguments.get(1) instanceof String) {
                    return new Binary(((Number) arguments.get(0)).byteValue(), Base64.getDecoder().decode((String) arguments.get(1)));
                }
                break;
            case "Timestamp":
                if (arguments.size() == 2 && arguments.get(0) instanceof Number && arguments.get(1) instanceof Number) {
                    return new BSONTimestamp(((Number) arguments.get(0)).intValue(), ((Number) arguments.get(1)).intValue());
                }
                if (first instanceof BasicDBObject && ((BasicDBObject) first).get("t") instanceof Number) {
                    BasicDBObject ti = (BasicDBObject) first;
                    return new BSONTimestamp(((Number) ti.get("t")).intValue(), ti.get("i") instanceof Number ? ((Number) ti.get("i")).intValue() : 0);
                }
                break;
            case "MinKey":
                return new MinKey();
            case "MaxKey":
                return new MaxKey();
            case "RegExp":
                if (first instanceof String) {
                    return toPattern((String) first, arguments.size() > 1 && arguments.get(1) instanceof String ? (String) arguments.get(1) : "");
                }
                if (first instanceof Pattern) {
                    return first;
                }
                break;
            case "DBRef":
                if (arguments.size() >= 2 && first instanceof String) {
                    return arguments.size() > 2 && arguments.get(2) instanceof String
                            ? new DBRef((String) arguments.get(2), (String) first, arguments.get(1))
                            : new DBRef((String) first, arguments.get(1));
                }
                break;
            default:
                break;
        }
        throw notConstant(expression);
    }

    private static Date toDate(Object value, ParseTree expression) throws NotConstantException {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Date.from(Instant.parse(text));
            } catch (DateTimeParseException e) {
                // try the other forms
            }
            try {
                return Date.from(OffsetDateTime.parse(text, OFFSET_DATE_TIME).toInstant());
            } catch (DateTimeParseException e) {
                // try the other forms
            }
            try {
                return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e) {
                // try the other forms
            }
            try {
                return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e) {
                // not a date the driver can take
            }
        }
        throw notConstant(expression);
    }

    private static Binary toUuid(String text) {
        UUID uuid = UUID.fromString(text.length() == 32
                ? text.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5")
                : text);
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits());
        bytes.putLong(uuid.getLeastSignificantBits());
        return new Binary(BsonBinarySubType.UUID_STANDARD, bytes.array());
    }

    private static Pattern toPattern(String source, String flags) {
        int javaFlags = 0;
        for (char flag : flags.toCharArray()) {
            switch (flag) {
                case 'i':
                    javaFlags |= Pattern.CASE_INSENSITIVE;
                    break;
                case 'm':
                    javaFlags |= Pattern.MULTILINE;
                    break;
                case 's':
                    javaFlags |= Pattern.DOTALL;
                    break;
                case 'x':
                    javaFlags |= Pattern.COMMENTS;
                    break;
                case 'u':
                    javaFlags |= Pattern.UNICODE_CASE;
                    break;
                default:
                    break;
            }
        }
        return Pattern.compile(source, javaFlags);
    }

    /**
     * The value of a quoted string literal.
     */
    static String unquote(String literal) {
        return unescape(literal.substring(1, literal.length() - 1));
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'v':
                    sb.append('\u000B');
                    break;
                case '0':
                    sb.append('\0');
                    break;
                case 'x':
                    if (isHex(text, i + 1, 2)) {
                        sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        sb.append(next);
                    }
                    break;
                case 'u':
                    if (i + 1 < text.length() && text.charAt(i + 1) == '{') {
                        int close = text.indexOf('}', i);
                        if (close > 0 && isHex(text, i + 2, close - i - 2)) {
                            sb.appendCodePoint(Integer.parseInt(text.substring(i + 2, close), 16));
                            i = close;
                            break;
                        }
                    } else if (isHex(text, i + 1, 4)) {
                        sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                    sb.append(next);
                    break;
                case '\r':
                    // A line continuation: the backslash and the line end are dropped.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    break;
                case '\n':
                case '\u2028':
                case '\u2029':
                    break;
                default:
                    sb.append(next);
                    break;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String text, int start, int length) {
        if (length <= 0 || start + length > text.length()) {
            return false;
        }
        for (int i = start; i < start + length; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static NotConstantException notConstant(ParseTree tree) {
        return new NotConstantException("Not a constant: " + tree.getText());
    }
}
