/*
 * Wraps a CASA Conversation as a diagram node. The constructor takes the conversation's name, id,
 * policies and child conversations and builds the grid element. It then builds a child node for
 * each child conversation and policy, and links this node's values to child values named in the
 * conversation's printed form. Frames queued with addKeyFrame are replayed by animate, which
 * reschedules itself on the AWT event queue and hands each frame to serviceKeyFrame; that method
 * moves this node's STATE to match whichever child reacted. docString collects the replayed frames
 * as a log, and resetForAnimation restores it together with the states of contained nodes.
 */
package velvaNo.umlTree;

import casa.conversation2.Conversation;
import casa.policy.AbstractPolicy;
import casa.policy.Policy;
import casa.util.Pair;
import casa.util.Trace;

import velvaNo.lispTree.GeneralListNode;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.Vector;

/**
 * An Instantiated UmlConversation
 */
public class UmlConversationInstance extends UmlConversation {
	/**
	 * Animation frames in replay order; currentKeyFrame indexes the next one to play and is set
	 * back to 0 once animate runs past the end.
	 */
	private Vector<KeyFrame> keyFrames;
	private int currentKeyFrame;
	public UmlConversationInstance(Conversation c, UmlNode parent) {
		super(parent);
		keyFrames = new Vector<KeyFrame>();
		currentKeyFrame = 0;
    	
    	name = c.getName();
    	casaId = c.getId();
    	currentState = "";
    	
    	width = 200;
    	
    	convo = c;		// set's equivalent Casa Conversation for this Uml Conversation
    	
    	docString = "<u>Animation Sequence:</u>\n<u>Not Animated:</u>\n";
  		defaultColor = "#CEBEE8";
  		highlightColor = "blue";
    	// makeChildren iterates these two collections, so they must be set before it is called
    	// below.
    	pcontainer = c.getPolicies();
    	myConvos = c.getChildConversations();
  		
    	makeElement();
    	makeChildren();
    	// When there are child conversations, makeChildren has already added STATE and VARS
    	// through parseEquivVars, so the defaults are added only for a conversation without child
    	// conversations.
    	if(myUmlAttributes.size() == 0) {
    		defaultAttributesMaker();
    	}
    	updateUmletAttributes();
    	// Binding in makeChildren can add variables and values to children after they were built,
    	// so each child conversation is refreshed again here.
    	for(UmlNode n: myUmlChildren) {
    		if(n instanceof UmlConversationInstance) {
    			((UmlConversationInstance)n).updateUmletAttributes();
    		}
    	}
  	}
	
	@Override
	protected void makeDefaultLispRep(){
		//do nothing
	}
	
	@Override
	public void updateLispRepresentation(){
		// do nothing
	};

    /**
     * Keeps this node's list and the CASA conversation in step; no child diagram node is built
     * here.
     */
    public void addChildCasaConversation(Conversation c) {
		myConvos.add(c);
		convo.addSubConversation(c);
    }

    public void addChildCasaPolicy(Policy p) {
    	pcontainer.add(p);
    	convo.addPolicy(p);
    }
    
    @Override
    public void makeElement(){
    	// Guarded so a second call keeps the existing element and does not attach its listeners
    	// twice.
    	if(element == null){
			element = custom.CloneFromMe();

	    	element.setAdditionalAttributes("");

			makeListeners();
			setPositionAndDimensions();
		}
    }
    
