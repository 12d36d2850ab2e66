package velvaNo;

import casa.util.Pair;

import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlNode;

import java.util.Vector;

/**
 * Computes the xPos, yPos, width, and height for all components on the
 * canvas.
 */
public interface LayoutManager {

	/* Important data structure for storing and access node coords */
	public Vector<Pair<Integer, Vector<Pair<Integer, UmlNode>>>> coordinateData = new Vector<Pair<Integer, Vector<Pair<Integer, UmlNode>>>>();

	/**
	 * Recomputes the xPos, yPos, width, and height for all components on the
	 * canvas
	 * 
	 * @param root
	 *            The root component node in the statement's subtree
	 * @param depth
	 *            The depth of this node in the tree
	 * @param x
	 *            The x position at which this subtree starts
	 * @return The max width of this sub-tree
	 */
	public int buildLayout(UmlNode root, int depth, int x, float zoomLevel);

	/**
	 * Clears then inserts components
	 */
	public void reset(UmlNode componentUMLRoot, UmlNode oldestComponent);

	/**
	 * Place Lisp definitions in grid-placement defined in coordinateData
	 * variable
	 *
	 * @param paletteDefuns:
	 *            list of Lisp definitions to be placed
	 *
	 */
	public void doPaletteLayout(Vector<Pair<String, LispCommandNode>> paletteDefuns, GraphicalInterface gi, boolean showComments);

}
