package velvaNo.umlTree;

import java.util.Vector;

/*
A MultiElement groups several UmlElements that belong together.
The Equivalent MultiElement has to deal with a lisp variable and its equivalences.

the lisp variable needs to contain any lines that are equivalent
*/

public class UmlMultiElement extends UmlElement{

	String objectType = null; //e.g. "UmlEquivalent"
	Vector<UmlElement> additionalElements;
	UmlLispVariable ownerLisp;
	
	/**
	 * Only the "UmlEquivalent" type sets an owner and members. Without a childLisp the group
	 * starts empty.
	 */
	public UmlMultiElement(UmlNode parent, UmlNode child, UmlLispVariable parentLisp, UmlLispVariable childLisp, String type){
		super(parent);
		this.additionalElements = new Vector<UmlElement>();
		this.objectType = type;
		
		if(objectType.equalsIgnoreCase("UmlEquivalent")){
			this.ownerLisp = parentLisp;
			if(childLisp != null){
				additionalElements.add(new UmlEquivalent(parent,child,ownerLisp,childLisp,false));
				// The first equivalence is drawn as soon as it is created.
				additionalElements.get(0).addElement();
			}
		}
	}

	public void makeElement(){
		//do nothing
	}
	
	public void updateOwnerLisp(UmlLispVariable newLisp){
		this.ownerLisp = newLisp;
	}
	
	/**
	 * The group has no shape of its own, so position setters are ignored. isVisible is always
	 * true, which leaves visibility to each member.
	 */
	public void setX(int x){ }
	public void setY(int y){ }
	public boolean isVisible(){return true;}
	
	public void setActivated(boolean activated){
		for(UmlElement e: additionalElements){
			e.setActivated(activated);
		}
	}
	/**
	 * Only members that are both visible and activated are drawn.
	 */
	public void addElement(){
		for(UmlElement e: this.additionalElements){
			if(e.isVisible() && e.isActivated()) e.addElement();
		}
	}
	public void removeElement(){
		for(UmlElement e: additionalElements){
			// Only members that are hidden or deactivated are removed, so shown members stay on
			// screen.
			if((!e.isVisible()) || (!e.isActivated())) e.removeElement();
		}
	}
	/**
	 * this function is used during renaming the variable of one of the Equivalence children
	 * lispVar holds the new Var for the child 
	 * 
	 * 1. remove all equivs with this Child (both ways)
	 * 2. keep the old additionalElements remaining
	 * 3. reattach the previous children to the new variable
	 * 4. reattach the parent to the new Variable 
	 * 
	 * */
	public void bindToVar(UmlLispVariable lispVar){
		// Only equivalence groups are rebound. Every member is cast to UmlEquivalent below.
		if(! this.objectType.equalsIgnoreCase("UmlEquivalent")) return;
		
		Vector<UmlEquivalent> removeElements = new Vector<UmlEquivalent>();
		for(UmlElement e: additionalElements){
			// Names are matched ignoring case against the renamed owner, at either end of the
			// equivalence.
			if(((UmlEquivalent)e).getMyChild().getName().equalsIgnoreCase(lispVar.getOwner().getName()) || e.getParent().getName().equalsIgnoreCase(lispVar.getOwner().getName())){
				removeElements.add((UmlEquivalent)e);
				e.removeElement();
			}
		}
		// Matches are removed after the loop, because removing from the Vector while iterating it
		// would throw ConcurrentModificationException.
		additionalElements.removeAll(removeElements);
		
		Vector<UmlEquivalent> newElements = new Vector<UmlEquivalent>();
		for(UmlElement e: additionalElements){
			// Each surviving member also gets a copy linked to the new variable. The copies are
			// collected and appended after the loop for the same reason as above.
			newElements.add(new UmlEquivalent(((UmlEquivalent)e).getMyChild(),lispVar.getOwner(),((UmlEquivalent)e).getChildLispVar(),lispVar,true));
			if(newElements.lastElement().isVisible()) newElements.lastElement().addElement();
		}
		//attach the Parent to the value
		additionalElements.add(new UmlEquivalent(this.myParent, lispVar.getOwner(), this.ownerLisp, lispVar, false));
		// The parent link is drawn only when both of its ends are visible.
		if(myParent.isVisible() && lispVar.getOwner().isVisible()) additionalElements.lastElement().addElement();
		additionalElements.addAll(newElements);
		
	}
	//updates only the relations that are of UmlRelation type
	public void updateElements(){
		for(UmlElement e: additionalElements){
			if(e instanceof UmlRelation){
				((UmlRelation)e).updateRelation();
			}
		}
	}
	
	public Vector<UmlElement> getAdditionalElements(){
		return this.additionalElements;
	}
}
