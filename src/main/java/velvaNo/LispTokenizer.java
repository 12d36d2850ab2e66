package velvaNo;

import casa.util.Pair;
import casa.util.Trace;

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
import velvaNo.umlTree.UmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Takes an input Lisp program and returns a tree of commands/tokens.
 * 
 */
public class LispTokenizer {

	/**
	 * Stays true from each line read until a non-comment node is interpreted; interpretToken uses
	 * it to tell a comment on its own line from one that follows code.
	 */
	private boolean newLineEncountered = true; // Needed for comment placement

	/** Stores the current line number that the tokenizer is reading* */
	private int lineNumber = 0;

	/** Stores the current position inside the line being read */
	private int offset = 0;

	/** Stores the content of the current line being read */
	private String line = null;

	/**
	 * Set to the error message whenever a parseFile overload returns null; cleared at the start of
	 * each parse.
	 */
	public String logError = null;

	/** Reader for file text */
	private BufferedReader reader = null;

	/** output of the parser */
	Vector<Pair<String, LispCommandNode>> defuns = null;

	/**
	 * Used to name the comments and code sections that don't have defuns with
	 * names
	 */
	private int codeCountNumber = 1;
	/**
	 * Used to name unnamed entries "Code N" and "Comment N"; reset() puts both back to 1.
	 */
	private int commentCountNumber = 1;

	/**
	 * Takes a File object and returns a tree of operators, operands, varibles,
	 * etc.
	 * 
	 * @param file
	 *            the file to be processed
	 * @return - returns a vector of trees of all the respective nodes
	 *         (operators, operands, variables, etc)
	 */
	public Vector<Pair<String, LispCommandNode>> parseFile(File file) throws Exception {

		logError = null; // Resetting the log error

		try {
			reader = new LineNumberReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			logError = "File Not Found for: '" + file.getName() + "'";
			Trace.log("Error", e.getMessage(), e);
			// reset() clears counters and position only; line and reader keep their values.
			reset();
			return null;
		}

		defuns = new Vector<Pair<String, LispCommandNode>>();

		/* Read the first line of the file */
		readLineFromFile();

		// Each pass interprets one top-level form; interpretToken may read further lines, so line
		// can be null afterwards.
		while (line != null) {

			// tokenizes the string of the line
			Pair<String, Integer> token;
			try {
				token = getNextToken();
			} catch (Exception e1) {
				logError = e1.getMessage();
				Trace.log("Error", e1.getMessage(), e1);
				reader.close();
				reset();
				return null;
			}

			/* End of file */
			if (token.getFirst().equals("EOF") && token.getSecond() < 0) {
				break;
			}

			LispCommandNode tree = null;
			try {
				tree = interpretToken(token);
			} catch (Exception e) {
				// Unlike the string overload, this one throws on a parse error instead of
				// returning null, and does not call reset().
				reader.close();
				if (e.getMessage() != null && e.getMessage().length() > 0 && !e.getMessage().equalsIgnoreCase("null")) {
					throw new Exception(e.getCause() + "\n" + e.getMessage());
				} else {
					throw new Exception("Spurious Error from \'" + line + "\' on line #:" + lineNumber + " at char "
							+ offset);
				}
			}

			if (tree != null && tree.getType().equalsIgnoreCase("defun")) {

				// Get the name of the function
				String name = "";
				// A defun is named after its first IdentifierNode child; the name stays "" if
				// there is none.
				for (LispCommandNode c : tree.getChildNodes()) {
					if (c instanceof IdentifierNode) {
						name = c.toString().trim();
						break;
					}
				}

				// name of function + the function
				defuns.add(new Pair<String, LispCommandNode>(name, tree));

			} else if (tree != null) {

				if (tree instanceof CommentNode) {

					// Check if the last node was a comment
					if (defuns.size() > 0 && defuns.lastElement().getSecond() instanceof CommentNode) {
						// Consecutive comments merge into the previous comment entry, so only the
						// first of a run uses up a comment number.
						defuns.lastElement().getSecond().addComment((CommentNode) tree);
					}

					/* If not, add it and increment accordingly */
					else {
						defuns.add(new Pair<String, LispCommandNode>("Comment " + commentCountNumber, tree)
						// Comment for a certain piece or multiple pieces of
						// code
						);

						commentCountNumber++; // increment the num of comments
												// that appear
					}

				} else { // must have been hit some sort of normal code,
							// just increment the count number
					defuns.add(new Pair<String, LispCommandNode>("Code " + codeCountNumber, tree));

					codeCountNumber++; // increment the count of the number of
										// codes that appear
				}
			}

			/* Nothing more in file */
			if (line == null) {
				break;
			} else if (offset >= line.length()) {
				// Moves to the next line only once the current one is used up, so a second form or
				// a trailing comment on the same line is parsed by the next pass.
				readLineFromFile();
			}
		}

		/* Close reader */
		try {
			reader.close();
		} catch (IOException e) {
			System.out.println(
					"Could not close file reader 'BufferedReader' in 'LispTokenizer.java' for file:\n"
					+ file.getName() + " in location " + file.getPath());
		}

		reset();

		return defuns;
	}

