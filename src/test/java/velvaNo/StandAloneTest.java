/*
 * Runs one VelvaNo started with --eclipse --test and checks its diagram tabs, palette, clearing
 * items, visibility filters and tooltips. Each check acts the way a click would, through menu
 * items, synthetic mouse events and palette double-clicks. All tests share the one instance.
 * Before each test, reload reopens the working templates and empties the speech-act diagram. Tests
 * that switch a toggle switch it back in finally blocks so later tests see it off. Helpers run the
 * Swing actions with invokeAndWait, and waitFor polls for changes that finish later on the event
 * thread. The last test instead starts a separate JVM and checks only how it exits.
 */
package velvaNo;

import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConversationSpeechAct;
import velvaNo.umlTree.UmlNode;

import com.baselet.control.Main;
import com.baselet.element.GridElement;
import com.baselet.gui.standalone.StandaloneGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-alone start, diagram tabs, palette, clearing and visibility filters, driven through the menus, listeners and palette entries a user's click reaches on a running VelvaNo started
 * with --eclipse --test.
 */
public class StandAloneTest {

	private static GraphicalInterface gI;
	private static Main main;
	private static File workingFile;

	@BeforeClass
	public static void start() throws Exception {
		// The path is made canonical so that it matches the working-file path the palette tooltip
		// shows.
		workingFile = new File(System.getProperty("user.dir"), "jars" + File.separator + "umletFiles" + File.separator + "testFiles" + File.separator + "defs.process.lisp").getCanonicalFile();
		// A .lisp argument that does not exist: the default templates file is used instead.
		VelvaNo run = new VelvaNo(new String[] {new File(workingFile.getParentFile(), "no-such-templates.lisp").getPath(), "--eclipse", "--test"});
		gI = run.getGraphicalInterface();
		waitFor(() -> gI.instanceDiagram != null && gI.actionLevelDiagram != null && gI.speechActDiagram != null, 30000);
		main = gI.getMain();
		// The frame is shown on the event thread, and start returns only after that.
		SwingUtilities.invokeAndWait(() -> run.getFrame().setVisible(true));
	}

	/**
	 * Every test starts from the working file's templates and an empty speech-act diagram.
	 */
	@Before
	public void reload() throws Exception {
		// Under --test this item opens no warning or chooser, so a blocking click is enough.
		click(gI.speechActDP, "Open Working Templates File...");
	}

	//started with a .lisp argument that does not exist
	@Test
	public void startShowsThreeDiagramsAndTheDefaultTemplates() throws Exception {
		Vector<String> titles = new Vector<String>();
		for (int i = 0; i < tabs().getTabCount(); i++)
			titles.add(tabs().getTitleAt(i));
		// The list of titles is the failure message, so a failing run shows which tabs were there.
		Assert.assertTrue(titles.toString(), titles.size() == 3 && titles.contains("speechAct-test") && titles.contains("actionLvl-test") && titles.contains("instanceView-test"));
		Assert.assertEquals("Social Commitment Theory-test", ((StandaloneGUI) main.getGUI()).getGuiBuilder().getPaletteList().getSelectedItem());
		String defaults = new String(Files.readAllBytes(workingFile.toPath()));
		Vector<String> entries = paletteTexts();
		// Splitting on "(defun " gives one piece per defun plus the text before the first one.
		Assert.assertEquals(defaults.split("\\(defun ").length, entries.size()); // the defuns and the leading comment
		Assert.assertEquals("Template:\nask-client\n--\nbg=red\n--", entries.get(1));
		Assert.assertEquals("Template:\nquery-client\n--\nbg=red\n--", entries.lastElement());
	}

	@Test
	public void closedDiagramTabComesBack() throws Exception {
		click(gI.speechActDP, "Create Comment Block");
		// The old root is kept so the wait below can tell when a new diagram has taken its place.
		UmlNode closedRoot = gI.speechActDiagram;
		SwingUtilities.invokeAndWait(() -> {
			// the close button the stand-in puts on each tab
			((JButton) ((JPanel) tabs().getTabComponentAt(tabs().indexOfTab("speechAct-test"))).getComponent(1)).doClick();
			// A failed assertion here is wrapped by invokeAndWait and still fails the test.
			Assert.assertEquals(2, tabs().getTabCount());
		});
		// The tab comes back later, so the test polls for the tab and for a new root object.
		waitFor(() -> tabs().indexOfTab("speechAct-test") >= 0 && gI.speechActDiagram != closedRoot, 10000);
		Assert.assertEquals(3, tabs().getTabCount());
		Assert.assertEquals(0, gI.speechActDiagram.getMyUmlChildren().size());
		// the reopened diagram has its menu again
		click(gI.speechActDP, "Create Comment Block");
		Assert.assertEquals(1, gI.speechActDiagram.getMyUmlChildren().size());
	}

