package velvaNo.umlTree;

/**
 * A state transition between two policies of a conversation: the arrow goes from the policy
 * that sets a state in its consequent (the parent of the relation) to the policy that requires
 * that state in its precondition (the child).
 * @see UmlConversation#makeTransRelations()
 */
public class UmlTransTo extends UmlRelation{

	/**
	 * @param color the line color, e.g. "blue"
	 * @param from the policy setting the state
	 * @param to the policy requiring the state
	 */
	public UmlTransTo(String color, UmlNode from, UmlNode to){
		super(color, from, to);
		// Endpoints must exist before makeElement reads them. Without a handler, neither is built.
		if(handler != null){
			makeEndPoints();
			makeElement();
		}
	}
	
	/**
	 * The element is placed at the top-left corner of the endpoints' bounding box.
	 */
	@Override
	public void makeElement(){
		int minX = endpoints[0], minY = endpoints[1];
		for(int i = 0; i < endpoints.length; i+=2){
			if(endpoints[i] < minX)
				minX = endpoints[i];
			if(endpoints[i+1] < minY)
				minY = endpoints[i+1];
		}
		String panel = "lt=->" + (color != null ? "\nfg=" + color : "") + (message.length() > 0 ? "\nm1=" + message : "");
		// The element is cloned and given listeners only once; later calls only reset its
		// attributes.
		if(element == null){
			element = relation.CloneFromMe();
			element.setPanelAttributes(panel);
			element.setHandlerAndInitListeners(handler);
		}
		else{
			element.setPanelAttributes(panel);
		}
		element.getComponent().setVisible(isVisible());
		element.setLocation(minX, minY);
		element.setAdditionalAttributes(makeAttributes(minX, minY));
	}
	
	/**
	 * The arrow joins the facing sides of the two policies, halfway down each of them.
	 */
	@Override
	public void makeEndPoints(){
		float zoom = handler.getZoomFactor();
		int fromX = correctForZoom(connections.get(0).getElement().getLocation().x, zoom);
		int fromY = correctForZoom(connections.get(0).getElement().getLocation().y + connections.get(0).getElement().getSize().height / 2, zoom);
		int fromW = correctForZoom(connections.get(0).getElement().getSize().width, zoom);
		int toX = correctForZoom(connections.get(1).getElement().getLocation().x, zoom);
		int toY = correctForZoom(connections.get(1).getElement().getLocation().y + connections.get(1).getElement().getSize().height / 2, zoom);
		int toW = correctForZoom(connections.get(1).getElement().getSize().width, zoom);
		// Attach the endpoints to the facing sides of the two elements
		if(fromX < toX){
			fromX += fromW;
		}
		else{
			toX += toW;
		}
		endpoints = new int[]{ fromX, fromY, toX, toY };
	}
}
