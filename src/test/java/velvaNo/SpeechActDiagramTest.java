package velvaNo;

import velvaNo.lispTree.DefunNode;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditional;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlPolicy;
import velvaNo.umlTree.UmlPolicySpeechAct;

import com.baselet.control.Main;
import com.baselet.gui.standalone.StandaloneGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The speech-act diagram through its menus and mouse listeners on a stand-alone VelvaNo (--eclipse --test).
 */
public class SpeechActDiagramTest {

	private static GraphicalInterface gI;
	private static UmlNode speech;

	@BeforeClass
	public static void start() throws Exception {
		VelvaNo run = new VelvaNo(new String[] {System.getProperty("user.dir")+File.separator+"jars"+File.separator+"umletFiles"+File.separator+"testFiles"+File.separator+"defs.process.lisp", "--eclipse", "--test"});
		gI = run.getGraphicalInterface();
		long end = System.currentTimeMillis()+60000;
		while((gI.instanceDiagram==null||gI.actionLevelDiagram==null||gI.speechActDiagram==null) && System.currentTimeMillis()<end)
			Thread.sleep(200);
		speech = gI.speechActDiagram;
		Assert.assertNotNull("the three diagrams did not open", speech);
		// the user looks at the speech-act tab (the close circle acts on the diagram shown)
		edt(() -> {
			run.getFrame().setVisible(true);
			JTabbedPane tabs = (JTabbedPane) ((StandaloneGUI) Main.getInstance().getGUI()).getGuiBuilder().getMainSplit().getLeftComponent();
			tabs.setSelectedIndex(tabs.indexOfTab("speechAct-test"));
		});
	}

	@Before
	public void clearDiagram() throws Exception {
		edt(() -> speech.removeChildren());
	}

	// A template chosen from the list is opened; a typed name becomes a new conversation template.
	@Test
	public void openOrCreateConversation() throws Exception {
		JMenuItem open = item(gI.speechActDP, "Open/Create Conversation...");
		answer(open, "Add Conversation", JOptionPane.OK_OPTION, null, "ask-client");
		UmlNode n = speech.getMyUmlChildren().lastElement();
		Assert.assertEquals("ask-client", n.getName());
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(n.getElement()));
		Assert.assertEquals(2, n.getMyUmlChildren().size());
		int templates = gI.getLispCommandNodes().getCommands().size();

