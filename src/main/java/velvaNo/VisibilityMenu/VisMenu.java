/*
 * Keeps an ordered list of labeled visibility items and answers lookups by label or by class type,
 * matching case-insensitively and returning the first match.
 */
package velvaNo.VisibilityMenu;

import java.util.Vector;

/*
 * A menu class to help keep track of which visibility boxes have been clicked.
 */
public class VisMenu{
	
	Vector<VisibilityItem> items = new Vector<VisibilityItem>();
	
	public VisMenu(){
	}
	
	public void addItem(String label, String classType){
		// The index given is the current size, so each item's stored index equals its position in
		// the list as long as items are only appended.
		items.add(new VisibilityItem(label, classType, items.size()));
	}
	
	public VisibilityItem getItemByLabel(String label){
		for(VisibilityItem v: items){
			if(v.getLabel().equalsIgnoreCase(label)){
				return v;
			}
		}
		return null;
	}
	
	
	public VisibilityItem getItemByClassName(String className){
		for(VisibilityItem v: items){
			if(v.getClassType().equalsIgnoreCase(className)){
				return v;
			}
		}
		return null;
	}
	
	public int getIndex(String label){
		for(VisibilityItem v: items){
			if(v.getLabel().equalsIgnoreCase(label)){
				return items.indexOf(v);
			}
		}
		return -1;
	}
	
	/**
	 * An unknown label reads as false, so a missing item behaves as if switched off.
	 */
	public boolean getValue(String label){
		for(VisibilityItem v: items){
			if(v.getLabel().equalsIgnoreCase(label)){
				return v.getVisibility();
			}
		}
		return false;
	}
	
	/**
	 * Toggles the item rather than setting it, so two calls restore the old value; an unknown
	 * label changes nothing.
	 */
	public void setValue(String label){
		for(VisibilityItem v: items){
			if(v.getLabel().equalsIgnoreCase(label)){
				System.out.println("foudn to flip!");
				v.flipVisibility();
				return;
			}
		}
	}
	
	public boolean[] getVisiblities(){
		boolean[] vis = new boolean[items.size()];
		for(int i = 0; i < items.size(); i++){
			vis[i] = items.get(i).getVisibility(); 
		}
		return vis;
	}

	public Vector<VisibilityItem> getItems() {
		return items;
	}
}
