package velvaNo.umlTree;

import java.util.Vector;

/**
*UmlLispVariable-metaclass of the system that holds information about a lisp variable and does some processing of nonnull/case information
*
*/
public class UmlMetaVariable {
	private String lispName;
	private String type;
	private String defaultValue;
	private String overrideValue;
	private String passedOrNotDecorator;
	private Vector<String> arguments;
	private int numArgs;
	
	/**
 *Constructor, a lisp variable just needs a name, and still has multiple conditionals to validate what type of information it contains
*Take parentSlotInfo for use in determining if this is a 'REQ' variable
 */
	public UmlMetaVariable(String name, UmlLispVariable parentSlotInfo, String overrideVal, String overridePassedOrNot){
		this.lispName = name;
		// A null override becomes "NIL" so that every branch below stores a non-null string where
		// it keeps the override.
		if(overrideVal == null) overrideVal = "NIL";
		// The slot kind comes from the parent's first parsed parameter. A parse error or a missing
		// parameter gives "TYPE-ERROR", which is kept like OPTIONAL/KEY.
		if(!parentSlotInfo.getStringParse().errorP1() && parentSlotInfo.getStringParse().getParam1()!= null){//the slot type comes from the parent
			this.type = parentSlotInfo.getStringParse().getParam1();
		} else {
			this.type = "TYPE-ERROR";
		}
		
		// The kind decides which of default, override and passedOrNot are kept. A kind matched by
		// no branch leaves all three null.
		if(this.type.equalsIgnoreCase("REQ")){
			this.defaultValue = "NIL";
			this.overrideValue = overrideVal;
			this.passedOrNotDecorator = null;
		} else if(this.type.equalsIgnoreCase("OPTIONAL") || this.type.equalsIgnoreCase("KEY")){
			this.defaultValue = overrideVal;
			this.overrideValue = overrideVal;
			this.passedOrNotDecorator = overridePassedOrNot;
		} else if((this.type.equalsIgnoreCase("REST")|| this.type.equalsIgnoreCase("BODY"))){
			this.defaultValue = null;
			this.overrideValue = null;
			this.passedOrNotDecorator = null;
		} else if(this.type.equalsIgnoreCase("AUX") || this.type.equalsIgnoreCase("VARS")){
			this.defaultValue = overrideVal;
			this.overrideValue = overrideVal;
			this.passedOrNotDecorator = null;
		} else if (this.type.equalsIgnoreCase("BINDS") || this.type.equalsIgnoreCase("STATE")) {
			this.defaultValue = null;
			this.overrideValue = null;
			this.passedOrNotDecorator = null;
		} else if(this.type.equalsIgnoreCase("EXTRAS")){
			// EXTRAS names are always stored with a leading ':', so "foo" becomes ":foo".
			// toDefLispString relies on this prefix.
			if(!this.lispName.startsWith(":")) this.lispName = ":"+this.lispName;
			this.defaultValue = overrideVal;
			this.overrideValue = null;
			this.passedOrNotDecorator = null;
		} else if(this.type.equalsIgnoreCase("TYPE-ERROR")){
			this.defaultValue = overrideVal;
			this.overrideValue = overrideVal;
			this.passedOrNotDecorator = overridePassedOrNot;
		}
	}
	public void updateName(String newName){
		this.lispName = newName;
	}
	public void updateType(String newType){
		this.type = newType;
	}
	/**
	*update the default Value as long as they are not of REQ or NIL type so you don't mess up all the REQ slots
	*/
	public void updateDefValue(String newValue){
		// The default of a REQ or NIL slot stays as the constructor set it.
		if(this.type.equalsIgnoreCase("REQ") || this.type.equalsIgnoreCase("NIL")){
			return;
		}
		this.defaultValue = newValue;
	}
	/**
	*mainly used for when the defaultValue is 'NIL' and you want to ensure it is actually 'NIL'
	*only used for REQ, OPTIONAL and KEY slots
	*/
	public void updateOverrideValue(String newValue){
		if(!this.type.equalsIgnoreCase("REQ") && !this.type.equalsIgnoreCase("OPTIONAL") && !this.type.equalsIgnoreCase("KEY")){//only REQ, OPTIONAL and KEY slots can use this
			return;
		}
		// A null or blank value is stored as "NIL", never as an empty string.
		if(newValue == null || newValue.trim().length() == 0) {
			newValue = "NIL";//ensures it is type NIL and not something else
		}
		this.overrideValue = newValue;
	}
	public void updatePassedOrNotVar(String newVar){
		if(!this.type.equalsIgnoreCase("OPTIONAL") && !this.type.equalsIgnoreCase("KEY")){//only the optional and Key types can have passedOrNots
			return;
		}
		if(newVar == null || newVar.trim().length() == 0) newVar = "NIL";//ensures it is type NIl and not something else
		// The decorator is stored trimmed, so "  x-p " is kept as "x-p".
		this.passedOrNotDecorator = newVar.trim();
	}
	/**
 *returns the name of the variable as a String
 */
	public String getName()
	{
		return this.lispName;
	}
	/**
 *returns the type of the variable as a String
*/
	public String getType(){
		return this.type;
	}
  /**
 *returns the defaultValue of the variable as a String
*/
	public String getDefValue(){
		return this.defaultValue;
	}
	/**
	 *returns the overrideValue of the variable as a String
	*/
	public String getOverrideValue(){
		return this.overrideValue;
	}
	/**
	 *returns the passedOrNotDecorator of the variable as a String
	*/
	public String getPassedOrNotVar(){
		return this.passedOrNotDecorator;
	}
	/**
 *returns the type, name, default value, override value and passedOrNot indicator of the variable as a String
 */
	public String toString(){
		
		return this.type + ": " + this.lispName + " " + this.defaultValue +" overridenTo " + this.overrideValue + " passedOrNotIndicator : "+this.passedOrNotDecorator;
	}
	/**
*returns a string of the format seen in the defclass slot to be more parsable and recompilable
*/
	public String toDefLispString(){
		String result = "";
		
		// A default is written only when it is non-null and is not a NIL default of a
		// REQ/KEY/OPTIONAL/REST/BODY/AUX slot. For example, OPTIONAL x with default 5 and
		// decorator x-p gives "(x 5 x-p)", and KEY x with default NIL gives "x".
		if(defaultValue != null && !(defaultValue.equalsIgnoreCase("NIL") && (type.equalsIgnoreCase("REQ") || type.equalsIgnoreCase("KEY") || type.equalsIgnoreCase("OPTIONAL") || type.equalsIgnoreCase("REST") || type.equalsIgnoreCase("BODY") || type.equalsIgnoreCase("AUX")))){
			if(passedOrNotDecorator==null){
				result = "("+lispName+" " + defaultValue + ")";
			} else { //passedOrNotDecorator!= null
				result = "("+lispName+" " + defaultValue + " " + passedOrNotDecorator + ")";
			}
		} else { //no default value, or a NIL default for a plain lambda-list slot
			// A ':'-prefixed name with no written default is emitted as "name NIL".
			if(lispName.startsWith(":")){ //the values for extras starts with ':'
				result = lispName + " NIL";
			} else {
				result = lispName;
			}			
		}
		
		return result;
	}
	
