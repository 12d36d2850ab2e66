/*
 * Holds the values of one lambda-list group. addValue creates them, and getValue finds them by
 * display string. updateRelations refreshes this variable's own multi element before those of each
 * value.
 */
package velvaNo.umlTree;

import java.util.Vector;

public class UmlObjectVariable extends UmlLispVariable {

	public UmlObjectVariable(String name, UmlConversation owner, UmlObjectAttribute parentAttribute){
		super(name, parentAttribute, owner);
	}
	
	public UmlObjectAttribute getParentAttr(){
		return (UmlObjectAttribute) this.parent;
	}
	
	/*
	 *try to add this string to the values of this variable; returns an existing matching value found through the parent, or the newly added value
	 */
	public UmlObjectValue addValue(String umlValString){
		UmlObjectValue newVal = new UmlObjectValue(umlValString, this.parentConversation, this);
		// Reuse is tried only for a value that parsed cleanly, or always for STATE and BINDS. The
		// parent looks the value up by its first parameter within this group's, and a match
		// discards newVal.
		if(!newVal.getStringParse().errorP1() || this.getUmlString().equalsIgnoreCase("STATE") || this.getUmlString().equalsIgnoreCase("BINDS")){
			UmlObjectValue val = parent.getChildValByName(newVal.getStringParse().getParam1(), myStringParse.getParam1());
			if(val != null){
				return val;
			}
		}
		
		// There is no duplicate check here, so an unmatched value is appended even if an equal one
		// exists.
		this.children.add(newVal);
		return newVal;
	}
	
	public void addValues(Vector<String> vals){
		if(vals != null){
			for(String s:vals){
				this.addValue(s);
			}
		}
	}
	
	public UmlObjectValue getValue(String umlString){
		for(UmlLispVariable v: this.children){
			if(v.getUmlString().toLowerCase().equalsIgnoreCase(umlString)){
				return (UmlObjectValue) v;
			}
		}
		return null;
	}
	
	public void updateRelations(){
		if(this.myMultiElement!=null) this.myMultiElement.updateElements();
		for(UmlLispVariable v: children){
			((UmlObjectValue)v).updateRelations();
		}
	}
}
