/*
 * The JavaScript that users type into a MongoDB shell: statements, functions, expressions, object and
 * array literals, regular expressions and the shell helpers "use <db>" and "show <what>". Comments go
 * to the hidden channel, and so do line ends, which the parser reads to insert the semicolons that
 * may be left out at the end of a line.
 */
grammar ECMAScript;

@lexer::members {
    /** The last token on the default channel, which decides whether a '/' starts a regular expression. */
    private Token lastSignificantToken;

    @Override
    public Token nextToken() {
        Token token = super.nextToken();
        if (token.getChannel() == Token.DEFAULT_CHANNEL) {
            lastSignificantToken = token;
        }
        return token;
    }

    /**
     * "use <db>" and "show <what>" are shell helpers, not JavaScript. They are recognised only as the
     * first thing on a line or after a semicolon.
     */
    private boolean isShellHelperPossible() {
        return lastSignificantToken == null || lastSignificantToken.getLine() < getLine()
                || lastSignificantToken.getType() == SemiColon;
    }

    /**
     * A '/' starts a regular expression unless it follows something that ends an operand: a name,
     * a literal, a closing bracket or a postfix operator.
     */
    private boolean isRegexPossible() {
        if (lastSignificantToken == null) {
            return true;
        }
        switch (lastSignificantToken.getType()) {
            case Identifier:
            case NullLiteral:
            case BooleanLiteral:
            case This:
            case Super:
            case StringLiteral:
            case TemplateStringLiteral:
            case RegularExpressionLiteral:
            case DecimalLiteral:
            case HexIntegerLiteral:
            case OctalIntegerLiteral:
            case BinaryIntegerLiteral:
            case BigIntLiteral:
            case CloseBracket:
            case CloseParen:
            case CloseBrace:
            case PlusPlus:
            case MinusMinus:
                return false;
            default:
                return true;
        }
    }
}

@parser::members {
    /** True when a line end (or a comment spanning lines) lies between the previous token and the next one. */
    protected boolean lineTerminatorAhead() {
        Token next = _input.LT(1);
        if (next == null) {
            return false;
        }
        for (int i = next.getTokenIndex() - 1; i >= 0; i--) {
            Token token = _input.get(i);
            if (token.getChannel() == Token.DEFAULT_CHANNEL) {
                break;
            }
            if (token.getType() == LineTerminator) {
                return true;
            }
            if (token.getType() == MultiLineComment && (token.getText().contains("\n") || token.getText().contains("\r"))) {
                return true;
            }
        }
        return false;
    }

    protected boolean notLineTerminator() {
        return !lineTerminatorAhead();
    }

    /** A statement may end without a semicolon right before a closing brace. */
    protected boolean closeBraceAhead() {
        return _input.LA(1) == CloseBrace;
    }

    /** An expression statement may not start with '{' or 'function'; those start a block or a declaration. */
    protected boolean notOpenBraceAndNotFunction() {
        int type = _input.LA(1);
        return type != OpenBrace && type != Function;
    }

    protected boolean nextTokenIs(String text) {
        return _input.LT(1).getText().equals(text);
    }
}

// ---------------------------------------------------------------------------------------------
// Parser

program
    : (SemiColon | sourceElement)* EOF
    ;

sourceElement
    : functionDeclaration
    | statement
    ;

statement
    : block
    | variableStatement
    | emptyStatement
    | shellHelperStatement
    | expressionStatement
    | ifStatement
    | iterationStatement
    | continueStatement
    | breakStatement
    | returnStatement
    | labelledStatement
    | switchStatement
    | throwStatement
    | tryStatement
    | debuggerStatement
    ;

block
    : OpenBrace statementList? CloseBrace
    ;

statementList
    : (statement | functionDeclaration)+
    ;

variableStatement
    : varModifier variableDeclaration (Comma variableDeclaration)* eos
    ;

varModifier
    : Var
    | Let
    | Const
    ;

variableDeclaration
    : bindingTarget (Assign singleExpression)?
    ;

bindingTarget
    : Identifier
    | arrayLiteral
    | objectLiteral
    ;

emptyStatement
    : SemiColon
    ;

shellHelperStatement
    : ShellHelper eos
    ;

expressionStatement
    : {notOpenBraceAndNotFunction()}? expressionSequence eos
    ;

ifStatement
    : If OpenParen expressionSequence CloseParen statement (Else statement)?
    ;

