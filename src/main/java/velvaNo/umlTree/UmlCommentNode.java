package velvaNo.umlTree;

import casa.util.Pair;
import casa.util.Trace;

import velvaNo.GraphicalInterface;
import velvaNo.LispTokenizer;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.LispCommandNode;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Node that shows one or more lisp comments. The first comment becomes lispRepresentation and
 * later ones are attached to it with addComment. myComments holds only that base comment.
 */
public class UmlCommentNode extends UmlNode{
    private ArrayList<CommentNode> myComments;
    /**
     * True only when the single-comment constructor built the node; the varargs constructor leaves
     * it false.
     */
    private boolean ownedByNode;
    
    /**
     * Makes a comment node representing an arbitrary number of comments
     * @param parent the parent Uml Node
     * @param lcns an array of lisp command nodes, some of which should be commme nodes
     */
    public UmlCommentNode(UmlNode parent, LispCommandNode... lcns){
       
        super(parent);
        this.myComments = new ArrayList<CommentNode>();
        this.name = "UmlCommentNode";//default name
        if(!(parent instanceof UmlBlankNodeAction)&& !(parent instanceof UmlFileNode)&&!(parent instanceof UmlConversation&&parent.getParent() instanceof UmlBlankNodeSpeechAct))
            fontColor = "#5A5A5A";
        this.defaultColor = "#45A864";
        this.highlightColor = "red";
        this.height = 160;
        this.width = 200;
        // This constructor creates its own tokenizer before any parsing below.
        this.tokenizer = new LispTokenizer();
        //This will be the base comment, where all others will attach, if they need to.
        int index;
        // Find the first comment. index ends at lcns.length when there is none.
        for(index = 0; index<lcns.length && !(lcns[index] instanceof CommentNode); index++);
        // The first comment found becomes the base. Non-comment nodes that come before it are not
        // kept.
        if(index < lcns.length)
            if(lcns[index] instanceof CommentNode)
                this.lispRepresentation = lcns[index];//Note this could be multiple comments!!
            else{
                try{ //Wrap non-comments in multiline comments
                    this.lispRepresentation = tokenizer.parseString("#|" + lcns[index].toString() + "\n|#");
                }catch(Exception e){
                    errorMessage("Internal Error creating multiline comment wrap for non comment command:\n"
                                + lcns[index].toString() + "\nwhere the following occurred:\n" + e.getMessage(), isTestSuite);
                }
            }
        // With no comment among the arguments, a default ";comment" is used. If even that fails,
        // construction stops with myComments empty and no element.
        if(this.lispRepresentation == null){//no comments...make blank
            try{
                this.lispRepresentation = tokenizer.parseString(";comment");
            }catch(Exception e){
                errorMessage("Internal Error\nComment node's tokenizer could not make a "
                        + "default comment during construction.\n"
                        + "The passed lisp command node(s) did not contain a comment.\n" + lcns, isTestSuite);
                return;
            }
        }
        // Step past the base. When no comment was found, index goes past the end and this loop
        // does nothing, so every argument is dropped.
        index++;
        for(; index<lcns.length; index++)
            if(lcns[index] instanceof CommentNode)
                this.lispRepresentation.addComment((CommentNode)lcns[index]);
            else{
                // Commands after the base are kept as text inside a #| ... |# block comment, so
                // the node holds only comments.
                try{ //Wrap non-comment commands in multi-line comments
                    this.lispRepresentation.addComment(
                            (CommentNode) tokenizer.parseString("#|" + lcns[index].toString() + "\n|#"));
                }catch(Exception e){
                    errorMessage("Internal Error creating multiline comment wrap for non comment command:\n"
                            + lcns[index].toString() + "\nwhere the following occurred:\n" + e.getMessage(), isTestSuite);
                }
            }
        // Only the base goes into myComments; the other comments are reached through it.
        this.myComments.add((CommentNode)lispRepresentation);
                
        if(handler != null)
            this.makeElement();
    }

    /**
     * Makes a comment node representing a single comment.
     * @param name - name of the UML node (what is printed on its face)
     * @param lispCommandNode the command to attach to the node
     * @param parent the parent node
     */
    public UmlCommentNode(String name, LispCommandNode lispCommandNode,UmlNode parent){
        super(parent);
        this.myComments = new ArrayList<CommentNode>();
        this.name = name;
        // A null or non-comment node is replaced by a default ";comment".
        if(lispCommandNode == null || !(lispCommandNode instanceof CommentNode))
            try{
               this.lispRepresentation = tokenizer.parseString(";comment");
            }catch(Exception e){
                errorMessage("Internal Error\nComment node's tokenizer could not make a "
                        + "default comment during construction.\nThe passed lisp command node was of "
                        + "the wrong type: " + lispCommandNode.getClass().getSimpleName(), isTestSuite);
            }
        else
            this.lispRepresentation = lispCommandNode;
        this.myComments.add((CommentNode)lispRepresentation);
        if(!(parent instanceof UmlBlankNodeAction)&& !(parent instanceof UmlFileNode)&&!(parent instanceof UmlConversation&&parent.getParent() instanceof UmlBlankNodeSpeechAct))
            fontColor = "#5A5A5A";
        this.defaultColor = "#45A864";
        this.highlightColor = "red";
        this.height = 160;
        this.width = 200;
        this.ownedByNode = true;
        
        if(handler != null)
             this.makeElement();
    }
    
    /**
     * The default comment is ";comment". On failure lispRepresentation is left as it was.
     */
    @Override
    protected void makeDefaultLispRep() {
           try{
               this.lispRepresentation = tokenizer.parseString(";comment");
           }catch(Exception e){
               errorMessageLisp("Internal Error parsing default ';comment' for "
                       + "UmlCommentNode where the following occurred:\n\t"
                       + e.getMessage(), isTestSuite);
           }
    }

