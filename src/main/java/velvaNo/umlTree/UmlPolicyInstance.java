package velvaNo.umlTree;

import casa.policy.Policy;
import casa.util.Pair;

import velvaNo.ParsingUtility;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.LispCommandNode;

/**
 * A read-only policy of a running conversation in the instance view, built from the agent's
 * casa Policy. Its name is the policy's name, which the key frames of the animation carry; its
 * antecedent, consequent, precondition and postcondition are read from the policy's Lisp text
 * (policy ante cons "doc" :precondition .. :postcondition .. :name .. :ghost ..), and its states
 * from those through UmlPolicy's own parseStateInfo.
 */
public class UmlPolicyInstance extends UmlPolicy
{
	/**
	 * @param poly the agent's policy
	 * @param parent the conversation it belongs to
	 * @param global put with agent.put-policy rather than belonging to the conversation
	 * @param alwaysApply put with :always-apply
	 * @param lastResort put with :last-resort
	 */
	public UmlPolicyInstance(Policy poly, UmlNode parent, boolean global, boolean alwaysApply, boolean lastResort)
	{
		super(parent);
		this.poly = poly;
		this.isGlobal = global;
		this.alwaysApply = alwaysApply;
		this.lastResort = lastResort;
		name = poly.getName();
		highlightColor = "red";
		width = 200;
		
		try
		{
			LispCommandNode p = tokenizer.parseString(poly.toString());
			// Antecedent and consequent come first; the rest is the doc string and keyword pairs.
			Pair<Integer,LispCommandNode> ante = p.getNextNonCommentChild(0);
			antecedent = ante.getSecond();
			Pair<Integer,LispCommandNode> cons = p.getNextNonCommentChild(ante.getFirst());
			consequents = cons.getSecond();
			for(Pair<Integer,LispCommandNode> next = p.getNextNonCommentChild(cons.getFirst()); next != null; next = p.getNextNonCommentChild(next.getFirst()))
			{
				LispCommandNode n = next.getSecond();
				if(!(n instanceof ColonNode))
					docString = n;
				else if(n.getChildNodes().size() > 0)
				{
					String key = n.getCommand().toLowerCase();
					if(key.contains("precondition"))
						precondition = n.getChildNodes().get(0);
					else if(key.contains("postcondition"))
						postcondition = n.getChildNodes().get(0);
					else if(key.contains("ghost"))
						isGhost = !n.getChildNodes().get(0).getCommand().trim().equalsIgnoreCase("NIL");
				}
			}
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder(" the policy '").append(name).append("' of a running conversation where the following occurred:\n").append(e.getMessage()).toString(), isTestSuite);
		}
		
		// State calls are collected under both spellings of the function name, as UmlPolicySpeechAct does.
		if(precondition != null)
		{
			reqStates = parseStateInfo(new Object[]{precondition}, "CONVERSATION.GET-STATE");
			reqStates.addAll(parseStateInfo(new Object[]{precondition}, "conversation.get-state"));
		}
		if(postcondition != null)
		{
			expStates = parseStateInfo(new Object[]{postcondition}, "CONVERSATION.GET-STATE");
			expStates.addAll(parseStateInfo(new Object[]{postcondition}, "conversation.get-state"));
		}
		if(consequents != null)
		{
			setStates = parseStateInfo(new Object[]{consequents}, "CONVERSATION.SET-STATE");
			setStates.addAll(parseStateInfo(new Object[]{consequents}, "conversation.set-state"));
		}
		
		makeElement();
	}
	
	@Override
	public void makeElement()
	{
		if(handler == null)
			return;
		defaultColor = isGlobal ? "#A8FFA3" : "orange";
		if(element == null)
		{
			element = regularClass.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
		StringBuilder attr = new StringBuilder();
		if(isGlobal)
			attr.append("\t<<").append(alwaysApply ? "always-apply" : lastResort ? "last-resort" : "global").append(">>\n");
		if(isGhost)
			attr.append("\tghost\n");
		attr.append("\t").append(name).append("\n--\n");
		attr.append("bg=").append(highlighted ? highlightColor : defaultColor).append("\n");
		attr.append("fg=").append(fontColor).append("\n--\n");
		attr.append("_antecedent:_\n\t").append(text(antecedent)).append("\n--\n");
		attr.append("_precondition:_\n\t").append(text(precondition)).append("\n--\n");
		attr.append("_postcondition:_\n\t").append(text(postcondition)).append("\n--\n");
		attr.append("_consequent:_\n\t").append(text(consequents)).append("\n");
		// Same sizing as UmlPolicySpeechAct: 17 per line past the six fixed ones.
		height = 36+17*((ParsingUtility.charCounter(attr.toString(), '\n'))-6);
		setDimensions();
		element.setPanelAttributes(attr.toString());
		attributes = attr;
	}
	
	// A part as shown in the element, tabs as two spaces; an absent part shows empty.
	private String text(Object part)
	{
		if(part == null)
			return "";
		String s = part instanceof LispCommandNode ? ((LispCommandNode)part).toString("", false, false, true) : part.toString();
		return s.replaceAll("\t", "  ");
	}
}
