package velvaNo.umlTree;

import velvaNo.GraphicalInterface;
import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.AbstractLispFile;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

import java.util.Vector;

/**
 * The invisible root of a diagram. It holds the diagram's handler, template elements, menu,
 * popup maker and lisp templates, which every node below it takes from its parent. It has no
 * element of its own, and its children get no contains relations (see UmlNode.addChild), except
 * for policies and conditionals.
 * @see UmlBlankNodeSpeechAct
 * @see UmlBlankNodeAction
 */
public class UmlBlankNode extends UmlNode {

	/**
	 * @param dh the handler of the diagram this node is the root of
	 * @param custom template element for the nodes with min/max/close buttons
	 * @param regularClass template element for plain class nodes
	 * @param relation template element for the relations
	 * @param menu the visibility menu
	 * @param popupMaker the maker of the popup menus and listeners
	 * @param lispFile the lisp templates
	 * @param isTestSuite true when dialogs should be logged instead of shown
	 */
	public UmlBlankNode(DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation, VisMenu menu, PopupMaker popupMaker, AbstractLispFile lispFile, boolean isTestSuite) {
		super(null, dh, custom, regularClass, relation, menu, popupMaker, lispFile, isTestSuite);
	}

	/**
	 * The diagram is filled by GraphicalInterface, not from lisp of its own.
	 */
	@Override
	public void makeChildren() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected void makeDefaultLispRep() {
	}

	@Override
	public void updateLispRepresentation() {
	}

	/**
	 * Applies the edits of every child.
	 * 
	 * @return true when every child was updated without errors
	 */
	@Override
	public boolean updateDiagramChanges(GraphicalInterface gI) {
		boolean success = true;
		// A copy, since updating a child may change the children of this node.
		for (UmlNode n : (Vector<UmlNode>) myUmlChildren.clone()) {
			success = n.compareAndUpdate(gI) && success;
		}
		return success;
	}

	@Override
	public void runErrorMessages() {
	}

	@Override
	public void makeHighlight(String stateName) {
	}

	@Override
	public void undoHighlight(long time) {
	}

	/**
	 * A blank node is never drawn.
	 */
	@Override
	public void makeElement() {
	}
}
