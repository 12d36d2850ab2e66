package velvaNo.MenuListeners;

import casa.util.Pair;

import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlAgentBox;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlConversationInstance;
import velvaNo.umlTree.UmlElement;
import velvaNo.umlTree.UmlLispVariable;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlPolicy;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/*
 * Handles finding the mouse's position and determining what part of a UML representation
 * it is hovering over to be able to display a tool tip 
 * 
 */

public class ToolTipListener implements MouseMotionListener {
	/**
	 * Must be set through setNode before the first mouse event, because mouseMoved uses it without
	 * a null check.
	 */
	UmlNode node = null;
	private final String diagramType;
	private final VisMenu menu;

	public ToolTipListener(VisMenu menu, String diagramType) {
		this.menu = menu;
		this.diagramType = diagramType;
	}
	
	public void setNode(UmlNode n) {
		node = n;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// A missing "Mouse Over Text" item also reads as false, which clears the tooltip.
		if (!menu.getValue("Mouse Over Text")) {
			node.getElement().getComponent().setToolTipText(null);
			return;
		}
		
		// for conversation instances on the instance canvas, make tooltip be the 
		// documentation for that agent
		if(node instanceof UmlConversationInstance && node.getParent() instanceof UmlAgentBox){
			// The width cap applies only above 500 characters, so short text keeps its natural
			// width. This documentation is not bracket-escaped, unlike the class-name tooltip below.
			node.getElement().getComponent().setToolTipText("<HTML><P " + (node.getDocumentation().length() > 500 ? "width=500" : "") + ">"
					+ node.getDocumentation().replaceAll("\n","<br>") + "</P></HTML>");
			return;
		}		
		
		// no other tool tips are shown on the instance diagram
		if(diagramType.equalsIgnoreCase("instance")) {
			node.getElement().getComponent().setToolTipText(null);
			return;
		}
		
		// get the current zoom level and y component of the mouse
		float zoomLevel = node.getHandler().getZoomFactor();
		// Only y is read because the parts of an element are stacked vertically.
		int y = e.getY();

		// determine which part of the element the mouse is above
		Pair<String,LispCommandNode> focus = getFocusObject(node, y, zoomLevel);	
		// Heading built first; the error branch below replaces it instead of appending.
		String tooltipText = "<b><u>" + focus.getFirst() + ":</u></b><br>";

		
		// if the focus is not searchable/a Lisp Representation, display its comments
		if(focus.getSecond() == null){  // this is the Class Name above the line
			// getFocusObject returns the class simple name with no node for the header, for gaps
			// and for lines past the last entry.
			if(focus.getFirst().equalsIgnoreCase(node.getClass().getSimpleName())){
				// add the comments onto the tooltip
				LispCommandNode rep = node.getLispRepresentation();
				
				// Angle brackets become square brackets so the documentation is not read as HTML
				// markup by the tooltip.
				String text = node.getDocumentation().replaceAll("<","[").replaceAll(">","]").replaceAll("\n","<br>");
				
				// For a comment node the whole representation is printed in place of its comment
				// list.
				if(rep.getComments().size() > 0 || node instanceof UmlCommentNode){
					text = text+ "\n<b><u>Comments:</u></b>\n";
					if(!(node instanceof UmlCommentNode)){
						for(CommentNode c: rep.getComments()){
							text = text + c.toString() + "\n";
						}
					}
					else{
						text = text + rep.toString();
					}
				}
				tooltipText = tooltipText+text;
			}
			else if(focus.getFirst().startsWith("ERROR")){
				String ErrMessage = focus.getFirst();
				// Strips the "ERROR" prefix added by getFocusObject, e.g. "ERRORbad type" becomes
				// "bad type".
				ErrMessage = ErrMessage.substring(ErrMessage.indexOf("ERROR")+"ERROR".length());
				tooltipText = "<b><u>ErrorMessage:</u></b><br>" + ErrMessage;
			}
		}
		else{
			// if the focus has comments, display them
			if(focus.getSecond().getComments().size() > 0){
				for(CommentNode c: focus.getSecond().getComments()){
					tooltipText = tooltipText + c.toString() + "\n";
				}
				// Drops the "\n" appended after the last comment.
				tooltipText = tooltipText.substring(0, tooltipText.length()-1);
			}
			else{
				// if they do not exist, make something up: explain it
				if(focus.getFirst().equalsIgnoreCase("antecedent")){
					tooltipText = tooltipText + "the initiating action";
				}
				else if(focus.getFirst().equalsIgnoreCase("precondition")){
					tooltipText = tooltipText + "what must hold before\nconsequents can be executed";
				}
				else if(focus.getFirst().equalsIgnoreCase("postcondition")){
					tooltipText = tooltipText + "what should hold after\nconsequents have been executed";
				}
				else if(focus.getFirst().equalsIgnoreCase("consequent")){
					tooltipText = tooltipText + "the command(s) to execute";
				}
				else{
					tooltipText = tooltipText + "No comments";
				}
			}
		}
		// print something as a tool tip
		if(tooltipText.length() == 0){
			try {
				throw new Exception("internal error, no text was provided for default");
			} catch (Exception e1) {
				e1.printStackTrace();
				node.getElement().getComponent().setToolTipText(null);
				return;
			}
		}
		// The 500 limit counts the markup in the heading as well as the text.
		node.getElement().getComponent().setToolTipText("<HTML><P " + (tooltipText.length() > 500 ? "width=500" : "") + ">"
			+ tooltipText.replaceAll("\n","<br>") + "</p></HTML>");
	}
	/*
	 * findes the focus object that the mouse is hovering over. It is either a Lisp command or a string so in either case the
	 * lisp command node that is possibly associated will be returned as well.
	 */
	public Pair<String,LispCommandNode> getFocusObject(UmlNode node, int y, float zoomLevel){
		LispCommandNode rep = node.getLispRepresentation();
		
		// Anything above 26 units (scaled) is the header and falls through to the class name.
		if(y >= UmlElement.convertForZoom(26, zoomLevel)){
			int spacing = (int) (20 * zoomLevel);
			// Rows are 20 units high and the first two rows are header. At zoom 1.0, y=45 gives
			// 45/20-2 = 0 and y=60 gives row 1.
			int lineNumber = y/spacing - 2;
			// Rows are counted depth first: each attribute, then each of its variables, then each
			// value under that variable. Every row passed decrements lineNumber.
			if(node instanceof UmlConversation && (lineNumber >= 0)){ 
				// for conversations, walk the attribute tree line by line to find the hovered entry
				// once found the position clicked, determines if specific object was clicked, or just section marker
				for(UmlLispVariable attr: node.getMyUmlAttributes()){
					if(lineNumber == 0){
						return new Pair<String,LispCommandNode>(attr.getUmlString(), null);
					}
					lineNumber--;
					for(UmlLispVariable var: attr.getChildren()){
						if(lineNumber == 0){
							// append associated error codes
							if(var.hasErrors()){return new Pair<String,LispCommandNode>("ERROR" + var.getErrReasons(), null);}
							// Variables are matched as identifiers named "&" plus the trimmed
							// variable string, under non-comment child number 2.
							LispCommandNode id = rep.getNonCommentChildNumber(2).getChildByCommandAndType("identifier", "&"+var.getUmlString().trim());
							if(id != null){
								return new Pair<String,LispCommandNode>(var.getUmlString(), id);
							}
							return new Pair<String,LispCommandNode>(var.getUmlString(), null);
						}
						lineNumber--;
						for(UmlLispVariable val: var.getChildren()){
							if(lineNumber == 0){
								// append associated error codes
								if(val.hasErrors()){return new Pair<String,LispCommandNode>("ERROR" + val.getErrReasons(), null);}
								String expression = val.getStringParse().getParam1();
								// Values use the first parsed parameter and are tried as an
								// identifier first, then as a general list.
								LispCommandNode id = rep.getNonCommentChildNumber(2).getChildByCommandAndType("identifier", expression);
								if(id == null){
									id = rep.getNonCommentChildNumber(2).getChildByCommandAndType("generallist", expression);
								}
								if(id != null){
									return new Pair<String,LispCommandNode>(expression, id);
								}
								return new Pair<String,LispCommandNode>(expression, null);
							}
							lineNumber--;
						}
					}
				}
			} else if(node instanceof UmlPolicy){
				// the mouse is over the header area of the policy
				if( (((UmlPolicy) node).isGlobal() && ((UmlPolicy) node).isGhost() && y < 64*zoomLevel) || 
						((((UmlPolicy) node).isGlobal()^((UmlPolicy) node).isGhost()) && y < 45*zoomLevel) ){
					return new Pair<String, LispCommandNode>(node.getClass().getSimpleName(), null);
				}
				// get true rep if it was verbose (used full put-policy command)
				if(rep.getCommand().equalsIgnoreCase("agent.put-policy")){
					// A full agent.put-policy form wraps the policy, so its first child holds the
					// sections.
					rep = rep.getChildNodes().get(0);
				}
				
				// for policies, it is either an event, condition, or action
				// Section tops are unscaled y values. The ranges are half-open and tested in order
				// ante, pre, post, cons; y above the antecedent falls through to the class name.
				int ant = (int) (((UmlPolicy) node).getCoords("ante")[1]*zoomLevel);
				int pre = (int) (((UmlPolicy) node).getCoords("pre")[1]*zoomLevel);
				int post = (int) (((UmlPolicy) node).getCoords("post")[1]*zoomLevel);
				int cons = (int) (((UmlPolicy) node).getCoords("cons")[1]*zoomLevel);

				if(y >= ant && y < pre){
					return new Pair<String,LispCommandNode>("antecedent", rep.getNonCommentChildNumber(1));
				}
				else if(y >= pre && y < post){
					// Null when the policy has no such colon child.
					return new Pair<String,LispCommandNode>("precondition", rep.getChildByCommandAndType("colon", "precondition"));
				}
				else if(y >= post && y < cons){
					return new Pair<String,LispCommandNode>("postcondition", rep.getChildByCommandAndType("colon", "postcondition"));
				}
				else if(y >= cons){
					return new Pair<String,LispCommandNode>("consequent", rep.getNonCommentChildNumber(2));
				}
			}
		}
		return new Pair<String,LispCommandNode>(node.getClass().getSimpleName(), null);
	}
}