    @Override
    public void makeChildren(){
    	getTopmostParent();
    	boolean policiesPresent = false;
    	boolean conversationsPresent = false;
   
  	  	Conversation c;
  	  	// Each child becomes a UmlConversationInstance whose constructor runs makeChildren for its
  	  	// own children, so the whole conversation tree is built depth first.
  	  	for(Iterator<Conversation> iTc = myConvos.iterator(); iTc.hasNext();){
			c = iTc.next();
			addConversation(new UmlConversationInstance(c, this));
			conversationsPresent = true;
		}
    	AbstractPolicy p;
  	  	for(Iterator iTp = pcontainer.iterator(); iTp.hasNext();){
  	  		p = (AbstractPolicy)iTp.next();
  	  		// Only Policy entries get a diagram node; other AbstractPolicy kinds are skipped.
  	  		if(!(p instanceof Policy))
  	  				continue;
  	  		addPolicy(new UmlPolicyInstance((Policy)p, this, false, false, false));
  	  		
  	  		policiesPresent = true;
  	  	}
  	  	// Equivalence bindings look children up by name, so they are made after every child node
  	  	// exists.
  	  	if(policiesPresent){
  	  		makeTransRelations();
  	  	}
  	  	if(conversationsPresent){
  	  		makeEquivRelations();
  	  	}
    }
    /**
     * STATE bindings come from :bind-state and VARS bindings from :bind-var-to in the
     * conversation's printed form.
     */
    public void makeEquivRelations() {
    	parseEquivVars("STATE", ":bind-state");
    	parseEquivVars("VARS", ":bind-var-to");		// We could add more here:  values for basic conversations ...
    }
    // Parses different "equivalent state" relation for this node
    public void parseEquivAttrs(String UmlAttrName, String BindingTypeID) {
    	UmlObjectAttribute p = (UmlObjectAttribute)getUmlAttribute(UmlAttrName);
    	String lispRep = convo.toString();
    	if(lispRep.contains(BindingTypeID)) {
    		lispRep = lispRep.substring(lispRep.indexOf(BindingTypeID)+BindingTypeID.length() + 3);
    	}
    	else
    		return;
    	
    	if(!lispRep.contains("(\""))
    		return;
    	
    	while(lispRep.contains("(\"")) {
    		String bindings = lispRep.substring(lispRep.indexOf("(\"")+2);
    		bindings = bindings.substring(0,bindings.indexOf(")"));
    		String myBind = bindings.substring(0,bindings.indexOf("\""));
    		UmlObjectVariable v = p.getVariable(myBind);
    		
    		bindings = bindings.substring(myBind.length()+3);
    		String childConvoName = bindings.substring(0,bindings.indexOf("\""));
    		
    		bindings = bindings.substring(childConvoName.length()+3);
    		String childBind = bindings.substring(0,bindings.indexOf("\""));
    		
    		p.addVariable(v);
    		for(UmlNode c: getMyUmlChildren()) {
    			if(c instanceof UmlConversationInstance && c.getName().equalsIgnoreCase(childConvoName)) {
    				UmlObjectAttribute p2 = (UmlObjectAttribute)((UmlConversationInstance)c).getUmlAttribute(UmlAttrName);
    				UmlObjectVariable v2 = p2.getVariable(childBind);
    				if(v.getMyMultiElement() == null) {
    					UmlMultiElement me = new UmlMultiElement(this, c, v,v2,"UmlEquivalent");
    					v.setMyMultiElement(me);
    				}
    				else {
    					v.getMyMultiElement().bindToVar(v2);
    				}
    				((UmlConversationInstance) c).updateUmletAttributes();
    				break;
    			}
    		}
    		lispRep = lispRep.substring(lispRep.indexOf(")")+1);
    		if(lispRep.indexOf("(\"") > lispRep.indexOf(")") || lispRep.indexOf("(\"") < 0){
    			return;
    		}
    	}
    	
    }
    /**
     * Reads groups of three quoted strings after the binding keyword in convo.toString(). For each
     * group it adds a value to this node's UmlVarName variable and a value to the named child's
     * variable, then joins the two through a UmlMultiElement of kind "UmlEquivalent".
     */
    public void parseEquivVars(String UmlVarName, String BindingTypeID) {
    	UmlObjectVariable var = addUmlVariable(UmlVarName);
    	String lispRep = convo.toString();
    	if(lispRep.contains(BindingTypeID)) {
    		lispRep = lispRep.substring(lispRep.indexOf(BindingTypeID)+BindingTypeID.length() + 3);
    	}
    	else
    		return;
    	
    	if(!lispRep.contains("(\""))
    		return;
    	
    	while(lispRep.contains("(\"")) {
    		// Example: for the group ("a" "kid" "b"), bindings becomes a" "kid" "b". myBind is
    		// "a". Skipping its length plus 3 (closing quote, space, opening quote) leaves kid"
    		// "b", so childConvoName is "kid", and then childBind is "b".
    		String bindings = lispRep.substring(lispRep.indexOf("(\"")+2);
    		bindings = bindings.substring(0,bindings.indexOf(")"));
    		String myBind = bindings.substring(0,bindings.indexOf("\""));
    		
    		bindings = bindings.substring(myBind.length()+3);
    		String childConvoName = bindings.substring(0,bindings.indexOf("\""));
    		
    		bindings = bindings.substring(childConvoName.length()+3);
    		String childBind = bindings.substring(0,bindings.indexOf("\""));
    		
    		
    		// Reuses an existing value of that name, so a repeated binding adds no duplicate.
    		UmlObjectValue val = var.getChildValByName(myBind, UmlVarName);
    		if(val == null)
    			val = var.addValue(myBind);
    		for(UmlNode c: getMyUmlChildren()) {
    			// Child names match ignoring case, and only the first match is bound; a group
    			// naming no child still leaves its value added to this node.
    			if(c instanceof UmlConversationInstance && c.getName().equalsIgnoreCase(childConvoName)) {
    				UmlObjectVariable var2 = ((UmlConversationInstance)c).addUmlVariable(UmlVarName);
    				UmlObjectValue val2 = var2.getChildValByName(childBind, UmlVarName);
    				if(val2 == null) {
    					val2 = var2.addValue(childBind);
    				}
    				
    				// The first binding of a value creates its multi-element; later bindings of
    				// the same value add the child value to it, so one parent value can link to
    				// several children.
    				if(val.getMyMultiElement() == null) {
    					UmlMultiElement me = new UmlMultiElement(this, c, val,val2,"UmlEquivalent");
    					val.setMyMultiElement(me);
    				}
    				else {
    					val.getMyMultiElement().bindToVar(val2);
    				}
    				((UmlConversationInstance) c).updateUmletAttributes();
    				break;
    			}
    		}
    		// Drops the group just handled; the loop ends when no group remains or when a ) comes
    		// before the next (", which closes the binding list.
    		lispRep = lispRep.substring(lispRep.indexOf(")")+1);
    		if(lispRep.indexOf("(\"") > lispRep.indexOf(")") || lispRep.indexOf("(\"") < 0) {
    			return;
    		}
    	}
    }
    // default Attributes: to be over-written
    public void defaultAttributesMaker(){
    	// Gives REQ a placeholder value, leaves KEY and AUX empty, and gives STATE the values init
    	// and terminated.
    	height = 100;
    	UmlObjectVariable req = this.addUmlVariable("REQ");
		req.addValue("conversation-name -> NIL");
		this.addUmlVariable("KEY");
		this.addUmlVariable("AUX");
		UmlObjectVariable states = this.addUmlVariable("STATE");
    	states.addValue("init");
    	states.addValue("terminated");
    }
    /**
     * Binds variable var here to childvar of the first direct child conversation named childname
     * (ignoring case), creating either variable if absent; returns false when no child matches.
     * myVar must already carry a multi-element.
     */
    public boolean makeBindings(String childname, String var, String childvar) {
    	for(UmlNode c: myUmlChildren) {
    		if(c instanceof UmlConversationInstance && c.getName().equalsIgnoreCase(childname)) {
    			UmlObjectVariable myVar = addUmlVariable(var);
    			UmlObjectVariable hisVar = ((UmlConversationInstance) c).addUmlVariable(childvar);
    			myVar.getMyMultiElement().bindToVar(hisVar);
    			updateUmletAttributes();
    			((UmlConversationInstance)c).updateUmletAttributes();
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * Value-level variant: binds value val of var here to childval of the same var in the child.
     * Unlike the variable form, it also searches one level into UmlConditional children.
     */
    public boolean makeBindings(String childname, String var, String val, String childval) {
    	for(UmlNode c: getMyUmlChildren()) {
    		if(c instanceof UmlConversationInstance && c.getName().equalsIgnoreCase(childname)) {
    			UmlObjectVariable myVar = addUmlVariable(var);
    			UmlObjectVariable hisVar = ((UmlConversationInstance) c).addUmlVariable(var);
    			UmlObjectValue myVal = myVar.getChildValByName(val, var);
    			if(myVal == null) {
    				myVal = myVar.addValue(val);
    			}
    			UmlObjectValue hisVal = hisVar.getChildValByName(childval, var);
    			if(hisVal == null) {
    				hisVal = hisVar.addValue(childval);
    			}
    			myVal.getMyMultiElement().bindToVar(hisVal);
    			
    			updateUmletAttributes();
    			((UmlConversationInstance)c).updateUmletAttributes();
    			return true;
    		}
    		else if(c instanceof UmlConditional) {
    			for(UmlNode c2: c.getMyUmlChildren()) {
		    		if(c2 instanceof UmlConversationInstance && c2.getName().equalsIgnoreCase(childname)) {
		    			UmlObjectVariable myVar = addUmlVariable(var);
		    			UmlObjectVariable hisVar = ((UmlConversationInstance) c2).addUmlVariable(var);
		    			UmlObjectValue myVal = myVar.getChildValByName(val, var);
		    			if(myVal == null) {
		    				myVal = myVar.addValue(val);
		    			}
		    			UmlObjectValue hisVal = hisVar.getChildValByName(childval, var);
		    			if(hisVal == null) {
		    				hisVal = hisVar.addValue(childval);
		    			}
		    			myVal.getMyMultiElement().bindToVar(hisVal);
		    			
		    			updateUmletAttributes();
		    			((UmlConversationInstance)c2).updateUmletAttributes();
		    			return true;
		    		}
		    	}
    		}
    	}
    	return false;
    }
    
    @Override
    public void runErrorMessages(){
    	//Only runs errors for parent conversation
    }
    
	@Override
    public String getName(){
		return convo.getName();
	}
	
	@Override
	public void setName(String s) {
		convo.setName(s);
	}
	
	public Conversation getConvo() {
		return convo;
	}
    
    public GeneralListNode getPassedparams(){
    	return passedParameters;
    }

	/**
	 * Returns the index of the last policy in the leading run of global policies among the
	 * children, or -1 when the first child does not start such a run. Example: [global, global,
	 * local] gives 1. A conditional counts through its first valid policy; one with no valid
	 * policy leaves the count unchanged, and any other node ends the run.
	 */
	public int getIndexOfLastOccurringGlobalPolicy() {
		int indexOfLast = -1;
		
		for(UmlNode n: myUmlChildren) {
			if(n instanceof UmlPolicy) {
				if(((UmlPolicy)n).isGlobal())
					indexOfLast++;
				else 
					return indexOfLast;
			}
			else if(n instanceof UmlConditional) {
				// only the first valid policy of a conditional is considered
				Iterator<UmlPolicy> iTp = ((UmlConditional)n).getValidPolicies().iterator();
				if(iTp.hasNext()) {
					UmlPolicy p = iTp.next();
					if(p.isGlobal())
						indexOfLast++;
					else
						return indexOfLast;
				}
			}
			else {
				return indexOfLast;
			}
		}
		
		return indexOfLast;
	}
	
	/**
	 * Accepts only "true" or "false" in any case; other strings, and requests matching the current
	 * highlight, return without redrawing.
	 */
	public void makeHighlight(String stateName) {
		if(stateName.equalsIgnoreCase("true")){
			if(!highlighted){
				highlighted = true;
			}
			else{
				return;
			}
		}
		else if(stateName.equalsIgnoreCase("false")){
			if(highlighted){
				highlighted = false;
			}
			else{
				return;
			}
		}
		else{
			return;
		}
		updateUmletAttributes();
		repaintElement();
	}
	/**
	 * Re-posts itself on the event queue until one second has passed since startTime, then
	 * refreshes the attributes; this waits without blocking the event thread.
	 */
	public void undoHighlight(final long startTime) {
		if(System.currentTimeMillis() - startTime >= 1000L ) {
			updateUmletAttributes();
		}
		else {
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					undoHighlight(startTime);
				}
			});
		}
	}
	
