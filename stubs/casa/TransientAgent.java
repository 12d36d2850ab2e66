// Stand-in for CASA's casa.TransientAgent: the agent that hosts the tool, with its name and user interface.
package casa;

import java.io.File;
import java.util.Collection;
import java.util.Observable;
import java.util.Vector;

import casa.conversation2.Conversation;
import casa.policy.Policy;
import casa.ui.AgentUI;

public class TransientAgent extends Observable {
	/** What observers are told (as Notification.getType()). */
	public static final String EVENT_CONVERSATION_STARTED = "event_conversationStarted";
	public static final String EVENT_CONVERSATION_ENDED = "event_conversationEnded";
	public static final String EVENT_POLICY_APPLIED = "event_policyApplied";

	protected AgentUI primaryUI;
	private final String name;
	private final Vector<Conversation> conversations = new Vector<Conversation>();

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

	/**
	 * The agent's running top-level conversations.
	 */
	public Collection<Conversation> getConversations() {
		return new Vector<Conversation>(conversations);
	}

	/**
	 * Starts a conversation of this agent and tells the observers.
	 */
	public void addConversation(Conversation c) {
		conversations.add(c);
		notifyObservers(new Notification(EVENT_CONVERSATION_STARTED, c, null, null, null, null));
	}

	/**
	 * Ends a conversation of this agent and tells the observers.
	 */
	public void removeConversation(Conversation c) {
		if (conversations.remove(c))
			notifyObservers(new Notification(EVENT_CONVERSATION_ENDED, c, null, null, null, null));
	}

	/**
	 * Tells the observers that policy p was applied in conversation c to an event of type eventType
	 * carrying a message (its performative and text).
	 */
	public void policyApplied(Conversation c, Policy p, String eventType, String performative, String message) {
		notifyObservers(new Notification(EVENT_POLICY_APPLIED, c, p, eventType, performative, message));
	}

	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	/**
	 * The init files this agent reads: <package>.<class>.init.lisp, for each of its classes that has
	 * one, in ${casa.home}dataFiles, or else in ~/.casa/dataFiles.
	 */
	public Vector<String> getInitFiles() {
		String dataFiles = System.getProperty("casa.home") != null ? System.getProperty("casa.home") + "dataFiles"
				: System.getProperty("user.home") + File.separator + ".casa" + File.separator + "dataFiles";
		Vector<String> files = new Vector<String>();
		for (Class<?> c = getClass(); TransientAgent.class.isAssignableFrom(c); c = c.getSuperclass()) {
			File f = new File(dataFiles, c.getName() + ".init.lisp");
			if (f.exists())
				files.add(f.getPath());
		}
		return files;
	}

	/**
	 * What an agent tells its observers: the kind of change (one of the EVENT_ constants), the
	 * conversation, and for an applied policy the policy and the event it was applied to.
	 */
	public static class Notification {
		private final String type;
		private final Conversation conversation;
		private final Policy policy;
		private final String eventType;
		private final String performative;
		private final String message;

		public Notification(String type, Conversation conversation, Policy policy, String eventType, String performative, String message) {
			this.type = type;
			this.conversation = conversation;
			this.policy = policy;
			this.eventType = eventType;
			this.performative = performative;
			this.message = message;
		}

		public String getType() {
			return type;
		}

		public Conversation getConversation() {
			return conversation;
		}

		public Policy getPolicy() {
			return policy;
		}

		public String getEventType() {
			return eventType;
		}

		public String getPerformative() {
			return performative;
		}

		public String getMessage() {
			return message;
		}
	}
}
