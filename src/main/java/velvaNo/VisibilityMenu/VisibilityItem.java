package velvaNo.VisibilityMenu;

import java.awt.EventQueue;
import java.util.Observable;

/*
 * a menu item. The PropertiesPanel class has one of these for every checkbox in its visisbility menu
 */
public class VisibilityItem extends Observable{
	private final String label;
	/**
	 * Every item starts visible.
	 */
	private boolean visibility = true;
	private final int index;
	private final String className;
	
	public VisibilityItem(String label, String className, int index){
		this.label = label;
		this.className = className;
		this.index = index;
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getClassType(){
		return className;
	}
	
	public int getIndexOfItem(){
		return index;
	}
	
	public boolean getVisibility(){
		return visibility;
	}
	
	public void flipVisibility(){
		visibility = !visibility;
		setChanged();
				// The flag and changed mark are set at once on the caller's thread. Observers are
				// told later on the AWT event thread.
				EventQueue.invokeLater(new Runnable(){
					@Override
					public void run() {
						notifyObservers();
					}
				});
	}
}