	/**
	 * Each call either waits, by re-posting itself until the topmost parent's animation time has
	 * passed since startTime, or plays frame currentKeyFrame and posts the next call with a fresh
	 * start time. With no conversation, or past the last frame, it resets the index to 0 and the
	 * chain stops.
	 */
	public void animate(final long startTime) {
		if(convo == null || currentKeyFrame >= keyFrames.size()) {
			currentKeyFrame = 0;
		}
		else if(System.currentTimeMillis() - startTime < getTopmostParent().getAnimationTime()){
			EventQueue.invokeLater(new Runnable(){
				public void run() {
					animate(startTime);
				}
			});	
		}
		else {
			KeyFrame currentFrame = keyFrames.get(currentKeyFrame);
			UmlNode changedNode = serviceKeyFrame(currentFrame);
			// A frame no child reacts to is appended after the Not Animated heading; a serviced
			// frame is inserted before that heading. Frames are numbered from 1.
			if(changedNode == null) {
				String ErrMessage = ""+(currentKeyFrame+1) +". " + keyFrames.get(currentKeyFrame).toString() + "\n";
				docString= docString.toString() + ErrMessage;
				Trace.log("Error", ErrMessage, null);
			}
			else {
				docString= docString.toString().replace("<u>Not Animated:</u>", (currentKeyFrame+1) + ". "+ keyFrames.get(currentKeyFrame).toString() + "\n<u>Not Animated:</u>");
			}
			
			currentKeyFrame++;
			EventQueue.invokeLater(new Runnable(){
				public void run() {
					animate(System.currentTimeMillis());
				}
			});
		}
	}
	
