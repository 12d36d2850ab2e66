package velvaNo.umlTree;

import casa.util.Pair;

import velvaNo.GraphicalInterface;
import velvaNo.ParsingUtility;
import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.LispCommandNode;

import java.io.File;
import java.util.Vector;

/**
 * The UmlFileNode is a specialization of UmlNode used to show the contents
 * of a CASA configuration file.  Children are broken down by one (1) level
 * of s-Expression, which provides Commands that can be separated out.
 */
public class UmlFileNode extends UmlNode {
	/** The file path on disk represented by this node */
	String myFilePath = null;
	/** A lispFile representation based on the content in this node */
	AbstractLispFile myFile = null;
	
	/**
	 * Constructor
	 * 
	 * @param filePath file path on disk represented by this node
	 * @param parent the node of the parent for this node
	 */
	public UmlFileNode(String filePath, UmlNode parent) {
		super(parent);
		width = 200;
		height = 40;
		defaultColor = "black";
		highlightColor = "blue";
		myFilePath = filePath;
		File f = new File(filePath);
		name = f.getName();
		ParsingUtility parser = new ParsingUtility();
		// The file is parsed even when it does not exist on disk; only the children below depend
		// on its existence.
		myFile = new AbstractLispFile(parser.parseFile(null, f,isTestSuite));
		makeElement(); //Build element
		// Children are built only for a file that exists, and only after the element has been
		// made.
		if (f.exists()) { makeChildren(); } //Build children
	}
	
	@Override
	public void makeElement() {
		//In case we are remaking the element for some reason
		if (element == null) {
			// The element is created only once; later calls just rebuild the panel text and colour
			// on it.
			element = custom.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
		
		//Map out the Commands in the file
		StringBuilder attr= new StringBuilder();
		
		// Panel text is the tab-indented name and then a colour line, e.g.
		// "\tagents.lisp\nbg=black\n".
		attr.append( (new StringBuilder("\t").append(this.name).append("\n")).toString() );

		//Determine color based on highlighting status
		if (highlighted) {
			attr.append("bg="+highlightColor+"\n");
		}
		else {
			attr.append("bg="+defaultColor+"\n");
		}
		element.setPanelAttributes(attr.toString());

		attributes = attr;
	}

	@Override
	public void makeChildren() {
		// Order of tests matters: a list whose first command maps to a defun template becomes a
		// conversation before the policy, comment and plain-code cases are tried.
		for (Pair<String,LispCommandNode> p : myFile.getCommands()) {
			//check if this is a conversation definition. These will always start with a defun
			//and have s-expression content after.
			if ((p.getSecond() instanceof GeneralListNode) && (p.getSecond().getChildNodes().size() > 0)
					&& (templates.getCommand(p.getSecond().getChildNodes().get(0).getCommand()) != null)
					&& (templates.getCommand(p.getSecond().getChildNodes().get(0).getCommand()) instanceof DefunNode) ) {
			addConversation(new UmlConversationAction(p.getSecond(), this));
			}
			else if (p.getSecond().getCommand().equalsIgnoreCase("agent.put-policy")) {
				addPolicy(new UmlPolicyAction(p.getSecond(), this, true));
			}
			else if (p.getSecond() instanceof CommentNode)
			{
				addComment(new UmlCommentNode("UmlCommentNode",p.getSecond(), this));
			}
			else {
				addCode(new UmlCodeNode("UmlCodeNode", p.getSecond(), this));
			}
		}
	}

	@Override
	protected void makeDefaultLispRep() {
	}

	@Override
	public void updateLispRepresentation() {
		//Do nothing here.
	}

	@Override
	public boolean updateDiagramChanges(GraphicalInterface gI) {
		//UMLElement contains model data for Name value change
		String fileName = ParsingUtility.NewLineParser(element.getPanelAttributes()).trim();
		// An empty name is rejected, and the panel is rebuilt from the unchanged name.
		if (0 == fileName.length()) {
			errorMessage("the new file name is empty. change reverted", isTestSuite);
			makeElement();
			repaintElement();
			return false;
		}
		//Check for good name and parse it
		try {
			// On a tokenizer error the edited text stays on the panel and the name is left
			// unchanged.
			tokenizer.parseString(fileName);
		} catch (Exception e) {
			errorMessage("the new file name " + fileName + " has errors ", isTestSuite);
			return false;
		}
		// Only the displayed name changes; myFilePath keeps the old path.
		setName(fileName);
		return true;
	}
	
	public String getFilePath() {
		return myFilePath;
	}
	
	public void setFilePath(String newPath) {
		myFilePath = newPath;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String s) {
		name = s;
	}

	@Override
	public void runErrorMessages() {
	}

	@Override
	public void makeHighlight(String s) {
	}

	@Override
	public void undoHighlight(long starttime) {
	}
	
	/**
	 * Whenever the file template is updated, it is possible the Defun elements from
	 * the original file have been modified. This function simply throws out the
	 * original information then breaks the File back down into Entries + Defuns
	 * 
	 * @param newTemplates the template that new information is to be drawn from
	 */
	public void updateTemplates(AbstractLispFile newTemplates) {
		templates = newTemplates;
		// This loops over a shallow copy so that removing children does not disturb the iteration
		// of myUmlChildren.
		for (UmlNode n : (Vector<UmlNode>)myUmlChildren.clone()) {
			this.removeChild(n);
		}
		// Children are rebuilt against the new templates, so which commands count as conversations
		// may change.
		makeChildren();
	}
}
