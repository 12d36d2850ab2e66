package velvaNo.umlTree;

import velvaNo.LispTokenizer;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.lispTree.StringNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parse of one attribute, variable or value line of a conversation:
 * <code>param1 [-> param2] [: or :: param3]</code>, that is the name, the default (or override)
 * value and the variable telling whether the value was passed. Each part is checked with the
 * tokenizer, and a part that fails is marked in the error string as ERR-NAME{..}, ERR-VALU{..} or
 * ERR-PASSVAR{..}.
 */
public class UmlStringParse {

	/**
	 * The arrow may have spaces between its two characters, so "opt3 - > NIL" has one.
	 */
	private static final Pattern ARROW = Pattern.compile("-\\s*>");
	private static final String[] ERROR_MARKERS = { "ERR-NAME{", "ERR-VALU{", "ERR-PASSVAR{" };

	private LispTokenizer tokenizer;
	private String param1 = null;
	private String param2 = null;
	private String param3 = null;
	private boolean err1 = false, err2 = false, err3 = false;
	private String err1Reason = null, err2Reason = null, err3Reason = null;

	/**
	 * Splits the text into its three parts and checks each one.
	 * 
	 * @param text the line as written, for example "timeout -> 10 :: timeout-p"
	 * @param tokenizer the tokenizer used to check the parts
	 */
	public UmlStringParse(String text, LispTokenizer tokenizer) {
		this.tokenizer = tokenizer;
		// Only the first line is the attribute line; the markers of an earlier error string are
		// dropped, so that an unchanged error string gives the same parse again.
		String rest = (text == null) ? "" : text.trim();
		if (rest.indexOf('\n') >= 0) {
			rest = rest.substring(0, rest.indexOf('\n')).trim();
		}
		for (String marker : ERROR_MARKERS) {
			rest = removeMarker(rest, marker);
		}

		// PARAM1: a string literal keeps its quotes, anything else ends at a space, the arrow or a
		// ':' that is not its first character.
		int end = 0;
		if (rest.startsWith("\"")) {
			end = rest.indexOf('"', 1) + 1;
			if (end == 0) {
				end = rest.length();
			}
		} else {
			Matcher arrow = ARROW.matcher(rest);
			while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))
					&& !(end > 0 && rest.charAt(end) == ':')
					&& !arrow.region(end, rest.length()).lookingAt()) {
				end++;
			}
		}
		param1 = rest.substring(0, end);
		rest = rest.substring(end).trim();

		// PARAM2: after the arrow, or the rest of the line when there is no arrow ("key1 1")
		Matcher arrow = ARROW.matcher(rest);
		boolean hasArrow = arrow.lookingAt();
		if (hasArrow) {
			rest = rest.substring(arrow.end()).trim();
		}
		// Without an arrow a leading ':' can only be the separator ("name :: passed-p").
		int sep = (!hasArrow && rest.startsWith(":")) ? 0 : findSeparator(rest);
		String value = (sep < 0) ? rest : rest.substring(0, sep).trim();
		if (value.length() > 0) {
			param2 = value;
		}

		// PARAM3: after ':' or '::'; the longer separator wins, so ":::3" leaves ":3"
		if (sep >= 0) {
			rest = rest.substring(sep + 1);
			if (rest.startsWith(":")) {
				rest = rest.substring(1);
			}
			param3 = rest.trim();
		}

		checkParam1();
		checkParam2();
		checkParam3();
	}

	/**
	 * Removes each "marker...}" around a part, keeping the part, e.g. "ERR-NAME{:opt5} -> NIL"
	 * gives ":opt5 -> NIL".
	 */
	private static String removeMarker(String s, String marker) {
		int start = s.indexOf(marker);
		while (start >= 0) {
			int depth = 0;
			int close = -1;
			for (int i = start + marker.length(); i < s.length() && close < 0; i++) {
				if (s.charAt(i) == '{') {
					depth++;
				} else if (s.charAt(i) == '}') {
					if (depth == 0) {
						close = i;
					}
					depth--;
				}
			}
			if (close < 0) {
				s = s.substring(0, start) + s.substring(start + marker.length());
			} else {
				s = s.substring(0, start) + s.substring(start + marker.length(), close) + s.substring(close + 1);
			}
			start = s.indexOf(marker);
		}
		return s;
	}

	/**
	 * Finds the ':' that starts the passed-or-not part: outside strings and lists, and not the
	 * first character of the value, which may itself be a keyword.
	 * 
	 * @return the index of the separator or -1
	 */
	private int findSeparator(String s) {
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ':' && depth <= 0 && i > 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A name is an identifier, a keyword or a string literal. A missing name shows as "null", and
	 * "null" is read back as a missing name.
	 */
	private void checkParam1() {
		err1 = false;
		err1Reason = null;
		if (param1.length() == 0 || param1.equalsIgnoreCase("null")) {
			param1 = "null";
			tellErrorP1("No Name Provided");
			return;
		}
		try {
			if (param1.startsWith("\"")) {
				if (!(tokenizer.parseString(param1) instanceof StringNode)) {
					tellErrorP1("Name is not a string");
				}
			} else {
				// A keyword is checked without its colon, since the tokenizer expects a value after
				// a colon.
				String symbol = param1.startsWith(":") ? param1.substring(1) : param1;
				LispCommandNode n = tokenizer.parseString(symbol);
				if (!(n instanceof IdentifierNode) || !n.getCommand().equals(symbol)) {
					tellErrorP1("Name is not a symbol");
				}
			}
		} catch (Exception e) {
			tellErrorP1(e.getMessage());
		}
	}

	/**
	 * A value is exactly one Lisp form.
	 */
	private void checkParam2() {
		err2 = false;
		err2Reason = null;
		if (param2 == null) {
			return;
		}
		try {
			LispCommandNode n = tokenizer.parseString("(" + param2 + "\n)");
			if (n == null || n.getNumberOfNonCommentNodes() != 1) {
				err2 = true;
				err2Reason = "Value must be a single lisp expression";
			}
		} catch (Exception e) {
			err2 = true;
			err2Reason = e.getMessage();
		}
	}

	/**
	 * The passed-or-not variable is a symbol.
	 */
	private void checkParam3() {
		err3 = false;
		err3Reason = null;
		if (param3 == null) {
			return;
		}
		try {
			LispCommandNode n = tokenizer.parseString(param3);
			if (!(n instanceof IdentifierNode) || !n.getCommand().equals(param3)) {
				err3 = true;
				err3Reason = "Passed-or-not variable is not a symbol";
			}
		} catch (Exception e) {
			err3 = true;
			err3Reason = e.getMessage();
		}
	}

	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}

	/**
	 * Replaces the value, which is checked again; null removes it.
	 */
	public void setParam2(String p2) {
		param2 = p2;
		checkParam2();
	}

	/**
	 * Replaces the passed-or-not variable, which is checked again; null removes it.
	 */
	public void setParam3(String p3) {
		param3 = p3;
		checkParam3();
	}

	/**
	 * The line rebuilt from the current parts, for example "timeout -> 10 :: timeout-p".
	 */
	public String getOriginal() {
		return param1 + (param2 != null ? " -> " + param2 : "") + (param3 != null ? " :: " + param3 : "");
	}

	/**
	 * The line rebuilt like getOriginal, with each part in error marked, for example
	 * "ERR-NAME{null} -> opt4 :: ERR-PASSVAR{:3}".
	 */
	public String getErrorString() {
		return (err1 ? "ERR-NAME{" + param1 + "}" : param1)
				+ (param2 != null ? " -> " + (err2 ? "ERR-VALU{" + param2 + "}" : param2) : "")
				+ (param3 != null ? " :: " + (err3 ? "ERR-PASSVAR{" + param3 + "}" : param3) : "");
	}

	public boolean hasErrors() {
		return err1 || err2 || err3;
	}

	public boolean errorP1() {
		return err1;
	}

	public boolean errorP2() {
		return err2;
	}

	public boolean errorP3() {
		return err3;
	}

	/**
	 * Marks the name as wrong for a reason found outside the parse, such as a reserved word.
	 */
	public void tellErrorP1(String reason) {
		err1 = true;
		err1Reason = reason;
	}

	public String getErr1Reason() {
		return err1Reason;
	}

	public String getErr2Reason() {
		return err2Reason;
	}

	public String getErr3Reason() {
		return err3Reason;
	}
}
