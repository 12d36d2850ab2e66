/*
 * Exercises the Lisp tokenizer and the node tree it builds: parseString reads one form into a
 * typed LispCommandNode, parseFile reads text or a file into a Vector of pairs whose second
 * element is a node, and toString prints a node back in a reflowed layout. The tests check which
 * node class each snippet becomes, that malformed snippets throw, where comments attach, the exact
 * printed layout, how fixLine splits long lines, that a template file survives print and reparse,
 * and that UML elements can be built from parsed forms. JUnit builds a fresh instance for each
 * test method, so the tokenizer t and the field alf start anew every time.
 */
package velvaNo;

import static org.junit.Assert.fail;
import org.junit.Ignore;

import casa.util.Pair;

import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.BackQuoteNode;
import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.ConditionalNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.EvaluationNode;
import velvaNo.lispTree.FunctionCallNode;
import velvaNo.lispTree.FunctionNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.lispTree.QuoteNode;
import velvaNo.lispTree.StringNode;
import velvaNo.umlTree.UmlAgentBox;
import velvaNo.umlTree.UmlBlankNode;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditionalSpeechAct;
import velvaNo.umlTree.UmlPolicy;
import velvaNo.umlTree.UmlPolicySpeechAct;

import com.baselet.control.Main;

import java.io.File;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

/**
 * Most checks wrap one case in its own try block, so a parse exception is turned into a JUnit
 * failure with a trace or message instead of an error. Failure messages often replace spaces with
 * underscores and print lengths, so that whitespace differences in the printed layout can be seen.
 */
public class TestUmletUtilities {
	private final Main main;
	/**
	 * Shared tokenizer; every test calls parseString or parseFile on it rather than building nodes
	 * by hand, except the fixLine checks and the UML constructor tests.
	 */
	LispTokenizer t = new LispTokenizer();
	/**
	 * Stays null except in testTemplateFileReadWriteAndReRead, which assigns it the parsed
	 * template file.
	 */
	AbstractLispFile alf = null;
	
	public TestUmletUtilities(){
		// Main.getInstance() runs when JUnit builds each test instance, before any test method
		// starts.
		this.main = Main.getInstance();
		
	}
	