	/**
	 * Parses the given file contents
	 *
	 * @return - returns a vector of trees of all the respective nodes
	 *         (operators, operands, variables, etc)
	 */
	public Vector<Pair<String, LispCommandNode>> parseFile(String fileContents, boolean isTestSuite) {

		logError = null; // Resetting the log error

		/* For storing the next line's comments for the next line of code */
		Vector<LispCommandNode> nextLineComments = new Vector<LispCommandNode>();

		reader = new BufferedReader(new StringReader(fileContents));

		defuns = new Vector<Pair<String, LispCommandNode>>();

		/* Read the first line of the file */
		readLineFromFile();

		while (line != null) {

			// tokenizes the string of the line
			Pair<String, Integer> token;
			try {
				token = getNextToken();
			} catch (Exception e1) {
				logError = e1.getMessage();
				e1.printStackTrace();
				reset();
				return null;
			}

			/* End of file */
			if (token.getFirst().equals("EOF") && token.getSecond() < 0) {
				break;
			}

			LispCommandNode tree = null;
			try {
				tree = interpretToken(token);
			} catch (Exception e) {
				logError = e.getMessage();
				Trace.log("Error", e.getMessage(), e);
				reset();
				return null;
			}

			if (tree != null && tree.getType().equalsIgnoreCase("defun")) {

				// Get the name of the function
				String name = "";
				for (LispCommandNode c : tree.getChildNodes()) {
					if (c instanceof IdentifierNode) {
						name = c.toString().trim();
						break;
					}
				}

				// name of function + the function
				defuns.add(new Pair<String, LispCommandNode>(name, tree));

			} else if (tree != null) {
				if (tree instanceof CommentNode) {

					// Check if the last node was a comment. If it was then
					// interleve the comments together.
					if (defuns.size() > 0 && defuns.lastElement().getSecond() instanceof CommentNode) {
						defuns.lastElement().getSecond().addComment((CommentNode) tree);
					} else if (defuns.size() > 0 && ((CommentNode) tree).getLastLine()) {
						defuns.lastElement().getSecond().addComment((CommentNode) tree);
					} else {

						defuns.add(new Pair<String, LispCommandNode>("Comment " + commentCountNumber, tree)
						// Comment for a certain piece or multiple pieces of
						// code
						);
						commentCountNumber++; // Increment the number of comment
												// nodes
					}

				} else { // must have been hit some sort of normal code, increment
							// the count number
					// We check to see if a first line comment was inputted.
					// Remove this
					// comment and add it into the next line of code.
					if (defuns.size() > 0 && defuns.lastElement().getSecond() instanceof CommentNode
							&& ((CommentNode) defuns.lastElement().getSecond()).getNextLine()) {
						// A comment flagged next-line moves into the code that follows and its
						// entry is removed. The comment counter is not decremented, so after
						// "Comment 1" is absorbed, the next standalone comment is "Comment 2".
						tree.addComment((CommentNode) defuns.lastElement().getSecond());
						defuns.remove(defuns.size() - 1);
					}

					defuns.add(new Pair<String, LispCommandNode>("Code " + codeCountNumber, tree));

					codeCountNumber++; // Increment the code count number
				}
			}

			if (line == null) {
				break; // Nothing more in file
			} else if (offset >= line.length()) {
				readLineFromFile();
			}
		}

		/* Close reader */
		try {
			reader.close();
		} catch (IOException e) {
			UmlNode.errorMessage(
					"Could not close file reader 'BufferedReader' in 'LispTokenizer.java' for the given file content string\n",
					isTestSuite);
		}

		/* Add the comments */
		for (LispCommandNode m : nextLineComments) {
			defuns.add(new Pair<String, LispCommandNode>(m.getType(), m));
		}

		reset();

		return defuns;
	}