iterationStatement
    : Do statement While OpenParen expressionSequence CloseParen eos                                      # DoStatement
    | While OpenParen expressionSequence CloseParen statement                                             # WhileStatement
    | For OpenParen forInit? SemiColon expressionSequence? SemiColon expressionSequence? CloseParen statement # ForStatement
    | For OpenParen forInOfTarget (In | ofKeyword) expressionSequence CloseParen statement                # ForInOfStatement
    ;

forInit
    : varModifier variableDeclaration (Comma variableDeclaration)*
    | expressionSequence
    ;

forInOfTarget
    : varModifier bindingTarget
    | singleExpression
    ;

ofKeyword
    : {nextTokenIs("of")}? Identifier
    ;

continueStatement
    : Continue ({notLineTerminator()}? Identifier)? eos
    ;

breakStatement
    : Break ({notLineTerminator()}? Identifier)? eos
    ;

returnStatement
    : Return ({notLineTerminator()}? expressionSequence)? eos
    ;

labelledStatement
    : Identifier Colon statement
    ;

switchStatement
    : Switch OpenParen expressionSequence CloseParen OpenBrace caseClause* CloseBrace
    ;

caseClause
    : (Case expressionSequence | Default) Colon statementList?
    ;

throwStatement
    : Throw {notLineTerminator()}? expressionSequence eos
    ;

tryStatement
    : Try block (catchClause finallyClause? | finallyClause)
    ;

catchClause
    : Catch (OpenParen bindingTarget CloseParen)? block
    ;

finallyClause
    : Finally block
    ;

debuggerStatement
    : Debugger eos
    ;

functionDeclaration
    : Async? Function Multiply? Identifier OpenParen formalParameters? CloseParen functionBody
    ;

formalParameters
    : formalParameter (Comma formalParameter)* Comma?
    ;

formalParameter
    : Ellipsis? bindingTarget (Assign singleExpression)?
    ;

functionBody
    : OpenBrace statementList? CloseBrace
    ;

arrayLiteral
    : OpenBracket Comma* (arrayElement (Comma+ arrayElement)*)? Comma* CloseBracket
    ;

arrayElement
    : Ellipsis? singleExpression
    ;

objectLiteral
    : OpenBrace (propertyAssignment (Comma propertyAssignment)* Comma?)? CloseBrace
    ;

propertyAssignment
    : propertyName Colon singleExpression                                              # PropertyExpressionAssignment
    | OpenBracket singleExpression CloseBracket Colon singleExpression                 # ComputedPropertyExpressionAssignment
    | Async? Multiply? propertyName OpenParen formalParameters? CloseParen functionBody # MethodProperty
    | Ellipsis singleExpression                                                        # SpreadProperty
    | Identifier                                                                       # ShorthandProperty
    ;

propertyName
    : identifierName
    | StringLiteral
    | numericLiteral
    ;

arguments
    : OpenParen (argument (Comma argument)* Comma?)? CloseParen
    ;

argument
    : Ellipsis? singleExpression
    ;

expressionSequence
    : singleExpression (Comma singleExpression)*
    ;

singleExpression
    : Async? Function Multiply? Identifier? OpenParen formalParameters? CloseParen functionBody # FunctionExpression
    | Async? arrowParameters Arrow arrowBody                                                   # ArrowFunctionExpression
    | singleExpression OpenBracket expressionSequence CloseBracket                             # MemberIndexExpression
    | singleExpression QuestionDot OpenBracket expressionSequence CloseBracket                 # OptionalIndexExpression
    | singleExpression Dot identifierName                                                      # MemberDotExpression
    | singleExpression QuestionDot identifierName                                              # OptionalDotExpression
    | New newTarget arguments?                                                                 # NewExpression
    | singleExpression QuestionDot? arguments                                                  # ArgumentsExpression
    | singleExpression TemplateStringLiteral                                                   # TaggedTemplateExpression
    | singleExpression {notLineTerminator()}? (PlusPlus | MinusMinus)                          # PostfixExpression
    | (Delete | Void | Typeof | Await | PlusPlus | MinusMinus | Plus | Minus | BitNot | Not) singleExpression # UnaryExpression
    | <assoc = right> singleExpression Power singleExpression                                  # PowerExpression
    | singleExpression (Multiply | Divide | Modulus) singleExpression                          # MultiplicativeExpression
    | singleExpression (Plus | Minus) singleExpression                                         # AdditiveExpression
    | singleExpression (LeftShift | RightShift | RightShiftUnsigned) singleExpression           # ShiftExpression
    | singleExpression (LessThan | MoreThan | LessThanEquals | GreaterThanEquals | Instanceof | In) singleExpression # RelationalExpression
    | singleExpression (Equals | NotEquals | IdentityEquals | IdentityNotEquals) singleExpression # EqualityExpression
    | singleExpression BitAnd singleExpression                                                 # BitAndExpression
    | singleExpression BitXOr singleExpression                                                 # BitXOrExpression
    | singleExpression BitOr singleExpression                                                  # BitOrExpression
    | singleExpression And singleExpression                                                    # LogicalAndExpression
    | singleExpression Or singleExpression                                                     # LogicalOrExpression
    | singleExpression NullCoalesce singleExpression                                           # CoalesceExpression
    | <assoc = right> singleExpression QuestionMark singleExpression Colon singleExpression    # TernaryExpression
    | <assoc = right> singleExpression Assign singleExpression                                 # AssignmentExpression
    | <assoc = right> singleExpression assignmentOperator singleExpression                     # AssignmentOperatorExpression
    | This                                                                                     # ThisExpression
    | Super                                                                                    # SuperExpression
    | Identifier                                                                               # IdentifierExpression
    | literal                                                                                  # LiteralExpression
    | arrayLiteral                                                                             # ArrayLiteralExpression
    | objectLiteral                                                                            # ObjectLiteralExpression
    | OpenParen expressionSequence CloseParen                                                  # ParenthesizedExpression
    ;

