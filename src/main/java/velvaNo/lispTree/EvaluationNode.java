package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/**
 * A UML entity representing an element marked as to be evaluated (such as the RHS of an export) 
 * in the original code.   Contains all code to parse and interpret an evaluation statement
 */
public class EvaluationNode extends MinChildNode {
	/**
	 * Constructor for an EvaluationNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @throws Exception
	 */
	public EvaluationNode(int lineNumber, int offset, String type,
			String command, LispTokenizer tokenizer, boolean build)
			throws Exception {
		// This node holds exactly one child: the expression that follows it.
		super(lineNumber, offset, type, command, tokenizer, build, null);
	}
	
	/**
	 * Builds the one child node that this node has
	 */
	@Override
	protected void buildThisNode() throws Exception {
		Pair<String, Integer> token = tokenizer.getNextToken();
		// Only the tokenizer's end-of-input token has a negative position. An expression is
		// required after the marker.
		if (token.getFirst().equals("EOF") && token.getSecond() < 0) {
			throwException("Backquotes must be followed by an expression",
					tokenizer.getLine(), command);
			return;
		}
		// Whatever the next token is, comments included, becomes the single child without any
		// skipping.
		addChild(tokenizer.interpretToken(token));
	}
	
	/**
	 * Copy this EvaluationNode
	 * @return copyNode
	 */
	public LispCommandNode clone() {
		try{
			EvaluationNode copy = new EvaluationNode(lineNumber, offset, type, command, tokenizer, false);
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}
}
