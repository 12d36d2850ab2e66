package velvaNo.lispTree;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing a Comment in the original file.  Contains all code to
 * parse and interpret a comment
 */
public class CommentNode extends LispCommandNode {
	/**
	 * The three position flags are mutually exclusive: the constructor and every setter leave
	 * exactly one of them true.
	 */
	boolean lastLine = false;
	boolean thisLine = false;
	boolean nextLine = false;

	/**
	 * Constructor for a CommentNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @param ownership where the comment is relative to the code it is next to
	 * @throws Exception
	 */
	public CommentNode(int lineNumber, int offset, String type, String command, LispTokenizer tokenizer, boolean build, int ownership) throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, null);
		// The sign of ownership picks the flag: negative means lastLine, positive means nextLine,
		// and zero means thisLine.
		if(ownership<0)
			lastLine = true;
		else if(ownership>0)
			nextLine = true;
		else
			thisLine = true;

	}
	
	/** 
	 * @return whether the comment comes at the end of a line of code
	 */
	public boolean getLastLine() {
		return lastLine;
	}
	/**
	 * Marks comment as coming at the end of a line of code
	 */
	public void setLastLine() {
		lastLine = true;
		nextLine = false;
		thisLine = false;
	}

	/** 
	 * @return whether the comment is on a line by itself
	 */
	public boolean getThisLine() {
		return thisLine;
	}
	/**
	 * Marks comment as being on a line by itself
	 */
	public void setThisLine() {
		thisLine = true;
		nextLine = false;
		lastLine = false;
	}

	/** 
	 * @return whether the comment precedes a line of code and is at the same indent level as that code
	 */
	public boolean getNextLine() {
		return nextLine;
	}
	/**
	 * Marks comment as preceding a line of code and being at the same indent level as that code
	 */
	public void setNextLine() {
		nextLine = true;
		thisLine = false;
		lastLine = false;
	}

	/**
	 * Do nothing, since a CommentNode has no children to build
	 */
	@Override
	protected void buildThisNode() {
		// do nothing;
	}

	/**
	 * Copy this CommentNode
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			// The flag is mapped back to an ownership value the constructor accepts (-1, 0 or 1),
			// so the copy keeps the same position. Passing build as false means the copy does not
			// read from the tokenizer.
			CommentNode copy = new CommentNode(lineNumber, offset, type, command, tokenizer, false,
					lastLine? -1 : (thisLine? 0 : 1));
			return cloneComments(copy);
		}catch(Exception e){}
		return null;
	}

	/**
	 * Do nothing, since a CommentNode can't have children
	 */
	@Override
	public void addChild(LispCommandNode lcn) {
		try{
			// The exception is caught right away, so callers see no error. A stack trace is
			// printed and the child is not stored.
			throw new Exception("Comment nodes cannot have children but attempting to add one to the " +
					"node on line "+lineNumber+" at char "+offset);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Do nothing, since a CommentNode can't have children
	 */
	@Override
	public void insertNonCommentChild(LispCommandNode lcn, int index) {
		try{
			throw new Exception("Comment nodes cannot have children but attempting to insert one to the " +
					"node on line "+lineNumber+" at char "+offset);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Do nothing, since a CommentNode can't have children
	 */
	@Override
	public void swapChild(LispCommandNode lcn, int index) {
		try{
			throw new Exception("Comment nodes cannot have children but attempting to swap one to the" +
					" node on line "+lineNumber+" at char "+offset);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Takes this CommentNode (and any comments it has) and creates a string representation of it
	 * that Lisp can understand
	 * @param defaultTabbing default indent level
	 * @param newlines whether the comment should be formatted as on its own line
	 * @param commentsBeforeAfter whether to repeat comments before opening paren and after closing paren
	 * @param commentsInterior where to put comments inside the command (not used in this class)
	 * @return the comment text followed by its attached comments
	 */
	public String toString(String defaultTabbing, boolean newlines, boolean commentsBeforeAfter, boolean commentsInterior) {
		StringBuilder sb = new StringBuilder();
		sb.append(command);
		for(CommentNode c : myComments){
			// If the text ends in indentation, the last newline and everything after it are cut
			// off first. This stops a blank indented line from appearing before the next comment.
			if(sb.toString().endsWith("\t")){
				sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
			}
			// Attached comments are always rendered as standalone lines, one tab deeper than this
			// comment.
			sb.append("\n"+defaultTabbing+c.toString(defaultTabbing+"\t", true, true, true));
		}
		// Each tab becomes two spaces, so the returned text never contains a tab.
		return sb.toString().replaceAll("\t", "  ");
	}

}
