package velvaNo.lispTree;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing an identifier (a bare symbol or number) in the
 * original file. It has no children.
 */
public class IdentifierNode extends LispCommandNode {
	/**
	 * Constructor for an IdentifierNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command the symbol text
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public IdentifierNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build) throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);
	}

	/**
	 * Do nothing, since the token read by the tokenizer is the whole identifier
	 */
	@Override
	protected void buildThisNode() {
		// do nothing;
	}

	/**
	 * Takes this IdentifierNode and its comments and creates a string representation of it that
	 * Lisp can understand
	 * @param defaultTabbing default indent level, used only after a trailing comment
	 * @param newlines not used: an identifier never wraps
	 * @param commentsBeforeAfter whether to repeat comments before and after the identifier
	 * @param commentsInterior not used in this class
	 * @return the identifier text with its comments
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines, commentsBeforeAfter));
		sb.append(command);
		// The indent after a trailing line comment is written with tabs, so a list that puts a
		// comment on its own line next can recognize the indent and remove it.
		sb.append(makePostComments(defaultTabbing.replaceAll("  ", "\t"), newlines, commentsBeforeAfter));
		return sb.toString();
	}

	/**
	 * Copy this IdentifierNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			IdentifierNode copy = new IdentifierNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(copy);
		}catch(Exception e){}
		return null;
	}
}
