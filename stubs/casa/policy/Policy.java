// Stand-in for CASA's casa.policy.Policy: a policy of an agent's conversation.
package casa.policy;

public class Policy extends AbstractPolicy {
}
