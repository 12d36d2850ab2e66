package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/*
 * node for the quote prefix: the one expression that follows it is not evaluated.
 * Example: '(equal (conversation.get-state) "init")
 */

public class QuoteNode extends MinChildNode {

	public QuoteNode(int lineNumber, int offset, String type, String command, LispTokenizer t, boolean build) throws Exception {
		super(lineNumber, offset, type, command, t, build, null);
	}
	
	@Override
	protected void buildThisNode() throws Exception {
		Pair<String,Integer> token = tokenizer.getNextToken();
		if(token.getFirst().equals("EOF") && token.getSecond() < 0){
			this.throwException("Quotes must be followed by an expression", tokenizer.getLine(), command);
			return;
		}
		// Exactly one expression follows the quote and becomes the only child.
		addChild(tokenizer.interpretToken(token));
	}
	
	@Override
	public LispCommandNode clone(){
		try {
			QuoteNode copy = new QuoteNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		} catch (Exception e) {
			return null;
		}
	}
}
