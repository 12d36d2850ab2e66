package velvaNo.umlTree;

import java.util.Vector;

/**
 * The top-level class of the arrows drawn between two nodes. Connection 0 is the source (the
 * parent of the relation) and connection 1 the child. Subclasses compute the endpoints and build
 * the UMLet relation element; this class keeps them up to date as the nodes move.
 * @see UmlContains
 * @see UmlEquivalent
 * @see UmlTransTo
 */
public abstract class UmlRelation extends UmlElement{

	/**
	 * x,y pairs of the points of the arrow in diagram coordinates, set by makeEndPoints.
	 */
	protected int[] endpoints = null;
	protected Vector<UmlNode> connections = new Vector<UmlNode>();
	/**
	 * Label shown on the arrow; never null.
	 */
	protected String message = "";
	/**
	 * Line color given by the subclass, or null for the subclass default.
	 */
	protected String color = null;
	/**
	 * Set while the relation is shown as fired during an animation.
	 */
	protected boolean fired = false;
	protected String firedColor = "red";
	
	public UmlRelation(UmlNode source, UmlNode child){
		super(source);
		// Only existing nodes are kept, so a relation missing an end has fewer than 2 connections.
		if(source != null)
			connections.add(source);
		if(child != null)
			connections.add(child);
	}
	
	public UmlRelation(String color, UmlNode source, UmlNode child){
		this(source, child);
		this.color = color;
	}
	
	/**
	 * Calculates the endpoints from the elements of the connected nodes.
	 */
	public abstract void makeEndPoints();
	
	/**
	 * Gives the points of the arrow relative to the element location, in the form UMLet keeps
	 * for a relation, e.g. endpoints {110,220,150,80} at (110,80) give "0;140;40;0".
	 * 
	 * @param minX x of the element location
	 * @param minY y of the element location
	 * @return the point list
	 */
	public String makeAttributes(int minX, int minY){
		StringBuilder points = new StringBuilder();
		for(int i = 0; i < endpoints.length; i+=2){
			if(i > 0)
				points.append(";");
			points.append(endpoints[i] - minX).append(";").append(endpoints[i+1] - minY);
		}
		return points.toString();
	}
	
	public UmlNode getMyChild(){
		return connections.get(1);
	}
	
	/**
	 * Points the relation at a new child and redraws it.
	 * 
	 * @param newChild the node replacing connection 1
	 */
	public void setSync(UmlNode newChild){
		if(connections.size() > 1)
			connections.set(1, newChild);
		else
			connections.add(newChild);
		updateRelation();
	}
	
	/**
	 * Recomputes the arrow after either end moved. Nothing is drawn without a handler or before
	 * both ends have an element.
	 */
	public void updateRelation(){
		if(!endsDrawn())
			return;
		makeEndPoints();
		makeElement();
		markFired();
		repaintElement();
	}
	
	/**
	 * Sets the label of the arrow; null clears it.
	 */
	public void setMessage(String message){
		this.message = (message == null) ? "" : message;
		if(endsDrawn() && endpoints != null){
			makeElement();
			markFired();
			repaintElement();
		}
	}
	
	/**
	 * Shows the relation as fired, in firedColor with its message, until resetForAnimation.
	 */
	@Override
	public void animate(long startTime){
		fired = true;
		updateRelation();
	}
	
	/**
	 * Clears the message and the fired look.
	 */
	@Override
	public void resetForAnimation(){
		fired = false;
		setMessage("");
	}
	
	private boolean endsDrawn(){
		return handler != null && connections.size() > 1 
				&& connections.get(0).getElement() != null && connections.get(1).getElement() != null;
	}
	
	/**
	 * The fired color is added after the subclass has written its panel attributes.
	 */
	private void markFired(){
		if(fired && element != null)
			element.setPanelAttributes(element.getPanelAttributes() + "\nfg=" + firedColor);
	}
	
	/**
	 * Relations are placed from their endpoints, so the position setters do nothing.
	 */
	@Override
	public void setX(int newXCoord){ }
	
	@Override
	public void setY(int newYCoord){ }
	
	/**
	 * A relation is visible only when both of its ends are.
	 */
	@Override
	public boolean isVisible(){
		return connections.size() > 1 && connections.get(0).isVisible() && connections.get(1).isVisible();
	}
}