/** What follows 'new': a name with member accesses, so that 'new Date(0)' takes its arguments itself. */
newTarget
    : (Identifier | This | OpenParen expressionSequence CloseParen) (Dot identifierName | OpenBracket expressionSequence CloseBracket)*
    ;

arrowParameters
    : Identifier
    | OpenParen formalParameters? CloseParen
    ;

arrowBody
    : functionBody
    | singleExpression
    ;

assignmentOperator
    : MultiplyAssign
    | DivideAssign
    | ModulusAssign
    | PlusAssign
    | MinusAssign
    | LeftShiftAssign
    | RightShiftAssign
    | RightShiftUnsignedAssign
    | BitAndAssign
    | BitXorAssign
    | BitOrAssign
    | PowerAssign
    | AndAssign
    | OrAssign
    | NullCoalesceAssign
    ;

literal
    : NullLiteral
    | BooleanLiteral
    | StringLiteral
    | TemplateStringLiteral
    | RegularExpressionLiteral
    | numericLiteral
    ;

numericLiteral
    : DecimalLiteral
    | HexIntegerLiteral
    | OctalIntegerLiteral
    | BinaryIntegerLiteral
    | BigIntLiteral
    ;

identifierName
    : Identifier
    | reservedWord
    ;

reservedWord
    : NullLiteral | BooleanLiteral
    | Break | Do | Instanceof | Typeof | Case | Else | New | Var | Let | Const | Catch | Finally | Return
    | Void | Continue | For | Switch | While | Debugger | Function | This | With | Default | If | Throw
    | Delete | In | Try | Class | Enum | Extends | Super | Export | Import | Async | Await | Yield
    ;

eos
    : SemiColon
    | EOF
    | {lineTerminatorAhead()}?
    | {closeBraceAhead()}?
    ;

// ---------------------------------------------------------------------------------------------
// Lexer

MultiLineComment  : '/*' .*? '*/' -> channel(HIDDEN);
SingleLineComment : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN);