	@Test
	public void paletteColoursTooltipCommentsAndDragOrder() throws Exception {
		click(gI.speechActDP, "Create Generic Code Block");
		Vector<String> entries = paletteTexts();
		// After reload, the comment entry comes first, the templates follow, and a newly created
		// code block is added last.
		Assert.assertEquals("Comment Node:\nComment 1\n--\nbg=green\n--", entries.firstElement());
		Assert.assertEquals("Template:\nask-client\n--\nbg=red\n--", entries.get(1));
		Assert.assertEquals("Generic Code Node:\nCode 1\n--\nbg=blue\n--", entries.lastElement());
		Assert.assertTrue(main.getPalettePanel().getToolTipText().startsWith("<HTML><P><b><u>Working File:</u></b><br>" + workingFile.getPath() + "<br>"));

		// Pressing the toggle twice must give back the same entries in the same order.
		click(main.getPalettePanel(), "Show/Hide Comments");
		Assert.assertEquals(entries.subList(1, entries.size()), paletteTexts());
		click(main.getPalettePanel(), "Show/Hide Comments");
		Assert.assertEquals(entries, paletteTexts());

		// ask-client (y 80) dragged 150 px down, above discharge-server (y 290), slides into the third slot
		GridElement askClient = main.getPalettePanel().getAllEntities().get(1);
		drag(askClient, 150);
		// Dropped at 80 + 150 = 230, ask-client settles at 220, and the entry it passed moves up
		// to 80.
		waitFor(() -> askClient.getLocation().y == 220 && main.getPalettePanel().getAllEntities().get(2).getLocation().y == 80, 5000);
		// The command list follows the new palette order.
		Assert.assertEquals("[Comment 1, ask-server, discharge-client, ask-client, discharge-server]", commandNames().subList(0, 5).toString());
	}

	//a drag below the last entry changes nothing; with comments hidden their entries hold no slot
	@Test
	public void paletteDragRules() throws Exception {
		Vector<String> names = commandNames();
		GridElement last = main.getPalettePanel().getAllEntities().get(paletteTexts().size() - 1);
		int lastY = last.getLocation().y;
		// The last entry has no slot below it, so it returns to its old y and the command order
		// stays the same.
		drag(last, 100);
		waitFor(() -> last.getLocation().y == lastY, 5000);
		Assert.assertEquals(names, commandNames());

		click(main.getPalettePanel(), "Show/Hide Comments");
		// The finally block shows the comments again, because reload does not reset this toggle.
		try {
			GridElement askServer = main.getPalettePanel().getAllEntities().get(1);
			Assert.assertEquals(80, askServer.getLocation().y);
			drag(askServer, -70);
			// 80 − 70 = 10 is the top slot. The hidden comment does not hold it, so ask-server
			// swaps with ask-client, and Comment 1 stays first in the command list.
			waitFor(() -> askServer.getLocation().y == 10 && main.getPalettePanel().getAllEntities().get(0).getLocation().y == 80, 5000);
			Assert.assertEquals("[Comment 1, ask-server, ask-client, discharge-client]", commandNames().subList(0, 4).toString());
		} finally {
			click(main.getPalettePanel(), "Show/Hide Comments");
		}
	}

