package velvaNo.umlTree;

import casa.conversation2.Conversation;
import casa.policy.PolicyContainer;
import casa.util.Pair;
import casa.util.Trace;

import velvaNo.GraphicalInterface;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/* *** ============================= *** */
/**
 * UmlConversationNode represents the UmletNode component of the UML
 * Conversation Elements.
 */
public class UmlConversation extends UmlNode {
    /* *** ________________ TAGS ______________ *** */

    protected String templateName = null;
    protected String aliasName = null;

    /* *** ________________ PARSE ______________ *** */
    /* variables for parsing the conversation entities basic information from the LispTree */
    protected String myImportFile = null;
    protected boolean amImported = false;    //flag to indicate that an item was imported
    protected Conversation convo;
    protected PolicyContainer pcontainer;
    protected Collection<Conversation> myConvos;


    /**
     * Comments kept with this conversation so they can be written out again with it.
     */
    protected ArrayList<CommentNode> myComments = new ArrayList<CommentNode>();  //holds the comments that come with this conversation
    protected Vector<Pair<Integer, CommentNode>> passedComments = null;
    protected Vector<Pair<Integer, CommentNode>> startComments = null;
    protected Vector<Pair<Integer, CommentNode>> paramComments = null;
    protected Vector<Pair<Integer, CommentNode>> docComments = null;
    protected Vector<Pair<Integer, CommentNode>> convComments = null;
    protected Vector<Pair<Integer, CommentNode>> varBindComments = null;

    protected LispCommandNode compositeConversationNameParam = null;  //may be a convo or a boolean
    protected LispCommandNode parameterList = null;
    protected Vector<LispCommandNode> bindings = null;

    //TODO: This object needs to be changed to a UMLStringState and move code around if this happens
    protected Vector<Pair<String, Pair<String, String>>> varBindList = new Vector<Pair<String, Pair<String, String>>>();  //Should be a special UML type
    /**
     * The quote characters are part of the value, so these are Lisp string literals rather than
     * bare words.
     */
    protected final String defaultStartState = "\"init\"";
    protected final String defaultEndState = "\"terminated\"";
    protected String casaId = "";
    protected String currentState = "";

    /* *** ________________ INTERPRET __________________ *** */
    /* Variables for interpreting the lisp representation in terms of a boolean */
    protected GeneralListNode passedParameters = null;

    /* *** ________________ BUILD __________________ *** */
    /* Variables for reconstructing the lisp component */
    protected String valueIndicator = "+";
    /**
     * Color used for every transition arrow built in makeTransRelations.
     */
    protected String childTransColor = "blue";

    protected LispCommandNode intanceRep = null;      //if it is instantiated - the call to instantiate it

    /*  =============================== */
    /*  ========  CONSTRUCTORS  ======= */
    /*  =============================== */


    /**
     * Creates a new UmlConversationNode with parent p.  Sets up the "Variables" attribute
     *
     * @param p UmlNode that contains this UmlConversationNode
     */
    public UmlConversation(UmlNode p) {
        super(p);
        // Index 0 of the attributes is assumed throughout this class to be this "Variables"
        // attribute, so it must be added first.
        myUmlAttributes.add(new UmlObjectAttribute("Variables", this));
    }


    /*  =============================== */
    /*  =====  ABSTRACT   ============= */
    /*  =============================== */

    /**
     * Creates all UMLComponent children from the LispCommandNode children
     */
    @Override
    public void makeChildren() {
    } //default doesn't make child as terminal parent

    /* =======================    GETTERS AND SETTERS ====================== */
    @Override
    public String getName() {
        // The getter gives null here; the name field is read directly where a name is needed in
        // this class.
        return null;
    }

    @Override
    public void setName(String value) {
    }  //TODO: make this change the Uml element

    //GETTERS AND SETTERS FOR GETTING AND SETTING NAME AND ALIAS

