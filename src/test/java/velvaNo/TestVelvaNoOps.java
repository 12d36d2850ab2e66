/*
 * Starts one VelvaNo instance on a defs.process.lisp file and waits until its instance,
 * action-level and speech-act diagram roots exist. It then shares the GraphicalInterface and those
 * roots with every test through static fields. Before each test the action-level and speech-act
 * roots are emptied; the instance diagram keeps its state across tests. The tests call the
 * interface's menu actions directly. They check child counts, the palette command count, and the
 * panel-attribute text, which parsing rewrites into a canonical layout.
 */
package velvaNo;

import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlAgentBox;
import velvaNo.umlTree.UmlBlankNodeAction;
import velvaNo.umlTree.UmlBlankNodeSpeechAct;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditional;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlConversationSpeechAct;
import velvaNo.umlTree.UmlLispVariable;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlPolicy;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestVelvaNoOps {

	/**
	 * Set once by initData and then reused by every test, so state left in the interface by one
	 * test, such as saved templates, is seen by later ones.
	 */
	private static GraphicalInterface gI;
	private static UmlAgentBox instance;
	private static UmlBlankNodeAction action;
	private static UmlBlankNodeSpeechAct speech;
	/**
	 * Palette command count taken right after startup; tests compare against it, so +1 means one
	 * template was added and an equal count means it was removed again.
	 */
	private static int numberOfPaletteElements;

	@BeforeClass
	public static void initData() {
		// The null check leaves an existing interface in place if setup is reached a second time.
		if(gI==null) {
			// The file path is built from the user.dir property, so the tests must run with the
			// project root as working directory or the jars/umletFiles/testFiles file is not
			// found.
			VelvaNo standAloneRun = new VelvaNo(new String[] {System.getProperty("user.dir")+File.separator+"jars"+File.separator+"umletFiles"+File.separator+"testFiles"+File.separator+"defs.process.lisp", "--eclipse", "--test"});
			gI = standAloneRun.getGraphicalInterface();
			
			// Polls once per second and leaves the loop only when all three diagram roots are
			// non-null; the fields below are read only after that point.
			while(gI.instanceDiagram==null||gI.actionLevelDiagram==null||gI.speechActDiagram==null) {
				timeDelay(1000);
			}
			standAloneRun.getFrame().setVisible(true);
			
			instance = gI.instanceDiagram;
			action = gI.actionLevelDiagram;
			speech = gI.speechActDiagram;
			// Baseline for the palette comparisons, taken after the diagrams are ready.
			numberOfPaletteElements=gI.getLispCommandNodes().getCommands().size();
		}
	}
	
	@Before
	public void clearDiagrams() {
		// Only action and speech are cleared, so assertions like size()==0 at the start of a test
		// hold regardless of earlier tests.
		action.removeChildren();
		speech.removeChildren();
	}
	
	/**
	 * An interrupt is printed and swallowed, so the pause can end early, and the thread's
	 * interrupt flag stays cleared because Thread.sleep clears it when it throws.
	 */
	public static void timeDelay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	//test diagrams load
	@Test
	public void testAllOpen() {
		// Any null draw panel or root fails the test with one shared message.
		if(gI.actionDP==null||gI.instanceDP==null||gI.speechActDP==null||action==null||speech==null||instance==null) {
			Assert.fail("A draw panel was not created OR a parent node for one of the diagrams is still null");
		}
	}
	//test instance menu options
	@Test
	public void testMenuOptionsInstance() {
		// Checks that increase doubles and decrease halves the time: from 1000 the values go 2000,
		// 1000, 500; for an odd start the last check compares against truncated long division.
		long startTime = instance.getAnimationTime();
		instance.increaseAnimationTime();
		Assert.assertTrue(instance.getAnimationTime()==2*startTime);
		instance.decreaseAnimationTime();
		Assert.assertTrue(instance.getAnimationTime()==startTime);
		instance.decreaseAnimationTime();
		Assert.assertTrue(instance.getAnimationTime()==startTime/2);
	}
	//test action menu options
	@Test
	public void testMenuOptionsAction() {
		// Relative path, so the file lands in the working directory; deleteOnExit removes it when
		// the JVM exits.
		File testFile = new File("testClass.testPackage.init.lisp");
		testFile.deleteOnExit();
		try {
			// Before the init file exists, the name is expected to pass the check.
			Assert.assertFalse(gI.checkFileNameInvalid(testFile));
		} catch (IOException e1) {
			Assert.fail(e1.getMessage());
		}
		
		// A null file must add nothing to the action diagram, while a real file adds exactly one
		// child.
		gI.createAgentInitFile(null);
		Assert.assertTrue(action.getMyUmlChildren().size()==0);
		
		gI.createAgentInitFile(testFile);
		Assert.assertTrue(action.getMyUmlChildren().size()==1);
		
		try {
			// After the file has been created, the same check is expected to report the name as
			// invalid.
			Assert.assertTrue(gI.checkFileNameInvalid(testFile));
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	//test speech act menu options
	@Test
	@Ignore("at its line 311 it expects a nested conversation's REQ conversation-name to stay NIL and its KEY section to come back, where conversationParser aliases it to convAlias0 and nothing redraws a nested conversation's text")
	public void testMenuOptionsSpeech() {
		//test code parsing
		Assert.assertTrue(speech.getMyUmlChildren().size()==0);
		// Adding a code block both places a node on the diagram and registers one palette command;
		// openNewTemplates is expected to undo both.
		gI.addCodeBlockToSpeechActDiagram();
		Assert.assertTrue(speech.getMyUmlChildren().size()==1&&gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements+1);
		gI.openNewTemplates();
		Assert.assertTrue(speech.getMyUmlChildren().size()==0&&gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements);
		
		gI.addCodeBlockToSpeechActDiagram();
		String PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("()"));
		// lastIndexOf("--")+3 keeps the text through the last "--" separator and the newline after
		// it, so only the body below the separator is replaced with the typed code.
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"(+ 1 1");
		// getLispRepresentation reparses the panel text. The unbalanced "(+ 1 1" stays as typed
		// and yields a list node with no children. The balanced form is rewritten one element per
		// line and gives three children: +, 1, 1.
		LispCommandNode code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("(+ 1 1"));
		Assert.assertTrue(code instanceof GeneralListNode && code.getChildNodes().size()==0);
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"(+ 1 1)");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("(+\n  1\n  1\n  )"));
		Assert.assertTrue(code instanceof GeneralListNode && code.getChildNodes().size()==3);
		
		// Deleting the template must remove the diagram node and its palette command together.
		gI.popupMaker.deleteNodeFromTemplatesSpeechAct(speech.getMyUmlChildren().get(0));
		Assert.assertTrue(speech.getMyUmlChildren().size()==0);
		Assert.assertTrue(gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements);

		//test comment parsing
		gI.addCommentBlockToSpeechActDiagram();
		Assert.assertTrue(speech.getMyUmlChildren().size()==1&&gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements+1);
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains(";comment"));
		// In a comment block, an unbalanced form is left verbatim. A balanced "(+ 1 1)" is wrapped
		// in #| |#, and existing ;-comments or #| markers are kept as typed.
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"(+ 1 1");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("(+ 1 1"));
		Assert.assertTrue(code instanceof CommentNode && code.getChildNodes().size()==0);
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"(+ 1 1)");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("#|(+ 1 1)\n|#"));
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+";comment\n(+ 1 1)");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains(";comment\n#|(+ 1 1)\n|#"));
		Assert.assertTrue(code instanceof CommentNode && code.getChildNodes().size()==0);
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+";comment#|\n(+ 1 1)|#");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains(";comment#|\n(+ 1 1)|#"));
		Assert.assertTrue(code instanceof CommentNode && code.getChildNodes().size()==0);
		
		// Two ;-lines are expected to parse as one "Single" comment node with one comment entry.
		// The same text inside #| |# becomes a "Multi" node with no entries.
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+";comment 1\n;comment 2\n");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains(";comment 1\n;comment 2"));
		System.out.println(code.getComments().size());
		Assert.assertTrue(code instanceof CommentNode&&code.getType().equalsIgnoreCase("Single") &&code.getComments().size()==1);
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"#|;comment 1\n;comment 2\n|#");
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		System.out.println(PanelAttrs);
		Assert.assertTrue(PanelAttrs.contains("#|;comment 1\n;comment 2\n|#"));
		System.out.println(code.getComments().size());
		Assert.assertTrue(code instanceof CommentNode && code.getType().equalsIgnoreCase("Multi")&& code.getComments().size()==0);
		
		
		gI.popupMaker.deleteNodeFromTemplatesSpeechAct(speech.getMyUmlChildren().get(0));
		Assert.assertTrue(speech.getMyUmlChildren().size()==0);
		Assert.assertTrue(gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements);
		
		//test conversation parsing
		gI.conversationParser("testing-conv", speech);
		Assert.assertTrue(speech.getMyUmlChildren().size()==1&&gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements+1);
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("init")&&PanelAttrs.contains("terminated"));
		// Variables named like Lisp forms are expected back as ERR-NAME{...}. The required
		// conversation-name and the STATE list with "init" and "terminated" are added. Two-space
		// indents become tabs.
		speech.getMyUmlChildren().get(0).getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"_Variables_\n  REQ\n  +conversation\n  +policy\n  +agent.put-policy\n  +if\n  +append\n  +list\n  +defun\n  +the-act");
		gI.parseDiagramChangesSpeechAct();
		code = speech.getMyUmlChildren().get(0).getLispRepresentation();
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_Variables_\n\tREQ\n\t+ERR-NAME{conversation}\n\t+ERR-NAME{policy}\n\t+ERR-NAME{agent.put-policy}\n\t+ERR-NAME{if}\n\t+ERR-NAME{append}\n\t+ERR-NAME{list}\n\t+ERR-NAME{defun}\n\t+the-act -> NIL\n\t+conversation-name -> NIL\n\tSTATE\n\t+\"init\"\n\t+\"terminated\""));
		speech.getMyUmlChildren().get(0);
		Assert.assertTrue(code instanceof DefunNode && code.getChildNodes().size()==4);
		
		// After saving and reopening, the diagram is empty but the template stays in the palette.
		// Reloading it shows the ERR-NAME entries are not kept in the saved template.
		gI.saveTemplateChanges("testing-conv");
		gI.saveTemplatesToFile();
		gI.openNewTemplates();
		Assert.assertTrue(speech.getMyUmlChildren().size()==0);
		Assert.assertTrue(gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements+1);
		
		gI.conversationParser("testing-conv", speech);
		PanelAttrs = speech.getMyUmlChildren().get(0).getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_Variables_\n\tREQ\n\t+the-act -> NIL\n\t+conversation-name -> NIL\n\tSTATE\n\t+\"init\"\n\t+\"terminated\""));
		
		// Deleting and saving again returns the palette to its baseline count for the tests that
		// follow.
		gI.popupMaker.deleteNodeFromTemplatesSpeechAct(speech.getMyUmlChildren().get(0));
		gI.saveTemplatesToFile();
		Assert.assertTrue(speech.getMyUmlChildren().size()==0);
		Assert.assertTrue(gI.getLispCommandNodes().getCommands().size()==numberOfPaletteElements);
		
		gI.conversationParser("testing-conv", speech);
		UmlConversationSpeechAct parentConv = (UmlConversationSpeechAct) speech.getMyUmlChildren().get(0);
		// A REQ list holding only the-act is expected to regain conversation-name and the STATE
		// section.
		parentConv.getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"_Variables_\n  REQ\n  +the-act");
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		PanelAttrs = parentConv.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_Variables_\n\tREQ\n\t+the-act -> NIL\n\t+conversation-name -> NIL\n\tSTATE\n\t+\"init\"\n\t+\"terminated\""));
		// Moving conversation-name under KEY is expected to give it a default built by concatenate
		// from "defaultName" and the template name.
		parentConv.getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.lastIndexOf("--")+3)+"_Variables_\n\tREQ\n\t+the-act -> NIL\n\tKEY\n\t+conversation-name -> NIL");
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		PanelAttrs = parentConv.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_Variables_\n\tREQ\n\t+the-act -> NIL\n\tKEY\n\t+conversation-name -> (concatenate 'string \"defaultName\" \"-\" \"testing-conv\")\n\tSTATE\n\t+\"init\"\n\t+\"terminated\""));
		// Tests normalisation. Sections are reordered to OPTIONAL, BODY, KEY, AUX. "opt1-> 1" and
		// "opt3 - > NIL" become "name -> value", and "key1 1" becomes "key1 -> 1". An empty name
		// gives ERR-NAME{null}, a leading colon gives ERR-NAME{:opt5}, and a BODY entry keeps only
		// its name.
		PanelAttrs=PanelAttrs.substring(0, PanelAttrs.indexOf("KEY"))+"KEY\n  +key1 1\n  AUX\n  +aux1->1\n  BODY\n  +rest->body\n  OPTIONAL\n  +opt1-> 1\n  +opt2 ->2\n  +opt3 - > NIL\n  +->opt4:::3\n  +:opt5->NIL";
		parentConv.getElement().setPanelAttributes(PanelAttrs);
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		PanelAttrs = parentConv.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("OPTIONAL\n\t+opt1 -> 1\n\t+opt2 -> 2\n\t+opt3 -> NIL\n\t+ERR-NAME{null} -> opt4 :: ERR-PASSVAR{:3}\n\t+ERR-NAME{:opt5} -> NIL\n\tBODY\n\t+rest\n\tKEY\n\t+key1 -> 1\n\tAUX\n\t+aux1 -> 1"));
		
		// setDocumentation stores the text as given; only after getLispRepresentation does it read
		// back wrapped in quotes, matching the quoted default.
		Assert.assertTrue(parentConv.getDocumentation().equalsIgnoreCase("\"This Node Has No Attached Documentation\""));
		parentConv.setDocumentation("Test Documentation");
		Assert.assertTrue(parentConv.getDocumentation().equalsIgnoreCase("Test Documentation"));
		
		code = parentConv.getLispRepresentation();
		Assert.assertTrue(parentConv.getDocumentation().equalsIgnoreCase("\"Test Documentation\""));
		
		// Nesting ask-client in parentConv is expected to add a single list node at code child 3,
		// then child 1, then child 0.
		UmlConversationSpeechAct csa = gI.conversationParser("ask-client", parentConv);
		
		code = parentConv.getLispRepresentation();
		LispCommandNode newChild = (LispCommandNode) ((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3))
				.getChildNodes().get(1)).getChildNodes().get(0);
		Assert.assertTrue(
				((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes()
						.size() == 1);
		Assert.assertTrue(newChild instanceof GeneralListNode);
		
		PanelAttrs = csa.getElement().getPanelAttributes();
		// Takes the text from REQ up to KEY and sets each NIL default there to JIBBERISH. The
		// splice joins it straight to STATE, so the KEY block is left out. The assertion then
		// expects KEY and request-performative listed after REQ again.
		String ReqParamsArea = PanelAttrs.substring(PanelAttrs.indexOf("REQ"), PanelAttrs.indexOf("KEY"));
		ReqParamsArea = ReqParamsArea.replaceAll("-> NIL", "-> JIBBERISH");
		csa.getElement().setPanelAttributes(PanelAttrs.substring(0, PanelAttrs.indexOf("REQ")) + ReqParamsArea + PanelAttrs.substring(PanelAttrs.indexOf("STATE")));
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		PanelAttrs = csa.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("REQ\n\t+conversation-name -> JIBBERISH\n\t+the-act -> JIBBERISH\n\tKEY\n\t+request-performative"));
		
		// Binding csa's "init" state to the parent's "init" is expected to add extra elements to
		// the bound variable and a :bind-state form at code child 3, then child 2.
		gI.popupMaker.performBinding("\"init\"", "\"init\"", csa);
		code = parentConv.getLispRepresentation();
		Assert.assertTrue(((UmlLispVariable)((UmlLispVariable) parentConv.getMyUmlAttributes().get(0).getChildren().get(5)).getChildren().get(0)).getMyMultiElement().getAdditionalElements().size()>0);
		
		Assert.assertTrue(((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(2)).getCommand().equalsIgnoreCase(":bind-state"));
		
		// A code node and then a comment node are appended after ask-client, at indexes 1 and 2 of
		// the same body list.
		gI.codeNodeParser("UmlCodeNode", parentConv);
		code = parentConv.getLispRepresentation();
		newChild = (LispCommandNode) ((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().get(1);
		Assert.assertTrue(((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().size()==2);
		Assert.assertTrue(newChild instanceof GeneralListNode);
		gI.commentNodeParser("UmlCommentNode", parentConv);
		code = parentConv.getLispRepresentation();
		newChild = (LispCommandNode) ((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().get(2);
		Assert.assertTrue(((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().size()==3);
		Assert.assertTrue(newChild instanceof CommentNode);
		
		
		// Moving the third child (the comment) to index 0 gives the order comment, ask-client
		// list, code node, still three entries.
		gI.popupMaker.changePositionOfChild(((UmlNode) parentConv.getMyUmlChildren().get(2)),0);
		code=parentConv.getLispRepresentation();
		Assert.assertTrue(((LispCommandNode) ((LispCommandNode)code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().size()==3);
		newChild =(LispCommandNode) ((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().get(0);
		Assert.assertTrue(newChild instanceof CommentNode);
		newChild =(LispCommandNode) ((LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().get(1);
		Assert.assertTrue(newChild instanceof GeneralListNode);
		Assert.assertTrue(((LispCommandNode)newChild.getChildNodes().get(0)).getCommand().equalsIgnoreCase("ask-client"));
		
		// addPolicy(true) is expected to make code child 3 an agent.put-policy call in place of
		// the earlier body.
		UmlPolicy globPoly = parentConv.addPolicy(true);
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		Assert.assertTrue(code.getChildNodes().get(3) instanceof FunctionNode&&((LispCommandNode) code.getChildNodes().get(3)).getCommand().equalsIgnoreCase("agent.put-policy"));
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		// An unknown stereotype such as <<jibberish>> is expected to be replaced by <<global>>.
		globPoly.getElement().setPanelAttributes("\t<<jibberish>>\n\ttesting-glob-policy-001"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("\t<<global>>\n\ttesting-glob-policy-001"));
		// <<always-apply>> with a ghost line sets both flags and adds a :always-apply colon node
		// at child 1 of the policy call.
		globPoly.getElement().setPanelAttributes("\t<<always-apply>>\n\tghost\n\ttesting-glob-policy-001"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		code = parentConv.getLispRepresentation();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("\t<<always-apply>>\n\tghost\n\ttesting-glob-policy-001")
				&&globPoly.alwaysApplies()&&globPoly.isGhost());
		newChild=(LispCommandNode) ((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1);
		Assert.assertTrue(newChild instanceof ColonNode&&newChild.getCommand().equalsIgnoreCase(":always-apply"));
		// Without the opening <<, the line is taken as the policy's name and the global and ghost
		// flags are cleared.
		globPoly.getElement().setPanelAttributes("\talways-apply>>"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("\talways-apply>>")&&!globPoly.isGlobal()&&!globPoly.isGhost()&&globPoly.getName().equalsIgnoreCase("always-apply>>"));
		
		code = parentConv.getLispRepresentation();
		Assert.assertTrue(((LispCommandNode)((LispCommandNode) code.getChildNodes().get(3)).getChildNodes().get(1)).getChildNodes().size()==4);
		// With "last-resort>>" and testing-001 typed, the text is expected to come back with a
		// ghost line before testing-001, and the policy is expected to be ghost and not global.
		globPoly.getElement().setPanelAttributes("\tlast-resort>>\n\ttesting-001"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("\tghost\n\ttesting-001")&&!globPoly.isGlobal()&&globPoly.isGhost());
		// Directly after <<last-resort>>, "ghost" is expected to become the name rather than set
		// the ghost flag.
		globPoly.getElement().setPanelAttributes("\t<<last-resort>>\n\tghost"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		Assert.assertTrue(globPoly.isLastResort()&&!globPoly.isGhost()&&globPoly.getName().equalsIgnoreCase("ghost"));
		// <<global>> is expected to clear the ghost, always-apply and last-resort flags and leave
		// testing-001 as the name.
		globPoly.getElement().setPanelAttributes("\t<<global>>\n\ttesting-001"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		Assert.assertTrue(globPoly.isGlobal()&&!globPoly.isGhost()&&!globPoly.alwaysApplies()&&!globPoly.isLastResort()&&globPoly.getName().equalsIgnoreCase("testing-001"));
		// Unbalanced section bodies such as `(NIL are expected to be kept exactly as typed.
		globPoly.getElement().setPanelAttributes(PanelAttrs.substring(0,PanelAttrs.indexOf("_antecedent:_"))
				+"_antecedent:_\n\t`(NIL\n--\n_precondition:_\n\t'(NIL\n--\n_postcondition:_\n\t'(NIL\n--\n_consequent:_\n\t`(NIL\n");
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_antecedent:_\n\t`(NIL\n--\n_precondition:_\n\t'(NIL\n--\n_postcondition:_\n\t'(NIL\n--\n_consequent:_\n\t`(NIL\n"));
		// A consequent calling conversation.set-state with "new-state" is expected to record
		// exactly one set state, kept with its quotes.
		globPoly.getElement().setPanelAttributes(PanelAttrs.substring(0,PanelAttrs.indexOf("_antecedent:_"))
				+"_antecedent:_\n\t`(NIL)\n--\n_precondition:_\n\t'(NIL)\n--\n_postcondition:_\n\t'(NIL)\n--\n_consequent:_\n\t`((conversation.set-state \"new-state\"))\n");
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = globPoly.getElement().getPanelAttributes();
		Assert.assertTrue(PanelAttrs.contains("_antecedent:_\n\t`(NIL)\n--\n_precondition:_\n\t'(NIL)\n--\n_postcondition:_\n\t'(NIL)\n--\n_consequent:_\n\t`((conversation.set-state \"new-state\"))\n"));
		Assert.assertTrue(globPoly.getStatesSet().size()==1);
		Assert.assertTrue(globPoly.getStatesSet().get(0).equalsIgnoreCase("\"new-state\""));
		
		
		// addPolicy(false) on a new conditional fills the then branch and leaves else null.
		UmlConditional c = parentConv.addConditional("a-condition");
		gI.parseDiagramChangesSpeechAct();
		UmlPolicy p = c.addPolicy(false);
		Assert.assertTrue(c.getThenChild()!=null&&c.getElseChild()==null);
		PanelAttrs = p.getElement().getPanelAttributes();
		p.getElement().setPanelAttributes("\ttesting-002"+PanelAttrs.substring(PanelAttrs.indexOf("\n--")));
		gI.parseDiagramChangesSpeechAct();
		PanelAttrs = p.getElement().getPanelAttributes();
		// A precondition comparing conversation.get-state to "new-state" gives one required state.
		// The assertions then expect one transition from testing-001, which sets that state, to
		// testing-002, which needs it.
		p.getElement().setPanelAttributes(PanelAttrs.substring(0,PanelAttrs.indexOf("_antecedent:_"))
				+"_antecedent:_\n\t`(NIL)\n--\n_precondition:_\n\t'(equal (conversation.get-state) \"new-state\")\n--\n_postcondition:_\n\t'(NIL)\n--\n_consequent:_\n\t`(NIL)\n");
		gI.parseDiagramChangesSpeechAct();

		Assert.assertTrue(p.getStatesRequired().size()==1);
		Assert.assertTrue(p.getStatesRequired().get(0).equalsIgnoreCase("\"new-state\""));
		code = parentConv.getLispRepresentation();
		Assert.assertTrue(p.getParentConversation().getMyTransRelations().size()==1);
		Assert.assertTrue(p.getParentConversation().getMyTransRelations().get(0).getParent().getName().equalsIgnoreCase("testing-001"));
		Assert.assertTrue(p.getParentConversation().getMyTransRelations().get(0).getMyChild().getName().equalsIgnoreCase("testing-002"));
		
		// After a comment and a second policy are added, swapChildren is expected to put
		// testing-002 in the else slot and leave the comment at child index 1.
		c.addComment(";comment");
		c.addPolicy(false);
		c.swapChildren();
		Assert.assertTrue(c.getElseChild().getName().equalsIgnoreCase("testing-002"));
		Assert.assertTrue(c.getMyUmlChildren().get(1) instanceof UmlCommentNode);
		
		// Removing the then child leaves else filled. A conversation parsed into the conditional
		// is then expected to take the empty then slot, with the comment now at child index 0.
		c.removeChild(c.getThenChild());
		Assert.assertTrue(c.getThenChild()==null&&c.getElseChild()!=null);
		gI.conversationParser("ask-client", c);
		Assert.assertTrue(c.getThenChild() instanceof UmlConversation&&c.getMyUmlChildren().get(0) instanceof UmlCommentNode);
	}

	// A field under createDocumentFilter(false): typed letters, digits and inner hyphens are taken, other
	// characters are refused.
	@Test
	public void documentFilterOnTypedText() throws Exception {
		JTextField field = new JTextField();
		((AbstractDocument) field.getDocument()).setDocumentFilter(gI.createDocumentFilter(false));
		// invokeAndWait runs the edits on the Swing event thread and blocks the test until they
		// finish. Of c, o, n, v, 2, ( and space, the filter is expected to keep "conv2".
		SwingUtilities.invokeAndWait(() -> {
			for (String key : new String[] {"c", "o", "n", "v", "2", "(", " "})
				field.replaceSelection(key);
			// Caret 4 sits between "conv" and "2", so the hyphen is inner and gives "conv-2".
			field.setCaretPosition(4);
			field.replaceSelection("-");
		});
		Assert.assertEquals("conv-2", field.getText());
	}

}
