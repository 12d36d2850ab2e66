package velvaNo.umlTree;

import casa.util.Pair;

import java.util.Arrays;
import java.util.Vector;

public class UmlLispVariable {
	
	/**
	 * Parameter kinds are stored upper case, and Vector.contains matches them exactly.
	 */
	protected String[] parameterTypeNames = {"REQ", "OPTIONAL", "REST", "BODY", "KEY", "AUX", "VARS"};
	protected Vector<String> paramTypes = new Vector<String>(Arrays.asList(parameterTypeNames));
	/**
	 * Reserved words are matched case-sensitively by contains.
	 */
	protected String[] reservedWords = {"conversation","policy","agent.put-policy","list","defun","if", "append"};
	protected Vector<String> badNames = new Vector<String>(Arrays.asList(reservedWords));
	protected boolean amDefunParam = false;
	protected boolean amOverridden;
	private String umlString;
	protected String errReason1,errReason2,errReason3;
	protected UmlConversation parentConversation;
	protected UmlLispVariable parent;
	protected Vector<UmlLispVariable> children = new Vector<UmlLispVariable>();
	protected UmlMultiElement myMultiElement = null;
	protected UmlStringParse myStringParse = null;
	protected UmlMetaVariable myMetaVariable = null;
	
	/**
	 * Constructor
	 *  
	 * @param umlString a string description of the UmlMultiElement to be made
	 * @param parent the parent node (null for root nodes)
	 * @param owner the owner of this attribute/variable/etc
	 */
	public UmlLispVariable(String umlString, UmlLispVariable parent, UmlConversation owner) {
		// Trimmed here; evaluateString then uses the owner's tokenizer, so owner must not be null.
		this.umlString = umlString.trim();
		this.parent = parent;
		this.parentConversation = owner;
		evaluateString();
		myMultiElement = new UmlMultiElement(owner,null,this,null,"UmlEquivalent");
	}
	
	/**
	 * Replaces the string of this variable and evaluates it again.
	 * 
	 * @param umlString the new name of the variable
	 */
	public void correctUmlString(String umlString) {
	    // Stored as given, without the trim the constructor applies.
	    this.umlString = umlString;
		evaluateString();
	}
	
	private void evaluateString()
	{
        //Get previous parameter list
        errReason3 = null;
        errReason2 = null;
        errReason1 = null;
        // Every evaluation starts from no errors and no meta-variable, so only an accepted value
        // ends up with one.
        myMetaVariable = null;
		//Parse the given string
		myStringParse = new UmlStringParse(umlString, parentConversation.tokenizer);

		//Event the filtering for a new string
		//getParam1().contains(":") - roughly means (colon named variable)
		//BUT not if we are in &vars && parameterTypeNames.contains(getParam1())
		
		if (!myStringParse.hasErrors()) {
			// For a UmlObjectValue the parent must be set; it counts as a defun parameter when its
			// parent's name is one of the parameter kinds.
			String paramName = myStringParse.getParam1();					
			//check to see if we are defun arguments
			//Note: only valid for second-level, not third
			amDefunParam = ((this instanceof UmlObjectValue) && paramTypes.contains(parent.getStringParse().getParam1().toUpperCase()));

			//check if we break reserved name rule
			if ((this instanceof UmlObjectValue) && 
				(!badNames.contains(paramName)) && 
				(!paramName.equalsIgnoreCase("null")) && 
				(!paramName.startsWith(":") || parent.getStringParse().getParam1().toUpperCase().equalsIgnoreCase("VARS") || parent.getStringParse().getParam1().toUpperCase().equalsIgnoreCase("EXTRAS"))) {
				//Check if we break duplicate name rule:
				/* Exceptions:
				 *  We are the same as our parent
				 *  We are defun parameters and our peer is not
				 *  Our peer is defun parameter and we are not
				 */
				UmlObjectValue val = getChildValByName(paramName, parent.getStringParse().getParam1());
				// A same-named value is tolerated when it is this one or differs in
				// defun-parameter status; accepted values get a meta-variable and a regenerated
				// string and skip all error handling below.
				if (val == null || val.equals(this) || amDefunParam != val.isDefunParam()) {
					//passed all the tests, make a meta-variable
					myMetaVariable = new UmlMetaVariable(paramName,parent,myStringParse.getParam2(),myStringParse.getParam3());
					//generate new string from here
					myStringParse = new UmlStringParse(myMetaVariable.UMLString(), parentConversation.tokenizer);
					umlString = myMetaVariable.UMLString();
					return;
				}
			} else if (this instanceof UmlObjectVariable) {
			    //flush out param2 param 3
			    myStringParse.setParam2(null);
			    myStringParse.setParam3(null);
			    // Variables keep only their name, upper-cased, and return error free only when no
			    // variable of that name is found.
			    umlString = myStringParse.getOriginal().toUpperCase();
			    //check if we break dupe rule
			    if (umlString != null) {
                    UmlObjectVariable var = getChildVarByName(paramName.toUpperCase());
  				    if (var == null) {
				        return;
				    }
			    }
			}
			else if (this instanceof UmlObjectAttribute) {
				// Attributes are accepted as written, with no name checks.
				umlString = myStringParse.getOriginal();
				return;
			}

			//After the filtering, the parse is actually going to be bad sometimes
			//so we'll have to do our own error message for what went wrong

			if (badNames.contains(paramName)) {
				// Reached only after a check above failed; the first matching reason wins, and a
				// duplicate name is the fallback.
				myStringParse.tellErrorP1("Name Is Reserved Word");
			}
			else if (paramName.equalsIgnoreCase("null")) {
				myStringParse.tellErrorP1("No Name Provided");
			}
			else if ((paramName.startsWith(":")) && !(parent.getStringParse().getParam1().toUpperCase().equalsIgnoreCase("VARS") || parent.getStringParse().getParam1().toUpperCase().equalsIgnoreCase("EXTRAS"))){
				myStringParse.tellErrorP1("Colon Definition Used In ParamList");
			}
			else {
				myStringParse.tellErrorP1("Name Already In Use");
			}
		}
		//in case we didn't recognize a reason for failure
		if (myStringParse.errorP1()) {
			// Parse errors, including any just set, become per-parameter reasons, and umlString
			// becomes the error string.
			errReason1 = "Name Parse Failed:\n" + myStringParse.getErr1Reason();
		}
		if (myStringParse.errorP2()) {
			errReason2 = "Default Value Parse Failed:\n" + myStringParse.getErr2Reason();
		}
		if (myStringParse.errorP3()) {
			errReason3 = "PassedOrNotVar Parse Failed:\n" + myStringParse.getErr3Reason();
		}
		umlString = myStringParse.getErrorString();
	}