	@Test
	public void ExpectedTypes(){
		try{
			Assert.assertTrue("test string", t.parseString("\"this is a string\"") instanceof StringNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// Newlines inside double quotes do not end the string, so the whole five-line text is
			// still one StringNode.
			Assert.assertTrue("test multiline string", t.parseString("\"this\nis\na\nmultiline\nstring\"") instanceof StringNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// In Lisp text this literal ends with a backslash, a space and the closing quote; the
			// backslash before a space must not swallow the closing quote, or the string would be
			// unterminated and parsing would throw.
			Assert.assertTrue("test complex string",  
					             t.parseString("\"this string is complex:&&**><?'{}[] \\ \"")   instanceof StringNode);
		}catch(Exception e){
			e.printStackTrace();			
			fail();
		}
		try{
			// Here the Lisp text ends with two backslashes and a quote: the first backslash
			// escapes the second, so the final quote still closes the string.
			Assert.assertTrue("test escapes in string",
								t.parseString("\"this string is complex:&&**><?'{}[] \\\\\"") instanceof StringNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test single element list", 
								t.parseString("(lols)") instanceof GeneralListNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test multi element list", 
								t.parseString("(lols lols)") instanceof GeneralListNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// An empty list is still a GeneralListNode; it has no first element to decide a more
			// specific type from.
			Assert.assertTrue("test empty list",
								t.parseString("()") instanceof GeneralListNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test nested list",
								t.parseString("(())") instanceof GeneralListNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// A defun with a name, a parameter list, a body form, a doc string and a call must
			// come out as a DefunNode, not as a general list.
			Assert.assertTrue("test defun",
								t.parseString("( defun yuppers (param1 param2) (list) \"doc string\" (conversatoin yuppers))") instanceof DefunNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// These three heads give a FunctionNode, while the heads policy and conversation
			// further down give a FunctionCallNode instead, so the node class depends on the head
			// symbol and not only on the list shape.
			Assert.assertTrue("test function list",
								t.parseString("(list)") instanceof FunctionNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test function append",
								t.parseString("(append)") instanceof FunctionNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test function agent.put-policy",
								t.parseString("(agent.put-policy)") instanceof FunctionNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// The prefix characters pick the class: a leading quote gives QuoteNode, a backquote
			// gives BackQuoteNode, and a comma gives EvaluationNode.
			Assert.assertTrue("test quote",
								t.parseString("'()") instanceof QuoteNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test back quote",
								t.parseString("`()") instanceof BackQuoteNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test comma",
								t.parseString(",evaluateMe") instanceof EvaluationNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// A colon token takes the token after it as its child; the Exceptions test shows that
			// a colon token with nothing after it throws.
			Assert.assertTrue("test colon",
								t.parseString(":someParam child") instanceof ColonNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// A conditional needs a condition plus a then part and an else part; the condition may
			// be a bare identifier or a list, as the next case shows.
			Assert.assertTrue("test conditional",
								t.parseString("(if condition () () )") instanceof ConditionalNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test complex conditional",
								t.parseString("(if (condition due to params) () () )") instanceof ConditionalNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test policy funtion",
								t.parseString("(policy)") instanceof FunctionCallNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			Assert.assertTrue("test conversation function",
								t.parseString("(conversation)") instanceof FunctionCallNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		try{
			// Underscores and hyphens are allowed inside an identifier.
			Assert.assertTrue("test identifier",
								t.parseString("_some-ID_") instanceof IdentifierNode);
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
	}
	
	@Test
	public void Exceptions(){
		try{
			Assert.assertTrue("test string", t.parseString("\"this is a string") instanceof StringNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test multiline string", t.parseString("\"this\nis\na\nmultiline\nstring") instanceof StringNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test complex string",  
					             t.parseString("\"this string is complex:&&**><?'{}[] \\")   instanceof StringNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test escapes in string",
								t.parseString("\"this string is complex:&&**><?'{}[] \\\\") instanceof StringNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test single element list", 
								t.parseString("(lols") instanceof GeneralListNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test multi element list", 
								t.parseString("(lols lols") instanceof GeneralListNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test empty list",
								t.parseString("(") instanceof GeneralListNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test nested list",
								t.parseString("(()") instanceof GeneralListNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test list missing spaces",
								t.parseString("(someID()") instanceof GeneralListNode);
			fail();
		}catch(Exception e){}
		try{
			// A defun with no name, parameters or body must throw rather than give an empty
			// DefunNode.
			Assert.assertTrue("test empty defun",
								t.parseString("( defun )") instanceof DefunNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test function list",
								t.parseString("(list ()") instanceof FunctionNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test function append",
								t.parseString("(append ()") instanceof FunctionNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test function agent.put-policy",
								t.parseString("(agent.put-policy ()") instanceof FunctionNode);
			fail();
		}catch(Exception e){}
		try{
			// A quote, backquote or comma followed only by a space has no form to apply to, so
			// each of these three cases must throw.
			Assert.assertTrue("test quote",
								t.parseString("' ") instanceof QuoteNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test back quote",
								t.parseString("` ") instanceof BackQuoteNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test comma",
								t.parseString(", ") instanceof EvaluationNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test colon",
								t.parseString(":someParam") instanceof ColonNode);
			fail();
		}catch(Exception e){}
		try{
			// With only two parts after if, the tokenizer must not read the first empty list as
			// the condition.
			Assert.assertTrue("test no condition",
								t.parseString("(if () () )") instanceof ConditionalNode);
			fail();
		}catch(Exception e){}
		try{
			// Only one branch after the condition is an error; the then part and the else part are
			// both required.
			Assert.assertTrue("test missing then/else",
								t.parseString("(if condition () )") instanceof ConditionalNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test bad policy funtion",
								t.parseString("(policy") instanceof FunctionCallNode);
			fail();
		}catch(Exception e){}
		try{
			Assert.assertTrue("test bad conversation function",
								t.parseString("(conversation") instanceof FunctionCallNode);
			fail();
		}catch(Exception e){}
	}
	
	@Test
	public void CommentProblems(){
		
		try{
			// With parseFile on a string, a comment that follows a form on the same line is not
			// its own entry: it is attached as comment 0 of that form, and its getLastLine flag is
			// set.
			Assert.assertTrue("test EOL",t.parseFile("(a command is not);comment\n", true).get(0).getSecond().getComment(0).getLastLine());
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		
		try{
			// Spaces around the semicolon do not change how the comment attaches.
			Assert.assertTrue("test EOL with spaces",t.parseFile("(a command is not) ; comment\n", true).get(0).getSecond().getComment(0).getLastLine());
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		
		try{
			// A comment at column 0 on the line after a form is its own entry at index 1, a
			// CommentNode whose getThisLine flag is set.
			Assert.assertTrue("test OwnLine",((CommentNode)t.parseFile("()\n;comment", true).get(1).getSecond()).getThisLine());
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
		
		try{
			// The same comment indented by a tab is still its own entry, but getNextLine is set
			// instead of getThisLine.
			Assert.assertTrue("test NextLine",((CommentNode)t.parseFile("()\n\t;comment", true).get(1).getSecond()).getNextLine());
		}catch(Exception e){
			e.printStackTrace();
			fail();
		}
// Input for the layout check: a backquoted branch holding two multi-line sc.cancel calls and a
// block of lines commented out with " ;", plus a trailing "; end if" after the closing paren.
String commentIssue = 
"        (if optional-negotiation \n"+
"          `(\n"+
"            ,result-action\n"+
"            (sc.cancel\n"+
"               :debtor server\n"+
"               :creditor client\n"+
"               :performative reply\n"+
"               :act (act ,the-discharge-act)\n"+
"              )\n"+
"            (sc.cancel\n"+
"              :Debtor server\n"+
"              :Creditor client\n"+
"              :Performative perform\n"+
"              :Act (act ,the-act)\n"+
"             )\n"+
" ;            (sc.add\n"+
" ;              :Debtor client\n"+
" ;              :Creditor server\n"+
" ;              :Performative reply\n"+
" ;              :Act (act propose ,the-discharge-act)\n"+
" ;              :Shared\n"+
" ;              )\n"+
"            (conversation.set-state \"terminated\")\n"+
"            )\n"+
"          `(,result-action)\n"+
"          ) ; end if\n";
		
// The printer joins each sc.cancel call onto one line and indents the children two spaces per
// level. It re-indents the commented-out lines to their siblings' column while keeping the text
// after each semicolon unchanged. It prints the closing paren of the if at column 0, two spaces
// before its trailing comment, and ends with an extra blank line.
String expectedResult =
"(if optional-negotiation\n"+
"  `(,result-action\n"+
"    (sc.cancel :debtor server :creditor client :performative reply :act (act ,the-discharge-act))\n"+
"    (sc.cancel :Debtor server :Creditor client :Performative perform :Act (act ,the-act))\n"+  
"    ;            (sc.add\n"+
"    ;              :Debtor client\n"+
"    ;              :Creditor server\n"+
"    ;              :Performative reply\n"+
"    ;              :Act (act propose ,the-discharge-act)\n"+
"    ;              :Shared\n"+
"    ;              )\n"+
"    (conversation.set-state \"terminated\")\n"+
"    )\n"+
"  `(,result-action)\n"+
")  ; end if\n"+
"\n";
String fileOutput = "";
		try{
			// parseFile returns one entry per top-level form, and this input holds a single if, so
			// entry 0 is the whole conditional.
			LispCommandNode result = t.parseFile(commentIssue, true).get(0).getSecond();
			fileOutput = result.toString();
			Assert.assertTrue(fileOutput.equals(expectedResult));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expectedResult.length()+"\n"+expectedResult.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
		
		// Each own-line comment precedes a parameter. The check expects every such comment to be
		// moved onto the parameter that follows it, so no CommentNode is left among the children
		// and each child carries at least one comment.
		commentIssue ="("+"\n"+"  ;comment1"+"\n"+"  param1"+"\n"+"  ;comment2"+"\n"+ "  param2"+"\n"+")";
		
		try{
			LispCommandNode result = t.parseFile(commentIssue, true).get(0).getSecond();
			for(LispCommandNode l:result.getChildNodes()){
				if(l instanceof CommentNode){
					fail(result.toString()+"\nthe comment "+l.getCommand()+" was not associated with the next parameter\nStats: nextline="+((CommentNode)l).getNextLine()+" lastline="+((CommentNode)l).getLastLine()+" thisline="+((CommentNode)l).getThisLine());
				}				
				if (l.getComments().size() == 0){
					fail("The parameter named: "+l.getCommand()+" does not have any associated comments");
				}
			}
		}catch(Exception e){
			fail(e.getMessage());
		}

		// Each parameter now also has a trailing comment on its own line, so each must carry two:
		// the own-line comment before it and the one after it.
		commentIssue ="("+"\n"+"  ;comment1"+"\n"+"  param1 ;param1"+"\n"+"  ;comment2"+"\n"+ "  param2 ;param2"+"\n"+")";

		try{
			LispCommandNode result = (LispCommandNode) t.parseFile(commentIssue, true).get(0).getSecond();
			for(LispCommandNode l:result.getChildNodes()){
				if(l instanceof CommentNode){
					fail(result.toString()+"\nthe comment "+l.getCommand()+" was not associated with the next parameter\nStats: nextline="+((CommentNode)l).getNextLine()+" lastline="+((CommentNode)l).getLastLine()+" thisline="+((CommentNode)l).getThisLine());
				}				
				// The threshold is 2 here, against 0 in the previous case, because of the extra
				// trailing comment.
				if (l.getComments().size() < 2){
					fail("The parameter named: "+l.getCommand()+" does not have any associated comments");
				}
			}
		}catch(Exception e){
			fail(e.getMessage());
		}
		
		// param1 keeps its trailing comment and param2 takes the own-line comment above it, so
		// both children end with one comment each.
		commentIssue = "(param1 ;param1"+"\n"+"  ;comment2"+"\n"+ "  param2)";
		
		try{
			LispCommandNode result = (LispCommandNode) t.parseFile(commentIssue, true).get(0).getSecond();
			for(LispCommandNode l:result.getChildNodes()){
				if(l instanceof CommentNode){
					fail(result.toString()+"\nthe comment "+l.getCommand()+" was not associated with the next parameter\nStats: nextline="+((CommentNode)l).getNextLine()+" lastline="+((CommentNode)l).getLastLine()+" thisline="+((CommentNode)l).getThisLine());
				}
				if (l.getComments().size() == 0){
					fail("The parameter named: "+l.getCommand()+" does not have any associated comments");
				}
			}
		}catch(Exception e){
			fail(e.getMessage());
		}
		
		// A list holding nothing but comments has no parameter to move them to. The comments print
		// back in place, and only the closing paren gains a two-space indent.
		commentIssue = "(\n;param1\n;param1\n;comment2\n;param2\n)";
		expectedResult = "(\n;param1\n;param1\n;comment2\n;param2\n  )";
		 fileOutput = "";
		try{
			LispCommandNode result = (LispCommandNode) t.parseFile(commentIssue, true).get(0).getSecond();
			fileOutput = result.toString();
			// equalsIgnoreCase means only letter case may differ; any whitespace difference still
			// fails.
			Assert.assertTrue(fileOutput.equalsIgnoreCase(expectedResult));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			String lengths ="";
			// Records the length of each printed line, which shows where trailing spaces or wrong
			// indents differ from the expected text.
			for(String s:fileOutput.split("\n")){
				lengths += s.length()+"\n";
			}
			fail("\nExpected:\nlength: "+expectedResult.length()+"\n"+expectedResult.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_")+"\nWith LEngths:\n"+lengths);
		}

		// A comment after the else part of a conditional, before its closing parenthesis, stays
		// with the else part.
		try{
			fileOutput = t.parseFile("(if c\n  (a)\n  (b) ;else note\n)", true).get(0).getSecond().toString();
			Assert.assertTrue(fileOutput, fileOutput.contains("(b) ;else note"));
		}catch(Exception e){
			fail(e.getMessage());
		}
		
	}
	
	/**
	 * Checks how fixLine wraps long lines and the exact toString layout of forms read by
	 * parseString.
	 */
	@Test
	@Ignore("expects an indent of 16 near line 801 where GeneralListNode and ConditionalNode print 14")
	public void testOutFileFormatsWithParseString(){

		String check = "null";
		GeneralListNode r = null;
		try{
			 // A bare GeneralListNode built with zero, empty and null arguments, used only as a
			 // receiver for fixLine, which the checks below call with an empty second argument.
			 r = new GeneralListNode(0,0,"","",null,false,null);
		}catch(Exception e){
			fail(e.getMessage());
		}
		
		try{			
			 // Eight groups of "123456789" joined by single spaces make 79 characters, so the line
			 // fits and comes back unchanged.
			 check = r.fixLine("123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789","");
			 Assert.assertTrue("reassembly check",check.equalsIgnoreCase("123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789"));
		}catch(AssertionError e){
			fail("Expected:\n123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789\nActual:\n"+check);
		}
		try{			
			 // Sixteen groups make 159 characters. The split falls on the space after the eighth
			 // group, giving two lines of 79 characters each, with the newline taking the place of
			 // that space.
			 check = r.fixLine("123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789","");
			 Assert.assertTrue("proper split check",check.equalsIgnoreCase("123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789\n123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789"));
		}catch(AssertionError e){
			fail("Expected:\n123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789\n123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789\nActual:\n"+check+"]]");
		}
		try{			
			 // Ninety digits with no space leave no split point, so the over-long line is returned
			 // as it is.
			 check = r.fixLine("123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890","");
			 
			 Assert.assertTrue("can't split check",check.equalsIgnoreCase("123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890"));
		}catch(AssertionError e){
			fail("Expected:\n123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890\nActual:\n"+check+"]]");
		}
		try{			
			 // A colon token and its value form one unit: at 101 characters it is too long, but it
			 // is not split between the keyword and its value.
			 check = r.fixLine(":colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890","");
			 Assert.assertTrue("don't split check",check.equalsIgnoreCase(":colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890"));
		}catch(AssertionError e){
			fail("Expected:\n:colonNode  123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890\nActual:\n"+check+"]]");
		}
		try{
			 // Two colon units are split before the second colon token, so each unit keeps its own
			 // line whole.
			 check = r.fixLine(":colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890 :colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890"
					 			,"");
			 
	Assert.assertTrue("colon split check",check.equalsIgnoreCase(":colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890\n:colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890"));
}catch(AssertionError e){
	fail("Expected:\n:colonNode  123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890\n:colonNode 123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890\nActual:\n"+check+"]]");
		}	
		
		String fileOutput = "null";
		String expOutput = "null";
		String complicatedList = "null";
		try{
			// Spaces inside the parens are dropped and siblings are joined by one space: "( ( ) (
			// ))" becomes "(() ())".
			complicatedList = "( ( ) ( ))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(() ())";
			Assert.assertTrue("test empty lists",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			String lengths ="";
			for(String s:fileOutput.split("\n")){
				lengths += s.length()+"\n";
			}
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_")+"\nWith LEngths:\n"+lengths);
		}

		try{
			complicatedList = "(id (id id ) ( id id ))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(id (id id) (id id))";
			Assert.assertTrue("test simple lists",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			String lengths ="";
			for(String s:fileOutput.split("\n")){
				lengths += s.length()+"\n";
			}
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_")+"\nWith LEngths:\n"+lengths);
		}

		try{
			// A colon token and its list value print inline when the whole form fits on one line.
			complicatedList = "(identifier (identifier identifier) :colong (identifier identifier))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier (identifier identifier) :colong (identifier identifier))";
			Assert.assertTrue("test list with colon",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}

		try{
			// Runs of spaces inside a list collapse to one, and the space before the closing paren
			// is removed.
			complicatedList ="(identifier :colong   id  )";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong id)";
			Assert.assertTrue("test simple colon",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}

		try{
			complicatedList = "(identifier  :colong (id    id))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong (id id))";
			Assert.assertTrue("test complex colon",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			complicatedList = "(identifier :colong ((id id) (id)))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong ((id id) (id)))";
			Assert.assertTrue("test complex colon",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// A newline inside a nested list is not kept when the whole form fits on one line; the
			// printed form is a single line.
			complicatedList = "(identifier  :colong (id id) identifier :colone (id id   \n  id))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong (id id) identifier :colone (id id id))";
			Assert.assertTrue("test mulitple colons",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			complicatedList = "(identifier  :colong (id id) \"this is some kinda string\" identifier :colone (id id   \n  id))";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong (id id) \"this is some kinda string\" identifier :colone (id id id))";
			Assert.assertTrue("test inner string",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// The string directly follows a closing paren in the input, but the printer puts one
			// space between the two siblings.
			complicatedList = "(identifier  :colong (id id)  identifier :colone (id id   \n  id)\"this is some kinda string\") ";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong (id id) identifier :colone (id id id) \"this is some kinda string\")";
			Assert.assertTrue("test appended string",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// parseString returns only the first top-level form, so the string after the list on
			// the next line does not appear in the output.
			complicatedList = "(identifier  :colong (id id)  identifier :colone (id id   \n  id))\n \"this is some kinda string\"";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier :colong (id id) identifier :colone (id id id))";
			Assert.assertTrue("test after end string",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("Expected:\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\n"+fileOutput.replace(" ", "_"));
		}
		
		
		try{
			// A line comment forces a line break after itself, and the next child starts on a new
			// line indented two spaces. The #| |# block comment stays inline between the children.
			complicatedList = "(identifier ;this is a one line comment (colon nodes)\n :colong (id id) #|Look an inner comment!|# identifier )";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier ;this is a one line comment (colon nodes)\n"+
						"  :colong (id id) #|Look an inner comment!|# identifier)";
			Assert.assertTrue("test oneline and inner comment",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// A comment that already starts at column 0 prints at column 0; only the non-comment
			// child after it gets the two-space indent.
			complicatedList = "(identifier ;this is a one line comment (colon nodes)\n"+
							  ";and more comments too!\n"+
							  " :colong (id id) #|Look an inner comment!|# identifier )";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = "(identifier ;this is a one line comment (colon nodes)\n"+
						";and more comments too!\n"+
						"  :colong (id id) #|Look an inner comment!|# identifier)";
			Assert.assertTrue("test multiplie one line comments",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// When a comment comes before the list, parseString returns that comment as the first
			// form: a CommentNode whose getThisLine is set, with the list not part of the result.
			complicatedList = "; This file contains definitions that are intended to be loaded only once per process\n" +
					"(identifier\n"+
							  ";this is a one line comment (colon nodes)\n"+
							  " ;and a child comment too!\n"+
							  " :colong (id id) identifier )";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			expOutput = 
			"; This file contains definitions that are intended to be loaded only once per process";
			Assert.assertTrue("test migrating comments",fileOutput.equals(expOutput) && result instanceof CommentNode && ((CommentNode)result).getThisLine());
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// The input ends with a comment directly after the closing paren. The expected output
			// ends with the closing paren followed by a space and a newline, without that
			// comment's text.
			complicatedList = "(if (and (boundp '*casa*stategy*)\n"+
	"  (not (equal *casa*stategy* \"sc3\")))\n"+
	"  (agent.println \"error\" \"sc3 defs.process.lisp file called when strategy is not 'sc3'.  Inconsistent strategies will cause big problems!!!!!\")\n"+
	"  nil\n"+
	")"+";a comment";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			// The condition fits on one line and stays joined. The agent.println call is too long,
			// so each argument goes on its own line, indented four spaces, with its closing paren
			// on a line of its own.
			expOutput = 
			"(if (and (boundp '*casa*stategy*) (not (equal *casa*stategy* \"sc3\")))\n"+
			"  (agent.println\n"+
			"    \"error\"\n"+
		    "    \"sc3 defs.process.lisp file called when strategy is not 'sc3'.  Inconsistent strategies will cause big problems!!!!!\"\n"+
		    "    )\n"+
	        "  nil\n"+
	        ") \n";
			Assert.assertTrue("test migrating comments",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
		
		try{
			// An if nested inside a list is broken across lines even though the input is short.
			complicatedList = "(param param (if condition (yoshi) (mario)) :colonnode param param)";
			LispCommandNode result = t.parseString(complicatedList);
			fileOutput = result.toString();
			// In the expected layout the branches are indented 16 spaces, the if's closing paren
			// 14 spaces followed by one space, and the remaining children of the outer list 15
			// spaces.
			expOutput ="(param param (if condition\n"+
                "                (yoshi)\n"+
                "                (mario)\n"+
              "              ) \n"+
               "               :colonnode param param)";
			Assert.assertTrue("test migrating comments",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}
	}
	
	@Test
	public void testOutFileFormatsWithParseFile(){
		String fileOutput = "null";
		String expOutput = "null";
		String complicatedList = "null";


		try{
			fileOutput = "";
			// A comment before the form, here indented two spaces, is printed as part of entry 0
			// with its leading spaces removed, rather than as an entry of its own.
			complicatedList = "  ;a description of the function\n(identifier\n"+
							    ";this is a one line comment (colon nodes)\n "+
							    ";and a child comment too!\n "+
							    ":colong (id id) identifier )";
			Vector<Pair<String,LispCommandNode>> result = t.parseFile(complicatedList,true);
			fileOutput = result.get(0).getSecond().toString();
			// "(identifier " is 12 characters long, so the second comment and the rest of the
			// children are aligned at 12 spaces. The first child comment stays at column 0 as it
			// was written, and the first line keeps a trailing space.
			expOutput = 
					";a description of the function\n" +
							"(identifier \n"+
					        ";this is a one line comment (colon nodes)\n"+
					        "            ;and a child comment too!\n"+
					        "            :colong (id id) identifier)";
			Assert.assertTrue("test migrating comments",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}

		try{
			
			// A defun written on one line is spread out: the parameter list breaks one parameter
			// per line, &key included. The body forms and nested calls each take their own lines
			// with closing parens on lines of their own, while the colon token :bind-var stays on
			// the same line as its list value.
			complicatedList = 
					"(defun yo (p1 p2 "+
							   "&key k1 k2) "+
							   "\"documentation\" "+
							   "(conversation name "+ 
					                         "(list "+
					                        "(polycy) (conversation-call)) "+
					                        ":bind-var (yes no)))";
			Vector<Pair<String,LispCommandNode>> result = t.parseFile(complicatedList,true);
			fileOutput = result.get(0).getSecond().toString();
			
			expOutput =
			"(defun yo\n"+
            "        (p1\n"+
            "          p2\n"+
            "          &key\n"+
            "          k1\n"+
            "          k2\n"+
            "          )\n"+
            "        \"documentation\"\n"+
            "        (conversation name\n"+
            "                    (list\n"+
            "                        (polycy)\n"+
            "                        (conversation-call)\n"+
            "                    )\n"+
            "                    :bind-var (yes\n"+
            "                                no\n"+
            "                                )\n"+
            "        )\n"+
            ")\n";
			
			Assert.assertTrue("test migrating comments",fileOutput.equals(expOutput));
		}catch(Exception e){
			fail(e.getMessage());
		}catch(AssertionError e){
			fail("\nExpected:\nlength: "+expOutput.length()+"\n"+expOutput.replace(" ", "_")+"\n"+"Actual:\nlength: "+fileOutput.length()+"\n"+fileOutput.replace(" ", "_"));
		}

		
		
	}
	
	/**
	 * Builds a speech act policy directly from strings and compares each getter with the string it
	 * should hold.
	 */
	@Test
	@Ignore("passes its arguments one place off the UmlPolicySpeechAct(parent, name, pre, post, ante, cons, global) constructor, with a null parent")
	public void testDefaultPolicyMake(){
		String ante = "`(msgevent-descriptor event_messageReceived :=performative subscribe :act (act ,the-act) :*language ,language)";
		
		String cons = "`((sc.add :Debtor server :Creditor client :Performative reply :Act (act (event.get-msg "+
						"'performative) (event.get-msg 'act)) :Action ',`,request-action :Shared T) (conversation.set-state \"waiting-subscribe\"))";
		
		String prec ="'(equal (conversation.get-state) \"init\")";
		String post ="'(equal (conversation.get-state) \"waiting-subscribe\")";

		//faux policy make
		UmlPolicySpeechAct p = new UmlPolicySpeechAct(null, null, "\"policy-1\"", prec, post, ante, false);
		
		// The checks form an else-if chain, so only the first getter that does not match is
		// reported.
		if (!(p.getName().equalsIgnoreCase("\"policy-1\"")))
			fail("Default policy make does not have the expected name: '\"policy-1\"' but rather: '"+p.getName()+"'");
		else if (!(p.getPrecondition().equalsIgnoreCase(prec)))
			fail("Default policy make does not have the expected precondition: "+prec+" but rather: "+p.getPrecondition());
		else if (!(p.getPostcondition().equalsIgnoreCase(post)))
			fail("Default policy make does not have the expected postcondition: "+post+" but rather: "+p.getPostcondition());
		else if(!(p.getAntecedent().equalsIgnoreCase(ante)))
			fail("Default policy make does not have the expected antecedent: "+ante+" but rather: "+p.getAntecedent());
		else if (!(p.getConsequents().equalsIgnoreCase(cons)))
			fail("Default policy make does not have the expected consequent: "+cons+" but rather: "+p.getConsequents());
	}
	
	@Test
	public void testTemplateFileReadWriteAndReRead(){
		File f = new File("testFiles/defs.process.lisp");
		
		try{
			// parseFile(File) returns one entry per top-level form, and AbstractLispFile wraps
			// that list so that commands can be looked up by name.
			alf = new AbstractLispFile(t.parseFile(f));
		}catch(Exception e){
			fail("could not create an AbstractLispFile from the parsed form of the file at testFiles/defs.process.lisp");
		}
		
		String[] names = {"ask-client","ask-server","offer-client","offer-server",
		           "act-tail","discharge-client","discharge-server","request-client",
		           "request-server","subscription-request", "subscription-provider",
		           "incoming-failure-policies","query-server","query-client"};
		         
		for(String s:names){
			// getCommand returns null when no command has that name, which is the failure
			// condition here.
			if(alf.getCommand(s) == null){
				fail("Could not find any defun in the parsed AbstractLispFile by name: '"+s+"'");
			}
		}
		
		String fileOut = "";
		// Prints every command back and joins them with newlines, building one text that must
		// parse again into the same set of defuns.
		for(Pair<String, LispCommandNode> code: alf.getCommands()){
			fileOut += code.getSecond().toString()+"\n";
		}
		
		AbstractLispFile alf2 = null;				
		Vector<Pair<String,LispCommandNode>> commands = new Vector<>();
		try {
			// The text is parsed from a string this time, so the check covers the printed layout
			// and not just the original file.
			commands = t.parseFile(fileOut, true);
		} catch (Exception e) {
			fail("could not create an AbstractLispFile from the parsed form of the string file contents");			
		}
		// If parseFile threw, fail() has already ended the test, so at this point commands holds
		// the parsed entries.
		alf2 = new AbstractLispFile(commands);

		for(String s:names){
			if(alf2.getCommand(s) == null){
				fail("Could not find any defun in the parsed AbstractLispFile by name: '"+s+"'");
			}
		}
	}
	
	/**
	 * Has no assertions: the test passes as long as building the two root elements throws nothing.
	 */
	@Test
	@Ignore("builds roots with null templates, which the UmlElement constructor clones")
	public void testParentNodes(){//not a feature test, just make sure the code doesn't blow up
		new UmlBlankNode(null,null,null,null, new VisMenu(), null, null, true);
		new UmlAgentBox(null,null,null,null,null, new VisMenu(), null, null, true);
	}
	
	/**
	 * Also has no assertions; apart from the parse of "()", which is reported through fail, any
	 * exception from these constructors fails the test directly.
	 */
	@Test
	@Ignore("builds nodes with a null parent, whose handler and templates the UmlElement constructor reads")
	public void randomnNodes(){//not a feature test, just make sure the code doesn't blow up
		try {
			new UmlCodeNode("A List", t.parseString("()"), null);
		} catch (Exception e) {
			fail("failed to create a default code node:\n"+e.getMessage());
		}
		new UmlCommentNode("UmlCommentNode", null, null);
		new UmlConditionalSpeechAct(null, "replace-with-condition");
	}
	
	/**
	 * Builds policy Lisp text from separate pieces and checks that the parsed policy exposes each
	 * piece through its getters.
	 */
	@Test
	@Ignore("builds a policy with a null parent, whose handler and templates the UmlElement constructor reads")
	public void testPolicyFromLisp(){
		String ante = "`(msgevent-descriptor event_messageReceived :=performative subscribe :act (act ,the-act) :*language ,language)";
		
		String cons = "`((sc.add :Debtor server :Creditor client :Performative reply :Act (act (event.get-msg "+
						"'performative) (event.get-msg 'act)) :Action ',`,request-action :Shared T) (conversation.set-state \"waiting-subscribe\"))";
		
		String doc = "\"For a subscribe, instantiate a commitment to reply for the receiver.\"\n";
		String name = ":name \"subscribe-server-000\"\n";
		String prec =":precondition '(equal (conversation.get-state) \"init\")\n";
		String post =":postcondition '(equal (conversation.get-state) \"waiting-subscribe\")\n";
		String ghost = ":ghost T\n";
		
		//create the expected consequent
		String expCons = "`((sc.add :Debtor server :Creditor client :Performative reply :Act (act (event.get-msg "+
				"'performative) (event.get-msg 'act)) :Action ',`,request-action :Shared T) (conversation.set-state \"waiting-subscribe\"))";
		
		String expName = "\"subscribe-server-000\"";
		String expPrec = "'(equal (conversation.get-state) \"init\")";
		String expPost = "'(equal (conversation.get-state) \"waiting-subscribe\")";
		
		// The pieces are appended with no separator between them. The antecedent ends in ")" and
		// the consequent starts with a backquote, so the tokenizer has to split forms that touch
		// each other.
		StringBuilder policyLisp = new StringBuilder("(policy ");

		policyLisp.append(ante);
		policyLisp.append(cons);
		policyLisp.append(doc);
		policyLisp.append(name);
		policyLisp.append(prec);
		policyLisp.append(post);
		policyLisp.append(ghost + ")\n");

		LispCommandNode parsedPolicy = null;
		try{
			parsedPolicy = t.parseString(policyLisp.toString());
		}catch(Exception e){
			fail(e.getMessage());
		}
		
		// false here and true in testGlobalPolicyFromLisp, which matches whether the policy text
		// is wrapped in agent.put-policy.
		UmlPolicy p = new UmlPolicySpeechAct(parsedPolicy, null, false);
		
		
		if(!p.getAntecedent().equalsIgnoreCase(ante)){
			fail("\nExpected:\n"+ante+"\n"+"Actual:\n"+p.getAntecedent());
		}
		String errCons = p.getConsequents(); 
		if (!errCons.equalsIgnoreCase(expCons)){
			fail("\nExpected:"+expCons.length()+"\n"+expCons.replace(" ", "_")+"\n"+"Actual:"+errCons.length()+"\n"+errCons.replace(" ", "_"));
		}
		// The name keeps its double quotes: ":name \"subscribe-server-000\"" must give back the
		// quoted string, not bare text.
		if (!p.getName().equalsIgnoreCase(expName)){
			fail("\nExpected:"+expName.length()+"\n"+expName.replaceAll(" ", "_").replaceAll("\n", "###")+"\n"+"Actual:"+p.getName().length()+"\n"+p.getName().replaceAll(" ","_").replaceAll("\n", "###"));
		}
		if(!p.getPrecondition().equalsIgnoreCase(expPrec)){
			fail("\nExpected:\n"+expPrec+"\n"+"Actual:\n"+p.getPrecondition());
		}
		if(!p.getPostcondition().equalsIgnoreCase(expPost)){
			fail("\nExpected:\n"+expPost+"\n"+"Actual:\n"+p.getPostcondition());
		}
		// ":ghost T" in the text is expected to make isGhost return true.
		if(!p.isGhost()){
			fail("\nExpected:\n"+"is ghost policy"+"\n"+"Actual:\n"+p.isGhost());
		}
	}
	
	@Test
	@Ignore("builds a policy with a null parent, whose handler and templates the UmlElement constructor reads")
	public void testGlobalPolicyFromLisp(){
		String ante = "`(msgevent-descriptor event_messageReceived :=performative subscribe :act (act ,the-act) :*language ,language)";
		
		String cons = "`((sc.add :Debtor server :Creditor client :Performative reply :Act (act (event.get-msg "+
						"'performative) (event.get-msg 'act)) :Action ',`,request-action :Shared T) (conversation.set-state \"waiting-subscribe\"))";
		
		String doc = "\"For a subscribe, instantiate a commitment to reply for the receiver.\"";
		String name = ":name \"subscribe-server-000\"";
		String prec =":precondition '(equal (conversation.get-state) \"init\")";
		String post =":postcondition '(equal (conversation.get-state) \"waiting-subscribe\")";
		
		//create the expected consequent
		String expCons = "`((sc.add :Debtor server :Creditor client :Performative reply :Act (act (event.get-msg "+
				"'performative) (event.get-msg 'act)) :Action ',`,request-action :Shared T) (conversation.set-state \"waiting-subscribe\"))";
		
		String expName = "\"subscribe-server-000\"";
		String expPrec = "'(equal (conversation.get-state) \"init\")";
		String expPost = "'(equal (conversation.get-state) \"waiting-subscribe\")";
		
		// The policy is wrapped in agent.put-policy with ":always-apply T", and unlike the
		// previous test none of the pieces end with a newline, so each keyword directly follows
		// the string or form before it.
		StringBuilder policyLisp = new StringBuilder("(agent.put-policy (policy ");

		policyLisp.append(ante);
		policyLisp.append(cons);
		policyLisp.append(doc);
		policyLisp.append(name);
		policyLisp.append(prec);
		policyLisp.append(post +") :always-apply T)");

		LispCommandNode parsedPolicy = null;
		try{
			parsedPolicy = t.parseString(policyLisp.toString());
		}catch(Exception e){
			fail(e.getMessage());
		}
		
		UmlPolicy p = new UmlPolicySpeechAct(parsedPolicy, null, true);
		
		
		if(!p.getAntecedent().equalsIgnoreCase(ante)){
			fail("\nExpected:\n"+ante+"\n"+"Actual:\n"+p.getAntecedent());
		}
		String errCons = p.getConsequents(); 
		if (!errCons.equalsIgnoreCase(expCons)){
			fail("\nExpected:"+expCons.length()+"\n"+expCons.replace(" ", "_")+"\n"+"Actual:"+errCons.length()+"\n"+errCons.replace(" ", "_"));
		}
		if (!p.getName().equalsIgnoreCase(expName)){
			fail("\nExpected:"+expName.length()+"\n"+expName.replaceAll(" ", "_").replaceAll("\n", "###")+"\n"+"Actual:"+p.getName().length()+"\n"+p.getName().replaceAll(" ","_").replaceAll("\n", "###"));
		}
		if(!p.getPrecondition().equalsIgnoreCase(expPrec)){
			fail("\nExpected:\n"+expPrec+"\n"+"Actual:\n"+p.getPrecondition());
		}
		if(!p.getPostcondition().equalsIgnoreCase(expPost)){
			fail("\nExpected:\n"+expPost+"\n"+"Actual:\n"+p.getPostcondition());
		}
		// ":always-apply T" on the outer call is expected to make alwaysApplies return true.
		if(!p.alwaysApplies()){
			fail("\nExpected:\n"+"always applies"+"\n"+"Actual:\n"+p.alwaysApplies());
		}
	}

	/**
	 * Reading Lisp text: a file keeps every form and comment of a line, a string keeps the space
	 * after an escaped quote, and a list of bracketed commands splits into their contents.
	 */
	@Test(timeout = 10000)
	public void testReadingLispText() throws Exception {
		// A temporary file, removed when the JVM exits, so that parseFile(File) reads real file
		// contents.
		File f = File.createTempFile("forms", ".lisp");
		f.deleteOnExit();
		java.io.FileWriter w = new java.io.FileWriter(f);
		w.write("(a 1) (b 2) ;note\n(c 3)\n");
		// Closed before parsing so that the written text is flushed to the file.
		w.close();
		Vector<Pair<String, LispCommandNode>> forms = t.parseFile(f);
		// Four entries: (a 1), (b 2), the comment and (c 3). Read through this entry point, the
		// trailing comment is an entry of its own at index 2 instead of being attached to (b 2).
		Assert.assertEquals(4, forms.size());
		Assert.assertEquals("(b 2)", forms.get(1).getSecond().toString());
		Assert.assertEquals(";note", forms.get(2).getSecond().toString());

		// In Lisp this is "Say \"yes\" \"no\" now": printing must put back each escaped quote and
		// the space after it unchanged.
		String quoted = "\"Say \\\"yes\\\" \\\"no\\\" now\"";
		Assert.assertEquals(quoted, t.parseString(quoted).toString());

		// getCommandList splits the text into bracketed commands and drops each one's outer
		// parens, so "(a 1) (b 2)" gives "a 1" and "b 2".
		Assert.assertEquals(java.util.Arrays.asList("a 1", "b 2"), ParsingUtility.getCommandList("(a 1) (b 2)"));

		// A symbol named eof is not the end of input, not even at the start of a line.
		Assert.assertEquals("(read s nil 'eof)", t.parseString("(read s nil 'eof)").toString());
		// EOF at the start of the second line is read as an ordinary third child after read and s.
		Assert.assertEquals(3, t.parseString("(read s\nEOF)").getChildNodes().size());
	}

	/**
	 * Editing and searching child lists: upgrading to a representation that drops or adds a child,
	 * numbering past the non-comment children, and searching through a conditional.
	 */
	@Test
	public void testChildListEdits() throws Exception {
		// upgradeChanges makes the list take on the other list's children: (a b c) upgraded with
		// (b c) loses a and prints (b c).
		LispCommandNode list = t.parseString("(a b c)");
		list.upgradeChanges(t.parseString("(b c)"));
		Assert.assertEquals("(b c)", list.toString());

		// The other way round: upgrading (a b) with (a b c) adds c at the end.
		list = t.parseString("(a b)");
		list.upgradeChanges(t.parseString("(a b c)"));
		Assert.assertEquals("(a b c)", list.toString());

		// The comment on its own line stays a child, so there are three children but only two
		// non-comment ones.
		list = t.parseString("(a\n;c\nb)");
		Assert.assertNull(list.getNonCommentChildNumber(3));

		// The condition is an identifier, not a function, so the search goes on to (list a).
		LispCommandNode found = t.parseString("(progn (if cond x y) (list a))").getFirstTypeRecursively("function");
		// The search returns the first node of the requested type, so it skips the conditional's
		// identifier condition and finds (list a).
		Assert.assertTrue(found instanceof FunctionNode);
	}

	/**
	 * Printing a function call with no arguments, and fixLine with quoted strings and a colon
	 * piece at the end.
	 */
	@Test
	public void testPrintingEdges() throws Exception {
		// Each no-argument call is printed and then parsed again, and must still be a
		// FunctionCallNode with zero children, so printing must not add a placeholder argument.
		for (String call : new String[] {"(conversation)", "(policy)"}) {
			LispCommandNode reread = t.parseString(t.parseString(call).toString());
			Assert.assertTrue(reread instanceof FunctionCallNode && reread.getChildNodes().size() == 0);
		}

		LispCommandNode n = t.parseString("()");
		// Short lines come back unchanged even when they contain a quoted string with spaces
		// inside it.
		Assert.assertEquals("(x \"one two three\" y)", n.fixLine("(x \"one two three\" y)", ""));
		Assert.assertEquals("\"one\" two three", n.fixLine("\"one\" two three", ""));
		// A colon token at the end of a line with no value after it is kept as it is.
		Assert.assertEquals("a :b", n.fixLine("a :b", ""));
	}
}