	/**
	 * This function is used when it is known that the given argument is a lisp
	 * expression. Takes a string (which is designed to hold a definition
	 * command) and returns a tree.
	 * 
	 * @param text
	 *            that has a lisp expression
	 * @return a tree representation of the lisp expression
	 */
	public LispCommandNode parseString(String text) throws Exception {
		// Null or empty text returns null without creating a reader.
		if (text == null || text.length() == 0) {
			reset();
			return null;
		} else {
			reset();
			reader = new BufferedReader(new StringReader(text));
			readLineFromFile();
			LispCommandNode ret = interpretToken(getNextToken());
			// Resets after a successful parse so the next call starts again at line 1. An
			// exception from the parse leaves the state as it was.
			reset();
			return ret;
		}
	}

	/** Reads the next line from the reader into line (null at EOF). */
	private void readLineFromFile() {
		if (reader == null) {
			line = null;
			return;
		}

		try {
			line = reader.readLine();

		} catch (IOException e) {
			System.out.println("Cannot read from the file anymore");
			line = null;
		}
		// Runs on every read, including the one that returns null at EOF, so lineNumber ends one
		// past the last line.
		newLineEncountered = true;
		lineNumber++;
		offset = 0;
	}

	/**
	 * Reads and returns the next grammatical unit in the current line from
	 * where it left off (whitespace is ignored). If line == null, returns an
	 * EOF token: ("EOF", -1). Every other token has a position of 0 or more,
	 * so a symbol named eof is not taken for the end of input.
	 * 
	 * @return - the next sequence of terminal characters and its position
	 */
	public Pair<String, Integer> getNextToken() throws Exception {
		/** No more lines to read */
		if (line == null) {
			return new Pair<String, Integer>("EOF", -1);
		}
		// Sanity check
		if (offset < 0) {
			offset = 0;
		} else if (offset >= line.length()) {
			// Recurses once for each exhausted or empty line until a token or EOF is found.
			readLineFromFile();
			return getNextToken();
		}

		// these always terminate expressions
		// additionally, ; is placed in a similar category, in which it is a
		// flag that a comment is encountered.
		if (line.substring(offset).trim().startsWith("(")) {
			// trim() is used only for the startsWith test. indexOf on the untrimmed rest finds the
			// same character. Example: rest "  (a" gives indexOf 2, offset moves 3, and the token
			// position is the paren's index.
			offset += line.substring(offset).indexOf("(") + 1; // to account for
																// the
			// paren character
			return new Pair<String, Integer>("(", offset - 1);
		} else if (line.substring(offset).trim().startsWith(")")) {
			offset += line.substring(offset).indexOf(")") + 1; // to account for
																// the
			// paren character
			return new Pair<String, Integer>(")", offset - 1);
		} else if (line.substring(offset).trim().startsWith("'")) {
			offset += line.substring(offset).indexOf("'") + 1; // to account for
																// the
			// apostrophe
			return new Pair<String, Integer>("'", offset - 1);
		} else if (line.substring(offset).trim().startsWith("`")) {
			offset += line.substring(offset).indexOf("`") + 1; // to account for
																// the
			// left apostrophe
			return new Pair<String, Integer>("`", offset - 1);
		} else if (line.substring(offset).trim().startsWith(",")) {
			offset += line.substring(offset).indexOf(",") + 1; // to account for
																// the
			// comma
			return new Pair<String, Integer>(",", offset - 1);
		} else if (line.substring(offset).trim().startsWith(";")) { // Identifies
																	// single
																	// comments
			int offset2 = offset + line.substring(offset).indexOf(";");
			// The comment token keeps the ';' and the rest of the line. Moving offset to the line
			// end makes the next call read a new line.
			String commentString = line.substring(offset2); // Rest of the
															// string is comment
			offset = line.length(); // Set offset to end of line
			return new Pair<String, Integer>(commentString, offset2);

		} else if (line.substring(offset).trim().startsWith("|")) {
			// A piped identifier must close on the same line. A pipe preceded by a backslash does
			// not end it. The token includes both pipes.
			String pipeIdentifier = "|";
			offset += line.substring(offset).indexOf("|");
			int originalOffset = offset;
			offset++; /* to get beyond the initial | */
			boolean pipedID = true;
			while (pipedID) {

				if (offset < line.length() && line.substring(offset).contains("|")) {
					// to catch the rest of the string
					int offset2 = offset + line.substring(offset).indexOf("|") + 1;
					/* check if the | we found was escaped */
					if (line.substring(offset2 - 2).startsWith("\\")) {
						pipeIdentifier = pipeIdentifier + line.substring(offset, offset2).trim();
						offset = offset2; // just add to the identifier
					} else {
						pipeIdentifier = pipeIdentifier + line.substring(offset, offset2).trim();
						offset = offset2;
						return new Pair<String, Integer>(pipeIdentifier, originalOffset);
					}
				} else
					throw new Exception("Piped identifier started on line " + lineNumber +
							" at character " + originalOffset + " had no end");
			}
		} else if (line.substring(offset).trim().startsWith("#|")) {
			// This comment may span lines. readLineFromFile resets offset to 0, so each following
			// line is appended from its start, with a "\n" between lines.
			String commentString = "#|";
			offset += line.substring(offset).indexOf("#|");
			int originalOffset = offset;
			int originalLineNumber = lineNumber;
			offset += 2;
			boolean multilineComment = true;
			while (multilineComment) {
				if (line == null) {
					throw new Exception("Multiline comment started on line " + originalLineNumber +
							" at character " + originalOffset + " had no end\nEOF reached");
				} else if (line.contains("|#")) {
					/* We're done reading */
					commentString = commentString + line.subSequence(offset, line.indexOf("|#") + 2);
					// After this, lineNumber is the closing line, but the token position is the
					// column where "#|" opened.
					offset = line.indexOf("|#") + 2;
					return new Pair<String, Integer>(commentString, originalOffset);
				} else {
					/* Add entire line to string */
					commentString = commentString + line.substring(offset) + "\n";
					readLineFromFile();
				}
			}
		} else if (line.substring(offset).trim().startsWith("\"")) {
			// A string may span lines. Text that runs on to the next line is trimmed, and so is the
			// start of each continuation line, so indentation is dropped. Backslashes stay in the
			// token text.
			String docString = "\"";
			offset += line.substring(offset).indexOf('\"');
			int originalOffset = offset;
			int originalLineNumber = lineNumber;
			offset++;
			boolean string = true;
			while (string) {
				if (line == null) {
					throw new Exception("Multiline string started on line " + originalLineNumber +
							" at character " + originalOffset + " had no end\nEOF reached");
				} else {
					if (offset < line.length() && line.substring(offset).contains("\"")) {
						int offset2 = offset + line.substring(offset).indexOf("\"") + 1;
						/* escaped \" inside the string */
						if (line.substring(offset2 - 2).startsWith("\\") && !line.substring(offset2 - 3).startsWith("\\")) {
							docString = docString + (offset == 0 ? line.substring(offset, offset2).trim() : line.substring(offset, offset2));
							offset = offset2;
						} else {
							/* This is the end of the string */
							docString = docString + (offset == 0 ? line.substring(offset, offset2).trim() : line.substring(offset, offset2));
							offset = offset2;
							return new Pair<String, Integer>(docString, originalOffset);
						}
					} else {
						/* Add rest of line to doc string and get next line */
						docString = docString + line.substring(offset).trim() + "\n";
						readLineFromFile();
					}
				}
			}
		}

		// An atom is the first whitespace-separated word of the rest of the line, cut down below.
		StringTokenizer st = new StringTokenizer(line.substring(offset).trim());

		if (st.hasMoreTokens()) {
			String toke = st.nextToken();

			// check for a #C(real imaginary) token
			if (toke.startsWith("#C")) {
				// Appends characters until ')' is reached. Example: "#C(1 2)" first tokenizes as
				// "#C(1", then grows to "#C(1 2)".
				while (!toke.contains(")")) {
					toke += line.charAt(line.indexOf(toke) + toke.length());
				}

			}

			// this checks for ending parenthesis: it trims the string up to
			// the first ending parenthesis it encounters
			else {
				// Each cut keeps the text before a delimiter, so "foo)" becomes "foo" and "a,b"
				// becomes "a". The delimiter is left unread for the next call.
				if (toke.contains(")")) {
					toke = toke.substring(0, toke.indexOf(")"));
				}
				// this checks for beginning parenthesis
				if (toke.contains("(")) {
					toke = toke.substring(0, toke.indexOf("("));
				}
				// this checks for comma
				if (toke.contains(",")) {
					toke = toke.substring(0, toke.indexOf(","));
				}
				// this checks for apostrophe
				if (toke.contains("\'")) {
					toke = toke.substring(0, toke.indexOf("\'"));
				}
				// this checks for left apostrophe
				if (toke.contains("`")) {
					toke = toke.substring(0, toke.indexOf("`"));
				}
				// this checks for a comment
				if (toke.contains(";")) {
					toke = toke.substring(0, toke.indexOf(";"));
				}
			}
			// Moves offset just past the first occurrence of the token in the rest of the line.
			offset += line.substring(offset).indexOf(toke) + toke.length();

			// The returned position is the token's start. Example: "ab" at column 0 moves offset to
			// 2 and returns 2 - 2 = 0.
			return new Pair<String, Integer>(toke, offset - toke.length());
		} else {
			// This line is empty. Get next line.
			readLineFromFile();
			return getNextToken();
		}
	}