	public boolean isDefunParam() {
		return amDefunParam;
	}

	public boolean isOverridden() {
		return amOverridden;
	}

	/**
	 * This needs a meta-variable, which exists only for an accepted UmlObjectValue; the
	 * Lisp-string and type getters below share that precondition.
	 */
	public String getOverrideValue() {
		return myMetaVariable.getOverrideValue();
	}
	
	public String getUmlString() {
		return umlString;
	}

	public String getErrReasons() {
		// Only set reasons appear; with just errReason2 the result starts with a newline:
		// "\nParam2: ...".
		return (errReason1 != null ? "Param1: " + errReason1 : "") 
				+ (errReason2 != null ? "\nParam2: " + errReason2 : "") 
				+ (errReason3 != null ? "\nParam3: " + errReason3 : "");
	}

	public UmlStringParse getStringParse() {
		return myStringParse;
	}

	public String getLispStringDefine() {
		return myMetaVariable.toDefLispString();
	}
	
	public String getLispStringCalling() {
		return myMetaVariable.toCallLispString();
	}
	
	public String getType() {
		return myMetaVariable.getType();
	}

	public void overrideUmlString(UmlStringParse overrideVal) {
	    if (myMetaVariable == null) //text only nodes have no metavariable.
			{ return; }
		errReason3 = null;
		errReason2 = null;
		errReason1 = null;
		overrideVal.getParam1();
		String p2 = overrideVal.getParam2();
		String p3 = overrideVal.getParam3();
		// Param2 values compare case-insensitively; a new or differing value marks an override, an
		// equal one clears it, and a missing one is filled from the current value. When both are
		// null the flag is left as it was.
		if ((myStringParse.getParam2() != null) && (p2 != null) && (!p2.equalsIgnoreCase(myStringParse.getParam2()))) {
			amOverridden = true;
			myMetaVariable.updateOverrideValue(p2);
		} else if ((myStringParse.getParam2() == null) && (p2 != null)) {
			amOverridden = true;
			myMetaVariable.updateOverrideValue(p2);
		} else if ((myStringParse.getParam2() != null) && (p2 != null) && (p2.equalsIgnoreCase(myStringParse.getParam2()))) {
			//no overRide
			amOverridden = false;
		} else if ((myStringParse.getParam2() != null) && (p2 == null)) {
			overrideVal.setParam2(myStringParse.getParam2());
		}
		// A differing param3 updates the meta-variable; a missing one is copied in, and one given
		// where none existed is dropped.
		if ((myStringParse.getParam3() != null) && (p3 != null) && (!myStringParse.getParam3().equalsIgnoreCase(p3))) {
		    myMetaVariable.updatePassedOrNotVar(p3);
		} else if ((myStringParse.getParam3() != null) && (p3 == null)) {
			overrideVal.setParam3(myStringParse.getParam3());
		} else if ((myStringParse.getParam3() == null) && (p3 != null)) {
			overrideVal.setParam3(null);
		}
		
		// errReason1 stays null here even if the override's name fails to parse.
		if (overrideVal.hasErrors()) {
			errReason2 = overrideVal.errorP2() ? "Override Value Parse Failed:\n" + overrideVal.getErr2Reason() : null;
			errReason3 = overrideVal.errorP3() ? "PassedOrNotVar Parse Failed:\n" + overrideVal.getErr3Reason() : null;
			umlString = overrideVal.getErrorString();
		} else {
			umlString = overrideVal.getOriginal();
		}
	}
	