	/**
	*returns a string of the format seen in the make-instance call 
	*NOTE*: this should only be called when i know for sure that this does need to be overriden from the default
	*
	*/
	public String toCallLispString(){
		
		// Returns null when there is no override or it equals the default, ignoring case, because
		// then no argument needs to be passed.
		if(this.overrideValue == null || this.overrideValue.equalsIgnoreCase(defaultValue)) return null;
		
		
		String result = "";
		// REQ and OPTIONAL are positional, so only the value is emitted. KEY gets its keyword, so
		// name "size" with override 3 gives ":size 3". Every other kind returns null.
		if(type.equalsIgnoreCase("REQ") || type.equalsIgnoreCase("OPTIONAL")) result += overrideValue;
		else if(type.equalsIgnoreCase("KEY")) result += (lispName.startsWith(":") ? lispName: ":" + lispName) + " " + overrideValue;
		else return null;
		
		
		
		return result;
	}
	
	/**
	 * With a null default this is the bare name. Otherwise it is "name -> value", where value is
	 * the override when it is set and differs from the default, and " :: decorator" is appended
	 * unless the decorator is null or NIL. Example: "x -> 5 :: x-p".
	 */
	public String UMLString(){
		String result =  "";
		if(this.defaultValue == null) return lispName;
		if(passedOrNotDecorator == null || passedOrNotDecorator.equalsIgnoreCase("NIL")){
			if(overrideValue == null || overrideValue.equalsIgnoreCase(defaultValue)){
				result += lispName + " -> " + defaultValue;
			} else {
				result += lispName + " -> " + overrideValue;
			}
		} else{ //passedOrNotDecorator != null && not NIL
			if(overrideValue == null || overrideValue.equalsIgnoreCase(defaultValue)){
				result += lispName + " -> " + defaultValue + " :: " + passedOrNotDecorator;
			} else {
				result += lispName + " -> " + overrideValue + " :: " + passedOrNotDecorator;
			}
		}
		return result;
	}
  }
