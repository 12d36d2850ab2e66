package velvaNo.umlTree;

/**
* This class is a containment relation connecting a source node to a
* child (synchronized) node.  It is drawn as an arrow, dotted when the
* child is or contains a global policy, and optionally labelled with
* "True" or "NIL (False)" depending on its background color.
* @see UmlRelation
* @see UmlNode
*
*/
public class UmlContains extends UmlRelation{

	/**
	 * A null color gives no label, as for comments. "red" shows "NIL (False)", and any other color
	 * shows "True".
	 */
	String backgroundColor=null;
	
	public UmlContains(UmlNode src, UmlNode sync, String bgColor){
		super(src,sync);
		backgroundColor=bgColor;
		if ( handler != null){
			// Endpoints must exist before makeElement reads them. Without a handler, neither is
			// built.
			makeEndPoints();
			makeElement();
		}
	}
	
	public String getBackGroundColor(){
		return backgroundColor;
	}
	
	public void setBackGroundColor(String bgc){
		backgroundColor=bgc;
		// The element is rebuilt at once so that label and color follow the new value.
		makeElement();
	}
	
	/**
	 * This will take the "connections" and "endpoints" data
	 * and build the visual paradigm DElement.  The left-most
	 * element locations will be added to the position,
	 * if it is possible to add the value to position.
	 */
	@Override
	public void makeElement(){
		// Position is determined by finding the left and up
		// most points.  Setting it based on such a pair
		//  of points, it will be the most offset in the top
		// left hand corner.
		int minX=endpoints[0], minY=endpoints[1], maxX = endpoints[0], maxY = endpoints[1];
		// Endpoints hold x,y pairs. For example, {100,200,150,80} gives a top-left of (100,80) and
		// a bottom-right of (150,200).
		for(int i=0; i<endpoints.length;i+=2){
			if( endpoints[i] < minX ){
				minX = endpoints[i];
			}
			if( endpoints[i] > maxX ){
				maxX = endpoints[i];
			}	
			if( endpoints[i+1] < minY ){
				minY = endpoints[i+1];
			}
			if( endpoints[i+1] > maxY ){
				maxY = endpoints[i+1];
			}
		} 
		// If the child is associated with a global policy make dotted line
		boolean dotted = false;
		// Connection 1 is the child. A global policy there, or a conditional holding one, makes
		// the line dotted.
		if ( (connections.get(1) instanceof UmlPolicy && ((UmlPolicy)connections.get(1)).isGlobal()) ||
			 (connections.get(1) instanceof UmlConditional && ((UmlConditional)connections.get(1)).globalPolicies()) ){
			dotted = true; 
		}
		if ( element == null ){	
			// The element is cloned and given listeners only once; later calls only reset its
			// attributes.
			element = relation.CloneFromMe();
			element.setPanelAttributes("lt=<<"+(dotted? ".":"-")+
					(backgroundColor !=null? "\n"+(backgroundColor.equalsIgnoreCase("red")? "NIL (False)":"True")+"\nbg="+backgroundColor:"")+
					(message.length() >0? "\nm1="+message: ""));
			element.setHandlerAndInitListeners(handler);
		} else {
			element.setPanelAttributes("lt=<<"+(dotted? ".":"-")+
					(backgroundColor !=null? "\n"+(backgroundColor.equalsIgnoreCase("red")? "NIL (False)":"True")+"\nbg="+backgroundColor:"")+
					(message.length() >0? "\nm1="+message: ""));
		}
		element.getComponent().setVisible(isVisible());
		element.setLocation(minX,minY);
		element.setAdditionalAttributes(makeAttributes(minX,minY));	
	}
	
	/**
	 * This will calculate the end points from the 
	 * "connections" field of this instance.  This will contain
	 * the source and destination UmlNodes to which the relation links.
	 */
	@Override
	public void makeEndPoints(){
		float zoom = handler.getZoomFactor();
		// The arrow ends at the top center of the child node (connection 1).
		int toX = correctForZoom( connections.get(1).getElement().getLocation().x+(connections.get(1).getElement().getSize().width /2),zoom);
		int toY = correctForZoom( connections.get(1).getElement().getLocation().y,zoom);
		// The source node (connection 0) is the second point, at its bottom center.
		int fromX = correctForZoom( connections.get(0).getElement().getLocation().x+(connections.get(0).getElement().getSize().width /2),zoom);
		int fromY = correctForZoom( connections.get(0).getElement().getLocation().y + connections.get(0).getElement().getSize().height,zoom);
		// The child point comes first, then the source point.
		endpoints = new int[]{ toX, toY, fromX, fromY };
	}
}
