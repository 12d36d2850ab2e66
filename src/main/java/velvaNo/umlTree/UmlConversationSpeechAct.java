/*
 * Turns one conversation template into a diagram node and keeps two forms of it in step: a Lisp
 * defun tree and a table of variable sections (REQ, KEY, STATE, VARS, BINDS, EXTRAS and others).
 * The template constructor clones a named or imported tree and parses it. parseLispTree calls
 * parseParameterLisp and parseChildElements, which create child policies, conditionals, nested
 * conversations, code nodes and binding variables. Diagram edits enter through
 * updateDiagramChanges. It parses the panel text with parseNewAttrs and moves links with
 * transferBindings. It then rebuilds the tree with updateLispRepresentation, which re-adds
 * children through putChildLisp and regenerates binding options through writeBindings. Positions
 * used throughout: non-comment child 1 is the name, 2 the parameter list, 3 the doc string, and
 * the last is the conversation call, whose child 2 is the list of children.
 */
package velvaNo.umlTree;

import casa.util.Pair;
import casa.util.Trace;

import velvaNo.GraphicalInterface;
import velvaNo.lispTree.BackQuoteNode;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.ConditionalNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.FunctionCallNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.lispTree.MinChildNode;
import velvaNo.lispTree.QuoteNode;
import velvaNo.lispTree.StringNode;

import java.awt.EventQueue;
import java.util.List;
import java.util.Vector;

/**
 * Diagram node for a composite conversation whose tree ends in a (conversation name (list ...))
 * call, optionally preceded by global policies and followed by colon binding options.
 */
public class UmlConversationSpeechAct extends UmlConversation {

	/**
	 * Builds the node from an existing template; calledParams is the call form used by a parent,
	 * and it supplies overrides for the defaults in the parameter list.
	 */
	public UmlConversationSpeechAct(String name, GeneralListNode calledParams, UmlNode parent) {
		super(parent);
		this.name = name;
		// For a name such as "my-conv FromFile lib.lisp", the template name is the text before the
		// first space ("my-conv"), and the file name below is the trimmed text after "FromFile"
		// ("lib.lisp").
		this.templateName = name.contains(" FromFile ") ? name.substring(0, name.indexOf(" ")) : name;
		this.passedComments = new Vector<Pair<Integer, CommentNode>>();
		startComments = new Vector<Pair<Integer, CommentNode>>();
		paramComments = new Vector<Pair<Integer, CommentNode>>();
		docComments = new Vector<Pair<Integer, CommentNode>>();
		convComments = new Vector<Pair<Integer, CommentNode>>();
		varBindComments = new Vector<Pair<Integer, CommentNode>>();
		bindings = new Vector<>();
		if (calledParams != null) {
			passedParameters = calledParams;
		}
		if (name.contains(" FromFile ")) {
			// The tree is cloned, so parsing and later edits never change the shared template or
			// the imported definition.
			lispRepresentation = searchThroughImports(name).clone();
			amImported = true;
			myImportFile = name.substring(name.indexOf("FromFile") + 8).trim();
		} else {
			lispRepresentation = templates.getCommand(name).clone();
		}
		myComments.addAll(lispRepresentation.getComments());
		width = 200;
		pcontainer = null;
		myConvos = null;

		// Nested or imported conversations get the grey font, and a top-level conversation on a
		// blank node keeps the inherited colour.
		if (!(parent instanceof UmlBlankNode) || amImported) {
			fontColor = "#5A5A5A";
		}

		defaultColor = "#CEBEE8";
		highlightColor = "blue";

		// With no handler there is no diagram, so element creation and attribute rendering are
		// skipped, but the tree is still parsed.
		if (handler != null) {
			makeElement();
		}

		// Parsing has to come before defaultAttributesMaker, so the defaults are only added when
		// the template did not already supply conversation-name.
		parseLispTree();
		defaultAttributesMaker();
		if (handler != null) {
			updateUmletAttributes();
		}
	}

	/**
	 * Builds a brand new conversation with no template: default sections are made first, then a
	 * minimal tree is generated from templateName.
	 */
	public UmlConversationSpeechAct(String convoName, UmlNode parent) {
		super(parent);
		startComments = new Vector<Pair<Integer, CommentNode>>();
		paramComments = new Vector<Pair<Integer, CommentNode>>();
		docComments = new Vector<Pair<Integer, CommentNode>>();
		convComments = new Vector<Pair<Integer, CommentNode>>();
		varBindComments = new Vector<Pair<Integer, CommentNode>>();
		bindings = new Vector<>();
		name = convoName;
		templateName = name;
		width = 200;
		pcontainer = null;
		myConvos = null;

		if (!(parent instanceof UmlBlankNode)) {
			fontColor = "#5A5A5A";
		}

		defaultColor = "#CEBEE8";
		highlightColor = "blue";
		defaultAttributesMaker();
		makeDefaultLispRep();
		makeElement();
		updateUmletAttributes();

	}

	/**
	 * Produces (defun templateName (conversation-name) "doc" (conversation conversation-name
	 * (list))), the smallest tree the rest of the class can walk.
	 */
	@Override
	protected void makeDefaultLispRep() {
		try {
			lispRepresentation = new DefunNode(0, 0, "Defun", "defun", tokenizer, false);
			lispRepresentation.addChild(new IdentifierNode(0, 0, "Identifier", templateName, tokenizer, false));
			lispRepresentation.addChild(new GeneralListNode(0, 0, "list", "(", tokenizer, false, null));
			// The doc string is wrapped in quotes only if it does not already start with one; for
			// example, hello becomes "hello".
			lispRepresentation.addChild(new StringNode(0, 0, "String",
					(docString.toString().startsWith("\"") ? "" : "\"") + docString
							+ (docString.toString().startsWith("\"") ? "" : "\""), tokenizer, false));
			FunctionCallNode convDef = new FunctionCallNode(0, 0, "Function call", "conversation", tokenizer, false);
			// Child 2 of the defun is the parameter list, so conversation-name becomes the first
			// required parameter.
			lispRepresentation.getNonCommentChildNumber(2)
					.addChild(new IdentifierNode(0, 0, "Identifier", "conversation-name", tokenizer, false));
			compositeConversationNameParam = tokenizer.parseString("conversation-name");
			convDef.addChild(new IdentifierNode(0, 0, "Identifier", "conversation-name", tokenizer, false));
			convDef.addChild(new FunctionNode(0, 0, "Function", "list", tokenizer, false));
			lispRepresentation.addChild(convDef);
		} catch (Exception e) {
			// On a failure the error is reported and the tree is left however far it was built.
			errorMessageLisp(" Conversation Code initialization '" + name + "' where the following occurred:\n"
					+ e.getMessage(), isTestSuite);
		}
	}

