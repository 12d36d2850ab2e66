package velvaNo.lispTree;

import casa.util.Pair;

import com.baselet.element.GridElement;

import java.util.Vector;

/*
 * class to contain many top level lisp commands associated with a given .lisp file. This was created to
 * help facilitate easy putting of diagram specific objects on the UML canvas. Also makes it easier to
 * remove and replace a diagram in the one and only main.lisp file for a comma project. This only holds
 * the nodes that are created and parsed, they are not interpreted.
 * It is a String-to-Lisp Command Node mapping with string as the parsed name the command and index of the Vector as the place it is in the overall file.
 * This structure preserves order of lisp commands.
 */
public class AbstractLispFile {
	/**
	 * Vector order is file order. Names are compared case-insensitively, and the first match wins.
	 */
	Vector<Pair<String,LispCommandNode>> commands = new Vector<Pair<String,LispCommandNode>>();
	
	public AbstractLispFile(Vector<Pair<String,LispCommandNode>> parsedFile){
		if(parsedFile != null){
			// A null argument leaves the list empty. Otherwise the caller's vector is used as-is,
			// so changes are shared with the caller.
			commands = parsedFile;
		}
	}
	
	public Vector<Pair<String,LispCommandNode>> getCommands(){
		return commands;
	}
	
	public int getNumberOfNonComments(){
		int count = 0;
		for(Pair<String,LispCommandNode> com: commands){
			if(com.getSecond() instanceof CommentNode){
				continue;
			}
			count++;
		}
		return count;
	}
	
	public int getNumberOfDefuns(){
		int count = 0;
		for(Pair<String,LispCommandNode> com: commands){
			if(com.getSecond() instanceof DefunNode){
				count++;
			}
		}
		return count;
	}
	
	/*
	 * adds to the string to LispCommandNode mapping, or replaces the command if the name already exists
	 */
	public void addCommand(String newName, LispCommandNode lcn){
		// An existing name keeps its position; only its node is replaced.
		for(Pair<String,LispCommandNode> p: commands){
			if(p.getFirst().equalsIgnoreCase(newName)){
				swapCommand(newName, lcn);
				return;
			}
		}
		commands.add(new Pair<String,LispCommandNode>(newName, lcn));
	}
	
	public LispCommandNode getCommand(String name){
		// Only the lookup name is trimmed, not the stored names.
		name = name.trim();
		for(Pair<String,LispCommandNode> lcn: commands){
			if(lcn.getFirst().equalsIgnoreCase(name)){
				return lcn.getSecond();
			}
		}
		return null;
	}
	
	public LispCommandNode getCommand(int index){
		if(index < commands.size() && index >= 0){
			return commands.get(index).getSecond();
		}
		return null;
	}
	

	/**
	 * One-based count over non-comment commands, skipping defuns whose last non-comment child is a
	 * conversation command. Any number of 1 or less returns the first such command.
	 */
	public LispCommandNode getCodeBlockNumber(int number){
		for(Pair<String,LispCommandNode> n: commands){
			if(n.getSecond() instanceof CommentNode){
				continue;
			}
			if(n.getSecond() instanceof DefunNode && n.getSecond().getNonCommentChildNumber(n.getSecond().getNumberOfNonCommentNodes()).getCommand().equalsIgnoreCase("conversation")){
				continue;
			}
			if(--number <= 0){
				return n.getSecond();
			}
		}
		return null;
	}

	/*
	 * 
	 * @param name is the fully qualified concrete entity's class and name
	 * @return returns the lcn that contains that information if such exists
	 * returns null if not found
	 * gets concrete entities
	 */
	public LispCommandNode getConcreteLispCommand(String name){
		name = name.trim();
		for(Pair<String,LispCommandNode> lcn: commands){
			if(lcn.getFirst().equalsIgnoreCase("List")){
				LispCommandNode listNode = lcn.getSecond();
				if(listNode.getChildNodes().size() >=2){
					LispCommandNode templateUsed = listNode.getNonCommentChildNumber(1);
					LispCommandNode nameRep = listNode.getNonCommentChildNumber(2);
					if( templateUsed instanceof IdentifierNode && 
							nameRep instanceof StringNode){
						// Key is the unquoted string, a dash, then the template name. Template
						// Agent with string "a1" gives "a1-Agent".
						String testName =nameRep.toString().replaceAll("\"","").trim()+"-"+templateUsed.getCommand().trim();
						if(testName.equalsIgnoreCase(name)){
							return listNode;
						}
					}
						
				}
			}
		}
		return null;
	}
	
