package velvaNo.lispTree;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a string literal (such as a documentation string) in the original
 * file. The command keeps both double quotes. It has no children.
 */
public class StringNode extends LispCommandNode {
	/**
	 * Constructor for a StringNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command the string literal, quotes included
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public StringNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build) throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);
	}

	/**
	 * Do nothing, since the token read by the tokenizer is the whole string
	 */
	@Override
	protected void buildThisNode() {
		// do nothing;
	}

	/**
	 * Takes this StringNode and its comments and creates a string representation of it that Lisp
	 * can understand
	 * @param defaultTabbing default indent level, used only after a trailing comment
	 * @param newlines not used: a string is printed as it was read
	 * @param commentsBeforeAfter whether to repeat comments before and after the string
	 * @param commentsInterior not used in this class
	 * @return the string literal with its comments
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines, commentsBeforeAfter));
		sb.append(command);
		// Written with tabs as in IdentifierNode, so a following own-line comment can remove it.
		sb.append(makePostComments(defaultTabbing.replaceAll("  ", "\t"), newlines, commentsBeforeAfter));
		return sb.toString();
	}

	/**
	 * Copy this StringNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			StringNode copy = new StringNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(copy);
		}catch(Exception e){}
		return null;
	}
}
