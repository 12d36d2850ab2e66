package velvaNo.umlTree;

import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.AbstractLispFile;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

/**
 * The root of the speech-act diagram: the conversation, code and comment templates. Nodes below
 * it get the speech-act popups (UmlNode.makeListeners).
 */
public class UmlBlankNodeSpeechAct extends UmlBlankNode {

	public UmlBlankNodeSpeechAct(DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation, VisMenu menu, PopupMaker popupMaker, AbstractLispFile lispFile, boolean isTestSuite) {
		super(dh, custom, regularClass, relation, menu, popupMaker, lispFile, isTestSuite);
	}
}
