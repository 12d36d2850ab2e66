package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/**
 * Superclass of the nodes that follow the <code>(Open) command [...] (Close)</code> pattern:
 * GeneralListNode, FunctionNode, FunctionCallNode, DefunNode and ConditionalNode. Each subclass
 * builds, prints and copies itself.
 */
public abstract class ListNode extends LispCommandNode {
	/**
	 * Constructor for a ListNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @param nextToken token already read as the first list element, or null
	 * @throws Exception
	 */
	public ListNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build, Pair<String, Integer> nextToken)
			throws Exception {
		// nextToken is passed straight on, because GeneralListNode's build reads it inside this
		// call.
		super(lineNumber, offset, type, command, tokenizer, build, nextToken);
	}
}