	//the stand-in adds a copy of a double-clicked palette entry to the current diagram
	@Test
	public void paletteEntriesAddedToTheSpeechActDiagramBecomeNodes() throws Exception {
		click(gI.speechActDP, "Create Generic Code Block");
		// A double-click adds to the selected diagram, so the speech-act tab is selected first.
		SwingUtilities.invokeAndWait(() -> tabs().setSelectedIndex(tabs().indexOfTab("speechAct-test")));
		int paletteSize = paletteTexts().size();
		// The entries added are ask-client (index 1), the comment (index 0) and the last entry,
		// Code 1. With the code block created above, the diagram then holds four nodes in that
		// order.
		for (int i : new int[] {1, 0, paletteSize - 1})
			doubleClick(main.getPalettePanel().getAllEntities().get(i));
		waitFor(() -> gI.speechActDiagram.getMyUmlChildren().size() == 4, 5000);
		Vector<UmlNode> nodes = gI.speechActDiagram.getMyUmlChildren();
		Assert.assertTrue(nodes.get(1) instanceof UmlConversationSpeechAct);
		Assert.assertTrue(nodes.get(1).getElement().getPanelAttributes().startsWith("\task-client\n"));
		Assert.assertTrue(nodes.get(1).getElement().getPanelAttributes().contains("\tKEY\n\t+request-performative -> \"ask\"\n"));
		Assert.assertEquals(2, nodes.get(1).getMyUmlChildren().size());
		Assert.assertTrue(nodes.get(2) instanceof UmlCommentNode && nodes.get(2).getElement().getPanelAttributes().contains("\n; Conversation templates for VelvaNo.\n"));
		Assert.assertTrue(nodes.get(3) instanceof UmlCodeNode && nodes.get(3).getElement().getPanelAttributes().startsWith("\tCode 1\n"));
		// the added copies are replaced by the nodes, and no template was added
		for (GridElement e : gI.speechActDP.getAllEntities())
			Assert.assertFalse(e.getPanelAttributes(), e.getPanelAttributes().matches("(?s)(Template|Comment Node|Generic Code Node):\n.*"));
		// Copying entries to the diagram leaves the palette at its old size.
		Assert.assertEquals(paletteSize, paletteTexts().size());
	}

