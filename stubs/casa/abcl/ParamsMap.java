// Stand-in for CASA's casa.abcl.ParamsMap: the parameters an agent is created with.
package casa.abcl;

public class ParamsMap {
}
