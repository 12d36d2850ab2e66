package velvaNo.lispTree;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a function in the original file.  Contains all code to
 * parse and interpret a function
 */
public class FunctionNode extends ListNode {
	/**
	 * Constructor for a FunctionNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public FunctionNode(int lineNumber, int offset, String type,
			String command, LispTokenizer tokenizer, boolean build)
			throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);

	}

	/**
	 * Takes this FunctionNode and its children and creates a string representation of it that Lisp 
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

		// Adds one tab per two characters of the command, rounded up. For "concatenate", length 11
		// gives 6 tabs.
		for (int i = 0; i < command.length();) {
			newTabbing += "\t";
			i += 2;

		}

		// Counts the first child once it has been printed, so the loop below skips it. It stays 0
		// for an empty call, which this method allows.
		int childOffset = 0;
		if (command.equalsIgnoreCase("concatenate")) { // keep concatenate on one line
			sb.append("(" + command + " ");
			// Forcing newlines to false also affects the separators below, the placement of the
			// closing paren and the post-comments.
			newlines  = false;
			if(childNodes.size()>0){
				sb.append(childNodes
						.get(0)
						.toString(
								newTabbing,
								(childNodes.get(0) instanceof BackQuoteNode || childNodes
										.get(0) instanceof QuoteNode),
								commentsInterior, commentsInterior)
						+ " ");
				childOffset++;
			}
		} else {
			// Every other function breaks the line after its name, and each element starts on its
			// own indented line.
			sb.append("(" + command + "\n" + newTabbing);
			if(childNodes.size()>0){
				sb.append(childNodes
						.get(0)
						.toString(newTabbing, true, commentsInterior,
								commentsInterior)
						+ "\n" + newTabbing);
				childOffset++;
			}
		}
		for (LispCommandNode n : childNodes.subList(childOffset, childNodes
				.size())) {

			if (n instanceof CommentNode && ((CommentNode) n).thisLine
					&& commentsInterior) {
				if (sb.toString().endsWith("\t")) {
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" + n.toString() + "\n" + newTabbing);
			} else if (n instanceof CommentNode && !commentsInterior) {
				// do nothing
			} else {

				// A "Single" child always ends with a newline at the outer indent. Other non-final
				// children are separated by a newline or a space, depending on newlines.
				if (childNodes.indexOf(n) < childNodes.size() - 1
						&& !n.getType().equalsIgnoreCase("Single")) {
					sb.append(n.toString(newTabbing, true, commentsInterior,
							commentsInterior)
							+ (newlines ? "\n" + newTabbing : " "));
				} else {
					sb.append(n.toString(newTabbing, true, commentsInterior,
							commentsInterior)
							+ (n.getType().equalsIgnoreCase("Single") ? "\n"
									+ defaultTabbing : ""));
				}
			}
		}
		// When not wrapping, the closing paren follows the last element directly.
		sb.append((newlines ? "\n" + defaultTabbing : "") + ")");
		sb.append(makePostComments(defaultTabbing, newlines,
				commentsBeforeAfter));
		return sb.toString().replaceAll("\t", "  ");
	}

	/**
	 * simply make children from this function
	 */
	@Override
	protected void buildThisNode() throws Exception {
		makeChildren();

	}
	
	/**
	 * Copy this FunctionNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			FunctionNode copy = new FunctionNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}

}
