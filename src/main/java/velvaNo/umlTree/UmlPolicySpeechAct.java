/*
 * Models one conversation policy as a UML diagram box and keeps that box and the policy's Lisp
 * form in step. A policy is built either from an already parsed Lisp form or from raw texts typed
 * for a new policy. Both constructors fill the antecedent, consequents, optional precondition and
 * postcondition, doc string, name and ghost flag. They collect the conversation states the policy
 * reads and sets, then call makeElement to draw the panel and updateLispRepresentation to sync the
 * Lisp tree. Later edits to the panel go through updateDiagramChanges, which rebuilds the Lisp
 * form on a copy, recomputes states, reorders the policy in its conversation and lays out section
 * coordinates. Global policies are kept as a bare policy form and wrapped in an agent.put-policy
 * call only when the representation is rebuilt.
 */
package velvaNo.umlTree;

import casa.policy.Policy;
import casa.util.Pair;

import velvaNo.Exceptions.parseException;
import velvaNo.GraphicalInterface;
import velvaNo.ParsingUtility;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.lispTree.MinChildNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UmlPolicySpeechAct extends UmlPolicy
{

	/**
	 * Make a PolicySpeechAct from a parse from a LispNode that is - or might be - already parsed....
	 * 
	 * @param p: The function node that should contain all of the relevant information for this interaction.
	 * @param global
	 */
	public UmlPolicySpeechAct(LispCommandNode p, UmlNode parent, boolean global)
	{
		super(parent);
		// Policies whose conversation hangs under something other than a UmlBlankNode, or whose
		// conversation is imported, are drawn with grey text.
		if(!(this.getParentConversation().getParent() instanceof UmlBlankNode) || this.getParentConversation().amImported)
			fontColor="#5A5A5A";
		
		if(global)
		{
			isGlobal = true;
			
			// For a global policy p is the wrapper call: non-comment child 1 is the policy form,
			// and children 2 up to getNumberOfNonCommentNodes() are scanned as modifiers, so the
			// index passed is i+1.
			if(p.getNumberOfNonCommentNodes() > 1)
			{
				for(int i = 1; i < p.getNumberOfNonCommentNodes(); i++)
				{
					LispCommandNode modifier = p.getNonCommentChildNumber(i+1);
					if(modifier.getCommand().toLowerCase().contains("always-apply"))
					{
						// A modifier counts as true unless its first argument reads NIL, ignoring
						// case and surrounding spaces; the first true modifier ends the scan, so
						// at most one of alwaysApply and lastResort is set here.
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
			}

			// Only the inner policy is kept as the representation; the wrapper's comments are
			// saved so globalizeLispRepresentation can put them back on a rebuilt wrapper, and p
			// is moved inward so the rest of the constructor reads the policy itself.
			this.lispRepresentation = p.getNonCommentChildNumber(1);
			this.globalComments.addAll(p.getComments());
			p = p.getNonCommentChildNumber(1);
		}
		else 
			this.lispRepresentation = p;
		
		comments.addAll(p.getComments());
		
		highlightColor = "red";
		width = 200;
		height = 144+16;
		// One [x, y] pair each for the antecedent, precondition, postcondition and consequent
		// sections, in that order; the y values set here are replaced with measured ones by
		// updateDiagramChanges.
		antPrePostConsCoords = new int[4][2];
		antPrePostConsCoords[0] = new int[]{position.x,40};
		antPrePostConsCoords[1] = new int[]{position.x,80};
		antPrePostConsCoords[2] = new int[]{position.x,120};
		antPrePostConsCoords[3] = new int[]{position.x,160};
		
		// Each call returns the index of the child it found together with the child. Feeding that
		// index into the next call walks antecedent, consequents, then an optional doc string or
		// the first keyword. A policy may end after its consequents, so docOrColon can be null.
		Pair<Integer,LispCommandNode> ante = p.getNextNonCommentChild(0);
		this.antecedent = ante.getSecond();
		Pair<Integer,LispCommandNode> cons = p.getNextNonCommentChild(ante.getFirst());
		this.consequents = cons.getSecond();
		Pair<Integer,LispCommandNode> docOrColon = p.getNextNonCommentChild(cons.getFirst());
		Pair<Integer,LispCommandNode> doc = null;
		Pair<Integer,LispCommandNode> colon = null;
		// A missing third child or a keyword there means the policy has no doc string, so keyword
		// scanning starts at that child.
		if(docOrColon == null || docOrColon.getSecond() instanceof ColonNode)
			colon = docOrColon;
		else
		{
			doc = docOrColon;
			this.docString = docOrColon.getSecond();
		}
		
		// With a doc string present, the keywords begin at the child after it.
		if(doc != null)
			colon = p.getNextNonCommentChild(docOrColon.getFirst());
		if(colon != null)
		{
			// Each remaining child is matched by a case-insensitive substring of its command,
			// tested in the order precondition, postcondition, name, ghost; a keyword with no
			// argument is skipped, and a later duplicate keyword overwrites an earlier one.
			while(colon != null)
			{
				String s = colon.getSecond().getCommand();
				if(s.toLowerCase().contains("precondition") && colon.getSecond().getChildNodes().size() > 0)
					this.precondition = colon.getSecond().getChildNodes().get(0);
				else if(s.toLowerCase().contains("postcondition") && colon.getSecond().getChildNodes().size() > 0)
					this.postcondition = colon.getSecond().getChildNodes().get(0);
				else if(s.toLowerCase().contains("name") && colon.getSecond().getChildNodes().size() > 0)
					this.name = colon.getSecond().getChildNodes().get(0).toString();
				else if(s.toLowerCase().contains("ghost") && colon.getSecond().getChildNodes().size() > 0)
					this.isGhost = !colon.getSecond().getChildNodes().get(0).getCommand().trim().equalsIgnoreCase("NIL");
			
				colon = p.getNextNonCommentChild(colon.getFirst());
			}
		}
		
		// State lists are found by searching the text of each part for both the upper- and
		// lower-case spelling of the state call and joining the two results.
		if(this.precondition != null)
		{
			this.reqStates = parseStateInfo(new String[]{this.precondition.toString()},"CONVERSATION.GET-STATE");
			this.reqStates.addAll(parseStateInfo(new String[]{this.precondition.toString()},"conversation.get-state"));
		}
		if(this.postcondition != null)
		{
			this.expStates = parseStateInfo(new String[]{this.postcondition.toString()},"CONVERSATION.GET-STATE");
			this.expStates.addAll(parseStateInfo(new String[]{this.postcondition.toString()},"conversation.get-state"));
		}
		this.setStates = parseStateInfo(new String[]{this.consequents.toString()},"CONVERSATION.SET-STATE");
		this.setStates.addAll(parseStateInfo(new String[]{this.consequents.toString()},"conversation.set-state"));
		
		try
		{
			// Parts that arrived as plain Strings are parsed into trees here; parts that are
			// already nodes are left as they are, and any parse failure is reported while
			// construction carries on.
			if(antecedent instanceof String)
				this.antecedent = tokenizer.parseString((String)antecedent);
			if(this.precondition != null && this.precondition instanceof String)
				this.precondition = tokenizer.parseString((String)this.precondition);
			if(this.postcondition != null && this.postcondition instanceof String)
				this.postcondition = tokenizer.parseString((String)this.postcondition);
			if(this.consequents instanceof String)
				this.consequents = tokenizer.parseString((String)this.consequents);

		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder(" parsing policy pre/post/ant/cons where the following occured:\n").append(e.getMessage()).toString(), isTestSuite);
		}

		// makeElement must run first: updateLispRepresentation goes through updateDiagramChanges,
		// which returns at once when there is no element, and makeElement creates none without a
		// handler.
		makeElement();
		updateLispRepresentation();
	}
	
	/**
	 * When creating a new policy that is not imported there is little we can do but be passed the name, pre, post, antecedent, and consequents.
	 * These being Strings that have not be parsed yet.
	 * 
	 * @param name
	 * @param pre
	 * @param post
	 * @param ante
	 * @param cons
	 */
	public UmlPolicySpeechAct(UmlNode parent, String name, String pre, String post, String ante, String cons, boolean global)
	{
		super(parent);
		// Unlike the other constructor, an imported conversation alone does not turn the text grey
		// here.
		if(!(this.getParentConversation().getParent() instanceof UmlBlankNode))
			fontColor="#5A5A5A";

		this.name = name;
		this.isGlobal = global;
		highlightColor = "red";
		width = 200;
		height = 144+16;
		antPrePostConsCoords = new int[4][2];
		antPrePostConsCoords[0] = new int[]{position.x,40};
		antPrePostConsCoords[1] = new int[]{position.x,80};
		antPrePostConsCoords[2] = new int[]{position.x,120};
		antPrePostConsCoords[3] = new int[]{position.x,160};
		
		try
		{		
			// Empty parts to fall back on when a text below fails to parse, so the policy is still
			// built and can be corrected in the diagram.
			this.antecedent = tokenizer.parseString("nil");
			this.consequents = tokenizer.parseString("nil");
			// Parsing stops at the first text that fails, so later parts keep their nil fallback
			// and the state lists below are not computed.
			this.precondition = tokenizer.parseString(pre);
			this.postcondition = tokenizer.parseString(post);
			this.antecedent = tokenizer.parseString(ante);
			this.consequents = tokenizer.parseString(cons);
			
			// The parts are passed as parsed nodes here rather than as their text.
			this.reqStates = parseStateInfo(new Object[]{this.precondition},"CONVERSATION.GET-STATE");
			this.reqStates.addAll(parseStateInfo(new Object[]{this.precondition},"conversation.get-state"));
			this.expStates = parseStateInfo(new Object[]{this.postcondition},"CONVERSATION.GET-STATE");
			this.expStates.addAll(parseStateInfo(new Object[]{this.postcondition},"conversation.get-state"));
			this.setStates = parseStateInfo(new Object[]{this.consequents},"CONVERSATION.SET-STATE");
			this.setStates.addAll(parseStateInfo(new Object[]{this.consequents},"conversation.set-state"));
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder(" parsing policy pre/post/ant/cons where the following occured:\n").append(e.getMessage()).toString(), isTestSuite);
		}

		makeElement();
		// No source form exists for a new policy, so a default one is built before syncing.
		makeDefaultLispRep();
		updateLispRepresentation();
		
		this.runErrorMessages();
	}
	
	@Override
	protected void makeDefaultLispRep()
	{
		// Builds the text (policy <antecedent> <consequents> "<doc>" :name <name> :ghost T|NIL)
		// and parses it; precondition and postcondition are left out, and updateDiagramChanges
		// adds them as keyword entries when it finds none. It does nothing when a representation
		// already exists.
		if(lispRepresentation == null)
		{
			try
			{
				String lispCode = "(policy\n ";
				lispCode += antecedent.toString()+"\n ";
				lispCode += consequents.toString();
				lispCode += "\n \""+docString+"\"\n ";
				lispCode += ":name "+name+"\n ";
				lispCode += ":ghost "+((isGhost)?"T":"NIL");
				lispCode += ")";
				lispRepresentation = tokenizer.parseString(lispCode);
				if(this.isGlobal)
					this.globalizeLispRepresentation();
			}
			catch(Exception e)
			{
				errorMessageLisp(new StringBuilder("Policy Build : Unable to create a default lisp representation for '").append(name).append("' where the following occurred:\n").append(e.getMessage()).toString(), isTestSuite);
			}
		}
	}
	
	/**
	 * In the event we are a global policy we need to wrap the lisp representation in a put-policy
	 *  function.
	 */
	protected void globalizeLispRepresentation()
	{
		try
		{
			// Builds (agent.put-policy <copy of the policy form> [:always-apply T | :last-resort
			// T]) with the saved wrapper comments; always-apply wins when both flags are set.
			// lispRepresentation is expected to hold the bare policy form when this is called, and
			// it is wrapped around a clone of it.
			FunctionNode fn = new FunctionNode(0,0,"Function","agent.put-policy",tokenizer,false);
			fn.addAllComments(this.globalComments);
			fn.addChild(lispRepresentation.clone());
			if(alwaysApply)
			{
				ColonNode modifier = new ColonNode(0,0,"Colon",":always-apply",tokenizer,false);
				modifier.addChild(new IdentifierNode(0,0,"Identifier","T",tokenizer,false));
				fn.addChild(modifier);
			}
			else if(this.lastResort)
			{
				ColonNode modifier = new ColonNode(0,0,"Colon",":last-resort",tokenizer,false);
				modifier.addChild(new IdentifierNode(0,0,"Identifier","T",tokenizer,false));
				fn.addChild(modifier);
			}
			lispRepresentation = fn;
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Global Policy Build : Unable to create a default lisp representation for '").append(name).append("' where the following occurred:\n").append(e.getMessage()).toString(), this.isTestSuite);
		}
	}
	
	@Override
	public void updateLispRepresentation()
	{
		// Syncing from the diagram first leaves lispRepresentation as the bare policy form when it
		// succeeds, so the doc string can be placed by child number and the result wrapped again
		// afterwards.
		updateDiagramChanges(null);
		try
		{
			// A doc string that does not start with a backquote, quote, opening parenthesis or
			// comma is made into a string literal by adding whichever double quotes it lacks; for
			// example hello becomes "hello", while '(a b) is left alone.
			if(!docString.toString().startsWith("`") && 
					!docString.toString().startsWith("'") &&
					!docString.toString().startsWith("(") &&
					!docString.toString().startsWith(","))
			{
				docString = docString.toString().startsWith("\"")?docString:"\""+docString;
				docString = docString.toString().endsWith("\"")?docString:docString+"\"";
			}
			LispCommandNode doc = tokenizer.parseString(docString.toString());
			// A policy parsed without a doc string has a keyword, or nothing, after its
			// consequents; the doc string is put in right after them instead.
			LispCommandNode third = lispRepresentation.getNonCommentChildNumber(3);
			if(third instanceof ColonNode || (third == null && lispRepresentation.getCommand().equalsIgnoreCase("policy")))
				lispRepresentation.insertNonCommentChild(doc, lispRepresentation.getChildNodes().indexOf(lispRepresentation.getNonCommentChildNumber(2))+1);
			else
				lispRepresentation.setNonCommentChildNumber(3, doc);
			
			if(isGlobal)
				this.globalizeLispRepresentation();
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Doc String of policy '").append(name).append("' where the following occurred:\n").append(e.getMessage()).toString(), isTestSuite);
		}
	}
	
	@Override
	public void makeElement()
	{
		// Without a handler no panel can be drawn, so nothing is built.
		if(handler == null)
			return;
		if(isGlobal)
			defaultColor = "#A8FFA3";
		else
			defaultColor = "orange";
		height = 144+16;
		// The element is cloned from the class template only once; listeners, position and
		// dimensions are set up only at that time.
		if(element == null)
		{
			element = this.regularClass.CloneFromMe();
			element.setAdditionalAttributes("");
			this.makeListeners();
			this.setPositionAndDimensions();
		}
		// The panel text is an optional stereotype line for global policies, an optional ghost
		// line, the name, the colours, then four sections separated by "--". Tabs in the rendered
		// Lisp are turned into two spaces.
		StringBuilder attr = new StringBuilder();
		if(this.isGlobal)
		{
			height += 20;
			attr.append(new StringBuilder("	<<").append(this.alwaysApply?"always-apply":this.lastResort?"last-resort":"global").append(">>\n").toString());
		}
		if(isGhost)
		{
			height += 20;
			attr.append("	ghost\n");
		}
		attr.append(new StringBuilder("	").append(this.getName()).append("\n--\n").toString());
		if(highlighted)
			attr.append("bg=").append(highlightColor).append("\n");
		else
			attr.append("bg=").append(defaultColor).append("\n");
		attr.append("fg=").append(fontColor).append("\n--\n");
		attr.append(new StringBuilder("_antecedent:_\n	").append(((LispCommandNode)antecedent).toString("", false, false, true).replaceAll("	", "  ")).append("\n--\n").toString());
		attr.append("_precondition:_\n	");
		if(precondition != null)
			attr.append(((LispCommandNode)precondition).toString("", false, false, true).replaceAll("	", "  "));
		attr.append("\n--\n_postcondition:_\n	");
		if(postcondition != null)
			attr.append(((LispCommandNode)postcondition).toString("", false, false, true).replaceAll("	", "  "));
		attr.append("\n--\n_consequent:_\n");
		attr.append(new StringBuilder("	").append(((LispCommandNode)consequents).toString("", false, false, true).replaceAll("	", "  ")).append("\n").toString());
		// The final height grows by 17 per line beyond six: with 14 newlines in the text it is 36
		// + 17 * 8 = 172. The heights set earlier in this method are replaced by this value.
		height = 36+17*((ParsingUtility.charCounter(attr.toString(), '\n'))-6);
		
		setDimensions();
		// The trailing newline is added after the height is measured, so it does not count toward
		// it.
		attr.append("\n");
		element.setPanelAttributes(attr.toString());
		this.attributes = attr;
	}
	
	@Override
	public boolean updateDiagramChanges(GraphicalInterface holder)
	{
		// The edited text is read from the element, so without one there is nothing to apply.
		if(element == null)
			return false;
		
		if(lispRepresentation == null)//policy should have an initial lisp representation don't think the default one is complete enough
		{
			makeDefaultLispRep();
			if(lispRepresentation == null)
			{
				errorMessage("Internal Error: no lisp representation can be made for UmlPolicySpeechAct", isTestSuite);
				return false;
			}
		}
		// All edits go to a clone, and lispRepresentation is replaced only at the end, so any
		// early return of false leaves the old form untouched.
		LispCommandNode tempRepresentation = lispRepresentation.clone();
		// A wrapped global form is unwrapped so that children 1 and 2 are the antecedent and
		// consequents.
		if(isGlobal && tempRepresentation.getCommand().equalsIgnoreCase("agent.put-policy"))
		{
			tempRepresentation = tempRepresentation.getNonCommentChildNumber(1);
		}
		height = 144+16;
		String newAttrs = getElement().getPanelAttributes();
		UmlPolicy.PolicyBuilder builder = new UmlPolicy.PolicyBuilder();
		try
		{
			// A panel text that does not follow the expected format is reported to the user and
			// the update stops.
			builder.from(newAttrs);
		}
		catch(parseException e)
		{
			alertUserCorrectFormat(e.getMessage());
			return false;
		}
		// On a rename, any other policy in the same conversation with the new name, compared
		// without case, halts the update.
		if(!builder.getName().equalsIgnoreCase(name))
		{
			for(UmlNode p : getParentConversation().getMyUmlChildren())
			{
				if(p instanceof UmlPolicy)
				{
					if(p.getName().equalsIgnoreCase(builder.getName()))
					{
						this.errorMessage(new StringBuilder("You have specied a policy name under conversation ").append(getParentConversation().getName()).append("\n")
								.append("that is already in use '").append(builder.getName()).append("'.\nUpdate halted.").toString(), isTestSuite);
						return false;
					}
				}
			}
		}
		// The old global flag is kept so a switch between global and local can be detected after
		// the builder's values are applied.
		boolean wasGlobal = this.isGlobal;
		int preferredIndex = -1;
		this.isGlobal = builder.isGlobal();
		this.isGhost = builder.isGhost();
		this.alwaysApply = builder.isAlwaysApply();
		this.lastResort = builder.isLastResort();
		this.antecedent = builder.getAntecedent();
		this.postcondition = builder.getPostcondition();
		this.precondition = builder.getPrecondition();
		this.consequents = builder.getConsequent();
		
		// The builder's antecedent and consequents must be LispCommandNodes, or these casts throw.
		tempRepresentation.setNonCommentChildNumber(1, (LispCommandNode) antecedent);
		tempRepresentation.setNonCommentChildNumber(2, (LispCommandNode) consequents);
		
		try
		{
			// An existing :precondition entry gets the new value or is removed when the
			// precondition was cleared; a new one is appended at the end. The postcondition block
			// below follows the same rules, and errors in either are only printed.
			if(tempRepresentation.getChildByCommandAndType("colon", ":precondition")!= null)
			{
				if(precondition == null)
				{
					//need to remove the colon node then
					tempRepresentation.getChildNodes().remove(tempRepresentation.getChildByCommandAndType("colon", ":precondition"));
				}
				else
				{
					tempRepresentation.getChildByCommandAndType("colon", ":precondition").setNonCommentChildNumber(1, (LispCommandNode) precondition);
					tempRepresentation.getChildByCommandAndType("colon", ":precondition").stealChildComments();
				}
			}
			else
			{
				if(precondition == null)
				{
					//no new precondition so we are in the right state already
				}
				else
				{
					ColonNode precNode = new ColonNode(0,0,"colon",":precondition",tokenizer,false);
					precNode.addChild((LispCommandNode) precondition);
					precNode.stealChildComments();
					tempRepresentation.addChild(precNode);
				}
			}
			if(tempRepresentation.getChildByCommandAndType("colon", ":postcondition")!= null)
			{
				if(postcondition == null)
				{
					//need to remove the colon node then
					tempRepresentation.getChildNodes().remove(tempRepresentation.getChildByCommandAndType("colon", ":postcondition"));
				}
				else
				{
					tempRepresentation.getChildByCommandAndType("colon", ":postcondition").setNonCommentChildNumber(1, (LispCommandNode) postcondition);
					tempRepresentation.getChildByCommandAndType("colon", ":postcondition").stealChildComments();
				}
			}
			else
			{
				if(postcondition == null)
				{
					//no new postcondition so we are in the right state already
				}
				else
				{
					ColonNode postNode = new ColonNode(0,0,"colon",":postcondition",tokenizer,false);
					postNode.addChild((LispCommandNode) postcondition);
					postNode.stealChildComments();
					tempRepresentation.addChild(postNode);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// A policy turned local with no parent conversation is forced back to global and its panel
		// text is rewritten; otherwise it is moved to the last child position of its conversation.
		if(wasGlobal && !this.isGlobal)
		{
			if(this.getParentConversation() == null)
			{
				errorMessage("Policies that do not occur under a conversation must be marked global.\nThe conversation will be marked generic global.", isTestSuite);
				this.isGlobal = true;
				this.getElement().setPanelAttributes(fixAttributesForGlobal(null));
			}
			else
				preferredIndex = this.getParentConversation().getMyUmlChildren().size()-1;
		}
		else if(this.isGlobal && !wasGlobal)
		{
			// A policy turned global is moved to just after the last global policy of its
			// conversation.
			preferredIndex = ((UmlConversationSpeechAct)this.getParentConversation()).getIndexOfLastOccurringGlobalPolicy() + 1;
		}
		if(preferredIndex > -1)
		{
			this.setOrdinality(preferredIndex);
		}
		
		try
		{
			// An existing ghost entry is given the value T. Otherwise the ghost entry is appended,
			// or removed when the policy is not a ghost.
			if(this.isGhost && tempRepresentation.getChildByCommandAndType("colon", ":ghost") != null)
			{
				tempRepresentation.getChildByCommandAndType("colon", ":ghost").setNonCommentChildNumber(1, tokenizer.parseString(this.isGhost?"T":"Nil"));
			}
			else if(this.isGhost)
			{
				tempRepresentation.addChild(tokenizer.parseString(":ghost "+(this.isGhost?"T":"Nil")));
			}
			else
			{
				LispCommandNode ghostParam = tempRepresentation.getChildByCommandAndType("colon", ":ghost");
				if(ghostParam != null)
				{
					tempRepresentation.getChildNodes().remove(ghostParam);
				}
			}
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Policy ghost indicator of '").append(builder.getName()).append("' where the following occurred:\n").append(e.getMessage()).append("\n No update will be performed.").toString(), isTestSuite);
			return false;
		}
		try
		{
			// The :name entry is updated only when the new name parses, and this.name changes only
			// after that succeeds.
			LispCommandNode n = tokenizer.parseString(builder.getName());
			//look for :name colon node
			if(tempRepresentation.getChildByCommandAndType("Colon", ":name") != null)
			{
				tempRepresentation.getChildByCommandAndType("Colon", ":name").setNonCommentChildNumber(1, n);
			}
			else if(n != null) //no name to previous representation; an empty name adds none
			{
				ColonNode nameNode = new ColonNode(0,0,"Colon",":name",tokenizer,false);
				nameNode.addChild(n);
				tempRepresentation.addChild(nameNode);
			}
			this.name = builder.getName();
		}
		catch(Exception e)
		{
			errorMessageLisp(new StringBuilder("Policy Name '").append(builder.getName()).append("' where the following occurred:\n").append(e.getMessage()).append("\n No update will be performed.").toString(), isTestSuite);
			return false;
		}

		boolean statesChanged = false;
		// Each state list is replaced only when its contents differ from the recomputed one; a
		// cleared precondition or postcondition empties its list.
		if(this.precondition != null)
		{
			Vector<String> newReqs = updateStateInfo(precondition, "conversation.get-state");
			boolean reqStatesChanged = compareStates(reqStates,newReqs);
			if(reqStatesChanged)
			{
				reqStates = newReqs;
				statesChanged = true;
			}
		}
		else if(!reqStates.isEmpty())
		{
			reqStates.clear();
			statesChanged = true;
		}
		if(this.postcondition != null)
		{
			Vector<String> newExp = updateStateInfo(postcondition, "conversation.get-state");
			boolean expStatesChanged = compareStates(expStates,newExp);
			if(expStatesChanged)
			{
				expStates = newExp;
				statesChanged = true;
			}
		}
		else if(!expStates.isEmpty())
		{
			expStates.clear();
			statesChanged = true;
		}
		Vector<String> newSets = updateStateInfo(consequents, "conversation.set-state");
		boolean setStatesChanged = compareStates(setStates,newSets);
		if(setStatesChanged)
		{
			setStates = newSets;
			statesChanged = true;
		}
		
		// Any state change makes the parent conversation rebuild its transition relations.
		if(this.getParentConversation() != null && statesChanged)
			this.getParentConversation().makeTransRelations();

		this.lispRepresentation = tempRepresentation;
		// The antecedent section starts at y 26 plus 19 for each stereotype or ghost line shown.
		// Each following section starts (2 + lines) * 19 below the previous one, where the newline
		// count is reduced by one twice but not below 1. For example, 0, 1, 3 and 5 newlines give
		// 0, 1, 1 and 3 lines. A global, non-ghost policy with 4 newlines in its antecedent gets y
		// values 45 and 45 + 4 * 19 = 121.
		antPrePostConsCoords[0][1] = 26+((isGlobal?1:0)+(isGhost?1:0))*19;
		int numAnt = ParsingUtility.charCounter(((LispCommandNode)antecedent).toString(false, false), '\n');
		numAnt = numAnt > 1 ? numAnt - 1:numAnt;
		numAnt = numAnt > 1 ? numAnt - 1:numAnt;
		antPrePostConsCoords[1][1] = antPrePostConsCoords[0][1]+(2+numAnt)*19;
		if(precondition != null)
		{
			int numPre = ParsingUtility.charCounter(((LispCommandNode)precondition).toString(false, false), '\n');
			numPre = numPre > 1 ? numPre - 1:numPre;
			numPre = numPre > 1 ? numPre - 1:numPre;
			antPrePostConsCoords[2][1] = antPrePostConsCoords[1][1]+(2+numPre)*19;
		}
		else
			antPrePostConsCoords[2][1] = antPrePostConsCoords[1][1]+2*19;
		if(postcondition != null)
		{
			int numPos = ParsingUtility.charCounter(((LispCommandNode)postcondition).toString(false, false), '\n');
			numPos = numPos > 1 ? numPos - 1:numPos;
			numPos = numPos > 1 ? numPos - 1:numPos;
			antPrePostConsCoords[3][1] = antPrePostConsCoords[2][1]+(2+numPos)*19;
		}
		else
			antPrePostConsCoords[3][1] = antPrePostConsCoords[2][1]+2*19;
		// The panel is redrawn from the updated fields so its text and height match the new form.
		this.makeElement();
		this.repaintElement();
		return true;
	}
	
	/**
	 * Parses the code text as a sequence of forms and flattens them to strings with
	 * evaluateLispCommandCalls. It then searches them for the state call in both lower and upper
	 * case, so the case of the argument does not matter. A text that does not parse gives an empty
	 * result.
	 */
	private Vector<String> updateStateInfo(Object code,String stateModifierCode)
	{
		ArrayList<LispCommandNode> commands = new ArrayList<LispCommandNode>();
		Vector <Pair<String,LispCommandNode>> parsedCommands = tokenizer.parseFile(code.toString(),isTestSuite);
		String[] commandTexts = new String[0];
		if(parsedCommands != null)
		{
			for(Pair<String,LispCommandNode> c : parsedCommands)
			{
				commands.add(c.getSecond());
			}
			commandTexts = evaluateLispCommandCalls(commands);
		}
		
		Vector<String> newStates = parseStateInfo(commandTexts,stateModifierCode.toLowerCase());
		newStates.addAll(parseStateInfo(commandTexts,stateModifierCode.toUpperCase()));
		return newStates;
	}
	
	/**
	 * Turns forms into text to search, recursing through the tree. A MinChildNode contributes only
	 * its children's results. A GeneralListNode contributes its own lower-cased text once if it
	 * contains a child's result, and otherwise that child's result, so results can repeat. An
	 * IdentifierNode is replaced by the value bound to it in the conversation, and any other node
	 * adds nothing.
	 */
	private String[] evaluateLispCommandCalls(ArrayList<LispCommandNode> commands)
	{
		Vector<String> lispCommands = new Vector<String>();
		for(LispCommandNode node : commands)
		{
			if(node instanceof MinChildNode)
			{
				List<String> recurse = Arrays.asList(evaluateLispCommandCalls( node.getChildNodes()));
				lispCommands.addAll(recurse);
			}
			else if(node instanceof GeneralListNode)
			{
				String nodeString = node.toString().toLowerCase();
				List<String> recurse = Arrays.asList(evaluateLispCommandCalls( node.getChildNodes()));
				if(recurse.size() > 0)
				{
					for(String r : recurse)
					{
						if(nodeString.contains(r.toLowerCase()))
						{
							if(!lispCommands.contains(nodeString))
								lispCommands.add(nodeString);
						}
						else
							lispCommands.add(r);
					}
				}
				else
					lispCommands.add(nodeString);
			}
			else if(node instanceof IdentifierNode && this.getParentConversation() != null)
			{
				// The value is looked up in the conversation's first attribute entry, so this
				// needs at least one entry; identifiers without a usable binding add nothing.
				UmlLispVariable val = this.getParentConversation().getMyUmlAttributes().get(0).getChildValByName(node.getCommand(), "REQ");
				if(val != null && !val.getStringParse().errorP2())
				{
					LispCommandNode n;
					try {
						n = tokenizer.parseString(val.getStringParse().getParam2());
					} catch (Exception e) {
						// A bound value that fails to parse is skipped, and the remaining nodes
						// are still processed.
						continue;
					}
					if(n.getChildNodes().size() > 0)
					{
						String nodeString = n.toString().toLowerCase();
						List<String> recurse = Arrays.asList(evaluateLispCommandCalls( n.getChildNodes()));
						if(recurse.size() > 0)
						{
							for(String r : recurse)
							{
								if(nodeString.contains(r.toLowerCase()))
								{
									if(!lispCommands.contains(nodeString))
										lispCommands.add(nodeString);
								}
								else
									lispCommands.add(r);
							}
						}
						else
							lispCommands.add(n.toString());
					}
					else
					{
						lispCommands.add(val.getStringParse().getParam2());
					}
				}
			}
		}
		return lispCommands.toArray(new String[0]);
	}
	
	/**
	 * Treats both lists as sets: it returns true when either holds an entry missing from the
	 * other, so order and duplicates are ignored; for example ["a","a"] and ["a"] compare as
	 * unchanged.
	 */
	public boolean compareStates(Vector<String> oldStates,Vector<String> newStates)
	{
		for(String old : oldStates)
		{
			if(!newStates.contains(old))
				return true; //an old state was removed or replaced
		}
		for(String newS : newStates)
		{
			if(!oldStates.contains(newS))
				return true;//a new state was added
		}
		return false;
	}

	@Override
	public void makeChildren() {
	}

	public Policy getPolicy()
	{
		return poly;
	}
}
