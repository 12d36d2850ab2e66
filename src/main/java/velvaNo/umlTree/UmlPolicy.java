/*
 * Models a policy element in a UML diagram. It holds the policy's antecedent, precondition,
 * postcondition and consequent, along with its global, always-apply, last-resort and ghost flags.
 * badFormat checks the panel text's layout, and the inner PolicyBuilder parses it, splitting the
 * text on "--" lines and turning each condition section into a Lisp node through the shared
 * tokenizer. The set, required and expected state lists feed runErrorMessages. That method warns
 * when the postcondition's states match neither the states the consequent sets nor, if it sets
 * none, the precondition's states. makeHighlight and undoHighlight briefly flash the element when
 * one of its required states executes.
 */
package velvaNo.umlTree;

import casa.policy.Policy;

import velvaNo.Exceptions.parseException;
import velvaNo.GraphicalInterface;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.LispCommandNode;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Vector;

public class UmlPolicy extends UmlNode
{
	protected Policy poly = null;
	protected boolean isGlobal = false;
	protected boolean alwaysApply = false;
	protected boolean lastResort = false;
	protected boolean isGhost = false;
	/**
	 * The antecedent starts as the Lisp text `(NIL) rather than null, so getAntecedent has a value
	 * before any parse; the other three parts stay null until they are set.
	 */
	protected Object antecedent = "`(NIL)", precondition = null, postcondition = null, consequents = null;
	protected Vector<String> setStates = new Vector<String>(), reqStates = new Vector<String>(), expStates = new Vector<String>();
	protected ArrayList<CommentNode> globalComments = new ArrayList<CommentNode>();
	/**
	 * Rows 0 to 3 hold the diagram coordinates of the antecedent, precondition, postcondition and
	 * consequent, in that order, as getCoords reads them.
	 */
	protected int[][] antPrePostConsCoords;
	
	public UmlPolicy(UmlNode parent)
	{
		super(parent);
	}
	public void makeChildren() { }
	public String getName() {return name; }
	public void setName(String s){}
	protected void makeDefaultLispRep() {}
	public void updateLispRepresentation() {}
	public boolean updateDiagramChanges(GraphicalInterface gI) { return false;  }
	public void runErrorMessages()
	{
		if(setStates.size() > 0 && expStates.size() > 0)
		{
			// If every set state appears exactly in the expected list, no warning is given.
			// Otherwise the loops below look for any one case-insensitive match. Example: set
			// {"ON"} and expected {"on"} fail containsAll but match ignoring case, so no warning
			// is raised.
			if(!(expStates.containsAll(setStates)))
			{
				boolean invalid = true;
				for(String s: setStates)
				{
					for(String e: expStates)
					{
						if(e.equalsIgnoreCase(s))
						{
							invalid = false;
							break;
						}
					}
					// One matching pair is enough, so the outer loop stops as soon as the inner
					// loop finds it.
					if(!invalid)
						break;
				}
				if(invalid)
				{
					String errMssg = "Warning: the policy named '" + name + "' does not appear to set the state to one that's contained in it's postcondition.\n";
					errMssg += "PostStates: ";
					for(String s: expStates)
						errMssg += s + " ";
					errMssg += "\nSetStates: ";
					for(String s: setStates)
						errMssg += s + " ";
					errMssg += "\n\nConsequents:\n";
					errMssg += consequents instanceof LispCommandNode? ((LispCommandNode) consequents).toString("", true, false, true) : consequents.toString();
					errMssg += "\n";
					errorMessage(errMssg, isTestSuite);
				}
			}
		}
		else if(setStates.size() == 0 && expStates.size() > 0)
		{
			// With no set states visible, the postcondition must instead share a state with the
			// precondition, ignoring case; an empty required list leaves invalid true and always
			// produces the warning.
			boolean invalid = true;
			for(String r: reqStates)
			{
				for(String e: expStates)
				{
					if(e.equalsIgnoreCase(r))
					{
						invalid = false;
						break;
					}
				}
				if(!invalid)
					break;
			}
			if(invalid)
			{
				String errMssg = "Warning: the policy named '" + name + "' appears to specify a postcondition state that is not contained in its precondition nor is it set by the consequent.\n";
				errMssg += "PreStates: ";
				for(String s: reqStates)
					errMssg += s + " ";
				errMssg += "\nPostStates: ";
				for(String s: expStates)
					errMssg += s + " ";
				errMssg += "\nSetStates: ";
				if(setStates.size() > 0)
					for(String s: setStates)
						errMssg += s + " ";
				else
					errMssg += "none visible";
				errMssg += "\n\nConsequents:\n";
				errMssg += consequents instanceof LispCommandNode? ((LispCommandNode) consequents).toString("", true, false, true) : consequents.toString();
				errMssg += "\n";
				errorMessage(errMssg, isTestSuite);
			}
		}
	}
	public void makeElement() { }
	/**
	 * Looks up a section's coordinates by name, ignoring case and accepting the short forms pre,
	 * post and cons; any other name, including antecedent, gets row 0.
	 */
	public int[] getCoords(String name)
	{
		// Before the coordinate table exists, returns a two-element array holding the element's x
		// position and 0.
		if(antPrePostConsCoords == null)
		{
			int[] coords = new int[2];
			coords[0] = position.x;
			return coords;
		}
		handler.getZoomFactor();
		if(name.equalsIgnoreCase("precondition") || name.equalsIgnoreCase("pre"))
		{
			return antPrePostConsCoords[1];
		}
		if(name.equalsIgnoreCase("postcondition") || name.equalsIgnoreCase("post"))
		{
			return antPrePostConsCoords[2];
		}
		if(name.equalsIgnoreCase("consequent") || name.equalsIgnoreCase("cons"))
		{
			return antPrePostConsCoords[3];
		}
		else // anything else: ANTECEDENT
		{
			return antPrePostConsCoords[0];
		}
	}
	
