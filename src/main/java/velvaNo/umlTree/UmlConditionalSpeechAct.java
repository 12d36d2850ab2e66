package velvaNo.umlTree;

import casa.util.Pair;

import velvaNo.GraphicalInterface;
import velvaNo.ParsingUtility;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.ConditionalNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;

import java.util.Vector;

/**
 * This Uml structure will represent a conditional with function elements and its IF and ELSE cases.
 */
public class UmlConditionalSpeechAct extends UmlConditional {

	/**
	 * Index into myUmlChildren, and into the parallel myContainsRelations, of the then branch; -1
	 * when unset. A lone child may sit here with a "red" relation, which makes it the else branch
	 * instead.
	 */
	private int firstIndex=-1;
	/**
	 * Index of the else branch in the same two vectors, or -1. It can equal firstIndex for a lone
	 * else-marked child, after updateLispRepresentation or after setElseChild replaces it.
	 */
	private int secondIndex=-1;
	private Vector<Pair<Integer,CommentNode>> startComments = new Vector<Pair<Integer, CommentNode>>();
	private Vector<Pair<Integer,CommentNode>> endComments = new Vector<Pair<Integer, CommentNode>>();


	/**
	 * Constructor for making new conditionals in the GUI.
	 * @param parent
	 * @param condition
	 */
	public UmlConditionalSpeechAct(UmlNode parent, String condition) {
		super(parent);
		name = condition.trim();
		makeDefaultLispRep();
		// Conditionals whose parent conversation does not hang from a UmlBlankNode get a grey
		// font.
		if (! (getParentConversation().getParent() instanceof UmlBlankNode)){
			fontColor = "#5A5A5A";
		}
		defaultColor="#F700FF";
		highlightColor="pink";
		width=200;
		height=40;
		// Without a handler, no diagram element is built.
		if (handler != null){
			makeElement();
		}
		// This reports at once a condition that fails to parse, or an identifier with no matching
		// parameter.
		runErrorMessages();
	}

	/**
	 * Constructor for conditionals created when loading a story file.
	 */
	public UmlConditionalSpeechAct(UmlNode parent, ConditionalNode conditionNode) {
		super(parent);
		lispRepresentation = conditionNode;
		// The first non-comment child of the loaded node is the condition.
		name = conditionNode.getNextNonCommentChild(0).getSecond().onelineString().trim();
		if (! (getParentConversation().getParent() instanceof UmlBlankNode)){
			fontColor = "#5A5A5A";
		}
		defaultColor="#F700FF";
		highlightColor="pink";
		width=200;
		height=40;
		if (handler != null){
			makeElement();
		}
		makeChildren();
	}


	@Override
	protected void makeDefaultLispRep(){
		try{
			// The default has three non-comment children: the name as an identifier, an empty then
			// list and an empty else list. On failure lispRepresentation is null.
			lispRepresentation = new ConditionalNode(0,0, "Conditional", "if", tokenizer,false);
			lispRepresentation.addChild(new IdentifierNode(0,0,"Identifier",name,tokenizer,false));
			lispRepresentation.addChild(new GeneralListNode(0,0,"List",")",tokenizer,false,null));
			lispRepresentation.addChild(new GeneralListNode(0,0,"List",")",tokenizer,false,null));
		} catch (Exception e){
			lispRepresentation=null;
			errorMessageLisp("Building Default Lisp for Conditional where the following occurred:\n "+e.getMessage(),isTestSuite);
		}
	}