	/*
	 * replaces named command with newCommand. does nothing if not found
	 */
	public void swapCommand(String name, LispCommandNode newCommand){
		for(Pair<String,LispCommandNode> lcn: commands){
			if(lcn.getFirst().equalsIgnoreCase(name)){
				lcn.setSecond(newCommand);
				return;
			}
		}
	}
	
	/*
	 * replaces nameCommand at index with newCommand. does nothing if not found or index is invalid
	 */
	public void swapCommand(int index, LispCommandNode newCommand){
		if(index < commands.size() && index >= 0){
			commands.get(index).setSecond(newCommand);
		}
	}
	

	public void swapCodeBlock(int number, LispCommandNode clcn){
		for(Pair<String,LispCommandNode> n: commands){
			if(n.getSecond() instanceof CommentNode){
				continue;
			}
			if(n.getSecond() instanceof DefunNode && n.getSecond().getNonCommentChildNumber(n.getSecond().getNumberOfNonCommentNodes()).getCommand().equalsIgnoreCase("conversation")){
				continue;
			}
			// Same counting as getCodeBlockNumber, so the two methods address the same entry.
			if(--number <= 0){
				n.setSecond(clcn);
				return;
			}
		}
	}
	
	/*
	 * renames first instance of oldName to newName
	 */
	public void renameCommand(String oldName, String newName){
		for(Pair<String,LispCommandNode> lcn: commands){
			if(lcn.getFirst().equalsIgnoreCase(oldName)){
				lcn.setFirst(newName);
				return;
			}
		}
	}
	
	/*
	 * returns a new abstract lisp file sharing this file's command list
	 */
	@Override
	public AbstractLispFile clone(){
		return new AbstractLispFile(commands);
	}
	
	/*
	 * removes the command of name @param name
	 */
	public void removeCommand(String name){
		int index = -1;
		for(Pair<String,LispCommandNode> com: commands){
			if(com.getFirst().equalsIgnoreCase(name.trim())){
				index = commands.indexOf(com); 
				break;
			}
		}
		if(index == -1){return;}
		commands.remove(index);
	}
	
	/*
	 * re-orders the code to place ge1 before ge2 in the code.
	 */
	public void putBefore(GridElement ge1, GridElement ge2){
		int ind1 = getPosition(ge1,true);
		int ind2 = getPosition(ge2,true);
		if(ind1 == -1 || ind2 == -1){
			return;
		}
		// Removing ind1 shifts later entries down by one. With ind1=1 and ind2=4, ge2 moves to 3,
		// and inserting at 3 puts ge1 just before it.
		if(ind2 > ind1){
			ind2--;
		}
		commands.insertElementAt(commands.remove(ind1), ind2);
	}
	
	public int getPosition(GridElement ge, boolean considerComments){
		String name = ge.getPanelAttributes();
		// The name is the text two characters past the first ":" up to the next newline, e.g.
		// "Policy: p1\n..." gives "p1". A newline must follow the name.
		name = name.substring(name.indexOf(":")+2);
		name = name.substring(0,name.indexOf("\n")).trim();
		int index = -1;
		for(Pair<String,LispCommandNode> c: commands){
			// With considerComments false, the returned position counts only non-comment entries
			// before the match.
			if(c.getFirst().trim().equalsIgnoreCase(name)){
				return index+1;
			}
			if(c.getSecond() instanceof CommentNode && !considerComments){
				continue;
			}
			index++;
		}
		return -1;
	}

}