/** The helper and its argument, up to the end of the line, a semicolon or a comment. */
ShellHelper
    : {isShellHelperPossible()}? ('use' | 'show') [ \t]+ [\p{L}\p{Nd}$_"'] ~[\r\n\u2028\u2029;/]*
    ;

RegularExpressionLiteral
    : {isRegexPossible()}? '/' RegexFirstChar RegexChar* '/' IdentifierPart*
    ;

OpenBracket  : '[';
CloseBracket : ']';
OpenParen    : '(';
CloseParen   : ')';
OpenBrace    : '{';
CloseBrace   : '}';
SemiColon    : ';';
Comma        : ',';
Assign       : '=';
QuestionMark : '?';
QuestionDot  : '?.';
Colon        : ':';
Ellipsis     : '...';
Dot          : '.';
PlusPlus     : '++';
MinusMinus   : '--';
Plus         : '+';
Minus        : '-';
BitNot       : '~';
Not          : '!';
Multiply     : '*';
Divide       : '/';
Modulus      : '%';
Power        : '**';
NullCoalesce : '??';
RightShiftUnsigned : '>>>';
RightShift   : '>>';
LeftShift    : '<<';
LessThan     : '<';
MoreThan     : '>';
LessThanEquals    : '<=';
GreaterThanEquals : '>=';
Equals            : '==';
NotEquals         : '!=';
IdentityEquals    : '===';
IdentityNotEquals : '!==';
BitAnd       : '&';
BitXOr       : '^';
BitOr        : '|';
And          : '&&';
Or           : '||';
MultiplyAssign : '*=';
DivideAssign   : '/=';
ModulusAssign  : '%=';
PlusAssign     : '+=';
MinusAssign    : '-=';
LeftShiftAssign  : '<<=';
RightShiftAssign : '>>=';
RightShiftUnsignedAssign : '>>>=';
BitAndAssign   : '&=';
BitXorAssign   : '^=';
BitOrAssign    : '|=';
PowerAssign    : '**=';
AndAssign      : '&&=';
OrAssign       : '||=';
NullCoalesceAssign : '??=';
Arrow          : '=>';

NullLiteral    : 'null';
BooleanLiteral : 'true' | 'false';

DecimalLiteral
    : DecimalIntegerLiteral '.' [0-9_]* ExponentPart?
    | '.' [0-9] [0-9_]* ExponentPart?
    | DecimalIntegerLiteral ExponentPart?
    ;
HexIntegerLiteral    : '0' [xX] [0-9a-fA-F] [0-9a-fA-F_]*;
OctalIntegerLiteral  : '0' [oO] [0-7] [0-7_]*;
BinaryIntegerLiteral : '0' [bB] [01] [01_]*;
BigIntLiteral        : ([0-9] [0-9_]* | '0' [xX] [0-9a-fA-F]+ | '0' [oO] [0-7]+ | '0' [bB] [01]+) 'n';

Break      : 'break';
Do         : 'do';
Instanceof : 'instanceof';
Typeof     : 'typeof';
Case       : 'case';
Else       : 'else';
New        : 'new';
Var        : 'var';
Let        : 'let';
Const      : 'const';
Catch      : 'catch';
Finally    : 'finally';
Return     : 'return';
Void       : 'void';
Continue   : 'continue';
For        : 'for';
Switch     : 'switch';
While      : 'while';
Debugger   : 'debugger';
Function   : 'function';
This       : 'this';
With       : 'with';
Default    : 'default';
If         : 'if';
Throw      : 'throw';
Delete     : 'delete';
In         : 'in';
Try        : 'try';
Class      : 'class';
Enum       : 'enum';
Extends    : 'extends';
Super      : 'super';
Export     : 'export';
Import     : 'import';
Async      : 'async';
Await      : 'await';
Yield      : 'yield';

Identifier : IdentifierStart IdentifierPart*;

StringLiteral
    : '"' DoubleStringCharacter* '"'
    | '\'' SingleStringCharacter* '\''
    ;

TemplateStringLiteral : '`' ('\\' . | ~[\\`])* '`';

WhiteSpaces    : [\t\u000B\u000C\u0020\u00A0\uFEFF\u2000-\u200A\u3000]+ -> skip;
LineTerminator : [\r\n\u2028\u2029] -> channel(HIDDEN);

/** Any other character becomes a token the parser cannot use, so it surfaces as a syntax error. */
UnexpectedCharacter : .;

fragment DoubleStringCharacter : ~["\\\r\n] | '\\' EscapeSequence | LineContinuation;
fragment SingleStringCharacter : ~['\\\r\n] | '\\' EscapeSequence | LineContinuation;
fragment EscapeSequence        : ~[\r\n\u2028\u2029];
fragment LineContinuation      : '\\' ('\r\n' | [\r\n\u2028\u2029]);

fragment DecimalIntegerLiteral : '0' | [1-9] [0-9_]*;
fragment ExponentPart          : [eE] [+-]? [0-9] [0-9_]*;

fragment IdentifierStart : [\p{L}\p{Nl}$_] | '\\u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F];
fragment IdentifierPart  : IdentifierStart | [\p{Nd}\p{Mn}\p{Mc}\p{Pc}\u200C\u200D];

fragment RegexFirstChar : ~[*\r\n\u2028\u2029\\/[] | RegexBackslash | '[' RegexClassChar* ']';
fragment RegexChar      : ~[\r\n\u2028\u2029\\/[] | RegexBackslash | '[' RegexClassChar* ']';
fragment RegexClassChar : ~[\r\n\u2028\u2029\]\\] | RegexBackslash;
fragment RegexBackslash : '\\' ~[\r\n\u2028\u2029];
