package velvaNo.umlTree;

import casa.util.Pair;

import velvaNo.GraphicalInterface;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.ConditionalNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;

import java.util.Iterator;
import java.util.Vector;

/**
 * Class for the Uml representation of a conditional. A conditional has
 * at most two non-comment children: a then branch and an else branch.
 * Comment nodes may be added as further children.
 */

public class UmlConditional extends UmlNode {

	
	private String defaultName = "replace-with-condition";
	private int thenIndex = -1;//current index of the then child in myUmlChildren
        private int elseIndex = -1;//current index of the else child in myUmlChildren
        
    private Vector<Pair<Integer, CommentNode>> startComments;
	private Vector<Pair<Integer, CommentNode>> endComments;
		
	/**
	 * Create a conditional Element to be added to a UmlElementContained
	 * @param parent the parent Element Contained
	 */
	public UmlConditional(UmlNode parent) {
		super(parent);

        this.startComments = new Vector<Pair<Integer, CommentNode>>();
        this.endComments = new Vector<Pair<Integer, CommentNode>>();		
	}

	/**
     * Make default Lisp representation for Conditional Node
     */
	@Override
	protected void makeDefaultLispRep() {
		
        // The default form is (if <name> () ()): the condition is an identifier taken from
        // this.name, and two empty lists serve as then and else. On failure lispRepresentation is
        // null.
        try {
    		this.lispRepresentation=
    	            new ConditionalNode(
    	                    0, 0, "Conditional", "if", this.tokenizer, false);
    	        // Condition
    	        this.lispRepresentation.addChild(
    						new IdentifierNode(0, 0, "Identifier", 
    								this.name, this.tokenizer, false));
    	        // Then list
    	        this.lispRepresentation.addChild(
    						new GeneralListNode(0, 0, "List", ")", 
    							this.tokenizer, false, null));
    	        // Else list
    	        this.lispRepresentation.addChild(
    						new GeneralListNode(0, 0, "List", ")", 
    							this.tokenizer, false, null));
        }
        catch (Exception e) {
        	this.lispRepresentation = null;
        	errorMessageLisp("Building Default Lisp for Conditional where the following occurred:\n "
        			+ e.getMessage(), isTestSuite);
        }
	}

	/**
	 * Sync changes to Lisp
	 */
	@Override
	public void updateLispRepresentation() {
	}

    @Override
    public void makeElement() {}


    /**
     * Highlights on state "true" and removes the highlight on state "false"
     */
	@Override
	public void makeHighlight(String stateName) {
		// Only a real change of state repaints. A repeated state or any other string returns
		// early.
		if (stateName.equalsIgnoreCase("true") && !this.highlighted){
			this.highlighted = true;
		} else if (stateName.equalsIgnoreCase("false") && this.highlighted){
			this.highlighted = false;
		} else {
			return;
		}
		this.repaintElement();
		
	}

