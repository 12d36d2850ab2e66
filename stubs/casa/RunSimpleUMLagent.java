// Stand-in for the CASA process that hosts velvaNo.SimpleUMLagent: it opens the agent's window, creates
// and registers the agent, runs one conversation of it (subscription-request of the shipped templates),
// applying its policies one after another, and ends the agent when the window closes.
// Run from the project's root; casa.home defaults to it (dataFiles/ there holds the agent's files).
package casa;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import casa.abcl.ParamsMap;
import casa.conversation2.Conversation;
import casa.policy.Policy;
import casa.ui.AbstractInternalFrame;
import velvaNo.SimpleUMLagent;

public class RunSimpleUMLagent {

	/**
	 * The agent's window: a "Command" tab showing what is printed on the agent's UI.
	 */
	static class AgentWindow extends AbstractInternalFrame {
		private final JTextArea command = new JTextArea();

		AgentWindow(String title) {
			super(title);
			command.setEditable(false);
			addTab("Command", new JScrollPane(command), true);
		}

		public void print(String s) {
			command.append(s);
		}

		public void println(String s) {
			command.append(s + "\n");
		}

		public String ask(String prompt, String help, int type, String _default) {
			return _default;
		}

		public void start() {
		}

		public OutputStream getOutStream() {
			return null;
		}

		public boolean takesHTML() {
			return false;
		}
	}

	static TransientAgent agent;

	public static void main(String[] args) throws Exception {
		if (System.getProperty("casa.home") == null)
			System.setProperty("casa.home", System.getProperty("user.dir") + File.separator);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				final AgentWindow window = new AgentWindow("SimpleUMLagent");
				final JFrame frame = new JFrame("CASA");
				frame.getContentPane().add(window, BorderLayout.CENTER);
				frame.setSize(1280, 900);
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						agent.pendingFinishRun();
						frame.dispose();
						System.exit(0);
					}
				});
				try {
					agent = new SimpleUMLagent(new ParamsMap(), window);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				agent.initializeAfterRegistered(true);
				window.setVisible(true);
				frame.setVisible(true);
				try {
					window.setMaximum(true);
				} catch (java.beans.PropertyVetoException e) {
				}
			}
		});

		// The conversation starts once the tool observes the agent (its instance view is built).
		while (agent.countObservers() == 0)
			Thread.sleep(100);

		Policy subscribe = policy("subscription-request-000", "event_messageSent", "subscribe", "init", "subscribed", "The subscription has been sent.", "");
		Policy inform = policy("subscription-request-001", "event_messageReceived", "inform", "subscribed", "subscribed", "An inform has arrived.", "\n  :ghost T");
		Policy cancel = policy("subscription-request-002", "event_messageSent", "cancel", "subscribed", "terminated", "The subscription has been cancelled.", "");
		Conversation conv = new Conversation("weather-subscription", "weather-subscription-1",
				"(conversation \"weather-subscription\"\n (list\n  " + subscribe + "\n  " + inform + "\n  " + cancel + "))");
		conv.addPolicy(subscribe);
		conv.addPolicy(inform);
		conv.addPolicy(cancel);
		agent.addConversation(conv);

		apply(conv, subscribe, "subscribed", "event_messageSent", "subscribe", "weather-report");
		apply(conv, inform, "subscribed", "event_messageReceived", "inform", "(weather-report sunny)");
		apply(conv, inform, "subscribed", "event_messageReceived", "inform", "(weather-report rain)");
		apply(conv, cancel, "terminated", "event_messageSent", "cancel", "weather-report");
	}

	// A policy of subscription-request as the shipped template writes it, with the-act bound to weather-report.
	static Policy policy(String name, String eventType, String performative, String from, String to, String doc, String more) {
		return new Policy(name, "(policy\n"
				+ "  `(msgevent-descriptor " + eventType + " :performative " + performative + " :act weather-report)\n"
				+ "  `((conversation.set-state \"" + to + "\"))\n"
				+ "  \"" + doc + "\"\n"
				+ "  :precondition '(equal (conversation.get-state) \"" + from + "\")\n"
				+ "  :postcondition '(equal (conversation.get-state) \"" + to + "\")\n"
				+ "  :name \"" + name + "\"" + more + ")");
	}

	// What the agent does when the policy fires on an event: its consequent sets the state.
	static void apply(Conversation conv, Policy p, String state, String eventType, String performative, String message) throws InterruptedException {
		Thread.sleep(500);
		conv.setState(state);
		agent.policyApplied(conv, p, eventType, performative, message);
	}
}