	@Test
	public void clearDiagramAndClearErrorNodes() throws Exception {
		click(gI.speechActDP, "Create Comment Block");
		// an element no node owns, as UMLet's paste leaves one
		GridElement stray = new com.umlet.element.Class(main);
		stray.setPanelAttributes("stray");
		SwingUtilities.invokeAndWait(() -> gI.speechActDP.addElement(stray));
		// Adding a bare element creates no node, so the node count stays at one.
		Assert.assertEquals(1, gI.speechActDiagram.getMyUmlChildren().size());
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(stray));
		click(gI.speechActDP, "Clear Error Nodes");
		Assert.assertFalse(gI.speechActDP.getAllEntities().contains(stray));
		// The stray element is removed, but the element owned by the node stays.
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(gI.speechActDiagram.getMyUmlChildren().get(0).getElement()));

		Vector<String> palette = paletteTexts();
		click(gI.speechActDP, "Clear diagram");
		Assert.assertEquals(0, gI.speechActDiagram.getMyUmlChildren().size());
		Assert.assertEquals(0, gI.speechActDP.getAllEntities().size());
		// Clearing also removes every Swing component from the panel.
		Assert.assertEquals(0, gI.speechActDP.getComponentCount());
		Assert.assertEquals(palette, paletteTexts());
	}

	@Test
	public void visibilityFiltersHideAndShowNodeKinds() throws Exception {
		UmlNode conv = openConversation();
		click(gI.speechActDP, "Create Generic Code Block");
		click(gI.speechActDP, "Create Comment Block");
		Vector<UmlNode> nodes = gI.speechActDiagram.getMyUmlChildren();
		String[] filters = {"Code Node Visibility", "Comment Node Visibility", "Contains Visibility", "State Visibility"};
		// shown[i] is the element that filters[i] hides, so the two arrays must stay in the same
		// order.
		GridElement[] shown = {nodes.get(1).getElement(), nodes.get(2).getElement(), conv.getMyContainsRelations().get(1).getElement(), conv.getMyTransRelations().get(0).getElement()};
		for (int i = 0; i < filters.length; i++) {
			// Before each press all four elements are shown, which proves the previous round
			// restored its filter.
			for (GridElement e : shown)
				Assert.assertTrue(filters[i], gI.speechActDP.getAllEntities().contains(e));
			click(gI.speechActDP, filters[i]);
			Assert.assertFalse(filters[i], gI.speechActDP.getAllEntities().contains(shown[i]));
			// The conversation node stays shown under every one of these filters.
			Assert.assertTrue(gI.speechActDP.getAllEntities().contains(conv.getElement()));
			// the same item in the other diagrams' menus follows
			JMenuItem actionItem = find(gI.actionDP.getComponentPopupMenu(), filters[i]);
			// The matching check item in the action diagram's menu is cleared a little later, so
			// the test polls for it.
			waitFor(() -> !actionItem.isSelected(), 2000);
			// The second press turns the filter back on and the element returns.
			click(gI.speechActDP, filters[i]);
			Assert.assertTrue(filters[i], gI.speechActDP.getAllEntities().contains(shown[i]));
		}

		// y 5 lands on the node's header row.
		hover(conv, 5);
		Assert.assertTrue(conv.getElement().getComponent().getToolTipText().contains("<b><u>UmlConversationSpeechAct:</u></b>"));
		click(gI.speechActDP, "Mouse Over Text");
		// Mouse Over Text is a shared toggle, so the finally block turns it back on.
		try {
			hover(conv, 5);
			Assert.assertNull(conv.getElement().getComponent().getToolTipText());
		} finally {
			click(gI.speechActDP, "Mouse Over Text");
		}
	}

	//a filter keyed by a superclass hides its kind, and with nodes on the action-level diagram a filter
	//hides its kind there and on the speech-act diagram
	@Test
	public void visibilityFiltersOnSpeechActAndActionLevel() throws Exception {
		UmlNode conv = openConversation();
		click(gI.speechActDP, "Create Generic Code Block");
		File init = File.createTempFile("visibility", ".init.lisp");
		init.deleteOnExit();
		// The first call names the ask-client conversation and the second is plain code. The
		// resulting call nodes line up with the Conversation and Code Node filters in that order.
		Files.writeString(init.toPath(), "(ask-client conv-1 '(act))\n(print 1)\n");
		SwingUtilities.invokeAndWait(() -> gI.openAgentInitFile(init));
		Vector<UmlNode> calls = gI.actionLevelDiagram.getMyUmlChildren().lastElement().getMyUmlChildren();
		GridElement[] speech = {conv.getElement(), gI.speechActDiagram.getMyUmlChildren().get(1).getElement()};
		GridElement[] action = {calls.get(0).getElement(), calls.get(1).getElement()};
		String[] filters = {"Conversation Visibility", "Code Node Visibility"};
		// the user looks at the action-level tab
		SwingUtilities.invokeAndWait(() -> tabs().setSelectedIndex(tabs().indexOfTab("actionLvl-test")));
		try {
			for (int i = 0; i < filters.length; i++) {
				// The filter is pressed in the action diagram's menu, and the element is expected
				// to hide in both diagrams.
				click(gI.actionDP, filters[i]);
				Assert.assertFalse(filters[i], gI.speechActDP.getAllEntities().contains(speech[i]));
				Assert.assertFalse(filters[i], gI.actionDP.getAllEntities().contains(action[i]));
			}
		} finally {
			// Each filter is pressed once more to turn it back on, even if an assertion failed.
			for (String filter : filters)
				click(gI.actionDP, filter);
		}
		for (int i = 0; i < filters.length; i++)
			Assert.assertTrue(gI.speechActDP.getAllEntities().contains(speech[i]) && gI.actionDP.getAllEntities().contains(action[i]));
		// reload resets only the speech-act side, so the action-level nodes are removed here for
		// later tests.
		SwingUtilities.invokeAndWait(() -> gI.actionLevelDiagram.removeChildren());
	}

	//what the mouse-over text shows for each part of a node
	@Test
	public void nodeTooltipRules() throws Exception {
		UmlNode conv = openConversation();
		String doc = "\"Client side of an ask: send the question, then wait for the reply.\"";
		// The y values pick rows inside the node: 5 is the header, 65 the REQ row and 105
		// the-act's row.
		Assert.assertEquals("<HTML><P ><b><u>UmlConversationSpeechAct:</u></b><br>" + doc + "</p></HTML>", hover(conv, 5));
		Assert.assertEquals("<HTML><P ><b><u>REQ:</u></b><br></p></HTML>", hover(conv, 65));
		Assert.assertEquals("<HTML><P ><b><u>the-act:</u></b><br>No comments</p></HTML>", hover(conv, 105));
		// below the last row: the header again
		Assert.assertTrue(hover(conv, 300).contains(doc));
		// a reserved word as a variable name comes back marked, and its row tells why
		conv.getElement().setPanelAttributes(conv.getElement().getPanelAttributes().replace("+the-act -> NIL", "+list -> NIL"));
		// Parsing reads the edited text back, which brings out the reserved-word name.
		click(gI.speechActDP, "Parse diagram changes");
		Assert.assertTrue(conv.getElement().getPanelAttributes().contains("\t+ERR-NAME{list} -> NIL\n"));
		Assert.assertEquals("<HTML><P ><b><u>ErrorMessage:</u></b><br>Param1: Name Parse Failed:<br>Name Is Reserved Word</p></HTML>", hover(conv, 105));

		// The conversation's first child is checked for its header and then each of its four
		// sections.
		UmlNode policy = conv.getMyUmlChildren().get(0);
		Assert.assertTrue(hover(policy, 5).contains("\"The question has been sent.\""));
		Assert.assertTrue(hover(policy, 45).contains("<b><u>antecedent:</u></b><br>the initiating action"));
		Assert.assertTrue(hover(policy, 75).contains("<b><u>precondition:</u></b><br>what must hold before<br>consequents can be executed"));
		Assert.assertTrue(hover(policy, 115).contains("<b><u>postcondition:</u></b><br>what should hold after<br>consequents have been executed"));
		Assert.assertTrue(hover(policy, 155).contains("<b><u>consequent:</u></b><br>the command(s) to execute"));
	}

	// ---- helpers ----

	/**
	 * Double-clicks the ask-client palette entry with the speech-act tab selected.
	 */
	private static UmlNode openConversation() throws Exception {
		SwingUtilities.invokeAndWait(() -> tabs().setSelectedIndex(tabs().indexOfTab("speechAct-test")));
		// After reload, palette index 1 is the ask-client template.
		doubleClick(main.getPalettePanel().getAllEntities().get(1));
		// Waiting for exactly one node relies on reload having emptied the diagram.
		waitFor(() -> gI.speechActDiagram.getMyUmlChildren().size() == 1, 5000);
		return gI.speechActDiagram.getMyUmlChildren().get(0);
	}

	private static String hover(UmlNode n, int y) throws Exception {
		JComponent c = n.getElement().getComponent();
		// The tooltip depends on where the mouse is, so it is read only after the move event has
		// been handled.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 10, y, 0, false)));
		return c.getToolTipText();
	}

	private static void drag(GridElement ge, int dy) throws Exception {
		JComponent c = ge.getComponent();
		SwingUtilities.invokeAndWait(() -> {
			// Press, drag and release all run in one event-thread task, so the listeners see the
			// whole gesture before this method returns.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5 + dy, 100, 100 + dy, 0, false, MouseEvent.NOBUTTON));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5 + dy, 100, 100 + dy, 1, false, MouseEvent.BUTTON1));
		});
	}

	private static void doubleClick(GridElement ge) throws Exception {
		JComponent c = ge.getComponent();
		// Only a CLICKED event with a click count of 2 is sent; no press or release comes before
		// it.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The test fails once the deadline has passed; otherwise the condition is polled every
			// 50 ms.
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Finds the item by its text in the component's right-click menu (and its sub-menus) and clicks it.
	 */
	private static void click(JComponent c, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(c.getComponentPopupMenu(), text).doClick());
	}

	private static JMenuItem find(Container menu, String text) {
		// A sub-menu keeps its items in its own popup, so getMenuComponents is used for a sub-menu
		// and getComponents for the top-level popup.
		for (Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents()) {
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
				return (JMenuItem) c;
			if (c instanceof JMenu && find((JMenu) c, text) != null)
				return find((JMenu) c, text);
		}
		return null;
	}

	private static JTabbedPane tabs() {
		// The tabbed pane is the left part of the main split.
		return (JTabbedPane) ((StandaloneGUI) main.getGUI()).getGuiBuilder().getMainSplit().getLeftComponent();
	}

	private static Vector<String> commandNames() {
		Vector<String> names = new Vector<String>();
		// Each entry's first value is a command name, in command order.
		for (casa.util.Pair<String, ?> c : gI.getLispCommandNodes().getCommands())
			names.add(c.getFirst());
		return names;
	}

	private static Vector<String> paletteTexts() {
		Vector<String> texts = new Vector<String>();
		for (GridElement e : main.getPalettePanel().getAllEntities())
			texts.add(e.getPanelAttributes());
		return texts;
	}

	//a start whose templates step fails (a file stands where the palettes folder goes) ends the program
	@Test
	public void failedStartEndsTheProgram() throws Exception {
		// A plain file named palettes in the child's temp directory blocks the folder that the
		// templates step creates there.
		Path tmp = Files.createTempDirectory("velvaNo-tmpdir");
		Files.createFile(tmp.resolve("palettes"));
		// The child uses the same Java installation with only target/classes on its class path.
		// Its output is discarded so nothing waits on a full pipe.
		Process run = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Djava.io.tmpdir=" + tmp,
				"-cp", "target" + File.separator + "classes", "velvaNo.VelvaNo", "--eclipse", "--test").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// waitFor returns false if the process is still running after 30 seconds.
			Assert.assertTrue("the program is still running", run.waitFor(30, TimeUnit.SECONDS));
			Assert.assertEquals(0, run.exitValue());
		} finally {
			// The process is ended before its temp directory is deleted; if it has already exited,
			// this call does nothing.
			run.destroyForcibly();
			Files.walk(tmp).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
