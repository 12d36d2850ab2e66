package velvaNo.umlTree;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

import java.awt.Point;

/** 
 * The top-level UmlElement class for all UML elements.
 * General methods are implemented in here. 
 */
public abstract class UmlElement{
	
	/**
	 * position holds unzoomed coordinates, while the drawn element holds the zoomed, grid-snapped
	 * location.
	 */
	protected Point position = new Point(10,10); // (x,y)
	private Point destination = new Point(10,10);// (x,y)
	protected int width;
	protected int height;
	protected String contents;
	
	public StringBuilder attributes = new StringBuilder();
	protected boolean activated = true;
	protected UmlNode myParent;

	// All Elements will contain a GridElement element in some way, determining position and size.
	protected GridElement element = null;	// whichever element it is
	protected GridElement custom = null; 	// Associated Custom Element
	protected GridElement regularClass = null; // Associated Regular Element
	protected GridElement relation = null; // Associated Relation Element
	protected DiagramHandler handler;	// needed for some graphics functions
	
	// Constructor with an explicit handler and template elements
	public UmlElement(UmlNode parent, DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation) {
		this.myParent  = parent;
		this.handler = dh;
		this.custom = custom.CloneFromMe();
		this.regularClass = regularClass.CloneFromMe();
		this.relation = relation.CloneFromMe();
	}
	
	// Constructor taking the handler and template elements from the parent
	public UmlElement(UmlNode parent){
		myParent = parent;
		handler = parent.getHandler();
		this.custom = parent.getCustomElement().CloneFromMe();
		this.regularClass = parent.getRegularElement().CloneFromMe();
		this.relation = parent.getRelationElement().CloneFromMe();
	}
	
	public abstract void makeElement();
	
	/**
	 * Reads the drawn element's location when it exists; getY always reads position.
	 */
	public int getX(){
		if(element!=null){
			return element.getLocation().x;
		}
		else{
			return position.x;
		}
	}
	
	public int getY(){
		return position.y;
	}
	
	public abstract void setX(int newXCoord);
	
	public abstract void setY(int newYCoord);

	/**
	 * Snaps to a grid of (int)(10*zoom): x=37 at zoom 1.5 gives 55.5 - 55.5 % 15 = 45.
	 */
	public void setPositionAndDimensions(){
		if(handler != null && element != null){
			float zoom = handler.getZoomFactor();
			
			// Snap element to grid and record zoom factor
			element.setLocation((int)((float)(position.x)*zoom - (((float)(position.x)*zoom)%((int)(10.0f*zoom)))),
					(int)((float)(position.y)*zoom - (((float)(position.y)*zoom)%((int)(10.0f*zoom)))));
			if(this instanceof UmlNode){	
				setDimensions();
			}
		}
	}
	
	/**
	 * Only nodes are given a size.
	 */
	protected void setDimensions(){
		if(!(this instanceof UmlNode)){		// Stop if this is not a node. Lines are just lines. No need to set dimensions.
			return;
		}
		else{
			float zoom = handler.getZoomFactor();

			// Snap dimensions to grid and record zoom factor
			element.setSize((int)(((float)(width)*zoom) - (((float)(width)*zoom)%((int)(10.0f*zoom)))),
					(int)(((float)(height)*zoom) - (((float)(height)*zoom)%((int)(10.0f*zoom)))));
		}
	}
	
	public Point getDestination(){
		return destination;
	}
	
	/**
	 * The setter is synchronized but getDestination is not.
	 */
	public synchronized void setDestination(Point destination){
		this.destination = destination;
	}
	
	public int getTempX(){
		return getDestination().x;
	}
	
	public int getTempY(){
		return getDestination().y;
	}

	public void initY(int y) {
		position.y = y;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public UmlNode getParent(){
		return myParent;
	}
	
	public abstract boolean isVisible();
	
	public GridElement getElement(){
		return element;
	}
	
	public GridElement getCustomElement(){
		return custom;
	}
	
	public GridElement getRegularElement(){
		return regularClass;
	}
	
	public GridElement getRelationElement(){
		return relation;
	}
	
	public DiagramHandler getHandler(){
		return handler;
	}
	
	/**
	 * Override it for Grouping objects
	 */
	public void makeWrapper() {	
		//do nothing
	}
	
	/**
	 * Adds this UmlElement to its panel
	 */
	public void addElement(){
		// Without a handler nothing is drawn; the element is built lazily and added only once, and
		// only while activated.
		if(handler == null){
			return;
		}
		if(element == null){
			makeElement();
		}
		if(element!=null && !handler.getDrawPanel().getAllEntities().contains(element) && activated){
			handler.getDrawPanel().addElement(element);
			repaintElement();
		}
	}
	
	/**
	 * Removes this UmlElement from its panel
	 */
	public void removeElement(){
		if(handler != null && handler.getDrawPanel().getAllEntities().contains(element)){
			handler.getDrawPanel().removeElement(element);
			handler.getDrawPanel().repaint();
		}
	}
	public void repaintElement(){
		if(element != null && handler!= null && handler.getDrawPanel().getAllEntities().contains(element)){
			element.repaint();
			handler.getDrawPanel().repaint();
		}
	}
	
	//GETTERS/SETTERS
	
	public boolean isActivated(){
		return activated;
	}
	
	public void setActivated(boolean activated){
		this.activated = activated;
	}

	public boolean isMyElement(GridElement e) {
		if(element != null && element.equals(e)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static int convertForZoom(int theInteger, float zoomLevel){
		return correctForZoom(((float)(theInteger))*zoomLevel,zoomLevel);
	}
	
	/**
	 * Here the grid step is the float 10*zoom, not truncated; convertForZoom(37, 1.25) gives 46.25
	 * - 8.75 = 37.5, cast to 37.
	 */
	public static int correctForZoom(float zoomedCoord, float zoomLevel){
		return (int)(zoomedCoord - ((zoomedCoord)%(10.0f*zoomLevel)));
	}
	
	public void animate(long startTime){
		//Overridden by animated subclasses
	}
	
	public void resetForAnimation(){
		//Overridden by subclasses
	}
}
