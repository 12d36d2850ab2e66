/*
 * Represents a colon-prefixed Lisp expression as a node with a single child, read from the next
 * token when the node is built. The child-adding methods enforce the one-child limit: adding a
 * second child prints a stack trace and leaves the node unchanged, and inserting at index 0
 * replaces any existing child. Printing keeps the command on the same line as its child.
 */
package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/*
 * class to handle colon prefixes. Colon is added for after so they do not use hanging indents.
 */

public class ColonNode extends MinChildNode {

	public ColonNode(int LineNumber, int offset, String Type, String Command, LispTokenizer t, boolean build) throws Exception{
		super(LineNumber, offset, Type, Command, t, build, null);
	}
	
	@Override
	public String toString(String defaultTabbing, boolean newlines, boolean commentsBeforeAfter, boolean commentsInterior) {
		String newTabbing = defaultTabbing;
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines, commentsBeforeAfter));
		sb.append(command + " ");
		// Adds one tab per two characters of the command, rounding up; a 5-character command gives
		// 3 tabs (i = 0, 2, 4).
		for(int i = 0; i < command.length(); i+=2){
			newTabbing += "\t";
		}
		for(LispCommandNode n: childNodes){
			if(n instanceof CommentNode && ((CommentNode) n).thisLine && commentsInterior){
				// When the text ends in indentation, everything from the last newline onward is
				// dropped so the comment does not follow an empty indented line.
				if(sb.toString().endsWith("\t")){
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" +n.toString() +"\n" + newTabbing);
				continue;
			}
			if(n instanceof CommentNode && !commentsInterior){
				continue;
			}
			// Children get commentsInterior for both comment flags, so their before and after
			// comments follow the interior setting.
			sb.append(n.toString(newTabbing, newlines, commentsInterior, commentsInterior));
		}
		sb.append(makePostComments(defaultTabbing, newlines, commentsBeforeAfter));
		return sb.toString();
	}
	
	@Override
	protected void buildThisNode() throws Exception {
		Pair<String,Integer> token = tokenizer.getNextToken();
		// An EOF token with a negative position is treated as end of input, so a colon with
		// nothing after it is reported.
		if(token.getFirst().equals("EOF") && token.getSecond() < 0){
			this.throwException("Colons must be followed by an expression", tokenizer.getLine(), command);
			return;
		}
		addChild(tokenizer.interpretToken(token));
	}
	
	@Override
	public LispCommandNode clone(){
		try {
			// The copy is made with build set to false and then given copies of this node's
			// children and comments; any exception makes the clone null.
			ColonNode copy = new ColonNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void addChild(LispCommandNode lcn){
		if(lcn == null){
			return;
		}
		if(childNodes.size() > 0){
			// error: node has more than one child
			try {
				throw new Exception("Colon nodes can only have one child but attempting to another one to the node on line " + lineNumber + " at char " + offset);
			} catch (Exception e) {e.printStackTrace();}
			return;
		}
		lcn.setParent(this);
		childNodes.add(lcn);
	}
	
	@Override
	public void insertNonCommentChild(LispCommandNode lcn, int index){
		if(lcn == null){
			return;
		}
		// Any index above 0 is rejected with a printed trace; otherwise the node is added when
		// empty or replaces the existing child.
		if(index > 0){
			// error 
			try {
				throw new Exception("Colon nodes can only have one child but attempting to insert one at index "+index +" to the node on line " + lineNumber + " at char " + offset);
			} catch (Exception e) {e.printStackTrace();}
		}
		else if(childNodes.size() == 0){
			lcn.setParent(this);
			childNodes.add(lcn);
		}
		else{
			swapChild(lcn, 0);
		}
	}
	
	@Override
	public void swapChild(LispCommandNode lcn, int index){
		if(lcn == null){
			return;
		}
		lcn.setParent(this);
		if(childNodes.size() == 0){
			childNodes.add(lcn);
		}
		else{
			childNodes.set(0,lcn);
		}
	}
}
