// Stand-in for CASA's casa.policy.Policy: a policy of an agent's conversation.
package casa.policy;

public class Policy extends AbstractPolicy {
	private final String name;
	private final String lisp;

	/**
	 * A policy named name, with its Lisp text (what toString gives), e.g. (policy `(...) `(...) "doc" :name "n" ...).
	 */
	public Policy(String name, String lisp) {
		this.name = name;
		this.lisp = lisp;
	}

	public String getName() {
		return name;
	}

	/**
	 * The policy's Lisp text.
	 */
	@Override
	public String toString() {
		return lisp;
	}
}