	public boolean isGlobal()
	{
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal)
	{
		this.isGlobal = isGlobal;
	}
	
	public boolean alwaysApplies()
	{
		return alwaysApply;
	}
	
	public boolean isLastResort()
	{
		return lastResort;
	}
	
	public boolean isGhost()
	{
		return isGhost;
	}
	
	public String getPrecondition()
	{
		if(precondition instanceof String)
		{
			return (String) precondition;
		}
		return precondition.toString();
	}
	
	public String getPostcondition()
	{
		if(postcondition instanceof String)
		{
			return (String) postcondition;
		}
		return postcondition.toString();
	}

	public String getAntecedent()
	{
		if(antecedent instanceof String)
			return (String) antecedent;
		return antecedent.toString();
	}
	
	public String getConsequents()
	{
		if(consequents instanceof String)
		{
			return (String) consequents;
		}
		return consequents.toString();
	}
	
	/**
	 * Returns the live vector rather than a copy, so changes made by callers alter what
	 * runErrorMessages and makeHighlight see.
	 */
	public Vector<String> getStatesSet()
	{
		return setStates;
	}
	
	public Vector<String> getStatesExpected()
	{
		return expStates;
	}
	
	public Vector<String> getStatesRequired()
	{
		return reqStates;
	}
	
	/**
	 * Collects every quoted state that follows lispCommand. Each match trims s past the command
	 * and its opening quote, so the loop always moves forward. Example: for command X and text `X
	 * "on" X "off"`, the result is "\"on\"" and "\"off\"", with the quotes kept. A command with
	 * no quoted text after it, such as X given a variable, adds no state.
	 */
	protected Vector<String> parseStateInfo(Object[] cons, String lispCommand)
	{
		Vector<String> states = new Vector<String>();
		for(Object o: cons)
		{
			String s;
			if(o instanceof String)
				s = (String) o;
			else
				s = o.toString();
			while(s.contains(lispCommand))
			{
				if(s.contains(lispCommand))
				{
					int index = s.indexOf(lispCommand);
					s = s.substring(index + lispCommand.length());
					index = s.indexOf('"');
					// A command with no quote after it ends the scan of this value only; the next
					// element of cons is still read.
					if(index == -1)
						break;
					s = s.substring(index + 1);
					index = s.indexOf('"');
					String state = s.substring(0, index);
					states.add("\"" + state + "\"");
				}
			}
		}
		return states;
	}
	
