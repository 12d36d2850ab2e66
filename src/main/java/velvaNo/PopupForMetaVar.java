package velvaNo;

import velvaNo.lispTree.ColonNode;
import velvaNo.lispTree.GeneralListNode;
import velvaNo.lispTree.IdentifierNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlNode;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This pop-up will be used exclusively for filling in meta-variables. 
 * The supplied values are checked when the dialog is confirmed, not in the 
 * constructer
 */
public class PopupForMetaVar extends JDialog implements
ActionListener, PropertyChangeListener{
	
	private GraphicalInterface gI = null;
	private boolean isTestSuite;
	/**
	 * 1 when a new representation was handed to the interface, -1 otherwise.
	 */
	private int retValue;
	private Vector<JTextField> textFields  = new Vector<JTextField>();
	private Vector<JLabel> labels = new Vector<JLabel>();
	private JPanel myPanel;
	private JOptionPane optionPane;
	private String btnString1 = "Done";
	private LispCommandNode rep = null, newRep = null; 
	private LispTokenizer tokenizer = null;
	
	public int getRetValue() {
		return retValue;
	}
	public LispCommandNode getNewRep() {
		return newRep;
	}
	
	public PopupForMetaVar(Frame aFrame, LispCommandNode representation, GraphicalInterface gi, boolean isTestSuite){
		super(aFrame, true);
		this.isTestSuite = isTestSuite;
		IdentifierNode testJibberish = null; 
		try{
			// One placeholder node is built up front. In test-suite mode this same instance is
			// added for every required parameter.
			testJibberish = new IdentifierNode(0,0,"Identifier","jibberish", new LispTokenizer(), false);
		} catch (Exception e1)
		{
			e1.printStackTrace();
			exit(-1);
			return;
		}
		// This overrides the modal flag passed to super, so showing the dialog does not block the
		// caller.
		setModalityType(Dialog.ModalityType.MODELESS);
		// Needs a template name at non-comment child 1 and a parameter list at child 2. exit(-1)
		// is fine while gI is unset because only exit(1) uses it.
		if( representation == null || representation.getChildNodes().size() <=1)
		{
			exit(-1);
			return;
		}
		rep = representation;
		gI = gi;
		LispCommandNode templateName = representation.getNonCommentChildNumber(1);
		LispCommandNode parameters = representation.getNonCommentChildNumber(2);
	
		setTitle("Meta Variable Setup - "+ templateName.getCommand());
		if( !(parameters instanceof GeneralListNode) ) 
		{
			exit(-1);
			return;
		}
		//init
		boolean req = true, opt = true, key = true, rest = true, aux = true;
		tokenizer = new LispTokenizer();
		try{
			// Child 0 of the new representation is the template name, and required parameters
			// follow in order. This is why Done writes them at index+1.
			newRep = new GeneralListNode(0,0,"List", "(", tokenizer, false, null);
		} catch (Exception e)
		{
		  UmlNode.errorMessageLisp("Internal Error making a new lisp rep during popUpForMetaVar.\nCAUSE: "
					+e.getMessage(), isTestSuite);
		  return;
		}
		newRep.addChild(templateName.clone());
		// Test-suite mode shows no dialog. Every parameter before the first lambda keyword becomes
		// the placeholder, and the rest are copied as they stand.
		if( isTestSuite)
		{
			//required parameters get jibberish, the parameters after the first lambda keyword are added as they are
			for( LispCommandNode lcn: parameters.getChildNodes())
			{
				
				if(lcn.getCommand().equalsIgnoreCase("&optional") || lcn.getCommand().equalsIgnoreCase("&rest")
						|| lcn.getCommand().equalsIgnoreCase("&body") ||  lcn.getCommand().equalsIgnoreCase("&key")
						|| lcn.getCommand().equalsIgnoreCase("&aux"))
				{
					req = false;
					continue;
				}
				if( req )
				newRep.addChild(testJibberish);
				else
					newRep.addChild(lcn);
			}
			// exit(1) from inside the constructor passes newRep to the interface at once.
			exit(1);// load all with jibberish
			return;
		} 
		for( LispCommandNode lcn: parameters.getChildNodes())
		{
			if( lcn instanceof IdentifierNode)
			{
				if(lcn.getCommand().equalsIgnoreCase("&optional")) {
					req = false;
					continue;
				}
				else if( lcn.getCommand().equalsIgnoreCase("&rest") || lcn.getCommand().equalsIgnoreCase("&body")) {
					req = opt = false;
					continue;
				}
				else if( lcn.getCommand().equalsIgnoreCase("&key")) {
					req = opt = rest = false;
					continue;
				}
				else if(lcn.getCommand().equalsIgnoreCase("&aux")) {
					req = opt = key = rest =false;
					continue;
				}
				// Worked example for "(a &optional b &rest r &key k &aux x)": a is REQUIRED, b
				// OPTIONAL, r skipped, k KEY, and x AUX but disabled below.
				if( !req && !opt && (!(key || aux) || rest))
					continue;
				labels.add( new JLabel( ((req?"REQUIRED:\t":(opt?"OPTIONAL:\t":(key?"KEY:\t\t":"AUX:\t\t")))+ lcn.getCommand())));
				textFields.add( new JTextField(0));
				// Required fields start empty so that Done rejects them; all others start as
				// "NIL".
				textFields.lastElement().setText( req? "": "NIL");
				textFields.lastElement().setEnabled( req || opt || (key && !rest));
				if(req)
				{
					try {
						// This holds the required parameter's position; Done replaces it with the
						// parsed value through swapChild.
						newRep.addChild(new IdentifierNode(0,0,"Identifier", lcn.getCommand(),tokenizer, false));
					} catch (Exception e) {
						UmlNode.errorMessageLisp("Internal Error making default required values for lisp rep during popUpForMetaVar.\nCAUSE: "
								+e.getMessage(), isTestSuite);
						return;
					}
				}
			
			} else if( lcn instanceof GeneralListNode)
			{
				// "(name default)" entries are shown only after &optional, &key or &aux, and
				// skipped in the required and &rest sections.
				if( (!opt || req) && ((!key && !aux)|| rest))
					continue;
				LispCommandNode varName = lcn.getNonCommentChildNumber(1);
				LispCommandNode defVal  = lcn.getNonCommentChildNumber(2);
				labels.add( new JLabel( ((opt? "OPTIONAL:\t": (key?"KEY:\t\t":"AUX:\t\t"))+ varName.getCommand())));
				textFields.add( new JTextField(0));
				// The entry is read as (name default), and the default is shown as one line of
				// text.
				textFields.lastElement().setText( defVal.onelineString());
				textFields.lastElement().setEnabled( req || opt || (key && !rest));
			}
			}
			
			
		String msg1 = "Fill in all desired values";
		String msg2 = "";
		
		//Create the labels.
		myPanel = new JPanel();
        
        // One extra row holds the instruction text above the label/field pairs.
		myPanel.setLayout(new GridLayout(labels.size()+1, 2));
		myPanel.add(new JLabel(msg1));
		myPanel.add(new JLabel(msg2));
        for(int i = 0; i < labels.size(); i++)
		{
			myPanel.add(labels.get(i));
			myPanel.add(textFields.get(i));
		}
         
        //Create an array specifying the number of dialog buttons
        //and their text.
        Object[] options = {btnString1};
       
             
        //Create the JOptionPane.
        this.optionPane = new JOptionPane(myPanel, JOptionPane.PLAIN_MESSAGE,
        									JOptionPane.OK_CANCEL_OPTION, null,
        									options, options[0]);
        
             
        //Make this dialog display it.
        setContentPane(optionPane);
             
        //Handle window closing correctly.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
             
        //Ensure the text field always gets the first focus.
        this.addComponentListener(new ComponentAdapter() {
        	public void componentShown(ComponentEvent ce) {
        		if (!textFields.isEmpty())
        			textFields.get(0).requestFocusInWindow();
        	}
        });
     
             
        //Register an event handler that reacts to option pane state changes.
        // A template with no fields to fill shows the Done button alone.
        if (!textFields.isEmpty())
        	textFields.get(0).addActionListener(this);
        optionPane.addPropertyChangeListener(this);
        
             
        this.pack();
        // The width is fixed at 1000 pixels and the height is taken from pack.
        this.setSize(1000,(int)this.getSize().getHeight());
        this.setLocationRelativeTo(null);
        
	}
	/** Pressing enter in the first text field acts like the Done button. */
	 public void actionPerformed(ActionEvent e) {
	    optionPane.setValue(btnString1);
	 }
	 
	/**
	 * Reacts to value changes of the option pane: on Done the supplied values 
	 * are checked and put into the new lisp representation, otherwise the 
	 * dialog is closed.
	 */	
	 public void propertyChange(PropertyChangeEvent e) {
	    String prop = e.getPropertyName();
	             
	    if (this.isVisible()
	          && (e.getSource() == optionPane)
	          && (JOptionPane.VALUE_PROPERTY.equals(prop) ||
	              JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
	       Object value = optionPane.getValue();
	       
	       // The reset below fires this handler again with UNINITIALIZED_VALUE, which is ignored
	       // here.
	       if (value == JOptionPane.UNINITIALIZED_VALUE) {
	          return;
	       }
	           
	       //Reset the JOptionPane's value.
	       //If you don't do this, then if the user
	       //presses the same button next time, no
	       //property change event will be fired.
	       optionPane.setValue(
	               JOptionPane.UNINITIALIZED_VALUE);
	       
	
	      if (btnString1.equals(value)) {
	    	  boolean lastOpt =true;
	    	 for( JTextField jt: textFields)
	    	 {
	    		int index = textFields.indexOf(jt);
	    		String labelName = labels.get(index).getText().trim();
	    		// The name follows the first tab of the label. For "KEY:\t\tk" that
	    		// leaves "\tk", which trim turns into "k".
	    		String varName = labelName.substring(labelName.indexOf('\t')+1).trim();
	    		String valGiven = jt.getText().trim();
	    		
	    		// The label prefix (REQ, OPT, KEY, AUX) is the only record of each field's
	    		// category.
	    		if( labelName.startsWith("REQ") && valGiven.length() == 0)
	    		{
	    			//invalid 
	    			
	    			JOptionPane.showMessageDialog(this, "You MUST complete all required fields",
	    			    "Try again", JOptionPane.ERROR_MESSAGE);
	    			jt.requestFocusInWindow();
	    			return;
	    		}
	    		if( (labelName.startsWith("OPT") || labelName.startsWith("KEY")) && valGiven.length() == 0) valGiven ="NIL";
	    		LispCommandNode param =null;
	    		try{
					param = tokenizer.parseString(valGiven);
				} catch( Exception e1)
				{
					UmlNode.errorMessageLisp("For supplied value '"+valGiven+"' to '"+varName+"' due to \n"+
							e1.getMessage(), isTestSuite);
					jt.requestFocusInWindow();
					return;
				}
	    		if( labelName.startsWith("REQ"))
				{
					//append to NEW represenation in the correct position.
	    			newRep.swapChild(param, index+1); // since the 0th is always the command name
				}
	    		else
				{
					int indexOfRep = -1;
					for( LispCommandNode lcn: newRep.getChildNodes())
					{
						// Non-required values are stored as a ":name" colon node holding the
						// value. An existing one has its child 0 replaced, so pressing Done again
						// does not add duplicates.
						if( lcn.getCommand().equalsIgnoreCase(":"+varName.trim()))
						{
							indexOfRep=newRep.getChildNodes().indexOf(lcn);
							break;
						} 
					}
					if( indexOfRep == -1)
					{
						
						ColonNode colon  = null;
						try{
							colon = new ColonNode(0,0,"Colon", ":"+varName,tokenizer, false);
						} catch (Exception e1)
						{
							UmlNode.errorMessageLisp("For supplied value to "+varName+"due to "+e1.getMessage(), isTestSuite);
							jt.requestFocusInWindow();
							return;
						}
						colon.addChild(param);
						newRep.addChild(colon);
					} else
						{
							newRep.getChildNodes().get(indexOfRep).getChildNodes().set(0, param);
						}
					
				}
	    	 }
	    	 exit(1);
	    	 
	      } else { //user closed dialog or clicked cancel
	      	JOptionPane.showMessageDialog(
	                    this, "User Closed/Cancel option. Conversation Template will be removed.");
	    	exit(-1);
	      }
	   }
	 }
	 /**
	  * use this method to exit the dialog
	  * @param val should be 1 if a new lisp rep is the be added or 
	  * -1 otherwise. Technically all values but 1 will be treated as -1.
	  */
	 public void exit(int val)
	 {
		 // The dialog is disposed before the callback; gI is only used when val is 1.
		 retValue = val;
		 this.setVisible(false);
		 this.dispose();
		 if( val == 1)
		 {
			 gI.returnFromPopup(getNewRep());
		 }
	 }
	 
}