	@Override
	public void updateLispRepresentation(){
		// This starts again from the default tree, so each call rebuilds the whole representation.
		// It also recomputes firstIndex and secondIndex from the child order.
		makeDefaultLispRep();
		// Add the condition
		try{
			LispCommandNode nameNode = tokenizer.parseString(name);
			lispRepresentation.setNonCommentChildNumber(1, nameNode);
		} catch (Exception e){
			errorMessageLisp("Conditional's condition '"+name+"' where the following occurred:\n"+e.getMessage(),isTestSuite);
			return;
		}

		// Then case -- Check to see if there is an UmlConversation node
		LispCommandNode thenNode = null;
		// Where the else loop starts: after the then child, at a lone else-marked child, or past
		// the end when there are only comments.
		int elseStart = myUmlChildren.size();
		try{
			thenNode = new GeneralListNode(0,0,"List",")",tokenizer,false,null);	
			for (int i=0; i<myUmlChildren.size(); i++){
				if ( myUmlChildren.get(i) instanceof UmlCommentNode){
					// Comments ahead of the first branch are inserted after the condition, at
					// non-comment position i+1.
					lispRepresentation.insertNonCommentChild(myUmlChildren.get(i).getLispRepresentation(), i+1);
				} else {
					// getThenChild() is judged on the firstIndex left by earlier calls. If the
					// first non-comment child is else-marked, firstIndex points at it, the else
					// loop starts at that child and the then list stays empty.
					if (getThenChild() == null){
						firstIndex = i;
						elseStart = i;
					} else {
						firstIndex = i;
						elseStart = i+1;
						if (myUmlChildren.get(i) instanceof UmlConversation){
							// A conversation is emitted in its calling form, not as its own
							// definition.
							thenNode = ((UmlConversation)myUmlChildren.get(i)).makeCallingLispRepresentation();
						} else {
							thenNode = myUmlChildren.get(i).getLispRepresentation();
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			errorMessageLisp("Conditional's empty 'then' node where the following occurred:\n"+e.getMessage(),isTestSuite);
			return;
		}
		// Non-comment children 1, 2 and 3 are the condition, then and else. An exception above
		// returns early and leaves the default empty lists in place.
		lispRepresentation.setNonCommentChildNumber(2, thenNode);		


		// Else case -- Check to see if there is an UmlConversation node
		LispCommandNode elseNode = null;
		try{
			elseNode = new GeneralListNode(0,0,"List",")",tokenizer,false,null);
			// Each non-comment child from elseStart on overwrites elseNode and secondIndex, so the
			// last one wins. With none, the empty list stays and secondIndex keeps its old value.
			for (int i=elseStart; i<myUmlChildren.size(); i++){
				if ( myUmlChildren.get(i) instanceof UmlCommentNode ){
					lispRepresentation.insertNonCommentChild(myUmlChildren.get(i).getLispRepresentation(), i+1);
					continue;
				} else {
					secondIndex = i;
					if (myUmlChildren.get(i) instanceof UmlConversation ){
						elseNode = ((UmlConversation)myUmlChildren.get(i)).makeCallingLispRepresentation();
					} else {
						myUmlChildren.get(i).runErrorMessages();
						elseNode = myUmlChildren.get(i).getLispRepresentation();
					}

				}
			}		
		} catch (Exception e){
			errorMessageLisp("Conditional's empty 'else' node where the following occurred:\n"+e.getMessage(),isTestSuite);
			return;
		}
		lispRepresentation.setNonCommentChildNumber(3, elseNode);
	}


	/**
	 * This initializes the Visual Paradigm element with listeners for the shape.
	 */
	@Override
	public void makeElement(){
		if (element == null){
			element = custom.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
		StringBuilder attr = new StringBuilder();
		attr.append("\t"+this.getName()+"\n--\n");
		if (highlighted){
			attr.append("bg="+highlightColor+"\n");
		} else {
			attr.append("bg="+defaultColor+"\n");
		}
		attr.append("fg="+fontColor+"\n--\n");
		element.setPanelAttributes(attr.toString());
		attributes = attr;
	}

	/**
	 * This method is called by the a ChangeHighlightSateCommand whenever changes in
	 * the simulator warrant different highlighting or removing highlighted features.
	 * It is the apply method of the command, which will be added to the history.
	 * The selected states may be removed with the call Commander.undoLast();  
	 * This method will be called directly under the reverse command.
	 * @param stateName the name of the state in the finite state machine that will
	 * be highlighted
	 */
	@Override
	public void makeHighlight(String stateName) {
		// Check if the name of the command given to be highlighted is this node
		if ( stateName.equalsIgnoreCase("true") && !highlighted ){
			highlighted=true;
		} else if ( stateName.equalsIgnoreCase("false") && highlighted ){
			highlighted=false;
		} else {
			// Do nothing if conditionals are true vs conditionals that result in nil
			// or vice versa -- not highlighted and remain not highlighted or
			//               -- highlighted and remain highlighted.
			return;
		}
		// Repaint only on a real change: "true" while unhighlighted, or "false" while highlighted,
		// compared case-insensitively.
		repaintElement();
		
	}

	/**
	 * This method should reverse a previously highlighted experience -- 
	 * If a state in the finite state machine is currently highlighted reverse
	 * color scheme thrown into effect only after x seconds.
	 * <br>If the previous is is not highlighted, do nothing.
	 * <br> This method will be called under a reverse command.
	 * @param starttime the start time of the finite state machine
	 * automaton that describes the most recent message command.
	 */
	@Override
	public void undoHighlight(long starttime) {
		// Do nothing
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String n) {
		// The name is only changed through updateDiagramChanges
	}

	@Override
	public boolean updateDiagramChanges(GraphicalInterface gI) {
		height=40;
		String newAttrs = this.getElement().getPanelAttributes().trim();
		if ( ! newAttrs.contains("--") ){
			UmlNode.errorMessage("The Conditional with text:\n"+newAttrs+"\ncannot be safely parsed." +
			"\nPlease conform to the following minimal representation:\n" +
			"(condition code)\n" +
			"--\n" +
			"The condition has NOT been updated nor any of its children.",isTestSuite);
			return false;
		}
		// Only text before the first "--" is the condition. makeElement writes the name, then
		// "--", then the colors, so this reads back its own layout.
		newAttrs = newAttrs.substring(0, newAttrs.indexOf("--")).trim();
		// Parse the condition text; the first non-comment command becomes the condition
		Vector<Pair<String,LispCommandNode>> commands = new ParsingUtility().parseFile(newAttrs,isTestSuite);
		if ( commands.size() > 1 ){
			UmlNode.errorMessage("Only one command can be used for the condition." +
					"\nThe first valid command encountered will be used otherwise the previous will be retained.",isTestSuite);
		} 
		// The first non-comment command becomes the name. If every command is a comment or none
		// parse, the old name stays.
		for ( int i=0; i<commands.size(); i++){
			if ( ! (commands.get(i).getSecond() instanceof CommentNode) ){
				name = commands.get(i).getSecond().toString();
				break;
			}
		}
		// There may be children not directly in a string form but as elements in the diagram
		// make provisions to update them individually -- keep in mind they may be in a different order
		for(UmlNode n: myUmlChildren){
			// Conversation children are left out of the comparison.
			if (!(n instanceof UmlConversation)){
				n.compareAndUpdate(gI);
			}
		}
		return true;
	}


	 @Override
	 public void runErrorMessages() {	 
		 
		 try{
			// The parsed condition replaces child 0 of the lisp tree before any check.
			LispCommandNode n = tokenizer.parseString(name);
			lispRepresentation.swapChild(n,0);
			// A bare identifier is checked against the parent conversation's parameters, grouped
			// under req, optional, rest, body, key and aux. A missing match only warns.
			if ( n instanceof IdentifierNode ){
				if ( (UmlConversationSpeechAct)getParentConversation() != null){
					boolean foundMatch=false;
					for ( UmlLispVariable v : ((UmlConversationSpeechAct)getParentConversation()).getMyUmlAttributes().get(0).getChildren()){
						String p1 = v.getStringParse().getParam1();
						if (p1.equalsIgnoreCase("req") || p1.equalsIgnoreCase("optional") || p1.equalsIgnoreCase("rest") 
								|| p1.equalsIgnoreCase("body") || p1.equalsIgnoreCase("key") || p1.equalsIgnoreCase("aux") ){
							
							// Once a match is found, the scan stops at the next keyword group.
							if ( foundMatch ){
								break;
							}
							for ( UmlLispVariable val : v.getChildren() ){
								// Entries whose first parameter failed to parse are skipped.
								if ( ! val.getStringParse().errorP1() ){
									if ( val.getStringParse().getParam1().equalsIgnoreCase(name) ){
										foundMatch=true;
										break;
									}
								}
							}
						}
					}
					if ( !foundMatch ){
						errorMessage("Warning: the parent conversation of the conditional using parameter '"+name+
						"' does not appear to have a variable by that name.\n" +
						"Add the variable to the conversation and call 'Update Diagram Changes' on the background.",isTestSuite);
					}
				} 
			}
		 }catch (Exception e){
			 errorMessageLisp("Conditional where\n{"+e.getMessage()+"} occurred when parsing: "+name,isTestSuite);
		 }
	 }



	 /**
	  * Creates the children of this conditional from its lisp representation:
	  * comments, the then branch and the else branch.
	  */
	 @Override
	 public void makeChildren(){
		 // The lisp tree is read in four steps: comments before the condition, the then branch,
		 // the else branch, and trailing comments. Each call starts from the index the previous
		 // one returned.
		 Pair<Integer,Pair<LispCommandNode,Vector<Pair<Integer,CommentNode>>>> n = LispCommandNode.collectCommentsAndGetNext(lispRepresentation, 0);
		 startComments.addAll(n.getSecond().getSecond());
		 n=LispCommandNode.collectCommentsAndGetNext(lispRepresentation, n.getFirst());
		 transformCommentsAndAddChild(n.getSecond().getSecond());
		 // A list whose first element names a known template or imported command becomes a
		 // conversation, and any other non-empty list becomes code, as in the else position.
		 // Other forms in the then position add no branch child.
		 if ( n.getSecond().getFirst().getCommand().equalsIgnoreCase("policy")){
			 addPolicy(new UmlPolicySpeechAct(n.getSecond().getFirst(),this,false));
		 } else if ( n.getSecond().getFirst().getCommand().equalsIgnoreCase("agent.put-policy")){
			 addPolicy(new UmlPolicySpeechAct(n.getSecond().getFirst(),this,true));
		 } else if ( (n.getSecond().getFirst() instanceof GeneralListNode) && (n.getSecond().getFirst()).getChildNodes().size() > 0 
				 && (templates.getCommand((n.getSecond().getFirst()).getNonCommentChildNumber(1).getCommand()) != null 
				 || searchThroughImports((n.getSecond().getFirst()).getNonCommentChildNumber(1).getCommand()) != null)){
			 Pair<Integer,LispCommandNode> convName = ((GeneralListNode)n.getSecond().getFirst()).getNextNonCommentChild(0);
			 addConversation(new UmlConversationSpeechAct(convName.getSecond().getCommand().trim() , (GeneralListNode)n.getSecond().getFirst(), this));
		 } else if ( (n.getSecond().getFirst() instanceof GeneralListNode) && (n.getSecond().getFirst()).getChildNodes().size() > 0 ){
			 addCode(new UmlCodeNode("UmlCodeNode",n.getSecond().getFirst(),this));
		 }
		
		 
		 n=LispCommandNode.collectCommentsAndGetNext(lispRepresentation, n.getFirst());
		 transformCommentsAndAddChild(n.getSecond().getSecond());
		 if ( n.getSecond().getFirst().getCommand().equalsIgnoreCase("policy")){
			 addPolicy(new UmlPolicySpeechAct(n.getSecond().getFirst(),this,false));
			 // With the then branch empty, addChild placed this child as then. On a single child,
			 // swapChildren only flips its relation to "red", which marks it as else.
			 if ( getNumberOfNonCommentNodes() ==1){
				 // The policy was added at the end, move it to where it belongs
				 swapChildren();
			 }
		 } else if ( n.getSecond().getFirst().getCommand().equalsIgnoreCase("agent.put-policy")){
			 addPolicy(new UmlPolicySpeechAct(n.getSecond().getFirst(),this,true));
			 if ( getNumberOfNonCommentNodes() ==1){
				 // The policy was added at the end, move it to where it belongs
				 swapChildren();
			 }
		 } else if ( (n.getSecond().getFirst() instanceof GeneralListNode)){
			 if ( (n.getSecond().getFirst()).getChildNodes().size() > 0 
					 && (templates.getCommand((n.getSecond().getFirst()).getNonCommentChildNumber(1).getCommand()) != null 
							 || searchThroughImports((n.getSecond().getFirst()).getNonCommentChildNumber(1).getCommand()) != null)){
				 Pair<Integer,LispCommandNode> convName = ((GeneralListNode)n.getSecond().getFirst()).getNextNonCommentChild(0);
				 addConversation(new UmlConversationSpeechAct(convName.getSecond().getCommand().trim() , (GeneralListNode)n.getSecond().getFirst(), this));
			 } else {
				 addCode(new UmlCodeNode("UmlCodeNode",n.getSecond().getFirst(),this));
			 }
			 if ( getNumberOfNonCommentNodes() ==1){
				 // The child was added at the end, move it to where it belongs
				 swapChildren();
			 }
		 }
		 n=LispCommandNode.collectCommentsAndGetNext(lispRepresentation, n.getFirst());
		 transformCommentsAndAddChild(n.getSecond().getSecond());
	 }

	 /**
	  * Specialized in speech act Uml Node for handling then containment and
	  * displaying it correctly -- Put where the last then was or make a new .then spot.
	  * @param newChild
	  */
	 @Override
	 public void setThenChild(UmlNode newChild){
		 int size = getNumberOfNonCommentNodes();
		 int numChildNodes = myUmlChildren.size();
		 // Replace in place when both branches exist or the lone child is then-marked. The old
		 // element is removed, and the relation keeps its color while pointing at newChild.
		 if (size> 1 ||  ( firstIndex != -1 && !myContainsRelations.get(firstIndex).getBackGroundColor().equalsIgnoreCase("red") )){
			 myUmlChildren.get(firstIndex).removeElement();
			 myUmlChildren.set(firstIndex,newChild);
			 myContainsRelations.get(firstIndex).setSync(newChild);
		 } else {
			 // A lone else-marked child exists, so the new then child goes to the front, ahead of
			 // it in child order.
			 if ( firstIndex != -1 && myContainsRelations.get(firstIndex).getBackGroundColor().equalsIgnoreCase("red") ){
				 myUmlChildren.add(0,newChild);
				 myContainsRelations.insertElementAt(new UmlContains(this,newChild,"#54D14D"), 0);
				 // The else child has moved one place down.
				 secondIndex=firstIndex+1;
				 firstIndex=0;
			 } else {
				 myUmlChildren.add(newChild);
				 myContainsRelations.add(new UmlContains(this,newChild,"#54D14D"));
				 // Appended after any comments; for example, two comments and no branches give
				 // firstIndex 2.
				 firstIndex = numChildNodes;
			 }
		 }
	 }
 
	 @Override
	 public void setElseChild(UmlNode newChild){
		 int size = getNumberOfNonCommentNodes();
		 int numChildNodes = myUmlChildren.size();
		 // Append as else only when there is no else yet and no lone else-marked child. The "red"
		 // relation labels it as the false branch.
		 if ( size<= 1 && secondIndex == -1 && ( firstIndex == -1 || !myContainsRelations.get(firstIndex).getBackGroundColor().equalsIgnoreCase("red")) ){
			 myUmlChildren.add(newChild);
			 myContainsRelations.add(new UmlContains(this,newChild,"red"));
			 secondIndex = numChildNodes;
		 } else if (secondIndex == -1){
			 myUmlChildren.get(firstIndex).removeElement();
			 myUmlChildren.set(firstIndex,newChild);
			 myContainsRelations.get(firstIndex).setSync(newChild);
			 secondIndex = firstIndex;
		 } else {
			 myUmlChildren.get(secondIndex).removeElement();
			 myUmlChildren.set(secondIndex,newChild);
			 myContainsRelations.get(secondIndex).setSync(newChild);
		 }
	 }
	 
	 /**
	  * Swaps the then and else children, or flips the branch of a single child.
	  */
	 @Override
	 public void swapChildren(){
		 // Rebuilding first refreshes firstIndex and secondIndex from the current child order.
		 updateLispRepresentation();
		 int size = getNumberOfNonCommentNodes();
		 if ( size==0 ){
			 return;
		 }  
		 // With one branch only, the child stays put. Flipping its relation between "red" and
		 // "#54D14D" moves it between else and then; as then it is no longer the else index.
		 if ( size == 1){
			 if ( firstIndex != -1){
				 if ( myContainsRelations.get(firstIndex).getBackGroundColor().equalsIgnoreCase("red") ){
					 myContainsRelations.get(firstIndex).setBackGroundColor("#54D14D"); 
					 secondIndex = -1;
				 } else {
					 myContainsRelations.get(firstIndex).setBackGroundColor("red"); 
				 }
				 myContainsRelations.get(firstIndex).makeElement();
				 myContainsRelations.get(firstIndex).repaintElement();
			 }
		 } else {
			 // Relations stay at their indices and keep their colors, so each child takes the
			 // branch of the slot it moves into.
			 UmlNode c1 = myUmlChildren.get(firstIndex);
			 UmlNode c2 = myUmlChildren.get(secondIndex);
			 myUmlChildren.set(firstIndex, c2);
			 myUmlChildren.set(secondIndex, c1);
			 myContainsRelations.get(firstIndex).setSync(myUmlChildren.get(firstIndex));
			 myContainsRelations.get(secondIndex).setSync(myUmlChildren.get(secondIndex));
		 }
	 }
	 
	 /**
	  * Supplies the child at the first index if its relation is not
	  * marked as the else branch.
	  * @return the then child or null
	  */
	 @Override 
	 public UmlNode getThenChild(){
		 int size = getNumberOfNonCommentNodes();
		 // A lone child whose relation is "red" is the else branch, so there is no then child.
		 if ( size <= 0 || firstIndex==-1 || getMyContainsRelations().get(firstIndex).getBackGroundColor().equalsIgnoreCase("red") ){
			 return null;
		 } else {
			 return myUmlChildren.get(firstIndex);
		 }
	 }
	 
	 /**
	  * Supplies the child at the second index, or the child at the first
	  * index if its relation is marked as the else branch.
	  * @return the else child or null
	  */
	 @Override 
	 public UmlNode getElseChild(){
		 int size = getNumberOfNonCommentNodes();
		 if ( size > 0 && secondIndex != -1){
			 return myUmlChildren.get(secondIndex);
		 } else {
			 // With no else index, a lone else-marked child at firstIndex is the else branch.
			 if(firstIndex!= -1 && getMyContainsRelations().get(firstIndex).getBackGroundColor().equalsIgnoreCase("red") ){
				 return myUmlChildren.get(firstIndex);
			 }
			 return null;
		 }
	 }
	 
	 /**
	  * Provides the index in the array list for the then node.
	  */
	 @Override
	 public int getThenIndex(){
		 return firstIndex;
	 }
	 
	 /**
	  * Provides the index in the array list for the else node.
	  */
	 @Override
	 public int getElseIndex(){
		 return secondIndex;
	 }
	 
	 @Override
	 protected void resetThenIndex(){
		 // Decrementing assumes the then entry came before the else entry and was removed,
		 // shifting later children down by one.
		 firstIndex=-1;
		 if ( secondIndex != -1 ){
			 secondIndex--;
		 }
	 }
	 
	 @Override
	 protected void resetElseIndex(){
		 secondIndex=-1;
	 }
	 
	 
	 /**
	  * Special method that will add a policy to this speech act.
	  * Add the policy as a child of this node with a arrow
	  * connecting it to this node.
	  * @param p the policy under the speech act
	  * @return the policy passed in
	  */
	 @Override
	 public UmlPolicy addPolicy(UmlPolicy p){
		 addChild(p);
		 return p;
	 }
	 /**
	  * Special method that will add a conversation to this speech act.
	  * Add the conversation as a child of this node with a arrow
	  * connecting it to this node.
	  * @param c the conversation under the speech act
	  * @return the conversation passed in
	  */
	 @Override
	 public UmlConversation addConversation(UmlConversation c){
		 addChild(c);
		 return c;
	 }
	 /**
	  * Special method that will add a conditional to this speech act.
	  * Add the conditional as a child of this node with a arrow
	  * connecting it to this node.
	  * @param c the conditional under the speech act
	  * @return the conditional passed in
	  */
	 @Override
	 public UmlConditional addConditional(UmlConditional c){
		 addChild(c);
		 return c;
	 }
	 /**
	  * Adds a comment UmlNode to the uml tree structure representing the
	  * lisp tree structure for comments.
	  * @param umlCommentNode the comment node to be added
	  * @return the comment node passed in.
	  */
	 @Override
	 public UmlCommentNode addComment(UmlCommentNode umlCommentNode) {
		 addChild(umlCommentNode);
		 return umlCommentNode;
	 }

	 /**
	  * Adds a code node with a list of lisp command nodes
	  * making up the code.
	  * @param umlCodeNode - the UmlCodeNode with a list of lisp command nodes
	  * making up the code.
	  * @return the UmlCodeNode passed in
	  */
	 @Override
	 public UmlCodeNode addCode(UmlCodeNode umlCodeNode){
		 addChild(umlCodeNode);
		 return umlCodeNode;
	 }

	 /**
	  * Adds a child to this conditional as its then or else branch.
	  * Comments are added without taking a branch.
	  * @param n the child to be added.
	  */
	 @Override
	 public void addChild(UmlNode n){
		 if (n==null){
			 return;
		 }
		 // Comments are no problem and shouldn't take up two spots 
		 if ( n instanceof UmlCommentNode ){
			 myUmlChildren.add(n);
			 // A null relation color draws no True/False label. Comments never count toward the
			 // two branches.
			 myContainsRelations.add(new UmlContains(this,n,null));
			 return;
		 }
		 int size =getNumberOfNonCommentNodes();
		 // Both branches are already present, so the child is not added.
		 if ( size == 2){
			 errorMessage("Delete a child first",isTestSuite);
			 return;
		 } else if ( size == 1){ 
			 // With one branch present, the new child fills whichever is missing: then if the
			 // existing child is else-marked, otherwise else.
			 if ( getThenChild()==null){
				 setThenChild(n);
			 } else {
				 setElseChild(n);
			 }
		 } else {
			 setThenChild(n);
		 }		
	 }

	 /**
	  * Get all the valid policies for this conditional.
	  * @return valid policies a non null vector holding zero or
	  * more valid UmlPolicy objects
	  */
	 @Override
	 public Vector<UmlPolicy> getValidPolicies(){
		 Vector<UmlPolicy> policies = new Vector<UmlPolicy>();
		 // Nested conditional speech acts are searched recursively, so policies in deeper branches
		 // are included.
		 if (firstIndex!=-1){
			 if (myUmlChildren.get(firstIndex) instanceof UmlPolicy){
				 policies.add( (UmlPolicy)myUmlChildren.get(firstIndex) );
			 } else if (myUmlChildren.get(firstIndex) instanceof UmlConditionalSpeechAct ){
				 policies.addAll(((UmlConditionalSpeechAct)myUmlChildren.get(firstIndex)).getValidPolicies());
			 }
		 }
		 // A lone else child can sit at both indexes; it is listed once.
		 if (secondIndex!=-1 && secondIndex!=firstIndex){
			 if (myUmlChildren.get(secondIndex) instanceof UmlPolicy){
				 policies.add( (UmlPolicy)myUmlChildren.get(secondIndex) );
			 } else if (myUmlChildren.get(secondIndex) instanceof UmlConditionalSpeechAct ){
				 policies.addAll(((UmlConditionalSpeechAct)myUmlChildren.get(secondIndex)).getValidPolicies());
			 }
		 }
		 return policies;
	 }
	 
	 /**
	  * Determine if this conditional contains a global policy.
	  * @return true if the conditional should be used as a global policy, meaning one of the
	  * valid policies in the conditional is global, false otherwise.
	  */
	 @Override
	 public boolean globalPolicies(){
		 // A global policy at any depth makes this true, and UmlContains then draws the arrow to
		 // this node dotted.
		 for(UmlPolicy p : getValidPolicies()){
			if (p.isGlobal()){ 
				return true;
			}
		 }
		 return false;
	 }

	 @Override
	 public Vector<UmlConversation> getValidConversations(){
		 Vector<UmlConversation> conversations = new Vector<UmlConversation>();
		 if (firstIndex!=-1){
			 if (myUmlChildren.get(firstIndex) instanceof UmlConversation){
				 conversations.add( (UmlConversation)myUmlChildren.get(firstIndex) );
			 } else if (myUmlChildren.get(firstIndex) instanceof UmlConditionalSpeechAct ){
				 conversations.addAll(((UmlConditionalSpeechAct)myUmlChildren.get(firstIndex)).getValidConversations());
			 }
		 }
		 if (secondIndex!=-1 && secondIndex!=firstIndex){
			 if (myUmlChildren.get(secondIndex) instanceof UmlConversation){
				 conversations.add( (UmlConversation)myUmlChildren.get(secondIndex) );
			 } else if (myUmlChildren.get(secondIndex) instanceof UmlConditionalSpeechAct ){
				 conversations.addAll(((UmlConditionalSpeechAct)myUmlChildren.get(secondIndex)).getValidConversations());
			 }
		 }
		 return conversations;
	 }

}
