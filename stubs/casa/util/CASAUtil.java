// Stand-in for CASA's casa.util.CASAUtil: prints text on an agent's user interface.
package casa.util;

import casa.TransientAgent;
import casa.ui.AgentUI;

public class CASAUtil {

	public static void printui(String text, AgentUI ui, Object unused, TransientAgent agent) {
		if (ui == null)
			System.out.println(text);
		else
			ui.println(text);
	}
}
