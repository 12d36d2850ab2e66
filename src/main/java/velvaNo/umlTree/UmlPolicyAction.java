package velvaNo.umlTree;

import casa.util.Pair;

import velvaNo.Exceptions.parseException;
import velvaNo.GraphicalInterface;
import velvaNo.ParsingUtility;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;

import java.util.Vector;

/**
 * A policy written in an init file of the action-level diagram. It is read, shown and edited as
 * UmlPolicySpeechAct does, but it has no parent conversation: it sits under a file node and must
 * stay global, so its representation is the whole (agent.put-policy (policy ...) ...) form.
 */
public class UmlPolicyAction extends UmlPolicy
{

	/**
	 * @param p the (agent.put-policy (policy ...) [:always-apply T | :last-resort T]) form, or the
	 *            (policy ...) form when global is false
	 * @param parent the node holding the policy, normally a file node
	 * @param global true when p is wrapped in agent.put-policy
	 */
	public UmlPolicyAction(LispCommandNode p, UmlNode parent, boolean global)
	{
		super(parent);
		// The text is greyed unless the policy is written in a file or on the diagram.
		if(!(parent instanceof UmlFileNode) && !(parent instanceof UmlBlankNodeAction))
			fontColor="#5A5A5A";
		
		if(global)
		{
			isGlobal = true;
			// Child 1 is the wrapped policy, so modifiers are read from child 2 onward. The scan
			// stops at the first modifier whose value is not NIL.
			for(int i = 2; i <= p.getNumberOfNonCommentNodes(); i++)
			{
				LispCommandNode modifier = p.getNonCommentChildNumber(i);
				if(modifier.getCommand().toLowerCase().contains("always-apply"))
				{
					alwaysApply = !modifier.getChildNodes().get(0).getCommand().trim().equalsIgnoreCase("NIL");
					if(alwaysApply)
						break;
				}
				else if(modifier.getCommand().toLowerCase().contains("last-resort"))
				{
					lastResort = !modifier.getChildNodes().get(0).getCommand().trim().equalsIgnoreCase("NIL");
					if(lastResort)
						break;
				}
			}
			// Comments on the put-policy call are kept apart so globalizeLispRepresentation can
			// reattach them to the wrapper.
			this.globalComments.addAll(p.getComments());
			p = p.getNonCommentChildNumber(1);
		}
		this.lispRepresentation = p;
		comments.addAll(p.getComments());
		
		highlightColor = "red";
		width = 200;
		height = 144+16;
		antPrePostConsCoords = new int[4][2];
		// Initial section offsets. updateDiagramChanges recomputes them from the text's line
		// counts.
		antPrePostConsCoords[0] = new int[]{position.x,40};
		antPrePostConsCoords[1] = new int[]{position.x,80};
		antPrePostConsCoords[2] = new int[]{position.x,120};
		antPrePostConsCoords[3] = new int[]{position.x,160};
		
		// (policy antecedent consequents ["doc"] :keyword value ...)
		Pair<Integer,LispCommandNode> ante = p.getNextNonCommentChild(0);
		this.antecedent = ante.getSecond();
		Pair<Integer,LispCommandNode> cons = p.getNextNonCommentChild(ante.getFirst());
		this.consequents = cons.getSecond();
		Pair<Integer,LispCommandNode> colon = p.getNextNonCommentChild(cons.getFirst());
		if(colon != null && !(colon.getSecond() instanceof ColonNode))
		{
			this.docString = colon.getSecond();
			colon = p.getNextNonCommentChild(colon.getFirst());
		}
		// Keys are matched by substring, and a key with no value is ignored.
		while(colon != null)
		{
			String s = colon.getSecond().getCommand().toLowerCase();
			if(s.contains("precondition") && colon.getSecond().getChildNodes().size() > 0)
				this.precondition = colon.getSecond().getChildNodes().get(0);
			else if(s.contains("postcondition") && colon.getSecond().getChildNodes().size() > 0)
				this.postcondition = colon.getSecond().getChildNodes().get(0);
			else if(s.contains("name") && colon.getSecond().getChildNodes().size() > 0)
				this.name = colon.getSecond().getChildNodes().get(0).toString();
			else if(s.contains("ghost") && colon.getSecond().getChildNodes().size() > 0)
				this.isGhost = !colon.getSecond().getChildNodes().get(0).getCommand().trim().equalsIgnoreCase("NIL");
			colon = p.getNextNonCommentChild(colon.getFirst());
		}
		
		this.reqStates = statesOf(precondition, "conversation.get-state");
		this.expStates = statesOf(postcondition, "conversation.get-state");
		this.setStates = statesOf(consequents, "conversation.set-state");
		
		makeElement();
		updateLispRepresentation();
	}
	
