/*
 * Builds and edits a tree of Lisp nodes and prints it back as text, keeping source comments
 * attached to the nodes they belong to. A subclass constructor passes a tokenizer here; with build
 * set, buildThisNode runs at once, and makeChildren can read tokens up to the closing ")", turn
 * each one into a child and then regroup the comment children with organizeComments. Comments live
 * either as CommentNode children or in a node's own myComments list, marked nextLine (printed
 * before the node), lastLine (after it) or thisLine. The printing helpers, the child-lookup
 * helpers and upgradeChanges, which merges an edited copy back into this tree, all work on the
 * same childNodes list. Lookups by number mostly skip comment children, so positions among
 * non-comment children differ from raw list indexes.
 */
package velvaNo.lispTree;

import casa.util.Pair;

import velvaNo.LispTokenizer;

import java.util.ArrayList;
import java.util.Vector;

public abstract class LispCommandNode implements Cloneable
{
	/**
	 * Column limit used by fixLine when it wraps a line.
	 */
	private int maxLength= 80;
	protected int lineNumber;
	protected int offset;
	protected String type;
	protected String command;
	
	protected LispCommandNode parent= null;
	/**
	 * Ordered children, comment nodes included; getChildNodes hands out this live list, so edits
	 * through it change the tree.
	 */
	protected ArrayList<LispCommandNode> childNodes;
	
	/**
	 * Token source that makeChildren reads from; it is only read, never replaced, after
	 * construction.
	 */
	protected LispTokenizer tokenizer= null;
	
	
	/**
	 * Comments attached to this node rather than kept as children; the printing helpers choose
	 * among them by their nextLine and lastLine flags.
	 */
	protected ArrayList<CommentNode> myComments= new ArrayList<CommentNode>();
	
	/**
	 * Token passed in by the creator; it is set only when a non-null token is given and stays null
	 * otherwise.
	 */
	protected Pair<String, Integer> nextToken= null;
	
	public static final int newlineLastChild= 1;
	public static final int allChildrenNewline= 2;

	/**
	 * All fields are set before buildThisNode runs. Because that call happens inside this
	 * constructor, it runs before any subclass field initializer or constructor body, so an
	 * override can rely only on the state set here.
	 */
	public LispCommandNode(int line, int offset, String type, String command, LispTokenizer t, boolean build, Pair<String, Integer> token) throws Exception
	{
		this.lineNumber = line;
		this.offset = offset;
		this.type = type;
		this.command = command;

		this.tokenizer= t;

		childNodes= new ArrayList<LispCommandNode>();

		if (token != null)
		{
			this.nextToken= token;
		}

		if (build)
		{
			this.buildThisNode();
		}
	}

	protected void setParent(LispCommandNode parent)
	{
		this.parent= parent;
	}

