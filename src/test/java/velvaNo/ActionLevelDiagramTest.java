/*
 * Drives the action-level diagram of one VelvaNo instance, started once for the class, through
 * popup menu items, file choosers and option panes, and checks the resulting UmlNode tree and draw
 * panel entities. The helpers post each menu click with invokeLater and then answer the modal
 * dialog it opens from the test thread with choose or answer, so the test thread never waits on an
 * event thread that is itself stuck in a dialog. Every test begins with an emptied action diagram
 * and writes its files into one temporary directory that is removed after the class.
 */
package velvaNo;

import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlConversationAction;
import velvaNo.umlTree.UmlFileNode;
import velvaNo.umlTree.UmlNode;

import casa.util.Pair;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The action-level diagram, and the stand-alone notice of the instance view, driven
 * through their menu items on a stand-alone VelvaNo started with --eclipse --test. File choosers
 * and the dialogs that --test does not skip are answered from the test thread.
 */
public class ActionLevelDiagramTest {
	/**
	 * Four top-level forms: a comment, an ask-client call, a put-policy and a print; opened, they
	 * become the four children UmlCommentNode, UmlConversationAction, UmlPolicyAction and
	 * UmlCodeNode, in that order, which the tests index into.
	 */
	private static final String INIT = ";setup\n(ask-client conv-1 '(act))\n(agent.put-policy (policy `(nil) `(nil) \"doc\" :name pol-1))\n(print 1)\n";
	private static GraphicalInterface gI;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Every file the tests write goes here, so removeFiles can delete them all at once.
		dir = Files.createTempDirectory("actionLevel").toFile();
		VelvaNo v = new VelvaNo(new String[] {System.getProperty("user.dir") + File.separator + "jars" + File.separator + "umletFiles" + File.separator + "testFiles" + File.separator + "defs.process.lisp", "--eclipse", "--test"});
		gI = v.getGraphicalInterface();
		// The three diagrams are polled for, up to 60 s, before any test touches them.
		Assert.assertTrue("the three diagrams did not open", waitFor(() -> gI.instanceDiagram != null && gI.actionLevelDiagram != null && gI.speechActDiagram != null, 60000));
		v.getFrame().setVisible(true);
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		// Reverse order visits the deepest paths first, so each directory is already empty when it
		// is deleted.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	// Under --test PopupForMetaVar has returned before its caller shows it: an empty "Meta Variable Setup" window is left.
	@Before
	public void clearAction() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Tests count on top() being empty at their start, for example reading the node they
			// just opened as top().get(0).
			gI.actionLevelDiagram.removeChildren();
			for (Window w : Window.getWindows())
				if (w instanceof PopupForMetaVar)
					w.dispose();
		});
	}

	//"Open agent init file..." shows the file with its children, "Create agent init file..." an empty file node
	@Test
	public void openAndCreateAgentInitFile() throws Exception {
		click(gI.actionDP, "Open agent init file...");
		// Click returns while the chooser waits, and choose answers it from this thread.
		choose(lispFile("agent.init.lisp", INIT));
		Assert.assertEquals(1, top().size());
		UmlNode file = top().get(0);
		// The panel attributes of a file node begin with a tab, the file name and a newline.
		Assert.assertTrue(file instanceof UmlFileNode && file.getElement().getPanelAttributes().startsWith("\tagent.init.lisp\n"));
		Assert.assertTrue(gI.actionDP.getAllEntities().contains(file.getElement()));
		Assert.assertEquals("[UmlCommentNode, UmlConversationAction, UmlPolicyAction, UmlCodeNode]", kinds(file));
		// Child 1 is the ask-client call; its REQ field shows the conversation name taken from the
		// file.
		Assert.assertTrue(file.getMyUmlChildren().get(1).getElement().getPanelAttributes().contains("\t+conversation-name -> conv-1\n"));

		File created = new File(dir, "other.init.lisp");
		click(gI.actionDP, "Create agent init file...");
		choose(created);
		Assert.assertEquals(2, top().size());
		Assert.assertTrue(top().get(1).getElement().getPanelAttributes().startsWith("\tother.init.lisp\n"));
		Assert.assertEquals(0, top().get(1).getMyUmlChildren().size());
		// A created file node exists only in the diagram until it is saved.
		Assert.assertFalse("creating the node must not write the file", created.exists());
	}

	//a template dropped on the action diagram goes through "Meta Variable Setup" to a call node
	@Test
	public void dropTemplateOnActionDiagram() throws Exception {
		JTabbedPane tabs = (JTabbedPane) Main.getInstance().getGUI().getGuiBuilder().getMainSplit().getLeftComponent();
		// The action diagram's tab is selected first, so the template double-clicked in the
		// palette goes to that diagram.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, gI.actionDP)));
		GridElement entry = null;
		for (GridElement e : Main.getInstance().getPalettePanel().getAllEntities())
			if (e.getPanelAttributes().contains("Template:\nask-client"))
				entry = e;
		JComponent c = entry.getComponent();
		// The node is made later on the event thread, so it is polled for rather than waited on
		// directly.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		Assert.assertTrue(waitFor(() -> top().size() == 1, 10000));
		UmlNode call = top().get(0);
		String text = call.getElement().getPanelAttributes();
		// The required fields hold jibberish, while the KEY field holds "ask".
		Assert.assertTrue(text, call instanceof UmlConversationAction && text.startsWith("\task-client\n")
				&& text.contains("\tREQ\n\t+conversation-name -> jibberish\n\t+the-act -> jibberish\n") && text.contains("\tKEY\n\t+request-performative -> \"ask\"\n"));
		Assert.assertTrue(gI.actionDP.getAllEntities().contains(call.getElement()));
		for (GridElement e : gI.actionDP.getAllEntities())
			Assert.assertFalse("the dropped palette copy is removed", e.getPanelAttributes().contains("Template:"));
	}

	//file node menu: Add Node > ..., Save To Init File..., Close File Node
	@Test
	public void fileNodeMenu() throws Exception {
		// Calling createAgentInitFile on the event thread skips the file chooser.
		SwingUtilities.invokeAndWait(() -> gI.createAgentInitFile(new File(dir, "node.init.lisp")));
		UmlNode file = top().get(0);
		JComponent menuOwner = file.getElement().getComponent();
		click(menuOwner, "Comment Block");
		click(menuOwner, "Code Block");
		click(menuOwner, "Global Policy...");
		click(menuOwner, "Conversation...");
		// Conversation... opens an "Add Conversation" dialog whose combo box selects the template.
		answer("Add Conversation", "ask-client");
		Assert.assertTrue(waitFor(() -> file.getMyUmlChildren().size() == 4, 10000));
		// The children are in the order their items were clicked.
		Assert.assertEquals("[UmlCommentNode, UmlCodeNode, UmlPolicyAction, UmlConversationAction]", kinds(file));
		Assert.assertEquals("the call is moved under the file node", 1, top().size());
		Assert.assertTrue(file.getMyUmlChildren().get(0).getElement().getPanelAttributes().contains("Comment 1"));

		File saved = new File(dir, "saved.init.lisp");
		click(menuOwner, "Save To Init File...");
		choose(saved);
		Assert.assertTrue(file.getElement().getPanelAttributes().startsWith("\tsaved.init.lisp\n"));
		// Whitespace is collapsed so the checks do not depend on how the saved file breaks its
		// lines.
		String written = Files.readString(saved.toPath()).replaceAll("\\s+", " ");
		Assert.assertTrue(written, written.contains(";comment") && written.contains("(ask-client jibberish jibberish")
				&& written.contains("(agent.put-policy (policy `(nil) `(nil) \"enter a description for this global policy\""));

		click(menuOwner, "Close File Node");
		// A null entry presses OK without changing any choice.
		answer("Close File Node", null);
		Assert.assertEquals(0, top().size());
		Assert.assertFalse(gI.actionDP.getAllEntities().contains(file.getElement()));
		Assert.assertTrue("closing leaves the file on disk", saved.exists());
	}

	//background menu (Parse diagram changes, Show all Open Nodes, Switch View, Clear Error Nodes) and node menu
	@Test
	public void actionDiagramMenus() throws Exception {
		File init = lispFile("parse.init.lisp", INIT);
		SwingUtilities.invokeAndWait(() -> gI.openAgentInitFile(init));
		UmlNode file = top().get(0);
		// Following the INIT order, child 1 is the call and child 2 the policy.
		UmlNode call = file.getMyUmlChildren().get(1), policy = file.getMyUmlChildren().get(2);
		edit(call, "conv-1", "conv-2");
		edit(policy, "pol-1", "pol-2");
		// a node resized by hand is laid out again
		GridElement code = file.getMyUmlChildren().get(3).getElement();
		Dimension size = code.getSize();
		// After parsing, the 400x400 node is back to the size it had before.
		SwingUtilities.invokeAndWait(() -> code.setSize(400, 400));
		click(gI.actionDP, "Parse diagram changes");
		Assert.assertEquals("pol-2", policy.getName());
		Assert.assertEquals(size, code.getSize());

		click(gI.actionDP, "Switch View");
		UmlNode called = file.getMyUmlChildren().get(1);
		Assert.assertTrue(called instanceof UmlCodeNode && called.getElement().getPanelAttributes().contains("conv-2"));
		click(gI.actionDP, "Switch View");
		Assert.assertTrue(file.getMyUmlChildren().get(1) instanceof UmlConversationAction);

		JComponent c = file.getElement().getComponent();
		// After this button release on the file node, its element is gone from the panel until
		// "Show all Open Nodes" puts it back.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
		Assert.assertFalse(gI.actionDP.getAllEntities().contains(file.getElement()));
		click(gI.actionDP, "Show all Open Nodes");
		Assert.assertTrue(gI.actionDP.getAllEntities().contains(file.getElement()));

		// A clone of the call's element belongs to no node, so "Clear Error Nodes" removes it
		// while the file node stays.
		GridElement stray = call.getElement().CloneFromMe();
		SwingUtilities.invokeAndWait(() -> gI.actionDP.addElement(stray));
		click(gI.actionDP, "Clear Error Nodes");
		Assert.assertFalse(gI.actionDP.getAllEntities().contains(stray));
		Assert.assertTrue(gI.actionDP.getAllEntities().contains(file.getElement()));

		SwingUtilities.invokeAndWait(() -> gI.returnFromPopup(new ParsingUtility().parseFile("(ask-client top-conv '(act))", true).get(0).getSecond()));
		// The new call is added at top level after the file node, so it is top().get(1).
		UmlNode topCall = top().get(1);
		// a top-level node moves before the file node with nothing thrown
		JMenuItem topOrdinality = item(topCall.getElement().getComponent().getComponentPopupMenu(), "Change Ordinality");
		Throwable[] thrown = new Throwable[1];
		// Run with invokeLater so the modal dialog it opens can be answered from this thread;
		// anything thrown by the action is kept in thrown[0] to be checked for null.
		SwingUtilities.invokeLater(() -> {
			try {
				topOrdinality.doClick();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		// "index 0" puts the call before the file node in the top-level order.
		answer("Change Ordinality", "index 0");
		Assert.assertNull(thrown[0]);
		Assert.assertEquals(topCall, top().get(0));
		click(topCall.getElement().getComponent(), "Add To File...");
		// "Add To File" moves the call into the chosen file as its last child, leaving only the
		// file at top level.
		answer("Add To File", "parse.init.lisp");
		Assert.assertEquals(1, top().size());
		Assert.assertEquals(topCall, file.getMyUmlChildren().lastElement());
		click(topCall.getElement().getComponent(), "Change Ordinality");
		// Inside the file, "index 0" makes the call its first child.
		answer("Change Ordinality", "index 0");
		Assert.assertEquals(topCall, file.getMyUmlChildren().get(0));
		click(topCall.getElement().getComponent(), "Delete Node");
		// Deleting removes the node from its file and its element from the panel.
		answer("Delete Node", null);
		Assert.assertFalse(file.getMyUmlChildren().contains(topCall));
		Assert.assertFalse(gI.actionDP.getAllEntities().contains(topCall.getElement()));
	}

	//stand-alone, the animation items only show the "Animation is disabled" notice
	@Test
	public void animationDisabledStandAlone() throws Exception {
		long time = gI.instanceDiagram.getAnimationTime();
		for (String item : new String[] {"Slow down animation", "Speed up animation"}) {
			click(gI.instanceDP, item);
			JOptionPane notice = showing(JOptionPane.class, "Animation Error");
			Assert.assertEquals("Animation is disabled when running Stand-Alone.", all((Container) notice.getMessage(), JLabel.class).get(0).getText());
			answer("Animation Error", null);
			// The animation time is unchanged after both items.
			Assert.assertEquals(time, gI.instanceDiagram.getAnimationTime());
		}
	}

	//init file names: not .lisp, already open, and for Create and Save To Init File the default name and a path in use
	@Test
	public void initFileNameRules() throws Exception {
		// defaultName is the name that "Create agent init file..." and "Save To Init File..." do
		// not accept.
		File init = lispFile("rules.init.lisp", INIT), defaultName = new File(dir, "packageName.className.init.lisp");
		click(gI.actionDP, "Open agent init file...");
		// A file without the .lisp extension is refused with a "File Error" notice and opens
		// nothing.
		choose(lispFile("notes.txt", INIT));
		JOptionPane error = showing(JOptionPane.class, "File Error");
		Assert.assertEquals("The selected file is not a lisp file.", all((Container) error.getMessage(), JLabel.class).get(0).getText());
		answer("File Error", null);
		Assert.assertEquals(0, top().size());
		for (int i = 0; i < 2; i++) {
			click(gI.actionDP, "Open agent init file...");
			choose(init);
		}
		Assert.assertEquals("an open file is not opened twice", 1, top().size());

		click(gI.actionDP, "Create agent init file...");
		// The default name and then a path already in use are each refused and the chooser shows
		// again; cancelling at the third chooser leaves one node.
		choose(defaultName);
		choose(init);
		choose(null);
		Assert.assertEquals(1, top().size());

		SwingUtilities.invokeAndWait(() -> gI.createAgentInitFile(new File(dir, "mine.init.lisp")));
		click(top().get(1).getElement().getComponent(), "Save To Init File...");
		// Same sequence as for Create: defaultName is never written and the existing file keeps
		// its INIT text.
		choose(defaultName);
		choose(init);
		choose(null);
		Assert.assertFalse(defaultName.exists());
		Assert.assertEquals(INIT, Files.readString(init.toPath()));
		// After a cancelled save the node keeps its own file name.
		Assert.assertTrue(top().get(1).getElement().getPanelAttributes().startsWith("\tmine.init.lisp\n"));
	}

	//Meta Variable Setup outside --test: Done with an empty required field is refused, an empty KEY field takes NIL
	@Test
	public void metaVariableRequiredFields() throws Exception {
		PopupForMetaVar[] setup = new PopupForMetaVar[1];
		SwingUtilities.invokeAndWait(() -> {
			// false builds the popup as it is outside --test, so Done checks the fields.
			setup[0] = new PopupForMetaVar(null, gI.getLispCommandNodes().getCommand("ask-client"), gI, false);
			setup[0].setVisible(true);
		});
		// The fields come in order conversation-name, the-act, then the KEY field
		// request-performative; Done is the first button.
		Vector<JTextField> fields = all(setup[0].getContentPane(), JTextField.class);
		JButton done = all(setup[0].getContentPane(), JButton.class).get(0);
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("conv-a"));
		// With the-act still empty, Done shows a "Try again" dialog, getRetValue stays 0 and no
		// node is added.
		SwingUtilities.invokeLater(() -> done.doClick());
		answer("Try again", null);
		Assert.assertEquals(0, setup[0].getRetValue());
		Assert.assertEquals(0, top().size());
		SwingUtilities.invokeAndWait(() -> {
			fields.get(1).setText("'(act)");
			// The-act filled and the KEY field emptied: Done is accepted, getRetValue is 1 and the
			// empty KEY field becomes NIL.
			fields.get(2).setText("");
			done.doClick();
		});
		Assert.assertEquals(1, setup[0].getRetValue());
		Assert.assertFalse(setup[0].isShowing());
		Assert.assertTrue(top().get(0).getElement().getPanelAttributes().contains("\t+conversation-name -> conv-a\n\t+the-act -> '(act)\n\tKEY\n\t+request-performative -> NIL\n"));
	}

	//Parse diagram changes: a value that is no Lisp is marked, an empty file name is reverted
	@Test
	public void actionParseErrors() throws Exception {
		File init = lispFile("errors.init.lisp", INIT);
		SwingUtilities.invokeAndWait(() -> gI.openAgentInitFile(init));
		UmlNode file = top().get(0);
		UmlNode call = file.getMyUmlChildren().get(1);
		// "(conv-1" has an unclosed parenthesis, so parsing marks it as ERR-VALU{(conv-1}.
		edit(call, "conv-1", "(conv-1");
		// The emptied file name is not taken; the old name comes back.
		edit(file, "errors.init.lisp", "");
		click(gI.actionDP, "Parse diagram changes");
		Assert.assertTrue(call.getElement().getPanelAttributes().contains("ERR-VALU{(conv-1}"));
		Assert.assertTrue(file.getElement().getPanelAttributes().startsWith("\terrors.init.lisp\n"));
	}

	//Meta Variable Setup of a template with no fields outside --test, and of an imported template picked in Add Node > Conversation...
	@Test
	public void metaVariableOtherTemplates() throws Exception {
		// parseFile returns pairs whose second element is the command node of each form.
		LispCommandNode none = new ParsingUtility().parseFile("(defun t-none () \"doc\" (conversation t-none (list)))", true).get(0).getSecond();
		PopupForMetaVar[] setup = new PopupForMetaVar[1];
		SwingUtilities.invokeAndWait(() -> {
			setup[0] = new PopupForMetaVar(null, none, gI, false);
			setup[0].setVisible(true);
		});
		// A template with no fields is accepted as soon as Done is pressed.
		SwingUtilities.invokeAndWait(() -> all(setup[0].getContentPane(), JButton.class).get(0).doClick());
		Assert.assertEquals(1, setup[0].getRetValue());
		Assert.assertTrue(top().get(0).getElement().getPanelAttributes().startsWith("\tt-none\n"));

		Vector<Pair<String, LispCommandNode>> lib = new ParsingUtility().parseFile("(defun t-imp (conversation-name the-act) \"doc\" (conversation conversation-name (list)))", true);
		SwingUtilities.invokeAndWait(() -> {
			// The imported template is listed under its file as "t-imp FromFile lib.lisp".
			gI.importedLispCommandNodes.add(new Pair<String, AbstractLispFile>("lib.lisp", new AbstractLispFile(lib)));
			gI.actionLevelDiagram.setImportLispFiles(gI.importedLispCommandNodes);
			gI.createAgentInitFile(new File(dir, "imp.init.lisp"));
		});
		UmlNode file = top().get(1);
		click(file.getElement().getComponent(), "Conversation...");
		answer("Add Conversation", "t-imp FromFile lib.lisp");
		// Imports are cleared right after the pick so later tests do not see lib.lisp; the node
		// still arrives and is polled for.
		SwingUtilities.invokeAndWait(() -> gI.importedLispCommandNodes.clear());
		Assert.assertTrue(waitFor(() -> file.getMyUmlChildren().size() == 1, 10000));
		String text = file.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(text, text.startsWith("\tt-imp FromFile lib.lisp\n") && text.contains("\tREQ\n\t+conversation-name -> jibberish\n\t+the-act -> jibberish\n"));
	}

	/**
	 * The top-level nodes of the action-level diagram, read live from the tree.
	 */
	private static Vector<UmlNode> top() {
		return gI.actionLevelDiagram.getMyUmlChildren();
	}

	private static String kinds(UmlNode n) {
		// Simple class names of n's children in order, printed as a list such as "[UmlCommentNode,
		// UmlCodeNode]".
		return n.getMyUmlChildren().stream().map(c -> c.getClass().getSimpleName()).collect(Collectors.toList()).toString();
	}

	private static File lispFile(String name, String text) throws Exception {
		// Writes text into dir under name and returns the file.
		return Files.writeString(new File(dir, name).toPath(), text).toFile();
	}

	// Replaces text in the element's panel attributes, as typing in the property pane does.
	private static void edit(UmlNode n, String from, String to) throws Exception {
		SwingUtilities.invokeAndWait(() -> n.getElement().setPanelAttributes(n.getElement().getPanelAttributes().replace(from, to)));
	}

	private static boolean waitFor(BooleanSupplier condition, long timeout) throws InterruptedException {
		// The condition is checked on the test thread every 50 ms; false is returned once the
		// timeout has passed without it holding.
		for (long end = System.currentTimeMillis() + timeout; !condition.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	// Clicks the item of owner's popup menu (or a submenu) and returns once the action is done or waits in a dialog.
	private static void click(JComponent owner, String text) throws Exception {
		JMenuItem item = item(owner.getComponentPopupMenu(), text);
		Assert.assertNotNull("no menu item " + text, item);
		// invokeLater keeps a modal dialog opened by the item from blocking this thread; the empty
		// invokeAndWait returns after the click has run or, if the item opened a dialog, while
		// that dialog waits.
		SwingUtilities.invokeLater(() -> item.doClick());
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			// Recursing into each sub-element reaches items inside submenus such as Add Node.
			JMenuItem found = e instanceof JMenuItem && ((JMenuItem) e).getText().equals(text) ? (JMenuItem) e : item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	// The component of this type in the showing dialog with this title (any title for null), waiting up to 10 s.
	private static <T extends Component> T showing(Class<T> type, String title) throws InterruptedException {
		Vector<T> found = new Vector<T>();
		Assert.assertTrue("no dialog " + title + " with a " + type.getSimpleName(), waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
					found.addAll(all(w, type));
			return found.size() > 0;
		}, 10000));
		// The first match is returned; found only grows once a dialog holds the wanted type.
		return found.get(0);
	}

	private static <T extends Component> Vector<T> all(Container parent, Class<T> type) {
		Vector<T> found = new Vector<T>();
		// Depth-first; the children of a component that already matches are not searched.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			else if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	// Answers the showing file chooser with this file, or cancels it for null.
	private static void choose(File f) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// approveSelection or cancelSelection closes the chooser and lets the waiting menu
			// action go on.
			chooser.setSelectedFile(f);
			if (f == null)
				chooser.cancelSelection();
			else
				chooser.approveSelection();
		});
		// Lets events queued by the choice run before the caller checks their results.
		SwingUtilities.invokeAndWait(() -> {});
	}

	// Presses OK in the option pane of the dialog with this title, after choosing the combo box entry if one is given.
	private static void answer(String title, String entry) throws Exception {
		JOptionPane pane = showing(JOptionPane.class, title);
		SwingUtilities.invokeAndWait(() -> {
			if (entry != null)
				all(pane, JComboBox.class).get(0).setSelectedItem(entry);
			// Setting the value closes the option pane's dialog with OK.
			pane.setValue(JOptionPane.OK_OPTION);
		});
		SwingUtilities.invokeAndWait(() -> {});
	}
}