	/**
	 * The quoted states that follow the given call in the code, in both the lower-case and the
	 * upper-case spelling of the call. Null code has none.
	 */
	private Vector<String> statesOf(Object code, String stateCall)
	{
		if(code == null)
			return new Vector<String>();
		Vector<String> states = parseStateInfo(new Object[]{code}, stateCall.toUpperCase());
		states.addAll(parseStateInfo(new Object[]{code}, stateCall.toLowerCase()));
		return states;
	}
	
	/**
	 * Sets the documentation as non-comment child 3 of the (policy ...) form and, for a global
	 * policy, wraps the form in agent.put-policy.
	 */
	private void writeDocAndWrapper()
	{
		try
		{
			// Text starting with a backquote, quote, parenthesis or comma is left as a Lisp
			// expression. Anything else is quoted, so hello becomes "hello".
			if(!docString.toString().startsWith("`") && 
					!docString.toString().startsWith("'") &&
					!docString.toString().startsWith("(") &&
					!docString.toString().startsWith(","))
			{
				docString = docString.toString().startsWith("\"")?docString:"\""+docString;
				docString = docString.toString().endsWith("\"")?docString:docString+"\"";
			}
			LispCommandNode doc = tokenizer.parseString(docString.toString());
			// A policy written without documentation gets it right after its consequents.
			if(lispRepresentation.getNonCommentChildNumber(3) instanceof ColonNode || lispRepresentation.getNonCommentChildNumber(3) == null)
				lispRepresentation.insertNonCommentChild(doc, lispRepresentation.getChildNodes().indexOf(lispRepresentation.getNonCommentChildNumber(2)) + 1);
			else
				lispRepresentation.setNonCommentChildNumber(3, doc);
			
			if(isGlobal)
				globalizeLispRepresentation();
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Doc String of policy '").append(name).append("' where the following occurred:\n").append(e.getMessage()).toString(), isTestSuite);
		}
	}
	
	/**
	 * Wraps the lisp representation in an agent.put-policy call with its comments and modifier.
	 */
	private void globalizeLispRepresentation()
	{
		try
		{
			// alwaysApply takes precedence over lastResort, so at most one flag is emitted, always
			// with the value T.
			FunctionNode fn = new FunctionNode(0,0,"Function","agent.put-policy",tokenizer,false);
			fn.addAllComments(this.globalComments);
			fn.addChild(lispRepresentation.clone());
			if(alwaysApply || lastResort)
			{
				ColonNode modifier = new ColonNode(0,0,"Colon",alwaysApply?":always-apply":":last-resort",tokenizer,false);
				modifier.addChild(new IdentifierNode(0,0,"Identifier","T",tokenizer,false));
				fn.addChild(modifier);
			}
			lispRepresentation = fn;
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Global Policy Build : Unable to create a lisp representation for '").append(name).append("' where the following occurred:\n").append(e.getMessage()).toString(), this.isTestSuite);
		}
	}
	