		answer(open, "Add Conversation", JOptionPane.OK_OPTION, "t2 new\tconv", null);
		n = speech.getMyUmlChildren().lastElement();
		Assert.assertTrue(n.getName().equals("t2-newconv") && n.getElement().getPanelAttributes().startsWith("\tt2-newconv\n"));
		Assert.assertEquals(templates+1, gI.getLispCommandNodes().getCommands().size());
		Assert.assertTrue(gI.getLispCommandNodes().getCommand("t2-newconv") instanceof DefunNode && inPalette("Template:\nt2-newconv\n"));
	}

	// Each menu item puts a new node on the diagram and its entry in the palette.
	@Test
	public void createCodeAndCommentBlocks() throws Exception {
		edt(() -> item(gI.speechActDP, "Create Generic Code Block").doClick());
		UmlNode code = speech.getMyUmlChildren().lastElement();
		Assert.assertTrue(code instanceof UmlCodeNode && code.getName().startsWith("Code "));
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(code.getElement()));
		Assert.assertTrue(inPalette("Generic Code Node:\n"+code.getName()+"\n"));
		edt(() -> item(gI.speechActDP, "Create Comment Block").doClick());
		UmlNode comment = speech.getMyUmlChildren().lastElement();
		Assert.assertTrue(comment instanceof UmlCommentNode && comment.getName().startsWith("Comment "));
		Assert.assertTrue(comment.getElement().getPanelAttributes().contains(";comment"));
		Assert.assertTrue(inPalette("Comment Node:\n"+comment.getName()+"\n"));
	}

	// The template items of a top-level node.
	@Test
	public void topLevelNodeMenu() throws Exception {
		UmlNode n = edt(() -> gI.conversationParser("t2-conv", speech));
		// a renamed node saved to its template renames the template (askUser answers yes under --test)
		edt(() -> n.getElement().setPanelAttributes(n.getElement().getPanelAttributes().replaceFirst("t2-conv", "t2-renamed")));
		edt(() -> item(n.getElement().getComponent(), "Save Changes To Template").doClick());
		Assert.assertTrue(gI.getLispCommandNodes().getCommand("t2-renamed")!=null && gI.getLispCommandNodes().getCommand("t2-conv")==null);
		Assert.assertTrue(inPalette("Template:\nt2-renamed\n") && !inPalette("Template:\nt2-conv\n"));

		// an unsaved edit is dropped by Revert to Template
		edt(() -> n.getElement().setPanelAttributes(n.getElement().getPanelAttributes().replace("\tREQ\n", "\tREQ\n\t+t2-extra\n")));
		answer(item(n.getElement().getComponent(), "Revert to Template"), "Undo Changes?", JOptionPane.OK_OPTION, null, null);
		UmlNode reverted = speech.getMyUmlChildren().lastElement();
		Assert.assertTrue(reverted!=n && reverted.getName().equals("t2-renamed") && !speech.getMyUmlChildren().contains(n));
		Assert.assertFalse(reverted.getElement().getPanelAttributes().contains("t2-extra"));

		edt(() -> item(reverted.getElement().getComponent(), "Delete From Templates").doClick());
		Assert.assertNull(gI.getLispCommandNodes().getCommand("t2-renamed"));
		Assert.assertFalse(inPalette("Template:\nt2-renamed\n") || speech.getMyUmlChildren().contains(reverted));

		// a saved change to a called template closes every conversation that calls it
		UmlNode caller = edt(() -> gI.conversationParser("t2-caller", speech));
		answer(item(caller.getElement().getComponent(), "Conversation..."), "Add Conversation", JOptionPane.OK_OPTION, "t2-called", null);
		edt(() -> item(caller.getElement().getComponent(), "Save Changes To Template").doClick());
		edt(() -> speech.removeChildren());
		edt(() -> gI.conversationParser("t2-caller", speech));
		edt(() -> gI.conversationParser("t2-caller", speech));
		UmlNode called = edt(() -> gI.conversationParser("t2-called", speech));
		edt(() -> called.getElement().setPanelAttributes(called.getElement().getPanelAttributes().replace("\tREQ\n", "\tREQ\n\t+t2-extra\n")));
		edt(() -> item(called.getElement().getComponent(), "Save Changes To Template").doClick());
		Assert.assertEquals(Arrays.asList(called), speech.getMyUmlChildren());

		UmlNode ask = edt(() -> gI.conversationParser("ask-client", speech));
		answer(item(ask.getElement().getComponent(), "Remove From Diagram"), "Remove From Diagram", JOptionPane.OK_OPTION, null, null);
		Assert.assertFalse(speech.getMyUmlChildren().contains(ask) || gI.speechActDP.getAllEntities().contains(ask.getElement()));
		Assert.assertTrue(inPalette("Template:\nask-client\n"));
	}

	// Add Node items of a conversation and of a conditional in it; Swap Then-Else, Change Ordinality, Unlink.
	@Test
	public void childNodeMenu() throws Exception {
		UmlNode conv = edt(() -> gI.conversationParser("t2-parent", speech));
		JComponent c = conv.getElement().getComponent();
		// Add Conditional closed by the window's button on a node with no children adds nothing and throws nothing
		Throwable[] thrown = later(item(c, "Conditional")::doClick);
		answer(null, "Add Conditional", JOptionPane.CLOSED_OPTION, null, null);
		Assert.assertTrue(thrown[0]==null && conv.getMyUmlChildren().isEmpty());
		// a typed name that is no template yet: the template is made and called
		answer(item(c, "Conversation..."), "Add Conversation", JOptionPane.OK_OPTION, "t2-callee", null);
		answer(item(c, "Policy"), "Add Policy", JOptionPane.NO_OPTION, null, null);
		answer(item(c, "Conditional"), "Add Conditional", JOptionPane.OK_OPTION, "t2-flag", null);
		edt(() -> item(c, "General Lisp Code").doClick());
		edt(() -> item(c, "Comment").doClick());
		Class<?>[] kinds = {UmlConversation.class, UmlPolicy.class, UmlConditional.class, UmlCodeNode.class, UmlCommentNode.class};
		Assert.assertEquals(kinds.length, conv.getMyUmlChildren().size());
		for(int i=0; i<kinds.length; i++)
			Assert.assertTrue(kinds[i].isInstance(conv.getMyUmlChildren().get(i)));
		Assert.assertTrue(conv.getLispRepresentation().toString().contains("(t2-callee") && gI.getLispCommandNodes().getCommand("t2-callee") instanceof DefunNode);

		// the second policy of a conditional takes the first one's kind without asking
		UmlConditional cond = (UmlConditional) conv.getMyUmlChildren().get(2);
		answer(item(cond.getElement().getComponent(), "Policy"), "Add Policy", JOptionPane.NO_OPTION, null, null);
		edt(() -> item(cond.getElement().getComponent(), "Policy").doClick());
		UmlNode first = cond.getThenChild(), second = cond.getElseChild();
		Assert.assertTrue(first!=null && second!=null && !((UmlPolicySpeechAct) second).isGlobal());
		edt(() -> item(cond.getElement().getComponent(), "Swap Then-Else").doClick());
		Assert.assertTrue(cond.getThenChild()==second && cond.getElseChild()==first);

		UmlNode code = conv.getMyUmlChildren().get(3);
		answer(item(code.getElement().getComponent(), "Change Ordinality"), "Change Ordinality", JOptionPane.OK_OPTION, null, "index 0");
		Assert.assertSame(code, conv.getMyUmlChildren().get(0));

		UmlNode comment = conv.getMyUmlChildren().lastElement();
		answer(item(comment.getElement().getComponent(), "Unlink from parent"), "Unlink Child", JOptionPane.OK_OPTION, null, null);
		Assert.assertFalse(conv.getMyUmlChildren().contains(comment) || gI.speechActDP.getAllEntities().contains(comment.getElement()));
	}

	// Edit Documentation and Edit Comments show in the node's mouse-over text; Help; Set As Focus.
	@Test
	public void documentationCommentsHelpFocus() throws Exception {
		UmlNode n = edt(() -> gI.conversationParser("ask-client", speech));
		JComponent c = n.getElement().getComponent();
		String doc = answer(item(c, "Edit Documentation"), "Edit Documentation", JOptionPane.OK_OPTION, "Asks the client.", null);
		Assert.assertTrue(doc.contains("Client side of an ask"));
		// Edit Comments acts on the mouse release over the item
		JMenuItem comments = item(c, "Edit Comments");
		SwingUtilities.invokeLater(() -> comments.dispatchEvent(mouse(comments, MouseEvent.MOUSE_RELEASED, 5, 5)));
		answer(null, "Edit Comments", JOptionPane.OK_OPTION, ";t2 remark", null);
		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_MOVED, 50, 10)));
		Assert.assertTrue(c.getToolTipText().contains("Asks the client.") && c.getToolTipText().contains(";t2 remark"));
		// the row under the mouse when the menu opened takes the comments: the release reaches the node
		List<String> lines = Arrays.asList(n.getElement().getPanelAttributes().split("\n"));
		int y = 50+20*(lines.indexOf("\t+the-act -> NIL")-lines.indexOf("_Variables_"));
		edt(() -> {
			c.getComponentPopupMenu().show(c, 100, y);
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 100, y));
			c.getComponentPopupMenu().setVisible(false);
		});
		SwingUtilities.invokeLater(() -> comments.dispatchEvent(mouse(comments, MouseEvent.MOUSE_RELEASED, 5, 5)));
		answer(null, "Edit Comments", JOptionPane.OK_OPTION, ";t2 act", null);
		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_MOVED, 100, y)));
		Assert.assertTrue(c.getToolTipText(), c.getToolTipText().contains("the-act:</u></b><br>;t2 act"));

		String help = answer(item(c, "Help"), "Help Documentation", JOptionPane.OK_OPTION, null, null);
		Assert.assertTrue(help.startsWith("Conversation's are just function definitions"));

		// Set As Focus shows the node's hidden children again
		edt(() -> n.setChildrenVisible(false));
		UmlNode policy = n.getMyUmlChildren().get(0);
		Assert.assertFalse(gI.speechActDP.getAllEntities().contains(policy.getElement()));
		edt(() -> item(c, "Set As Focus").doClick());
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(policy.getElement()));
	}

	// The menu of a conversation called by a top-level one.
	@Test
	public void childConversationMenu() throws Exception {
		UmlNode parent = edt(() -> gI.conversationParser("t2-binder", speech));
		UmlNode child = edt(() -> gI.conversationParser("ask-client", parent));
		JComponent c = child.getElement().getComponent();
		answer(item(c, "Bind Variables"), "Bind Variables", JOptionPane.OK_OPTION, null, null);
		Assert.assertTrue(parent.getLispRepresentation().toString().contains(":bind-state"));
		answer(item(c, "Remove Binding"), "Remove Binding", JOptionPane.OK_OPTION, null, null);
		Assert.assertFalse(parent.getLispRepresentation().toString().contains(":bind-state"));

		// Open For Editing opens the called template at top level, once
		for(int i=0; i<2; i++)
			edt(() -> item(c, "Open For Editing").doClick());
		Assert.assertEquals(2, speech.getMyUmlChildren().size());
		Assert.assertEquals("ask-client", speech.getMyUmlChildren().get(1).getName());
	}

	// The _ / + / x circles in the top band of a node, and a click on a state value row.
	@Test
	public void nodeCirclesAndHighlight() throws Exception {
		UmlNode n = edt(() -> gI.conversationParser("ask-client", speech));
		JComponent c = n.getElement().getComponent();
		UmlNode waiting = n.getMyUmlChildren().get(1);
		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 30, 10)));
		Assert.assertFalse(gI.speechActDP.getAllEntities().contains(waiting.getElement()));
		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 50, 10)));
		Assert.assertTrue(gI.speechActDP.getAllEntities().contains(waiting.getElement()));

		// rows are 20px from y=40 on, the first one is the attribute line "_Variables_"
		List<String> lines = Arrays.asList(n.getElement().getPanelAttributes().split("\n"));
		int row = lines.indexOf("\t+\"waiting-reply\"")-lines.indexOf("_Variables_");
		edt(() -> {
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 100, 50+20*row));
			Assert.assertTrue(waiting.getElement().getPanelAttributes().contains("bg=red"));
			Assert.assertFalse(n.getMyUmlChildren().get(0).getElement().getPanelAttributes().contains("bg=red"));
			// the red policy's text still reads back, as the conversation's mouse-over text reads it
			Assert.assertTrue(waiting.updateDiagramChanges(gI));
		});

		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 10, 10)));
		Assert.assertFalse(speech.getMyUmlChildren().contains(n) || gI.speechActDP.getAllEntities().contains(n.getElement()));
	}

	// Refusals: the default name, a conversation calling itself, a conditional's two-children limit, unparsable
	// comments, an unsavable text.
	@Test
	public void refusals() throws Exception {
		answer(item(gI.speechActDP, "Open/Create Conversation..."), "Add Conversation", JOptionPane.OK_OPTION, null, null);
		answer(null, "Invalid Operation", JOptionPane.OK_OPTION, null, null);
		answer(null, "Add Conversation", JOptionPane.CANCEL_OPTION, null, null);
		Assert.assertTrue(speech.getMyUmlChildren().isEmpty() && gI.getLispCommandNodes().getCommand("new-name")==null);

		UmlNode conv = edt(() -> gI.conversationParser("t2-self", speech));
		answer(item(conv.getElement().getComponent(), "Conversation..."), "Add Conversation", JOptionPane.OK_OPTION, null, "t2-self");
		answer(null, "Invalid Operation", JOptionPane.OK_OPTION, null, null);
		answer(null, "Add Conversation", JOptionPane.CANCEL_OPTION, null, null);
		// the same name typed in capitals is the same template
		answer(item(conv.getElement().getComponent(), "Conversation..."), "Add Conversation", JOptionPane.OK_OPTION, "T2-SELF", null);
		answer(null, "Invalid Operation", JOptionPane.OK_OPTION, null, null);
		answer(null, "Add Conversation", JOptionPane.CANCEL_OPTION, null, null);
		Assert.assertTrue(conv.getMyUmlChildren().isEmpty());

		UmlConditional cond = edt(() -> conv.addConditional("t2-flag"));
		edt(() -> { cond.addPolicy(false); cond.addPolicy(false); });
		for(String label : new String[] {"Conversation...", "Policy", "Conditional", "General Lisp Code"})
			edt(() -> item(cond.getElement().getComponent(), label).doClick());
		Assert.assertEquals(2, cond.getMyUmlChildren().size());
		edt(() -> item(cond.getElement().getComponent(), "Comment").doClick());
		Assert.assertTrue(cond.getMyUmlChildren().size()==3 && cond.getMyUmlChildren().lastElement() instanceof UmlCommentNode);

		// unparsable comment text is refused: nothing is thrown and the comments stay as they were
		String comments = conv.getLispRepresentation().getComments().toString();
		JMenuItem edit = item(conv.getElement().getComponent(), "Edit Comments");
		Throwable[] thrown = later(() -> edit.dispatchEvent(mouse(edit, MouseEvent.MOUSE_RELEASED, 5, 5)));
		answer(null, "Edit Comments", JOptionPane.OK_OPTION, ";replaced\n\"unterminated", null);
		Assert.assertNull(thrown[0]);
		Assert.assertEquals(comments, conv.getLispRepresentation().getComments().toString());

		// a text without its "--" line is not saved: the template stays as it was
		String saved = gI.getLispCommandNodes().getCommand("t2-self").toString();
		edt(() -> conv.getElement().setPanelAttributes("t2-self\n_Variables_\n\tREQ\n\t+t2-extra\n"));
		edt(() -> item(conv.getElement().getComponent(), "Save Changes To Template").doClick());
		Assert.assertEquals(saved, gI.getLispCommandNodes().getCommand("t2-self").toString());
	}

	// runs on the event thread, waits 20 s at most
	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	// runs on the event thread later, while the test answers its dialogs; keeps what it throws
	private static Throwable[] later(Runnable r) {
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
			} catch(Throwable t) {
				thrown[0] = t;
			}
		});
		return thrown;
	}

	private static void edt(Runnable r) throws Exception {
		edt(Executors.callable(r));
	}

	private static MouseEvent mouse(Component c, int id, int x, int y) {
		return new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	// the item with this text in the component's popup menu or its submenus
	private static JMenuItem item(JComponent c, String text) {
		return item((MenuElement) c.getComponentPopupMenu(), text);
	}

	private static JMenuItem item(MenuElement menu, String text) {
		for(MenuElement e : menu.getSubElements()) {
			if(e instanceof JMenuItem && e.getSubElements().length==0 && ((JMenuItem) e).getText().equals(text))
				return (JMenuItem) e;
			JMenuItem found = item(e, text);
			if(found!=null)
				return found;
		}
		return null;
	}

	private static boolean inPalette(String start) {
		return Main.getInstance().getPalettePanel().getAllEntities().stream().anyMatch(e -> e.getPanelAttributes().startsWith(start));
	}

	// Clicks the item (if any) later on the event thread, waits 10 s at most for the dialog of this title, sets
	// text in its first text area and choice in its first combo box (if not null), closes it with value and
	// lets the action go on. Returns the text the area showed.
	private static String answer(JMenuItem click, String title, int value, String text, Object choice) throws Exception {
		if(click!=null)
			SwingUtilities.invokeLater(click::doClick);
		for(long end = System.currentTimeMillis()+10000; System.currentTimeMillis()<end; Thread.sleep(50)) {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					String shown = edt(() -> {
						JOptionPane pane = find(((JDialog) w).getContentPane(), JOptionPane.class);
						JTextArea area = find(pane, JTextArea.class);
						String old = area==null ? null : area.getText();
						if(text!=null)
							area.setText(text);
						if(choice!=null)
							find(pane, JComboBox.class).setSelectedItem(choice);
						pane.setValue(value);
						return old;
					});
					edt(() -> {});
					return shown;
				}
			}
		}
		throw new AssertionError("no dialog '"+title+"' appeared");
	}

	private static <T> T find(Container c, Class<T> type) {
		for(Component child : c.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if(found!=null)
				return found;
		}
		return null;
	}

	// Comments reread from a saved template stay on the diagram and in the Lisp when they come to stand side by side,
	// and a comment ahead of a global policy stays ahead of it in the defun.
	@Test
	public void commentsSideBySideAreKept() throws Exception {
		UmlNode conv = edt(() -> gI.conversationParser("t2-notes", speech));
		JComponent c = conv.getElement().getComponent();
		for(int i=0; i<2; i++) {
			edt(() -> item(c, "Comment").doClick());
			answer(item(c, "Policy"), "Add Policy", JOptionPane.NO_OPTION, null, null);
		}
		edt(() -> item(c, "Save Changes To Template").doClick());
		answer(item(c, "Revert to Template"), "Undo Changes?", JOptionPane.OK_OPTION, null, null);
		UmlNode reverted = speech.getMyUmlChildren().lastElement();
		UmlNode first = reverted.getMyUmlChildren().get(1);
		answer(item(first.getElement().getComponent(), "Unlink from parent"), "Unlink Child", JOptionPane.OK_OPTION, null, null);
		edt(() -> item(reverted.getElement().getComponent(), "Save Changes To Template").doClick());
		Assert.assertEquals(3, reverted.getMyUmlChildren().size());
		Assert.assertTrue(reverted.getMyUmlChildren().get(0) instanceof UmlCommentNode && reverted.getMyUmlChildren().get(1) instanceof UmlCommentNode);
		String lisp = gI.getLispCommandNodes().getCommand("t2-notes").toString();
		Assert.assertEquals(lisp, 2, lisp.split(";comment", -1).length-1);

		gI.getLispCommandNodes().addCommand("t2-glob", new LispTokenizer().parseString("(defun t2-glob (conversation-name)\n  \"Doc.\"\n"
				+ ";t2 note\n  (agent.put-policy (policy `(a) `(b) \"G.\"))\n  (conversation conversation-name (list)))"));
		UmlNode glob = edt(() -> gI.conversationParser("t2-glob", speech));
		Assert.assertTrue(glob.getMyUmlChildren().get(0) instanceof UmlCommentNode && ((UmlPolicy) glob.getMyUmlChildren().get(1)).isGlobal());
		edt(() -> item(glob.getElement().getComponent(), "Save Changes To Template").doClick());
		lisp = gI.getLispCommandNodes().getCommand("t2-glob").toString().replaceAll("\\s+", " ");
		Assert.assertTrue(lisp, lisp.contains("\"Doc.\" ;t2 note (agent.put-policy"));
		gI.getLispCommandNodes().removeCommand("t2-glob");
	}

	// A node animated to a point near it gets there.
	@Test
	public void animatedNodeReachesItsTarget() throws Exception {
		UmlNode n = edt(() -> gI.conversationParser("ask-client", speech));
		Point target = edt(() -> new Point(n.getElement().getLocation().x+50, n.getElement().getLocation().y+50));
		edt(() -> n.animate(target, 1f));
		for(long end = System.currentTimeMillis()+5000; System.currentTimeMillis()<end && !target.equals(edt(() -> n.getElement().getLocation())); Thread.sleep(50));
		Assert.assertEquals(target, edt(() -> n.getElement().getLocation()));
	}

	// A lone branch swapped to else and back; a then branch added next to a lone else, after a comment.
	@Test
	public void conditionalLoneBranch() throws Exception {
		UmlNode conv = edt(() -> gI.conversationParser("t2-lone", speech));
		UmlConditional cond = edt(() -> conv.addConditional("t2-flag"));
		JComponent c = cond.getElement().getComponent();
		// a comment ahead of the branches is written once
		edt(() -> item(c, "Comment").doClick());
		String only = cond.getLispRepresentation().toString();
		Assert.assertEquals(only, only.indexOf(";comment"), only.lastIndexOf(";comment"));
		answer(item(c, "Policy"), "Add Policy", JOptionPane.NO_OPTION, null, null);
		UmlNode first = cond.getThenChild();
		edt(() -> item(c, "Swap Then-Else").doClick());
		Assert.assertTrue(cond.getThenChild()==null && cond.getElseChild()==first);
		edt(() -> item(c, "Swap Then-Else").doClick());
		Assert.assertTrue(cond.getThenChild()==first && cond.getElseChild()==null);

		edt(() -> item(c, "Swap Then-Else").doClick());
		edt(() -> item(c, "Policy").doClick());
		UmlNode second = cond.getMyUmlChildren().get(0);
		Assert.assertTrue(second!=first && cond.getThenChild()==second && cond.getElseChild()==first);
		String lisp = cond.getLispRepresentation().toString();
		Assert.assertTrue(lisp, lisp.indexOf(second.getName()) < lisp.indexOf(first.getName()));
		Assert.assertTrue(cond.getThenChild()==second && cond.getElseChild()==first);

		// a lone else policy needing the state its sibling sets is reached by one transition
		UmlNode ask = edt(() -> gI.conversationParser("ask-client", speech));
		UmlConditional alone = edt(() -> ask.addConditional("t2-flag"));
		answer(item(alone.getElement().getComponent(), "Policy"), "Add Policy", JOptionPane.NO_OPTION, null, null);
		UmlNode waiting = alone.getThenChild();
		edt(() -> item(alone.getElement().getComponent(), "Swap Then-Else").doClick());
		String text = waiting.getElement().getPanelAttributes();
		edt(() -> waiting.getElement().setPanelAttributes(text.substring(0, text.indexOf("_precondition:_"))
				+ "_precondition:_\n\t'(equal (conversation.get-state) \"waiting-reply\")" + text.substring(text.indexOf("\n--\n_postcondition:_"))));
		edt(() -> item(gI.speechActDP, "Parse diagram changes").doClick());
		Assert.assertEquals(1, ask.getMyTransRelations().stream().filter(t -> t.getMyChild()==waiting).count());
	}

	// A conversation read from the templates keeps code in a then branch and policies with no doc string,
	// no keywords, or a state set from a variable.
	@Test
	public void loadedConversationKeepsItsForms() throws Exception {
		gI.getLispCommandNodes().addCommand("t2-loaded", new LispTokenizer().parseString("(defun t2-loaded (conversation-name flag next)\n"
				+ "  \"Loaded.\"\n  (conversation conversation-name\n    (list\n      (if flag (agent.do-it 1) ())\n"
				+ "      (policy `(a) `(b) :precondition '(t2-ready) :name \"t2-nodoc\")\n      (policy `(c) `(d))\n"
				+ "      (policy `(e) `((conversation.set-state next)) \"Set.\" :name \"t2-var\"))))"));
		UmlNode conv = edt(() -> gI.conversationParser("t2-loaded", speech));
		Assert.assertTrue(((UmlConditional) conv.getMyUmlChildren().get(0)).getThenChild() instanceof UmlCodeNode);
		Assert.assertTrue(((UmlPolicy) conv.getMyUmlChildren().get(3)).getStatesSet().isEmpty());
		String lisp = edt(() -> conv.getLispRepresentation().toString()).replaceAll("\\s+", " ");
		Assert.assertTrue(lisp, lisp.contains("(if flag (agent.do-it 1 ) () )"));
		Assert.assertTrue(lisp, lisp.contains("`(a) `(b) \"This Node Has No Attached Documentation\" :precondition '(t2-ready) :name \"t2-nodoc\" )"));
		Assert.assertTrue(lisp, lisp.contains("`(c) `(d) \"This Node Has No Attached Documentation\" )"));
		gI.getLispCommandNodes().removeCommand("t2-loaded");
	}
}