	public boolean hasErrors() {
		// Relies on the error markers that the parse writes into umlString.
		if (umlString.contains("ERR-NAME") || umlString.contains("ERR-VALU") || umlString.contains("ERR-PASSVAR")) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String retString = umlString;
		if (myMultiElement != null) {
			retString = retString + " ";
			// Each equivalence adds "=name.var" after one space, e.g. "x =Conv.y".
			for (UmlElement e : myMultiElement.additionalElements) {
				if (e instanceof UmlEquivalent) {
					retString = retString + "=" + ((UmlEquivalent)e).getMyChild().getName() 
							+ "." + ((UmlEquivalent)e).getChildLispVar().getUmlString();
				}
			}
			return retString;
		}
		else {
			return retString;
		}
	}
	
	public UmlConversation getOwner() {
		return parentConversation;
	}
	
	/**
	 * Returns the parent of this UmlLispVariable.
	 * 
	 * For root nodes this is themself
	 * 
	 * @return the parent {@link UmlLispVariable}, or this one if it has no parent.
	 */
	public UmlLispVariable getParent() {
	    // Roots return themselves, so upward chains stop at the attribute level.
	    if (parent == null) {
	        return this;
	    }
	    else {
	        return parent;
	    }
	}

	public Vector<UmlLispVariable> getChildren() {
		return children;
	}
	
	public void setChildren(Vector<UmlLispVariable> children) {
		this.children = children;
	}
	
	public UmlObjectVariable getChildVarByName(String name) {
		if (name == null)
		{ return null; }
		
		// Variables search from their attribute, and values from the attribute above their
		// variable; only the root scans its own children.
		if (this instanceof UmlObjectVariable) {
		    return parent.getChildVarByName(name);
		}
		if (this instanceof UmlObjectValue) {
		    return parent.getParent().getChildVarByName(name);
		}
		for (UmlLispVariable v : children) {
		    if (v.getStringParse().getParam1().equalsIgnoreCase(name)) {
		        return (UmlObjectVariable) v;
		    }
		}
		return null;
	}

	public UmlObjectValue getChildValByName(String name, String type) {
		if (this instanceof UmlObjectVariable) {
		    return parent.getChildValByName(name, type);
		}
		if (this instanceof UmlObjectValue) {
		    return parent.getParent().getChildValByName(name, type);
		}
	    for (UmlLispVariable v : children) {
	        // Only groups of the same kind are searched, parameter lists against parameter lists
	        // and others against others.
	        if (paramTypes.contains(type.toUpperCase()) == paramTypes.contains(v.getStringParse().getParam1().toUpperCase())) {
    	        for (UmlLispVariable val : v.getChildren()) {
    				if (val.getStringParse().getParam1().equalsIgnoreCase(name)) {
    				    return (UmlObjectValue) val;
    				}
    			}
	        }
	    }
        return null;
	}
	
	public UmlLispVariable getChildByAssignmentName(String valName) {
		// Depth-first, this node before its children; a param2 with a parse error never matches.
		if (!myStringParse.errorP2() && myStringParse.getParam2() != null && myStringParse.getParam2().equalsIgnoreCase(valName)) {
			return this;
		}
		UmlLispVariable ret = null;
	    for (UmlLispVariable v : children) {
	    	 ret = v.getChildByAssignmentName(valName);
	    	 if (ret != null) {
	    		 return ret;
	    	 }
		}
		return null;
	}
	
	public UmlMultiElement getMyMultiElement() {
		return myMultiElement;
	}
	
	public Vector<UmlMultiElement> getAllMultiElements() {
		Vector<UmlMultiElement> retVec = new Vector<UmlMultiElement>();
		// Includes this node's own multi-element even when it is null.
		retVec.add(getMyMultiElement());
		for (UmlLispVariable v : children) {
			retVec.addAll(v.getAllMultiElements());
		}
		return retVec;
	}
	
