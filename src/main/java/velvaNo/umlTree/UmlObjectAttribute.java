/*
 * Keeps a class slot's lambda-list groups as children in a fixed order: REQ first, then OPTIONAL,
 * REST/BODY, KEY, AUX, STATE, VARS, EXTRAS, and BINDS last. Both addVariable forms refuse a second
 * child with the same name and insert new ones at the index correctPlacement computes.
 * updateRelations cascades down through each variable to its values. getAllBoundTo walks the same
 * variable-to-value tree to collect the equivalence bindings made with another conversation.
 */
package velvaNo.umlTree;

import casa.util.EquivalenceSets;
import casa.util.Pair;

import java.util.Vector;

/*
An UmlObjectAttribute represents one of the slots defined in the defclass section of a lisp class.
Its children are UmlObjectVariables (REQ, OPTIONAL, REST/BODY, KEY, AUX, STATE, VARS, EXTRAS, BINDS), kept in that order.
*/

public class UmlObjectAttribute extends UmlLispVariable{
	/**
	 *equivalence sets of variable names for this attribute
	 */
	private EquivalenceSets<String> equivVars = new EquivalenceSets<String>();
	
	/**
	*Constructor
	* @param name - the name 
	* @param parentConversation - the conversation owning this attribute
	*/
	public UmlObjectAttribute(String name, UmlConversation parentConversation){
		super(name, null, parentConversation);
	}

	public void addVariable(UmlObjectVariable newVariable){
		// Names are compared case-insensitively, and a duplicate is dropped without notice,
		// leaving the existing child in place.
		for(UmlLispVariable v: this.children){
			if(v.getUmlString().equalsIgnoreCase(newVariable.getUmlString())){
				return;
			}
		}
		
		int indexPlace = this.correctPlacement(newVariable.getUmlString().toLowerCase());
		this.children.insertElementAt(newVariable, indexPlace);
	}
	
	/**
	 * Unlike the other overload, this returns the existing child on a name match, so the caller
	 * always gets a variable back.
	 */
	public UmlObjectVariable addVariable(String name){
		for(UmlLispVariable v: this.children){
			if(v.getUmlString().equalsIgnoreCase(name)){
				return (UmlObjectVariable) v;
			}
		}
		
		UmlObjectVariable newVariable = new UmlObjectVariable(name, this.parentConversation, this);
		int indexPlace = this.correctPlacement(newVariable.getUmlString().toLowerCase());
		this.children.insertElementAt(newVariable, indexPlace);
		return newVariable;
	}
	
	/**
	 * Returns the index of the first existing child whose group ranks after vName, else the end of
	 * the list. For example, with children [req, key, binds] and vName "optional", req ranks
	 * earlier and key ranks later, so it returns 1. REST and BODY share a rank, so a second one of
	 * them goes after the first. A name that matches no group sets no flag and is appended.
	 */
	private int correctPlacement(String vName){
		boolean isReq = vName.equalsIgnoreCase("req");
		// REQ always goes to the front and BINDS always to the end, so neither needs the scan.
		if(isReq) return 0;
		boolean isBinds = vName.equalsIgnoreCase("binds");
		if(isBinds) return children.size();
		
		boolean isOpt  = vName.equalsIgnoreCase("optional");
		boolean isRes = vName.equalsIgnoreCase("rest") || vName.equalsIgnoreCase("body"); 
		boolean isKey = vName.equalsIgnoreCase("key");
		boolean isAux = vName.equalsIgnoreCase("aux");
		boolean isState = vName.equalsIgnoreCase("state");
		boolean isVars = vName.equalsIgnoreCase("vars");
		boolean isExtras = vName.equalsIgnoreCase("extras");
		
		for(UmlLispVariable v2: this.children){
			String v2Name = v2.getUmlString();

			boolean isReq2 = v2Name.equalsIgnoreCase("req");
			boolean isOpt2 = v2Name.equalsIgnoreCase("optional");
			boolean isRes2 = v2Name.equalsIgnoreCase("rest") || v2Name.equalsIgnoreCase("body"); 
			boolean isKey2 = v2Name.equalsIgnoreCase("key");
			boolean isAux2 = v2Name.equalsIgnoreCase("aux");
			boolean isState2 = v2Name.equalsIgnoreCase("state");
			boolean isVars2 = v2Name.equalsIgnoreCase("vars");
			boolean isExtras2 = v2Name.equalsIgnoreCase("extras");
			boolean isBinds2 = v2Name.equalsIgnoreCase("binds");
			
			if(isOpt && (isRes2 || isKey2 || isAux2 || isState2 || isVars2 || isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isRes && (isKey2 || isAux2 || isState2 || isVars2 || isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isKey && (isAux2 || isState2 || isVars2 || isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isAux && (isState2 || isVars2 || isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isState && (isVars2 || isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isVars && (isExtras2 || isBinds2)){
				return this.children.indexOf(v2);
			}
			if(isExtras && isBinds2){
				return this.children.indexOf(v2);
			}
			
		}
		return this.children.size();
	}
	
	public UmlObjectVariable getVariable(String name){
		for(UmlLispVariable v: this.children){
			// Matches on the first parsed parameter, not on the display string that addVariable
			// checks.
			if(v.getStringParse().getParam1().toLowerCase().equalsIgnoreCase(name)){
				return (UmlObjectVariable) v;
			}
		}
		return null;
	}
	
	public void updateRelations(){
		// Each child is cast to UmlObjectVariable, so children may only hold variables.
		for(UmlLispVariable v: children){
			((UmlObjectVariable)v).updateRelations();
		}
	}

	public EquivalenceSets<String> getEquivVars() {
		return equivVars;
	}

	public void setEquivVars(EquivalenceSets<String> equivVars) {
		this.equivVars = equivVars;
	}

	/**
	 * return a new pair containing the values bound from myself to the conversation c, and vice versa
	 * first<myVals>, second<childValues>
	 * @param c - the conversation to search for values bound to
	 */
	public Pair<Vector<UmlObjectValue>,Vector<UmlObjectValue>> getAllBoundTo(UmlConversation c){
		// Both vectors grow together, so the value at an index in first is bound to the variable
		// at the same index in second.
		Pair<Vector<UmlObjectValue>,Vector<UmlObjectValue>> bindings = new Pair<Vector<UmlObjectValue>,Vector<UmlObjectValue>>(new Vector<UmlObjectValue>(), new Vector<UmlObjectValue>());
		
		for(UmlLispVariable var: children){
			for(UmlLispVariable value: var.children){
				// Every value must already have a multi element, and each of its elements must be
				// a UmlEquivalent, or the cast fails.
				for(UmlElement equiv: value.getMyMultiElement().getAdditionalElements()){
					// An equivalence can record the conversation on either side, so the child side
					// is checked first and the parent side only when the child's owner does not
					// match.
					if(((UmlEquivalent) equiv).getChildLispVar().getOwner().getName().equalsIgnoreCase(c.getName())){
						bindings.getFirst().add((UmlObjectValue) value);
						bindings.getSecond().add((UmlObjectValue) ((UmlEquivalent) equiv).getChildLispVar());
					}else{
						if(((UmlEquivalent) equiv).getParentLispVar().getOwner().getName().equalsIgnoreCase(c.getName())){
							bindings.getFirst().add((UmlObjectValue) value);
							bindings.getSecond().add((UmlObjectValue) ((UmlEquivalent) equiv).getParentLispVar());
						}
					}
				}
			}
		}
		return bindings;
	}
}
