package velvaNo.umlTree;

import velvaNo.GraphicalInterface;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.LispCommandNode;

/**
 * Node that shows one lisp command as editable text. The panel holds the name, a "--" line, a bg=
 * line, an fg= line, another "--" line, and then the code. updateDiagramChanges parses that text
 * back into lispRepresentation.
 */
public class UmlCodeNode extends UmlNode {

    /** UmlCodeNode
     * Constructs the UmlCodeNode taking in the name of the node and the lisp code it represents, and the parent.
     *
     * @param identifier - the name to be printed on the node's face
     * @param lcn - the lisp the node will call.
     * @param parent - parent of this new node
     */
    public UmlCodeNode(String identifier, LispCommandNode lcn,UmlNode parent){
        super(parent);
        this.name = identifier;
        // The grey font is used unless the parent is a UmlBlankNodeAction, a UmlFileNode, or a
        // UmlConversation whose own parent is a UmlBlankNodeSpeechAct; in those cases fontColor is
        // left as it is.
        if(!(parent instanceof UmlBlankNodeAction)&& !(parent instanceof UmlFileNode)&&!(parent instanceof UmlConversation&&parent.getParent() instanceof UmlBlankNodeSpeechAct))
            fontColor = "#5A5A5A";
        this.defaultColor = "blue";
        this.highlightColor = "red";
        this.height = 160;
        this.width = 200;
        this.lispRepresentation = lcn;
        // Without a handler the element is not built here; makeElement creates it on its first
        // call.
        if(handler != null)
            this.makeElement();
    }

    /** UmlCodeNode
     * Constructs the UmlCodeNode from its contents as a string.
     * @param identifier - the name of the code node
     * @param contents - the contents of the code node as a string
     * @param parent - the parent of this node
     */
    public UmlCodeNode(String identifier, String contents, UmlNode parent){
        super(parent);
        this.name = identifier;
        this.defaultColor = "blue";
        this.highlightColor = "red";
        this.height = 160;
        this.width = 200;
        // Empty or whitespace-only contents become the empty list "()", so the tokenizer always
        // gets a form. Contents that fail to parse are reported and also give "()".
        if(contents.trim().length() <= 0)
            contents = "()";
        try{
            this.lispRepresentation = tokenizer.parseString(contents);
        }catch(Exception e){
            errorMessageLisp("parsing given contents for UmlCodeNode: "+contents+"\nwhere the following occurred:\n\t" + e.getMessage(), isTestSuite);
            makeDefaultLispRep();
        }
        this.makeElement();
    }

    /**
     * make blank default lisp : ()
     */
    @Override
    protected void makeDefaultLispRep() {
        // On a parse failure lispRepresentation is left unchanged, and updateDiagramChanges stops
        // when it is still null.
        try {
            lispRepresentation = tokenizer.parseString("()");
        }
        catch(Exception e){
            errorMessageLisp("Internal Error parsing default empty list '()' for UmlCodeNode\nwhere the following occurred:\n\t" +
                    e.getMessage(), isTestSuite);
        }
    }

    /**
     * go from UML to lisp
     */
    @Override
    public void updateLispRepresentation() {
        updateDiagramChanges(null);
    }

    /**
     * convert lisp tree to UML diagram (make UML)
     */
    @Override
    public void makeElement() {
        StringBuilder attr;
        // The element, its listeners and its position are created once. Later calls only rewrite
        // the panel text and repaint.
        if(element == null) {
            this.element = regularClass.CloneFromMe();
            this.element.setAdditionalAttributes("");
            this.makeListeners();
            this.setPositionAndDimensions();
        }
        attr = new StringBuilder();
        // badFormat checks this layout: the name, then "--", bg=, fg=, "--", then the code.
        attr.append("\t" + this.getName() + "\n--\n");
        attr.append("bg=" + this.defaultColor + "\n");
        attr.append("fg=" + this.fontColor + "\n--\n");
        attr.append(this.lispRepresentation.toString("", true, false, true) + "\n");
        attr.append("\n");
        this.element.setPanelAttributes(attr.toString());
        this.attributes = attr;
        this.element.repaint();
    }

    /**
     * set the state
     * @param stateName the state name
     */
    @Override
    public void makeHighlight(String stateName) {
    }

