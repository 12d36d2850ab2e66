package velvaNo;

import casa.TransientAgent;
import casa.ui.ObservingAgentUI;
import casa.util.Pair;
import casa.util.Trace;

import velvaNo.MenuListeners.ObservingRadioButton;
import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.VisibilityMenu.VisibilityItem;
import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlAgentBox;
import velvaNo.umlTree.UmlBlankNode;
import velvaNo.umlTree.UmlBlankNodeAction;
import velvaNo.umlTree.UmlBlankNodeSpeechAct;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditional;
import velvaNo.umlTree.UmlContains;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlConversationAction;
import velvaNo.umlTree.UmlConversationSpeechAct;
import velvaNo.umlTree.UmlElement;
import velvaNo.umlTree.UmlEquivalent;
import velvaNo.umlTree.UmlFileNode;
import velvaNo.umlTree.UmlLispVariable;
import velvaNo.umlTree.UmlMultiElement;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlObjectAttribute;
import velvaNo.umlTree.UmlObjectValue;
import velvaNo.umlTree.UmlPolicy;
import velvaNo.umlTree.UmlTempAgent;
import velvaNo.umlTree.UmlTransTo;

import com.baselet.control.Main;
import com.baselet.diagram.DiagramHandler;
import com.baselet.diagram.DrawPanel;
import com.baselet.element.GridElement;
import com.baselet.gui.standalone.StandaloneGUI;
import com.umlet.element.Relation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import org.ksg.casa.CASA;

public class GraphicalInterface extends ObservingAgentUI {
	private final GraphicalInterface gI = this; //local variable for inner classes
	private boolean showPaletteComments = true;

	private final VisMenu booleanFilters; //contains the information to update a visibility menu

	public TransientAgent myAgent; //allows access to the agent for runtime variable

	public AbstractLispFile lispCommandNodes = null; //all defuns loaded by this tool

	//list of all imported files/variables in a vector of {fileName, file representation}
	public Vector<Pair<String, AbstractLispFile>> importedLispCommandNodes = new Vector<Pair<String, AbstractLispFile>>();

	//files for the three diagrams, the palette and the working templates
	private File speechActFile, actionLevelFile, instanceViewFile, paletteFile, templateDefuns;
	private String jarLocation = null; //the location of the jar storing the velvaNo program
	private String templatePath = null; //the location of the current working defuns file
	private String paletteName = null; //the name of the uxf file contining the current palette
	private String agentname = null; //the name of the agent running the interface

	//the names of the diagrams
	private String speechActFilename, actionLevelFilename, instanceViewFilename;

	private boolean openingDiagrams = true; //does the program need to load the diagrams
	private boolean isRunning = true; //are the action listeners running
	private boolean isStandAlone = false; //is the program run as a stand alone or within an agent
	private boolean isDevEnv = false; //switch between development and standalone environments
	private boolean isTestSuite = false; //does the test suite need to disable non-critical pop-ups

	//the diagram panels
	public UmlAgentBox instanceDiagram;
	public UmlBlankNodeSpeechAct speechActDiagram;
	public UmlBlankNodeAction actionLevelDiagram;

	//an object which determines how UmlNodes layout their 'children'
	public LayoutManager manager;

	public final PopupMaker popupMaker; //needs to be acccesed by inner classes

	public ParsingUtility parser;

	//the Umlet state objects
	private DiagramHandler instanceHandler, actionHandler, speechActHandler;

	public JInternalFrame jf;
	public DrawPanel instanceDP;
	public DrawPanel actionDP;
	public DrawPanel speechActDP;
	String currentDiagram = "";
	private Main main;

	//used for creating Conversation, Code, and Comment Ueml Nodes
	private StringBuilder customCode;
	private GridElement customElement;
	private GridElement regularElement;
	private GridElement relationElement;

	private UmlNode drag = null, drop = null; //Objects for drag/drop operations
	public boolean dirtyPalettes = false; //have the palattes been dirtied by the addition of extra code

	private boolean filesOpenCheckerRunning = false; //has the checker to see if the palettes are open already been started

