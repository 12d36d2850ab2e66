package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

import java.util.Arrays;

/**
 * A UML entity representing a list (sequence bracketed by open-paren and close-paren) in 
 * the original file.  Contains all code to parse and interpret a list
 */
public class GeneralListNode extends ListNode {
	/**
	 * Constructor for a GeneralListNode
	 * @param lineNumber line
	 * @param offset offset
	 * @param type type of node
	 * @param command contents
	 * @param tokenizer LispTokenizer instance being used to parse command 
	 * @param build whether to build this node now or combine its code with a child
	 * @param nextToken token already read as the first list element, or null
	 * @throws Exception
	 */
	public GeneralListNode(int lineNumber, int offset, String type,
			String command, LispTokenizer tokenizer, boolean build, Pair<String, Integer> nextToken)
			throws Exception {
		super(lineNumber, offset, type, command, tokenizer, build, nextToken);

	}

	/**
	 * Takes this GeneralListNode and makes a string representation of it that Lisp 
	 * can understand
	 * @param defaultTabbing default indent level
	 * @param newlines whether the line should be forced to wrap
	 * @param commentsBeforeAfter whether to repeat comments before opening paren and after closing paren
	 * @param commentsInterior where to put comments inside the command
	 * @return stringRep
	 */
	public String toString(String defaultTabbing, boolean newlines,
			boolean commentsBeforeAfter, boolean commentsInterior) {
		System.currentTimeMillis();

		// The caller's newlines setting is overridden for singleton lists.
		if (childNodes.size() == 1) // a singleton list will be on one line
			newlines = false;
		StringBuilder sb = new StringBuilder("");
		sb.append(makePreComments(defaultTabbing, newlines,
				commentsBeforeAfter));
		// The indent inside the list is two spaces past the outer indent, not a tab.
		String newTabbing = defaultTabbing + "  ";
		sb.append("(");
		for (LispCommandNode n : childNodes) {
			if (n instanceof CommentNode && ((CommentNode) n).thisLine
					&& commentsInterior) { // put the comments on some line for themsevles
				if (sb.toString().endsWith("\t")
						|| sb.toString().endsWith("\n")) {
					sb.replace(sb.lastIndexOf("\n"), sb.length(), "");
				}
				sb.append("\n" + n.toString() + "\n" + newTabbing);
			} else if (n instanceof CommentNode && !commentsInterior) {
				// do nothing
			} else {
				String rep = (n.toString(newTabbing,
						(n instanceof BackQuoteNode || n instanceof QuoteNode),
						commentsInterior, commentsInterior));
				// In one-line layout, the indent grows by the width of each rendered element.
				// Later wrapped elements then line up past it: after "abc", three more spaces are
				// added.
				if (!newlines
						&& !(sb.toString().endsWith("\n") || sb.toString()
								.endsWith("\t")) && !n.endsWithCommentLine() && !n.getType().equalsIgnoreCase("Single")) {
					// if the whole list is on one line
					char[] chars = new char[rep.length()];
					Arrays.fill(chars, ' ');
					newTabbing = newTabbing + new String(chars);
					sb.append(rep
							+ (newlines ? ("\n" + newTabbing)
									: (childNodes.indexOf(n) < childNodes
											.size() - 1 ? " " : "")));
				} else if (n.getType().equalsIgnoreCase("Single") || (newlines && !(rep.toString().endsWith("\n") || rep
						.toString().endsWith("\t")))) {
					sb.append(rep + "\n" + newTabbing);
				} else if(n.endsWithCommentLine() && !newlines){
					sb.append(rep);
				}
				else {

					if (newlines && !(rep.toString().endsWith("\n"))
							&& !(rep.toString().endsWith("\t"))) {
						sb.append(rep + " ");
					} else {
						sb.append(rep + " ");
					}

				}
			}
		}

		sb.append(")");
		sb.append(makePostComments(defaultTabbing, newlines,
				commentsBeforeAfter));

		String retString = sb.toString();
		if(retString.contains("\t"))
			retString = retString.replaceAll("\t", "  ");

		return retString;
	}

	/**
	 * Finds and returns a a list element by its location in the list (first position is 0)
	 * @param index index to check
	 * @return null if over bounds otherwise a child node of this list
	 */
	public LispCommandNode getChildByIndex(int index) {
		// Only indices at or past the end give null; a negative index reaches get and throws.
		if (index >= childNodes.size())
			return null;

		return childNodes.get(index);
	}

	/**
	 * Finds and returns a a list element by its colon name
	 * @param name a colon name (w/o colon)
	 * @return null if not found, non-null otherwise 
	 */
	public LispCommandNode getChildOfColonByName(String name) {
		for (LispCommandNode lcn : childNodes) {
			// Returns the first ColonNode whose command equals ":" plus name, ignoring case. What
			// it returns is that node's first child (its value), not the colon node itself.
			if (lcn instanceof ColonNode
					&& lcn.getCommand().equalsIgnoreCase(":" + name)) {
				return lcn.getChildNodes().get(0);
			}
		}
		return null;
	}

	/**
	 * Builds the child list by making this first position and calling #makeChildren
	 */
	@Override
	protected void buildThisNode() throws Exception {
		// A token already read by the creator becomes the first element, ahead of everything
		// makeChildren reads.
		if(nextToken!=null)
			addChild(tokenizer.interpretToken(nextToken));

		makeChildren();
	}

	/**
	 * Copies this GeneralListNode 
	 * @return the copied node
	 */
	public LispCommandNode clone() {
		try{
			// nextToken is null because the copied children already include that first element.
			GeneralListNode copy = new GeneralListNode(lineNumber, offset, type,
					command, tokenizer, false, null);
			return cloneComments(cloneChildren(copy));
		}catch(Exception e){}
		return null;
	}

}