	/**
	 * Analyzes the current token for its type and starts parsing it
	 * accordingly.
	 * 
	 * @return - A LispCommand node of the current command to be parsed
	 */
	public LispCommandNode interpretToken(Pair<String, Integer> token) throws Exception {

		if (token.getFirst().equals("EOF") && token.getSecond() < 0) {
			return null;
		}

		LispCommandNode retNode = null;

		// parentheses
		if (token.getFirst().equalsIgnoreCase("(")) {
			// The token after "(" decides the node type. Each constructor receives this tokenizer
			// and the current lineNumber.
			Pair<String, Integer> token2 = getNextToken();

			if(token2 == null){
				try {
					throw new Exception("Error on line #: " + lineNumber + " at char #: " + offset + "\nContent: "
							+ line + "\nReason: '(' encountered followed by null token\n");
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			// defun
			if (token2.getFirst().equalsIgnoreCase("defun")) {
				retNode = new DefunNode(lineNumber, (token2.getSecond()), "Defun",
						token2.getFirst(),
						this, true);
			}
			// list keyword or 3 special cases
			else if (token2.getFirst().equalsIgnoreCase("list")
					|| token2.getFirst().equalsIgnoreCase("append")
					|| token2.getFirst().equalsIgnoreCase("agent.put-policy")) {
				retNode = new FunctionNode(lineNumber, token2.getSecond(), "Function",
						token2.getFirst(),
						this, true);
			}

			// conditional
			else if (token2.getFirst().equalsIgnoreCase("if")) {
				retNode = new ConditionalNode(lineNumber, (token2.getSecond()), "Conditional",
						token2.getFirst(),
						this, true);
			}

			// policy, conversation - treated as function calls
			else if (token2.getFirst().equalsIgnoreCase("policy")
					|| token2.getFirst().equalsIgnoreCase("conversation")) {
				retNode = new FunctionCallNode(lineNumber, (token2.getSecond()), "Function call",
						token2.getFirst(), this, true);
			}

			// special list case, which functions as a single string list
			else if (token2.getFirst().equalsIgnoreCase("(")) {
				// For "((", the list takes the outer paren's position and is given the inner "("
				// token, so that token is not lost.
				retNode = new GeneralListNode(lineNumber, (token.getSecond()), "List",
						token.getFirst(),
						this, true, token2);
			}

			// special list case (epsilon list)
			else if (token2.getFirst().equalsIgnoreCase(")")) {
				// "()" becomes an empty list at the ")" position, with no pending token.
				retNode = new GeneralListNode(lineNumber, (token2.getSecond()), 
						"List", token2.getFirst(), this, false, null);
			}

			// General List
			else {
				// The list head has already been read, so it is passed to the node instead of
				// being read again.
				retNode = new GeneralListNode(lineNumber, (token.getSecond()), 
						"List", token.getFirst(), this, true, token2);
			}
		}
		// closing parenthesis without a matching opening one
		else if (token.getFirst().equalsIgnoreCase(")")) {
			throw new Exception("Error on line #: " + lineNumber + " at char #: " + offset
					+ "\nReason: ')' encountered outside of any \'(\' context\n");
		}
		// Special Symbol
		else if (token.getFirst().startsWith(":")) {
			retNode = new ColonNode(lineNumber, token.getSecond(), "Colon", token.getFirst(), this, true);
		}
		// Comments
		else if (token.getFirst().startsWith(";") || token.getFirst().startsWith("#|")) {
			String type = "Single";

			if (token.getFirst().startsWith(";")) {
				type = "Single"; // Single comment
			} else {
				type = "Multi"; // Multiline comment
			}

			// The placement is 0 for a comment at column 0 on a line with no code yet, 1 for an
			// indented one, and -1 when code came earlier on the same line.
			retNode = new CommentNode(lineNumber, token.getSecond(), type, token.getFirst(),
					this, true, (newLineEncountered) ? ((token.getSecond() == 0) ? 0 : 1) : -1);
		}
		// Backquote
		else if (token.getFirst().equalsIgnoreCase("`")) {
			retNode = new BackQuoteNode(lineNumber, token.getSecond(), "BackQuote", token.getFirst(), this, true);
		}
		// Quote
		else if (token.getFirst().equalsIgnoreCase("\'")) {
			retNode = new QuoteNode(lineNumber, token.getSecond(), "Quote", token.getFirst(), this, true);
		}
		// Evaluation
		else if (token.getFirst().equalsIgnoreCase(",")) {
			retNode = new EvaluationNode(lineNumber, token.getSecond(), 
					"Evaluation", token.getFirst(), this, true);
		}
		// Regular String (documentation)
		else if (token.getFirst().startsWith("\"")) {
			retNode = new StringNode(lineNumber, token.getSecond(), 
					"Documentation", token.getFirst(), this, true);
		}
		// anything else
		else {
			retNode = new IdentifierNode(lineNumber, token.getSecond(), 
					"Identifier", token.getFirst(), this, true);
		}

		// This does not apply for comment nodes. If this is not done
		// then we will get a backwards parsing error. Therefore,
		// do not set newLineEncountered to false
		if (!(retNode instanceof CommentNode)) {
			newLineEncountered = false;
		}
		return retNode;
	}

	/** Returns the current line number that the Tokenizer is on */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the current position on the line that the Tokenizer is on */
	public int getOffset() {
		return offset;
	}

	/** Sets the current position on the line */
	public void setOffset(int newOffset) {
		offset = newOffset;
	}

	/**
	 * Does not clear line, reader, defuns or logError.
	 */
	private void reset() {
		newLineEncountered = true;

		lineNumber = 0;
		offset = 0;

		codeCountNumber = 1;
		commentCountNumber = 1;
	}

	public String getLine() {
		return line;
	}

}
