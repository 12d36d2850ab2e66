package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

/**
 * A prefix node with exactly one child and no parentheses of its own: the quote, backquote,
 * comma and colon prefixes. Prints the prefix followed directly by its child.
 */
public abstract class MinChildNode extends LispCommandNode {
	/**
	 * Constructor for a MinChildNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command the prefix
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @param nextToken token already read, or null
	 * @throws Exception
	 */
	public MinChildNode(int lineNumber, int offset, String type, String command,
			LispTokenizer tokenizer, boolean build, Pair<String, Integer> nextToken)
			throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, nextToken);
	}

	/**
	 * Takes this prefix node and its child and makes a string representation of them that Lisp
	 * can understand, e.g. '(a b) or `,x
	 * @param defaultTabbing default indent level, passed to the child unchanged
	 * @param newlines whether the child should be forced to wrap, passed to the child unchanged
	 * @param commentsBeforeAfter whether to repeat comments before and after this node
	 * @param commentsInterior where to put comments inside the command
	 * @return the prefix followed by its child, with no space between them
	 */
	@Override
	public String toString(String defaultTabbing, boolean newlines, boolean commentsBeforeAfter, boolean commentsInterior) {
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines, commentsBeforeAfter));
		sb.append(command);
		for(LispCommandNode n: childNodes){
			if(n instanceof CommentNode && ((CommentNode) n).thisLine && commentsInterior){
				// A same-line comment starts on a fresh line, and the child is re-indented.
				if(sb.toString().endsWith("\t")){
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append(makeThisLineComment((CommentNode) n, true) + defaultTabbing);
				continue;
			}
			if(n instanceof CommentNode && !commentsInterior){
				continue;
			}
			sb.append(n.toString(defaultTabbing, newlines, commentsInterior, commentsInterior));
		}
		sb.append(makePostComments(defaultTabbing, newlines, commentsBeforeAfter));
		return sb.toString();
	}
}
