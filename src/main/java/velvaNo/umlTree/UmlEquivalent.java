/*
 * Draws a two-headed equivalence line between a row of one node and a row of a child or sibling
 * node. The colour comes from the sibling flag. Endpoints come from the two connected elements'
 * positions and each variable's row offset. The relation element is then built to span them.
 */
package velvaNo.umlTree;

public class UmlEquivalent extends UmlRelation{
	private String myColor;
	private String bgColor = "FFFF64";
	private UmlLispVariable parentLisp, childLisp;
	private String parentChildEquivColor = "34A80D";
	private String siblingEquivColor = "476B00";
	private boolean amSiblingRelation = false;
	public UmlEquivalent(UmlNode parent, UmlNode child, UmlLispVariable parentL,UmlLispVariable childL, boolean amSiblingRelation) {
		super(null, parent, child);
		parentLisp= parentL;
		childLisp = childL;
		if(amSiblingRelation) {
			this.amSiblingRelation=amSiblingRelation;
			myColor = siblingEquivColor;
		}
		else {
			myColor = parentChildEquivColor;
		}
		makeEndPoints();
		makeElement();
	}
	
	public UmlLispVariable getChildLispVar() {
		return childLisp;
	}
	
	public UmlLispVariable getParentLispVar() {
		return parentLisp;
	}
	
	public void setParentLispVar(UmlLispVariable newParent) {
		parentLisp = newParent;
	}
	
	@Override
	public void makeElement(){
		handler.getZoomFactor();
		// Finds the bounding box of the endpoints; the element sits at its top-left corner and
		// gets its attributes relative to it. Example: {200,50,80,90} gives minX 80 and minY 50.
		int minX= endpoints[0],minY=endpoints[1],maxX = endpoints[0], maxY= endpoints[1];
		for(int j = 0; j < endpoints.length; j+= 2){
			if(endpoints[j] < minX)
				minX =  endpoints[j];
			if(endpoints[j] > maxX)
				maxX =  endpoints[j];
			if(endpoints[j+1] < minY)
				minY =  endpoints[j+1];
			if(endpoints[j+1] > maxY)
				maxY =  endpoints[j+1];
		}
		// Line style and colours are set only when the element is first created; later calls only
		// move it and redraw its points.
		if(element == null){
			element = relation.CloneFromMe();
			element.setPanelAttributes("lt=<<->>" + "\n" + 
					  "bg=#" + bgColor + "\n" + 
					  "fg=#"+myColor+"\n");
		}
		element.setLocation(minX,minY);
		element.setAdditionalAttributes(makeAttributes(minX, minY));
	}
	
	/**
	 * Counts pairs among n items, n(n-1)/2; for example, n=4 gives 3+2+1=6. The recursion stops
	 * only at n=2, so n must be at least 2.
	 */
	public int numRelations(int n){
		if(n==2)
			return 1;
		else
			return n-1+ numRelations(n-1);
	}
	
	@Override
	public void makeEndPoints(){
		// Both ends are needed; with fewer than two connections the endpoints are left unchanged.
		if(connections.size() < 2){
			return;
		}
		else{
			endpoints = new int[4];
			float zoom = handler.getZoomFactor();

			int toX = correctForZoom((float)(connections.get(1).getElement().getLocation().x), zoom);
			// Add 30 beacause we don't want the arrow to be at the very top
			int toY = correctForZoom(connections.get(1).getElement().getLocation().y + 30.0f*zoom + 20.0f*zoom*childLisp.getOffset(), zoom);
			
			int toW = correctForZoom((float)(connections.get(1).getElement().getSize().width), zoom);
			int fromX = correctForZoom((float)(connections.get(0).getElement().getLocation().x), zoom);
			// Each variable's offset moves its end down 20 zoomed units per row, so the line meets
			// that variable's row.
			int fromY = correctForZoom(connections.get(0).getElement().getLocation().y + 30.0f*zoom + 20.0f*zoom*parentLisp.getOffset(), zoom);
			
			int fromW = correctForZoom((float)(connections.get(0).getElement().getSize().width), zoom);
			// Attach the endpoints to the facing sides of the two elements
			if(fromX<toX){
				// Example: from at x 100 with width 200 and to at x 400 give fromX 300, the right
				// edge of the left element.
				fromX += fromW;
			}
			else{
				toX += toW;
			}
			
			endpoints = new int[]{fromX,fromY,toX,toY};
		}
	}

	public boolean isSiblingRelation() {
		return amSiblingRelation;
	}
	
}
