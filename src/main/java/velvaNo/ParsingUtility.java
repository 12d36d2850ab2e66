package velvaNo;

import casa.util.Pair;
import casa.util.Trace;

import velvaNo.lispTree.LispCommandNode;

import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Parsing helpers: the static methods work on raw template text, and each instance keeps one
 * tokenizer that is reused for every parse.
 */
public class ParsingUtility {
	
	int lineNumber = 0;
	LispTokenizer tokenizer = null;
	/**
	 * parses a lisp file into a vector of pairs <String, LispCommandNode>
	 * where the string is the name of the template and the LispCommandNode 
	 * is the representation of the template in a tree like structure. 
	 * It will also have every child as being a LispCommandNode where 
	 * the LispCommandNode can be a GeneralListNode or IdentifierNode. 
	 * The default is a GeneralListNode and the IdentifierNode is basically 
	 * used for the commands that are not in enclosed in brackets.
	 * @param File f - a file that we wish to parse
	 * @param JComponent jf - the referencing GUI element so that a pop-up can be created if need be
	 */
	
	public Vector<Pair<String, LispCommandNode>> parseFile(JComponent jf, File f, boolean isTestSuite){
		 lineNumber = 0; //init
		Vector<Pair<String, LispCommandNode>> conversationTemplates = new Vector<Pair<String, LispCommandNode>>();
		if( f == null || !f.canRead() ) return null;
		// The tokenizer is created on the first parse and then kept, so getErrorMessage and the
		// line shown below reflect the most recent parse.
		if( tokenizer == null ) tokenizer = new LispTokenizer();
		try {
			conversationTemplates = tokenizer.parseFile(f);
		} catch (Exception e) {
			JPanel myPanel = new JPanel();
			myPanel.setLayout(new GridLayout(0, 1));
			myPanel.add(new JLabel("Received parse error: "+ e.getMessage()));
			myPanel.add(new JLabel("In file: "+ f.getName()));
			// The line number and text come from where the tokenizer stopped when the exception
			// was thrown.
			myPanel.add(new JLabel("On Line# " + tokenizer.getLineNumber() + " = "+ tokenizer.getLine()+ ""));
			myPanel.add(new JLabel("The file cannot be loaded."));
			if (!isTestSuite) {
				JOptionPane.showConfirmDialog(jf, myPanel, "Parse Error",
						JOptionPane.DEFAULT_OPTION);
			} else
			{
				Trace.log("Error","Received parse error: "+ e.getMessage()
						+"\nIn file: "+ f.getName()
						+ "\nOn Line# " + tokenizer.getLineNumber() + " = " + tokenizer.getLine()
						+ "\nThe file cannot be loaded.",e);
			}
			// A failed parse returns null, not an empty vector, so callers can tell a failure from
			// a file with no templates.
			return null;
		}
		return conversationTemplates;
	}
	/**
	 * Parses template text already in memory. Exceptions from the tokenizer are not caught here,
	 * and null input returns null.
	 */
	public Vector<Pair<String, LispCommandNode>> parseFile(String fileContents, boolean isTestSuite)
	{
		Vector<Pair<String, LispCommandNode>> conversationTemplates = new Vector<Pair<String, LispCommandNode>>();
		if( fileContents == null) return null;
		if( tokenizer == null ) tokenizer = new LispTokenizer();
		conversationTemplates = tokenizer.parseFile(fileContents, isTestSuite);
		return conversationTemplates;
	}
	/**
	 * This method returns the string after the first "(" up to its
	 * matching closing bracket.
	 * @param String s - the string we wish to extract the nested string from.
	 * @return extracted String
	 */
	public static String BracketParser( String s)
	{
		StringBuilder sb = new StringBuilder();
		// If there is no "(", indexOf gives -1, so scanning starts at index 0 as if already inside
		// one bracket. Example: "(a (b) c) d" gives "a (b) c"; unbalanced input gives the rest of
		// the string.
		int i = s.indexOf("(")+1;
		int bracketCounter = 1;
		char c;
		for(; bracketCounter > 0 && i<s.length(); i++) 
		{
			c = s.charAt(i);
			if( c == '(')
			{
				bracketCounter++;
			}
			else if (c == ')')
					bracketCounter--;
			// The ")" that brings the counter to 0 is not appended, so the outer brackets are
			// dropped.
			if( bracketCounter > 0 )
				sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Returns the result of charCounter on s for the space character.
	 * @param String s - the subject string
	 * @return int the number of spaces in s
	 */
	public static int SpaceCounter(String s)
	{
		return charCounter( s, ' ');
	}
	/**
	 * Counts the number of times specific char t exists in s
	 * @param String s - the subject string
	 * @param char t - the char we need to count
	 * @return int number of occurences.
	 */
	public static int charCounter(String s, char t)
	{
		int count = 0;
		for(int i = 0; i< s.length(); i++)
		{
			if( s.charAt(i) == t)
				count++;
			else if( s.charAt(i) == t)
					count--;
		}
		return count;
	}
	/**
	 * Returns the first word that ends before a space in the String s.
	 * @param String s  - the subject string
	 * @return String first word.
	 */
	public static String SpaceParser( String s)
	{
		// s must contain a space; with none, indexOf gives -1 and substring throws.
		return s.substring(0,s.indexOf(" "));
	}
	/**
	 * Returns the string up to the first new line if one exists. 
	 * If not the input is retuned as it is.
	 * @param String s 
	 * @return String s up to the first new line
	 */
	public static String NewLineParser( String s)
	{
		if( !s.contains("\n") ) return s;
		return s.substring(0,s.indexOf("\n"));
	}
	
	
	/**
	 * Collects the letters, digits and dashes of the trimmed String s
	 * until the first ')' or space.
	 * @param String s - the String of which we have to parse
	 * @return the collected characters
	 */
	public static String FailSafeParser(String s)
	{
		s = s.trim();
		// Characters not in this list are skipped without ending the scan; only ')' or a space
		// stops it. Example: "  a_b-1) x" gives "ab-1".
		String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
		StringBuilder retS = new StringBuilder("");
		for( int i = 0; i< s.length(); i++){
			if( validChars.contains(""+s.charAt(i)) )
			{
					retS.append(s.charAt(i));
			} else if( s.charAt(i) == ')' || s.charAt(i) == ' ')
				break;
		}
		return retS.toString();
	}
	public static String removeOccurences(String s, char c)
	{
		StringBuilder retS = new StringBuilder("");
		for( int i = 0; i< s.length(); i++)
		{
			if( s.charAt(i) != c)
				retS.append(s.charAt(i));
		}
		return retS.toString();
	}
	
	/**
	 * Returns the text before the first ')', or the whole string if it has none.
	 */
	public static String fixRemoval(String toBeRemoved)
	{
		StringBuilder retS = new StringBuilder("");
		for( int i = 0; i< toBeRemoved.length() && toBeRemoved.charAt(i) != ')'; i++){
			retS.append(toBeRemoved.charAt(i));
		}
		return retS.toString();
	}
	/**
	 * extracts the first occuring command and the type of command to us. 
	 * @param String s
	 * @return String type of command used and the command
	 */
	public static Pair<String, String> getFirstCommand(String s)
	{
		String convCallTempl = ";:conversation-call";
		String poly1Templ = "agent.put-policy";
		String poly2Templ = "process-message2policy";
		String poly3Templ = "policy";
		String metaTempl = ";:req";
		String bindTempl = ":bind";
		String condTempl = "if";
		
		int convcallIndex = s.indexOf(convCallTempl);
		int poly1Index = s.indexOf(poly1Templ);
		int poly2Index = s.indexOf(poly2Templ);
		int poly3Index = s.indexOf(poly3Templ);
		int metaIndex = s.indexOf(metaTempl);
		int bindIndex = s.indexOf(bindTempl);
		int condIndex = s.indexOf(condTempl);
		// If two markers start at the same index, the first match in the if-chain below decides
		// the type.
		int[] indexes = {convcallIndex, poly1Index, poly2Index, poly3Index, metaIndex, bindIndex, condIndex};
		
		int index = getMin(indexes);
		String type;
		if( index == convcallIndex)
		{
			type = convCallTempl;
		} else if ( index == poly1Index)
		{
			type = poly1Templ;
		} else if ( index == poly2Index)
		{
			type = poly2Templ;
		} else if ( index == poly3Index)
		{
			type = poly3Templ;
		} else if ( index == metaIndex)
		{
			type = metaTempl;
		} else if (index == bindIndex)
		{
			type = bindTempl;
		} else if (index == condIndex)
		{
			type = condTempl;
		}
		else return new Pair("","");// none of the markers was found
		// The == test works because type always holds one of the local marker references. Only
		// conversation-call and :bind extract forward from the marker itself.
		return new Pair(type,  commandExtractor(type, s, (type == convCallTempl || type == bindTempl) ));
	}
	
	private static int getMin(int[] integers)
	{
		// 1000000 stands for "none found": it matches no marker index, so getFirstCommand returns
		// the empty pair. Negative (not found) entries are ignored.
		int m = 1000000;
		for( int i = 0; i< integers.length; i++)
		{
			// Every call prints the indexes to standard output.
			System.out.print(integers[i]+ " ");
			if( integers[i]>=0 && integers[i]< m)
				m = integers[i];
		}
		return m;
	}
	/**
	 * This method finds where the specific command is referenced
	 * in the super string and returns the command as extracted from there on
	 * or if the command occurs in a sub string that is not within parentheses
	 * the begins from the first opening parentheses leading up to the 
	 * command. 
	 * @param String marker - the command we wish to extract
	 * @param String superstring the super string that is the basis of extraction
	 * @param boolean parseForward if the command we wish to return the 
	 * command referencing number occurs in a string that is in between brackets
	 * then we need to true else if the command occurs in a string that is 
	 * not within brackets, then we need to move up to the 
	 * nearest opening bracket (which means we don't have to worry about having 
	 * a closing bracket that follows the call) 
	 * @returns String the nested statement from the command till matching 
	 * parentheses
	 */
	public static String commandExtractor( String marker, String superString, boolean parseForward)
	{
		
		if( superString.contains(marker) )
		{
			int indexOfmarker = superString.indexOf(marker);
			if( !parseForward )
			{
				// Walks back to the nearest "(" at or before the marker. Null is returned if index
				// 0 is reached and is not "(".
				while( superString.charAt(indexOfmarker) != '('&& indexOfmarker != 0)
					indexOfmarker--;
				if( superString.charAt(indexOfmarker)!= '(')
					return null;
			}
			return BracketParser(superString.substring(indexOfmarker));
		}
		return null;
	}
	public static ArrayList<String> getCommandList(String commands)
	{
		ArrayList<String> commandList = new ArrayList<String>();
		// Each pass drops everything up to the closing bracket of the command just extracted, then
		// trims the rest.
		while( commands.length() > 0 ){
			commandList.add(BracketParser(commands));
			commands = removeCommand(commandList.get(commandList.size()-1) + ")", commands).trim();
		}
		return commandList;
	}
	public static Pair<String, String> getCommandPair(String substring)
	{
		substring = substring.trim();
		Pair<String, String> commandPair;
		if( substring.startsWith("(")) 
			substring = BracketParser(substring).trim();
		if( substring.contains(" ") )
		{
			String varName = SpaceParser(substring).trim();
			// The value is everything after the first space, inner spaces included. Example: "(x 1
			// 2)" gives ("x", "1 2"); "(x)" gives ("x", "Nil").
			String value = substring.substring(substring.indexOf(" ")+1);
			commandPair = new Pair(varName, value);
		} else
			commandPair = new Pair(substring, "Nil");
		return commandPair;
		
	}
	public static String removeCommand(String command, String superString)
	{
		return superString.substring( superString.indexOf(command)+command.length());
	}
	public String getErrorMessage()
	{
		// Needs a parseFile call first; before that the tokenizer is still null.
		return tokenizer.logError;
	}
}