	/**
	 * Note: this constructor is only used for drop-in agents
	 *
	 * @param a    The current agent
	 * @param jif  is the window in which VelvaNo is housed
	 * @param args Arguments passed from the command line
	 */
	public GraphicalInterface(TransientAgent a, JInternalFrame jif, String[] args) {
		// Arguments are read before PopupMaker is built because it takes the isTestSuite flag.
		super(a);
		evaluateCommandLineArguments(args);
		popupMaker = new PopupMaker(this, isTestSuite);
		booleanFilters = new VisMenu();
		makeVisibilityMenu();
		myAgent = a;
		jf = jif;

		//set up Umlet
		if (myAgent == null) {
			// Without an agent the tool runs stand-alone under the name "test", and the host frame
			// loses its border and title bar.
			agentname = "test";
			isStandAlone = true;
			jf.setBorder(null);
			((BasicInternalFrameUI) jf.getUI()).setNorthPane(null);
		}
		else {
			agentname = myAgent.getAgentName();
		}
		// Umlet setup is deferred to the event thread; rerun then polls until the three diagrams
		// are open.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				initializeFilesAndDisplay();
				rerun(false, false, false);
			}
		});
	}

	/**
	 * Note: this constructor is only used for drop-in agents
	 *
	 * @param a    The current agent
	 * @param args Arguments passed from the command line
	 */
	public GraphicalInterface(TransientAgent a, String[] args) {
		super(a);
		evaluateCommandLineArguments(args);
		popupMaker = new PopupMaker(this, isTestSuite);
		booleanFilters = new VisMenu();
		makeVisibilityMenu();
		myAgent = a;
		// This variant makes its own frame and always strips the border and title bar, agent or
		// not.
		jf = new JInternalFrame();
		jf.setBorder(null);
		((BasicInternalFrameUI) jf.getUI()).setNorthPane(null);
		if (myAgent == null) {
			agentname = "test";
			isStandAlone = true;
		}
		else {
			agentname = myAgent.getAgentName();
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				initializeFilesAndDisplay();
				rerun(false, false, false);
			}
		});
	}

	/**
	 * Sets up the VisMenu with the available visibility filters
	 */
	private void makeVisibilityMenu() {

		// Each filter is keyed by a class simple name; "Mouse Over Text" uses String's simple name
		// as its key.
		booleanFilters.addItem("Mouse Over Text", String.class.getSimpleName());
		booleanFilters.addItem("Contains Visibility", UmlContains.class.getSimpleName());
		booleanFilters.addItem("State Visibility", UmlTransTo.class.getSimpleName());
		booleanFilters.addItem("Equivalence Visibility", UmlEquivalent.class.getSimpleName());
		booleanFilters.addItem("Conversation Visibility", UmlConversation.class.getSimpleName());
		booleanFilters.addItem("Policy Visibility", UmlPolicy.class.getSimpleName());
		booleanFilters.addItem("Conditional Visibility", UmlConditional.class.getSimpleName());
		booleanFilters.addItem("Code Node Visibility", UmlCodeNode.class.getSimpleName());
		booleanFilters.addItem("Comment Node Visibility", UmlCommentNode.class.getSimpleName());
	}

	/**
	 * Used during testing to setup the required parameters
	 *
	 * @param args String array containing all command line arguments
	 */
	private void evaluateCommandLineArguments(String[] args) {

		// Recognised arguments are "--eclipse", "--test" and anything ending in .lisp,
		// case-insensitively. A .lisp path that does not exist is ignored, and a later one
		// replaces an earlier one. templatePath becomes the file's directory, so /work/defs.lisp
		// gives /work. If the canonical path fails, templatePath keeps its previous value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("--eclipse")) {
				isDevEnv = true;
			}
			else if (args[i].toLowerCase().endsWith(".lisp")) {
				templateDefuns = new File(args[i]);
				if (!templateDefuns.exists()) {
					templateDefuns = null;
				}
				else {
					try {
						templatePath = templateDefuns.getCanonicalPath();
						templatePath = templatePath.substring(0, templatePath.lastIndexOf(File.separatorChar));
					} catch (IOException e) {
					}
				}
			}
			else if (args[i].equalsIgnoreCase("--test")) {
				isTestSuite = true;
			}
		}
	}

	/**
	 * Returns a boolean for indicating if the program is running
	 * @return boolean
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns a boolean indicating if the program is loading files
	 * @return boolean
	 */
	public boolean openingDiagrams() {
		return openingDiagrams;
	}

	/**
	 * Getter for determining if the program is running as a stand alone
	 *
	 * @return boolean
	 */
	public boolean isStandAlone() {
		return isStandAlone;
	}

	/**
	 * Returns a boolean indicating if the program is run in development mode
	 *
	 * @return boolean
	 */
	public boolean isDevEnv() {
		return isDevEnv;
	}

	/**
	 * Called to find and load default files as well as hook the program up to the
	 * various drawpanels
	 */
	public void initializeFilesAndDisplay() {

		// Names carry the agent name so different agents do not share file or handler names;
		// stand-alone mode uses "test".
		speechActFilename = "speechAct-" + agentname;
		actionLevelFilename = "actionLvl-" + agentname;
		instanceViewFilename = "instanceView-" + agentname;

		paletteName = "Social Commitment Theory-" + agentname;
		paletteFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "palettes" + File.separator + paletteName + ".uxf");

		//find the palettes and resources for the agent
		if (!isStandAlone) { //found in the users home directory under /.casa/extensions/
			// Resource root is ~/.casa/extensions/ inside an agent, <working dir>/jars/ in
			// development, and the working directory otherwise. It always ends with a separator
			// because extractNecessaryFiles appends names to it directly.
			jarLocation = System.getProperty("user.home") + File.separator + ".casa" + File.separator + "extensions" + File.separator;
		}
		else if (isDevEnv) { //found in directory jars
			jarLocation = System.getProperty("user.dir") + File.separator + "jars" + File.separator;
		}
		else { //found in the users execution directory
			jarLocation = System.getProperty("user.dir") + File.separator;
		}
		//used in creating the palette later
		if (!paletteFile.exists())
			paletteFile.getParentFile().mkdirs();
		// The palette file is removed when the JVM exits.
		paletteFile.deleteOnExit();

		// Extraction runs before readTemplates because the stand-alone default template is read
		// from the umletFiles folder unpacked here.
		extractNecessaryFiles(jarLocation);

		readTemplates();

		//create interface object
		createUML();

		manager = new UmlLayoutManager(null, main); //sets the layout manager in pre-existing constructor
		createDiagramFiles(); //sets up the UXF info for the palettes

		//display the pallettes in the window
		main.doOpen(instanceViewFile.getPath());
		main.doOpen(actionLevelFile.getPath());
		main.doOpen(speechActFile.getPath());
		((StandaloneGUI) main.getGUI()).getGuiBuilder().getPaletteList().setSelectedIndex(main.getPaletteNames().indexOf(paletteName));
	}

	/**
	 * This function is repeated as needed to load the files and diagrams
	 *
	 * @param instancePresent    is the instance diagram loaded and ready to use
	 * @param actionPresent      is the action diagram loaded and ready to use
	 * @param speechActPresent   is the speech action diagram loaded and ready to use
	 */
	public synchronized void rerun(final boolean instancePresent, final boolean actionPresent, final boolean speechActPresent) {

		// Runs only while the interface is live and a load is pending. openingDiagrams is cleared
		// at the end of a successful pass, so later calls return at once until filesOpenChecker
		// sets it again.
		if (!isRunning || !openingDiagrams)
			return;

		//if its not loaded then there's nothing else to do this cycle
		if (((StandaloneGUI) main.getGUI()).getCurrentDiagram() == null || ((StandaloneGUI) main.getGUI()).getCurrentDiagram().getHandler() == null || main.getPaletteNames().size() == 0 || main.getDiagrams().size() < 3) {
			// Umlet has not finished opening: there is no current diagram or handler yet, no
			// palettes, or fewer than three diagrams. The same call is re-queued on the event
			// thread with the same flags until it has.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					rerun(instancePresent, actionPresent, speechActPresent);
				}
			});

			return;
		}

		// One-time setup. The first pass sets filesOpenCheckerRunning at its end, so passes
		// triggered later by reopened diagrams skip this.
		if (!filesOpenCheckerRunning) {
			manager = new UmlLayoutManager(null, main); //sets the layout manager in pre-existing constructor
			addPaletteBackgroundPopup();
		}
		refreshPalette();

		//find the three diagram draw panels in VelvaNo
		for (DiagramHandler d : main.getDiagrams()) {
			// A diagram is found by its handler name, matched case-insensitively against the names
			// built in initializeFilesAndDisplay. A true present flag means that diagram is
			// already wired and is skipped.
			if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(instanceViewFilename) && !instancePresent) {
				instanceDP = d.getDrawPanel();
				instanceDP.addContainerListener(new DiagramContainerListener());
				instanceDP.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent e) {
						// Each time the instance panel becomes visible its layout is rebuilt.
						if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && instanceDP.isShowing()) {
							manager.reset(instanceDiagram, null); //triger this diagram to load as the default display
						}
					}
				});
				instanceHandler = instanceDP.getHandler();
				addInstanceBackgroundPopups();
			}
			else if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(actionLevelFilename) && !actionPresent) {
				actionDP = d.getDrawPanel();
				actionDP.addContainerListener(new DiagramContainerListener());
				actionHandler = actionDP.getHandler();
				addActionBackgroundPopups();
			}
			else if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(speechActFilename) && !speechActPresent) {
				speechActDP = d.getDrawPanel();
				speechActDP.addContainerListener(new DiagramContainerListener());
				speechActHandler = speechActDP.getHandler();
				addSpeechActBackgroundPopups();
			}
		}

		currentDiagram = main.getGUI().getCurrentDiagram().getHandler().getName();

		//create the corresponding UmlNodes for the diagrams
		if (!speechActPresent) {
			customElement.setHandlerAndInitListeners(speechActHandler);
			regularElement.setHandlerAndInitListeners(speechActHandler);
			relationElement.setHandlerAndInitListeners(speechActHandler);
			speechActDiagram = new UmlBlankNodeSpeechAct(speechActHandler, customElement, regularElement, relationElement, booleanFilters, popupMaker, lispCommandNodes, isTestSuite);
			addSpeechActBackgroundPopups();
		}
		if (!actionPresent) {
			customElement.setHandlerAndInitListeners(actionHandler);
			regularElement.setHandlerAndInitListeners(actionHandler);
			relationElement.setHandlerAndInitListeners(actionHandler);
			actionLevelDiagram = new UmlBlankNodeAction(actionHandler, customElement, regularElement, relationElement, booleanFilters, popupMaker, lispCommandNodes, isTestSuite);
			// With an agent, its UmlTempAgent is added first so it is child 0 and becomes the
			// layout focus below. Stand-alone, the diagram has no agent node.
			if (myAgent != null) {
				UmlTempAgent agentActionDiag = new UmlTempAgent(myAgent, actionLevelDiagram);
				actionLevelDiagram.addChild(agentActionDiag);
			}
			populateDiagram(actionLevelDiagram);
			if (myAgent != null && actionLevelDiagram.getMyUmlChildren().size() > 0)
				manager.reset(actionLevelDiagram, actionLevelDiagram.getMyUmlChildren().get(0));
			else
				manager.reset(actionLevelDiagram, null);
		}
		if (!instancePresent) {
			//creates the instance view node which gets its information from the agent running this VelvaNo
			customElement.setHandlerAndInitListeners(instanceHandler);
			regularElement.setHandlerAndInitListeners(instanceHandler);
			relationElement.setHandlerAndInitListeners(instanceHandler);
			// In stand-alone mode myAgent is null and is passed as it is.
			instanceDiagram = new UmlAgentBox(myAgent, instanceHandler, customElement, regularElement, relationElement, booleanFilters, popupMaker, lispCommandNodes, isTestSuite);
			instanceDiagram.setVisibility(true);
			instanceDiagram.addElement();
			manager.reset(instanceDiagram, null);
		}

		// Marks loading done; filesOpenChecker waits for this before checking the diagrams.
		openingDiagrams = false;

		// The property-pane listener and the polling checker are started on the first pass only.
		if (!filesOpenCheckerRunning) {
			//disables property window on panels that shouldn't show it
			main.getGUI().getPropertyPane().getTextComponent().addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {}
				public void mousePressed(MouseEvent e) {}
				public void mouseReleased(MouseEvent e) {}
				// Over the instance view the property pane shows the tooltip "Disabled"; leaving
				// the pane clears it.
				public void mouseEntered(MouseEvent e) {
					updateCurrentDiagram();
					if (currentDiagram.equalsIgnoreCase(instanceViewFilename))
						main.getGUI().getPropertyPane().getTextComponent().setToolTipText("Disabled");
				}
				public void mouseExited(MouseEvent e) {
					main.getGUI().getPropertyPane().getTextComponent().setToolTipText(null);
				}
			});
			//find the diagrams but both displays take a while to load, this function says call again many times until it works
			filesOpenChecker(System.currentTimeMillis());
			filesOpenCheckerRunning = true;
		}
	}

	/**
	 * Poll the files to ensure they're loaded luckily UXF is fast so this won't take long
	 */
	public synchronized void filesOpenChecker(final long startTime) {

		if (!isRunning)
			return;

		// Each pass waits until at least 3000 ms after its start time and until no load is
		// pending, re-queuing itself on the event queue meanwhile. A pass started at time t first
		// checks at t + 3000 or later.
		if (System.currentTimeMillis() - startTime < 3000 || openingDiagrams) {//the files should have loaded by 3 seconds
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					filesOpenChecker(startTime);
				}
			});
			return;
		}

		boolean instancePresent = false;
		boolean actionPresent = false;
		boolean speechActPresent = false;

		//would look silly if the one UXF File always opened before this one but realistically
		//wouldn't ever be a problem in practice left it in for completenss
		for (DiagramHandler d : main.getDiagrams()) {
			if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(instanceViewFilename))
				instancePresent = true;
			else if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(actionLevelFilename))
				actionPresent = true;
			else if (d.getDrawPanel().getHandler().getName().equalsIgnoreCase(speechActFilename))
				speechActPresent = true;
		}

		// Any diagram whose handler is no longer listed is reopened from its temp file. rerun then
		// rebuilds it, using the flags of those still present.
		if (!instancePresent)
			main.doOpen(instanceViewFile.getPath());
		if (!actionPresent)
			main.doOpen(actionLevelFile.getPath());
		if (!speechActPresent)
			main.doOpen(speechActFile.getPath());

		// openingDiagrams is set again so the rerun below is not turned away by its own guard.
		if (!instancePresent || !actionPresent || !speechActPresent) {
			final boolean instance = instancePresent;
			final boolean action = actionPresent;
			final boolean speech = speechActPresent;
			openingDiagrams = true;
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					rerun(instance, action, speech);
				}
			});
		}

		// The checker restarts with a fresh start time, so it keeps polling every 3 seconds or
		// more until isRunning becomes false.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				filesOpenChecker(System.currentTimeMillis());
			}
		});
	}

	public void populateDiagram(UmlNode n) {
		// Adds elements depth-first: the node, each contains relation and its child subtree, the
		// transition relations, then the extra elements of each attribute's multi-elements. Null
		// multi-elements are skipped, and every attribute is cast to UmlObjectAttribute.
		n.addElement();
		for (UmlContains c : n.getMyContainsRelations()) {
			c.addElement();
			populateDiagram(c.getMyChild());
		}
		for (UmlTransTo s : n.getMyTransRelations()) {
			s.addElement();
		}
		for (UmlLispVariable p : n.getMyUmlAttributes()) {
			for (UmlMultiElement me : ((UmlObjectAttribute) p).getAllMultiElements()) {
				if (me == null)
					continue;
				for (UmlElement e : me.getAdditionalElements()) {
					e.addElement();
				}
			}
		}
	}

	/**
	 * Creates a conversation node from palette text or a name and adds it under parent. Text
	 * containing ':' is cut after the colon and the character following it. A name of the form
	 * "defun FromFile file" refers to an imported defun, and its first word is the defun name.
	 */
	public UmlConversationSpeechAct conversationParser(String s, UmlNode parent) {
		updateCurrentDiagram();
		UmlConversationSpeechAct c = null;
		String name = s;

		//clean up code text
		if (name.contains(":"))
			name = ParsingUtility.NewLineParser(name.substring(name.indexOf(":") + 2));

		// When nested under a conversation or conditional, a defun that is neither local nor
		// imported makes the call first recurse at the topmost parent, creating and saving the
		// root conversation.
		if (parent instanceof UmlConversation || parent instanceof UmlConditional) {
			if (lispCommandNodes.getCommand(name) == null && (!name.contains(" FromFile ") || searchThroughImports(name.substring(0, name.indexOf(" "))) == null)) {
				conversationParser(s, parent.getTopmostParent()); //this will be the root conversation
				//This last one might not actually exist
			}

			// parentConv is the parent itself or, for a conditional, its owning conversation.
			UmlConversationSpeechAct parentConv = (UmlConversationSpeechAct) (parent instanceof UmlConversationSpeechAct ? parent : ((UmlConditional) parent).getParentConversation());
			c = new UmlConversationSpeechAct(name, null, parent);
			parent.addConversation(c);
			UmlObjectValue val = c.getMyUmlAttributes().get(0).getChildValByName("conversation-name", "REQ");
			String type = val.getType();//in theory all other types should be on new line
			// For REQ, OPTIONAL or KEY names the child gets an alias: convAlias plus its index in
			// parent's children, so index 2 gives convAlias2.
			if (type.equalsIgnoreCase("REQ") || type.equalsIgnoreCase("OPTIONAL") || type.equalsIgnoreCase("KEY")) {
				String aliasName = "convAlias" + parent.getMyUmlChildren().indexOf(c);

				//update auxiliary properties of parent
				String parentPanel = parentConv.getElement().getPanelAttributes();
				// The alias line goes right after an existing AUX header. Otherwise a new AUX
				// section is inserted before REQ, so in that case the parent text must contain
				// REQ.
				if (parentPanel.contains("AUX")) {
					parentPanel = parentPanel.substring(0, parentPanel.indexOf("AUX")) + "AUX\n  +" + aliasName + " -> \"" + aliasName + "\"\n" + parentPanel.substring(parentPanel.indexOf("AUX") + 3);
				}
				else {
					parentPanel = parentPanel.substring(0, parentPanel.indexOf("REQ")) + "AUX\n  +" + aliasName + " -> \"" + aliasName + "\"\n  " + parentPanel.substring(parentPanel.indexOf("REQ"));
				}
				parentConv.getElement().setPanelAttributes(parentPanel);
				parentConv.updateDiagramChanges(this);
				//update key parameter of child
				String childPanel = c.getElement().getPanelAttributes();
				String replaceLine = ParsingUtility.NewLineParser(childPanel.substring(childPanel.indexOf("conversation-name")));
				childPanel = childPanel.replace(replaceLine, "conversation-name -> " + aliasName);
				c.getElement().setPanelAttributes(childPanel);
				c.updatePassedParameters();
				c.setPositionAndDimensions();
				c.repaintElement();
			}
			manager.reset(parent, c);
		}
		else {
			//check that the conversation doesn't already exist
			if (lispCommandNodes.getCommand(name) == null && (!name.contains(" FromFile ") || searchThroughImports(name.substring(0, name.indexOf(" "))) == null)) {
				c = new UmlConversationSpeechAct(name, parent);
				saveToPalettes(name, c.getLispRepresentation());
			}
			else {
				c = new UmlConversationSpeechAct(name, null, parent);
			}
			parent.addConversation(c);
			manager.reset(speechActDiagram, c);
		}
		parent.propogateVisibilitySettings();
		// The new node is left as the only selection in the speech act panel.
		speechActDP.getSelector().deselectAll();
		speechActDP.getSelector().select(c.getElement());
		return c;
	}

	public UmlCodeNode codeNodeParser(String s, UmlNode parent) {
		updateCurrentDiagram();
		UmlCodeNode c = null;
		String name = s;
		if (s.contains(":"))
			name = ParsingUtility.NewLineParser(s.substring(s.indexOf(":") + 2));
		name = name.trim();

		String code = null;
		// Case-insensitive linear search of the working commands.
		for (Pair<String, LispCommandNode> command : lispCommandNodes.getCommands()) { //overly slow?
			if (command.getFirst().equalsIgnoreCase(name)) {
				code = command.getSecond().toString();
				break;
			}
		}

		//check that the code node doesn't already exist
		if (code == null) {
			code = "()";
			c = new UmlCodeNode(name, parser.parseFile(code, isTestSuite).get(0).getSecond(), parent);
			saveToPalettes(name, c.getLispRepresentation());
		}
		else {
			c = new UmlCodeNode(name, parser.parseFile(code, isTestSuite).get(0).getSecond(), parent);
		}
		parent.addCode(c);

		manager.reset(speechActDiagram, c);
		parent.propogateVisibilitySettings();
		speechActDP.getSelector().deselectAll();
		speechActDP.getSelector().select(c.getElement());
		return c;
	}

	public UmlCommentNode commentNodeParser(String s, UmlNode parent) {
		updateCurrentDiagram();
		UmlCommentNode c = null;
		String name = s;
		if (s.contains(":"))
			name = ParsingUtility.NewLineParser(s.substring(s.indexOf(":") + 2));
		name = name.trim();

		String code = null;
		for (Pair<String, LispCommandNode> command : lispCommandNodes.getCommands()) { //overly slow?
			if (command.getFirst().equalsIgnoreCase(name)) {
				code = command.getSecond().toString();
				break;
			}
		}

		//checks that the comment block doesn't already exist
		if (code == null) {
			code = ";comment";
			c = new UmlCommentNode(name, parser.parseFile(code, isTestSuite).get(0).getSecond(), parent);
			if (parent instanceof UmlBlankNode)
				saveToPalettes(name, c.getLispRepresentation());
		}
		else {
			c = new UmlCommentNode(name, parser.parseFile(code, isTestSuite).get(0).getSecond(), parent);
		}
		parent.addComment(c);

		manager.reset(speechActDiagram, c);
		parent.propogateVisibilitySettings();
		speechActDP.getSelector().deselectAll();
		speechActDP.getSelector().select(c.getElement());
		return c;

	}

	public LispCommandNode conversationGetter(String s) {
		String name = s;
		// Only text containing "Template:" is cut down to the name; anything else is looked up as
		// given. Returns null for unknown names.
		if (name.contains("Template:"))
			name = ParsingUtility.NewLineParser(name.substring(name.indexOf(":") + 2)).trim();
		return lispCommandNodes.getCommand(name);
	}

	/**
	 * Tracks the click and drag state of the mouse on a text component
	 */
	public class TextSelectionListener implements MouseMotionListener, MouseListener {
		boolean clicked = false;
		boolean dragged = false;
		JTextComponent textComp = null;

		public void setTextComponent(JTextComponent t) {
			textComp = t;
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2)
				clicked = false;
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			clicked = true;
		}

		public void mouseReleased(MouseEvent e) {
			if (dragged){
				dragged = false;
			}
			clicked = false;
		}

		public void mouseDragged(MouseEvent e) {
			dragged = true;
		}

		public void mouseMoved(MouseEvent e) {
		}

	}

	/**
	 * Tracks a candidate drop target while the node held in drag moves on the speech act or action
	 * diagram; other diagrams are ignored.
	 */
	public class DragAndHighlightListener implements ComponentListener {

		@Override
		public void componentHidden(ComponentEvent e) {

		}

		@Override
		public void componentMoved(ComponentEvent cEvent) {

			updateCurrentDiagram();
			UmlNode diagram = null;
			if (currentDiagram.equalsIgnoreCase(speechActFilename)) {
				diagram = speechActDiagram;
			}
			else if (currentDiagram.equalsIgnoreCase(actionLevelFilename)) {
				diagram = actionLevelDiagram;
			}
			else //not on a proper diagram so nothing to do
				return;

			GridElement ge = ((StandaloneGUI) main.getGUI()).getCurrentDiagram().getElementToComponent(cEvent.getComponent());

			if (ge == null) { //elements in the palette won't have a coresponding grid element
				//do nothing
			}
			else {
				//nodes change position during the drag so can change what node is owning which other node
				UmlNode owner = diagram.findOwningNode(ge);

				if (owner == null) {
					//do nothing
				}
				else if (owner != drag) {
					//do nothing
				}
				else {
					// drop is set only to a visible, non-policy overlapping node that is not
					// already owner's parent; in every other case it is cleared.
					UmlNode overlap = diagram.findOverlap(owner);

					if (overlap == null) { //there is no overlapping node but have to selection highlighting
						drop = null;
					}
					else if (overlap instanceof UmlPolicy) { //policies shouldn't be re-parented
						drop = null;
					}
					else if (owner == overlap.getParent()) {
						drop = null;
					}
					else if (overlap.isVisible()) { //otherwise you wouldn't see it
						drop = overlap;
					}
					else { //it's hidden so don't bother
						drop = null;
					}
				}
			}
		}

		@Override
		public void componentResized(ComponentEvent e) {
		}

		@Override
		public void componentShown(ComponentEvent e) {

		}
	}

	/**
	 * Turns palette items dropped on a diagram into real nodes. Elements are told apart by their
	 * text labels "Template:", "Generic Code Node:" and "Comment Node:".
	 */
	public class DiagramContainerListener implements ContainerListener {
		public void componentAdded(ContainerEvent e) {
			GridElement ge = ((StandaloneGUI) main.getGUI()).getCurrentDiagram().getElementToComponent(e.getChild());
			if (ge == null)
				return;
			else if (ge.getHandler().equals(speechActHandler)) { //its in the speech act diagram
				final UmlNode diagram = speechActDiagram;
				final DiagramHandler handler = speechActHandler;
				// Elements already owned by a node are ignored, so only fresh drops are parsed.
				if (diagram != null && !diagram.elementExists(ge)) {
					String panelAttrs = ge.getPanelAttributes(); //get the text from the element;

					if (panelAttrs.contains("Template:")) {
						// The raw palette copy is removed now and the node is built later on the
						// event queue. panelAttrs is read before the removal.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								conversationParser(panelAttrs, diagram);
							}
						});
						handler.getDrawPanel().removeElement(ge);
					}
					else if (panelAttrs.contains("Generic Code Node:")) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								codeNodeParser(panelAttrs, diagram);
							}
						});
						handler.getDrawPanel().removeElement(ge);
					}
					else if (panelAttrs.contains("Comment Node:")) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								commentNodeParser(panelAttrs, diagram);
							}
						});
						handler.getDrawPanel().removeElement(ge);
					}
					diagram.propogateVisibilitySettings();
					manager.reset(diagram, diagram);
				}

			}
			else if (ge.getHandler().equals(actionHandler)) { //its in the action level diagram
				final UmlNode diagram = actionLevelDiagram;
				final DiagramHandler handler = actionHandler;
				// As on the speech act diagram, elements already owned by a node are ignored.
				if (diagram != null && !diagram.elementExists(ge)) {
					String panelAttrs = ge.getPanelAttributes(); //get the text from the element;
					if (panelAttrs.contains("Template:")) {
						// On the action diagram a template opens the meta-variable popup instead
						// of creating a node directly.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								LispCommandNode convRep = conversationGetter(panelAttrs);
								PopupForMetaVar pfmv = new PopupForMetaVar(null, convRep, gI, isTestSuite);
								pfmv.setVisible(true);
							}
						});
						handler.getDrawPanel().removeElement(ge);
					}
					//These types of nodes can only exist at the top-level and can't be reused :(
					else if (panelAttrs.contains("Generic Code Node:") || panelAttrs.contains("Comment Node:")) {
						handler.getDrawPanel().removeElement(ge);
					}
					diagram.propogateVisibilitySettings();
					manager.reset(diagram, diagram);
				}

			}
			else if (ge.getHandler().equals(instanceHandler)) { //its in the instance diagram
				String panelAttrs = ge.getPanelAttributes(); //get the text from the element;

				instanceDiagram.findOwningNode(ge);

				//These types of nodes can only exist at the top-level and can't be reused
				if (panelAttrs.contains("Template:") || panelAttrs.contains("Generic Code Node:") || panelAttrs.contains("Comment Node:")) {
					instanceHandler.getDrawPanel().removeElement(ge);
				}
				// As on the other diagrams, elements already owned by a node are ignored.
				else if (!instanceDiagram.elementExists(ge)) {
					//this drawpanel is just a representation so there is no real functionality for others
					instanceDiagram.propogateVisibilitySettings();
					manager.reset(instanceDiagram, instanceDiagram);
				}
			}
		}

		@Override
		public void componentRemoved(ContainerEvent e) {

		}
	}

	public void returnFromPopup(LispCommandNode rep) {
		// A null result is ignored. Otherwise the conversation is added to the action diagram and
		// becomes the focus.
		if (rep == null)
			return;
		UmlConversation concreteConv = new UmlConversationAction(rep, actionLevelDiagram);
		actionLevelDiagram.addConversation(concreteConv);
		setAsFocus(actionLevelDiagram, concreteConv);

	}

	public void addInstanceBackgroundPopups() {
		JPopupMenu jpm = new JPopupMenu();
		jpm.add(InstanceMenuItem("Slow down animation"));
		jpm.add(InstanceMenuItem("Speed up animation"));
		jpm.addSeparator();
		jpm.add(InstanceMenuItem("Clear Error Nodes"));
		jpm.addSeparator();
		JMenu visMenu = new JMenu("Visibility Selections");
		for (VisibilityItem i : booleanFilters.getItems()) {
			visMenu.add(new ObservingRadioButton(i, this));
		}
		jpm.add(visMenu);
		instanceDP.remove(instanceDP.getComponentPopupMenu()); //just in case
		instanceDP.setComponentPopupMenu(jpm);
	}

	public void addSpeechActBackgroundPopups() {
		JPopupMenu speechActPopup = new JPopupMenu();
		speechActPopup.add(speechActMenuItem("Create Comment Block"));
		speechActPopup.add(speechActMenuItem("Create Generic Code Block"));
		speechActPopup.add(speechActMenuItem("Open/Create Conversation..."));
		speechActPopup.addSeparator();
		speechActPopup.add(speechActMenuItem("Import Template File..."));
		speechActPopup.add(speechActMenuItem("Create Working Templates File.."));
		speechActPopup.add(speechActMenuItem("Open Working Templates File..."));
		speechActPopup.add(speechActMenuItem("Save Working Templates To File..."));
		speechActPopup.addSeparator();
		speechActPopup.add(speechActMenuItem("Parse diagram changes"));
		speechActPopup.add(speechActMenuItem("Clear diagram"));
		speechActPopup.add(speechActMenuItem("Clear Error Nodes"));
		speechActPopup.addSeparator();
		JMenu visMenu = new JMenu("Visibility Selections");
		for (VisibilityItem i : booleanFilters.getItems()) {
			visMenu.add(new ObservingRadioButton(i, this));
		}
		speechActPopup.add(visMenu);
		// Any earlier popup is removed first, since rerun calls this builder again whenever the
		// diagram is rebuilt.
		speechActDP.remove(speechActDP.getComponentPopupMenu());
		speechActDP.setComponentPopupMenu(speechActPopup);
	}

	public void addActionBackgroundPopups() {
		JPopupMenu actionPopup = new JPopupMenu();
		actionPopup.add(actionLevelMenuItem("Open agent init file..."));
		actionPopup.add(actionLevelMenuItem("Create agent init file..."));
		actionPopup.addSeparator();
		actionPopup.add(actionLevelMenuItem("Import Template File..."));
		actionPopup.addSeparator();
		actionPopup.add(actionLevelMenuItem("Parse diagram changes"));
		actionPopup.addSeparator();
		actionPopup.add(actionLevelMenuItem("Show all Open Nodes"));
		actionPopup.add(actionLevelMenuItem("Switch View"));
		actionPopup.add(actionLevelMenuItem("Clear Error Nodes"));
		actionPopup.addSeparator();
		JMenu visMenu = new JMenu("Visibility Selections");
		for (VisibilityItem i : booleanFilters.getItems()) {
			visMenu.add(new ObservingRadioButton(i, this));
		}
		actionPopup.add(visMenu);
		actionDP.remove(actionDP.getComponentPopupMenu());
		actionDP.setComponentPopupMenu(actionPopup);
	}

	public void addPaletteBackgroundPopup() {
		JPopupMenu palettePopup = new JPopupMenu();
		palettePopup.add(paletteMenuItem("Show/Hide Comments"));
		main.getPalettePanel().setComponentPopupMenu(palettePopup);
		setPaletteBackgroundTooltipText();
	}

	public void setPaletteBackgroundTooltipText() {
		// HTML tooltip listing the working file's canonical path, then the imported file names
		// under their own heading when any exist.
		StringBuilder tooltipText = new StringBuilder("<HTML><P><b><u>Working File:</u></b><br>");
		try {
			tooltipText.append(templateDefuns.getCanonicalPath()).append("<br>");
		} catch (IOException e) {
			Trace.log("CASA Umlet - Internal Error", "Error getting path information for working templates file: " + templateDefuns.toString(), e);
			UmlNode.errorMessage("Error getting path information for working templates file:\n" + templateDefuns.toString(), isTestSuite);
		}
		if (importedLispCommandNodes.size() > 0) {
			tooltipText.append("<b><u>Imported File(s):</u></b><br>");
		}
		for (Pair<String, AbstractLispFile> importtee : importedLispCommandNodes) {
			tooltipText.append(importtee.getFirst()).append("<br>");
		}

		main.getPalettePanel().setToolTipText(tooltipText.toString());
	}

	public JMenuItem paletteMenuItem(final String label) {
		JMenuItem jmi = new JMenuItem(label);

		jmi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (label.equalsIgnoreCase("Show/Hide Comments")) {
					hidePaletteComments();
				}
			}
		});

		return jmi;
	}

	public JMenuItem speechActMenuItem(final String label) {
		// The handlers dispatch on the label text, case-insensitively. Labels must match those
		// passed in addSpeechActBackgroundPopups exactly, including the two dots of "Create
		// Working Templates File..".
		JMenuItem jmi = new JMenuItem(label);

		if (label.equalsIgnoreCase("Import Template File...")) {
			jmi.setToolTipText("import other template files to work with");
		}
		else if (label.equalsIgnoreCase("Save Working Templates To File...")) {
			jmi.setToolTipText("saves the working templates");
		}
		else if (label.equalsIgnoreCase("Create Working Templates File..")) {
			jmi.setToolTipText("create a new file to add templates to");
		}
		else if (label.equalsIgnoreCase("Clear diagram")) {
			jmi.setToolTipText("removes all elements from the diagram");
		}
		else if (label.equalsIgnoreCase("Clear Error Nodes")) {
			jmi.setToolTipText("removes accidental copies from the diagram");
		}
		else if (label.equalsIgnoreCase("Parse diagram changes")) {
			jmi.setToolTipText("validate changes made through the text editor");
		}
		else if (label.equalsIgnoreCase("Open Working Templates File...")) {
			jmi.setToolTipText("changes the working template file");
		}
		else if (label.equalsIgnoreCase("Create Generic Code Block")) {
			jmi.setToolTipText("adds a new generic code block to the templates");
		}
		else if (label.equalsIgnoreCase("Create Comment Block")) {
			jmi.setToolTipText("adds a new comment block to the templates");
		}
		else if (label.equalsIgnoreCase("Open/Create Conversation...")) {
			jmi.setToolTipText("opens a defun from templates or adds a new one");
		}

		jmi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getID() == ActionEvent.ACTION_PERFORMED) {
					if (label.equalsIgnoreCase("Import Template File...")) {
						importTemplatesFromFile();
					}
					else if (label.equalsIgnoreCase("Save Working Templates To File...")) {
						saveTemplatesToFile();
					}
					else if (label.equalsIgnoreCase("Create Working Templates File..")) {
						createTemplatesFile();
					}
					else if (label.equalsIgnoreCase("Clear diagram")) {
						clearSpeechActDiagram();
					}
					else if (label.equalsIgnoreCase("Clear Error Nodes")) {
						clearSpeechActErrors();
					}
					else if (label.equalsIgnoreCase("Parse diagram changes")) {
						parseDiagramChangesSpeechAct();
					}
					else if (label.equalsIgnoreCase("Open Working Templates File...")) {
						openNewTemplates();
					}
					else if (label.equalsIgnoreCase("Create Generic Code Block")) {
						addCodeBlockToSpeechActDiagram();
					}
					else if (label.equalsIgnoreCase("Create Comment Block")) {
						addCommentBlockToSpeechActDiagram();
					}
					else if (label.equalsIgnoreCase("Open/Create Conversation...")) {
						addConversationToSpeechActDiagram();
					}
				}
			}
		});

		return jmi;
	}

	public JMenuItem actionLevelMenuItem(final String label) {
		JMenuItem jmi = new JMenuItem(label);

		if (label.equalsIgnoreCase("Open agent init file...")) {
			jmi.setToolTipText("opens a new lisp file node");
		}
		else if (label.equalsIgnoreCase("Create agent init file...")) {
			jmi.setToolTipText("create file through a save dialogue");
		}
		else if (label.equalsIgnoreCase("Import Template File...")) {
			jmi.setToolTipText("import other template files to work with");
		}
		else if (label.equalsIgnoreCase("Parse diagram changes")) {
			jmi.setToolTipText("validate changes made through the text editor");
		}
		else if (label.equalsIgnoreCase("Clear Error Nodes")) {
			jmi.setToolTipText("removes accidental copies from the diagram");
		}
		else if (label.equalsIgnoreCase("Show all Open Nodes")) {
			jmi.setToolTipText("opens any nodes that were hidden");
		}
		else if (label.equalsIgnoreCase("Switch View")) {
			jmi.setToolTipText("view conversations in their called form");
		}

		jmi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getID() == ActionEvent.ACTION_PERFORMED) {
					if (label.equalsIgnoreCase("Import Template File...")) {
						importTemplatesFromFile();
					}
					else if (label.equalsIgnoreCase("Open agent init file...")) {
						String searchPath = null;
						// The chooser starts from the path of the most recently added file node,
						// if there is one.
						if (actionLevelDiagram.getAllFileNodes().size() > 0) {
							searchPath = actionLevelDiagram.getAllFileNodes().lastElement().getFilePath();
						}
						openAgentInitFile(getFileByChooser(searchPath, "lisp"));
					}
					else if (label.equalsIgnoreCase("Create agent init file...")) {
						createAgentInitFile(createValidFileAction());
					}
					else if (label.equalsIgnoreCase("Parse diagram changes")) {
						parseDiagramChangesActionLevel();
					}
					else if (label.equalsIgnoreCase("Clear Error Nodes")) {
						clearActionLevelErrors();
					}
					else if (label.equalsIgnoreCase("Show all Open Nodes")) {
						showAllOpenAction();
					}
					else if (label.equalsIgnoreCase("Switch View")) {
						switchViewAction();
					}
				}
			}
		});

		return jmi;
	}

	public JMenuItem InstanceMenuItem(final String label) {
		// The stand-alone flag is captured when the menu is built. In stand-alone mode every item,
		// Clear Error Nodes included, only shows a notice.
		final boolean standAlone = isStandAlone;
		JMenuItem jmi = new JMenuItem(label);

		if (label.equalsIgnoreCase("Slow down animation")) {
			jmi.setToolTipText("doubles the time between animation frames");
		}
		else if (label.equalsIgnoreCase("Speed up animation")) {
			jmi.setToolTipText("halves the time between animation frames");
		}
		else if (label.equalsIgnoreCase("Clear Error Nodes")) {
			jmi.setToolTipText("removes accidental copies from the diagram");
		}

		jmi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getID() == ActionEvent.ACTION_PERFORMED) {
					if (!standAlone) {
						if (label.equalsIgnoreCase("Slow down animation")) {
							instanceDiagram.increaseAnimationTime();
						}
						else if (label.equalsIgnoreCase("Speed up animation")) {
							instanceDiagram.decreaseAnimationTime();
						}
						else if (label.equalsIgnoreCase("Clear Error Nodes")) {
							clearInstanceErrors();
						}
					}
					else {
						//pop a notice
						JPanel jp = new JPanel();
						jp.setLayout(new GridLayout(0, 1));
						jp.add(new JLabel("Animation is disabled when running Stand-Alone."));
						jp.add(new JLabel("Run instead within the context of an agent."));
						JOptionPane.showConfirmDialog(jf, jp, "Animation Error", JOptionPane.DEFAULT_OPTION);
					}
				}
			}
		});

		return jmi;
	}
	//Palette pop-up Listener Actions

	//used to hide the palette comments from the palette window
	public void hidePaletteComments() {
		showPaletteComments = !showPaletteComments;
		manager.doPaletteLayout(lispCommandNodes.getCommands(), gI, showPaletteComments);
	}

	//Speech Act diagram pop-up Listener Actions
	public void clearSpeechActDiagram() {
		speechActDiagram.removeChildren();
		speechActDiagram.setChildrenVisible(false);
		speechActDP.removeAll();
		speechActDP.repaint();
	}

	public void clearSpeechActErrors() {
		// Elements owned by no node are collected first and removed after the scan, so the panel's
		// list is not changed while it is iterated.
		Vector<GridElement> removes = new Vector<GridElement>();
		for (GridElement e : speechActDP.getAllEntities()) {
			if (speechActDiagram.findOwningNode(e) == null)
				removes.add(e);
		}
		for (GridElement e : removes) {
			speechActDP.removeElement(e);
		}
		manager.reset(speechActDiagram, speechActDiagram);
		speechActDiagram.propogateVisibilitySettings();
	}

	public void parseDiagramChangesSpeechAct() {

		// Iterates over a copy so compareAndUpdate may change the diagram's children.
		for (UmlNode n : (Vector<UmlNode>) speechActDiagram.getMyUmlChildren().clone()) {
			n.compareAndUpdate(gI);
		}
		manager.reset(speechActDiagram, speechActDiagram);
		speechActDP.getSelector().deselectAll();
	}

	public void addCodeBlockToSpeechActDiagram() {
		// Numbering is one more than the count of commands that are neither comments nor
		// conversations, so with two code defuns the new node is "Code 3".
		int codeCounter = 1;
		for (Pair<String, LispCommandNode> c : (Vector<Pair<String, LispCommandNode>>) lispCommandNodes.getCommands().clone()) {
			if (c.getSecond() instanceof CommentNode) //if statment in case user actually calls code nodes 'Generic doe Node'
				continue;
			else if (c.getSecond() instanceof DefunNode && c.getSecond().getNonCommentChildNumber(c.getSecond().getNumberOfNonCommentNodes()).getCommand().equalsIgnoreCase("conversation"))
				continue;
			else
				codeCounter++;
		}
		codeNodeParser("Generic Code Node:\nCode " + codeCounter, speechActDiagram);
	}

	public void addCommentBlockToSpeechActDiagram() {
		// Numbered one past the count of comment commands: three comments give "Comment 4".
		int commentCounter = 1;
		for (Pair<String, LispCommandNode> c : (Vector<Pair<String, LispCommandNode>>) lispCommandNodes.getCommands().clone()) {
			if (c.getSecond() instanceof CommentNode) {
				commentCounter++;
			}
		}
		commentNodeParser("Comment Node:\nComment " + commentCounter, speechActDiagram);
	}

	public void addConversationToSpeechActDiagram() {
		JPanel jp = new JPanel();
		new GridLayout(2, 1);
		jp.setLayout(new GridLayout(2, 1));
		jp.add(new JLabel("Please select a pre-exsiting conversation or provide a name for a new conversation"));
		JPanel jpsub = new JPanel();
		jpsub.add(new JLabel("Specify Name:"));
		JTextArea jtb = new JTextArea("new-name");
		jtb.setSize(1000, 20);
		jtb.setPreferredSize(jtb.getSize());
		jtb.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp = new JScrollPane(jtb);
		jsp.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp);
		jpsub.add(new JLabel("Or Select From:"));
		JComboBox options = new JComboBox();
		// "-------" marks separators: one at the top and one before each import's entries.
		// Imported defuns are listed as "name FromFile file", the form conversationParser looks up
		// in the imports.
		options.addItem("-------");
		for (Pair<String, LispCommandNode> n : lispCommandNodes.getCommands()) {
			if (n.getSecond() instanceof DefunNode && n.getSecond().getNonCommentChildNumber(n.getSecond().getNumberOfNonCommentNodes()).getCommand().equalsIgnoreCase("conversation")) {
				options.addItem(n.getFirst());
			}
		}

		for (Pair<String, AbstractLispFile> imported : importedLispCommandNodes) {
			options.addItem("-------");
			for (Pair<String, LispCommandNode> n : imported.getSecond().getCommands()) {
				if (n.getSecond() instanceof DefunNode) {
					options.addItem(n.getFirst() + " FromFile " + imported.getFirst());
				}
			}
		}
		jpsub.add(options);
		jp.add(jpsub);
		boolean validName = false;
		while (!validName) {
			if (JOptionPane.showConfirmDialog(jf, jp, "Add Conversation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				String nameSelected = "";
				// A list choice takes precedence over the text field.
				if (!((String) options.getSelectedItem()).equalsIgnoreCase("-------")) {
					nameSelected = (String) options.getSelectedItem();
				}
				else if (nameSelected.length() == 0) {
					try {
						nameSelected = jtb.getText().trim();
					} catch (NullPointerException ex) {
						jp = new JPanel();
						jp.add(new JLabel("Error: Null Pointer Exception\n" + ex.getStackTrace()));
						JOptionPane.showConfirmDialog(jf, jp, "Internal Error", JOptionPane.DEFAULT_OPTION);
						return;
					}
					// Typed names lose newlines and tabs and have spaces turned into dashes, so
					// "my conv" becomes "my-conv".
					nameSelected = nameSelected.replaceAll("\n", "");
					nameSelected = nameSelected.replaceAll("\t", "");
					nameSelected = nameSelected.replaceAll(" ", "-");
				}
				// The placeholder "new-name" is refused and the dialog shown again; cancel leaves
				// without changes.
				if (nameSelected.equalsIgnoreCase("new-name")) {
					JPanel jpErr = new JPanel();
					jpErr.add(new JLabel("Error: You cannot use the default name"));
					JOptionPane.showConfirmDialog(jf, jpErr, "Invalid Operation", JOptionPane.DEFAULT_OPTION);
				}
				else {//okay to proceed
					validName = true;
					conversationParser(nameSelected, speechActDiagram);
				}
			}
			else { //canceled the action
				return;
			}
		}
	}

	/**
	 * Opened a lisp file node in the Action level view
	 *
	 * @param f The file to be opened
	 */
	public void openAgentInitFile(File f) {
		if (f == null)
			return;
		boolean alreadyOpen = false;
		// A file counts as open if a top-level file node has the same name, case-insensitively. In
		// that case nothing happens and no message is shown.
		for (UmlNode n : (Vector<UmlNode>) actionLevelDiagram.getMyUmlChildren().clone()) {
			if (n instanceof UmlFileNode && n.getName().equalsIgnoreCase(f.getName())) {
				alreadyOpen = true;
				break;
			}
		}
		// The .lisp suffix check is case-sensitive.
		if (f.getName().trim().endsWith(".lisp") && !alreadyOpen) {
			new AbstractLispFile(parser.parseFile(jf, f, isTestSuite)); //so that I can have the 'errors'
			UmlFileNode newFile = new UmlFileNode(f.getPath(), actionLevelDiagram); //so I can have the UmlNodes
			actionLevelDiagram.addChild(newFile);
			manager.reset(actionLevelDiagram, newFile);
		}
		else if (!alreadyOpen) {
			JPanel jp = new JPanel();
			jp.setLayout(new GridLayout(0, 1));
			jp.add(new JLabel("The selected file is not a lisp file."));
			jp.add(new JLabel("Lisp files should end in '.lisp'"));
			JOptionPane.showConfirmDialog(jf, jp, "File Error", JOptionPane.DEFAULT_OPTION);
		}

	}

	/**
	 * The current agent is looking for a file in which to dump the lisp code want to make sure it's a valid file name
	 */
	public File createValidFileAction() {

		boolean invalid = true;
		File newFile = null;
		// Repeats the save dialog until the name is valid; cancel or an IO error returns null.
		while (invalid) {
			invalid = false;
			newFile = saveFileByChooser("packageName.className.init.lisp", null);
			if (newFile == null) { //close window
				return null;
			}
			try {
				invalid = checkFileNameInvalid(newFile);
			} catch (IOException e) {
				UmlNode.errorMessage("Cannot retrieve file path information from system.\nCreating files appears to be disabled causing IOException." + e.getMessage(), isTestSuite);
				Trace.log("Error", "Creating agent init files appears to be disabled causing IOException", e);
				return null;
			}
			if (invalid) {
				UmlNode.errorMessage("That filename/path combination is being used by another node.", isTestSuite);
			}
		}
		return newFile;
	}

	public boolean checkFileNameInvalid(File newFile) throws IOException {
		// A name is invalid if it is the default name or a canonical path already used by a
		// top-level file node or a child of a UmlTempAgent, compared case-insensitively. Every
		// child of a UmlTempAgent is treated as a UmlFileNode.
		if (newFile.getName().equalsIgnoreCase("packageName.className.init.lisp")) {//make sure nothing serious would be named that
			UmlNode.errorMessage("You cannot use the default name", isTestSuite);
			return true;
		}
		for (UmlNode n : (Vector<UmlNode>) actionLevelDiagram.getMyUmlChildren().clone()) {
			if (n instanceof UmlFileNode) {
				if (((UmlFileNode) n).getFilePath().equalsIgnoreCase(newFile.getCanonicalPath()))
					return true;
			}
			else if (n instanceof UmlTempAgent) {
				for (UmlNode n2 : (Vector<UmlNode>) n.getMyUmlChildren().clone()) {
					if (((UmlFileNode) n2).getFilePath().equalsIgnoreCase(newFile.getCanonicalPath()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates a lisp file node in the Action level view
	 *
	 * @param newFile The file to be created
	 */
	public void createAgentInitFile(File newFile) {
		if (newFile == null)
			return;
		try {
			// The node stores the canonical path, the form checkFileNameInvalid compares against.
			actionLevelDiagram.addFile(new UmlFileNode(newFile.getCanonicalPath(), actionLevelDiagram));
			manager.reset(actionLevelDiagram, actionLevelDiagram.getMyUmlChildren().lastElement());
		} catch (IOException e) {
			UmlNode.errorMessage("Cannot retrieve file path information from system.\n" + e.getMessage(), isTestSuite);
			Trace.log("Error", "Create agent init file caused IOException", e);
		}
	}

	public void parseDiagramChangesActionLevel() {
		Vector<UmlNode> actionCopies = (Vector<UmlNode>) actionLevelDiagram.getMyUmlChildren().clone();
		for (UmlNode n : actionCopies) {
			// Errors are reported per node with its 0-based position in the copied list, and each
			// child of a file node is checked as well.
			if (!n.updateDiagramChanges(this)) {
				UmlNode.errorMessage("The top level node " + n.getName() + " which is number " + actionCopies.indexOf(n) + " has errors.", isTestSuite);
			}
			if (n instanceof UmlFileNode) { //save file action
				Vector<UmlNode> fileCopies = (Vector<UmlNode>) n.getMyUmlChildren().clone();
				for (UmlNode fn : fileCopies) {
					if (!fn.updateDiagramChanges(this)) {
						UmlNode.errorMessage("The node " + fn.getName() + " which is number " + fileCopies.indexOf(fn) + " under file " + n.getName() + " has errors.", isTestSuite);
					}
				}
			}
		}
		manager.reset(actionLevelDiagram, actionLevelDiagram);
		actionDP.getSelector().deselectAll();
	}

	public void clearActionLevelErrors() {
		Vector<GridElement> removes = new Vector<GridElement>();
		for (GridElement e : actionDP.getAllEntities()) {
			if (actionLevelDiagram.findOwningNode(e) == null)
				removes.add(e);
		}
		for (GridElement e : removes) {
			actionDP.removeElement(e);
		}
		manager.reset(actionLevelDiagram, actionLevelDiagram);
		actionLevelDiagram.propogateVisibilitySettings();
	}

	/**
	 * Opens any nodes that were hidden from the view
	 */
	public void showAllOpenAction() {
		// Children are hidden and then shown, ending all visible.
		actionLevelDiagram.setChildrenVisible(false);
		actionLevelDiagram.setChildrenVisible(true);
	}

	/**
	 * Changes the view between a tree view and called view (redundant)
	 */
	public void switchViewAction() {
		actionLevelDiagram.switchView();
		manager.reset(actionLevelDiagram, null);
	}

	public void clearInstanceErrors() {
		Vector<GridElement> removes = new Vector<GridElement>();
		for (GridElement e : instanceDP.getAllEntities()) {
			if (instanceDiagram.findOwningNode(e) == null)
				removes.add(e);
		}
		for (GridElement e : removes) {
			instanceDP.removeElement(e);
		}
		manager.reset(instanceDiagram, instanceDiagram);
		instanceDiagram.propogateVisibilitySettings();
	}

	public DocumentFilter createDocumentFilter(boolean allowLispChars) {
		return new CustomDocumentFilter(allowLispChars);
	}

	/**
	 * Called when the focus is released from the node by another one becoming selected causing this node / whatever it triggers to update itself
	 *
	 * @param nodeName - the name of the node whose changes should be saved
	 */
	public void saveTemplateChanges(String nodeName) {
		for (UmlNode c : (Vector<UmlNode>) speechActDiagram.getMyUmlChildren().clone()) {
			// Only the top-level node whose trimmed name matches nodeName is saved; names compare
			// case-insensitively.
			if (!c.getName().trim().equalsIgnoreCase(nodeName.trim())) { //don't check nodes that aren't relevent
				continue;
			}
			LispCommandNode lcn = lispCommandNodes.getCommand(c.getName()); //I've been saving the old version* up until now
			LispCommandNode clcn = c.getLispRepresentation(); //I'm saving a copy of the new version
			if (lcn == null) { //the Node may not have any corresponding text like (add-meta-var)
				lispCommandNodes.addCommand(c.getName(), clcn);
			}
			else {
				// Texts are compared trimmed and case-insensitively. An unchanged node only
				// triggers a relayout and returns, skipping the palette refresh and the dirty
				// flag.
				if (!lcn.toString().trim().equalsIgnoreCase(clcn.toString().trim()))
					lispCommandNodes.swapCommand(c.getName(), clcn); //replace command node here
				else {//no change was made so don't bother
					manager.reset(speechActDiagram, speechActDiagram);
					return;
				}
			}
			dirtyPalettes = true;
			// A changed conversation closes every other conversation that calls it.
			if (c instanceof UmlConversation) {
				closeConvCalls(nodeName);
			}
			speechActDP.getSelector().deselectAll();
			break;
		}
		// All three diagrams are pointed at the updated command list.
		speechActDiagram.setLispFile(lispCommandNodes);
		actionLevelDiagram.setLispFile(lispCommandNodes);
		instanceDiagram.setLispFile(lispCommandNodes);

		refreshPalette();

		//may change look, either through a repaint on the element or a carryover from the above
		manager.reset(speechActDiagram, speechActDiagram); //the changes will not show unless refreshed
	}

	public void swapTemplateName(String oldName, String newName) {
		lispCommandNodes.renameCommand(oldName, newName);
		//can't do manager.reset(speechActDiagram, speechActDiagram);,
		//because the palette isn't part of the speech diagram and is not
		//referenced so can't refresh with it
		dirtyPalettes = true;
		refreshPalette();
	}

	public void saveToPalettes(String name, LispCommandNode lcn) {
		lispCommandNodes.addCommand(name, lcn);
		manager.doPaletteLayout(lispCommandNodes.getCommands(), this, showPaletteComments); //instead of calling refresh
		dirtyPalettes = true;
	}

	/**
	 * Closes any conversations that call this defun
	 *
	 * @param name - the name of the convesation whose calls should be closed
	 */
	public void closeConvCalls(String name) {
		for (int i = 0; i < speechActDiagram.getMyUmlChildren().size(); i++) {
			UmlNode c = speechActDiagram.getMyUmlChildren().get(i);
			if (!(c instanceof UmlConversation) || c.getName().equalsIgnoreCase(name)) {
				continue;
			}
			else if (((UmlConversation) c).getAllConvoNames().contains(name)) {
				speechActDiagram.removeChild(c); //what of the calling relations though?
				i--; //the next node has moved into this index
			}
		}
	}

	/**Saves the working palettes to the setected working file.
	 */
	public void saveTemplatesToFile() {
		// The test suite writes straight to the working file without a dialog.
		File outFile = isTestSuite ? templateDefuns : saveFileByChooser(templateDefuns.getName(), templatePath);
		if (outFile != null) {
			try {
				templatePath = outFile.getCanonicalPath();
			} catch (IOException e1) {
				templatePath = null;
				Trace.log("Error", "Could not use the canonicalPath of the chosen defuns outfile: '" + outFile.getName() + "'\nUsing null instead.", e1);
			}
			try {
				// Every command is written as its text plus a newline, in palette order, and the
				// chosen file then becomes the working file.
				try (FileOutputStream outStream = new FileOutputStream(outFile)) {
					//This method does not keep package info
					for (Pair<String, LispCommandNode> code : (Vector<Pair<String, LispCommandNode>>) lispCommandNodes.getCommands().clone())
						outStream.write((code.getSecond().toString() + "\n").getBytes());
				}
				templateDefuns = outFile;
				// templatePath is cut back to the file's directory.
				templatePath = templatePath.substring(0, templatePath.lastIndexOf(File.separatorChar));
				// The new working file may share a name with an import, which is then dropped.
				removeDuplicateImports();
				dirtyPalettes = false;
				setPaletteBackgroundTooltipText();
			} catch (FileNotFoundException e) {
				UmlNode.errorMessage("Could not write templates to the user specified file\n A security manager may be preventing write access", isTestSuite);
				Trace.log("CASA Umlet - File Error", "Could not write templates to user specified file\n A security manager may be preventing write access");
				e.printStackTrace();
			} catch (SecurityException e) {
				//assume that the security manager is preventing file writes
				UmlNode.errorMessage("Could not write templates to the user specified file\n A security manager may be preventing write access", isTestSuite);
				Trace.log("CASA Umlet - File Error", "Could not write templates to user specified file\n A security manager may be preventing write access");
				e.printStackTrace();
			} catch (IOException e) {
				UmlNode.errorMessage("IOException occurred writing templates to the user specified file", isTestSuite);
				Trace.log("CASA Umlet - File Error", "IOException occurred writing templates to the user specified file");
				e.printStackTrace();
			}
		}
	}

	public void createTemplatesFile() {

		File newTemplates = isTestSuite ? templateDefuns : saveFileByChooser(templateDefuns.getName(), templatePath);
		if (newTemplates != null) {
			// The chosen file becomes the working file; readTemplates reparses it and recomputes
			// templatePath as its directory.
			templateDefuns = newTemplates;
			try {
				templatePath = newTemplates.getCanonicalPath();
			} catch (IOException e1) {
				templatePath = null;
				Trace.log("Error", "Could not use the canonicalPath of the chosen defuns outfile: '" + newTemplates.getName() + "'\nUsing null instead.", e1);
			}
			readTemplates();
			refreshPalette();
			setPaletteBackgroundTooltipText();
		}
	}

	/**
	 * Save the lisp code contained in this file node to the top level Lisp file
	 *
	 * @param fileNode the file node to be saved
	 */
	public void saveFileNodeToFile(UmlFileNode fileNode) {
		String fileName = fileNode.getName();
		// The suggested name always ends in .init.lisp, so "agent" becomes "agent.init.lisp".
		fileName = fileNode.getName().endsWith(".init.lisp") ? fileName : fileName + ".init.lisp";
		try {
			boolean invalid = true;
			File outFile = null;
			// The dialog repeats until the path is free. The default name is refused, and cancel
			// leaves without writing.
			while (invalid) {
				invalid = false;
				outFile = saveFileByChooser(fileName, fileNode.getFilePath().substring(0, fileNode.getFilePath().lastIndexOf(File.separatorChar)));
				if (outFile == null) { //canceled the save
					return;
				}
				if (outFile.getName().equalsIgnoreCase("packageName.className.init.lisp")) {//user's shouldn't but maybe do this
					UmlNode.errorMessage("You should not use the default name", isTestSuite);
					invalid = true;
					continue;
				}
				//out file is a new file check if it is already in use
				for (UmlNode n : (Vector<UmlNode>) actionLevelDiagram.getMyUmlChildren().clone()) {
					if (n instanceof UmlFileNode) {
						// The node being saved may keep its own path.
						if (n.equals(fileNode))
							continue;
						else if (((UmlFileNode) n).getFilePath().equalsIgnoreCase(outFile.getCanonicalPath())) {
							invalid = true;
							break;
						}
					}
					else if (n instanceof UmlTempAgent) {
						for (UmlNode n2 : (Vector<UmlNode>) n.getMyUmlChildren().clone()) {
							if (((UmlFileNode) n2).getFilePath().equalsIgnoreCase(outFile.getCanonicalPath())) {
								if (n2.equals(fileNode))
									continue;
								invalid = true;
								break;
							}
						}
						if (invalid)
							break;
					}
				}
				//at this point we have a file that doesn't match other nodes
				if (invalid)
					UmlNode.errorMessage("That filename/path combination is being used by another node.", isTestSuite);
			}
			// The node takes the chosen name and canonical path before anything is written.
			actionDP.getSelector().deselectAll();
			fileNode.setName(outFile.getName());
			fileNode.setFilePath(outFile.getCanonicalPath());
			fileNode.makeElement();
			fileNode.repaintElement();
			try (FileOutputStream outStream = new FileOutputStream(outFile)) {
				Vector<UmlNode> copies = (Vector<UmlNode>) fileNode.getMyUmlChildren().clone();
				for (UmlNode n : copies) {
					// Children that fail this last check are skipped. Conversations are written in
					// their calling form, other nodes as their lisp text.
					if (!n.updateDiagramChanges(this)) { //one last error check
						UmlNode.errorMessage("Can't save '" + n.getName() + "' which is node number " + copies.indexOf(n) + "\ndue to compile errors.\bIt will be skipped.", isTestSuite);
						continue;
					}
					else if (n instanceof UmlConversation) { //needs to be put as a call
						outStream.write((((UmlConversation) n).makeCallingLispRepresentation().toString("", true, true, true) + "\n").getBytes());
					}
					else {
						outStream.write((n.getLispRepresentation().toString() + "\n").getBytes());
					}
				}
			}
			dirtyPalettes = false;
		} catch (FileNotFoundException e) {
			UmlNode.errorMessage("Could not write lisp code to the user specified file\n A security manager may be preventing write access", isTestSuite);
			Trace.log("CASA Umlet - File Error", "Could not write lisp code to user specified file\n A security manager may be preventing write access");
			e.printStackTrace();
		} catch (SecurityException e) {
			//assume that the security manager is preventing file writes
			UmlNode.errorMessage("Could not write lisp code to the user specified file\n A security manager may be preventing write access", isTestSuite);
			Trace.log("CASA Umlet - File Error", "Could not write lisp code to user specified file\n A security manager may be preventing write access");
			e.printStackTrace();
		} catch (IOException e) {
			UmlNode.errorMessage("IOException occurred writing to the user specified file", isTestSuite);
			Trace.log("CASA Umlet - File Error", "IOException occurred writing to the user specified file");
			e.printStackTrace();
		}
	}

	/**
	 * Creates a dialogue box asking for the elements of governing conversations.
	 * These are arranged such that they will direct the user by first displaying
	 * the basic elements of a production rule then an item of extra information at the
	 * end. The user will be able to retrace their steps and fill in the extra variables
	 *
	 * @return lcn - the LispCommandNode to go on the successful completion of the form
	 */
	public LispCommandNode buildGlobalPolicyPopup() {

		String name = "", ante = "", prec = "", post = "", cons = "", docs = "";
		LispCommandNode antecedent = null, precondition = null, postcondition = null, consequent = null, documentation = null;
		boolean alwaysApply = false, lastResort = false;

		JPanel jp = new JPanel();

		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS)); //the sections are stacked vertically
		JLabel title = new JLabel("Please complete the following noting that changes to the documentation are not yet supported:");
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(title);

		JPanel jpsub = new JPanel();
		jpsub.setAlignmentX(Component.LEFT_ALIGNMENT);
		jpsub.setLayout(new GridLayout(5, 2));
		jpsub.add(new JLabel("Policy Name:"));
		JTextArea jtname = new JTextArea("global-policy-name-###");
		jtname.setSize(1000, 20);
		jtname.setPreferredSize(jtname.getSize());
		jtname.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp = new JScrollPane(jtname);
		jsp.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp);
		jpsub.add(new JLabel("Antecedent:"));
		JTextArea jtante = new JTextArea("`(nil)");
		jtante.setSize(1000, 20);
		jtante.setPreferredSize(jtante.getSize());
		jtante.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp2 = new JScrollPane(jtante);
		jsp2.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp2);
		jpsub.add(new JLabel("Precondition:"));
		JTextArea jtprec = new JTextArea("nil");
		jtprec.setSize(1000, 20);
		jtprec.setPreferredSize(jtprec.getSize());
		jtprec.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp3 = new JScrollPane(jtprec);
		jsp3.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp3);
		jpsub.add(new JLabel("Postcondition:"));
		JTextArea jtpost = new JTextArea("nil");
		jtpost.setSize(1000, 20);
		jtpost.setPreferredSize(jtpost.getSize());
		jtpost.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp4 = new JScrollPane(jtpost);
		jsp4.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp4);
		jpsub.add(new JLabel("Consequent:"));
		JTextArea jtcons = new JTextArea("`(nil)");
		jtcons.setSize(1000, 20);
		jtcons.setPreferredSize(jtcons.getSize());
		jtcons.getDocument().putProperty("filterNewlines", Boolean.TRUE);
		JScrollPane jsp5 = new JScrollPane(jtcons);
		jsp5.setPreferredSize(new Dimension(100, 40));
		jpsub.add(jsp5);
		jp.add(jpsub);

		JPanel jpsub2 = new JPanel(); //an extra panel allow the text area to be bigger and allow the alignment to work
		jpsub2.setAlignmentX(Component.LEFT_ALIGNMENT);
		jpsub2.setSize(100, 100);
		jpsub2.setPreferredSize(jpsub2.getSize());
		jpsub2.setLayout(new GridLayout(2, 1));
		jpsub2.add(new JLabel("Documentation:"));
		JTextArea jtdocs = new JTextArea("enter a description for this global policy");
		jtdocs.setSize(1000, 80);
		jtdocs.setPreferredSize(jtdocs.getSize());
		JScrollPane jsp6 = new JScrollPane(jtdocs);
		jsp6.setPreferredSize(new Dimension(100, 100));
		jpsub2.add(jsp6);
		jp.add(jpsub2);

		JPanel jpsub3 = new JPanel();
		jpsub3.setAlignmentX(Component.LEFT_ALIGNMENT);
		JRadioButton JG = new JRadioButton("just global");
		JG.setSelected(true);//the default preference

		JRadioButton AA = new JRadioButton("always-apply");
		JRadioButton LR = new JRadioButton("last-resort");

		ButtonGroup jbg = new ButtonGroup();
		jbg.add(JG);
		jbg.add(AA);
		jbg.add(LR);

		jpsub3.add(JG);
		jpsub3.add(AA);
		jpsub3.add(LR);
		jp.add(jpsub3);

		boolean validPolicy = false;
		while (!validPolicy) {
			// In test-suite mode the dialog is skipped and the default field values are used.
			if (isTestSuite || JOptionPane.showConfirmDialog(jf, jp, "Add Policy", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) { //if false it drops down and returns null
				name = jtname.getText().trim();
				ante = jtante.getText().trim();
				prec = jtprec.getText().trim();
				post = jtpost.getText().trim();
				cons = jtcons.getText().trim();
				docs = jtdocs.getText().trim();
				alwaysApply = AA.isSelected();
				lastResort = LR.isSelected();
				//clean up for errors
				name = name.replaceAll("\n", "-");
				name = name.replaceAll("\t", "");
				name = name.replaceAll(" ", "-");
				ante = ante.replaceAll("\n", "-");
				ante = ante.replaceAll("\t", "");
				prec = prec.replaceAll("\n", "-");
				prec = prec.replaceAll("\t", "");
				post = post.replaceAll("\n", "-");
				post = post.replaceAll("\t", "");
				cons = cons.replaceAll("\n", "-");
				cons = cons.replaceAll("\t", "");
				// An empty name, or the placeholder left by a previous attempt, puts
				// "name-required" in the field and shows the dialog again.
				if (name.length() == 0 || name.equalsIgnoreCase("name-required")) {
					jtname.setText("name-required");
				}
				else {
					validPolicy = true; //might be a better way to do this but this works
					// Blank fields fall back to `(nil) for antecedent and consequent and to nil
					// for the conditions.
					if (ante.length() == 0) {
						ante = "`(nil)";
					}
					if (prec.length() == 0) {
						prec = "nil";
					}
					if (post.length() == 0) {
						post = "nil";
					}
					if (cons.length() == 0) {
						cons = "`(nil)";
					}
					if (docs.length() != 0) {
						while (docs.contains("\"\"")) {
							docs = docs.replaceAll("\"\"", "\""); //collapse doubled quotes
						}
						docs = "\"" + docs + "\"";
					}
					else {
						docs = "\"This Node Has No Attached Documentation\"";
					}
					// The result is shaped (agent.put-policy (policy ANTE CONS DOCS :precondition
					// PREC :postcondition POST :name NAME) FLAG). FLAG is :always-apply T,
					// :last-resort T, or empty for just global.
					String policyDef = "(agent.put-policy (policy " + ante + "\n"
							+ cons + "\n" + docs + "\n" +
							":precondition " + prec + "\n" +
							":postcondition " + post + "\n" +
							" :name " + name + "\n" + ")\n" +
							(alwaysApply ? ":always-apply T" : (lastResort ? ":last-resort T" : "")) + "\n)";

					// Only the first parsed command is returned. A null or empty parse offers a
					// retry, and declining returns null.
					Vector<Pair<String, LispCommandNode>> commands = parser.parseFile(policyDef, isTestSuite); //there should be one
					if (commands != null && commands.size() > 0)
						return commands.get(0).getSecond(); //success
					else { //there was a parse error with the policy
						JPanel jperr = new JPanel();
						jperr.setLayout(new GridLayout(3, 1));
						jperr.add(new JLabel("There was an error creating the policy:"));
						jperr.add(new JLabel(parser.getErrorMessage()));
						jperr.add(new JLabel("Do you want to try again?"));
						if (JOptionPane.showConfirmDialog(jf, jperr, "Error in Policy", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
							validPolicy = false;
						}
						else
							return null;
					}
				}
			}
			else { //canceled the action
				return null;
			}
		}
		return null; //if it makes it this far then nothing
	}

	/**
	 * Returns the focused diagram
	 *
	 * @return the UmlNode representing the currently focused drawpanel
	 */
	public UmlNode getCurrentDiagram() {
		updateCurrentDiagram();

		// Returns null when the showing panel is none of the three diagrams.
		if (currentDiagram.equalsIgnoreCase(speechActFilename))
			return speechActDiagram;
		else if (currentDiagram.equalsIgnoreCase(actionLevelFilename))
			return actionLevelDiagram;
		else if (currentDiagram.equalsIgnoreCase(instanceViewFilename))
			return instanceDiagram;
		else
			return null;
	}

	/**
	 * Updates the stored value for the currently selected diagram
	 */
	public void updateCurrentDiagram() {
		// Takes the first showing diagram; if none is showing, currentDiagram keeps its last
		// value.
		for (DiagramHandler d : main.getDiagrams()) {
			if (d.getDrawPanel().isShowing()) {
				currentDiagram = d.getName();
				return;
			}
		}
	}

	/**
	 * Returns the zoom factor of the currently displayed diagram
	 *
	 * @return the zoom factor
	 */
	public float getCurrentZoomLevel() {
		updateCurrentDiagram();
		if (currentDiagram.equalsIgnoreCase(speechActFilename)) {
			return getZoomLevelSpeech();
		}
		else if (currentDiagram.equalsIgnoreCase(actionLevelFilename)) {
			return getZoomLevelAction();
		}
		else {
			return getZoomLevelInstance();
		}

	}

	/**
	 * Returns the zoom factor of the speech act diagram
	 *
	 * @return the zoom factor
	 */
	public float getZoomLevelSpeech() {
		return speechActHandler.getZoomFactor();
	}

	/**
	 * Returns the zoom factor of the action level diagram
	 *
	 * @return the zoom factor
	 */
	public float getZoomLevelAction() {
		return actionHandler.getZoomFactor();
	}

	/**
	 * Returns the zoom factor of the instance diagram
	 *
	 * @return the zoom factor
	 */
	public float getZoomLevelInstance() {
		return instanceHandler.getZoomFactor();
	}

	public void doUMLcloseActions() {
		isRunning = false; //shut down listeners before start clearing their listenees, race condition otherwise occurs.
		//force shutdown of timers that are polling; a start that failed early has no action diagram yet
		if (actionLevelDiagram != null)
			for (UmlNode n : actionLevelDiagram.getMyUmlChildren()) {
				if (n instanceof UmlTempAgent) {
					((UmlTempAgent) n).stopWorkerIfRunning();
				}
			}
		if (main == null)
			return;
		if (dirtyPalettes) {
			JPanel jp = new JPanel();
			jp.add(new JLabel("The working templates appear to have changed."));
			jp.add(new JLabel("Would you like to save changes?"));
			// The save prompt is skipped in test-suite mode.
			if (!isTestSuite && JOptionPane.showConfirmDialog(jf, jp, "Closing", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				saveTemplatesToFile();
			}
		}
		main.closeProgram();
	}

	public void createUML() {
		main = Main.getInstance();

		((StandaloneGUI) main.getGUI()).getGuiBuilder().getMainSplit().setDividerLocation(0.7);
		((StandaloneGUI) main.getGUI()).getGuiBuilder().getRightSplit().setDividerLocation(jf.getHeight() / 2); //doesn't work right
		JFrame jfUmlet = ((StandaloneGUI) main.getGUI()).getMainFrame();
		Component[] cps = jfUmlet.getComponents();
		// Umlet's own root pane is moved into jf. The casts rely on Umlet's component order: root
		// pane first in the frame, layered pane second in the root pane, menu bar second in the
		// layered pane.
		JRootPane jrp = (JRootPane) cps[0];
		jf.add(jrp);
		cps = jrp.getComponents();
		JLayeredPane layeredPane = ((JLayeredPane) cps[1]);
		cps = layeredPane.getComponents();
		JMenuBar menuBar = (JMenuBar) cps[1];
		cps = menuBar.getComponents();
		// cps is a snapshot of the menu bar; menus and toggle buttons are removed from it.
		for (int i = 0; i < cps.length; i++) {
			if (cps[i] instanceof JMenu || cps[i] instanceof JToggleButton)
				menuBar.remove(cps[i]);
		}
		//try to add a pop-up that allows user to save templates or close anyway
		jf.addInternalFrameListener(new InternalFrameListener() {
			public void internalFrameOpened(InternalFrameEvent e) {}
			public void internalFrameClosing(InternalFrameEvent e) {
				doUMLcloseActions();
			}
			public void internalFrameClosed(InternalFrameEvent e) {}
			public void internalFrameIconified(InternalFrameEvent e) {}
			public void internalFrameDeiconified(InternalFrameEvent e) {}
			public void internalFrameActivated(InternalFrameEvent e) {}
			public void internalFrameDeactivated(InternalFrameEvent e) {}
		});
		// Closing runs doUMLcloseActions from internalFrameClosing, before the frame is disposed.
		jf.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);

		// Umlet custom-element script for the shared custom shape. The three circles are centred
		// at x 10, 30 and 50 with radius 10, so they span x 0-20, 20-40 and 40-60. These are the
		// close, hide-children and show-children bands tested in executeMinMaxCloseOp.
		customCode = new StringBuilder();
		customCode.append("int y=textHeight();\n");
		customCode.append("int counter=0;\n");
		customCode.append("drawRectangle(0,0,width,height);\n");
		customCode.append("drawCircle(10,10,10);\n");
		customCode.append("print(\"x\",6,15);\n");
		customCode.append("drawCircle(30,10,10);\n");
		customCode.append("print(\"_\",27,9);\n");
		customCode.append("drawCircle(50,10,10);\n");
		customCode.append("print(\"+\",45,15);\n");
		customCode.append("y = y+20;\n");
		// Text lines before the first "--" are centred. After it, lines starting with a tab print
		// at x 10 and the rest are left-aligned. Each "--" draws a separator and bumps counter,
		// and every line advances y by what the print call returns plus 20 - textHeight().
		customCode.append("for(String textline : textlines) {\n");
		customCode.append("\tif(textline.equalsIgnoreCase(\"--\")){\n");
		customCode.append("\t\tdrawLineHorizontal(y-textHeight());\n");
		customCode.append("\t\tcounter++;\n");
		customCode.append("\t} else {\n");
		customCode.append("\t\tif(counter==0){\n");
		customCode.append("\t\t\ty += printCenter(textline,y);\n");
		customCode.append("\t\t} else if(textline.startsWith(\"\t\")){\n");
		customCode.append("\t\t\ty += print(textline,10,y);\n");
		customCode.append("\t\t} else {\n");
		customCode.append("\t\t\ty += printLeft(textline,y);\n");
		customCode.append("\t\t}\n");
		customCode.append("\t\ty+=(20-textHeight());\n");
		customCode.append("\t}\n");
		customCode.append("}\n");

		//creates 3 shapes to use, convential box, relation arrows and curly box
		customElement = main.getCustomelementcompiler().genEntity(customCode.toString());
		// Template shapes shared by all diagrams are the custom box, a plain class box and a
		// relation arrow. rerun points them at each diagram's handler in turn.
		regularElement = new com.umlet.element.Class(main);
		relationElement = new Relation(main);
		relationElement.setAdditionalAttributes("1000;1000;1010;1010");
		relationElement.setPanelAttributes("lt=->>\nbg=white\nfg=black\n");

		// Look-and-feel failures are only logged; start-up carries on with the current look.
		try {
			//sets the system's look. Java is so plain without it
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			//this makes tooltips stand out better against other backgrounds
			UIManager.put("ToolTip.border", BorderFactory.createLineBorder(new Color(0, 0, 0)));
		} catch (ClassNotFoundException e) {
			Trace.log("CASE Umlet - Error", "system look and feel class not found");
			e.printStackTrace();
		} catch (InstantiationException e) {
			Trace.log("CASE Umlet - Error", "system look and feel class not instantiable");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Trace.log("CASE Umlet - Error", "system look and feel class denies access");
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			Trace.log("CASE Umlet - Error", "system look and feel class unsupported");
			e.printStackTrace();
		}

		if (isStandAlone)
			jf.validate();
	}

	public Main getMain() {
		return main;
	}

	/**
	 * Creates the three UXF files which store information about the three UML diagrams
	 */
	public void createDiagramFiles() {
		// Each diagram file is rewritten on every start with a zoom level of 10 and one empty text
		// element at 0,0 sized 10x10. The file names are the diagram names that rerun matches
		// against handler names.
		String fileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<diagram program=\"umlet\" version=\"12.0\">\n";
		String zoomLevel = "<zoom_level>10</zoom_level>\n";
		String startTitle = "<element>\n<type>com.umlet.element.custom.Text</type>\n<coordinates>\n<x>0</x>\n<y>0</y>\n<w>10</w>\n<h>10</h>\n</coordinates>\n<panel_attributes>";
		String endTitle = "</panel_attributes>\n<additional_attributes/>\n</element>";

		String fileFooter = "</diagram>\n";

		String path = null;
		try {
			path = System.getProperty("java.io.tmpdir") + File.separator;

			instanceViewFile = new File(path + instanceViewFilename + ".uxf");
			actionLevelFile = new File(path + actionLevelFilename + ".uxf");
			speechActFile = new File(path + speechActFilename + ".uxf");

			// Removed when the JVM exits.
			instanceViewFile.deleteOnExit();
			actionLevelFile.deleteOnExit();
			speechActFile.deleteOnExit();

			instanceViewFile.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(instanceViewFile)) {
				os.write(fileHeader.getBytes());
				os.write(zoomLevel.getBytes());
				os.write(startTitle.getBytes());
				os.write("".getBytes());
				os.write(endTitle.getBytes());
				os.write(fileFooter.getBytes());
			}

			try (OutputStream os = new FileOutputStream(actionLevelFile)) {
				os.write(fileHeader.getBytes());
				os.write(zoomLevel.getBytes());
				os.write(startTitle.getBytes());
				os.write("".getBytes());
				os.write(endTitle.getBytes());
				os.write(fileFooter.getBytes());
			}

			try (OutputStream os = new FileOutputStream(speechActFile)) {
				os.write(fileHeader.getBytes());
				os.write(zoomLevel.getBytes());
				os.write(startTitle.getBytes());
				os.write("".getBytes());
				os.write(endTitle.getBytes());
				os.write(fileFooter.getBytes());
			}
		} catch (IOException e) {
			// A write failure ends start-up through failOpen.
			Trace.log("CASA Umlet - Internal Error", "Error writing default .uxf files:\n" + e.toString());
			UmlNode.errorMessage(new StringBuilder().append("Error writing default .uxf files:\nPATH: ").append(path).append("\n").append(e.toString()).append("\nThe Program will now close.").toString(), isTestSuite);
			failOpen();
		}
	}

	/**
	 * Getter for all loaded defuns
	 *
	 * @return the current abstract lisp file the Umlet is using
	 */
	public AbstractLispFile getLispCommandNodes() {
		return lispCommandNodes;
	}

	/**
	 * Creates an open file dialogue starting at the given path
	 *
	 * @return The selected file from the File choosing dialog
	 */
	public File getFileByChooser(String defaultPath, String extensionFilter) {
		// A null path starts at the chooser's default directory; cancel returns null.
		JFileChooser chooser = new JFileChooser(defaultPath); //should be able to catch null returns

		chooser.setFileHidingEnabled(false); //parsed files begin with a . and should not otherwise be hidden

		FileNameExtensionFilter filter = new FileNameExtensionFilter("Lisp Files", extensionFilter);
		chooser.setFileFilter(filter);

		int returnVal = chooser.showOpenDialog(jf);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	/**
	 * Creates a save file dialogue
	 *
	 * @return The selected file from the File choosing dialog
	 */
	public File saveFileByChooser(String fileName, String defaultDir) {

		JFileChooser chooser = new JFileChooser(defaultDir);

		chooser.setFileHidingEnabled(false); //parsed files begin with a . and should not otherwise be hidden

		FileNameExtensionFilter filter = new FileNameExtensionFilter("Lisp Files", "lisp");
		chooser.setFileFilter(filter);
		// fileName is pre-filled; cancel returns null.
		chooser.setSelectedFile(new File(fileName));

		int returnVal = chooser.showSaveDialog(jf);
		if (returnVal == JFileChooser.APPROVE_OPTION) { //needs to be explicitly trapped
			return chooser.getSelectedFile();
		}
		return null;
	}

	/**
	 * Opens the default templates file unless one was passed as a command line argument. File can be imported updated and saved
	 */
	public void readTemplates() {
		String fileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<diagram program=\"umlet\" version=\"12.0\">\n";
		String zoomLevel = "<zoom_level>10</zoom_level>\n";
		String fileFooter = "</diagram>\n";

		try {
			// Working template lookup order is a .lisp from the command line, then (stand-alone)
			// the defs.process.lisp unpacked from umlet.jar. After that come casa.home,
			// ~/.casa/dataFiles and the dataFiles folder beside CASA's code source, each under
			// policies/sc3, and finally the user's home directory.
			if (templateDefuns == null && isStandAlone) { //this is the default for stand alone
				String newPath = jarLocation + File.separatorChar + "umletFiles";
				newPath += File.separatorChar + "testFiles" + File.separatorChar + "defs.process.lisp";
				templateDefuns = new File(newPath);
				templatePath = newPath.substring(0, newPath.lastIndexOf(File.separatorChar)); //get file not directoy
			}
			else if (templateDefuns == null) {
				if (System.getProperty("casa.home") != null) {
					// casa.home is used as a direct prefix, so its value must end with a
					// separator.
					templatePath = System.getProperty("casa.home") + "dataFiles" + File.separatorChar + "policies" + File.separatorChar + "sc3" + File.separatorChar;
				}
				else if (new File(System.getProperty("user.home") + File.separatorChar + ".casa" + File.separatorChar + "dataFiles").exists()) {
					templatePath = System.getProperty("user.home") + File.separatorChar + ".casa" + File.separatorChar + "dataFiles" + File.separatorChar + "policies" + File.separatorChar + "sc3" + File.separatorChar;
				}
				else {
					try {
						templatePath = CASA.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
						templatePath += ".." + File.separatorChar + "dataFiles" + File.separatorChar + "policies" + File.separatorChar + "sc3";
						if (!new File(templatePath).exists())
							templatePath = System.getProperty("user.home");
						else
							templatePath += File.separatorChar;
					} catch (URISyntaxException e) { //put failsafe here
						Trace.log("CASA Umlet - Internal Error", "URI exception looking up casa code source location as second to last resort, will default to user home directory", e);
						templatePath = System.getProperty("user.home");
					}
				}
				templateDefuns = new File(templatePath, "defs.process.lisp");
			}
			else {
				// For a preset file templatePath is recomputed as its directory. This also turns a
				// full path left by createTemplatesFile into a directory.
				templatePath = templateDefuns.getCanonicalPath();
				templatePath = templatePath.substring(0, templatePath.lastIndexOf(File.separatorChar));
			}

			// The parser is created once and reused for later reloads.
			if (parser == null)
				parser = new ParsingUtility();
			Vector<Pair<String, LispCommandNode>> defuns = parser.parseFile(jf, templateDefuns, isTestSuite);
			lispCommandNodes = new AbstractLispFile(defuns);

			if (!paletteFile.exists()) { //run this check again else have an overwrite problem
				//create an empty palette file
				try (OutputStream os = new FileOutputStream(paletteFile)) {
					os.write(fileHeader.getBytes());
					os.write(zoomLevel.getBytes());
					os.write(fileFooter.getBytes());
				}
			}
			// The working file may share a name with an import; that import is dropped.
			removeDuplicateImports();
		} catch (IOException e) {
			// Any IO failure closes the tool through failOpen.
			Trace.log("CASA Umlet - Internal Error", "Unable to read from the file defs.process.lisp", e);
			failOpen();
		}
	}

	private void failOpen() {
		// Only stand-alone mode exits the JVM, with status 0.
		doUMLcloseActions();
		if (isStandAlone) {
			System.exit(0);
		}
	}

	private void removeDuplicateImports() {
		String name = null;
		name = templateDefuns.getName(); //type of object

		// Removes at most one import whose name matches the working file, case-insensitively. It
		// returns right after, so the Vector is not iterated after being changed.
		for (Pair<String, AbstractLispFile> importtee : importedLispCommandNodes) {
			if (importtee.getFirst().equalsIgnoreCase(name)) {
				importedLispCommandNodes.remove(importtee);
				return;
			}
		}
	}

	/**
	 * Extracts the casa umlet jar for necessary files that are part of that jar
	 *
	 * @param jarLocation the location of umlet.jar
	 */
	private void extractNecessaryFiles(String jarLocation) {
		// Unpacks from umlet.jar into <jarLocation>/umletFiles/ only the custom_elements,
		// testFiles and img entries, the lib folder entry and lib entries naming log4j. Zip
		// separators are converted to the platform's.
		String destination = jarLocation + "umletFiles" + File.separator;
		try {
			Path path = new File(jarLocation + "umlet.jar").toPath();
			BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
			long jarFileModifiedTime = attr.lastModifiedTime().toMillis();
			long extractFileModifiedTime = 0;

			FileInputStream umlet = new FileInputStream(jarLocation + "umlet.jar");
			String entryName;

			ZipInputStream zis = new ZipInputStream(umlet);
			Scanner sc = new Scanner(zis);
			try {
				for (ZipEntry zipentry = zis.getNextEntry(); zipentry != null; zipentry = zis.getNextEntry()) {
					entryName = zipentry.getName();
					String destName = destination + entryName;
					destName = destName.replace('/', File.separatorChar);
					destName = destName.replace('\\', File.separatorChar);
					if (entryName.startsWith("custom_elements") || entryName.equalsIgnoreCase("lib" + File.separatorChar) || entryName.startsWith("testFiles") || (entryName.startsWith("lib") && entryName.contains("log4j")) || entryName.startsWith("img")) { //the only folder we need to create is here which is always true but for future proof it is here.

						File newFile = new File(destName);
						//just to see if there's a newer version extant
						if (zipentry.isDirectory()) {
							if (!newFile.exists()) {
								if (!newFile.mkdirs()) {
									throw new Exception("Could not create directory: " + newFile);
								}
							}
						}
						else {
							if (newFile.exists()) {
								path = newFile.toPath();
								attr = Files.readAttributes(path, BasicFileAttributes.class);
								extractFileModifiedTime = attr.lastModifiedTime().toMillis(); //overkill but GUI testing changes the zip contents later
								// A copy newer than the jar is kept; an older one is deleted and
								// extracted again.
								if (extractFileModifiedTime > jarFileModifiedTime) {
									continue; //already updated
								}
								newFile.delete();
							}
							FileOutputStream fos = new FileOutputStream(destName);
							try {
								//I wasn't getting all of the proper input using the buffer arrays, which was causing the issue
								sc = new Scanner(zis);
								String contents = "";
								while (sc.hasNext()) {
									contents += sc.nextLine() + "\n";
								}
								fos.write(contents.getBytes());
							} finally {
								fos.close();
							}
							zis.closeEntry();
						}
					}
				}
			} finally {
				sc.close();
				zis.close();
			}
		} catch (Exception e) {
			// Any failure is logged and ends extraction; start-up continues with whatever was
			// already extracted.
			Trace.log("CASA Umlet - Extract Error", "Error extracing files from umlet.jar or validating paths\nA security manager may be preventing file access in the directory: " + jarLocation);
			e.printStackTrace();
		}
	}

	public void importTemplatesFromFile() {
		JPanel jp = new JPanel();
		jp.add(new JLabel("Note: You cannot import the current working file nor one of the same name."));

		//turned off the yes no cuz this window doesn't drop changes
		boolean confirmed = false;

		// In test-suite mode importing is skipped entirely.
		if (isTestSuite) {
			return;
		}
		confirmed = (JOptionPane.showConfirmDialog(jf, jp, "Over Write Warning", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);

		if (confirmed) {
			File importFile = getFileByChooser(templatePath, "lisp");
			if (importFile == null) {
				return; //promptly ignore the operation
			}
			// A file named like the working file is refused, compared by name only and
			// case-insensitively.
			if (importFile.getName().equalsIgnoreCase(templateDefuns.getName())) {
				UmlNode.errorMessage("The selected file shares the same name as the current working file.\nIt will not be imported.", isTestSuite);
				return;
			}
			for (Pair<String, AbstractLispFile> importtee : importedLispCommandNodes) {
				if (importtee.getFirst().equalsIgnoreCase(importFile.getName())) {
					UmlNode.errorMessage("A file with the name '" + importFile.getName() + "' has already been imported.", isTestSuite);
					return;
				}
			}
			if (!importFile.exists()) { //never seen this but should check
				UmlNode.errorMessage("The selected file does not exist.", isTestSuite);
				return;
			}
			if (!importFile.canRead()) {
				UmlNode.errorMessage("The file '" + importFile.getName() + "' cannot be read.\nEnsure the file has the appropriate permissions.", isTestSuite);
				return;
			}

			Vector<Pair<String, LispCommandNode>> importDefuns = parser.parseFile(jf, importFile, isTestSuite);
			// Imports are keyed by file name, and all three diagrams get the updated list.
			importedLispCommandNodes.add(new Pair<String, AbstractLispFile>(importFile.getName(), new AbstractLispFile(importDefuns)));
			speechActDiagram.setImportLispFiles(importedLispCommandNodes);
			actionLevelDiagram.setImportLispFiles(importedLispCommandNodes);
			instanceDiagram.setImportLispFiles(importedLispCommandNodes);
			setPaletteBackgroundTooltipText();
		}
	}

	public LispCommandNode searchThroughImports(String name) {
		// Returns a clone of the first match in import order, or null when no import defines the
		// name.
		LispCommandNode defun = null;
		for (Pair<String, AbstractLispFile> file : importedLispCommandNodes) {
			defun = file.getSecond().getCommand(name);
			if (defun != null) {
				defun = defun.clone();
				break;
			}
		}
		return defun;
	}

	public void openNewTemplates() {
		JPanel jp = new JPanel();
		jp.setLayout(new GridLayout(2, 1));
		jp.add(new JLabel("Warning: This will clear the diagram and over-write the available templates."));
		jp.add(new JLabel("Note: If the file was imported previously the import will be removed."));
		// The test suite skips the dialog and reloads the current working file.
		if (isTestSuite) { //must bypass later
			clearSpeechActDiagram(); //just in case an exception cause things to
			readTemplates(); //reload what is designated already
			refreshPalette();
		}
		else if (JOptionPane.showConfirmDialog(jf, jp, "Over Write Warning", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			File newDefuns = this.getFileByChooser(templatePath, "lisp");
			if (newDefuns == null)
				return;
			templateDefuns = newDefuns;
			clearSpeechActDiagram();
			readTemplates();
			refreshPalette();
		}
		// On every path, cancel included, the diagrams are pointed at the current command list and
		// the tooltip is refreshed.
		speechActDiagram.setLispFile(lispCommandNodes);
		actionLevelDiagram.setLispFile(lispCommandNodes);
		instanceDiagram.setLispFile(lispCommandNodes);
		setPaletteBackgroundTooltipText();
	}

	public void removeFromPalette(String command) { //the string isn't the GridElement's panelAttributes
		command = command.trim();
		for (GridElement e : main.getPalettePanel().getAllEntities()) { //is this too slow
			// The compared name is the lowercased text after the first colon and the character
			// following it. The first palette element matching command case-insensitively is
			// removed.
			String contents = e.getPanelAttributes().toLowerCase();
			contents = contents.substring(contents.indexOf(":") + 2);
			String fullName = ParsingUtility.NewLineParser(contents).trim();

			if (fullName.equalsIgnoreCase(command)) {
				main.getPalettePanel().removeElement(e);
				refreshPalette();
				return;//element found and removed
			}
		}
	}

	public void refreshPalette() {
		((StandaloneGUI) main.getGUI()).getGuiBuilder().getPaletteList().setSelectedIndex(main.getPaletteNames().indexOf(paletteName));
		// The palette is reselected by name, emptied and rebuilt from the working commands. File
		// nodes are updated afterwards once the action diagram exists.
		clearPalette();
		populatePalette();
		if (actionLevelDiagram != null)
			actionLevelDiagram.updateFileNodesForTemplateChanges(lispCommandNodes);
	}

	public void clearPalette() {
		while (main.getPalettePanel().getAllEntities().size() > 0) {
			// Removes the first element until none remain, so the collection is never changed
			// while iterated.
			main.getPalettePanel().removeElement((GridElement) main.getPalettePanel().getAllEntities().toArray()[0]);
		}
	}

	public void populatePalette() {
		manager.doPaletteLayout(lispCommandNodes.getCommands(), this, showPaletteComments);
	}

	/**
	 * Execute the command indicated based off the scrollbar implementation that CASA Umlet uses
	 *
	 * @param n the node whose children are to be manipulated
	 * @param x the x-coord where the user selected
	 *
	 * @return the command to be executed
	 */
	public int executeMinMaxCloseOp(UmlNode n, int x) {
		float zoomLevel = n.getHandler().getZoomFactor();
		// Bands scale with zoom. At zoom 1.0, x<=20 closes, x<=40 hides the children and anything
		// wider shows them; at zoom 0.5 the limits are 10 and 20. They match the three circles
		// drawn by the custom element script in createUML.
		if (x <= 20 * zoomLevel) {//should delete the node or add it back
			n.setVisibility(false);
			n.setChildrenVisible(false);
			// Closing in the action diagram only hides the node; in any other diagram the node is
			// also removed from the current diagram's children.
			if (!n.getHandler().equals(actionHandler))
				getCurrentDiagram().removeChild(n);//don't deletet it from speech act cuz it could be in use
		}
		else if (x <= 40 * zoomLevel) {
			n.setChildrenVisible(false);
			if (n instanceof UmlConditional && n.getMyUmlChildren().size() > 0) {//it's populated and can be populated
				// For a populated conditional the parent conversation's equivalence and transition
				// relations are switched off and back on, ending visible.
				n.getParentConversation().setMyEquivalentVisibility(false);
				n.getParentConversation().setMyEquivalentVisibility(true);
				n.getParentConversation().setMyTransVisibility(false);
				n.getParentConversation().setMyTransVisibility(true);

			}
		}
		else {
			n.setChildrenVisible(true);
			if (n instanceof UmlConditional && n.getMyUmlChildren().size() > 0) {
				n.getParentConversation().setMyEquivalentVisibility(true);
				n.getParentConversation().setMyTransVisibility(true);
			}
			else {
				n.setMyEquivalentVisibility(true); //find way to turn it back off might not be worth it though
			}
		}
		// The whole tree from the topmost ancestor is laid out again; the return value is always
		// 0.
		manager.reset(n.getTopmostParent(), null);
		return 0;
	}

	/**
	 * Analyzes the y-coordinate and uses the information to highlight
	 * the represented value on screen
	 *
	 * @param n - the node to analyze
	 * @param y - the Y position
	 */
	public void tryHighlights(UmlNode n, int y) {//the objects which won't be highlighted are messed up
		//they start off displaying the first one, not the correct one.
		float zoom = n.getHandler().getZoomFactor();
		// Converts the pixel y into a row index: the first 40*zoom are skipped, each row is
		// 20*zoom high and the result is truncated. At zoom 1.0, y=105 gives (105-40)/20 = 3.
		y = (int) ((y - 40 * zoom) / (20 * zoom));
		// Rows are counted in display order: one per attribute, one per variable under it and one
		// per value under that. Row 3, with one attribute whose first variable has two values,
		// lands on the second value. Reaching 0 on an attribute or variable row highlights
		// nothing.
		for (UmlLispVariable attr : n.getMyUmlAttributes()) {
			//if this was the fails the place clicked or if the attribute is not valid
			//startselection of the value // we should always be at the desired node
			if (y == 0) //it's impossible for this to be slightly ahead
				return;
			else
				y--;
			for (UmlLispVariable var : attr.getChildren()) {
				//recal that not null is the used to add after last row of Vars
				if (y == 0)
					return;
				else
					y--;
				for (UmlLispVariable val : var.getChildren()) {
					if (y == 0) {
						//the numbers are straightforward except for the Y value which is stored in Pos
						//so far all of the above only run when a policy is open but none has been <ed
						//this could be a problem
						for (UmlNode p : n.getMyUmlChildren()) {
							if (p instanceof UmlPolicy) {
								p.makeHighlight(val.getStringParse().getParam1());
							}
							else if (p instanceof UmlConditional) {
								for (UmlPolicy p2 : ((UmlConditional) p).getValidPolicies()) {
									p2.makeHighlight(val.getStringParse().getParam1());
								}
							}
						}
						return;
					}
					else {//I didn't make the Vector so I can't adjust it's size
						y--;
					}
				}
			}
		}
	}

	/**
	 * Finds the ancestors of the specified node and causes thenode, its
	 * descendants and its ancestors to be visible while others are not
	 *
	 * @param diagram the diagram whose children should be hidden
	 * @param n       the node to become the focus
	 */
	public void setAsFocus(UmlNode diagram, UmlNode n) {
		// Hides everything, then shows the top-level children again for blank diagrams. n and its
		// subtree are shown, and each ancestor is made visible on its own.
		diagram.setChildrenVisible(false);
		if (diagram instanceof UmlBlankNode) //normally want 0th to be displayed
			diagram.setChildrenVisible(true);
		n.setVisibility(true);
		n.setChildrenVisible(true);
		UmlNode parent = n.getParent();
		while (parent != null) {
			parent.setMyVisibility(true);
			parent = parent.getParent();
		}
		manager.reset(diagram, n);
	}

	/**
	 * Used to override the ability to print, ask, etc.
	 */
	@Override
	public void print(String txt) {
	}

	/**
	 * Like print, console output is discarded. ask always answers null, start does nothing and
	 * there is no output stream.
	 */
	@Override
	public void println(String txt) {
	}

	@Override
	public String ask(String prompt, String help, int type, String _default) {
		return null;
	}

	@Override
	public void start() {
		return;
	}

	@Override
	public OutputStream getOutStream() {
		return null;
	}

	/**
	 * makes the ui not produce any HTML
	 *
	 * @return returns false meaning that this ui does not attempt to use any HTML in it's output
	 */
	@Override
	public boolean takesHTML() {
		return false;
	}
}