    /**
     * make highlight
     * @param starttime the start time
     */
    @Override
    public void undoHighlight(long starttime) {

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
     * Checks the bad format
     * @param lines the lines
     * @return true if there is messed up format
     */
    private boolean badFormat(String[] lines){
        // Lines arrive trimmed. Line 0, the name, is not checked. Fewer than five lines cannot
        // hold the header.
        if(lines.length<5)
            return true;
        if(!(lines[1].equals("--") && lines[2].contains("bg=") && lines[3].contains("fg=")&&lines[4].equals("--")))
            return true;
        return false;
    }

    /**
     * Alerts user to correct GUI format
     */
    public void alertUserCorrectFormat(){
        errorMessage("The provided representation cannot be safely parsed.\nSee help for a correct UML representation.", isTestSuite);
    }
    /**
     * go from UML to lisp
     * @param gI GraphicalInterface which is called from
     * (Necessary for GUI sync)
     * @return true if successful
     */

    @Override
    public boolean updateDiagramChanges(GraphicalInterface gI) {
        if(lispRepresentation == null){
            makeDefaultLispRep();
            if(this.lispRepresentation == null)
                return false;//stop updating
        }
        height = 160;//fix height
        String newAttrs = this.getElement().getPanelAttributes();
        this.attributes = new StringBuilder(newAttrs);
        // Trailing whitespace is stripped before the split, so a panel with nothing but blanks
        // after the second "--" gives exactly five lines.
        String[] lines = this.attributes.toString().stripTrailing().split("\n");
        //Strip out extra whitespace
        for(int i=0; i<lines.length;i++){
            lines[i] = lines[i].trim();
        }
        if(badFormat(lines)){
            alertUserCorrectFormat();
            return false;
        }
        // A header with no code becomes "()" rather than an error.
        if(lines.length == 5){//Make blank list
            this.attributes = new StringBuilder("\t" + this.attributes.toString().trim() + "\n()\n\n");
            try{
                this.lispRepresentation = tokenizer.parseString("()");
            }
            catch(Exception e){
                errorMessageLisp("Internal Error Occurred, unable to make a default empty list node due to:\n\t" + e.getMessage(), isTestSuite);
                return false;
            }
        }
        else{
            //extract the code
            String code = newAttrs.substring(newAttrs.indexOf("--\n")+3);
            // The code is whatever follows the second "--" line. For
            // "\tname\n--\nbg=blue\nfg=red\n--\n(foo 1)\n" the first cut leaves
            // "bg=blue\nfg=red\n--\n(foo 1)\n" and this one leaves "(foo 1)".
            code = code.substring(code.indexOf("--\n")+3).trim();
            LispCommandNode codeNode = null;
            try {
                // Wrapping in parentheses lets several typed forms and comments parse as one list,
                // and its non-comment children can then be counted.
                codeNode = tokenizer.parseString("(" + code + ")");
            }catch(Exception e){
                errorMessageLisp("in UmlCodeNode when parsing the given lisp command:\n" + code + "\nWhere the followin occurred:" +
                        e.getMessage() + "No update will be performed.", isTestSuite);
                return false;
            }
            codeNode.organizeComments();
            // Only one command is kept. Index 1 names the first non-comment child, as the message
            // states.
            if(codeNode.getNumberOfNonCommentNodes()>1){
                errorMessage("UmlCodeNodes can only have one lisp command in them.\nOnly the first command will be retained.", isTestSuite);
                codeNode = codeNode.getNonCommentChildNumber(1);
            }
            else if(codeNode.getNumberOfNonCommentNodes() == 0 && codeNode.getChildNodes().size() >0) {
                errorMessage("The provided code evaluated to comments only\n Use comment nodes for that. An empty list will be provided", isTestSuite);
                LispCommandNode codeNode2 = null;
                try {
                    codeNode2 = tokenizer.parseString("()");
                }catch(Exception e2){
                    e2.printStackTrace();
                    return false;
                }
                for(LispCommandNode c: codeNode.getChildNodes())
                    codeNode2.addComment((CommentNode)c);
                codeNode = codeNode2;
            }
            else{
                //codeNode is valid, now to steal its comments...
                codeNode.getNonCommentChildNumber(1).stealChildComments();
                codeNode = codeNode.getNonCommentChildNumber(1);
            }
            // The previous representation's comments are merged first and then handed to the new
            // node, so it carries the old comments followed by the new ones.
            lispRepresentation.addAllComments(codeNode.getComments());
            codeNode.clearComments();
            codeNode.addAllComments(lispRepresentation.getComments());
            lispRepresentation = codeNode;
            // makeElement below replaces this text again and adds the header back.
            this.attributes = new StringBuilder(lispRepresentation.toString("\t", false, false, false));
       }
        this.element.setPanelAttributes(this.attributes.toString());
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