	/**
	 * Applies the panel text, or when nothing can be read from the panel (no element yet) only
	 * writes the documentation and the put-policy wrapper.
	 */
	@Override
	public void updateLispRepresentation()
	{
		if(!updateDiagramChanges(null) && !lispRepresentation.getCommand().equalsIgnoreCase("agent.put-policy"))
			writeDocAndWrapper();
	}
	
	@Override
	public void makeElement()
	{
		// Without a handler there is nothing to draw on.
		if(handler == null)
			return;
		if(isGlobal)
			defaultColor = "#A8FFA3";
		else
			defaultColor = "orange";
		// The element is cloned from the template once. Listeners and position are set only at
		// that time.
		if(element == null)
		{
			element = this.regularClass.CloneFromMe();
			element.setAdditionalAttributes("");
			this.makeListeners();
			this.setPositionAndDimensions();
		}
		StringBuilder attr = new StringBuilder();
		if(this.isGlobal)
		{
			// The stereotype shows always-apply, else last-resort, else global.
			attr.append("\t<<").append(this.alwaysApply?"always-apply":this.lastResort?"last-resort":"global").append(">>\n");
		}
		if(isGhost)
			attr.append("\tghost\n");
		attr.append("\t").append(this.getName()).append("\n--\n");
		attr.append("bg=").append(highlighted?highlightColor:defaultColor).append("\n");
		attr.append("fg=").append(fontColor).append("\n--\n");
		// Tabs become two spaces in the displayed text.
		attr.append("_antecedent:_\n\t").append(((LispCommandNode)antecedent).toString("", false, false, true).replaceAll("\t", "  ")).append("\n--\n");
		attr.append("_precondition:_\n\t");
		if(precondition != null)
			attr.append(((LispCommandNode)precondition).toString("", false, false, true).replaceAll("\t", "  "));
		attr.append("\n--\n_postcondition:_\n\t");
		if(postcondition != null)
			attr.append(((LispCommandNode)postcondition).toString("", false, false, true).replaceAll("\t", "  "));
		attr.append("\n--\n_consequent:_\n");
		attr.append("\t").append(((LispCommandNode)consequents).toString("", false, false, true).replaceAll("\t", "  ")).append("\n");
		// The height follows the number of lines, e.g. 10 newlines give 36+17*(10-6) = 104.
		height = 36+17*((ParsingUtility.charCounter(attr.toString(), '\n'))-6);
		
		setDimensions();
		// Added after the height is computed, so it does not count as a line.
		attr.append("\n");
		element.setPanelAttributes(attr.toString());
		this.attributes = attr;
	}
	
