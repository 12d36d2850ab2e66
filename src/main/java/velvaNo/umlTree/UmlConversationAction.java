package velvaNo.umlTree;

import casa.util.Pair;

import velvaNo.GraphicalInterface;
import velvaNo.lispTree.BackQuoteNode;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.ConditionalNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.lispTree.MinChildNode;
import velvaNo.lispTree.QuoteNode;
import velvaNo.lispTree.StringNode;

import java.awt.EventQueue;
import java.util.Vector;

/**
 * A call of a conversation template in the action-level diagram, such as
 * (template-name arg :key value). The representation is the call itself. The node shows the
 * template's variables with the values of the call, and only those values can be edited; the
 * call is then rebuilt from them.
 */
public class UmlConversationAction extends UmlConversation {

	/**
	 * @param call the calling lisp, whose non-comment child 1 names the template. A ";;;;file"
	 *            comment on the name marks a template imported from that file.
	 * @param parent the file node or action diagram holding the call
	 */
	public UmlConversationAction(LispCommandNode call, UmlNode parent) {
		super(parent);
		this.lispRepresentation = call;
		bindings = new Vector<LispCommandNode>();
		width = 200;
		// Grey text marks a call that is nested in another node rather than written in a file or
		// on the diagram.
		if (!(parent instanceof UmlBlankNodeAction) && !(parent instanceof UmlFileNode)) {
			fontColor = "#5A5A5A";
		}
		defaultColor = "#CEBEE8";
		highlightColor = "blue";

		LispCommandNode templateId = call.getNonCommentChildNumber(1);
		templateName = templateId.getCommand().trim();
		for (CommentNode c : templateId.getComments()) {
			// ";;;; lib.lisp" gives the import file "lib.lisp".
			if (c.getCommand().trim().startsWith(";;;;")) {
				myImportFile = c.getCommand().substring(c.getCommand().indexOf(";;;;") + 4).trim();
				amImported = true;
				break;
			}
		}
		name = amImported ? templateName + " FromFile " + myImportFile : templateName;
		LispCommandNode template = amImported ? searchThroughImports(name) : templates.getCommand(templateName);
		if (template == null) {
			errorMessage("The conversation template '" + name + "' called in the action level diagram could not be found.\n"
					+ "Its call is kept as it is but no values can be shown.", isTestSuite);
		} else {
			// non-comment child 1 of the defun is its name, 2 its parameter list
			parseParameterLisp(template.getNonCommentChildNumber(2));
			parseBindings(template);
		}
		UmlObjectVariable states = addUmlVariable("STATE");
		states.addValue(defaultStartState);
		states.addValue(defaultEndState);
		// Adds the states the template binds to its own children.
		if (bindings.size() > 0) {
			makeTransRelations();
		}
		if (handler != null) {
			makeElement();
		}
	}

	/**
	 * Fills the attribute "Variables" from the template's parameter list, each value showing the
	 * template default overridden by the value of the call: REQ values come by position,
	 * OPTIONAL ones by position or as ":name value", KEY ones as ":name value".
	 */
	private void parseParameterLisp(LispCommandNode myParameters) {
		// Skips the called template's name, so the cursor rests on the first positional argument.
		Pair<Integer, LispCommandNode> argument = lispRepresentation.getNextNonCommentChild(0);
		if (argument != null) {
			argument = lispRepresentation.getNextNonCommentChild(argument.getFirst());
		}
		UmlObjectVariable var = addUmlVariable("REQ");
		String section = "REQ";
		for (LispCommandNode c : myParameters.getChildNodes()) {
			// A marker like "&key" switches the target section, here to KEY.
			if (c.getCommand().startsWith("&")) {
				section = c.getCommand().trim().substring(1).toUpperCase();
				var = addUmlVariable(section);
				continue;
			}
			String varName = "";
			String defaultValue = "";
			String passedOrNotVar = "";
			String overrideVal = "";
			// (timeout 10 timeout-p) gives name timeout, default 10 and supplied-var timeout-p.
			if (c instanceof GeneralListNode) {
				varName = c.getNonCommentChildNumber(1).getCommand();
				if (c.getNumberOfNonCommentNodes() > 1) {
					defaultValue = c.getNonCommentChildNumber(2).onelineString();
				}
				if (c.getNumberOfNonCommentNodes() > 2) {
					passedOrNotVar = c.getNonCommentChildNumber(3).getCommand();
				}
			} else if (c instanceof IdentifierNode) {
				varName = c.getCommand();
			} else {
				continue;
			}
			LispCommandNode given = null;
			// Positional arguments end at the first keyword argument.
			if ((section.equals("REQ") || section.equals("OPTIONAL")) && argument != null && !(argument.getSecond() instanceof ColonNode)) {
				given = argument.getSecond();
				argument = lispRepresentation.getNextNonCommentChild(argument.getFirst());
			} else if ((section.equals("OPTIONAL") || section.equals("KEY")) && lispRepresentation instanceof GeneralListNode) {
				given = ((GeneralListNode) lispRepresentation).getChildOfColonByName(varName);
			}
			if (given != null) {
				overrideVal = given.onelineString().trim();
			}
			// A passed conversation-name becomes this node's alias.
			if (varName.equalsIgnoreCase("conversation-name") && overrideVal.length() > 0) {
				aliasName = overrideVal;
			}
			String passed = (passedOrNotVar.length() == 0 || passedOrNotVar.trim().equalsIgnoreCase("NIL")) ? "" : " : " + passedOrNotVar;
			UmlObjectValue val = var.addValue(varName + " -> " + defaultValue + passed);
			if (overrideVal.length() > 0) {
				val.overrideUmlString(new UmlStringParse(varName + " -> " + overrideVal + passed, tokenizer));
			}
		}
	}

