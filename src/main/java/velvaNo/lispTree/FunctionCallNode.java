package velvaNo.lispTree;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a function call in the original file.  Contains all code to
 * parse and interpret a function call
 */
public class FunctionCallNode extends ListNode {
	/**
	 * Constructor for a FunctionCallNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public FunctionCallNode(int lineNumber, int offset, String type,
			String command, LispTokenizer tokenizer, boolean build)
			throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);

	}
	
	/**
	 * Takes this FunctionCallNode and its children and creates a string representation of them that Lisp 
	 * can understand
	 * @param defaultTabbing default indent level
	 * @param newlines whether the line should be forced to wrap
	 * @param commentsBeforeAfter whether to repeat comments before opening paren and after closing paren
	 * @param commentsInterior where to put comments inside the command
	 * @return stringRep
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		String newTabbing = defaultTabbing;
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines,
				commentsBeforeAfter));

		// Adds one tab per two characters of the command, rounded up, without counting the paren.
		// For "policy", length 6 gives 3 tabs, which is 6 spaces.
		for (int i = 0; i < command.length();) {
			newTabbing += "\t";
			i += 2;
		}
		if (command.equalsIgnoreCase("policy")) { // put the start of the policy on its own line
			sb.append("(" + command + "\n" + newTabbing);
			// A quoted or backquoted first policy element is forced to wrap; any other first
			// element is not.
			if (childNodes.size() > 0)
				sb.append(childNodes
						.get(0)
						.toString(
								newTabbing,
								(childNodes.get(0) instanceof BackQuoteNode || childNodes
										.get(0) instanceof QuoteNode),
								commentsInterior, commentsInterior)
						+ "\n" + newTabbing);
		} else { /// for general function calls
			sb.append("(" + command + " ");
			// A call with no arguments prints only its command.
			if (childNodes.size() > 0)
				sb.append(childNodes
						.get(0)
						.toString(newTabbing, false, commentsInterior,
								commentsInterior)
						+ "\n" + newTabbing);
		}

		for (LispCommandNode n : childNodes.subList(Math.min(1, childNodes.size()), childNodes.size())) {
			if (n instanceof CommentNode && ((CommentNode) n).thisLine
					&& commentsInterior) {
				// Unlike the other nodes, this also strips a trailing newline before a standalone
				// comment.
				if (sb.toString().endsWith("\t") || sb.toString().endsWith("\n")) {
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" + n.toString() + "\n" + newTabbing);
			} else if (n instanceof CommentNode && !commentsInterior) {
				// do nothing
			} else {

				if (childNodes.indexOf(n) < childNodes.size() - 1) {
					// For policy, a child wraps only if it is quoted or backquoted. Other calls
					// pass the caller's newlines setting through.
					sb.append(n.toString(
							newTabbing,
							command.equalsIgnoreCase("policy") ? (n instanceof BackQuoteNode || n instanceof QuoteNode)
									: newlines, commentsInterior,
							commentsInterior) + "\n" + newTabbing);
				} else {
					// The last child gets no separator, because the closing paren is placed on a
					// new line below.
					sb.append(n.toString(
							newTabbing,
							command.equalsIgnoreCase("policy") ? (n instanceof BackQuoteNode || n instanceof QuoteNode)
									: newlines, commentsInterior,
							commentsInterior));
				}

			}
		}

		sb.append("\n" + defaultTabbing + ")");
		sb.append(makePostComments(defaultTabbing, newlines,
				commentsBeforeAfter));

		
		return sb.toString().replaceAll("\t", "  ");
	}

	/**
	 * simply make children from this command
	 */
	@Override
	protected void buildThisNode() throws Exception {
		// Every element comes from makeChildren; no token has been read ahead.
		makeChildren();

	}

	/**
	 * Copy this FunctionCallNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			FunctionCallNode copy = new FunctionCallNode(lineNumber, offset, type,
					command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}
}
