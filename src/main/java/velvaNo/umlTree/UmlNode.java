package velvaNo.umlTree;

import casa.util.Pair;
import casa.util.Trace;

import velvaNo.GraphicalInterface;
import velvaNo.LispTokenizer;
import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.VisibilityMenu.VisibilityItem;
import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class UmlNode extends UmlElement
{
	//Gather key information
	protected final VisMenu menu;
	protected final PopupMaker popupMaker;
	protected final boolean isTestSuite;

	//information needed for animation
	private boolean isVisible = false;
	protected boolean highlighted = false;
	private boolean amAnimating = false; //are we in animation?
	protected long animationTime = 1000;

	//information about what this 'is'
	protected String name = ""; // if there is a name
	protected String fontColor = "black";
	protected String defaultColor = "white";
	protected String highlightColor = "white";
	protected Object docString = "This Node Has No Attached Documentation";
	protected Vector<CommentNode> comments = new Vector<CommentNode>();

	//information about my survival
	protected Vector<UmlNode> myUmlChildren = new Vector<UmlNode>();
	protected Vector<UmlContains> myContainsRelations = new Vector<UmlContains>();
	protected Vector<UmlTransTo> myTransRelations = new Vector<UmlTransTo>();
	protected Vector<UmlObjectAttribute> myUmlAttributes = new Vector<UmlObjectAttribute>();

	//Lisp structures
	protected LispCommandNode lispRepresentation = null;
	protected LispTokenizer tokenizer = null;
	protected AbstractLispFile templates;
	protected Vector<Pair<String, AbstractLispFile>> importFiles;

	/**
	 * This method is used as a default constructor, but should always be called by its subclasses. No UmlNode should exist
	 * without a parent except for the toplevel node
	 * 
	 * @param parent
	 */
	public UmlNode(UmlNode parent, DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation, VisMenu menu, PopupMaker popupMaker, AbstractLispFile lispFile, boolean isTestSuite)
	{
		super(parent, dh, custom, regularClass, relation);
		this.menu = menu;
		this.popupMaker = popupMaker;
		// importFiles stays null until setImportLispFiles is called.
		this.templates = lispFile;
		this.isTestSuite = isTestSuite;
		tokenizer = new LispTokenizer();
	}

	/**
	 * This method is called when you are creating children nodes for a parent. This means that the parent always exists
	 * when this is called, which means the parent has all of the structure that it needs for making the children nodes.
	 * 
	 * @param parent
	 */
	public UmlNode(UmlNode parent)
	{
		super(parent);
		// Templates and imports are shared references with the parent, so setLispFile on the
		// parent affects the same objects.
		menu = parent.getMenu(); //get the static menu from your parent
		popupMaker = parent.getPopupMaker(); //get the static listeners from your parent
		templates = parent.templates; //get the templates
		importFiles = parent.importFiles; //Get the file imports from the parent
		isTestSuite = parent.isTestSuite;
		tokenizer = new LispTokenizer();
	}

	/**
	 * This method is used to make the appropriate listeners for this
	 */
	public void makeListeners()
	{
		//Handles Popup menus and Mouse Listeners
		if(getTopmostParent() instanceof UmlBlankNodeSpeechAct) popupMaker.speechMouseListeners(this);
		else if(getTopmostParent() instanceof UmlBlankNodeAction) popupMaker.actionMouseListeners(this);
		else popupMaker.instanceMouseListeners(this);
	}

	/**
	 * This method is used for parsing the lisp code of this node and creating children nodes with relations for it
	 */
	public abstract void makeChildren();

	/**
	 * 
	 * @return The name of this UmlNode
	 */
	public abstract String getName();

	/**
	 * Updates the name of this umlnode
	 * 
	 * @param name
	 */
	public abstract void setName(String name);

	/**
	 * Gets a specific animation time for this UmlNode
	 * 
	 * @return long
	 */
	public long getAnimationTime()
	{
		return animationTime;
	}

	/**
	 * Returns a VisibilityMenu for this node
	 * 
	 * @return VisMenu
	 */
	public VisMenu getMenu()
	{
		return menu;
	}

	/**
	 * Returns a popup menu maker that makes popup menus for this Node
	 * 
	 * @return PopupMaker
	 */
	public PopupMaker getPopupMaker()
	{
		return popupMaker;
	}

	/**
	 * Returns a LispCOmmandNode representation of this instance, which represents exactly what was parsed
	 * 
	 * @return LispCommandNode
	 */
	public LispCommandNode getLispRepresentation()
	{
		updateLispRepresentation();
		if(lispRepresentation != null) return lispRepresentation;
		return null;
	}

	/**
	 * Creates a LispCommandNode representation of this instances contents.
	 */
	protected abstract void makeDefaultLispRep();

	/**
	 * This method updates the lisp representation of this node
	 */
	public abstract void updateLispRepresentation();

	/**
	 * Returns a LispTokenizer to parse code for this Node
	 * 
	 * @return LispTokenizer
	 */
	public LispTokenizer getLispTokenizer()
	{
		if(tokenizer != null) return tokenizer;
		// The tokenizer is created lazily if it was cleared.
		tokenizer = new LispTokenizer();
		return tokenizer;
	}

	/**
	 * Returns the lisp templates associated with this UmlNode (loaded from a file)
	 * 
	 * @return AbstractLispFile
	 */
	public AbstractLispFile getLispFile()
	{
		return templates;
	}
	
	/**
	 * Sets the lisp templates for this node and all of its children
	 * 
	 * @param alf
	 */
	public void setLispFile(AbstractLispFile alf)
	{
		this.templates = alf;
		for(UmlNode n : myUmlChildren)
		{
			n.setLispFile(alf);
		}
	}
	
	/**
	 * Sets the imported lisp files for this node and all of its children
	 * 
	 * @param imports
	 */
	public void setImportLispFiles(Vector<Pair<String, AbstractLispFile>> imports)
	{
		this.importFiles = imports;
		for(UmlNode n : myUmlChildren)
		{
			n.setImportLispFiles(imports);
		}
	}
	
	/**
	 * Searchs for imports 
	 * @param name
	 * @return a copy of the matching template, or null
	 */
	public LispCommandNode searchThroughImports(String name)
	{
		LispCommandNode defun = null;
		
		if(!name.contains("FromFile")) return defun;
			
		// The 8 skips the length of "FromFile". For example, "greet FromFile lib.lsp" gives file
		// "lib.lsp" and template "greet".
		String filename = name.substring(name.indexOf("FromFile")+8).trim();
		// The template name is everything before the first space. The name must contain a space,
		// or substring(0, -1) throws.
		String templateName = name.substring(0, name.indexOf(" "));
		
		for(Pair<String, AbstractLispFile> file : importFiles)
		{
			// File names match case-insensitively, and the first file that defines the template
			// wins.
			if(file.getFirst().equalsIgnoreCase(filename))
			{
				defun = file.getSecond().getCommand(templateName);
				if(defun != null)
				{
					// A clone is returned so callers can edit it without altering the imported
					// file's template.
					defun = defun.clone();
					break;
				}
			}
		}
		return defun;
	}

	/**
	 * This method will look at the changes made to the diagram and update specific nodes (just this node) accordingly
	 * 
	 * @param gI
	 *            -The graphical interface that has generated changes.
	 */
	public abstract boolean updateDiagramChanges(GraphicalInterface gI);

	/**
	 * This method loads new template files for FileNodes that live inside of lower level nodes (like agent nodes)
	 * 
	 * @param templates
	 */
	public void updateFileNodesForTemplateChanges(AbstractLispFile templates)
	{
		if(this instanceof UmlBlankNode)
		{
			// Only a blank node's direct file-node children are updated.
			for(UmlNode f : myUmlChildren) if(f instanceof UmlFileNode) ((UmlFileNode) f).updateTemplates(templates);
		}

	}

	/**
	 * Children Classes must implement this even for non red typing such that existing red typing features will be cleared from old
	 * diagrams
	 */
	public abstract void runErrorMessages();

	/**
	 * 
	 * @param stateName
	 */
	public abstract void makeHighlight(String stateName);

	/**
	 * 
	 * @param time
	 */
	public abstract void undoHighlight(long time);

	/**
	 * Call this method to update my x position. This method will actually update the GridElement's location instead of just a
	 * position member which it has as a parent.
	 * 
	 * @param newX
	 */
	@Override
	public void setX(int newX)
	{
		float zoom = handler.getZoomFactor();
		// Snaps down to the 10*zoom grid. At zoom 1, 37 becomes 30; at zoom 1.5 the grid is 15, so
		// 37 becomes 30. Negative values round toward zero.
		position.x = newX - newX % (int) (10 * handler.getZoomFactor());
		if(element != null) element.setLocation(position.x, (int) (position.y * zoom - position.y * zoom % (int) (10 * zoom)));
	}

	/**
	 * Call this method to update my y position. This method will actually update the GridElement's location instead of just a
	 * position member which it has as a parent.
	 * 
	 * @param newY
	 */
	@Override
	public void setY(int newY)
	{
		// Only the element moves, and only when the snapped y differs. position.y keeps its value.
		if(element != null && newY - newY % (int) (10 * handler.getZoomFactor()) != element.getLocation().y)
		{
			element.setLocation(position.x, newY - newY % (int) (10 * handler.getZoomFactor()));
		}
	}

	public void setLocation(Point newP, float zoom)
	{
		// Nothing happens when the point already equals the element's location. Otherwise both
		// coordinates are snapped.
		if(element != null && (newP.x != element.getLocation().x || newP.y != element.getLocation().y))
		{
			position.x = newP.x - newP.x % (int) (10 * zoom);
			position.y = newP.y - newP.y % (int) (10 * zoom);
			element.setLocation(position.x, position.y);
		}
	}
	
	/**
	 * This method is used for a true animation
	 * 
	 * @param x
	 * @param zoom
	 */
	public void setTempX(final int x, final float zoom)
	{
		// A newer animation changes the destination, and any pending callback for an older target
		// returns here. That keeps two animations from driving one node.
		if(getDestination().x != x) return; //Don't want two animations at same time
		amAnimating = true;
		int delta = 0;
		double mult = 0.1;

		if(Math.abs(x - getX()) > 100 * zoom) delta = (int) ((x - getX()) * .1); //larger delta for first 100. makes faster for large leaps
		else for(delta = (int) ((x - getX()) * .01); Math.abs(delta) <= 10 * zoom && mult < 1; delta = (int) ((x - getX()) * mult), mult *= 2); //larger initial multiplier for bigger steps
		// mult above 1 means the remaining distance is at most about 25*zoom, so the node jumps
		// straight to the target and stops animating. A zero distance also ends here on the first
		// call.
		if(mult > 1)
		{
			amAnimating = false;
			setX(x);
			getDestination().setLocation(getX(), getY());
			repaintElement();
			updateRelations();
			if(myParent != null) myParent.updateRelations();
		}
		else
		{
			setX(getX() + delta); //Set the X of this node
			repaintElement();
			updateRelations();
			if(myParent != null)
			{
				UmlNode parent;
				// Walk up through nested conditionals, updating each. Then update the first
				// ancestor that is not a conditional.
				for(parent = myParent; parent instanceof UmlConditional; parent = parent.getParent()) parent.updateRelations();
				parent.updateRelations();
			}
			// Each step is queued on the event thread rather than looped, so a repaint can happen
			// between steps. Steps shrink as the remaining distance shrinks.
			EventQueue.invokeLater(new Runnable() // Wait a bit and call again
					{
						@Override
						public void run()
						{
							setTempX(x, zoom); //Recall yourself to continue to get slower
						}
					});
		}
	}

	/**
	 * This is our new move while waiting animation method
	 * 
	 * @param target
	 * @param zoom
	 */
	public void animate(final Point target, final float zoom)
	{
		// The destination is set first so that setTempX callbacks aimed at a different x stop on
		// their next run.
		setDestination(target);
		int deltaX = (int) ((target.x - position.x) * .1);
		// The y distance is measured against position.y scaled by zoom, while x uses the unscaled
		// position.
		int deltaY = (int) ((target.y - position.y * zoom) * .1);
		double multX = 0.1;
		double multY = 0.1;
		
		// Within 100*zoom the horizontal step is found by doubling from 1% until it passes
		// 10*zoom, and a node that near jumps to the target. Farther than that, the 10% step from
		// above is kept. An axis counts as done within one grid step, 10*zoom, of the target.
		if(Math.abs(target.x - position.x) <= 100 * zoom)
		{
			deltaX = (int) ((target.x - position.x)*.01);
			for(;Math.abs(deltaX) <= 10*zoom && multX < 1; deltaX = (int) ((target.x - position.x)*multX), multX *= 2);
			if(multX > 1) 
			{
				setX(target.x);
				if(Math.abs(target.y - position.y) < 10 * zoom)
				{
					repaintElement();
					updateRelations();
					if(myParent != null) myParent.updateRelations();
					return;
				}
			}
		}

		if(Math.abs(target.y - position.y) <= 100 * zoom)
		{
			deltaY = (int) ((target.y - position.y *zoom)*.01);
			for(;Math.abs(deltaY) <= 10*zoom && multY < 1; deltaY = (int) ((target.y - position.y*zoom)*multY), multY *= 2);
			if(multY > 1) 
			{
				setY(target.y);
				if(Math.abs(target.x - position.x) < 10 * zoom)
				{
					repaintElement();
					updateRelations();
					if(myParent != null) myParent.updateRelations();
					return;
				}
			}
		}

		setLocation(new Point(position.x + deltaX, position.y + deltaY), zoom);
		repaintElement();

		EventQueue.invokeLater(new Runnable() // Wait a bit and call again
		{
			@Override
			public void run()
			{
				animate(target, zoom); //Recall yourself to continue to get slower
				updateRelations();
				if(myParent != null) myParent.updateRelations();
			}
		});

	}

	/**
	 * This method is used for a true animation
	 * 
	 * @param y
	 * @param zoom
	 */
	public void setTempY(final int y, final float zoom)
	{
		// Unlike setTempX, the destination y is overwritten unconditionally, so a newer call
		// simply retargets.
		getDestination().y = y;
		int delta = 0;
		double mult = 0.1;

		if(Math.abs(y - getY()) > 100 * zoom) delta = (int) ((y - getY()) * .1); //larger delta for first 100. makes faster for large leaps
		else for(delta = (int) ((y - getY()) * .01); Math.abs(delta) <= 10 * zoom && mult < 1; delta = (int) ((y - getY()) * mult), mult *= 2); //larger initial multiplier for bigger steps
		if(mult > 1)
		{
			setY(y);
			repaintElement();
			updateRelations();
			if(myParent != null) myParent.updateRelations();
		}
		else
		{
			setY(getY() + delta); //Set the Y of this node
			repaintElement();
			EventQueue.invokeLater(new Runnable() // Wait a bit and call again
			{
				@Override
				public void run()
				{
					setTempY(y, zoom); //Recall yourself to continue to get slower
					updateRelations();
					if(myParent != null) myParent.updateRelations();
				}
			});
		}
	}

	/**
	 * Call this method to update my Width. This method will actually update the GridElement's Size instead of just a Dimension
	 * member which it has as a parent.
	 * 
	 * @param newW
	 */
	public void setW(int newW)
	{
		// Width rounds down to the grid. At zoom 1, 47 becomes 40.
		if(element != null) element.setSize(newW - newW % (int) (10 * handler.getZoomFactor()), element.getSize().height);
	}

	/**
	 * Call this method to update my Height. This method will actually update the GridElement's Size instead of just a Dimension
	 * member which it has as a parent. The height is rounded up to a multiple of (10*ZoomFactor) pixels, the grid that UMLet
	 * draws endpoints on, so that no rounding errors occur when drawing.
	 * 
	 * @param newH
	 */
	public void setH(int newH)
	{
		int zoomModulo = (int) (10 * handler.getZoomFactor());
		// At zoom 1, 43 becomes 50 and 40 stays 40.
		if(element != null) element.setSize(element.getSize().width, newH % zoomModulo != 0 ? newH + (zoomModulo - newH % zoomModulo) : newH);
		//new Height Modulated to the part that it can be so I don't have rounding errors. This will ensure preservation of
		//whole numbers
	}

	/**
	 * Switches the highlight color and the default color, and does not repaint all relations. You must call this method for just
	 * this node
	 */
	public void flipHighlight()
	{
		if(highlighted) highlighted = false;
		else highlighted = true;
		// Conversations refresh their attributes, while other nodes rebuild their element.
		if(this instanceof UmlConversation) ((UmlConversation) this).updateUmletAttributes();
		else makeElement();
	}

	/**
	 * This method is used to query for and edit the full documentation of this class.
	 * 
	 * @return String
	 */
	public String getDocumentation()
	{
		return docString.toString();
	}

	/**
	 * Anything can be set as our doc string, but it always gets returned as a String.
	 * 
	 * @param docStr
	 */
	public void setDocumentation(String docStr)
	{
		docString = docStr;
	}

	/**
	 * Updates the relations associated with this node, not the attributes. Call Upon movement of this node or parent nodes.
	 */
	public void updateRelations() //Focusing on just our relations
	{
		for(UmlRelation r : myContainsRelations) r.updateRelation(); // Update all our relations to reflect our place
		for(UmlRelation r : myTransRelations) r.updateRelation();
		for(UmlObjectAttribute v : myUmlAttributes) v.updateRelations();
	}

	/**
	 * This is used for deciding if a given GridElement is a part of this node or one of its children. If it exists, we send back
	 * the UmlNode
	 * 
	 * @param e
	 * @return UmlNode - All children return null, except for the actual owning node.
	 */
	public UmlNode findOwningNode(GridElement e)
	{
		// Depth-first, so the first match wins. Relations are not searched, unlike elementExists.
		if(isMyElement(e)) return this;
		else for(UmlNode n : myUmlChildren)
		{
			UmlNode ret = n.findOwningNode(e);
			if(ret != null) return ret;
		}
		return null;
	}

	/**
	 * The UmletDrawing Interface can simultaneously select multiple elements using a rectangular selector. It's one corner is
	 * where the mouse was pressed and the other is made by the mouse dragging. The mouse press does not need to be released for
	 * overlaps to occur, so this method is called on every node everytime a relationship (or UE) is created that needs attaching.
	 * 
	 * At this time, we do not need to check children of this method because the children are also sent through this with any
	 * relation they make as their relations are instantiated.
	 * 
	 * Furhermore, x starts in the upper left portion and dragged to the lower right, and the -Y axis hangs below it!
	 * 
	 * @param UmlNode
	 * @return
	 */
	public UmlNode findOverlap(UmlNode newNode)
	{
		UmlNode found = null;
		// Only nodes sitting directly under a blank node are tested. Any other node returns null
		// and keeps its highlight.
		if(!(this instanceof UmlBlankNode))
		{
			if(myParent instanceof UmlBlankNode) //newNode in Relation?
			{
				int xmin = newNode.getElement().getLocation().x;
				int xmax = xmin + newNode.getElement().getSize().width;
				int ymin = newNode.getElement().getLocation().y;
				int ymax = ymin + newNode.getElement().getSize().height;

				int myxmin = getElement().getLocation().x;
				int myxmax = myxmin + getElement().getSize().width;
				int myymin = getElement().getLocation().y;
				int myymax = myymin + getElement().getSize().height;

				// Overlap needs one of newNode's left/right edges strictly inside this node's
				// horizontal span, and likewise for top/bottom. Touching edges do not count.
				if(((xmin > myxmin && xmin < myxmax) || (xmax > myxmin && xmax < myxmax)) && ((ymin > myymin && ymin < myymax) || (ymax > myymin && ymax < myymax)))
				{
					makeHighlight("true");
					found = this; //Yes, found a match!
				}
				else makeHighlight("false");
			}
		}
		return found;
	}

	/**
	 * This method is used for determining what nodes actually show up.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isVisible()
	{
		return isVisible;
	}

	/**
	 * This method is used for checking if an open UmletDrawing Elements exists for a GridElement
	 * 
	 * @param GridElement
	 * @return
	 */
	public boolean elementExists(GridElement e)
	{
		if(isMyElement(e)) return true; //is it Me?
		for(UmlNode n : myUmlChildren) //is it my Child?
		{
			if(n.elementExists(e)) return true; //Recurse on Node's Children for My Children
		}

		for(UmlContains c : myContainsRelations) if(c.isMyElement(e)) return true;
		for(UmlTransTo t : myTransRelations) if(t.isMyElement(e)) return true;
		return false;
	}

	/**
	 * This method compares the attributes string, as it is the best representation of a node's state and determines if changes
	 * are needed to the
	 * 
	 * @return boolean - true if success, false if the type was replaced.
	 */
	public boolean compareAndUpdate(GraphicalInterface gI)
	{
		if(element != null)
		{
			// This branch runs only when the element's panel text is empty. The node's attributes
			// are then written back and false is returned. Any non-empty text goes to
			// updateDiagramChanges.
			if(!element.getPanelAttributes().equalsIgnoreCase(attributes.toString()) && (element.getPanelAttributes().length() == 0))
			{
				element.setPanelAttributes(attributes.toString());
				makeElement(); //make elements
				runErrorMessages();
				return false;
			}
			else
			{
				boolean success = updateDiagramChanges(gI); //check this node for changes
				runErrorMessages();
				return success;
			}
		}
		else return false;
	}

	/**
	 * Method to determine if a node should be red boxed
	 * 
	 * @return true if any one of the children are visible or have children that are visible
	 */
	public boolean hasVisibleChildren()
	{
		boolean retVal = false;
		// The walk follows contains relations, so children of a blank node are never counted.
		for(UmlContains c : myContainsRelations)
		{
			retVal = retVal || (c.getMyChild().isVisible() || c.getMyChild().hasVisibleChildren());
		}
		return retVal;
	}
	
	/**
	 * Method to determine if a node's element should be added to an uml diagram
	 * 
	 * @return true if any one of the children are Activated or have children that are Activated
	 */
	public boolean hasActivatedChildren()
	{
		boolean retVal = false;
		for(UmlContains c : myContainsRelations)
		{
			retVal = retVal || (c.getMyChild().isActivated() || c.getMyChild().hasActivatedChildren());
		}
		return retVal;
	}

	/**
	 * 
	 * @return Vector<UmlNode> - a list of my UmlChildren
	 */
	public Vector<UmlNode> getMyUmlChildren()
	{
		return myUmlChildren;
	}

	/**
	 * 
	 * @return Vector<UmlNode> - a list of only visible children
	 */
	public Vector<UmlNode> getMyVisibleChildren()
	{
		Vector<UmlNode> visChildren = new Vector<UmlNode>();
		for(UmlNode n : myUmlChildren) if(n.isVisible()) visChildren.add(n);
		return visChildren;
	}

	/**
	 * 
	 * @return the count of visible children
	 */
	public int numberOfVisibleChildren()
	{
		return getMyVisibleChildren().size();
	}

	/**
	 * Moves this node and its contains relation to a new position in its parent's lists
	 * 
	 * @param newPosition
	 */
	public void setOrdinality(int newPosition)
	{
		// Children and contains relations are parallel lists kept at matching indexes, so both
		// move together; a diagram's root keeps no contains relations. newPosition is taken as an
		// index after removal and must not be negative.
		if(myParent != null && newPosition < myParent.getMyUmlChildren().size()) //only if they want to move to a valid index. (0 thru size()-1)
		{
			int oldPosition = myParent.getMyUmlChildren().indexOf(this); 	 //remember your old position
			myParent.getMyUmlChildren().remove(this); 						//remove me from node list
			myParent.getMyUmlChildren().add(newPosition, this); 				//put me back in the new position
			if(!(myParent instanceof UmlBlankNode))
			{
				UmlContains r = myParent.getMyContainsRelations().remove(oldPosition); //remove contains relation from your old index
				myParent.getMyContainsRelations().add(newPosition, r); 			//move contains relation to your new position
			}
			if(myParent instanceof UmlConditional)
			{ 										//if the parent is a conditional, it
				// The conditional keeps then/else positions by index, so they are rebuilt when
				// exactly two real branches trade places.
				if(((UmlConditional) myParent).getNumberOfNonCommentNodes() == 2) 	//holds indexes for then/else positions, so reset all the positions IF, and only if, there
					myParent.updateLispRepresentation(); 				//are two non-comments, which means that us swapping positions is the situation which matters.
			}
		}
	}

	/**
	 * 
	 * @return Vector<UmlContains> - a list of my Contains relations
	 */
	public Vector<UmlContains> getMyContainsRelations()
	{
		return myContainsRelations;
	}

	/**
	 * 
	 * @return Vector<UmlTransTo> - a list of my Transition relations
	 */
	public Vector<UmlTransTo> getMyTransRelations()
	{
		return myTransRelations;
	}

	/**
	 * 
	 * @return Vector<UmlObjectAttribute> - a list of my attributes
	 */
	public Vector<UmlObjectAttribute> getMyUmlAttributes()
	{
		return myUmlAttributes;
	}

	/**
	 * This method is used for removing the bindings at a conversation level of a matching lisp variable
	 * 
	 * @param lispVar
	 */
	public void removeBinding(UmlLispVariable lispVar)
	{
		for(UmlLispVariable attr : myUmlAttributes)
			if(attr.removeBind(lispVar)) return;
	}

	/**
	 * This method adds a reference to the parent for access to fun things
	 * 
	 * @param p
	 * @return boolean
	 */
	public boolean setParent(UmlNode p)
	{
		// Detaches from the old parent before linking to the new one.
		if(myParent != null) myParent.removeChild(this);
		myParent = p;
		return true;
	}

	/**
	 * See if name is already in our tree
	 * 
	 * @param name
	 * @return boolean - true if it exists
	 */
	public boolean recursiveConv(String name)
	{
		// Only this node and its ancestors are checked, with trimmed, case-insensitive names.
		if(this instanceof UmlConversation && this.name.trim().equalsIgnoreCase(name.trim())) return true;
		else if(myParent != null) return myParent.recursiveConv(name);
		return false;
	}

	/**
	 * This method will return a reference to the UMLNode at the top of the hierarchy. That is, it is the most extreme parent node
	 * like how google is not too far backwards to find via the History or the Forwards button.
	 * 
	 * If this node does not have a myParent, you are the top most
	 * 
	 * @return UmlNode
	 */
	public UmlNode getTopmostParent()
	{
		if(myParent == null) return this;
		return myParent.getTopmostParent();
	}
	
	/**
	 * This method will return a reference to the highest UMLNode in the hierarchy that lives directly inside of a blank node.
	 * 
	 * @return UmlNode
	 */
	public UmlNode getTopmostVisibleParent()
	{
		if(myParent instanceof UmlBlankNode) return this;
		// Must be called below a UmlBlankNode. At the root myParent is null and the recursion
		// fails.
		return myParent.getTopmostVisibleParent();
	}
	
	/**
	 * This method will return a reference to the UmlConversation node that this node lives in for easy access.
	 * 
	 * @return UmlConversation - can be null
	 */
	public UmlConversation getParentConversation()
	{
		if(myParent == null) return null;
		else if(myParent instanceof UmlConversation) return (UmlConversation) myParent;
		return myParent.getParentConversation();
	}
	
	/**
	 * Returns a reference to my UmlFileNode parent if one exists, null otherwise
	 * 
	 * @return UmlFileNode or null
	 */
	public UmlFileNode getParentFileNode()
	{
		if(myParent == null) return null;
		else if(myParent instanceof UmlFileNode) return (UmlFileNode) myParent;
		return myParent.getParentFileNode();
	}
	
	/**
	 * Gets all children and grandchildren fileNodes
	 * 
	 * @return
	 */
	public Vector<UmlFileNode> getAllFileNodes()
	{
		Vector<UmlFileNode> files = new Vector<UmlFileNode>();
		for(UmlNode n : myUmlChildren) 
		{
			// The search descends only through UmlTempAgent children.
			if(n instanceof UmlFileNode) files.add((UmlFileNode) n);
			else if (n instanceof UmlTempAgent) files.addAll(n.getAllFileNodes());
		}
		return files;
	}

	/**
	 * This method will return a reference to the UmlConditional node that this node lives in for easy access. If the this node is
	 * a conditional, return it, else go up!
	 * 
	 * @return UmlConditional OR null.
	 */
	public UmlConditional getParentConditional()
	{
		// This returns the outermost conditional that sits directly in a conversation. From inside
		// conversation > A > B, it returns A. A node directly under a conversation gets null.
		if(myParent == null) return null;
		else if(myParent instanceof UmlConversation && this instanceof UmlConditional) return (UmlConditional) this;
		else if(getParent() instanceof UmlConditional) return myParent.getParentConditional();
		return null;
	}

	/**
	 * This method returns a number representing the number of non comment nodes inside of me.
	 * 
	 * @return int
	 */
	public int getNumberOfNonCommentNodes()
	{
		int size = 0;
		for(UmlNode node : myUmlChildren) if(!(node instanceof UmlCommentNode)) size++;
		return size;
	}

	/**
	 * Removes an open element form an UmletDrawing, and the lisp, both for data and UmletDrawing purposes
	 * 
	 * @param child
	 */
	public void removeChild(UmlNode child)
	{
		if(myUmlChildren.contains(child))
		{
			if(this instanceof UmlConditional)
			{
				// For a conditional, index 0 is the then-branch and any other index is the
				// else-branch.
				if(myUmlChildren.indexOf(child) == 0) ((UmlConditional) this).resetThenIndex();
				else ((UmlConditional) this).resetElseIndex();
			}
			child.removeElement();
			child.setChildrenVisible(false);
			child.setVisibility(false);
			myUmlChildren.remove(child);

			for(UmlContains c : myContainsRelations)
			{
				if(c.getMyChild().equals(child))
				{
					c.removeElement();
					// The break is required because removing from the vector inside its own
					// for-each would throw ConcurrentModificationException on the next iteration.
					myContainsRelations.remove(c);
					break;
				}
			}
			// The child's parent link still points here, so its enclosing conversation can still
			// be found after removal.
			UmlConversation parentConvo = child.getParentConversation();
			//Rebuild the transition relations so none point to the policy being removed
			if(child instanceof UmlPolicy && parentConvo != null) parentConvo.makeTransRelations();

			//Remove this conversation entirely, and update nodes affected by changes in its variables. Nothing to remove if it wasn't already inside the tree of a conversation
			else if(child instanceof UmlConversation && parentConvo != null)
			{
				UmlConversation childConv = (UmlConversation) child;
				// Bindings are removed three levels deep: each attribute, its children, and their
				// children.
				for(UmlLispVariable attr : childConv.getMyUmlAttributes())
				{
					parentConvo.removeBinding(attr);
					for(UmlLispVariable var : attr.getChildren())
					{
						parentConvo.removeBinding(var);
						for(UmlLispVariable val : var.getChildren())
						{
							parentConvo.removeBinding(val);
						}
					}
				}
			}
		}
	}

	/**
	 * Completely destroys all children and their children
	 */
	public void removeChildren()
	{
		for(UmlNode c : myUmlChildren)
		{
			c.removeElement();
			c.removeChildren();
		}
		for(UmlContains c : myContainsRelations) c.removeElement();
		for(UmlTransTo t : myTransRelations) t.removeElement();
		for(UmlLispVariable v : myUmlAttributes) v.delete();
		// The lists are cleared only after the loops finish, since clearing during the for-each
		// would break iteration.
		myUmlChildren.clear();
		myContainsRelations.clear();
		myTransRelations.clear();
		myUmlAttributes.clear();
	}

	/**
	 * This method is used for adding an element to this node.
	 */
	public void addChild(UmlNode newKid)
	{
		// setParent first detaches the node from any previous parent, so it never sits in two
		// child lists.
		newKid.setParent(this);
		myUmlChildren.add(newKid);
		// Blank nodes keep no contains relations. Their children list is therefore not parallel to
		// myContainsRelations.
		if(!(this instanceof UmlBlankNode))
		{
			UmlContains c = new UmlContains(this, newKid, null);
			myContainsRelations.add(c);
		}
	}

	/**
	 * This method is used for swapping an old Kid with a new one, because we believe it to be better than its old Kid. This
	 * honestly needs to be checked more closely, but it kind of works.
	 * 
	 * @param oldKid
	 * @param newKid
	 */
	public void swapChild(UmlNode oldKid, UmlNode newKid)
	{
		// A policy never swaps children.
		if(this instanceof UmlPolicy) return;
		if(myUmlChildren.indexOf(oldKid) >= 0)
		{
			// A conditional uses its own remove/add methods so its then/else indexes stay
			// consistent.
			if(this instanceof UmlConditional)
			{
				((UmlConditional) this).removeChild(oldKid);
				if(newKid instanceof UmlConversation) ((UmlConditional) this).addConversation((UmlConversation) newKid);
				else if(newKid instanceof UmlPolicy) ((UmlConditional) this).addPolicy((UmlPolicy) newKid);
				else ((UmlConditional) this).addConditional((UmlConditional) newKid);
				return;
			}
			else if(this instanceof UmlConversation)
			{
				// The replacement keeps the old index. The contains relation at that index is
				// re-pointed rather than recreated, and transitions are re-pointed by
				// case-insensitive name.
				myUmlChildren.set(myUmlChildren.indexOf(oldKid), newKid); //Replace old kid with new kid
				myContainsRelations.get(myUmlChildren.indexOf(newKid)).setSync(newKid);
				for(UmlTransTo t : myTransRelations)
					if(t.getMyChild().getName().equalsIgnoreCase(oldKid.getName())) t.setSync(newKid);
			}
			else
			{
				myUmlChildren.set(myUmlChildren.indexOf(oldKid), newKid);
				// Guarded because blank nodes keep no contains relations.
				if(myContainsRelations.size() > 0) myContainsRelations.get(myUmlChildren.indexOf(newKid)).setSync(newKid);
				newKid.setVisibility(oldKid.isVisible());
				oldKid.removeElement();
				if(newKid.isVisible()) newKid.setChildrenVisible(true);
				else newKid.setChildrenVisible(false);
			}
			// Every non-conditional path ends here, tearing down the old child's subtree and
			// carrying its visibility over.
			oldKid.removeChildren();
			oldKid.removeElement();
			newKid.setVisibility(oldKid.isVisible());
		}
		else myUmlChildren.add(newKid);
	}

	/**
	 * This method is used for changing the view (Swtiching between an UmlCodeNode, and UmlConversation or just an
	 * UmlConversationAction) for all children and grandchildren that are inside of this node. This works on the root node, so
	 * views the tree below this code to be changed accordingly.
	 */
	public void switchView()
	{
		for(UmlNode n : myUmlChildren)
		{
			if(n instanceof UmlFileNode || n instanceof UmlTempAgent || n instanceof UmlBlankNode) n.switchView();
			else if(n instanceof UmlConversation)
			{
				// A conversation is replaced by a code node holding the lisp that calls it.
				// Container nodes recurse instead.
				UmlCodeNode newCode = new UmlCodeNode(n.getName(), ((UmlConversation) n).makeCallingLispRepresentation(), this);
				newCode.setLispFile(n.getLispFile());
				swapChild(n, newCode);
			}
			else if(n instanceof UmlCodeNode)
			{
				// A code node becomes a conversation action only when its non-comment child number
				// 1 is an identifier naming a known template.
				if(n.getLispRepresentation() instanceof GeneralListNode && n.getLispRepresentation().getNumberOfNonCommentNodes() > 0 && n.getLispRepresentation().getNonCommentChildNumber(1) instanceof IdentifierNode && templates.getCommand(n.getLispRepresentation().getNonCommentChildNumber(1).getCommand()) != null)
				swapChild(n, new UmlConversationAction(((UmlCodeNode) n).getLispRepresentation(), this));
			}
		}
	}

	/**
	 * This method is used for adding a speechact conversation to our Children
	 */
	public UmlConversation addConversation()
	{
		if(!(this instanceof UmlPolicy))
		{
			// The name is the parent name plus the current child count. For example, "Agent" with
			// 3 children gives "Agent-new-convo-3".
			StringBuilder currentName = new StringBuilder(getName() + "-new-convo-");
			currentName.append(myUmlChildren.size());
			return addConversation(new UmlConversationSpeechAct(currentName.toString(), this));
		}
		else return null;
	}

	/**
	 * This method is used for adding a particular conversation to our Children
	 * 
	 * @param UmlConversation
	 */
	public UmlConversation addConversation(UmlConversation c)
	{
		if(c != null)
		{
			// Unlike addChild, the node's parent link is not set here. It keeps whatever parent it
			// was constructed with.
			myUmlChildren.add(c);
			if(!(this instanceof UmlBlankNode)) //to avoid multiples of the same thang
			{
				UmlContains con = new UmlContains(this, c, null);
				myContainsRelations.add(con);
			}
		}
		return c;
	}

	/**
	 * This method is used for adding a file node.
	 */
	public UmlFileNode addFile(UmlFileNode f)
	{
		if(f != null)
		{
			myUmlChildren.add(f);
			if(!(this instanceof UmlBlankNode)) //to avoid multiples of the same thang
			{
				UmlContains c = new UmlContains(this, f, null);
				myContainsRelations.add(c);
			}
		}
		return f;
	}

	/**
	 * This method is used for adding code children
	 * 
	 * @param String
	 * @param String
	 * @return UmlCodeNode
	 */
	public UmlCodeNode addCode(String name, String command)
	{
		return addCode(new UmlCodeNode(name, command, this));
	}

	/**
	 * This method is used for adding any UmeCodeNode including Unknowns deemed code, not conversations
	 * 
	 * @param umlCodeNode
	 * @return UmlCodeNode
	 */
	public UmlCodeNode addCode(UmlCodeNode umlCodeNode)
	{
		if(umlCodeNode != null)
		{
			myUmlChildren.add(umlCodeNode);
			if(!(this instanceof UmlBlankNode)) //to avoid multiples of the same thang
			{
				UmlContains c = new UmlContains(this, umlCodeNode, null);
				myContainsRelations.add(c);
			}
		}
		return umlCodeNode;
	}

	/**
	 * A set of comment nodes will be generated and added to a Uml Node
	 * 
	 * @param comments
	 */
	protected void transformCommentsAndAddChild(Vector<Pair<Integer, CommentNode>> comments)
	{
		// Source positions in the pairs are dropped. Comment order is kept, and an empty vector
		// adds nothing.
		CommentNode[] listOfComments = new CommentNode[comments.size()];
		if(listOfComments.length > 0)
		{
			int commentIndex = 0;
			for(Pair<Integer, CommentNode> comment : comments)
			{
				listOfComments[commentIndex] = comment.getSecond();
				commentIndex++;
			}
			UmlCommentNode newComment = new UmlCommentNode(this, listOfComments);
			addComment(newComment); //This will add the comment node to your uml children list
		}
	}

	/**
	 * This method is used for adding a comment string as a comment node
	 * 
	 * @param String
	 * @return UmlCommentNodes
	 */
	public UmlCommentNode addComment(String contents)
	{
		String name = "Comment ";
		int id = 1;
		// Numbering counts existing comment children. With two already present, the new one is
		// "Comment 3".
		for(UmlNode n : myUmlChildren) if(n instanceof UmlCommentNode) id++;
		// contents must parse to at least one form, because only the first parsed entry is used.
		return addComment(new UmlCommentNode(name + id, tokenizer.parseFile(contents, isTestSuite).get(0).getSecond(), this));
	}

	/**
	 * This method is used for adding any Comment Node
	 * 
	 * @param UmlCommentNode
	 * @return UmlCommentNode
	 */
	public UmlCommentNode addComment(UmlCommentNode umlCommentNode)
	{
		if(umlCommentNode != null)
		{
			myUmlChildren.add(umlCommentNode);
			if(!(this instanceof UmlBlankNode)) //to avoid multiples of the same thang
			{
				UmlContains c = new UmlContains(this, umlCommentNode, null);
				myContainsRelations.add(c);
			}
		}
		return umlCommentNode;
	}

	/**
	 * This method is used for adding a new empty policy
	 * 
	 * @return UmlPolicy
	 */
	public UmlPolicy addPolicy(boolean switchRandomly)
	{
		if(!(this instanceof UmlPolicy))
		{
			StringBuilder currentName = new StringBuilder(getName() + "-new-policy-");
			currentName.append(myUmlChildren.size());
			// Same naming as conversations, wrapped in double quotes, with "nil" for the remaining
			// fields.
			return addPolicy(new UmlPolicySpeechAct(this, "\"" + currentName.toString() + "\"", "nil", "nil", "nil", "nil", switchRandomly));
		}
		else return null;
	}

	/**
	 * This method is used for adding a particular policy to the block's children
	 * 
	 * @param UmlPolicy
	 * @return UmlPolicy
	 */
	public UmlPolicy addPolicy(UmlPolicy p)
	{
		if(p != null)
		{
			myUmlChildren.add(p);
			// Policies and conditionals always get a contains relation, even under a blank node.
			UmlContains c = new UmlContains(this, p, null);
			myContainsRelations.add(c);
		}
		return p;
	}
	
	/**
	 * This method is used for adding a new empty Conditional
	 * 
	 * @return UmlConditional
	 */
	public UmlConditional addConditional(String conditional)
	{
		if(!(this instanceof UmlPolicy)) return addConditional(new UmlConditionalSpeechAct(this, conditional));
		else return null;
	}

	/**
	 * This method is used for adding element to the block's children
	 * 
	 * @param UmlConditional
	 * @return UmlConditional
	 */
	public UmlConditional addConditional(UmlConditional c)
	{
		if(c != null)
		{
			myUmlChildren.add(c);
			UmlContains con = new UmlContains(this, c, null);
			myContainsRelations.add(con);
		}
		return c;
	}

	/**
	 * Call to tell this node that it is now displayable. Calls addElement when appropriate.
	 * 
	 * @param isVisibleNow
	 */
	public void setVisibility(boolean isVisibleNow)
	{
		// XOR makes this act only on an actual change, so repeating the same value does nothing.
		if(isVisible ^ isVisibleNow)
		{
			isVisible = isVisibleNow;
			// An element is drawn only when the node is both visible and activated by the
			// visibility menu.
			if(isVisible() && isActivated()) addElement();
			else removeElement();
			setMyContainsVisibility(isVisibleNow);
			setMyParentContainsVisibility(isVisibleNow);
			setMyEquivalentVisibility(isVisibleNow);
			setMyParentEquivalentVisibility(isVisibleNow);
		}
	}
	
	/**
	 * Call to tell this node to reset it's element and repaint it...
	 * 
	 * @param isVisibleNow
	 */
	public void setMyVisibility(boolean isVisibleNow)
	{
		// Unlike setVisibility, this leaves the parent's relations alone. It re-adds only this
		// node's own visible, activated contains relations.
		if(isVisible ^ isVisibleNow)
		{
			isVisible = isVisibleNow;
			if(isVisible() && isActivated())
			{
				addElement();
				repaintElement();
				for(UmlContains c : getMyContainsRelations()) 
					if(c.isVisible() && c.isActivated()) 
						c.addElement();
			}
			else removeElement();
			
			setMyEquivalentVisibility(isVisibleNow);
		}
	}

	/**
	 * Adds or removes the elements of my contains relations.
	 * 
	 * @param areVisible
	 */
	public void setMyContainsVisibility(boolean areVisible)
	{
		for(UmlContains r : myContainsRelations)
		{
			if(!areVisible) r.removeElement();
			else if(r.isVisible() && r.isActivated()) r.addElement();
		}
	}
	
	/**
	 * Adds or removes the elements of my transition relations.
	 * 
	 * @param areVisible
	 */
	public void setMyTransVisibility(boolean areVisible)
	{
		for(UmlTransTo s : myTransRelations)
		{
			if(!areVisible) s.removeElement();
			else if(s.isVisible() && s.isActivated()) s.addElement();
		}
	}

	/**
	 * Sets this nodes equivalent element visibility to whatever you said
	 * 
	 * @param isVisible
	 */
	public void setMyEquivalentVisibility(boolean isVisible)
	{
		for(UmlObjectAttribute o : myUmlAttributes) for(UmlMultiElement r : o.getAllMultiElements())
		{
			if(r != null)
			{
				if(!isVisible) r.removeElement();
				else if(r.isVisible() && r.isActivated()) r.addElement();
			}
		}
	}
	
	/**
	 * Sets my children's UmlCodeNode visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyCodeVisibility(boolean areVisible)
	{
		for(UmlNode c : myUmlChildren)
		{
			if(c instanceof UmlCodeNode) c.setVisibility(areVisible);
		}
	}
	
	/**
	 * Sets my children's Comment visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyCommentVisibility(boolean areVisible)
	{
		for(UmlNode c : myUmlChildren)
		{
			if(c instanceof UmlCommentNode) c.setVisibility(areVisible);
		}
	}
	
	/**
	 * Sets my children's Conversation visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyConversationVisibility(boolean areVisible)
	{
		for(UmlNode c : myUmlChildren)
		{
			if(c instanceof UmlConversation)
			{
				// Hiding hides the whole subtree. Showing reveals only the node itself, and its
				// children keep their current state.
				if(!areVisible) 
				{
					c.setVisibility(areVisible);
					c.setChildrenVisible(areVisible);
				}
				else c.setMyVisibility(areVisible);
			}
		}
	}
	
	/**
	 * Should be used to turn Policies on a diagram on or off.
	 * 
	 * @param areVisible
	 */
	public void setMyPolicyVisibility(boolean areVisible)
	{
		for(UmlNode p : myUmlChildren)
		{
			if(p instanceof UmlPolicy) p.setVisibility(areVisible);
		}
	}
	
	/**
	 * Sets my children's Agent visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyAgentVisibility(boolean areVisible)
	{
		for(UmlNode a : myUmlChildren)
		{
			if(a instanceof UmlTempAgent || a instanceof UmlAgentBox)
			{
				if(!areVisible) 
				{
					a.setVisibility(areVisible);
					a.setChildrenVisible(areVisible);
				}
				else a.setMyVisibility(areVisible);
			}
		}
	}
	
	/**
	 * Sets my children's FileNode visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyFileVisibility(boolean areVisible)
	{
		for(UmlNode f : myUmlChildren)
		{
			if(f instanceof UmlFileNode) 
			{
				if(!areVisible) 
				{
					f.setVisibility(areVisible);
					f.setChildrenVisible(areVisible);
				}
				else f.setMyVisibility(areVisible);
			}
		}
	}
	
	/**
	 * Sets my children's Conditionals visibility, and leaves it up to UmlNode to set the rest of its children visibility accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyConditionalVisibility(boolean areVisible)
	{
		for(UmlNode c : myUmlChildren)
		{
			if(c instanceof UmlConditional) 
			{
				if(!areVisible) 
				{
					c.setVisibility(areVisible);
					c.setChildrenVisible(areVisible);
				}
				else c.setMyVisibility(areVisible);
			}
		}
	}

	/**
	 * Sets my Parent to be visible or not, allowing it to set its children accordingly
	 * 
	 * @param areVisible
	 */
	public void setMyParentVisibility(boolean areVisible)
	{
		if(myParent != null)
		{
			myParent.setMyVisibility(areVisible);
			setMyParentContainsVisibility(areVisible);
		}
	}
	
	/**
	 * Sets the visibility of the contains relation from my parent to this node
	 * 
	 * @param isVisible
	 */
	public void setMyParentContainsVisibility(boolean isVisible)
	{
		if(myParent != null) for(UmlContains c : myParent.getMyContainsRelations())
		{
			if(c.getMyChild() == this)
			{
				if(!isVisible) c.removeElement();
				else if(c.isVisible() && c.isActivated()) c.addElement();
				return;
			}
		}
	}
	
	/**
	 * Sets my parent's equivalent element visibility to whatever you said
	 * 
	 * @param isVisible
	 */
	public void setMyParentEquivalentVisibility(boolean isVisible)
	{
		if(myParent != null) myParent.setMyEquivalentVisibility(isVisible);
	}

	/**
	 * Calls my necessary items to handle chilcren being visible or not (code, conversations, policies, etc)
	 * 
	 * @param areVisible
	 */
	public void setChildrenVisible(boolean areVisible)
	{
		setMyCodeVisibility(areVisible); 
		setMyCommentVisibility(areVisible); 
		setMyConversationVisibility(areVisible); 
		setMyPolicyVisibility(areVisible); 
		setMyConditionalVisibility(areVisible);
		setMyAgentVisibility(areVisible);
		setMyFileVisibility(areVisible);
		setMyContainsVisibility(areVisible);
		setMyTransVisibility(areVisible);
		setMyEquivalentVisibility(areVisible);
	}
	
	/**
	 * Applies the settings of the visibility menu to this node, its relations and its children
	 */
	public void propogateVisibilitySettings()
	{
		// Menu items are looked up by the node's simple class name, then by its superclasses' in turn.
		VisibilityItem i = null;
		for(Class<?> c = getClass(); i == null && c != null; c = c.getSuperclass())
			i = menu.getItemByClassName(c.getSimpleName());
		if(i==null) //no menu item for this node type, so only its children are set
		{
			for(UmlNode c : getMyUmlChildren()) c.propogateVisibilitySettings();
		}
		else
		{
			boolean visibility = i.getVisibility();
			
			setActivated(visibility);
			if(visibility && isVisible()) 
			{
				addElement();
				if(visibility) setMyParentContainsVisibility(true);
				if(visibility) 
				{
					setMyEquivalentVisibility(true);
					setMyParentEquivalentVisibility(true);
				}
			}
			else 
			{
				removeElement();
				setMyParentContainsVisibility(false);
				setMyParentEquivalentVisibility(false);
			}
		}
		/* Contains Setting */
		boolean containVis = menu.getItemByClassName("UmlContains").getVisibility();
		boolean transToVis = menu.getItemByClassName("UmlTransTo").getVisibility();
		boolean equivVis = menu.getItemByClassName("UmlEquivalent").getVisibility();
		for(UmlContains c : getMyContainsRelations())
		{
			c.setActivated(containVis);
			if(containVis && c.isVisible()) c.addElement();
			else c.removeElement();
			// Recursion here follows contains relations, not the children list.
			c.getMyChild().propogateVisibilitySettings();
		}
		
		/* Transtions Setting */
		for(UmlTransTo t : getMyTransRelations())
		{
			t.setActivated(transToVis);
			if(transToVis && t.isVisible()) t.addElement();
			else t.removeElement();
		}
		
		/* Equivalents Setting */
		for(UmlObjectAttribute o : getMyUmlAttributes()) for(UmlMultiElement r : o.getAllMultiElements())
		{
			if(r != null)
			{
				r.setActivated(equivVis);
				// Unlike contains and transitions, equivalents are added without checking their
				// own visibility.
				if(equivVis) r.addElement();
				else r.removeElement();
			}
		}
	}

	/**
	 * Sends an error message to the user.
	 * 
	 * @param errMessage
	 */
	public static void errorMessage(String errMessage, boolean isTestSuite)
	{
		// In a test suite the message is logged instead of blocking on a dialog.
		if(isTestSuite)
		{
			Trace.log("Error", errMessage);
			return;
		}

		JPanel myPanel = new JPanel();
		myPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Literal backslash-n sequences are swapped out before splitting on real newlines and
		// restored in each label. Only real line breaks start a new row.
		errMessage = errMessage.replace("\\n", "!@$&_");
		if(errMessage.contains("\n"))
		{
			myPanel.setLayout(new GridLayout(0, 1));
			String[] messages = errMessage.split("\n");
			for(String s : messages)
			{
				s = s.replace("!@$&_", "\\n");
				myPanel.add(new JLabel(s, JLabel.LEFT));
			}
		}
		else
		{
			errMessage = errMessage.replace("!@$&_", "\\n");
			myPanel.add(new JLabel(errMessage, JLabel.LEFT));
		}

		JInternalFrame jf = new JInternalFrame();

		JOptionPane.showConfirmDialog(jf, myPanel, "ERROR", JOptionPane.DEFAULT_OPTION);
	}

	/**
	 * Sends a lisp parsing error message to the user.
	 * 
	 * @param error
	 */
	public static void errorMessageLisp(String error, boolean isTestSuite)
	{
		if(isTestSuite)
		{
			Trace.log("Error", error);
			return;
		}
		error = "Error When Parsing Lisp code for " + error;

		JPanel myPanel = new JPanel();
		myPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		error = error.replace("\\n", "!@$&_");
		if(error.contains("\n"))
		{
			myPanel.setLayout(new GridLayout(0, 1));
			String[] messages = error.split("\n");
			for(String s : messages)
			{
				s = s.replace("!@$&_", "\\n");
				myPanel.add(new JLabel(s, JLabel.LEFT));
			}
		}
		else
		{
			error = error.replace("!@$&_", "\\n");
			myPanel.add(new JLabel(error, JLabel.LEFT));
		}

		JInternalFrame jf = new JInternalFrame();

		JOptionPane.showConfirmDialog(jf, myPanel, "ERROR", JOptionPane.DEFAULT_OPTION);
	}

	/**
	 * Asks the user a yes/no question.
	 * 
	 * @param question
	 * @return true if the user answered yes
	 */
	public static boolean askUser(String question, boolean isTestSuite)
	{
		// In a test suite every question is answered yes.
		if(isTestSuite) return true;
		
		JPanel myPanel = new JPanel();
		myPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		question = question.replace("\\n", "!@$&_");
		if(question.contains("\n"))
		{
			myPanel.setLayout(new GridLayout(0, 1));
			String[] messages = question.split("\n");
			for(String s : messages)
			{
				s = s.replace("!@$&_", "\\n");
				myPanel.add(new JLabel(s, JLabel.LEFT));
			}
		}
		else
		{
			question = question.replace("!@$&_", "\\n");
			myPanel.add(new JLabel(question, JLabel.LEFT));
		}

		JInternalFrame jf = new JInternalFrame();

		return JOptionPane.showConfirmDialog(jf, myPanel, "Conflict", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * 
	 * @return boolean - true while this node is being animated
	 */
	public boolean animating()
	{
		return amAnimating;
	}

	/**
	 * This method is used for handling uml Actions for animation from the Animation Reader
	 * 
	 * @param keyFrame
	 * @return the node that handled the key frame, or null
	 */
	public UmlNode serviceKeyFrame(KeyFrame keyFrame)
	{
		if(keyFrame == null) return null;
		else if(this instanceof UmlPolicy)
		{
			// A policy matches by name and animates the contains relation from its parent. A
			// non-matching policy does not search its own children.
			if(getName().equalsIgnoreCase(keyFrame.getPolicyName()))
			{
				if(getParent() != null) for(UmlContains c : getParent().getMyContainsRelations())
					if(c.getMyChild().equals(this))
					{
						c.setMessage(keyFrame.relationMessage());
						c.animate(0);
						return this;
					}
			}
		}
		else for(UmlNode n : getMyUmlChildren())
		{
			// Other nodes search children depth-first and return the first handler found.
			UmlNode retN = n.serviceKeyFrame(keyFrame);
			if(retN != null) return retN;
		}
		return null;
	}
}
