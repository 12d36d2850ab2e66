// Stand-in for CASA's casa.policy.AbstractPolicy: the supertype of every policy.
package casa.policy;

public abstract class AbstractPolicy {
}