	/**
	 * Reads the panel text with a PolicyBuilder and rebuilds the (policy ...) form and its
	 * put-policy wrapper from it. Every early return leaves the current representation untouched.
	 */
	@Override
	public boolean updateDiagramChanges(GraphicalInterface holder)
	{
		// Without an element there are no panel attributes to read.
		if(element == null)
			return false;
		// A global policy is edited in its unwrapped form, on a copy.
		LispCommandNode tempRepresentation = lispRepresentation;
		if(tempRepresentation.getCommand().equalsIgnoreCase("agent.put-policy"))
			tempRepresentation = tempRepresentation.getNonCommentChildNumber(1);
		tempRepresentation = tempRepresentation.clone();
		UmlPolicy.PolicyBuilder builder = new UmlPolicy.PolicyBuilder();
		try
		{
			builder.from(getElement().getPanelAttributes());
		}
		catch(parseException e)
		{
			alertUserCorrectFormat(e.getMessage());
			return false;
		}
		// Renaming is refused if a sibling policy already uses the name, compared
		// case-insensitively.
		if(!builder.getName().equalsIgnoreCase(name) && getParent() != null)
		{
			for(UmlNode p : getParent().getMyUmlChildren())
			{
				if(p instanceof UmlPolicy && p.getName().equalsIgnoreCase(builder.getName()))
				{
					errorMessage(new StringBuilder("You have specied a policy name under ").append(getParent().getName()).append("\n")
							.append("that is already in use '").append(builder.getName()).append("'.\nUpdate halted.").toString(), isTestSuite);
					return false;
				}
			}
		}
		this.isGlobal = builder.isGlobal();
		this.isGhost = builder.isGhost();
		this.alwaysApply = builder.isAlwaysApply();
		this.lastResort = builder.isLastResort();
		this.antecedent = builder.getAntecedent();
		this.postcondition = builder.getPostcondition();
		this.precondition = builder.getPrecondition();
		this.consequents = builder.getConsequent();
		if(!this.isGlobal)
		{
			errorMessage("Policies that do not occur under a conversation must be marked global.\nThe policy will be marked generic global.", isTestSuite);
			this.isGlobal = true;
			this.getElement().setPanelAttributes(fixAttributesForGlobal(null));
		}
		
		tempRepresentation.setNonCommentChildNumber(1, (LispCommandNode) antecedent);
		tempRepresentation.setNonCommentChildNumber(2, (LispCommandNode) consequents);
		try
		{
			setColonChild(tempRepresentation, ":precondition", (LispCommandNode) precondition);
			setColonChild(tempRepresentation, ":postcondition", (LispCommandNode) postcondition);
			setColonChild(tempRepresentation, ":ghost", isGhost ? tokenizer.parseString("T") : null);
			setColonChild(tempRepresentation, ":name", tokenizer.parseString(builder.getName()));
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Policy '").append(builder.getName()).append("' where the following occurred:\n").append(e.getMessage()).append("\n No update will be performed.").toString(), isTestSuite);
			return false;
		}
		this.name = builder.getName();
		this.reqStates = statesOf(precondition, "conversation.get-state");
		this.expStates = statesOf(postcondition, "conversation.get-state");
		this.setStates = statesOf(consequents, "conversation.set-state");

		this.lispRepresentation = tempRepresentation;
		writeDocAndWrapper();
		
		// Starts 26 down, plus 19 for each stereotype or ghost line above the antecedent. Each
		// section then takes (2+lines)*19, where line counts above 1 are reduced by up to 2.
		antPrePostConsCoords[0][1] = 26+((isGlobal?1:0)+(isGhost?1:0))*19;
		antPrePostConsCoords[1][1] = antPrePostConsCoords[0][1]+(2+sectionLines(antecedent))*19;
		antPrePostConsCoords[2][1] = antPrePostConsCoords[1][1]+(2+sectionLines(precondition))*19;
		antPrePostConsCoords[3][1] = antPrePostConsCoords[2][1]+(2+sectionLines(postcondition))*19;
		this.makeElement();
		this.repaintElement();
		return true;
	}
	
	/**
	 * Sets the value of the keyword in the (policy ...) form, adding the keyword when missing;
	 * a null value removes it.
	 */
	private void setColonChild(LispCommandNode policy, String keyword, LispCommandNode value) throws Exception
	{
		LispCommandNode colon = policy.getChildByCommandAndType("Colon", keyword);
		if(colon == null && value != null)
		{
			colon = new ColonNode(0,0,"Colon",keyword,tokenizer,false);
			colon.addChild(value);
			colon.stealChildComments();
			policy.addChild(colon);
		}
		else if(colon != null && value == null)
			policy.getChildNodes().remove(colon);
		else if(colon != null)
		{
			colon.setNonCommentChildNumber(1, value);
			colon.stealChildComments();
		}
	}
	
	private int sectionLines(Object section)
	{
		if(section == null)
			return 0;
		int lines = ParsingUtility.charCounter(((LispCommandNode)section).toString(false, false), '\n');
		lines = lines > 1 ? lines - 1:lines;
		lines = lines > 1 ? lines - 1:lines;
		return lines;
	}
	
	@Override
	public void makeChildren() {
	}
}
