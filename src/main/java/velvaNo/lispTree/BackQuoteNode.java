package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/*
 * node that has only one child but it is not prefixed with a (). This is to denote that quotation has become undone and that code needs to be executed at run time.
 * Example: \'(a b 'c 'd (e f)) gives (a b (quote c) (quote d) (e f)) BUT \'(a b \'c \'d \(e f \)) gives (a b c d (e f) 
 */

public class BackQuoteNode extends MinChildNode {

	public BackQuoteNode(int lineNumber, int offset, String type, String command, LispTokenizer t, boolean build) throws Exception {
		super(lineNumber, offset, type, command, t, build, null);
	}
	
	@Override
	protected void buildThisNode() throws Exception {
		Pair<String,Integer> token = tokenizer.getNextToken();
		if(token.getFirst().equals("EOF") && token.getSecond() < 0){
			this.throwException("Backquotes must be followed by an expression", tokenizer.getLine(), command);
			return;
		}
		// Exactly one expression follows the backquote and becomes the only child.
		addChild(tokenizer.interpretToken(token));
	}
	
	@Override
	public LispCommandNode clone(){
		try {
			// Built with build=false so no tokens are read; children and comments are copied
			// afterwards. Any failure returns null.
			BackQuoteNode copy = new BackQuoteNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		} catch (Exception e) {
			return null;
		}
	}
}