	public void setMyMultiElement(UmlMultiElement m) {
		this.myMultiElement = m;
		this.myMultiElement.updateOwnerLisp(this);
		for (UmlElement e : myMultiElement.getAdditionalElements()) {
			if (!((UmlEquivalent)e).isSiblingRelation()) {
				((UmlEquivalent)e).setParentLispVar(this);
			}
		}
	}

	/**
	 * This value dictates where in the document order elsewhere in the class
	 * this variable is.
	 * @return offset value in 'document order' or -1 for not found
	 */
	public int getOffset() {
		// Positions are 1-based and count every attribute, variable and value in turn. E.g.
		// attribute 0 with variables holding 1 and 3 values occupies 1 to 7, so attribute 1 is at
		// 1+(1+1)+(1+3)+1 = 8.
		int offset = 0;
		int attIndex = -1;
		int varIndex = -1;
		int valIndex = -1;
		//Look at the size of the children to build this number
		Vector<UmlObjectAttribute> attrs = parentConversation.getMyUmlAttributes();
		if (this instanceof UmlObjectAttribute) {
			attIndex = attrs.indexOf(this);
		}
		else if (this instanceof UmlObjectVariable) {
			attIndex = attrs.indexOf(parent);
			varIndex = attrs.get(attIndex).getChildren().indexOf(this);
		}
		else if (this instanceof UmlObjectValue) {
		    attIndex = attrs.indexOf(parent.getParent());
			varIndex = attrs.get(attIndex).getChildren().indexOf(parent);
			valIndex = attrs.get(attIndex).getChildren().get(varIndex).getChildren().indexOf(this);
		}
		if (attIndex == -1) {
			return -1;
		}

		offset = 1;
		
		for (int i=0; i<attIndex; i++) {
			for (int j=0; j<attrs.get(i).getChildren().size(); j++) {
				offset += 1 + attrs.get(i).getChildren().get(j).getChildren().size();
			}
			offset += 1;
		}

		if (varIndex == -1) {
			return offset;
		}

		// Step past the attribute's own line, then past earlier variables and their values.
		offset += 1;
		for (int j=0; j<varIndex; j++) {
			offset += 1 + attrs.get(attIndex).getChildren().get(j).getChildren().size();
		}
		
		if (valIndex > -1) {
			offset += 1 + valIndex;
		}

		return offset;
	}
	
	public boolean removeBind(UmlLispVariable lVar) {
		if (myMultiElement != null) {
			// Matches are collected first and removed after the loop, so the list is not changed
			// while it is iterated.
			Vector<UmlElement> removes = new Vector<UmlElement>();
			for (UmlElement e : myMultiElement.getAdditionalElements()) {
				if (((UmlEquivalent)e).getChildLispVar().equals(lVar) || ((UmlEquivalent)e).getParentLispVar().equals(lVar)) {
					e.removeElement();
					removes.add(e);
				}
			}
			if (removes.size() > 0) {
				myMultiElement.getAdditionalElements().removeAll(removes);
				return true;
			}
		}
		for (UmlLispVariable v : children) {
			// Stops at the first node that removed anything; deeper binds to lVar are left in
			// place.
			if (v.removeBind(lVar)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This returns all existing connections from this variable
	 * does not include in-only connections
	 * 
	 * @return A vector of all existing connections (Node + LispVar)
	 */
	public Vector<Pair<UmlNode,UmlLispVariable>> getConnections() {
		Vector<Pair<UmlNode,UmlLispVariable>> cons = new Vector<Pair<UmlNode,UmlLispVariable>>();
		if (myMultiElement != null) {
			for (UmlElement e : myMultiElement.getAdditionalElements()) {
				UmlLispVariable childLisp = ((UmlEquivalent)e).getChildLispVar();
				UmlLispVariable parentLisp = ((UmlEquivalent)e).getParentLispVar();
				// Only links where this is the parent end and the child is another variable;
				// incoming ones are omitted.
				if (!childLisp.equals(this) && parentLisp.equals(this)) {
					cons.add(new Pair<UmlNode, UmlLispVariable>(childLisp.getOwner(), childLisp)); 
				}
			}
		}
		return cons;
	}
	
	public void delete() {
		if (myMultiElement != null) {
			for (UmlElement e : myMultiElement.getAdditionalElements()) {
				e.removeElement();
			}
			myMultiElement.getAdditionalElements().clear();
			// A new multi-element replaces the cleared one, so this variable still has one after
			// deletion.
			myMultiElement = new UmlMultiElement(parentConversation, null, this, null, "UmlEquivalent");
		}
		for (UmlLispVariable v : children) {
			v.delete();
		}
		children.clear();
	}

}
