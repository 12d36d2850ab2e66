/*
 * A single value under a variable; refreshing its relations touches only its own multi element,
 * and only when one exists.
 */
package velvaNo.umlTree;

public class UmlObjectValue extends UmlLispVariable {
	
	public UmlObjectValue(String value, UmlConversation c, UmlObjectVariable parentVar){
		super(value, parentVar, c);
	}

	public void updateRelations(){
		if(this.myMultiElement!=null) this.myMultiElement.updateElements();
	}
	
	public UmlObjectVariable getParentVar(){
		return (UmlObjectVariable) this.parent;
	}
}