    @Override
    public void updateLispRepresentation() {
        updateDiagramChanges(null);
    }

    @Override
    public void makeElement() {
        StringBuilder attr;
        // The element, its listeners and its position are created once. Later calls only rewrite
        // the panel text.
        if(element == null){
            this.element = regularClass.CloneFromMe();
            this.element.setAdditionalAttributes("");
            this.makeListeners();
            this.setPositionAndDimensions();
        }
        attr = new StringBuilder();
        attr.append("\t" + this.getName() + "\n--\n");
        attr.append("bg=" + this.defaultColor + "\n");
        attr.append("fg=" + this.fontColor + "\n--\n");
        for(CommentNode c: myComments) {
            attr.append(c.toString() + "\n");
        }
        //The substring ignores the final newline
        this.element.setPanelAttributes(attr.toString().substring(0,attr.toString().length()-1));
        this.attributes = attr;
    }

    @Override
    public void makeHighlight(String stateName) {
    }

    @Override
    public void undoHighlight(long starttime) {
    }
    
    public ArrayList<CommentNode> getComments(){
        return this.myComments;
    }

    /**
     * Was this comment node created for a single owning node?
     * @return true if it was made by the single-comment constructor
     */
    public boolean getOwnedByNode(){
        return this.ownedByNode;
    }
    
    /**
     * get name of node (top part)
     *
     * @return node name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Set name of node (top part, without the classname otherwise)
     *
     * @param s the name to say in Box
     */
    @Override
    public void setName(String s) {
        //Do nothing (this name is constant)
    }

    /**
     * Check if format is wrong, doesn't count if no comment inside
     * @param lines the lines
     * @return true if bad format
     */
    private boolean badFormat(String[] lines){
        // Uses the same header check as UmlCodeNode. Lines arrive trimmed, the name line is not
        // checked, and fewer than five lines cannot hold the header.
        if(lines.length<5)
            return true;
        if(!(lines[1].equals("--") && lines[2].contains("bg=") && lines[3].contains("fg=")&&lines[4].equals("--")))
            return true;
        return false;
    }

    /**
     * Alerts user to correct format
     */
    public void alertUserCorrectFormat(){
        errorMessage("The provided representation cannot be safely parsed.\nSee help for correct UML representation.", isTestSuite);
    }

    @Override
    public boolean updateDiagramChanges(GraphicalInterface gI) {
        if(lispRepresentation == null){
            makeDefaultLispRep();
            if(this.lispRepresentation == null)
                return false;//stop updating
        }
        String newAttrs = this.getElement().getPanelAttributes();
        this.attributes = new StringBuilder(newAttrs);
        String[] lines = this.attributes.toString().split("\n");
        //Strip out extra whitespace
        for(int i=0; i<lines.length;i++){
            lines[i] = lines[i].trim();
        }
        if(badFormat(lines)){
            alertUserCorrectFormat();
            return false;
        }
        this.myComments.clear();
        if(lines.length != 5){
            // The cut starts from bg= rather than from the first "--", so the name line is
            // skipped. For "\tnote\n--\nbg=#45A864\nfg=#5A5A5A\n--\n;a\n;b" the code is ";a\n;b".
            String code = newAttrs.substring(newAttrs.indexOf("bg="));
            code = code.substring(code.indexOf("--\n")+3);
            Vector<Pair<String, LispCommandNode>> lcns = this.tokenizer.parseFile(code, isTestSuite);
            if(lcns == null)//errors were already reported
                return false;
            // The comments are rebuilt from scratch. The first comment parsed becomes the base and
            // later ones attach to it. Other forms are wrapped in #| ... |#, and a form whose
            // wrapping fails is logged and left out. A body left with no comment, such as one of
            // blank lines only, gets the default ";comment".
            this.lispRepresentation = null;
            for(Pair<String, LispCommandNode> p: lcns){
                if(p.getSecond() instanceof CommentNode){
                    if(this.lispRepresentation == null)
                        this.lispRepresentation = p.getSecond();
                    else
                        this.lispRepresentation.addComment((CommentNode)p.getSecond());
                }else
                    try {
                        CommentNode newComment = 
                                (CommentNode)tokenizer.parseString("#|" + p.getSecond() + "\n|#");
                        if (this.lispRepresentation == null)
                            this.lispRepresentation = newComment;
                        else
                            this.lispRepresentation.addComment(newComment);
                    } catch (Exception e) {
                        Trace.log("CASA - UMLET Internal Error",
                                e.getMessage(), e);
                        e.printStackTrace();
                    }
            }
            if(this.lispRepresentation == null)
                makeDefaultLispRep();
        }
        else{//no comment
            // A header with no body gets a default ";comment" line in the text and a matching
            // comment in the node.
            this.attributes = new StringBuilder("\t"+this.attributes.toString().trim()+"\n;comment\n\n");
            this.element.setPanelAttributes(this.attributes.toString());
            try{
                this.lispRepresentation = tokenizer.parseString(";comment");
            }
            catch(Exception e){
                errorMessageLisp("Internal Error Occurred, unable to make a default comment node due to:\n\t" + e.getMessage(), isTestSuite);
                return false;
            }
        }
        // myComments again holds just the base comment.
        this.myComments.add((CommentNode)lispRepresentation);
        makeElement();
        return true;
    }

    @Override
    public void runErrorMessages() {

    }

    @Override
    public void makeChildren() {

    }
}