	public void addKeyFrame(String eventType, String performative, String message, String policyId, String stateSet) {
		keyFrames.add(new KeyFrame(eventType, performative, message, policyId, stateSet));
	}
	
	public Vector<KeyFrame> getKeyFrames() {
		return keyFrames;
	}
	
	/**
	 * Offers the frame to each child in order and stops at the first one that reacts. It returns
	 * this node so parents see the reaction, or null when no child reacts. A reacting policy sets
	 * this node to the frame's state set. For a reacting child conversation, it finds the STATE
	 * value here whose connection to that child points to the child's new state, and adopts that
	 * value.
	 */
	public UmlNode serviceKeyFrame(KeyFrame keyFrame) {
        
        UmlNode c;
        for(Iterator<UmlNode> iTuN = getMyUmlChildren().iterator(); iTuN.hasNext();){
            UmlNode n = iTuN.next();
            c= n.serviceKeyFrame(keyFrame);
            if(c != null){
            	if(c instanceof UmlPolicy){
            		setToStateAndRecurseDown(keyFrame.getStateSet(), null);
            	}
            	else if(c instanceof UmlConversation) {
            		String newState = ((UmlConversation)c).getCurrentState();
            		if(getUmlVariableExists("STATE")) {           			
            			boolean found = false;
            			for(UmlLispVariable var: getUmlVariable("STATE").getChildren()) {
            				for(Pair<UmlNode,UmlLispVariable> connection: var.getConnections()) {
            					if(connection.getFirst().equals(c)) {
            						if(connection.getSecond().getUmlString().equalsIgnoreCase(newState)) {
                						setCurrentState(var.getUmlString());
                						setToStateAndRecurseDown(var.getUmlString(),(UmlConversation)c);
                						found = true;
                						break;
                					} 
                				}
                				
                			}
                			if(found) {
                				break;
            				}
            			}
            		}
            	}
            	return this;
            }
            
        }
        return null;
    }
	
	/**
	 * Clears the log and state, then resets each contains relation and its child, so the reset
	 * reaches the whole subtree.
	 */
	public void resetForAnimation() {
		docString = "<u>Animation Sequence:</u>\n<u>Not Animated:</u>\n";
		if(this instanceof UmlConversation){
			setCurrentState("");
			updateUmletAttributes();
			repaintElement();
			for(UmlContains c: getMyContainsRelations()) {
				c.resetForAnimation();
				c.getMyChild().resetForAnimation();
			}
		}
	}
}