    /**
     * This retrieves the alias for the convrsation. The alias is the second item in the parameter list.
     *
     * @return String representation of the alias
     */
    public String getAlias() {
        return aliasName;
    }

    /**
     * This sets the alias for the convrsation. The alias is the second item in the parameter list.
     */
    public void setAlias(String al) {
        aliasName = al;
    }

    //QUERY FOR ALL CONVERSATION NAMES FOR USE IN DETERMINING IMPORTED CONVERSATIONS
    public Vector<String> getAllConvoNames() {
        Vector<String> names = new Vector<String>();
        // The own name is trimmed and put first, followed by the names gathered from speech-act
        // children and from each valid conversation of a conditional child.
        names.add(name.trim());   //add my name to the namelist
        //for each correct UmlConversationNode or UMLContaner that is a fork, do the same thing
        for (UmlNode n : myUmlChildren)
            if (n instanceof UmlConversationSpeechAct)
                names.addAll(((UmlConversationSpeechAct) n).getAllConvoNames());
            else if (n instanceof UmlConditional)
                for (UmlConversation c : ((UmlConditional) n).getValidConversations())
                    names.addAll(c.getAllConvoNames());

        return names;
    }

    public String getCasaId() {
        return casaId;
    }

    //RETRIEVE THE CURRENT STATE: WILL NOT WORK WELL FOR A "CHECKED" CONVERSATION
    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String state) {
        currentState = state;
    }

    /**
     * This is called to evaluate and set up the next state.
     *
     * @param state   The state we wish to set here
     * @param exclude The UmlNode that called this to avoid infinite looping and recursions. May be null
     */
    public void setToStateAndRecurseDown(String state, UmlConversation exclude) {
        /*TO REDUCE OVERHEAD MAKE SURE THE CONVERSATION HAS A STATE VARIABLE*/
        if (!this.getUmlVariableExists("STATE")) {
            // State changes need a STATE variable. Without one the call is logged and returns with
            // the current state unchanged.
            Trace.log("Error", "The instance level conversation " + this.getName() + " has no states to evaluate", null);
            return;
        }
        //ADJUST THIS ELEMENTS STATE
        this.setCurrentState(state);
        // Attributes are rebuilt before the repaint so the new state shows on the element.
        this.updateUmletAttributes();
        this.repaintElement();

        //FOR EACH BINDS, IF CHILD IS CONVERSATION WHICH IS ACTIVE, SET CONVERSATION TO ME
        for (UmlNode c : getMyUmlChildren())
            if (c instanceof UmlConversation && (exclude == null || !c.equals(exclude)) && ((UmlConversation) c).getCurrentState().length() > 0)
                for (Pair<UmlNode, UmlLispVariable> connection : this.myUmlAttributes.get(0).getChildValByName(state, "BINDS").getConnections())
                    if (((UmlConversation) connection.getFirst()).getCurrentState().length() > 0)
                        ((UmlConversation) connection.getFirst()).setToStateAndRecurseDown(connection.getSecond().getUmlString(), null);
        //DONE
    }//END SETTOSTATEANDRECURSE

    /*  ============================= */
    /*  ========  REBUILD  ======== */
    /*  ============================= */

    /**
     * This function re-creates the LispCommandNode representation from the UMLRepresentation.
     * This also includes parameters
     */
    @Override
    protected void makeDefaultLispRep() {
    }

    @Override
    public void updateLispRepresentation() {
    }

    @Override
    public boolean updateDiagramChanges(GraphicalInterface gI) {
        return false;
    }

    /* ============================ */
    /* =======   ERRORS  ====== */
    /* ============================ */
    @Override
    public void runErrorMessages() {
    }//TODO: impelment this boolean error messages

    /* ============================  */
    /* =======  HIGHLIGHT  ====== */
    /* ============================ */
    @Override
    public void makeHighlight(String stateName) {
    }

    @Override
    public void undoHighlight(long startTime) {
    }

    /* ============================  */
    /* =======  DISPLAY  ====== */
    /* ============================ */
    @Override
    public void makeElement() {
    } //TODO: implement make component

    /**
     * This creates a call for this conversation. It does not evaluate if the call is good
     *
     * @return The LispCommand node that represents the templated conversation
     */
    public LispCommandNode makeCallingLispRepresentation() {
        // Instances never produce a call; only template conversations are turned into a call form.
        if (this instanceof UmlConversationInstance) return null;
        try {
            //CREATE LIST AND FIRST ELEMENT AS ONLY EXCITING COMPONENT
            GeneralListNode lispRep = new GeneralListNode(0, 0, "List", "(", tokenizer, false, null);
            IdentifierNode id = new IdentifierNode(0, 0, "Identifier", templateName, tokenizer, false);
            // Imported conversations have no template file of their own, so the import file is
            // kept as a comment on the identifier.
            if (amImported)  //this conversation does not contain a template file -- add the file source as a comment
                id.addComment(new CommentNode(0, 0, "single", ";;;;" + myImportFile, tokenizer, false, -1));
            lispRep.addChild(id);

            // ADD THE CALLABLE VALUES FROM EACH ATTRIBUTE NODE
            boolean reqValueWarning = false;
            for (UmlLispVariable att : myUmlAttributes)
                for (UmlLispVariable var : att.getChildren()) {
                    String type = var.getStringParse().getParam1();
                    // THIS WILL SKIP ACROSS VALUES THAT CAN'T BE CALLED
                    if (!var.getStringParse().errorP1() && !type.equalsIgnoreCase("STATE") &&
                            !type.equalsIgnoreCase("EXTRAS") && !type.equalsIgnoreCase("BINDS") &&
                            !type.equalsIgnoreCase("VARS") && !type.equalsIgnoreCase("BODY") &&
                            !type.equalsIgnoreCase("REST") && !type.equalsIgnoreCase("AUX")) {

                        // GETS THE CHILDREN OF THE TYPE AND CALLS THEIR VALUES
                        for (UmlLispVariable val : var.getChildren()) {
                            String callString = val.getLispStringCalling();
                            // NIL if REQ or OPTIONAL is not given a value
                            if (callString == null && (type.equalsIgnoreCase("REQ") || type.equalsIgnoreCase("OPTIONAL")))
                                callString = "NIL";
                            else if (callString == null)   //this attribute cannot be called with parameters
                                continue;


                            // TRY TO CALL THE STRING
                            try {
                                // A parse failure is reported for this value alone and the loop
                                // goes on. The call is then built without that argument.
                                lispRep.addChild(tokenizer.parseString(callString));
                            } catch (Exception e) {
                                this.errorMessageLisp("Function call build for child conversation '" + name + "'\n. Parameter: " + val.getUmlString()
                                        + "\nCall String: " + callString + "\nReason: " + e.getMessage(), isTestSuite);
                            } //TODO: correct errors for passed conversation elements
                        }// END CHILD LOOP
                    } // END IF
                } //END VARIABLE CHILD LOOP

            // RETURN REZED NODE
            return lispRep;
        } catch (Exception e) {
            // Any other failure while building the call is logged, and the method returns null.
            Trace.log("Error", "Function call build for child conversation '" + name + "' where the following occurred:\n" + e.getMessage());
        }  //catches the previous exception

        return null;
    }


    public void updateUmletAttributes() {
        // Height starts at 60 and grows by 20 per line. One attribute with two children, each
        // holding one value, gives 60 + 20 + 2*20 + 2*20 = 160.
        height = 60;
        StringBuilder attr = new StringBuilder();   //tmp attr string to create
        //CREATE HEADER FOR BOOLEAN ELEMENT
        attr.append("\t").append(name).append("\n--\n");
        if (highlighted) attr.append("bg=").append(highlightColor).append("\n");
        else attr.append("bg=").append(defaultColor).append("\n");
        attr.append("fg=").append(fontColor).append("\n");


        //ADD VERTICAL SCROLLING TO FIT ALL CHILDREN
        for (UmlLispVariable attribute : myUmlAttributes) {
            attr.append("--\n");
            attr.append("_").append(attribute.getUmlString()).append("_\n");
            height += 20;
            //ITERATE OVER CHILDREN
            for (UmlLispVariable child : attribute.getChildren()) {
                attr.append("\t").append(child.getUmlString());
                attr.append("\n");
                height += 20;
                //ITERATE OVER CHILDREN VALUES
                for (UmlLispVariable value : child.getChildren()) {
                    attr.append("\t+");

                    // Instances show only the first parsed parameter of each value, while
                    // templates show the full UML string.
                    if (this instanceof UmlConversationInstance)
                        attr.append(value.getStringParse().getParam1());
                    else attr.append(value.getUmlString());
                    attr.append("\n");
                    height += 20;
                }
            }
        }

        //RE SYNCHRONIZE SO SPEECH ACT HAS THE ATTRIBUTE SET
        element.setPanelAttributes(attr.toString());
        setDimensions();
        attributes = attr;
    }


    /*  =============================== */
    /*  ========  DISPLAY  ======== */
    /*  =============================== */

    //this creates arrows between children
    public void makeTransRelations() {
        // Capture whether the arrows were shown before they are removed and cleared, since that
        // state is lost once the list is emptied. It decides at the end whether the rebuilt
        // relations are drawn again.
        boolean reactivate = myTransRelations.size() > 0 && myTransRelations.get(0).isActivated();
        for (UmlTransTo t : myTransRelations) t.removeElement();
        myTransRelations.clear();

        // ADD THE STATE VARIABLE IF NOT THERE
        UmlObjectVariable stateVariable = this.myUmlAttributes.get(0).addVariable("STATE");

        // ADD THE INITIAL CASE AS DEFAULT
        if (this instanceof UmlConversationInstance)
            stateVariable.addValue("init");
        else
            stateVariable.addValue(defaultStartState);
        // LOOK FOR THE PRe CONDITIONS THAT ARE TRANS RELATIONS AND ADD THOSE

        for (UmlNode policy1 : this.getMyUmlChildren()) { // uml policy
            if (policy1 instanceof UmlPolicy) {
                // ITERATE OVER ALL CHILDREN TO FIND POST CONDITIONS
                for (UmlNode policy2 : this.getMyUmlChildren()) // uml policy
                    if (policy2 instanceof UmlPolicy) {
                        // A policy is never paired with itself, so no arrow from a policy back to
                        // itself is made. The required states are still added once for each other
                        // policy, repeating the same values.
                        if (policy1 == policy2) continue;
                        stateVariable.addValues(((UmlPolicy) policy1).getStatesRequired()); // ADD PRE CONDITIONS THAT ARE NOT CONVERSATIONS

                        // FOR EVERY STATE, DETERMINE WHAT CHILDREN CAN USE IT
                        for (String s : ((UmlPolicy) policy1).getStatesSet()) {
                            stateVariable.addValue(s); // ADD THE POST CHECK
                            // IF THE POST CHECK IS EQUAL TO A PRE CHECK THEN THEY MUST TRANSITION
                            Vector<String> p2ReqStates = ((UmlPolicy) policy2).getStatesRequired();
                            // A match needs the required list to hold the state in all upper or
                            // all lower case. A mixed-case entry such as "Open" is not matched by
                            // "open".
                            if (p2ReqStates != null && (p2ReqStates.contains(s.toUpperCase()) || p2ReqStates.contains(s.toLowerCase())))
                                myTransRelations.add(new UmlTransTo(childTransColor, (UmlPolicy) policy1, (UmlPolicy) policy2));
                        }
                    } else if (policy2 instanceof UmlConditional) // uml fork
                        for (UmlNode policy3 : ((UmlConditional) policy2).getValidPolicies())
                            if (policy3 instanceof UmlPolicy) { // uml policy
                                if (policy1 == policy3) continue;
                                stateVariable.addValues(((UmlPolicy) policy1).getStatesRequired()); // ADD PRE CONDITIONS THAT ARE NOT CONVERSATIONS

                                // FOR EVERY STATE, DETERMINE WHAT CHILDREN CAN USE IT
                                for (String s : ((UmlPolicy) policy1).getStatesSet()) {
                                    stateVariable.addValue(s); // ADD THE POST CHECK
                                    // IF THE POST CHECK IS EQUAL TO A PRE CHECK THEN THEY MUST TRANSITION
                                    Vector<String> p3ReqStates = ((UmlPolicy) policy3).getStatesRequired();
                                    if (p3ReqStates != null && (p3ReqStates.contains(s.toUpperCase()) || p3ReqStates.contains(s.toLowerCase())))
                                        myTransRelations.add(new UmlTransTo(childTransColor, (UmlPolicy) policy1, (UmlPolicy) policy3));
                                }
                            } // END POLICY 3 FOR AND END IF
            } // uml fork
            else if (policy1 instanceof UmlConditional) {
                // ITERATE OVER ALL CHILDREN TO FIND POST CONDITIONS
                for (UmlNode policy1a : ((UmlConditional) policy1).getValidPolicies()) {
                    if (policy1a instanceof UmlPolicy) { // uml policy

                        for (UmlNode policy2 : this.getMyUmlChildren()) { // uml policy
                            if (policy2 instanceof UmlPolicy) {
                                if (policy1a == policy2) continue;
                                stateVariable.addValues(((UmlPolicy) policy1a).getStatesRequired()); // ADD PRE CONDITIONS THAT ARE NOT CONVERSATIONS

                                // FOR EVERY STATE, DETERMINE WHAT CHILDREN CAN USE IT
                                for (String s : ((UmlPolicy) policy1a).getStatesSet()) {
                                    stateVariable.addValue(s); // ADD THE POST CHECK
                                    // IF THE POST CHECK IS EQUAL TO A PRE CHECK THEN THEY MUST TRANSITION
                                    Vector<String> p2ReqStates = ((UmlPolicy) policy2).getStatesRequired();
                                    if (p2ReqStates != null && (p2ReqStates.contains(s.toUpperCase()) || p2ReqStates.contains(s.toLowerCase())))
                                        myTransRelations.add(new UmlTransTo(childTransColor, (UmlPolicy) policy1a, (UmlPolicy) policy2));
                                }
                            } // end p2 is uml policy
                            else if (policy2 instanceof UmlConditional) // uml fork
                                for (UmlNode policy3 : ((UmlConditional) policy2).getValidPolicies())
                                    if (policy3 instanceof UmlPolicy) { // uml policy
                                        if (policy1a == policy3) continue;
                                        stateVariable.addValues(((UmlPolicy) policy1a).getStatesRequired()); // ADD PRE CONDITIONS THAT ARE NOT CONVERSATIONS

                                        // FOR EVERY STATE, DETERMINE WHAT CHILDREN CAN USE IT
                                        for (String s : ((UmlPolicy) policy1a).getStatesSet()) {
                                            stateVariable.addValue(s); // ADD THE POST CHECK
                                            // IF THE POST CHECK IS EQUAL TO A PRE CHECK THEN THEY MUST TRANSITION
                                            Vector<String> p3ReqStates = ((UmlPolicy) policy3).getStatesRequired();
                                            if (p3ReqStates != null && (p3ReqStates.contains(s.toUpperCase()) || p3ReqStates.contains(s.toLowerCase())))
                                                myTransRelations.add(new UmlTransTo(childTransColor, (UmlPolicy) policy1a, (UmlPolicy) policy3));
                                        }
                                    } // END POLICY 3 FOR AND END IF
                        } // END POLICY2 FOR AND END IF
                    } // end p1a if
                } // end fork loop
            }
        } // end of recalculate loop and check on policy1


        //ADD THE FINAL STATE
        if (this instanceof UmlConversationInstance)
            stateVariable.addValue("terminated");
        else
            stateVariable.addValue(defaultEndState);

        // Without braces this condition guards only the following for loop; the reactivation block
        // below runs for instances too. Instances skip the :bind-state parsing.
        if (!(this instanceof UmlConversationInstance))  // if instance conversation, don't run trans info

            // DETERMINE INITIAL & FINAL STATE FOR CONVERSATIONS AND ACTIONS
            for (LispCommandNode binder : bindings) {
                // For each :bind-state binder, its first child node is parsed into the STATE
                // variable. The speech-act or action subtype does the parsing, and other subtypes
                // ignore the binder.
                if (binder.getCommand().equalsIgnoreCase(":bind-state")) {
                    if (this instanceof UmlConversationSpeechAct)
                        ((UmlConversationSpeechAct) this).parseLispTreeBindsRecursively(binder.getChildNodes().get(0), this.addUmlVariable("STATE"));
                    else if (this instanceof UmlConversationAction)
                        ((UmlConversationAction) this).parseLispTreeBindsRecursively(binder.getChildNodes().get(0), this.addUmlVariable("STATE"));
                }
            }

        //REWRITE THE ACTIVATED RELATIONS
        if (reactivate) {
            // Only relations marked visible are redrawn; the rest stay hidden after the rebuild.
            for (UmlTransTo t : myTransRelations)
                if (t.isVisible()) t.addElement();
            return;
        }

    }


    /* ===========================  */
    /* =======  GETTERS  ====== */
    /* ===========================  */
    /*
     * The purpose of this method is to retrieve the variable with the given name
     * @return UmlObjectVariable object that should be in the attribute window
     */
    public UmlObjectVariable getUmlVariable(String name) {
        // This guarantees at least one attribute, so addUmlVariable can use index 0 after calling
        // this method.
        if (myUmlAttributes.size() == 0)  //ensure there is an attribute collection
            myUmlAttributes.add(new UmlObjectAttribute("Variables", this));
        for (UmlLispVariable attribute : myUmlAttributes) {
            for (UmlLispVariable child : attribute.getChildren())
                if (child.getStringParse().getParam1().equalsIgnoreCase(name)) return (UmlObjectVariable) child;
        }
        return null;
    }

    /*
     * The purpose of this method is to retrieve the variable with the given name. It will create the variable if it does not exist
     * @return UmlObjectVariable object that should be in the attribute window
     */
    public UmlObjectVariable addUmlVariable(String name) {
        UmlObjectVariable var = getUmlVariable(name);
        if (var == null) //if we do not already have a umlvariable, add one
            var = this.myUmlAttributes.get(0).addVariable(name); //add to the object attribute
        return var;
    }


    /*
    * The purpose of this method is to retrieve the variable with the given name
    * @return True iff the variables is present
    */
    public boolean getUmlVariableExists(String name) {
        for (UmlLispVariable att : myUmlAttributes) {
            for (UmlLispVariable var : att.getChildren())
                if (var.getUmlString().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /*
     * This purpose of this method is to return an atribute of the UML element
     * @param  name an atribute holding this string in it
     * @returns The atribute that has been selected.
     */
    public UmlLispVariable getUmlAttribute(String name) {
        // Matching ignores case. When nothing matches, a new attribute with that name is added, so
        // this never returns null.
        for (UmlLispVariable attribute : myUmlAttributes)
            if (attribute.getUmlString().equalsIgnoreCase(name)) return attribute;
        // if doesn't exist, make it
        myUmlAttributes.add(new UmlObjectAttribute(name, this));
        // The attribute just added is last in the vector, so it is the one returned.
        return myUmlAttributes.lastElement();
    }

    /**
     * True when the conversation came from an import file rather than its own template;
     * getImportFile then names that file.
     */
    public boolean isImported() {
        return amImported;
    }

    public String getImportFile() {
        return myImportFile;
    }
}