	@Override
	public void undoHighlight(long starttime) {}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String s) {}

	@Override
	public boolean updateDiagramChanges(GraphicalInterface g) {
		
		// Edits made in the diagram are never applied here; this always reports false.
		return false;
	}

    @Override
    public void runErrorMessages() {
    }

	@Override
	public void makeChildren() {}
	
	/**
	 * Set Then Child
	 */
	public void setThenChild(UmlNode u){
        // The branch setters keep these rules. thenIndex and elseIndex are positions in
        // myUmlChildren or -1. myContainsRelations has one entry per child at the same position. A
        // then child sits before the else child. The then relation is green (#54D14D) and the else
        // relation red.
        int numNoncommentChildren = this.getNumberOfNonCommentNodes();
        int numChildNodes = this.myUmlChildren.size();
	    // A then slot opens only while it is empty and at most one non-comment child exists;
	    // otherwise the current then child is replaced.
	    if(numNoncommentChildren <= 1 && this.thenIndex == -1){
	        // There should be a maximum of 2 non-comment nodes as children.
            if(this.elseIndex != -1){
                // The new then child takes the else child's position and the else child moves to
                // the end with its relation, keeping then before else. For [c0, E] with elseIndex 1
                // the result is [c0, T, E], thenIndex 1, elseIndex 2, and the new relation is
                // inserted at 1 to stay aligned.
                UmlNode other = myUmlChildren.set(elseIndex, u);
                myUmlChildren.add(other);
                myContainsRelations.add(myContainsRelations.remove(elseIndex));
                thenIndex = elseIndex;
                elseIndex = myUmlChildren.indexOf(other);
                this.myContainsRelations.insertElementAt(
                        new UmlContains(this, u, "#54D14D"), thenIndex);
            }
            else{
                // With no else child, the then child is appended, so thenIndex is the old size.
                myUmlChildren.add(u);
                myContainsRelations.add(new UmlContains(this, u, "#54D14D"));
                thenIndex = numChildNodes;
            }
        }else{
	        // Replacement keeps the slot and its relation. The old child's element is removed from
	        // the diagram and the relation is re-pointed at the new child.
	        myUmlChildren.get(thenIndex).removeElement();
	        myUmlChildren.set(thenIndex, u);  
	        myContainsRelations.get(thenIndex).setSync(u);
        }
	}

    /**
     * Set Else Child
     * @param u the node which will be the new else child
     */
	public void setElseChild(UmlNode u){
	    int numNoncommentChildren = this.getNumberOfNonCommentNodes();
        int numChildNodes = this.myUmlChildren.size();
	    // The else child is always appended at the end, so it follows the then child and any
	    // comments already present.
	    if(numNoncommentChildren <= 1 && this.elseIndex == -1){
	        if(this.thenIndex != -1){
                myUmlChildren.add(u);
                elseIndex = numChildNodes;
                myContainsRelations.add(new UmlContains(this, u, "red"));
            }
            else{
                myUmlChildren.add(u);
                myContainsRelations.add(new UmlContains(this, u, "red"));
                elseIndex = numChildNodes;
            }
        }else{
	        // Replacement keeps the slot and its relation, as in setThenChild.
	        myUmlChildren.get(elseIndex).removeElement();
	        myUmlChildren.set(elseIndex, u);  
            myContainsRelations.get(elseIndex).setSync(u);
        }
	}


    public void swapChildren() {
        int numNoncommentChildren = this.getNumberOfNonCommentNodes();
        int numChildNodes = this.myUmlChildren.size();
        // With one branch filled, the child stays where it is. Only the indexes change, and the
        // relation is recoloured to match its new branch.
        if (numNoncommentChildren == 0)
            return;
        else if(numNoncommentChildren == 1){//move child to another branch
            if(this.thenIndex == -1){
                this.thenIndex = elseIndex;
                this.elseIndex = -1;
                this.myContainsRelations.get(thenIndex).setBackGroundColor("#54D14D");
                this.myContainsRelations.get(thenIndex).makeElement();
                this.myContainsRelations.get(thenIndex).repaintElement();
            }
            else{
                this.elseIndex = this.thenIndex;
                this.thenIndex = -1;
                this.myContainsRelations.get(elseIndex).setBackGroundColor("red");
                this.myContainsRelations.get(elseIndex).makeElement();
                this.myContainsRelations.get(elseIndex).repaintElement();
            }
            return;
        }
        // With both branches filled, the nodes trade positions while the indexes stay fixed, until
        // a comment moves below. Each relation is re-pointed at its new node and keeps its slot's
        // colour.
        UmlNode first = this.myUmlChildren.get(thenIndex);
        UmlNode second = this.myUmlChildren.get(elseIndex);
        this.myUmlChildren.set(thenIndex, second);
        this.myUmlChildren.set(elseIndex, first);
        this.myContainsRelations.get(thenIndex).setSync(this.myUmlChildren.get(thenIndex));
        this.myContainsRelations.get(elseIndex).setSync(this.myUmlChildren.get(elseIndex));
        //To maintain (relative) comment positions, a comment at 0 or 2 moves along with the
        // branches. It takes its relation along, and the indexes follow the branch nodes, so
        // children, relations and indexes stay aligned.
        if(numChildNodes > 2){
            for(int i=0; i< this.myUmlChildren.size(); i++){
                if(i != thenIndex && i!= elseIndex){
                    if(i == 0){
                        UmlNode comment = this.myUmlChildren.get(0);
                        this.myUmlChildren.remove(0);
                        this.myUmlChildren.add(1,comment);
                        this.myContainsRelations.add(1, this.myContainsRelations.remove(0));
                    }
                    else if(i==2){
                        UmlNode comment = this.myUmlChildren.get(2);
                        this.myUmlChildren.remove(2);
                        this.myUmlChildren.add(0,comment);
                        this.myContainsRelations.add(0, this.myContainsRelations.remove(2));
                    }
                    this.thenIndex = this.myUmlChildren.indexOf(second);
                    this.elseIndex = this.myUmlChildren.indexOf(first);
                }
            }
        }
    }

	/**
	 * Get Then Child. (Returns null if not present)
	 */
	public UmlNode getThenChild(){
	    int numNoncommentChildren = this.getNumberOfNonCommentNodes();
	    // Null when there are no non-comment children or no then slot.
	    if(numNoncommentChildren<= 0 || this.thenIndex == -1)
	        return null;
		return this.myUmlChildren.get(thenIndex);
	}

	/**
	 * Get Else Child
	 */
	public UmlNode getElseChild(){
        int numNoncommentChildren = this.getNumberOfNonCommentNodes();
        if(numNoncommentChildren<= 0 || this.elseIndex == -1)
            return null;
        return this.myUmlChildren.get(elseIndex);
    }

    /**
     * -1 when the branch is empty.
     */
    public int getThenIndex(){
	    return this.thenIndex;
    }

    public int getElseIndex(){
	    return this.elseIndex;
    }
    
    /**
     * This method is used if you delete the then child
     */
    protected void resetThenIndex(){
    	// Called once the then child is gone. The else child sat after it, so its position shifts
    	// down by one.
    	this.thenIndex=-1;
    	if(this.elseIndex!=-1){
    		this.elseIndex--;
    	}
    }

    /**
     * This method is used when you delete the else child
     */
    protected void resetElseIndex(){
    	// The then child sits before the else child, so thenIndex is unaffected.
    	this.elseIndex=-1;
    }

    /**
     * add police in conditional
     * @param p add policy p
     * @return returns the policy
     */
	@Override
	public UmlPolicy addPolicy(UmlPolicy p) {
		// Routed through addChild so the two-branch limit applies.
		this.addChild(p);
		return p;
	}

	/**
	 * add conversation in conditional
	 * @param c add conversation c
	 * @return returns the conversation
	 */
	@Override
	public UmlConversation addConversation(UmlConversation c) {
		this.addChild(c);
		return c;		
	}

    /**
     * add conditional in conditional
     * @param c add conditional c
     * @return returns the conditional
     */
	@Override
	public UmlConditional addConditional(UmlConditional c){
		this.addChild(c);
		return c;				
	}

	/**
	 * add comment nested conditional
	 * @param umlCommentNode the comment node
	 * @return the comment node
	 */
    @Override
    public UmlCommentNode addComment(UmlCommentNode umlCommentNode) {
        this.addChild(umlCommentNode);
        return umlCommentNode;
    }

    /**
     * add code to nested conditional
     * @param umlCodeNode the node to add code to
     * @return UmlCodeNode
     */
    @Override
    public UmlCodeNode addCode(UmlCodeNode umlCodeNode) {
        this.addChild(umlCodeNode);
        return umlCodeNode;
    }

    /**
     * add child to conditional
     * @param n add node n
     */
    @Override
    public void addChild(UmlNode n){
        // Verify that the then and else branches are available
        if (n == null) return;

        // Comments never take a branch and do not count toward the limit. Their relation gets no
        // colour (null).
        if(n instanceof UmlCommentNode){
            this.myUmlChildren.add(n);
            myContainsRelations.add(new UmlContains(this, n, null));
            return;
        }
        int numNonCommentChildren = this.getNumberOfNonCommentNodes();
        // Two non-comment children fill both branches, so the new node is refused.
        if(numNonCommentChildren == 2){//cannot allow another child
                errorMessage("Delete a child first", isTestSuite);
                return;//Do nothing
        }
        else if(numNonCommentChildren == 1){//fill empty branch with child
            // Fill whichever branch is empty, checking then first.
            if(this.getThenChild() == null){
                this.setThenChild(n);
            }
            else
                this.setElseChild(n);
        }
        else{//Start a new branch with n
            this.setThenChild(n);
        }
    }

    /**
     * Get conditional policies
     * @return returns the conditional policy
     */
    public Vector<UmlPolicy> getValidPolicies() {
    	// Collects the policies reachable through the branches, then before else, descending into
    	// nested conditionals. Comments and other children are skipped.
    	Vector<UmlPolicy> policies = new Vector<UmlPolicy>();

    	if (this.thenIndex!=-1) {
    		if (this.myUmlChildren.get(this.thenIndex) instanceof UmlPolicy) {
    			policies.add((UmlPolicy)this.myUmlChildren.get(this.thenIndex));
    		} 
    		else if (this.myUmlChildren.get(this.thenIndex) instanceof UmlConditional){
    			policies.addAll(((UmlConditional)this.myUmlChildren.get(this.thenIndex)).getValidPolicies());
    		}
    	}
    	if (this.elseIndex!=-1) {
    		if (this.myUmlChildren.get(this.elseIndex) instanceof UmlPolicy){
    			policies.add((UmlPolicy)this.myUmlChildren.get(this.elseIndex));
    		} 
    		else if (this.myUmlChildren.get(this.elseIndex) instanceof UmlConditional){
    			policies.addAll(((UmlConditional)this.myUmlChildren.get(this.elseIndex)).getValidPolicies());
    		}
    	}

		return policies;
	}
    
    /**
     * True when any policy reachable through the branches, including those in nested conditionals,
     * is global.
     */
    public boolean globalPolicies(){
        for(UmlPolicy p: getValidPolicies()){
            if(p.isGlobal())
                return true;
        }
        return false;
    }
	
    /**
     * Get conditional conversations
     * @return conditional conversations
     */
    public Vector<UmlConversation> getValidConversations() {
    	// Uses the same walk as getValidPolicies, collecting conversations.
    	Vector<UmlConversation> conversations = new Vector<UmlConversation>();

    	if (this.thenIndex!=-1) {
    		if (this.myUmlChildren.get(this.thenIndex) instanceof UmlConversation) {
    			conversations.add((UmlConversation)this.myUmlChildren.get(this.thenIndex));
    		} 
    		else if (this.myUmlChildren.get(this.thenIndex) instanceof UmlConditional){
    			conversations.addAll(((UmlConditional)this.myUmlChildren.get(this.thenIndex)).getValidConversations());
    		}
    	}
    	if (this.elseIndex!=-1) {
    		if (this.myUmlChildren.get(this.elseIndex) instanceof UmlConversation){
    			conversations.add((UmlConversation)this.myUmlChildren.get(this.elseIndex));
    		} 
    		else if (this.myUmlChildren.get(this.elseIndex) instanceof UmlConditional){
    			conversations.addAll(((UmlConditional)this.myUmlChildren.get(this.elseIndex)).getValidConversations());
    		}
    	}

		return conversations;
	}
    
 }
