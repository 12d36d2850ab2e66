package velvaNo.umlTree;

import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.AbstractLispFile;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

/**
 * The root of the action-level diagram: the agent, its init files and the conversation calls.
 * Nodes below it get the action-level popups (UmlNode.makeListeners).
 */
public class UmlBlankNodeAction extends UmlBlankNode {

	public UmlBlankNodeAction(DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation, VisMenu menu, PopupMaker popupMaker, AbstractLispFile lispFile, boolean isTestSuite) {
		super(dh, custom, regularClass, relation, menu, popupMaker, lispFile, isTestSuite);
	}
}
