// Stand-in for CASA's casa.conversation2.Conversation: a running conversation of an agent.
package casa.conversation2;

import java.util.Collection;
import java.util.Vector;

import casa.policy.AbstractPolicy;
import casa.policy.PolicyContainer;

public class Conversation {
	private String name;
	private String id;
	private final PolicyContainer policies = new PolicyContainer();
	private final Vector<Conversation> children = new Vector<Conversation>();
	private final String lisp;
	private String state = "init";

	/**
	 * A conversation named name, with its id and its Lisp text (what toString gives).
	 */
	public Conversation(String name, String id, String lisp) {
		this.name = name;
		this.id = id;
		this.lisp = lisp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public PolicyContainer getPolicies() {
		return policies;
	}

	public Collection<Conversation> getChildConversations() {
		return new Vector<Conversation>(children);
	}

	public void addSubConversation(Conversation c) {
		if (!children.contains(c))
			children.add(c);
	}

	public void addPolicy(AbstractPolicy p) {
		policies.add(p);
	}

	/**
	 * The state the conversation is in (unquoted, e.g. init), as its policies last set it.
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * The conversation's Lisp text.
	 */
	@Override
	public String toString() {
		return lisp;
	}
}