	/**
	 * Places a child's Lisp form into the tree: global policies go just before the conversation
	 * call, comments follow the node they precede, and everything else is appended to the call's
	 * (list ...).
	 */
	public void putChildLisp(UmlNode n, int index) {

		// A conditional counts as global when it holds global policies, so it is placed outside
		// the conversation call together with the plain global policies.
		if ((n instanceof UmlPolicy && ((UmlPolicy) n).isGlobal())
				|| (n instanceof UmlConditional && ((UmlConditional) n).globalPolicies())) {
			try {
				// Inserting at the last raw child index puts the policy ahead of the conversation
				// call, which sits at the end; index is used here only in the error text.
				lispRepresentation.insertNonCommentChild(n.getLispRepresentation(),
						(lispRepresentation.getChildNodes().size() - 1));
			} catch (Exception e) {
				errorMessageLisp(
						"Instantiating Policy Put/Set : Unable to put an agent.put-policy named '" + n.getName()
								+"' at index "+index + "\n.Since the following occurred:\n" + e.getMessage(), isTestSuite);
			}
		} else if (n instanceof UmlCommentNode) {
			// It only makes sense that comments at any level should initially
			// be placed in the current convo at index
			// But we want intuitive behaviour so
			// 1. if there are several comments following the new one, they all
			// go where the element after them goes
			// 2. if the next element is not a comment but is a global policy,
			// put them with that
			if (!((UmlCommentNode) n).getOwnedByNode()) {
				while (index < (getMyUmlChildren().size() - 1)
						&& ((getMyUmlChildren().get(index + 1) instanceof UmlCommentNode)
								&& !((UmlCommentNode) getMyUmlChildren().get(index + 1)).getOwnedByNode())) {
					// Steps past each unowned comment node that directly follows, so a run of
					// comments goes together with the node after it.
					index++;
				}
			}
			// Example: with children [C1, C2, P] where both comments are unowned and P is a global
			// policy, index moves from 0 to 1, and because P is global the comments are placed
			// among the global policies.
			boolean isGlobPolicyComment = index < getMyUmlChildren().size() - 1
					&& (getMyUmlChildren().get(index + 1) instanceof UmlPolicy
							&& ((UmlPolicy) getMyUmlChildren().get(index + 1)).isGlobal());
			for (CommentNode c : ((UmlCommentNode) n).getComments()) {
				if (isGlobPolicyComment) {
					// block comments will automatically be tabbed 1 extra
					// time as expected
					lispRepresentation.insertNonCommentChild(c, lispRepresentation.getChildNodes().size() - 1);
				} else {
					// Non-global comments go into the conversation call's child list, alongside
					// ordinary children.
					lispRepresentation.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes())
							.getNonCommentChildNumber(2).addChild(c);
				}
			}
		} else {
			LispCommandNode rep = null;
			// A nested conversation contributes the form that calls it, not its own defun.
			if (n instanceof UmlConversationSpeechAct) {
				rep = ((UmlConversationSpeechAct) n).makeCallingLispRepresentation();
			} else {
				rep = n.getLispRepresentation();
			}
			lispRepresentation.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes())
					.getNonCommentChildNumber(2).addChild(rep);
		}
		return;
	}

	/**
	 * Turns each connection of a STATE or BINDS value into a binding form, grouped by the child
	 * node it points to, in the order each child is first seen.
	 */
	private Vector<Pair<UmlNode, Vector<LispCommandNode>>> buildBinds(UmlLispVariable var) throws Exception {
		Vector<Pair<UmlNode, Vector<LispCommandNode>>> retBinds = new Vector<Pair<UmlNode, Vector<LispCommandNode>>>();
		for (UmlLispVariable val : var.getChildren()) {
			Vector<Pair<UmlNode, UmlLispVariable>> connections = val.getConnections();
			for (Pair<UmlNode, UmlLispVariable> p : connections) {
				String childValueName = p.getSecond().getStringParse().getParam1();
				String childName = ((UmlConversation) p.getFirst()).getAlias();
				// Example: a value s1 connected to a child with alias c and value done gives the
				// form (s1 ,c done), which parseLispTreeBindsRecursively reads back later.
				LispCommandNode rep = tokenizer.parseString("(" + val.getStringParse().getParam1() + " ," + childName
						+ " " + childValueName + ")");
				int index = -1;
				// Linear search for an existing group for this child; groups are never duplicated,
				// so at most one index matches.
				for (int i = 0; i < retBinds.size(); i++) {
					if (retBinds.get(i).getFirst().equals(p.getFirst())) {
						index = i;
					}
				}
				if (index == -1) {
					retBinds.add(
							new Pair<UmlNode, Vector<LispCommandNode>>(p.getFirst(), new Vector<LispCommandNode>()));
					retBinds.lastElement().getSecond().add(rep);
				} else {
					retBinds.get(index).getSecond().add(rep);
				}
			}
		}
		// The result is empty when no value has connections, and callers skip the option in that
		// case.
		return retBinds;
	}

	/**
	 * Builds ":bindName (append ...)" with one backquoted list per child: direct children are
	 * appended as they are, and children inside conditionals are wrapped in matching (if ...)
	 * forms.
	 */
	private LispCommandNode buildSpecificBinds(String bindName, Vector<Pair<UmlNode, Vector<LispCommandNode>>> binds)
			throws Exception {
		ColonNode colonBinds = (ColonNode) tokenizer.parseString(":" + bindName + " ( append )");
		Vector<Pair<UmlNode, LispCommandNode>> containers = new Vector<Pair<UmlNode, LispCommandNode>>();
		for (Pair<UmlNode, Vector<LispCommandNode>> p : binds) {
			// Each group's forms go inside a fresh backquoted empty list, so a child with two
			// bindings becomes one quoted list holding both forms.
			LispCommandNode container = tokenizer.parseString("`()");
			container.getChildNodes().get(0).addAllChildren(p.getSecond());
			containers.add(new Pair<UmlNode, LispCommandNode>(p.getFirst(), container));
		}
		for (int i = 0; i < containers.size(); i++) {
			Pair<UmlNode, LispCommandNode> p = containers.get(i);
			// A child owned directly by this conversation is added as is, and its container is
			// removed from the work list.
			if (p.getFirst().getParent().equals(this)) {
				colonBinds.getChildNodes().get(0).addChild(p.getSecond());
				containers.remove(i);
				// Resetting to -1 restarts the scan at index 0, because the list has just shrunk
				// or been replaced.
				i = -1;
			} else {
				// A child under a conditional is emitted through its parent conditional; the
				// recursive builder removes from the list every container it places in the if
				// form.
				Pair<LispCommandNode, Vector<Pair<UmlNode, LispCommandNode>>> result = recursiveConditionalBindBuild(
						containers, p.getFirst().getParentConditional());
				containers = result.getSecond();
				colonBinds.getChildNodes().get(0).addChild(result.getFirst());
				i = -1;
			}
		}
		return colonBinds;
	}

	/**
	 * Builds the text "(if condition THEN ELSE)" for a conditional, putting each branch's
	 * container text in its slot, and parses the text into a tree.
	 */
	private Pair<LispCommandNode, Vector<Pair<UmlNode, LispCommandNode>>> recursiveConditionalBindBuild(
			Vector<Pair<UmlNode, LispCommandNode>> containers, UmlConditional parent) throws Exception {
		// The conditional's name serves as the test expression.
		String condition = parent.getName();
		UmlNode thenChild = parent.getThenChild();
		UmlNode elseChild = parent.getElseChild();
		String wrapper = "(if " + condition + "\n";
		if (thenChild != null) {
			// Nested conditionals recurse and pass on the shrinking list of containers, so each
			// container is placed at most once.
			if (thenChild instanceof UmlConditional) {
				Pair<LispCommandNode, Vector<Pair<UmlNode, LispCommandNode>>> result = recursiveConditionalBindBuild(
						containers, (UmlConditional) thenChild);
				wrapper += result.getFirst().toString();
				containers = result.getSecond();
			} else {
				if (thenChild instanceof UmlConversation) {
					for (int i = 0; i < containers.size(); i++) {
						if (containers.get(i).getFirst().equals(thenChild)) {
							// The container is removed after use, so the caller's loop in
							// buildSpecificBinds does not emit it again.
							wrapper += containers.get(i).getSecond().toString();
							containers.remove(i);
							break;
						}
					}
				} else {
					wrapper += "()";// this conditional has no more children
									// which are conversations
				}
			}
		} else {
			wrapper += "()";// this conditional has no more children which are
							// conversations
		}
		if (elseChild != null) {
			if (elseChild instanceof UmlConditional) {
				Pair<LispCommandNode, Vector<Pair<UmlNode, LispCommandNode>>> result = recursiveConditionalBindBuild(
						containers, (UmlConditional) elseChild);
				wrapper += result.getFirst().toString();
				containers = result.getSecond();
			} else {
				if (elseChild instanceof UmlConversation) {
					for (int i = 0; i < containers.size(); i++) {
						if (containers.get(i).getFirst().equals(elseChild)) {
							wrapper += containers.get(i).getSecond().toString();
							containers.remove(i);
							break;
						}
					}
				} else {
					wrapper += "()";// this conditional has no more children
									// which are conversations
				}
			}
		} else {
			wrapper += "()";// this conditional has no more children which are
							// conversations
		}
		wrapper += ")";
		// Returns the parsed if form together with the containers that are still unplaced.
		return new Pair<LispCommandNode, Vector<Pair<UmlNode, LispCommandNode>>>(tokenizer.parseString(wrapper),
				containers);
	}

	/**
	 * Regenerates the binding options after the conversation call's first two raw children from
	 * the STATE, VARS, BINDS and EXTRAS sections, and refills the bindings field.
	 */
	private void writeBindings() {
		try {
			// clear old bindings
			int numCompositeConvNodes = lispRepresentation
					.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes()).getChildNodes().size();
			// Everything after the conversation name and the (list ...) counts as an old option
			// and is removed before the new ones are written.
			List<LispCommandNode> colonBinds = lispRepresentation
					.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes()).getChildNodes()
					.subList(2, numCompositeConvNodes);
			lispRepresentation.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes())
					.getChildNodes().removeAll(colonBinds);
			// generate bindings
			bindings.clear();
			ColonNode varBinds = null;
			ColonNode stateBinds = null;
			ColonNode varToBinds = null;
			Vector<Pair<UmlNode, Vector<LispCommandNode>>> stateBindReps = new Vector<Pair<UmlNode, Vector<LispCommandNode>>>();
			Vector<Pair<UmlNode, Vector<LispCommandNode>>> varBindReps = new Vector<Pair<UmlNode, Vector<LispCommandNode>>>();
			Vector<LispCommandNode> extras = new Vector<LispCommandNode>();
			for (UmlLispVariable attr : myUmlAttributes) {
				for (UmlLispVariable var : attr.getChildren()) {
					// Section names are matched without regard to case.
					if (var.getStringParse().getParam1().equalsIgnoreCase("VARS")) {
						// bind-var value
						if (var.getChildren().size() == 0) {
							continue;
						}
						if (varBinds == null) {
							// The option parses as a colon node holding a quote that holds a list,
							// which is why values are added two levels down at get(0).get(0).
							varBinds = (ColonNode) tokenizer.parseString(":bind-var '()");
						}
						for (UmlLispVariable val : var.getChildren()) {
							// Values whose text did not parse are skipped, so the generated Lisp
							// only holds readable forms.
							if (val.getStringParse().hasErrors()) {
								continue;
							}
							LispCommandNode rep = tokenizer.parseString(val.getLispStringDefine());
							varBinds.getChildNodes().get(0).getChildNodes().get(0).addChild(rep);
						}
					} else if (var.getStringParse().getParam1().equalsIgnoreCase("STATE")) {
						stateBindReps = buildBinds(var);
						if (stateBindReps.size() > 0) {
							stateBinds = (ColonNode) buildSpecificBinds("bind-state", stateBindReps);
						}

					} else if (var.getStringParse().getParam1().equalsIgnoreCase("BINDS")) {
						varBindReps = buildBinds(var);
						if (varBindReps.size() > 0) {
							varToBinds = (ColonNode) buildSpecificBinds("bind-var-to", varBindReps);
						}
					} else if (var.getStringParse().getParam1().equalsIgnoreCase("EXTRAS")) {
						for (UmlLispVariable val : var.getChildren()) {
							if (val.getStringParse().hasErrors()) {
								continue;
							}
							extras.add(tokenizer.parseString(val.getLispStringDefine()));
						}
					}
				}
			}
			int numberOfNonCommentNodes = lispRepresentation.getNumberOfNonCommentNodes();
			// Options are appended in a fixed order: extras first, then :bind-state, :bind-var and
			// :bind-var-to, and an option whose list ended up empty is left out.
			if (extras.size() > 0) {
				lispRepresentation.getNonCommentChildNumber(numberOfNonCommentNodes).addAllChildren(extras);
			}
			if ((stateBinds != null) && (stateBinds.getChildNodes().get(0).getChildNodes().size() > 0)) {
				bindings.add(stateBinds);
				lispRepresentation.getNonCommentChildNumber(numberOfNonCommentNodes).addChild(stateBinds);
			}
			if ((varBinds != null) && (varBinds.getChildNodes().get(0).getChildNodes().get(0).getChildNodes().size() > 0)) {
				bindings.add(varBinds);
				lispRepresentation.getNonCommentChildNumber(numberOfNonCommentNodes).addChild(
					varBinds);
			}
			if ((varToBinds != null) && (varToBinds.getChildNodes().get(0).getChildNodes().size() > 0)) {
				bindings.add(varToBinds);
				lispRepresentation.getNonCommentChildNumber(numberOfNonCommentNodes).addChild(
					varToBinds);
			}
		} catch (Exception e) {
			// Failures are only printed, so the tree may be left without its options.
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Has an empty body, so the call at the end of updateLispRepresentation changes nothing.
	 */
	private void addInComments() {
	}

	/**
	 * Makes sure conversation-name exists and can be given a value: it adds it to REQ if missing,
	 * warns if it sits outside REQ/KEY/OPTIONAL, and gives a non-NIL default if it is optional; it
	 * always returns true.
	 */
	private boolean checkForConversationName() {
		try {
			// The checks on the parent's section below show that this lookup can return a value
			// from a section other than REQ.
			UmlLispVariable v = myUmlAttributes.get(0).getChildValByName("conversation-name", "REQ");
			if (v == null) {
				errorMessage(
						"Warning: cannot find the variable 'conversation-name'.\nIt will be added as a REQUIRED variable",
						isTestSuite);
				UmlObjectVariable req = myUmlAttributes.get(0).getVariable("REQ");
				if (req == null) {
					req = myUmlAttributes.get(0).addVariable("REQ");
				}
				req.addValue("conversation-name -> NIL");
				// Keeps the Lisp parameter list in step with the newly added REQ value.
				lispRepresentation.getNonCommentChildNumber(2)
						.addChild(new IdentifierNode(0, 0, "Identifier", "conversation-name", tokenizer, false));
			} else if (!v.getParent().getUmlString().equalsIgnoreCase("REQ")
					&& !v.getParent().getUmlString().equalsIgnoreCase("KEY")
					&& !v.getParent().getUmlString().equalsIgnoreCase("OPTIONAL")) {
				errorMessage(
						"Warning: the parameter 'conversation-name' should be one of REQ, OPTIONAL or KEY\nin the event that a parent conversation uses it so that the parent may provide an alias",
						isTestSuite);
			} else if (!v.getParent().getUmlString().equalsIgnoreCase("REQ") && (v.getStringParse().getParam2() == null
					|| v.getStringParse().getParam2().length() == 0
					|| v.getStringParse().getParam2().equalsIgnoreCase("NIL"))) {
				// Example: for a conversation named greet the default becomes (concatenate 'string
				// "defaultName" "-" "greet").
				String correctConv = "conversation-name -> (concatenate 'string \"defaultName\" \"-\" \"" + name + "\")";
				v.correctUmlString(correctConv);
				errorMessage(
						"Warning: 'conversation-name' is defaulted to NIL and is not listed as a REQUIRED variable.\n"
								+ "It is needed by background operations and so should not be NIL.\n"
								+ "Automatic lisp code has been inserted.",
						isTestSuite);
			}
		} catch (Exception e) {
			Trace.log("CASA Umlet - Internal Error", "tokenizer not able to parse identifier nodes", e);
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Applies a conversation-name override that a parent supplies; only a bare identifier is
	 * accepted, because the parent's bindings refer to the child by that variable.
	 */
	private void correctConversationName(String override) {
		LispCommandNode nameOverride = null;
		// If parsing fails, nameOverride stays null and the input falls into the invalid-name
		// branch below.
		try {
			nameOverride = tokenizer.parseString(override);
		} catch (Exception e) {
			Trace.log("CASA Umlet - Internal Error", e.getMessage());
			e.printStackTrace();
		}
		if (nameOverride instanceof IdentifierNode) {
			// only when it differs from the current alias
			if (!override.equalsIgnoreCase(this.aliasName)) {
				// make sure the var/value exists in the parent conversation
				UmlObjectValue val = getParentConversation().getMyUmlAttributes().get(0)
						.getChildValByName(override, "REQ");
				// Example: the override myConv, not found in the parent, adds the value myConv ->
				// "myConv" to the parent's AUX section before it becomes the alias.
				if (val == null) {
					errorMessage("The conversation-name value provided to '" + name
							+ "' was not found in the parent conversation '" + getParentConversation().getName()
							+ "'.\n" + override + " has been added to AUX.", isTestSuite);
					getParentConversation().getMyUmlAttributes().get(0).getChildVarByName("AUX")
							.addValue(override + " -> " + "\"" + override + "\"");
				}
				this.aliasName = override;
			}
		} else {
			errorMessage(
					"Conversation name for child " + name + " uses " + override + " which is invalid."
							+ "\nThe parent conversation requires the use of a variable for bindings."
							+ "\nA variable should have been added to the parent's AUX list."
							+ "\n You should only be updating that variable's value or creating your own in the parent's variable list.",
					isTestSuite);
			// wait for new Conversation name
		}
	}

	/**
	 * Rebuilds the tree from the diagram state: it drops everything between the doc string and the
	 * conversation call, regenerates the children, the parameter list and the doc string, then the
	 * bindings.
	 */
	@Override
	public void updateLispRepresentation() {
		// nuke rep from function call to bottom and rebuild
		int size = lispRepresentation.getChildNodes().size();
		// Removes the second-to-last raw child until it is the doc string or the parameter list;
		// global policies and comments in between go, and the final conversation call stays.
		while (!(lispRepresentation.getChildNodes().get(size - 2) instanceof StringNode)
				&& !(lispRepresentation.getChildNodes().get(size - 2) instanceof GeneralListNode)) {
			lispRepresentation.getChildNodes().remove(size - 2);
			size = lispRepresentation.getChildNodes().size();
		}
		// clear out children
		lispRepresentation.getNonCommentChildNumber(lispRepresentation.getNumberOfNonCommentNodes())
				.getNonCommentChildNumber(2).clearChildren();
		// re-add children
		for (UmlNode n : (Vector<UmlNode>)myUmlChildren.clone()) {
			n.updateLispRepresentation();
			n.runErrorMessages();
			putChildLisp(n, myUmlChildren.indexOf(n));
		}
		// get parameters
		LispCommandNode paramslist = null;
		LispCommandNode currentParameters = lispRepresentation.getNonCommentChildNumber(2);
		try {
			paramslist = new GeneralListNode(0, 0, "list", "(", tokenizer, false, null);
		} catch (Exception e) {
			errorMessageLisp("Conversation " + name + "'s parameter list where the following occurred:\n"
					+ e.getMessage(), isTestSuite);
			return;
		}
		try {
			for (UmlLispVariable var : myUmlAttributes.get(0).getChildren()) {
				if (var.hasErrors()) {
					continue;
				}
				String varName = var.getUmlString().trim();
				// These sections become binding or extra options written by writeBindings, not
				// parameters.
				if (varName.equalsIgnoreCase("STATE") || varName.equalsIgnoreCase("VARS")
						|| varName.equalsIgnoreCase("BINDS") || varName.equalsIgnoreCase("EXTRAS")) {
					continue;
				}
				// REQ values are positional, so they need no lambda keyword; any other section
				// emits "&" plus its lower-cased name, for example KEY gives &key, followed by its
				// values.
				if (!varName.equalsIgnoreCase("REQ")) {
					IdentifierNode id = new IdentifierNode(0, 0, "Identifier", "&" + varName.toLowerCase(), tokenizer,
							false);
					// Comments attached to the old parameter of the same name are copied over, so
					// rebuilding does not lose them.
					if (currentParameters.getChildByCommandAndType("Identifier",
							"&" + varName.toLowerCase()) != null) {
						id.addAllComments(currentParameters.getChildByCommandAndType("Identifier", "&" + varName.toLowerCase()).getComments());
					}
					paramslist.addChild(id);
				}
				for (UmlLispVariable val : var.getChildren()) {
					if (val.hasErrors()) {
						continue;
					} else if (val.getStringParse().getParam1().startsWith(":")) {
						continue;
					} else {
						LispCommandNode commandNode = tokenizer.parseString(val.getLispStringDefine());
						if (currentParameters.getChildByCommandAndType(
								commandNode instanceof IdentifierNode ? "Identifier" : "Generallist",
								val.getStringParse().getParam1()) != null) {
							commandNode.addAllComments(
									currentParameters
											.getChildByCommandAndType(
													commandNode instanceof IdentifierNode ? "Identifier" : "Generallist",
													val.getStringParse().getParam1())
											.getComments());
						}
						paramslist.addChild(commandNode);
					}
				}
			}
		} catch (Exception e) {
			errorMessageLisp("Conversation " + name + "'s parameter list where the following occurred:\n"
					+ e.getMessage(), isTestSuite);
		}
		// The new list replaces child 2 even if a value failed part way, so it holds the
		// parameters added up to that point.
		lispRepresentation.setNonCommentChildNumber(2, paramslist);
		try {
			// Adds a missing opening or closing quote so the doc string parses as a Lisp string,
			// for example hi" becomes "hi".
			docString = docString.toString().startsWith("\"") ? docString : ("\"" + docString);
			docString = (docString.toString().endsWith("\"") ? docString : (docString + "\""));
			LispCommandNode doc = tokenizer.parseString(docString.toString());
			lispRepresentation.setNonCommentChildNumber(3, doc);
		} catch (Exception e) {
			errorMessageLisp("Doc String of conversation '" + name + "' where the following occurred:\n"
					+ e.getMessage(), isTestSuite);
			return;
		}
		writeBindings();
		addInComments();
	}

	/**
	 * Creates the diagram element only once, by cloning the prototype held in custom; later calls
	 * do nothing.
	 */
	@Override
	public void makeElement() {
		if (element == null) {
			element = custom.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
	}

	/**
	 * Reads a binding list from the string form of the convo field; entries of the form ("mine"
	 * "child" "childVar") link this node's variable to a child conversation's variable.
	 */
	public void parseEquivAttrs(String UmlAttrName, String BindingTypeID) {
		UmlObjectAttribute p = (UmlObjectAttribute) getUmlAttribute(UmlAttrName);
		String lispRep = convo.toString();
		if (lispRep.contains(BindingTypeID)) {
			// Skips the binding keyword plus three more characters to get to the list that follows
			// it.
			lispRep = lispRep.substring(lispRep.indexOf(BindingTypeID) + BindingTypeID.length() + 3);
			while (lispRep.contains("(\"")) {
				String bindings = lispRep.substring(lispRep.indexOf("(\"") + 2);
				bindings = bindings.substring(0, bindings.indexOf(")"));
				String myBind = bindings.substring(0, bindings.indexOf("\""));
				UmlObjectVariable v = p.getVariable(myBind);
				// Each step skips the name, its closing quote, a space and the next opening quote;
				// for ("x" "sub" "y") this gives myBind x, childConvoName sub, childBind y.
				bindings = bindings.substring(myBind.length() + 3);
				String childConvoName = bindings.substring(0, bindings.indexOf("\""));
				bindings = bindings.substring(childConvoName.length() + 3);
				String childBind = bindings.substring(0, bindings.indexOf("\""));
				p.addVariable(v);
				for (UmlNode c : getMyUmlChildren()) {
					if (c instanceof UmlConversationSpeechAct && c.getName().equalsIgnoreCase(childConvoName)) {
						UmlObjectAttribute p2 = (UmlObjectAttribute) ((UmlConversationSpeechAct) c)
								.getUmlAttribute(UmlAttrName);
						UmlObjectVariable v2 = p2.getVariable(childBind);
						// The first link creates the shared multi-element, and later links only
						// add the child's variable to it.
						if (v.getMyMultiElement() == null) {
							UmlMultiElement me = new UmlMultiElement(this, c, v, v2, "UmlEquivalent");
							v.setMyMultiElement(me);
						} else {
							v.getMyMultiElement().bindToVar(v2);
						}
						// update them
						((UmlConversationSpeechAct) c).updateUmletAttributes();
						break;
					}
				}
				lispRep = lispRep.substring(lispRep.indexOf(")") + 1);
				// Stops when no entry is left or when the next "(\"" comes after the next ")",
				// which means the scan has passed the end of the binding list.
				if ((lispRep.indexOf("(\"") > lispRep.indexOf(")")) || lispRep.indexOf("(\"") < 0) {
					break;
				}
			}

		}
		return;
	}

	/**
	 * Same scan as parseEquivAttrs, but over this node's own tree; it adds the names as values
	 * under the UmlVarName section of this node and of the matching child.
	 */
	public void parseEquivVars(String UmlVarName, String BindingTypeID) {
		UmlObjectVariable var = addUmlVariable(UmlVarName);
		String lispRep = lispRepresentation.toString();
		if (lispRep.contains(BindingTypeID)) {
			lispRep = lispRep.substring(lispRep.indexOf(BindingTypeID) + BindingTypeID.length() + 3);
			while (lispRep.contains("(\"")) {
				String bindings = lispRep.substring(lispRep.indexOf("(\"") + 2);
				bindings = bindings.substring(0, bindings.indexOf(")"));
				String myBind = bindings.substring(0, bindings.indexOf("\""));
				bindings = bindings.substring(myBind.length() + 3);
				String childConvoName = bindings.substring(0, bindings.indexOf("\""));
				bindings = bindings.substring(childConvoName.length() + 3);
				String childBind = bindings.substring(0, bindings.indexOf("\""));
				UmlObjectValue val = var.addValue(myBind);
				for (UmlNode c : getMyUmlChildren()) {
					if (c instanceof UmlConversationSpeechAct && c.getName().equalsIgnoreCase(childConvoName)) {
						UmlObjectVariable var2 = ((UmlConversationSpeechAct) c).addUmlVariable(UmlVarName);
						UmlObjectValue val2 = var2.addValue(childBind);
						if (val.getMyMultiElement() == null) {
							UmlMultiElement me = new UmlMultiElement(this, c, val, val2, "UmlEquivalent");
							val.setMyMultiElement(me);
						} else {
							val.getMyMultiElement().bindToVar(val2);
						}
						((UmlConversationSpeechAct) c).updateUmletAttributes();
						break;
					}
				}
				lispRep = lispRep.substring(lispRep.indexOf(")") + 1);
				if ((lispRep.indexOf("(\"") > lispRep.indexOf(")")) || lispRep.indexOf("(\"") < 0) {
					break;
				}
			}

		}
		return;
	}

	/**
	 * Links the two variables only when both are attached to a section; the parent variable must
	 * already have a multi-element.
	 */
	public static void addEquivRelationDynamically(UmlLispVariable parentLisp, UmlLispVariable childLisp) {
		if ((parentLisp.getParent() != null) && (childLisp.getParent() != null)) {
			parentLisp.getMyMultiElement().bindToVar(childLisp);
		}
	}

	/**
	 * Walks the defun: it reads the parameter list and an optional doc string, turns global
	 * policies and conditionals into children up to the conversation call, and then parses the
	 * call.
	 */
	private void parseLispTree() {
		if (lispRepresentation != null) {
			boolean policiesPresent = false;

			Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>> child = LispCommandNode
					.collectCommentsAndGetNext(lispRepresentation, 0);// gets
																		// defun
			startComments.addAll(child.getSecond().getSecond());
			// The second element read is kept as the parameter list and parsed into the variable
			// sections.
			child = LispCommandNode.collectCommentsAndGetNext(lispRepresentation, child.getFirst());// conversationName
			startComments.addAll(child.getSecond().getSecond());
			parameterList = child.getSecond().getFirst();
			parseParameterLisp(passedParameters, child.getSecond().getFirst());
			child = LispCommandNode.collectCommentsAndGetNext(lispRepresentation, child.getFirst());
			// If the element after the parameters is already a policy or the conversation call,
			// the template has no doc string, and this element is handled by the loop below.
			if (child.getSecond().getFirst().getCommand().equalsIgnoreCase("agent.put-policy")
					|| child.getSecond().getFirst().getCommand().equalsIgnoreCase("conversation")) {
				// collect the comments and move on
			} else {
				docComments.addAll(child.getSecond().getSecond());
				docString = child.getSecond().getFirst().toString();
				child = LispCommandNode.collectCommentsAndGetNext(lispRepresentation, child.getFirst());
			}
			transformCommentsAndAddChild(child.getSecond().getSecond());
			// Loops until the conversation call is found; each step reads the next element and
			// turns the comments before it into comment children.
			while (!(child.getSecond().getFirst() instanceof FunctionCallNode)
					|| !child.getSecond().getFirst().getCommand().equalsIgnoreCase("conversation")) {
				if ((child.getSecond().getFirst() instanceof FunctionNode)
						&& child.getSecond().getFirst().getCommand().equalsIgnoreCase("agent.put-policy")) {
					addPolicy(new UmlPolicySpeechAct(child.getSecond().getFirst(), this, true));
					policiesPresent = true;
				} else if (child.getSecond().getFirst() instanceof ConditionalNode) {
					addConditional(new UmlConditionalSpeechAct(this, (ConditionalNode) child.getSecond().getFirst()));
					if (((UmlConditional) myUmlChildren.get(myUmlChildren.size() - 1)).getValidPolicies().size() > 0) {
						policiesPresent = true;
					}
				} else if (child.getSecond().getFirst() == null) {
					errorMessage(
							"Parsing conversation encountered an invalid child:\n" + child.toString(),
							isTestSuite);
					return;
				} else {
					errorMessage(
							"Undefined behaviour for lisp command occurring before the composite conversation definition."
									+ "\n The following will be ignored:\n\t" + child.getSecond().getFirst().onelineString(),
							isTestSuite);

				}
				child = LispCommandNode.collectCommentsAndGetNext(lispRepresentation, child.getFirst());
				transformCommentsAndAddChild(child.getSecond().getSecond());
			}
			// child.getSecond().getFirst() is now an instance of conversation
			convComments.addAll(child.getSecond().getSecond());
			LispCommandNode compositeConversationDef = child.getSecond().getFirst();
			boolean listPoliciesPresent = parseChildElements(compositeConversationDef);
			policiesPresent = policiesPresent || listPoliciesPresent;
			// Transition relations are only built when there is something to draw: a policy or a
			// binding.
			if (policiesPresent || bindings.size() > 0) {
				makeTransRelations();
			}
		}

	}

	/**
	 * Fills the variable sections from the template's parameter list and applies overrides taken
	 * from the passedParameters call form; REQ values take positional arguments in order, and
	 * other sections take keyword arguments by name.
	 */
	public void parseParameterLisp(LispCommandNode passedParams, LispCommandNode myParameters) {
		Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>> parameter = null;
		if (passedParameters != null) {
			// The first two reads go past the call's head and leave parameter on its first
			// argument, ready for the first REQ value.
			parameter = LispCommandNode.collectCommentsAndGetNext(passedParameters, 0);
			passedComments.addAll(parameter.getSecond().getSecond());
			parameter = LispCommandNode.collectCommentsAndGetNext(passedParameters, parameter.getFirst());
			passedComments.addAll(parameter.getSecond().getSecond());
		}

		if (myUmlAttributes.size() == 0) {
			myUmlAttributes.add(new UmlObjectAttribute("Variables", this));
		}
		UmlObjectVariable var = addUmlVariable("REQ");
		boolean parsingReq = true;
		for (LispCommandNode c : myParameters.getChildNodes()) {
			// A lambda keyword such as &key starts a new section named KEY, and every later
			// parameter falls in it instead of REQ.
			if (c.getCommand().startsWith("&")) {
				String varSectionName = c.getCommand().trim().substring(c.getCommand().trim().indexOf("&") + 1)
						.toUpperCase();
				var = addUmlVariable(varSectionName);
				parsingReq = false;
				continue;
			}
			String varName = "";
			String defaultValue = "";
			String overrideVal = "";
			String passedOrNotVar = "NIL";
			// A list parameter is (name default supplied-flag); the default is kept as one-line
			// text and the flag is carried as the third part.
			if (c instanceof GeneralListNode) {
				varName = c.getChildNodes().get(0).getCommand();
				if (c.getChildNodes().size() > 1) {
					defaultValue = c.getChildNodes().get(1).onelineString();
				}

				if (c.getChildNodes().size() > 2) {
					passedOrNotVar = c.getChildNodes().get(2).getCommand();
				}
			} else if (c instanceof IdentifierNode) {
				varName = c.getCommand();// a bare variable name without a
											// default value
				defaultValue = "";
				passedOrNotVar = "";
			} else if (c instanceof CommentNode) {
				int indexOF = myParameters.getChildNodes().indexOf(c);
				paramComments.add(new Pair<Integer, CommentNode>(indexOF, (CommentNode) c));
				continue;
			} else {
				// There should be no other type of node to occur here
				errorMessage(
						"ERROR: Unexpected lisp command in " + name + "'s parameter list: " + c.onelineString()
								+ "\n of type: " + c.getType() + "\nWILL BE IGNORED",
						isTestSuite);
				continue;
			}
			// the general list has a default value and a boolean indicating if
			// it should be passed
			if (passedParameters != null) {
				// Example: template (conversation-name &key (timeout 10)) called as (my-conv "c1"
				// :timeout 5) gives conversation-name -> "c1" and timeout -> 5 as overrides on the
				// template defaults.
				if (parsingReq) {
					overrideVal = parameter.getSecond().getFirst().onelineString();
					parameter = LispCommandNode.collectCommentsAndGetNext(passedParameters, parameter.getFirst());
					passedComments.addAll(parameter.getSecond().getSecond());
				} else {
					LispCommandNode paramChild = passedParameters.getChildOfColonByName(varName);
					if (paramChild != null) {
						overrideVal = paramChild.onelineString();
					}
				}
			}
			// An overridden conversation-name becomes the alias that bindings use to refer to this
			// child.
			if (varName.equalsIgnoreCase("conversation-name") && overrideVal.length() > 0) {
				this.aliasName = overrideVal;
			}
			// Values look like "name -> default", or "name -> default : flag" when a supplied flag
			// is present, and an override keeps the same layout.
			if ((passedOrNotVar.length() == 0) || passedOrNotVar.trim().equalsIgnoreCase("NIL")) {
				UmlObjectValue val = var.addValue(varName + " -> " + defaultValue);
				if (overrideVal.length() > 0) {
					val.overrideUmlString(new UmlStringParse(varName + " -> " + overrideVal, tokenizer));
				}
			} else {
				UmlObjectValue val = var.addValue(varName + " -> " + defaultValue + " : " + passedOrNotVar);
				if (overrideVal.length() > 0) {
					val.overrideUmlString(
							new UmlStringParse(varName + " -> " + overrideVal + " : " + passedOrNotVar, tokenizer));
				}
			}
		}
	}

	/**
	 * Parses (conversation name (list ...) options...): each list element becomes a policy, a
	 * conditional, a nested conversation or a code node, and the trailing colon options become
	 * binding or EXTRAS values; it returns whether a policy was found.
	 */
	public boolean parseChildElements(LispCommandNode conversationCall) {
		boolean policiesPresent = false;
		Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>> child = LispCommandNode
					.collectCommentsAndGetNext(conversationCall, 0);
		// The first element is the expression that names the conversation at run time.
		compositeConversationNameParam = child.getSecond().getFirst();
		child = LispCommandNode.collectCommentsAndGetNext(conversationCall, child.getFirst());
		if (child.getSecond().getFirst() instanceof FunctionNode
					&& (child.getSecond().getFirst().getCommand().equalsIgnoreCase("list"))) {
			// getFirst is now the list object
			LispCommandNode listNode = child.getSecond().getFirst();
			Pair<Integer, Pair<LispCommandNode, Vector<Pair<Integer, CommentNode>>>> kid = LispCommandNode
						.collectCommentsAndGetNext(listNode, 0);
			while (kid != null) {
					transformCommentsAndAddChild(kid.getSecond().getSecond());
					if (kid.getSecond().getFirst() == null) {
						break;
					} else if (kid.getSecond().getFirst().getCommand().equalsIgnoreCase("policy")) {
						addPolicy(new UmlPolicySpeechAct(kid.getSecond().getFirst(), this, false));
						policiesPresent = true;
					} else if (kid.getSecond().getFirst() instanceof ConditionalNode) {
						addConditional(
								new UmlConditionalSpeechAct(this, (ConditionalNode) kid.getSecond().getFirst()));
					} else if (kid.getSecond().getFirst() instanceof GeneralListNode) {
						// conversation or raw code, no other options
						Pair<Integer, LispCommandNode> convName = kid.getSecond().getFirst().getNextNonCommentChild(0);
						String importFile=null;
						// A comment beginning with four semicolons on the called name names the
						// file the conversation is imported from.
						if (convName.getSecond().getComments().size()>0) {
								for (CommentNode c: convName.getSecond().getComments()) {
										if ( c.getCommand().trim().startsWith(";;;;")) {
												importFile = c.getCommand().substring(c.getCommand().indexOf(";;;;")+4).trim();
												break;
										}
								}
						}
						// A known template with no import comment becomes a nested conversation
						// that receives the call form as its passed parameters; an unknown name
						// becomes generic code.
						if (importFile==null && templates.getCommand(convName.getSecond().getCommand().trim()) != null) {
								// is conversation node which may have parameters
								addConversation(new UmlConversationSpeechAct(convName.getSecond().getCommand().trim(),
										(GeneralListNode) kid.getSecond().getFirst(), this));
						} else if (importFile==null){
							addCode(new UmlCodeNode("Generic Lisp Code", kid.getSecond().getFirst(), this));
						} else if (importFile!=null && (searchThroughImports(convName.getSecond().getCommand().trim() +" FromFile "+importFile) != null)) {
									addConversation(new UmlConversationSpeechAct(convName.getSecond().getCommand().trim()+" FromFile "+importFile,(GeneralListNode) kid.getSecond().getFirst(), this));
						} else {
							addCode(new UmlCodeNode("Generic Lisp Code", kid.getSecond().getFirst(), this));
						}
					}
					kid= LispCommandNode.collectCommentsAndGetNext(listNode, kid.getFirst());
			}
			child = LispCommandNode.collectCommentsAndGetNext(conversationCall, child.getFirst());
		}
		if (child != null && child.getSecond().getSecond().size() > 0) {// should be no more than 1 but just in case not to
			varBindComments.addAll(child.getSecond().getSecond());
		}
		// Reads options until the call runs out; :bind-state, :bind-var and :bind-var-to fill
		// STATE, VARS and BINDS, and any other option is stored in EXTRAS.
		while (child.getSecond().getFirst() != null) {
			if ((child.getSecond().getFirst() instanceof ColonNode)) {
				// this is for variable bindings to another child of this
				// conversation
 				// whose small segment makes changes to the variables of the
				// parent conversations
				// for sequence charts
				bindings.add((ColonNode) child.getSecond().getFirst());
				if (child.getSecond().getFirst().getCommand().equalsIgnoreCase(":bind-state")) {
					parseLispTreeBindsRecursively(child.getSecond().getFirst().getChildNodes().get(0),
							addUmlVariable("STATE"));
				} else if (child.getSecond().getFirst().getCommand().equalsIgnoreCase(":bind-var")) {
					parseLispTreeBindsRecursively(child.getSecond().getFirst().getChildNodes().get(0),
							addUmlVariable("VARS"));
				} else if (child.getSecond().getFirst().getCommand().equalsIgnoreCase(":bind-var-to")) {
					parseLispTreeBindsRecursively(child.getSecond().getFirst().getChildNodes().get(0),
							addUmlVariable("BINDS"));
				} else {
					// any other colon parameter is kept as an extra
					UmlObjectVariable v = addUmlVariable("EXTRAS");
					String colonName = child.getSecond().getFirst().getCommand().trim();
					String colonValue = child.getSecond().getFirst().getChildNodes().get(0).onelineString().trim();
					// Example: an option :timeout 5 is stored as the EXTRAS value ":timeout -> 5".
					v.addValue(colonName + " -> " + colonValue);
				}
			}
			child = LispCommandNode.collectCommentsAndGetNext(conversationCall, child.getFirst());
			varBindComments.addAll(child.getSecond().getSecond());
		}

		return policiesPresent;

	}

	/**
	 * Walks a binding option's value through function calls, quotes, conditionals and lists, and
	 * records each binding form it finds in var, linking it to the child conversation it names.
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
			// A list starting with an identifier or string is one binding; any other list is
			// searched element by element.
			if (myBind.getSecond() instanceof IdentifierNode || myBind.getSecond() instanceof StringNode) {
				Pair<Integer, LispCommandNode> childName = n.getNextNonCommentChild(myBind.getFirst());
				Pair<Integer, LispCommandNode> childBind = n.getNextNonCommentChild(childName.getFirst());
				String myVal = myBind.getSecond().getCommand();
				String nameOfVal="";
				// The child may be written with a comma, as in ,c, so the wrapper node is opened
				// to reach the name.
				if (childName.getSecond() instanceof MinChildNode) {// alias
																		// or
																		// just
																		// name
					// name of child
					childName=childName.getSecond().getNextNonCommentChild(0);
				}
				nameOfVal = childName.getSecond().onelineString();
				// A two-element form such as (s1 c) is stored as the plain value "s1 -> c".
				if (childBind == null) {
					var.addValue(myVal + " -> " + nameOfVal);// name of state
				} else {
					// Example: (s1 ,c done) adds s1 here and done to the child whose alias is c,
					// then links the two; the search ends after the first direct match.
					var.addValue(myVal);
					String hisVal = childBind.getSecond().getCommand();
					for (UmlNode c : getMyUmlChildren()) {
						if (c instanceof UmlConversationSpeechAct) {
							if (((UmlConversation) c).getAlias().equalsIgnoreCase(nameOfVal)) {
								// this is in the conversation being called that
								// has
								// this state value
								UmlObjectVariable childVar = ((UmlConversationSpeechAct) c)
										.addUmlVariable(var.getUmlString());
								childVar.addValue(hisVal);
								makeBindings(c.getName(), var.getUmlString(), myVal, hisVal);
								// done our work
								return;
							}
						} else if (c instanceof UmlConditional) {
							boolean match = false;
							for (UmlNode c2 : c.getMyUmlChildren()) {
								if ((c2 instanceof UmlConversationSpeechAct) && ((UmlConversation) c2).getAlias()
										.equalsIgnoreCase(nameOfVal)) {
									// this is in the conversation being called
									UmlObjectVariable childVar = ((UmlConversationSpeechAct) c2)
											.addUmlVariable(var.getUmlString());
									childVar.addValue(hisVal);
									makeBindings(c2.getName(), var.getUmlString(), myVal, hisVal);
									match = true;
									break;
								}
							}
							if (match) {
								break;
							}
						}
					}
				}
			} else {
				while (myBind != null) {
					parseLispTreeBindsRecursively(myBind.getSecond(), var);
					myBind = n.getNextNonCommentChild(myBind.getFirst());
				}
			}
		}
		return;

	}

	/**
	 * Sets the starting height, makes sure a REQ conversation-name exists, and adds the "init" and
	 * "terminated" states.
	 */
	public void defaultAttributesMaker() {
		height = 100;
		if (myUmlAttributes.get(0).getChildValByName("conversation-name", "REQ") == null) {
			UmlObjectVariable req = addUmlVariable("REQ");
			req.addValue("conversation-name -> NIL");
		}
		UmlObjectVariable states = addUmlVariable("STATE");
		states.addValue("\"init\"");
		states.addValue("\"terminated\"");
	}

	/**
	 * Finds the child conversation named childname, either a direct child or one inside a
	 * conditional, makes sure var holds val here and childval there, and links them; it returns
	 * false if no child matches.
	 */
	public boolean makeBindings(String childname, String var, String val, String childval) {
		if (myUmlAttributes.size() == 0) {
			myUmlAttributes.add(new UmlObjectAttribute("Variables", this));
		}
		for (UmlNode c : getMyUmlChildren()) {
			if (c instanceof UmlConversationSpeechAct) {
				if (c.getName().equalsIgnoreCase(childname)) {
					if (((UmlConversationSpeechAct) c).getMyUmlAttributes().size() == 0) {
						((UmlConversationSpeechAct) c).getMyUmlAttributes()
								.add(new UmlObjectAttribute("Variables", this));
					}
					// make sure value exists in me and him
					UmlObjectVariable myVar = myUmlAttributes.get(0).addVariable(var);
					UmlObjectVariable hisVar = ((UmlConversationSpeechAct) c).getMyUmlAttributes()
							.get(0).addVariable(var);
					UmlObjectValue myVal = myVar.addValue(val);
					UmlObjectValue hisVal = hisVar.addValue(childval);
					// Linking goes through this side's multi-element, which the new value must
					// already have.
					myVal.getMyMultiElement().bindToVar(hisVal);
					updateUmletAttributes();
					((UmlConversationSpeechAct) c).updateUmletAttributes();
					return true;
				}
			} else if (c instanceof UmlConditional) {
				for (UmlNode c2 : c.getMyUmlChildren()) {
					if (c2 instanceof UmlConversationSpeechAct && c2.getName().equalsIgnoreCase(childname)) {
						// make sure value exists in me and him
						UmlObjectVariable myVar = addUmlVariable(var);
						UmlObjectVariable hisVar = ((UmlConversationSpeechAct) c2).addUmlVariable(var);
						UmlObjectValue myVal = myVar.addValue(val);
						UmlObjectValue hisVal = hisVar.addValue(childval);
						myVal.getMyMultiElement().bindToVar(hisVal);
						updateUmletAttributes();
						((UmlConversationSpeechAct) c2).updateUmletAttributes();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public synchronized boolean updateDiagramChanges(GraphicalInterface gI) {
		if (amImported) {
			UmlNode.errorMessage("The conversation template '" + name + "' is impoted from: " + myImportFile +"\nIt cannot be editted, open the containing file for editing instead.", isTestSuite);
			return false;
		}
		String newAttributes = element.getPanelAttributes();
		// The panel text must have the name, then a "--" line followed by a line starting "bg=",
		// and then the attributes from the first "_".
		if (newAttributes.trim().indexOf("--\nbg=") < 0) {
			errorMessage("Unable to obtain Conversation Name,\nthe line separator '--' is missing\nand should occur after the name.", isTestSuite);
			return false;
		}
		if (newAttributes.trim().indexOf("--") == 0) {
			errorMessage("Unable to obtain Conversation Name,\nthe line separator '--' is presently at\nthe first element but should occur\nafter the name.", isTestSuite);
			return false;
		}
		// All whitespace is removed from the name, so "My Conv" becomes "MyConv".
		String name = newAttributes.substring(0, newAttributes.indexOf("--\nbg=")).trim();
		// now clean it
		name = name.replaceAll(" ", "");
		name = name.replaceAll("\n", "");
		name = name.replaceAll("\t", "");
		name = name.replaceAll("\r", "");
		Vector<UmlObjectAttribute> newAttrs = null;
		try {
			newAttrs = parseNewAttrs(newAttributes.substring(newAttributes.indexOf("_")));
		} catch (Exception e) {
			errorMessage(
					"The Defined attributes could not be safely parsed.\nSee 'help' for correct UML representation.",
					isTestSuite);
			return false;
		}
		if (!name.equalsIgnoreCase(getName())) {
			String oldName = this.name.trim();
			// new name
			this.name = name;
			this.templateName = name;
			try {
				lispRepresentation.setNonCommentChildNumber(1,
						new IdentifierNode(0, 0, "Identifier", name, tokenizer, false));
			} catch (Exception e) {
				errorMessageLisp("Conversation name '" + name + "' where the following occurred:\n" + e.getMessage(), isTestSuite);
			}
			// The user chooses between renaming the shared template and saving the edited tree as
			// a new palette entry under the new name.
			if (askUser("You have renamed the Conversation\nDo you want the template to be renamed as well?\n"
					+ "(Selecting 'No' will create a new conversation type)", isTestSuite)) {
				gI.swapTemplateName(oldName, name);
			} else {
				gI.saveToPalettes(name, lispRepresentation);
			}
		}
		height = 40;
		// Links held by old values are moved onto the matching new values before the old sections
		// are replaced.
		myUmlAttributes = transferBindings(newAttrs);
		boolean success = checkForConversationName();
		setPositionAndDimensions();
		// Each nested conversation rereads its own panel, so overrides edited there are merged
		// before this tree is rebuilt.
		for (UmlNode n : (Vector<UmlNode>)myUmlChildren.clone()) {
			if (n instanceof UmlConversation){
				((UmlConversationSpeechAct) n).updatePassedParameters();
			}
		}
		updateLispRepresentation();
		makeTransRelations();
		writeBindings();
		updateUmletAttributes();
		return success;
	}

	/**
	 * For each valid value in the first old section group, finds the value with the same name in
	 * the same section of the new group and hands it the old multi-element; only the first group
	 * is checked.
	 */
	private Vector<UmlObjectAttribute> transferBindings(Vector<UmlObjectAttribute> newAttrs) {
		for (UmlLispVariable var : myUmlAttributes.get(0).getChildren()) {
			for (UmlLispVariable val : var.getChildren()) {
				if (val.getStringParse().hasErrors()) {
					continue;
				} else {
					UmlObjectValue newParentBind = newAttrs.get(0).getChildValByName(
							val.getStringParse().getParam1(), val.getParent().getUmlString().trim());
					if (newParentBind != null) {
						newParentBind.setMyMultiElement(val.getMyMultiElement());
					}
				}
			}
		}
		return newAttrs;
	}

	/**
	 * Rereads this node's panel text but merges only the values into the existing sections, so a
	 * sub-conversation's parameters can be overridden but not added or removed.
	 */
	public void updatePassedParameters() {
		String newAttributes = element.getPanelAttributes();
		Vector<UmlObjectAttribute> newAttrs = null;
		try {
			newAttrs = parseNewAttrs(newAttributes.substring(newAttributes.indexOf("_")));
		} catch (Exception e) {
			errorMessage("The Defined attributes could not be safely parsed.\nSee help for correct UML representation.", isTestSuite);
			return;
		}
		this.myUmlAttributes=(Vector) updateValuesOnly((Vector)newAttrs.clone(), (Vector)(this.myUmlAttributes.clone())).clone();
	}

	@Override
	public void runErrorMessages() {
		try {
			tokenizer.parseString(name);
		} catch (Exception e) {
			errorMessageLisp(" Conversation Name '" + name + "' where the following occurred:\n{" + e.getMessage(),
					isTestSuite);
		}

		for (UmlLispVariable var : myUmlAttributes.get(0).getChildren()) {
			if (var.getStringParse().hasErrors()) {
				errorMessageLisp(
						" Conversation Variable Type Name Has Errors:\n" + var.getStringParse().getErrorString(),
						isTestSuite);
			}
			for (UmlLispVariable val : var.getChildren()) {
				if (val.getStringParse().hasErrors()) {
					errorMessageLisp(" Conversation Variable Has Errors:\n" + val.getStringParse().getErrorString(), isTestSuite);
				}
			}
		}

		return;
	}

	/**
	 * Parses the attribute part of the panel text: a line "_Name_" starts a group, the next line
	 * names a section, and each following line that holds valueIndicator adds the text after it,
	 * trimmed, as a value.
	 */
	public Vector<UmlObjectAttribute> parseNewAttrs(String vars) throws Exception {

		UmlObjectAttribute head = null;
		Vector<UmlObjectAttribute> retAttrs = new Vector<UmlObjectAttribute>();
		while (vars.length() > 0) {
			if (vars.indexOf("_") == 0) {
				if (head != null) {// not first one
					retAttrs.add(head);
				}
				// new head
				// name ends at the next '_'
				String attrName = vars.substring(vars.indexOf('_') + 1);
				// The group name runs up to the next "_", and the rest of that line is then
				// skipped.
				attrName = attrName.substring(0, attrName.indexOf('_'));
				vars = vars.substring(attrName.length());
				vars = vars.substring(vars.indexOf("\n") + 1);
				head = new UmlObjectAttribute(attrName, this);
			}
			String test = "";
			// next variable
			UmlObjectVariable var;
			// A section name followed by a newline is added as a section, and its next line is
			// kept as the first possible value line.
			if (vars.indexOf("\n") > 0) {
				// ends at the next newline
				String varName = vars.substring(0, vars.indexOf('\n'));
				var = head.addVariable(varName.trim());
				vars = vars.substring(varName.length() + 1);
				if (vars.indexOf("\n") > 0) {
					// test for end of vars
					if (vars.length() > vars.indexOf("\n") + 1) {
						test = vars.substring(0, vars.indexOf("\n") + 1);
					} else {
						test = vars;
					}
				} else if (vars.length() > 0) {
					// last variable
					test = vars;
				}
			} else {
				// last one
				String varName = vars;
				// Text with no newline left is treated as the final section, which is looked up
				// instead of being added.
				var = head.getVariable(varName);
				vars = vars.substring(varName.length());
			}

			// Reads value lines one at a time until the text holds no more indicators; a line
			// without one ends the run, and the outer loop reads it as the next section name.
			while (test.length() > 1 && test.contains(valueIndicator)) {
				test = test.substring(test.indexOf(valueIndicator) + 1);
				var.addValue(test.trim());
				vars = vars.substring(vars.indexOf(test) + test.length());
				if (vars.indexOf(valueIndicator) < 0) {
					break;
				} else if (vars.indexOf("\n") > 0) {
					test = vars.substring(0, vars.indexOf("\n") + 1);
				} else if (vars.length() > 2) {
					test = vars + "\n";// last one ends at the end of string
										// with a space
					vars = vars + "\n";// next one starts at this return
										// character
				} else {
					test = "";
				}

			}
		}

		// The last group is added after the loop, since groups are otherwise only stored when the
		// next "_" line starts.
		retAttrs.add(head);
		return retAttrs;
	}
	/**
	 * Merges recursively by the first parsed name, ignoring case, and keeps the current tree
	 * shape: matching values in REQ, OPTIONAL or KEY take the new text as an override, new entries
	 * are ignored, and missing ones trigger a warning but stay.
	 */
	public Vector<UmlLispVariable> updateValuesOnly(Vector<UmlLispVariable> newLisps, Vector<UmlLispVariable> currentLisps) {
		for (UmlLispVariable v : currentLisps) {
			boolean stillExists = false;
			for (UmlLispVariable v2 : newLisps) {
				if (v.getStringParse().getParam1().equalsIgnoreCase(v2.getStringParse().getParam1())) {
					if (v instanceof UmlObjectAttribute) {
						v.setChildren(updateValuesOnly(v2.getChildren(), v.getChildren()));
					} else if (v instanceof UmlObjectVariable) {
						v.setChildren(updateValuesOnly(v2.getChildren(), v.getChildren()));
					} else if (v instanceof UmlObjectValue) {
						// it is a specific value - does its parent exist
						// and be able to handle it
						if ((!v.getParent().hasErrors()) && (v.getParent().getUmlString().equalsIgnoreCase("REQ")
								|| v.getParent().getUmlString().equalsIgnoreCase("OPTIONAL")
								|| v.getParent().getUmlString().equalsIgnoreCase("KEY"))) {
							// parent is valid and is a passed parameter section, so the value may be overridden
							((UmlObjectValue) v).overrideUmlString( v2.getStringParse());
							if (v.hasErrors()) {
								// opps? we tried to override it and it has
								// errors using the same tokenizer - so check
								// just in case
								errorMessage(
										"Evaluating the variable " + v.getUmlString() + " resulted in errors.", isTestSuite);
							} else if (v.isOverridden()
									&& v.getStringParse().getParam1().equalsIgnoreCase("conversation-name")) {
								// A valid override of conversation-name changes the alias and may
								// add the variable to the parent's AUX section.
								correctConversationName(((UmlObjectValue) v).getOverrideValue());
							}
						}
					}
					stillExists = true;
					break;// no more checking
				}
			}
			// An entry absent from the new text is still returned, so removing or renaming a
			// parameter of a sub-conversation is undone.
			if (!stillExists && !v.getStringParse().errorP1()) {
				// let the user know that your edits to the parent will not
				// impact the child conversation, they need to explicitly do so
				// by using the parameter
				errorMessage("You have attempted to remove or rename the parameter '"
						+ v.getStringParse().getParam1() + "'.\n"

						+ "Since this is a sub conversation you cannot do this and the change " + "will be reverted."
						+ "\nOpen the sub conversation with 'Open For Editing' to make changes."
						+ "\nKeep in mind that the change affects all parent conversations that use it.", isTestSuite);
			}
		}
		return currentLisps;
	}

	
	@Override
	public String getName() {
		return name;
	}

	
	public GeneralListNode getPassedparams() {
		return passedParameters;
	}

	/**
	 * Counts the run of global policies at the start of the children and returns the index of the
	 * last one, or -1 if the first child is not global; example: [global, global, local] gives 1.
	 */
	public int getIndexOfLastOccurringGlobalPolicy() {
		int indexOfLast = -1;
		for (UmlNode n : myUmlChildren) {
			if (n instanceof UmlPolicy) {
				if (((UmlPolicy) n).isGlobal()) {
					indexOfLast += 1;
				} else {
					return indexOfLast;
				}
			} else if (n instanceof UmlConditional) {
				// A conditional counts through its first valid policy only; a conditional with no
				// valid policies neither counts nor ends the run.
				for (UmlPolicy p : ((UmlConditional) n).getValidPolicies()) {
					if (p.isGlobal()) {
						indexOfLast += 1;
					} else {
						return indexOfLast;
					}
					break;// only need to check the first occurring one
				}
			} else {
				return indexOfLast;
			}
		}
		return indexOfLast;
	}

	@Override
	public void makeHighlight(String stateName) {
		if (stateName.equalsIgnoreCase("true") && !highlighted) {
			highlighted = true;
		} else if (stateName.equalsIgnoreCase("false") && highlighted) {
			highlighted = false;
		} else {
			return;// no change
		}
		updateUmletAttributes();
		repaintElement();
	}

	@Override
	public void undoHighlight(final long startTime) {
		if (System.currentTimeMillis() - startTime < 1000L) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					undoHighlight(startTime);// i realize that this does not
												// include checking that the
												// state has been set to false
												// already before
				}
			});
		} else {
			updateUmletAttributes();
		}
	}
}
