package velvaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import velvaNo.umlTree.UmlBlankNodeSpeechAct;
import velvaNo.umlTree.UmlConversationSpeechAct;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlPolicy;

/**
 * The text of a speech-act node edited in the property pane, then "Parse diagram changes":
 * the nodes are rebuilt from the text, and bad names and values come back marked.
 */
public class DiagramEditingTest {

	private static GraphicalInterface gI;
	private static UmlBlankNodeSpeechAct speech;

	@BeforeClass
	public static void start() throws Exception {
		gI = new VelvaNo(new String[] {"jars" + File.separator + "umletFiles" + File.separator + "testFiles" + File.separator + "defs.process.lisp", "--eclipse", "--test"}).getGraphicalInterface();
		long end = System.currentTimeMillis() + 60000;
		while ((gI.speechActDiagram == null || gI.speechActDP == null || gI.speechActDP.getComponentPopupMenu() == null) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		speech = gI.speechActDiagram;
	}

	@Before
	public void clear() throws Exception {
		SwingUtilities.invokeAndWait(() -> speech.removeChildren());
	}

	// What the user does: right-click the diagram and pick "Parse diagram changes".
	private static void parseDiagramChanges() throws Exception {
		for (MenuElement m : gI.speechActDP.getComponentPopupMenu().getSubElements())
			if (m instanceof JMenuItem && ((JMenuItem) m).getText().equals("Parse diagram changes"))
				SwingUtilities.invokeAndWait(() -> ((JMenuItem) m).doClick());
	}

	private static String body(UmlNode n) {
		String text = n.getElement().getPanelAttributes();
		return text.substring(0, text.lastIndexOf("--") + 3);
	}

	@Test
	public void editedVariablesAreParsedBackAndBadOnesMarked() throws Exception {
		UmlConversationSpeechAct conv = gI.conversationParser("ask-client", speech);
		String text = conv.getElement().getPanelAttributes();
		conv.getElement().setPanelAttributes(text.substring(0, text.indexOf("_Variables_"))
				+ "_Variables_\n  REQ\n  +the-act\n  +if\n  OPTIONAL\n  +opt1-> 1\n  +opt2 - > (a\n  +->opt4:::3\n  +:opt5->NIL");
		parseDiagramChanges();
		text = conv.getElement().getPanelAttributes();
		assertTrue(text, text.contains("REQ\n\t+the-act -> NIL\n\t+ERR-NAME{if}\n\t+conversation-name -> NIL\n"));
		assertTrue(text, text.contains("OPTIONAL\n\t+opt1 -> 1\n\t+opt2 -> ERR-VALU{(a}\n\t+ERR-NAME{null} -> opt4 :: ERR-PASSVAR{:3}\n\t+ERR-NAME{:opt5} -> NIL\n"));
		// The defun's lambda list holds the good variables only.
		String lisp = conv.getLispRepresentation().toString();
		assertTrue(lisp, lisp.replaceAll("\\s+", " ").contains("(the-act conversation-name &optional (opt1 1) )"));
		// The mouse-over text of a colon name in a parameter list tells colon misuse, not a name in use.
		JComponent c = conv.getElement().getComponent();
		int y = 50 + 20 * (Arrays.asList(text.split("\n")).indexOf("\t+ERR-NAME{:opt5} -> NIL") - Arrays.asList(text.split("\n")).indexOf("_Variables_"));
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 50, y, 0, false)));
		assertTrue(c.getToolTipText(), c.getToolTipText().contains("Colon Definition Used In ParamList"));
		// A group typed in lower case is a parameter list too: a name already in REQ is refused in it.
		conv.getElement().setPanelAttributes(text.substring(0, text.indexOf("_Variables_")) + "_Variables_\n  REQ\n  +the-act\n  key\n  +the-act");
		parseDiagramChanges();
		text = conv.getElement().getPanelAttributes();
		assertTrue(text, text.contains("KEY\n\t+ERR-NAME{the-act}\n"));
	}

	@Test
	public void editedPolicyTextSetsItsKindStatesAndTransitions() throws Exception {
		UmlConversationSpeechAct conv = gI.conversationParser("ask-client", speech);
		UmlPolicy first = (UmlPolicy) conv.getMyUmlChildren().get(0);
		UmlPolicy second = (UmlPolicy) conv.getMyUmlChildren().get(1);
		// The shipped ask-client goes from its first policy to its second through "waiting-reply".
		assertEquals(1, conv.getMyTransRelations().size());
		assertEquals("ask-client-001", conv.getMyTransRelations().get(0).getMyChild().getName().replaceAll("\"", ""));

		String text = first.getElement().getPanelAttributes();
		first.getElement().setPanelAttributes("\t<<jibberish>>\n\tghost\n\tfirst-policy" + text.substring(text.indexOf("\n--"), text.indexOf("_consequent:_"))
				+ "_consequent:_\n\t`((conversation.set-state \"asked\"))\n");
		text = second.getElement().getPanelAttributes();
		second.getElement().setPanelAttributes(text.substring(0, text.indexOf("_precondition:_"))
				+ "_precondition:_\n\t'(equal (conversation.get-state) \"asked\")\n--\n_postcondition:_\n\t'(NIL)\n--\n_consequent:_\n\t`(NIL)\n");
		parseDiagramChanges();
		// An unknown stereotype becomes <<global>>, the ghost line marks a ghost policy.
		assertTrue(first.getElement().getPanelAttributes().startsWith("\t<<global>>\n\tghost\n\tfirst-policy\n"));
		assertTrue(first.isGlobal() && first.isGhost());
		assertEquals("\"asked\"", first.getStatesSet().get(0));
		assertEquals("\"asked\"", second.getStatesRequired().get(0));
		assertEquals(1, conv.getMyTransRelations().size());
		assertEquals("first-policy", conv.getMyTransRelations().get(0).getParent().getName());
		assertTrue(conv.getLispRepresentation().toString().contains("(agent.put-policy"));
		// An edit of the global policy refused for a name that does not parse leaves its Lisp as it was.
		String lisp = conv.getLispRepresentation().toString();
		text = first.getElement().getPanelAttributes();
		first.getElement().setPanelAttributes(text.replace("\tfirst-policy\n", "\t\"first-policy\n").replace("\"asked\"", "\"refused\""));
		parseDiagramChanges();
		assertEquals(lisp, conv.getLispRepresentation().toString());
	}

	@Test
	public void editedCodeAndCommentTextIsReformatted() throws Exception {
		gI.addCodeBlockToSpeechActDiagram();
		UmlNode code = speech.getMyUmlChildren().get(0);
		code.getElement().setPanelAttributes(body(code) + "(+ 1 1");
		parseDiagramChanges();
		// Unbalanced code is kept as typed; balanced code is laid out one element a line.
		assertTrue(code.getElement().getPanelAttributes().endsWith("(+ 1 1"));
		code.getElement().setPanelAttributes(body(code) + "(+ 1 1)");
		parseDiagramChanges();
		assertTrue(code.getElement().getPanelAttributes().contains("(+\n  1\n  1\n  )"));
		gI.popupMaker.deleteNodeFromTemplatesSpeechAct(code);

		gI.addCommentBlockToSpeechActDiagram();
		UmlNode comment = speech.getMyUmlChildren().get(0);
		comment.getElement().setPanelAttributes(body(comment) + ";comment\n(+ 1 1)");
		parseDiagramChanges();
		// Code inside a comment block is wrapped in #| |# so it stays a comment.
		assertTrue(comment.getElement().getPanelAttributes().contains(";comment\n#|(+ 1 1)\n|#"));
		gI.popupMaker.deleteNodeFromTemplatesSpeechAct(comment);
	}

	// Code that does not parse, or a code or comment text left with blank lines only, gives the empty list or the default comment.
	@Test
	public void codeAndCommentTextWithNothingUsableGetsTheDefault() throws Exception {
		UmlNode bad = speech.addCode("Code 1", "(+ 1");
		assertTrue(bad.getLispRepresentation().getChildNodes().isEmpty());
		speech.removeChildren();

		gI.addCodeBlockToSpeechActDiagram();
		gI.addCommentBlockToSpeechActDiagram();
		UmlNode code = speech.getMyUmlChildren().get(0), comment = speech.getMyUmlChildren().get(1);
		code.getElement().setPanelAttributes(body(code) + "(+ 1 1)");
		parseDiagramChanges();
		code.getElement().setPanelAttributes(body(code) + "  \n");
		comment.getElement().setPanelAttributes(body(comment) + "  \n");
		parseDiagramChanges();
		assertTrue(code.getElement().getPanelAttributes(), code.getElement().getPanelAttributes().endsWith("--\n()\n\n"));
		assertTrue(comment.getElement().getPanelAttributes(), comment.getElement().getPanelAttributes().endsWith("--\n;comment"));
	}

	@Test
	public void removedPreconditionOfAGhostPolicyIsReadBack() throws Exception {
		UmlConversationSpeechAct conv = gI.conversationParser("ask-client", speech);
		UmlPolicy second = (UmlPolicy) conv.getMyUmlChildren().get(1);
		assertEquals(1, conv.getMyTransRelations().size());
		String text = second.getElement().getPanelAttributes();
		second.getElement().setPanelAttributes("\tghost\n" + text.substring(0, text.indexOf("_precondition:_"))
				+ "_precondition:_\n\t" + text.substring(text.indexOf("\n--\n_postcondition:_")));
		// The mouse-over text reads the edited policy back: with no required state left, no
		// transition leads to it.
		JComponent c = second.getElement().getComponent();
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 50, 10, 0, false)));
		assertTrue(second.isGhost() && second.getStatesRequired().isEmpty());
		assertEquals(0, conv.getMyTransRelations().size());
		// The ghost entry is written once, however often the Lisp is rebuilt.
		parseDiagramChanges();
		parseDiagramChanges();
		String lisp = conv.getLispRepresentation().toString();
		assertEquals(lisp, lisp.indexOf(":ghost"), lisp.lastIndexOf(":ghost"));
		assertTrue(lisp, lisp.contains(":ghost"));
	}
}
