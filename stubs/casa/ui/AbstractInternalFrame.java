// Stand-in for CASA's casa.ui.AbstractInternalFrame: an agent's window, whose tabs hold its views.
package casa.ui;

import java.awt.Component;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;

public abstract class AbstractInternalFrame extends JInternalFrame implements AgentUI {
	protected final JTabbedPane tabs = new JTabbedPane();

	public AbstractInternalFrame(String title) {
		super(title, true, true, true, true);
		setContentPane(tabs);
	}

	public void addTab(String title, Component comp, boolean select) {
		tabs.addTab(title, comp);
		comp.setVisible(true);
		if (select)
			tabs.setSelectedComponent(comp);
	}
}