	protected boolean hasColonParent()
	{
		if (parent == null)
		{
			return false;
		}
		else if (parent instanceof ColonNode)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected abstract void buildThisNode() throws Exception;

	/**
	 * When this node is itself a trailing (lastLine) comment, each comment grouped under it is
	 * marked lastLine too, so the whole group prints after the node it follows.
	 */
	public void addComment(CommentNode cn)
	{
		if (this instanceof CommentNode && ((CommentNode)this).lastLine)
		{
		    cn.setLastLine();
		}
		myComments.add(cn);
	}

	public void addAllComments(ArrayList<CommentNode> comments)
	{
		for (CommentNode c : comments)
		{
			this.addComment(c);
		}
	}

	public ArrayList<CommentNode> getComments()
	{
		return myComments;
	}
	
	public void clearComments() {
	    myComments.clear();
	}
	
	
	/**
	 * Steal all child comments and bring them up to parent
	 */
	public void stealChildComments() {
        this.addAllComments(getAllInternalComments());
    }
	
	/**
	 * Walks the whole subtree depth first and detaches every comment, returning them in tree
	 * order. Comment children are taken out of childNodes, and attached comments are cleared from
	 * the child they belonged to.
	 */
	public ArrayList<CommentNode> getAllInternalComments() {
	    ArrayList<CommentNode> comments= new ArrayList<CommentNode>();

        for(int i=0; i<this.childNodes.size(); i++) {
            LispCommandNode c= this.childNodes.get(i);
            // A comment child is marked nextLine so it prints ahead of whichever node it is
            // attached to next; any comments grouped under it move with it.
            if(c instanceof CommentNode) {
                ((CommentNode)c).setNextLine();
                comments.add((CommentNode)c);
                this.childNodes.remove(i);
                // Steps back so the child that shifted into slot i is not skipped.
                i--;
            }
            else {
                // The child's own comments come before those found deeper inside it.
                comments.addAll(c.getComments());
                c.clearComments();
                comments.addAll(c.getAllInternalComments());
            }
        }

        return comments;
	}

	/**
	 * Gives null instead of throwing for an index outside myComments.
	 */
	public CommentNode getComment(int index)
	{
		if (index >= 0 && index < myComments.size())
		{
			return myComments.get(index);
		}
		else
		{
			return null;
		}
	}

	/**
	 * True when any attached comment of type "Single" is marked lastLine; the order of the
	 * comments does not matter.
	 */
	public boolean endsWithCommentLine()
	{
		for (CommentNode c : myComments)
		{
			if (!c.getType().equalsIgnoreCase("Single"))
			{
				continue;
			}
			if (c.lastLine)
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public String toString()
	{
		// Default printing calls toString("", false, true, true): no tabbing, newlines off, and
		// comments both around and inside the node.
		return toString(true);
	}

	public String toString(boolean includeComments)
	{
		return toString(includeComments, true);
	}
	
	public String toString(boolean commentsBeforeAfter, boolean commentsInterior)
	{
		String defaultTabbing= "";
		return toString(defaultTabbing, commentsBeforeAfter, commentsInterior);
	}
	

	/**
	 * Format output as a one-line string, without comments
	 * 
	 * @return
	 */
	public String onelineString() {   
	    
	    // Pretty this crap up
	    String prettyString= this.toString(false, false);
	    // Line breaks become spaces first, so they take part in the space collapsing below.
	    prettyString= prettyString.replaceAll("\n", " ");
	    
	    // One pass halves a run of spaces but may leave pairs, so it repeats; for example "a\n  b"
	    // becomes "a   b", then "a  b", then "a b".
	    while(prettyString.contains("  "))
	        prettyString= prettyString.replaceAll("  ", " ");
	    
	    
	    return prettyString;
	}


	/**
	 * Returns the lisp creation for the node
	 */
	public String toString(String defaultTabbing, boolean commentsBeforeAfter, boolean commentsInterior)
	{
		return this.toString(defaultTabbing, false, commentsBeforeAfter, commentsInterior);
	}

	public abstract String toString(String defaultTabbing, boolean newlines, boolean commentsBeforeAfter, boolean commentsInterior);

	/**
	 * Splits line on single spaces and wraps it so that no stretch of joined pieces passes
	 * maxLength, putting tabbing after each line break. Before wrapping, three passes regroup
	 * pieces that must not be broken apart: quoted strings, a ";" comment and the rest of the line
	 * after it, and a ":" keyword with its value.
	 */
	public String fixLine(String line, String tabbing)
	{
		String retString= "";
		String pieces[]=line.split(" ");
		Vector<String> grouped= new Vector<String>();


		//Get the quotes regrouped
		for(int i= 0; i < pieces.length; i++)
		{
			// A piece that opens a quote takes in the following pieces until the joined text ends
			// with a quote that is not preceded by a backslash. For "\"a", "b\"", "c" the result
			// is "\"a b\"", "c".
			if (pieces[i].startsWith("\""))
			{
				String s=pieces[i];
				for (int j= i+1; j< pieces.length; j++)
				{
					// The string ends at the first piece that closes it, which may be the first one.
					if (s.length() > 1 && s.endsWith("\"") && !s.endsWith("\\\""))
					{
						break;
					}
					s+=" "+pieces[j];
					i++;
				}
				grouped.add(s);
			}
			else
			{
				grouped.add(pieces[i]);
			}
		}

		pieces=new String[1];
		pieces= grouped.toArray(pieces);
		grouped= new Vector<String>();
		//keep comments together
		for (int i=0; i < pieces.length;i++)
		{
			// A comment runs to the end of the line, so the first ";" piece takes in all remaining
			// pieces and the pass stops there.
			if (pieces[i].startsWith(";"))
			{
				String comment= pieces[i];
				for (int j= i+1; j < pieces.length; j++)
				{
					comment+=" " + pieces[j];
				}
				grouped.add(comment);
				break;
			}
			else
			{
				grouped.add(pieces[i]);
			}
		}

		pieces= new String[1];
		pieces= grouped.toArray(pieces);

		grouped= new Vector<String>();
		//keep colon together
		for (int i= 0; i < pieces.length; i++)
		{
			// A ':' piece is joined with the piece after it, if one follows.
			if (pieces[i].startsWith(":") && i+1 < pieces.length)
			{
				// For ":key", "val", "x" the result is ":key val", "x".
				grouped.add(pieces[i]+" "+pieces[i+1]);
				i++;
			}
			else
			{
				grouped.add(pieces[i]);
			}
		}
		pieces= new String[1];
		pieces= grouped.toArray(pieces);


		// The last piece is always appended alone. A piece that is longer than maxLength, or that
		// together with its neighbour passes maxLength, gets a line of its own. Otherwise pieces
		// are joined greedily.
		for (int i=0; i < pieces.length; )
		{
			if (i == pieces.length-1)
			{
				retString+=pieces[i];
				break;
			}
			else if (pieces[i].length() > maxLength || (pieces[i].length()+pieces[i+1].length()) > maxLength)
			{
				retString+=pieces[i]+ "\n" + tabbing;
				i++;
				continue;
			}
			else
			{
				// The check adds the two lengths without counting the joining space. With
				// maxLength 80 and three 30-character pieces: 30+30 is 60, so the second piece is
				// joined (61 characters); 61+30 is 91, which is 80 or more, so a line break and
				// tabbing follow and the third piece starts the next line.
				String tempString= pieces[i];
				i++;
				for (int j=i; j < pieces.length; j++)
				{
					if (tempString.length()+ pieces[j].length() >= maxLength)
					{
						tempString+="\n" + tabbing;
						break;
					}
					else
					{
						tempString+=" " +pieces[j];
						i++;
					}
				}
				retString+=tempString;
			}
		}

		return retString;
	}

	/**
	 * Prints only the nextLine comments, in order. Each one after the first in myComments is
	 * indented with tabbing. A "Single" comment is ended with a line break unless the text already
	 * ends in one or in a tab; an existing line break just gets tabbing added.
	 */
	public String makePreComments(String tabbing, boolean newlines, boolean include)
	{
		if (include)
		{
			StringBuilder sb = new StringBuilder();

			for (CommentNode c : myComments)
			{
				if (!c.nextLine)
				{
					continue;
				}
				sb.append((myComments.indexOf(c) > 0? tabbing : "")+c.toString(tabbing, newlines, true));
				if (c.getType().equalsIgnoreCase("Single"))
				{
					if (sb.toString().endsWith("\n"))
					{
						sb.append(tabbing);
					}
					else if (!sb.toString().endsWith("\t"))
					{
						sb.append("\n" + tabbing);
					}
				}
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Puts the comment on its own line using its default toString; tabbing is not applied here.
	 */
	public String makeThisLineComment(CommentNode c, boolean include)
	{
		if (include)
		{
			StringBuilder sb= new StringBuilder();
			sb.append("\n"+c.toString()+"\n");

			return sb.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Prints only the lastLine comments. Each is preceded by a space when newlines is off, and
	 * each "Single" one is followed by a line break and tabbing so that later code starts on a
	 * fresh line.
	 */
	public String makePostComments(String tabbing, boolean newlines, boolean include)
	{
		if (include)
		{
			StringBuilder sb = new StringBuilder();

			for (CommentNode c : myComments)
			{
				if (c.lastLine)
				{
					sb.append((newlines? "" : " ") + c.toString(tabbing, newlines, true));
					if (c.getType().equalsIgnoreCase("Single"))
					{
						sb.append("\n" + tabbing);
					}
				}
				else
				{
                    continue;
                }
            }
            return sb.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Swaps in the new command text and returns the previous value.
	 */
	public String replaceCommand(String s)
	{
		String oldCommand= this.command;
		this.command= s;

		return oldCommand;
	}

	public String getType()
	{
		return type;
	}

	public String getCommand()
	{
		return command;
	}

	/**
	 * Null is ignored; otherwise the node is re-parented to this node and appended at the end.
	 */
	public void addChild(LispCommandNode lcn)
	{
		if (lcn != null)
		{
			lcn.setParent(this);
			childNodes.add(lcn);
		}
	}

	/**
	 * Appends the nodes as they are given, without calling setParent.
	 */
	public void addAllChildren(Vector<LispCommandNode> lcns)
	{
		childNodes.addAll(lcns);
	}
	
	
	/**
	 * An empty list takes the node whatever the index is. An index at or past the end appends it
	 * through addChild.
	 */
	public void insertNonCommentChild(LispCommandNode lcn, int index) {
        if (lcn != null) {
            lcn.setParent(this);
            
            if (childNodes.size() == 0) {
                childNodes.add(lcn);
            }
            else if (index < childNodes.size()) {
                // The loop counts every child, comments included, and stops once index falls below
                // zero. For index 2 it ends with trueIndex 2, so the node goes to list position 2.
                int trueIndex = -1;
                for (LispCommandNode c : childNodes) {
                    if(index < 0)
                        break;
                    index--;
                    trueIndex++;
                }
                childNodes.add(trueIndex, lcn);
            } else {
                
                addChild(lcn);
            }
        }
    }
	
	
	/**
	 * Index is a raw list position that counts comments. An index at or past the end leaves the
	 * list unchanged, although the node's parent has already been set to this node.
	 */
	public void swapChild(LispCommandNode lcn, int index) {
        if (lcn != null) {
            lcn.setParent(this);
            
            if (childNodes.size() == 0) {
                childNodes.add(lcn);
            }
            else if (index < childNodes.size()) {
                childNodes.set(index, lcn); 
            } 
        }
    }

	/**
	 * Polymorphic copy of the node
	 */
	@Override
	public abstract LispCommandNode clone();

	/**
	 * Each child is copied through its own clone and then attached to copy with addChild, which
	 * sets the parent. The filled copy is returned so calls can be chained.
	 */
	public LispCommandNode cloneChildren(LispCommandNode copy)
	{
		for (LispCommandNode lcn : childNodes)
		{
			LispCommandNode childCopy= lcn.clone();

			childCopy.setParent(copy);
			copy.addChild(childCopy.clone());
		}
		return copy;
	}

	/**
	 * Each attached comment is cloned and added to copy through addComment, so the lastLine
	 * marking rule of addComment applies to copy as well.
	 */
	public LispCommandNode cloneComments(LispCommandNode copy)
	{
		for (CommentNode c : this.myComments)
		{
			CommentNode newC= (CommentNode)c.clone();
			newC.setParent(copy);
			copy.addComment(newC);
		}
		return copy;
	}

	/**
	 * Merges newRep into this tree. Children are matched by command and type, both compared
	 * ignoring case. Matched children are merged recursively, children with no match in newRep are
	 * dropped, and children of newRep with no match here are moved in. Nodes taken from newRep are
	 * moved, not copied: their parent becomes this node.
	 */
	public void upgradeChanges(LispCommandNode newRep)
	{
		//Cases:
		//1.) No children in new rep: clear ours
		//2.) Updating matching children
		//3.) Add new children

		//Null Children
		if(newRep.childNodes.size() == 0)
		{
			// Comment children are cleared as well.
			childNodes.clear();
			return;
		}
		
		//No children for self, but newRep has children, set parent and return
		if (childNodes.size() == 0)
		{
			// The nodes of newRep are adopted as they are, so both trees now share them.
			for(LispCommandNode n : newRep.childNodes)
			{
				n.setParent(this);
			}

			childNodes.addAll(newRep.childNodes);
			return;
		}

		//Handle Updates
		// A copy is walked, because unmatched children are removed from the list itself.
		for (LispCommandNode n : new ArrayList<LispCommandNode>(childNodes))
		{
			boolean childExists= false;

			for(LispCommandNode matchingChild: newRep.childNodes)
			{
				// Every child of newRep that matches is merged into n, so two matching children
				// both update the same n.
				if(matchingChild.getCommand().equalsIgnoreCase(n.getCommand()) && matchingChild.getType().equalsIgnoreCase(n.getType()))
				{
					n.upgradeChanges(matchingChild);
					childExists= true;
				}
			}

			if(!childExists)
			{
				//he removed this child
				this.childNodes.remove(n);
			}
		}

		//Handle new Children
		for (LispCommandNode n : newRep.childNodes)
		{
			boolean childExists= false;

			for(LispCommandNode matchingChild: childNodes)
			{
				if(matchingChild.getCommand().equalsIgnoreCase(n.getCommand()) && matchingChild.getType().equalsIgnoreCase(n.getType()))
				{
					childExists= true;
				}
			}

			if(!childExists)
			{
				//he added a node in this position; past our last non-comment child it is appended
				n.setParent(this);
				// The index of n in newRep (counting from 0) plus one becomes a one-based
				// non-comment number, and n goes in front of this node's non-comment child with
				// that number. For this [A, B] and newRep [A, X, B], X has index 1, number 2 gives
				// B, and the result is [A, X, B].
				LispCommandNode follower= this.getNonCommentChildNumber(newRep.childNodes.indexOf(n)+1);
				childNodes.add(follower == null ? childNodes.size() : childNodes.indexOf(follower), n);
			}
		}
	}

	public ArrayList<LispCommandNode> getChildNodes()
	{
		return childNodes;
	}


	/**
	 * Counts direct children that are not CommentNode instances.
	 */
	public int getNumberOfNonCommentNodes()
	{
		int i=0;

		for(LispCommandNode n: this.childNodes)
		{
			if (!(n instanceof CommentNode))
			{
				i++;
			}
		}
		return i;
	}
	
	/**
	 * Return the next node thats a non leading comment.
	 * 
	 * @param startIndex, index in vector to start at
	 * @return VectorIndex/Child of next non-comment child
	 */

	public Pair<Integer, LispCommandNode> getNextNonCommentChild(int startIndex)
	{

		if (startIndex < this.childNodes.size() && startIndex >= 0)
		{
			// The first value returned is the list index just past the child that was found, ready
			// to pass back in as the next startIndex. For [comment, A, B] with start 0 the result
			// is (2, A).
			LispCommandNode retChild= this.childNodes.get(startIndex);
			startIndex+=1;

			while (retChild instanceof CommentNode && startIndex < this.childNodes.size())
			{
				retChild= this.childNodes.get(startIndex);
				startIndex+=1;
			}

			// Null means only comments were left from startIndex to the end.
			if (startIndex >= this.childNodes.size() && retChild instanceof CommentNode)
			{
				return null;
			}

			return new Pair<Integer, LispCommandNode> (startIndex, retChild);
		}
		else
		{
			return null;
		}
	}

	/**
	 * number is one-based and skips comment children. For [comment, A, comment, B], 1 gives A and
	 * 2 gives B. A value of 0 or less, or one above the count of non-comment children, gives null.
	 */
	public LispCommandNode getNonCommentChildNumber(int number)
	{

		if (number <= getNumberOfNonCommentNodes() && number > 0)
		{
			// Each step starts from the index just past the previous hit, so the number of calls
			// equals number.
			Pair<Integer, LispCommandNode> retChild= getNextNonCommentChild(0);

			for(int i =1; i < number; i++)
			{
				retChild = getNextNonCommentChild(retChild.getFirst());
			}
			return retChild.getSecond();
		}
		else
		{
			return null;
		}
	}
	
	
	/**
     * Remove the non comment child number
     *
     *
     * @param index
     */
	public void removeNonCommentChildNumber(int index) {
	    
	    // Index here is zero-based among non-comment children, unlike getNonCommentChildNumber; an
	    // index at or past the count is ignored.
	    if(childNodes.size() == 0 || index >= getNumberOfNonCommentNodes())
            return;

        // Only non-comment children reduce index, so trueIndex stops on the raw position of the
        // target. For [A, comment, B] with index 1, A takes index to 0 and B takes it to -1, so
        // trueIndex is 2 and B is removed.
        int trueIndex = -1;
        for (LispCommandNode c : childNodes) {
            if(index < 0)
                break;
            if(!(c instanceof CommentNode))
                index--;
            trueIndex++;
        }

        childNodes.remove(trueIndex);
	}
	

	/**
	 * Number is one-based and must name an existing non-comment child. The new node takes that
	 * child's position and keeps the old child's comments, followed by its own.
	 */
	public void setNonCommentChildNumber(int number, LispCommandNode newKid)
	{
		LispCommandNode replacee= getNonCommentChildNumber(number);

		ArrayList<CommentNode> oldComments= replacee.getComments();
		// This appends to the replaced node's own comment list, which then becomes the list given
		// to newKid.
		oldComments.addAll(newKid.getComments());

		newKid.clearComments();

		newKid.addAllComments(oldComments);
		newKid.setParent(this);

		childNodes.set(childNodes.indexOf(replacee), newKid);
	}

	protected void throwException(String reason, String line, String name) throws Exception
	{
		// Uses the line number and offset stored by the constructor to say where parsing failed.
		throw new Exception("Error on line #: "+ this.lineNumber +" at char #: " + this.offset + "\nContent: " + line + "\nReason: " + reason+ "\nCaught By:" + name);
	}


	/**
	 * Ensure that the comments for this node are only separated in this fashion:
	 * Any lastline comments left on the last child
	 * Any comments are stacked at the beginning of a thislinecomment
	 */
	public void organizeComments()
	{

		// Folds comment children into the comments of neighbouring nodes. A trailing comment joins
		// the child before it. A leading comment gathers all comments that follow it, of any kind,
		// and then joins the next child. A same-line comment gathers only the same-line comments
		// that follow it.
		for(int i=0; i < childNodes.size(); i++)
		{
			LispCommandNode kid= childNodes.get(i);

			//Comment on its own line
			if (kid instanceof CommentNode)
			{
				//is a lastlinecomment
				if (((CommentNode)kid).lastLine && i > 0)
				{
					//Add as last lastLineComment on the last child
					childNodes.get(i-1).addComment((CommentNode)kid);
					// Removing shifts later children down, so i is stepped back to revisit slot i.
					childNodes.remove(kid);
					i--;
				}
				//Is a non lastline comment
				else
				{
					//is a startline comment
					if (((CommentNode)kid).nextLine)
					{
						//Add all following consecutive comments to this one
						for (; i < childNodes.size()-1; )
						{
							// Each following comment is moved into kid, so the loop keeps looking
							// at slot i+1 until a non-comment child appears there.
							if(childNodes.get(i+1) instanceof CommentNode)
							{
								kid.addComment((CommentNode)childNodes.get(i+1));
								childNodes.remove((CommentNode)childNodes.get(i+1));
							}
							else 
							{
                                break;
                            }
                        }
						//No following child to attach to
						if (i >= childNodes.size()-1)
						{
							// A leading comment with no child after it stays in the list, carrying
							// its gathered comments.
							continue;
						}
						//Append this comment to the end of the next child, as a startline
						childNodes.get(i+1).addComment((CommentNode)kid);
						// No step back is needed: the child that moves into slot i is not a
						// comment, so skipping it loses nothing.
						childNodes.remove(kid);
					}
					else if (((CommentNode)kid).thisLine)
					{
						// Stops at the first child that is not a same-line comment, so a leading
						// or trailing comment ends the group.
						for (; i < childNodes.size()-1 && childNodes.get(i+1) instanceof CommentNode && ((CommentNode)childNodes.get(i+1)).thisLine; )
						{
							kid.addComment((CommentNode)childNodes.get(i+1));
							childNodes.remove((CommentNode)childNodes.get(i+1));
						}
					}
				}
			}
		}

	}

	/**
	 * Expects the tokenizer to be placed just inside an opening parenthesis. The closing ")" is
	 * read and not added as a child.
	 */
	protected void makeChildren() throws Exception {
	    
	    Pair<String, Integer> token= tokenizer.getNextToken(); //should be on first child now 
        
        
	    // The loop also stops at an "EOF" token whose number is negative, so a missing ")" cannot
	    // make it loop forever.
	    while(!token.getFirst().equalsIgnoreCase(")") && !(token.getFirst().equals("EOF") && token.getSecond() < 0)) {
            this.addChild(tokenizer.interpretToken(token));
            
            token= tokenizer.getNextToken(); 
            
        }
	    
	    // Comments are regrouped before the end-of-file check, so they are already organized when
	    // the exception is thrown.
	    organizeComments();
	    
	    // Reaching the end of the file here means the closing ")" was never found.
	    if(token.getFirst().equals("EOF") && token.getSecond() < 0)
            throwException("unexpected end of file (EOF) encountered when adding child nodes, ')' expected.\nParsing node of type: "+ this.getClass().getSimpleName(),  tokenizer.getLine(), this.command);
	}
	
	public void clearChildren() {
	    this.childNodes.clear();
	}
	
	/**
	 * Used to collect all the comments for each child up till some index (paramter)
	 * then returns that child as well
	 * 
	 * LispCommandNode listOfNodes- all nodes
	 * int startIndex- node to start search from
	 *  
	 * @return <LispCommandNode, Vector<<Integer, CommentNode>>>
	 * 
	 * first- index of next child
	 * second- contains:
	 *                      first- commandNode
	 *                      second- vector of Pair(int, CommentNode) for each comment detected 
	 * 
	 */
	public static Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>> collectCommentsAndGetNext(LispCommandNode listOfNodes, int startIndex) {
	    
	    // A startIndex equal to the child count is accepted and gives -1 with an empty comment
	    // list; an index outside 0..size gives null.
	    if(startIndex <= listOfNodes.getChildNodes().size() && startIndex >= 0) {
            Vector<Pair<Integer, CommentNode>> comments= new Vector<Pair<Integer, CommentNode>>();
            
            // Comments passed on the way are recorded with their raw list indexes. The first
            // non-comment child ends the scan, and i+1 is returned as the next start.
            for(int i=startIndex; i<listOfNodes.getChildNodes().size(); i++) {                
                if(listOfNodes.getChildNodes().get(i) instanceof CommentNode)
                    comments.add(new Pair<Integer, CommentNode>(i, (CommentNode)listOfNodes.getChildNodes().get(i)));
                else 
                    return new Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>>(i+1, 
                            new Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>(listOfNodes.getChildNodes().get(i), comments));
            }
            
            // Only comments remained, so the next index is -1 and the node is null.
            return new Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>>(-1, 
                    new Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>(null, comments));
        }
	    
	    return null;
	}

	
	/**
	 * Returns child node of this one that matches the command and type of
	 * the requested type and command
	 * 
	 * @param type
	 * @param command
	 */	
	public LispCommandNode getChildByCommandAndType(String type, String command) {
        
        //Special syntax for colon nodes
        command= (type.equalsIgnoreCase("colon")? (command.startsWith(":")? command: ":" + command) : command);
                    
        // Returns the first matching child in list order. For "colon" a missing ":" is added to
        // command first, so "key" and ":key" both find ":key".
        for (LispCommandNode l : this.childNodes) {
            if(type.equalsIgnoreCase("colon")) {
                if (l instanceof ColonNode && l.getCommand().equalsIgnoreCase(command))
                    return l;
            }
            else if(type.equalsIgnoreCase("identifier")) {
                if (l instanceof IdentifierNode && l.getCommand().equalsIgnoreCase(command))
                    return l;
            }
            else if(type.equalsIgnoreCase("functioncall")) {
                if (l instanceof FunctionCallNode && l.getCommand().equalsIgnoreCase(command))
                    return l;                
            }
            else if(type.equalsIgnoreCase("function")) {
                if (l instanceof FunctionNode && l.getCommand().equalsIgnoreCase(command))
                    return l;
            }
            else if(type.equalsIgnoreCase("generallist")) {
                // A general list is matched by the printed text of its first child, comments
                // included, rather than by its own command.
                if(l instanceof GeneralListNode && l.getChildNodes().size() > 0 && l.getChildNodes().get(0).toString().equalsIgnoreCase(command))
                    return l;
            }
        }
        return null;
    }

	/**
     * Retrieve all the children that match some command and type
     * All ends up being returned as a Vector<LispCommandNode>
     * Looking for 'command' for command, 'type' for type
     *
     * @param command, type
     * @return all matching children
     */
    public Vector<LispCommandNode> getChildrenByCommandAndType(String type, String command) {
        
        //Special syntax for colon nodes
        command= (type.equalsIgnoreCase("colon")? (command.startsWith(":")? command: ":" + command) : command);
        Vector<LispCommandNode> ret= new Vector<LispCommandNode>();
        
        // Collects every match in list order. A general list is matched by its first child printed
        // with comments both around and inside, while the other types compare getCommand of the
        // child itself.
        for (LispCommandNode l : this.childNodes) {
            if(l.getCommand().equalsIgnoreCase(command) && type.equalsIgnoreCase("colon") && l instanceof ColonNode)
                ret.add(l);
                    
            else if(l.getCommand().equalsIgnoreCase(command) && type.equalsIgnoreCase("identifier") && l instanceof IdentifierNode)
                ret.add(l);
               
            else if(l.getCommand().equalsIgnoreCase(command) && type.equalsIgnoreCase("functioncall") && l instanceof FunctionCallNode)
                ret.add(l);
            
            else if(l.getCommand().equalsIgnoreCase(command) && type.equalsIgnoreCase("function") && l instanceof FunctionNode)
                ret.add(l);
            
            else if(l.getChildNodes().size() > 0 && l.getChildNodes().get(0).toString("",false, true, true).equalsIgnoreCase(command) && type.equalsIgnoreCase("generallist") && l instanceof GeneralListNode)
                ret.add(l);
        }
        
        return ret;
    }
    
    
    /**
     * Retrieve a vector of GeneralListNode children that have to first element as an Identifier with text that matches 'command' 
     *
     * @param command
     * @return all ( command ...)
     */
    public Vector<LispCommandNode> getChildListsByCommandRecursively(String command) {
        Vector<LispCommandNode> ret= new Vector<LispCommandNode>();
        
        // A list whose first child is an identifier equal to command is returned alone; lists
        // nested inside it are not searched.
        if(this instanceof GeneralListNode && getChildNodes().size() > 0 && getChildNodes().get(0) instanceof IdentifierNode && getChildNodes().get(0).getCommand().equalsIgnoreCase(command)) {
            ret.add(this);
            return ret;
        }
        
        else if(this instanceof MinChildNode) {
            // A MinChildNode is searched through its first child only, which must exist.
            ret.addAll(getChildNodes().get(0).getChildListsByCommandRecursively(command));
            return ret;
        }
        else {
            // Only these four node kinds are searched further; identifiers, colons and comments
            // are passed over.
            for(LispCommandNode l : childNodes) {
                if(l instanceof MinChildNode)
                    ret.addAll(l.getChildListsByCommandRecursively(command));
                else if(l instanceof FunctionCallNode)
                    ret.addAll(l.getChildListsByCommandRecursively(command));
                else if(l instanceof FunctionNode)
                    ret.addAll(l.getChildListsByCommandRecursively(command));
                else if(l instanceof GeneralListNode)
                    ret.addAll(l.getChildListsByCommandRecursively(command));
            }
        }
       
        return ret;
    }
    
    /**
     * Retrieve all the children thats of a certain type
     * All ends up being returned as a Vector<LispCommandNode>
     * 
     * 
     * @param type
     * @return
     */
    public Vector<LispCommandNode> getChildrenByType(String type) {
        // Direct children only, in list order; an unknown type name gives an empty result.
        Vector<LispCommandNode> ret = new Vector<LispCommandNode>();

        for (LispCommandNode l : this.childNodes) {
            if (type.equalsIgnoreCase("colon") && l instanceof ColonNode)
                ret.add(l);

            else if (type.equalsIgnoreCase("identifier") && l instanceof IdentifierNode)
                ret.add(l);

            else if (type.equalsIgnoreCase("functioncall") && l instanceof FunctionCallNode)
                ret.add(l);

            else if (type.equalsIgnoreCase("function") && l instanceof FunctionNode)
                ret.add(l);

            else if (type.equalsIgnoreCase("generallist") && l instanceof GeneralListNode) 
                ret.add(l);
        }

        return ret;
    }

    /**
     * See getChildrenByType, this works across nodes recursively
     *
     * @param type
     * @return
     */
    public LispCommandNode getFirstTypeRecursively(String type) {

        // The node itself is checked first, so a match returns this node without looking at its
        // children.
        if (type.equalsIgnoreCase("colon") && this instanceof ColonNode)
            return this;

        else if (type.equalsIgnoreCase("identifier") && this instanceof IdentifierNode)
            return this;

        else if (type.equalsIgnoreCase("functioncall") && this instanceof FunctionCallNode)
            return this;

        else if (type.equalsIgnoreCase("function") && this instanceof FunctionNode)
            return this;

        else if (type.equalsIgnoreCase("generallist") && this instanceof GeneralListNode)
            return this;


        // Colon nodes are found only among direct children. For the other types the search also
        // goes into MinChildNode children, and into the first two non-comment children of a
        // ConditionalNode; other kinds of children are not entered.
        for (LispCommandNode l : this.childNodes) {
            LispCommandNode n;
            
            if (type.equalsIgnoreCase("colon") && l instanceof ColonNode)
                return l;
            
            else if (type.equalsIgnoreCase("identifier")){
                if (l instanceof IdentifierNode)
                    return l;

                else if (l instanceof MinChildNode) {
                    n= l.getFirstTypeRecursively(type);
                    if(n != null)
                        return n;
                }
                else if(l instanceof ConditionalNode) {
                    // The condition is searched first, then the then part.
                    n= l.getNonCommentChildNumber(1);
                    if(n != null)
                        n= n.getFirstTypeRecursively(type);
                    
                    if(n != null)
                        return n;
                    else {
                        n= l.getNonCommentChildNumber(2);
                        if(n != null)
                            n= n.getFirstTypeRecursively(type);
                        if(n != null)
                            return n;
                    }
                }
            }

            else if (type.equalsIgnoreCase("functioncall")) {
                if (l instanceof FunctionCallNode)
                    return l;

                else if (l instanceof MinChildNode) {
                    n= l.getFirstTypeRecursively(type);
                    if(n != null)
                        return n;
                }
                else if(l instanceof ConditionalNode) {
                    // The condition is searched first, then the then part.
                    n= l.getNonCommentChildNumber(1);
                    if(n != null)
                        n= n.getFirstTypeRecursively(type);
                    
                    if(n != null)
                        return n;
                    else {
                        n= l.getNonCommentChildNumber(2);
                        if(n != null)
                            n= n.getFirstTypeRecursively(type);
                        if(n != null)
                            return n;
                    }
                }
            }

            else if (type.equalsIgnoreCase("function")) {
                if (l instanceof FunctionNode)
                    return l;

                else if (l instanceof MinChildNode) {
                    n= l.getFirstTypeRecursively(type);
                    if(n != null)
                        return n;
                }
                else if(l instanceof ConditionalNode) {
                    // The condition is searched first, then the then part.
                    n= l.getNonCommentChildNumber(1);
                    if(n != null)
                        n= n.getFirstTypeRecursively(type);
                    
                    if(n != null)
                        return n;
                    else {
                        n= l.getNonCommentChildNumber(2);
                        if(n != null)
                            n= n.getFirstTypeRecursively(type);
                        if(n != null)
                            return n;
                    }
                }
            }

            else if (type.equalsIgnoreCase("generallist")) {
                if (l instanceof GeneralListNode)
                    return l;

                else if (l instanceof MinChildNode) {
                    n= l.getFirstTypeRecursively(type);
                    if(n != null)
                        return n;
                }
                else if(l instanceof ConditionalNode) {
                    // The condition is searched first, then the then part.
                    n= l.getNonCommentChildNumber(1);
                    if(n != null)
                        n= n.getFirstTypeRecursively(type);
                    
                    if(n != null)
                        return n;
                    else {
                        n= l.getNonCommentChildNumber(2);
                        if(n != null)
                            n= n.getFirstTypeRecursively(type);
                        if(n != null)
                            return n;
                    }
                }
            }
        }

        return null;
    }
	
}
