// Stand-in for CASA's casa.TransientAgent: the agent that hosts the tool, with its name and user interface.
package casa;

import casa.ui.AgentUI;

public class TransientAgent {
	protected AgentUI primaryUI;
	private final String name;

	public TransientAgent(AgentUI ui) {
		primaryUI = ui;
		name = getClass().getSimpleName();
	}

	public static void createCasaLispOperators(Class<?> c) {
	}

	public String getAgentName() {
		return name;
	}

	public AgentUI getUI() {
		return primaryUI;
	}

	public void initializeAfterRegistered(boolean isRegistered) {
	}

	protected void pendingFinishRun() {
	}
}
