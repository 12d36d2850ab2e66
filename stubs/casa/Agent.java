// Stand-in for CASA's casa.Agent: an agent created with its parameters and user interface.
package casa;

import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

public class Agent extends TransientAgent {

	public Agent(ParamsMap params, AgentUI ui) throws Exception {
		super(ui);
	}
}
