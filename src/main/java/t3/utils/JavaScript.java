package t3.utils;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * JavaScript naming rules.
 */
public class JavaScript {

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	private static final Set<String> RESERVED_WORDS = Set.of("break", "case", "catch", "class", "const", "continue",
			"debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for",
			"function", "if", "implements", "import", "in", "instanceof", "interface", "let", "new", "null",
			"package", "private", "protected", "public", "return", "static", "super", "switch", "this", "throw",
			"true", "try", "typeof", "var", "void", "while", "with", "yield");

	private JavaScript() {
	}

	/**
	 * True for an ASCII identifier that is not a reserved word, so that it can follow a dot:
	 * "orders" and "_x1" are valid; "my coll", "1a", "a-b" and "delete" are not.
	 */
	public static boolean isValidJavaScriptVariableName(String name) {
		return name != null && IDENTIFIER.matcher(name).matches() && !RESERVED_WORDS.contains(name);
	}
}
