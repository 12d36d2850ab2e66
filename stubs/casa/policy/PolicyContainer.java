// Stand-in for CASA's casa.policy.PolicyContainer: the policies of a conversation.
package casa.policy;

import java.util.Iterator;
import java.util.Vector;

public class PolicyContainer implements Iterable<AbstractPolicy> {
	private final Vector<AbstractPolicy> policies = new Vector<AbstractPolicy>();

	public Iterator<AbstractPolicy> iterator() {
		return policies.iterator();
	}

	public boolean add(AbstractPolicy p) {
		return policies.add(p);
	}
}
