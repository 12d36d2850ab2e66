package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a defun in the original file.  Contains all code to
 * parse and interpret a defun.  Extends ListNode because it follows the <code>(Open) command [...] (Close)</code> pattern
 */
public class DefunNode extends ListNode {
	/**
	 * Holds the trimmed identifier text. It stays null until building reaches a valid identifier.
	 */
	private String name;

	/**
	 * Constructor for a DefunNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public DefunNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build) throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);
	}

	/**
	 * Builds the skeleton of the child list by taking the name of the defun and its parameters
	 */
	@Override
	protected void buildThisNode() throws Exception {
		LispCommandNode nameNode;
		Pair<String, Integer> token = tokenizer.getNextToken();
		nameNode = tokenizer.interpretToken(token);
		// Comments before the name are kept as children so their order is preserved.
		while (nameNode instanceof CommentNode) {
			addChild(nameNode);
			token = tokenizer.getNextToken();
			nameNode = tokenizer.interpretToken(token);

		}

		// The name must be an IdentifierNode; otherwise building stops here.
		if (!(nameNode instanceof IdentifierNode)) {
			throwException("no identifer node found to name the defun",
					tokenizer.getLine(), command);
			return;
		}

		name = nameNode.toString().trim();
		addChild(nameNode);

		LispCommandNode paramNode;
		token = tokenizer.getNextToken();
		paramNode = tokenizer.interpretToken(token);
		while (paramNode instanceof CommentNode) {
			addChild(paramNode);
			token = tokenizer.getNextToken();
			paramNode = tokenizer.interpretToken(token);
		}

		// The parameters must be a GeneralListNode, even when the list is empty.
		if (!(paramNode instanceof GeneralListNode)) {
			throwException("no parameter list found", tokenizer.getLine(),
					command);
			return;
		}

		addChild(paramNode);

		// The body forms are read only after the name and the parameter list, so the child order
		// is name, params, body.
		makeChildren();

	}

	/**
	 * Takes this DefunNode and its children and creates a string representation of them that Lisp 
	 * can understand
	 * @param defaultTabbing default indent level
	 * @param newlines whether the command should be formatted as on its own line
	 * @param commentsBeforeAfter whether to repeat comments before opening paren and after closing paren
	 * @param commentsInterior where to put comments inside the command
	 * @return the Lisp text of this defun
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		String newTabbing = defaultTabbing;
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines,
				commentsBeforeAfter));
		sb.append("(" + command + " ");
		// Adds one tab per two characters of the command plus two, rounded up. For "defun", 5+2=7
		// gives 4 tabs, which become 8 spaces after the final replace.
		for (int i = 0; i < command.length() + 2;) {
			newTabbing += "\t";
			i += 2;

		}
		// The name stays on the "(defun " line and is never forced to wrap.
		sb.append(childNodes
				.get(0)
				.toString(newTabbing, false, commentsInterior, commentsInterior)
				+ "\n" + newTabbing);

		for (LispCommandNode n : childNodes.subList(1, childNodes.size())) {
			if (n instanceof CommentNode && ((CommentNode) n).thisLine
					&& commentsInterior) {
				if (sb.toString().endsWith("\t")) {
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" + n.toString() + "\n" + newTabbing);
			} else if (n instanceof CommentNode && !commentsInterior) {
				// do nothing
			} else {

				// The last child is followed by a newline at the outer indent, so ")" lines up
				// with the defun's opening paren.
				if (childNodes.indexOf(n) < childNodes.size() - 1) {
					sb.append(n.toString(newTabbing, true, commentsInterior,
							commentsInterior)
							+ "\n" + newTabbing);
				} else {
					sb.append(n.toString(newTabbing, true, commentsInterior,
							commentsInterior)
							+ "\n" + defaultTabbing);

				}

			}
		}
		sb.append(")");
		sb.append(makePostComments(defaultTabbing, newlines,
				commentsBeforeAfter));
		// A newline is added only if none is already there, which avoids a blank line after the
		// defun.
		if (!(sb.toString().endsWith("\n") || sb.toString().endsWith("\t"))) {
			sb.append("\n" + defaultTabbing);
		}

		return sb.toString().replaceAll("\t", "  ");
	}

	/**
	 * Copy this DefunNode
	 * @return cloned node
	 */
	public LispCommandNode clone() {
		try{
			DefunNode copy = new DefunNode(lineNumber, offset, type, command,
					tokenizer, false);
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}

}
