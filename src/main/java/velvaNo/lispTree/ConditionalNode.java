package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a conditional statement in the original file.  Contains all code to
 * parse and interpret a conditional statement
 */
public class ConditionalNode extends ListNode {
	/**
	 * Constructor for a ConditionalNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public ConditionalNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build) throws Exception {
		// A conditional's children are, in order: the condition, the then part and the else part.
		// Each may be preceded by comment children.
		super(lineNumber, offset, type, command, tokenizer, build, null);
	}

	/**
	 * Takes this ConditionalNode and its children and creates a string representation of it 
	 * that Lisp can understand
	 * @param defaultTabbing default indent level
	 * @param newlines whether the line should be forced to wrap
	 * @param commentsBeforeAfter whether to repeat comments before opening paren and after closing paren
	 * @param commentsInterior where to put comments inside the command
	 * @return the Lisp text of this conditional
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		String newTabbing = defaultTabbing;
		StringBuilder sb = new StringBuilder("");

		sb.append(makePreComments(defaultTabbing, newlines,
				commentsBeforeAfter));

		sb.append("(" + command + " ");
		// The body is indented one tab past the opening paren, whatever the length of the command.
		newTabbing += "\t";
		
		// The condition goes on the same line as the command and is never forced to wrap.
		// childNodes must not be empty here, or get(0) throws.
		sb.append(childNodes.get(0).toString(newTabbing, false,
				commentsInterior, commentsInterior)
				+ "\n" + newTabbing);

		for (LispCommandNode n : childNodes.subList(1, childNodes.size())) {

			// Standalone comments are only printed when commentsInterior is set. Any trailing
			// indentation is removed first so that no blank indented line is left behind.
			if (n instanceof CommentNode
					&& ((CommentNode) n).thisLine
					&& commentsInterior) {
				if (sb.toString().endsWith("\t")) {
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" + n.toString() + "\n" + newTabbing);
			} else if (n instanceof CommentNode && !commentsInterior) {
				// do nothing
			} else {
				// No separator is added after the last child, because the closing paren below
				// starts its own line.
				sb.append(n.toString(newTabbing, true, commentsInterior, commentsInterior) + (childNodes.indexOf(n) < childNodes.size() - 1 ? "\n" + newTabbing : ""));
			}
		}
		// The closing paren goes on its own line at the outer indent, followed by a space before
		// any post-comments.
		sb.append("\n" + defaultTabbing + ")" + " ");
		sb.append(makePostComments(defaultTabbing, newlines,
				commentsBeforeAfter));
		sb.append("\n" + defaultTabbing);
		
		return sb.toString().replaceAll("\t", "  ");
	}

	/**
	 * Builds the child nodes by making a condition + then part + else part, 
	 * as well as capturing any comments
	 */
	@Override
	protected void buildThisNode() throws Exception {
		LispCommandNode condNode;
		Pair<String, Integer> token = tokenizer.getNextToken();
		condNode = tokenizer.interpretToken(token);

		// Comments read before the condition are kept as children ahead of it, so they are printed
		// in their original place.
		while (condNode instanceof CommentNode) {
			addChild(condNode);
			token = tokenizer.getNextToken();
			condNode = tokenizer.interpretToken(token);
		}
		// The condition may be neither a defun nor a FunctionNode. The return ends building if
		// throwException comes back.
		if (condNode instanceof DefunNode) {
			throwException("condition of conditional node is a defun on line "
					+ condNode.lineNumber + " at char " + condNode.offset,
					tokenizer.getLine(), command);
			return;
		} else if (condNode instanceof FunctionNode) {
			throwException("condition of conditional node is a FunctionNode on line "
					+ condNode.lineNumber + " at char " + condNode.offset,
					tokenizer.getLine(), command);
			return;
		}
		addChild(condNode);


		LispCommandNode thenNode;
		token = tokenizer.getNextToken();
		thenNode = tokenizer.interpretToken(token);

		while (thenNode instanceof CommentNode) {
			addChild(thenNode);
			token = tokenizer.getNextToken();
			thenNode = tokenizer.interpretToken(token);
		}

		// Unlike the condition, the then part may be a FunctionNode; only a defun is rejected.
		if (thenNode instanceof DefunNode) {
			throwException("then part of conditional node is a defun on line "
					+ thenNode.lineNumber + " at char " + thenNode.offset,
					tokenizer.getLine(), command);
			return;
		}
		addChild(thenNode);

		LispCommandNode elseNode;
		token = tokenizer.getNextToken();
		elseNode = tokenizer.interpretToken(token);

		while (elseNode instanceof CommentNode) {
			addChild(elseNode);
			token = tokenizer.getNextToken();
			elseNode = tokenizer.interpretToken(token);
		}

		if (elseNode instanceof DefunNode) {
			throwException("then part of conditional node is a defun on line "
					+ elseNode.lineNumber + " at char " + elseNode.offset,
					tokenizer.getLine(), command);
			return;
		}

		addChild(elseNode);

		token = tokenizer.getNextToken();

		// keep any comments following the else part, up to the closing paren
		while (!token.getFirst().equalsIgnoreCase(")")) {
			// These trailing comments are added as children, and organizeComments below places
			// them.
			LispCommandNode comment = tokenizer.interpretToken(token);
			if (comment instanceof CommentNode) {
				addChild(comment);
				token = tokenizer.getNextToken();
			} else {
				throwException(
						"extra non-comment command present after else portion of conditional node on line "
								+ comment.lineNumber + " at char "
								+ comment.offset, tokenizer.getLine(), command);
				return;
			}

		}
		// Runs only after all three parts and their comments have been added.
		organizeComments();

	}

	/**
	 * Copy this ConditionalNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			ConditionalNode copy = new ConditionalNode(lineNumber, offset, type,
					command, tokenizer, false);
			// The copy is built with build false, so its children come from cloneChildren and not
			// from the tokenizer.
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}

}
