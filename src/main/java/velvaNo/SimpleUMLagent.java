/*
 * Agent subclass that, once registered, builds a GraphicalInterface and, when the primary UI is an
 * AbstractInternalFrame, shows its jf as a "UMLET" tab; at shutdown it runs the interface's close
 * actions before the inherited finish step.
 */
package velvaNo;

import casa.Agent;
import casa.abcl.ParamsMap;
import casa.ui.AbstractInternalFrame;
import casa.ui.AgentUI;

public class SimpleUMLagent extends Agent {

	static {
		// Runs once, when the class is first loaded.
		createCasaLispOperators (SimpleUMLagent.class);
	}

	public SimpleUMLagent getInstance() {return this;}
	
	public SimpleUMLagent(ParamsMap params,AgentUI ui) throws Exception {
		super(params, ui);
	}
	
	private GraphicalInterface graphicalInterface;
	
	@Override
	public void initializeAfterRegistered(boolean isRegistered){
		super.initializeAfterRegistered(isRegistered);  // put any pre-flipswitch initialization up before the call to super().
		
		// put any flipswitched-sensitive initializion down here.
		graphicalInterface = new GraphicalInterface(this,new String[0]);
		if (primaryUI != null && primaryUI instanceof AbstractInternalFrame) {
			AbstractInternalFrame aui = (AbstractInternalFrame)primaryUI;
			aui.addTab("UMLET",graphicalInterface.jf,true);
		}
		
	}

	@Override
	protected void pendingFinishRun() {
		graphicalInterface.doUMLcloseActions();
		super.pendingFinishRun();
	}

}
