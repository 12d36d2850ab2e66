// Stand-in for CASA's casa.util.EquivalenceSets: the project only creates and holds one.
package casa.util;

public class EquivalenceSets<T> {
}