	/**
	 * Holds the result of parsing one panel's text; from must be called first, since until then
	 * the getters return null or false. Warnings and panel-attribute rewrites go straight to the
	 * outer element.
	 */
	protected class PolicyBuilder
	{
		private boolean isGhost;
		private String name;
		private boolean isGlobal;
		private boolean lastResort;
		private boolean alwaysApply;
		private LispCommandNode antecedent;
		private LispCommandNode precondition;
		private LispCommandNode postcondition;
		private LispCommandNode consequent;
		
		public LispCommandNode getAntecedent()
		{
			return antecedent;
		}
		
		public LispCommandNode getPrecondition()
		{
			return precondition;
		}

		public LispCommandNode getPostcondition()
		{
			return postcondition;
		}

		public LispCommandNode getConsequent()
		{
			return consequent;
		}

		public boolean isGhost()
		{
			return isGhost;
		}

		public boolean isGlobal()
		{
			return isGlobal;
		}

		public boolean isLastResort()
		{
			return lastResort;
		}

		public boolean isAlwaysApply()
		{
			return alwaysApply;
		}

		public String getName()
		{
			return name;
		}
		
		/**
		 * Any non-null line passed here marks the policy as ghost; a misspelling is reported and
		 * then replaced by 'ghost' in the panel text, so later parses see the exact word.
		 */
		private void ghosting(String ghosting)
		{
			if(ghosting != null)
			{
				if(!ghosting.equalsIgnoreCase("ghost"))
				{
					errorMessage("Assuming " + ghosting +
							" meant ghost as there were no '<' symbols in it.\n" +
							"Remember that globals are of the form <<global OR always-apply OR last-resort>>\n" +
							"and that ghost is spelt 'ghost'", isTestSuite);
					getElement().setPanelAttributes(fixAttributesForGhosting(ghosting));
				}
				isGhost = true;
			}
		}
		
		/**
		 * always-apply and last-resort also set isGlobal, so one isGlobal test covers every global
		 * kind. An unknown marker still makes the policy global and is replaced by <<global>> in
		 * the panel text.
		 */
		private void globalular(String globular)
		{
			if(globular != null)
			{
				if(globular.equalsIgnoreCase("<<global>>"))
					this.isGlobal = true;
				else if(globular.equalsIgnoreCase("<<always-apply>>"))
				{
					this.alwaysApply = true;
					this.isGlobal = true;
				}
				else if(globular.equalsIgnoreCase("<<last-resort>>"))
				{
					this.lastResort = true;
					this.isGlobal = true;
				}
				else
				{
					errorMessage("Global policies must be either marked by <<global>> " +
									"<<always-apply>> or <<last-resort>>\n" +
									"The policy will be marked generic global", isTestSuite);
					this.isGlobal = true;
					getElement().setPanelAttributes(fixAttributesForGlobal(globular));
				}
			}
		}

		/**
		 * The text must split into exactly six parts at each "--" followed by a newline; part 0 is
		 * the header and parts 2 to 5 are antecedent, precondition, postcondition and consequent,
		 * in that order.
		 */
		public void from(String st) throws parseException
		{
			String[] sections = st.split("--\n");
			if(sections.length != 6)
				throw new parseException();
			headerSection(sections[0]);
			antecedentSection(sections[2]);
			preconditionSection(sections[3]);
			postconditionSection(sections[4]);
			consequentSection(sections[5]);
		}

