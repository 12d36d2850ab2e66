// Stand-in for CASA's casa.ui.AgentUI: an agent's user interface.
package casa.ui;

import java.io.OutputStream;

public interface AgentUI {
	void print(String s);

	void println(String s);

	String ask(String prompt, String help, int type, String _default);

	void start();

	OutputStream getOutStream();

	boolean takesHTML();
}
