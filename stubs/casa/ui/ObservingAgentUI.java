// Stand-in for CASA's casa.ui.ObservingAgentUI: a user interface that belongs to an agent (or to none).
package casa.ui;

import casa.TransientAgent;

public abstract class ObservingAgentUI implements AgentUI {
	protected TransientAgent agent;

	public ObservingAgentUI(TransientAgent agent) {
		this.agent = agent;
	}
}