		/**
		 * The last trimmed header line is always the name, and the lines before it are markers.
		 * Example: "<<global>>", "ghost", "Policy1" gives a global ghost policy named Policy1.
		 * With two lines, a leading '<' decides between a global marker and ghosting.
		 */
		private void headerSection(String st) throws parseException
		{
			String[] lines = linesOf(st);
			if(lines.length == 0)
				throw new parseException("no name attribute found");
			int offset = lines.length;
			this.name = lines[offset - 1];
			if(offset == 3)
			{
				//offset == 3 => 2 attributes to the header
				globalular(lines[0]);
				ghosting(lines[1]);
			}
			else if(offset > 1) //Components of header 2nd to last
			{
				if(lines[0].startsWith("<"))
				{
					globalular(lines[0]);
				}
				else
				{
					ghosting(lines[0]);
				}
			}
		}

		private void antecedentSection(String antecedent) throws parseException
		{
			// Cuts off everything before the first newline, which is the section's label line such
			// as _antecedent:_, and keeps the newline itself.
			antecedent = antecedent.substring(antecedent.indexOf("\n"));
			this.antecedent = makeLisp(antecedent, "Antecdent");
			// Antecedent and consequent are required: blank text makes makeLisp return null and
			// the parse fails here, whereas a blank precondition or postcondition is simply left
			// null.
			if(this.antecedent == null)
				throw new parseException("Antecedent is null");
		}

		private void preconditionSection(String precondition) throws parseException
		{
			precondition = precondition.substring(precondition.indexOf("\n"));
			this.precondition = makeLisp(precondition, "Precondition");
		}

		private void postconditionSection(String postcondition) throws parseException
		{
			postcondition = postcondition.substring(postcondition.indexOf("\n"));
			this.postcondition = makeLisp(postcondition, "Postcondition");
		}

		private void consequentSection(String consequent) throws parseException
		{
			consequent = consequent.substring(consequent.indexOf("\n"));
			this.consequent = makeLisp(consequent, "Consequent");
			if(this.consequent == null)
				throw new parseException("Consequent is null");
		}
		
		/**
		 * Returns null for blank text and rewrites NULL as NIL before parsing. The text is wrapped
		 * in parentheses so the tokenizer reads a single list, and the node returned is that
		 * list's non-comment child number 1, taken after the comment-organizing calls.
		 */
		private LispCommandNode makeLisp(String command, String sectionName) throws parseException
		{
			try
			{
				if(command.trim().length() == 0)
				{
					return null;
				}
				if(command.trim().equalsIgnoreCase("NULL"))
					command = "NIL";
				LispCommandNode retNode = null;
				retNode = tokenizer.parseString("(" + command + "\n)");
				if(retNode == null)
				{
					throw new parseException("Parsing " + sectionName + " returned a null object");
				}
				retNode.organizeComments();
				retNode.getNonCommentChildNumber(1).stealChildComments();
				command = retNode.getNonCommentChildNumber(1).toString(false, true);
				return retNode.getNonCommentChildNumber(1);
			}
			catch(Exception e)
			{
				// Every failure, including the parseException raised for a null result, is wrapped
				// again with the section name and the cause's message, so callers can tell which
				// section failed.
				throw new parseException(sectionName + " where the following occurred:\n{" + e.getMessage() + "}", e);
			}
		}
	}
	
	/**
	 * Builds new panel text. With no bad marker, <<global>> is prepended on its own tab-indented
	 * line; otherwise every literal occurrence of the bad marker is replaced.
	 */
	protected String fixAttributesForGlobal(String badGlobalRep)
	{
		String currentAttrs = this.getElement().getPanelAttributes();
		if(badGlobalRep == null)
		{
			return "\t<<global>>\n" + currentAttrs;
		}
		return currentAttrs.replace(badGlobalRep, "<<global>>");
	}
	