	/**
	 * Keeps the keyword forms after the (list ...) of the template's (conversation ...) call, so
	 * that makeTransRelations can read its :bind-state.
	 */
	private void parseBindings(LispCommandNode template) {
		LispCommandNode conversation = template.getNonCommentChildNumber(template.getNumberOfNonCommentNodes());
		if (conversation == null || !conversation.getCommand().equalsIgnoreCase("conversation")) {
			return;
		}
		// Children 1 and 2 are the conversation name and the (list ...).
		for (int i = 3; i <= conversation.getNumberOfNonCommentNodes(); i++) {
			LispCommandNode n = conversation.getNonCommentChildNumber(i);
			if (n instanceof ColonNode) {
				bindings.add(n);
			}
		}
	}

	/**
	 * Walks quote, backquote, function and conditional wrappers down to the binding lists. (mine
	 * stateName) adds "mine -> stateName", and (mine child hisVar) adds mine. The template's
	 * children are not shown in the action view, so nothing is linked.
	 */
	public void parseLispTreeBindsRecursively(LispCommandNode n, UmlObjectVariable var) {
		if (n instanceof FunctionNode) {
			Pair<Integer, LispCommandNode> child = n.getNextNonCommentChild(0);
			while (child != null) {
				parseLispTreeBindsRecursively(child.getSecond(), var);
				child = n.getNextNonCommentChild(child.getFirst());
			}
		} else if ((n instanceof QuoteNode) || (n instanceof BackQuoteNode)) {
			parseLispTreeBindsRecursively(n.getChildNodes().get(0), var);
		} else if (n instanceof ConditionalNode) {
			for (LispCommandNode c : n.getChildNodes()) {
				if (c.getChildNodes().size() > 0) {
					parseLispTreeBindsRecursively(c, var);
				}
			}
		} else if (n instanceof GeneralListNode) {
			Pair<Integer, LispCommandNode> myBind = n.getNextNonCommentChild(0);
			if (myBind == null) {
				return;
			}
			// A list starting with something other than an identifier or string is only a wrapper,
			// so its elements are walked one by one.
			if (myBind.getSecond() instanceof IdentifierNode || myBind.getSecond() instanceof StringNode) {
				String myVal = myBind.getSecond().getCommand();
				Pair<Integer, LispCommandNode> childName = n.getNextNonCommentChild(myBind.getFirst());
				Pair<Integer, LispCommandNode> childBind = (childName == null) ? null : n.getNextNonCommentChild(childName.getFirst());
				if (childName != null && childBind == null) {
					// The alias of a child comes as ",alias"; its name is then the child of the comma.
					LispCommandNode stateName = childName.getSecond() instanceof MinChildNode
							? childName.getSecond().getNextNonCommentChild(0).getSecond() : childName.getSecond();
					var.addValue(myVal + " -> " + stateName.onelineString());
				} else {
					var.addValue(myVal);
				}
			} else {
				while (myBind != null) {
					parseLispTreeBindsRecursively(myBind.getSecond(), var);
					myBind = n.getNextNonCommentChild(myBind.getFirst());
				}
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void makeElement() {
		// The element is created only once; later calls rewrite its attributes.
		if (element == null) {
			element = custom.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
		updateUmletAttributes();
	}

	/**
	 * Rebuilds the call from the values, keeping the comments on the old call.
	 */
	@Override
	public void updateLispRepresentation() {
		LispCommandNode call = makeCallingLispRepresentation();
		if (call != null) {
			call.addAllComments(lispRepresentation.getComments());
			lispRepresentation = call;
		}
	}

	/**
	 * Reads the values of the REQ, OPTIONAL and KEY sections back from the panel and rebuilds the
	 * call. The variables themselves belong to the template and cannot be changed here.
	 * 
	 * @return false when the panel cannot be read or a value has errors, in which case the call
	 *         is not rebuilt
	 */
	@Override
	public boolean updateDiagramChanges(GraphicalInterface gI) {
		// Without an element there are no panel attributes to read.
		if (element == null) {
			return false;
		}
		String newAttributes = element.getPanelAttributes();
		if (newAttributes.indexOf("_") < 0) {
			errorMessage("The values of the call to '" + name + "' could not be safely parsed.\nSee 'help' for correct UML representation.", isTestSuite);
			return false;
		}
		// Each "+" line is a value of the section named on the last line without one, e.g.
		// "\tKEY\n\t+timeout -> 5".
		Vector<Pair<String, UmlStringParse>> newValues = new Vector<Pair<String, UmlStringParse>>();
		String section = "";
		for (String line : newAttributes.substring(newAttributes.indexOf("_")).split("\n")) {
			line = line.trim();
			if (line.startsWith("+")) {
				newValues.add(new Pair<String, UmlStringParse>(section, new UmlStringParse(line.substring(1), tokenizer)));
			} else if (line.length() > 0 && !line.startsWith("_")) {
				section = line;
			}
		}
		boolean success = true;
		for (UmlLispVariable var : myUmlAttributes.get(0).getChildren()) {
			String type = var.getUmlString();
			if (!type.equalsIgnoreCase("REQ") && !type.equalsIgnoreCase("OPTIONAL") && !type.equalsIgnoreCase("KEY")) {
				continue;
			}
			for (UmlLispVariable val : var.getChildren()) {
				UmlStringParse newVal = null;
				for (Pair<String, UmlStringParse> p : newValues) {
					if (p.getFirst().equalsIgnoreCase(type) && p.getSecond().getParam1().equalsIgnoreCase(val.getStringParse().getParam1())) {
						newVal = p.getSecond();
						break;
					}
				}
				if (newVal == null) {
					errorMessage("You have attempted to remove or rename the parameter '" + val.getStringParse().getParam1()
							+ "' of the call to '" + name + "'.\nOnly the values of a call can be changed and the change will be reverted."
							+ "\nOpen the template in the speech act diagram to change its parameters.", isTestSuite);
					continue;
				}
				val.overrideUmlString(newVal);
				if (val.hasErrors()) {
					success = false;
				} else if (val.isOverridden() && val.getStringParse().getParam1().equalsIgnoreCase("conversation-name")) {
					aliasName = val.getOverrideValue();
				}
			}
		}
		// A value with errors would be left out of the call, so the last good call is kept.
		if (success) {
			updateLispRepresentation();
		}
		updateUmletAttributes();
		repaintElement();
		return success;
	}

	/**
	 * Reports every section or value whose text has parse errors.
	 */
	@Override
	public void runErrorMessages() {
		for (UmlLispVariable var : myUmlAttributes.get(0).getChildren()) {
			if (var.hasErrors()) {
				errorMessageLisp(" Call to '" + name + "', Variable Type Name Has Errors:\n" + var.getUmlString(), isTestSuite);
			}
			for (UmlLispVariable val : var.getChildren()) {
				if (val.hasErrors()) {
					errorMessageLisp(" Call to '" + name + "', Value Has Errors:\n" + val.getUmlString() + "\n" + val.getErrReasons(), isTestSuite);
				}
			}
		}
	}

	@Override
	public void makeHighlight(String stateName) {
		// Only "true" or "false" that changes the current state triggers a repaint.
		if (stateName.equalsIgnoreCase("true") && !highlighted) {
			highlighted = true;
		} else if (stateName.equalsIgnoreCase("false") && highlighted) {
			highlighted = false;
		} else {
			return;
		}
		updateUmletAttributes();
		repaintElement();
	}

	@Override
	public void undoHighlight(final long startTime) {
		// Re-posts itself to the event queue until 1000 ms have passed since startTime, then
		// refreshes the attributes.
		if (System.currentTimeMillis() - startTime < 1000L) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					undoHighlight(startTime);
				}
			});
		} else {
			updateUmletAttributes();
		}
	}
}