	private String fixAttributesForGhosting(String badGhosting)
	{
		String currentAttrs = this.getElement().getPanelAttributes();
		return currentAttrs.replace(badGhosting, "ghost");
	}
	
	/**
	 * Each line is trimmed so that markers, labels and "--" separators compare without surrounding
	 * spaces or tabs.
	 */
	private String[] linesOf(String str)
	{
		String[] rawLines = str.split("\n");
		String[] ret = new String[rawLines.length];
		for(int i = 0; i < ret.length; i++)
			ret[i] = rawLines[i].trim();
		return ret;
	}
	
	/**
	 * Returns true when the lines lack the expected layout: a header ending at a "--" line, a
	 * second block ending at "--", then four "--" lines followed by _antecedent:_,
	 * _precondition:_, _postcondition:_ and _consequent:_ in that order. Labels match ignoring
	 * case, and nothing is required after _consequent:_.
	 */
	protected boolean badFormat(String[] lines)
	{
		int index = 0;
		if(index == lines.length)
			return true;
		while(index < lines.length && !lines[index].equalsIgnoreCase("--"))
			index++;
		if(index >= lines.length)
			return true;
		index++;
		while(index < lines.length && !lines[index].equalsIgnoreCase("--"))
			index++;
		if(index < lines.length)
		{
			// When "--" is the last line, the label check is skipped, but the bounds check after
			// the next increment still reports bad format.
			if(index < lines.length - 1 && !lines[index + 1].equalsIgnoreCase("_antecedent:_"))
				return true;
		}
		else
			return true;

		// The two increments step past the "--" line and its label, so the next search starts on
		// the section body.
		index++;
		if( index >= lines.length)
			return true;
		index++;
		while(index < lines.length && !lines[index].equalsIgnoreCase("--"))
			index++;
		if(index < lines.length)
		{
			if(index < lines.length - 1 && !lines[index + 1].equalsIgnoreCase("_precondition:_"))
				return true;
		}
		else
			return true;
		
		index++;
		if( index >= lines.length)
			return true;
		index++;
		while(index < lines.length && !lines[index].equalsIgnoreCase("--"))
			index++;
		if(index < lines.length)
		{
			if(index < lines.length - 1 && !lines[index + 1].equalsIgnoreCase("_postcondition:_"))
				return true;
		}
		else
			return true;
		
		index++;
		if( index >= lines.length)
			return true;
		index++;
		while(index < lines.length && !lines[index].equalsIgnoreCase("--"))
			index++;
		if(index < lines.length)
		{
			if(index < lines.length - 1 && !lines[index + 1].equalsIgnoreCase("_consequent:_"))
				return true;
		}
		else
			return true;

		index++;
		if(index >= lines.length)
			return true;
		return false;
	}
	
	public void alertUserCorrectFormat(String error)
	{
		errorMessage("The provided representation cannot be safely parsed due to:\n" + error + "\nSee 'help' for correct UML representation.", isTestSuite);
	}
	
	/**
	 * Acts only when exeState exactly equals one of the required states. The flag stays set just
	 * long enough for makeElement to build the highlighted look, then is cleared so the next
	 * rebuild draws the plain look; undoHighlight is queued to do that rebuild.
	 */
	@Override
	public void makeHighlight(String exeState)
	{
		if(reqStates.contains(exeState)){
			highlighted = true;
			this.makeElement();
			this.repaintElement();
			highlighted = false;
			
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					// The one-second timer starts when this queued task runs, not when the
					// highlight was drawn.
					undoHighlight(System.currentTimeMillis());
				}
			});		
		}
	}
	
	@Override
	public void undoHighlight(final long startExecutionHighlight)
	{
		// Re-queues itself on the event thread until 1000 ms have passed, then rebuilds and
		// repaints the element without the highlight.
		if(System.currentTimeMillis() - startExecutionHighlight >= 1000){
			this.makeElement();
			this.repaintElement();
		}
		else{
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					undoHighlight(startExecutionHighlight);
				}
			});
		}
	}
}
