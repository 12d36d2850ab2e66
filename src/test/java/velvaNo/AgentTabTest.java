package velvaNo;

import casa.abcl.ParamsMap;
import casa.conversation2.Conversation;
import casa.policy.Policy;
import casa.ui.AbstractInternalFrame;

import com.baselet.control.Main;
import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tool inside an agent. As a CASA process does (casa.RunSimpleUMLagent), the
 * agent SimpleUMLagent is created in its window and registered, runs a conversation and applies its policies.
 * casa.home is a temp folder holding a copy of the templates and of the agent's init file. The tests share
 * the agent and run in name order; the last one ends the agent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTabTest {

	/**
	 * The agent's window; it keeps what is printed on it.
	 */
	static class AgentWindow extends AbstractInternalFrame {
		final StringBuffer printed = new StringBuffer();
		AgentWindow() { super("SimpleUMLagent"); }
		public void print(String s) { printed.append(s); }
		public void println(String s) { printed.append(s).append("\n"); }
		public String ask(String prompt, String help, int type, String _default) { return _default; }
		public void start() {}
		public OutputStream getOutStream() { return null; }
		public boolean takesHTML() { return false; }
	}

	private static File home;
	private static AgentWindow window;
	private static SimpleUMLagent agent;
	private static Conversation weather;
	private static JMenuBar umletMenus;

	@BeforeClass
	public static void startAgent() throws Exception {
		home = Files.createTempDirectory("casa-home").toFile();
		File sc3 = new File(home, "dataFiles" + File.separator + "policies" + File.separator + "sc3");
		sc3.mkdirs();
		Files.copy(new File("testFiles", "defs.process.lisp").toPath(), new File(sc3, "defs.process.lisp").toPath());
		Files.copy(new File("dataFiles", "velvaNo.SimpleUMLagent.init.lisp").toPath(), new File(home, "dataFiles" + File.separator + "velvaNo.SimpleUMLagent.init.lisp").toPath());
		System.setProperty("casa.home", home.getPath() + File.separator);
		edt(() -> {
			// UMLet's own menus, which the tool takes out of the agent's window
			umletMenus = Main.getInstance().getGUI().getMainFrame().getJMenuBar();
			for (String m : new String[] { "File", "Edit", "Help" })
				umletMenus.add(new JMenu(m));
			window = new AgentWindow();
			JFrame frame = new JFrame("CASA");
			frame.getContentPane().add(window);
			frame.setSize(1280, 900);
			agent = new SimpleUMLagent(new ParamsMap(), window);
			agent.initializeAfterRegistered(true);
			window.setVisible(true);
			frame.setVisible(true);
			window.setMaximum(true);
			return null;
		});
		waitFor(() -> agent.countObservers() > 0);
		Policy subscribe = policy("subscription-request-000", "subscribe", "init", "subscribed");
		Policy inform = policy("subscription-request-001", "inform", "subscribed", "subscribed");
		Policy cancel = policy("subscription-request-002", "cancel", "subscribed", "terminated");
		weather = new Conversation("weather-subscription", "weather-subscription-1", "(conversation \"weather-subscription\"\n (list\n  " + subscribe + "\n  " + inform + "\n  " + cancel + "))");
		weather.addPolicy(subscribe);
		weather.addPolicy(inform);
		weather.addPolicy(cancel);
		agent.addConversation(weather);
		apply(weather, subscribe, "subscribed", "event_messageSent", "subscribe", "weather-report");
		apply(weather, inform, "subscribed", "event_messageReceived", "inform", "(weather-report sunny)");
		apply(weather, inform, "subscribed", "event_messageReceived", "inform", "(weather-report rain)");
		apply(weather, cancel, "terminated", "event_messageSent", "cancel", "weather-report");
		// The tool takes the notices on the event thread.
		edt(() -> null);
	}

	@AfterClass
	public static void removeHome() throws Exception {
		Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	// The "UMLET" tab, the agent node with its init file, the agent's conversation, the templates of casa.home.
	@Test
	public void a1StartInsideAnAgent() throws Exception {
		JTabbedPane tabs = (JTabbedPane) window.getContentPane();
		Assert.assertEquals("UMLET", tabs.getTitleAt(tabs.getSelectedIndex()));
		Assert.assertTrue(SwingUtilities.isDescendingFrom(element("instanceView", "SimpleUMLagent").getComponent(), tabs));
		Assert.assertNotNull(element("actionLvl", "SimpleUMLagent"));
		waitFor(() -> element("actionLvl", "velvaNo.SimpleUMLagent.init.lisp") != null);
		Assert.assertNotNull(element("instanceView", "weather-subscription"));
		Assert.assertTrue(edt(() -> Main.getInstance().getPalette().getName().endsWith("-SimpleUMLagent")
				&& Main.getInstance().getPalette().getDrawPanel().getAllEntities().stream().anyMatch(e -> e.getPanelAttributes().contains("Template:\nsubscription-request"))));
		Assert.assertEquals(0, (int) edt(() -> umletMenus.getComponentCount()));
	}

	// A right-click by the mouse on a node of the instance view opens its menu, which stays open to be chosen from.
	@Test
	public void a2RightClickMenuStaysOpen() throws Exception {
		JComponent c = element("instanceView", "weather-subscription").getComponent();
		showTab(c);
		Point p = edt(c::getLocationOnScreen);
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		robot.mouseMove(p.x + 10, p.y + 10);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		Thread.sleep(1000);
		Assert.assertTrue(edt(() -> c.getComponentPopupMenu().isShowing()));
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}

	// The conversation with its policies, its states and the arrows between policies that pass on a state.
	@Test
	public void a3ConversationsPoliciesAndTransitions() throws Exception {
		for (String p : new String[] { "subscription-request-000", "subscription-request-001", "subscription-request-002" })
			Assert.assertTrue(p, element("instanceView", p).getComponent().isVisible());
		Assert.assertTrue(element("instanceView", "subscription-request-002").getPanelAttributes().contains("_precondition:_\n\t'(equal (conversation.get-state) \"subscribed\")"));
		Assert.assertTrue(element("instanceView", "weather-subscription").getPanelAttributes().contains("\tSTATE\n\t+init\n\t+\"init\"\n\t+\"subscribed\"\n\t+\"terminated\"\n"));
		// 000 -> 001, 000 -> 002 and 001 -> 002 pass on "subscribed"; 001 sets the state it requires, which makes no arrow.
		Assert.assertEquals(3, (long) edt(() -> entities("instanceView").stream().filter(e -> e.getPanelAttributes().startsWith("lt=->\nfg=blue") && e.getComponent().isVisible()).count()));
	}

	// The recorded frames are played (arrows labelled, the sequence in the tooltip) and reset; the
	// background menu changes the pace.
	@Test
	public void a4PlayAndResetAnimation() throws Exception {
		GridElement conv = element("instanceView", "weather-subscription");
		JComponent background = edt(() -> handler("instanceView").getDrawPanel());
		click(background, "Speed up animation");
		click(background, "Speed up animation");
		long fast = play(conv, "4. ");
		String tip = tooltip(conv);
		Assert.assertTrue(tip, tip.contains("<u>Animation Sequence:</u><br>1. event_messageSent subscribe weather-report: policy subscription-request-000 => subscribed<br>"
				+ "2. event_messageReceived inform (weather-report sunny): policy subscription-request-001 => subscribed<br>"
				+ "3. event_messageReceived inform (weather-report rain): policy subscription-request-001 => subscribed<br>"
				+ "4. event_messageSent cancel weather-report: policy subscription-request-002 => terminated<br><u>Not Animated:</u><br></P>"));
		String labels = edt(() -> entities("instanceView").stream().map(GridElement::getPanelAttributes).filter(a -> a.contains("m1=")).reduce("", String::concat));
		for (String m : new String[] { "m1=subscribe weather-report => subscribed\nfg=red", "m1=inform (weather-report rain) => subscribed\nfg=red", "m1=cancel weather-report => terminated\nfg=red" })
			Assert.assertTrue(labels, labels.contains(m));

		click(conv.getComponent(), "Reset Animation");
		Assert.assertTrue(tooltip(conv).contains("<u>Animation Sequence:</u><br><u>Not Animated:</u><br></P>"));
		Assert.assertFalse(edt(() -> entities("instanceView").stream().anyMatch(e -> e.getPanelAttributes().contains("m1=") || e.getPanelAttributes().contains("fg=red"))));

		// 250 ms a frame, then 500 ms: four frames take at least 2 s.
		click(background, "Slow down animation");
		long slow = play(conv, "4. ");
		Assert.assertTrue(fast + " ms, then " + slow + " ms", fast < slow);
		Assert.assertTrue(slow + " ms", slow >= 2000);
	}

	// Print Lisp Code prints the conversation's Lisp text in the agent's window.
	@Test
	public void a5PrintLispCode() throws Exception {
		click(element("instanceView", "weather-subscription").getComponent(), "Print Lisp Code");
		Assert.assertEquals(weather.toString() + "\n", window.printed.toString());
	}

	// What the agent tells the tool: Play only once a frame is recorded, frames of a conversation that is not
	// shown are dropped, frames of a sub-conversation are played from its top-level conversation, a frame
	// naming a policy the conversation has not is listed as not animated, an ended conversation goes away.
	@Test
	public void b1RulesOfTheAgentsNotices() throws Exception {
		Policy offer = policy("offer-000", "propose", "init", "offered");
		Policy tail = policy("offer-tail-000", "accept", "init", "done");
		Conversation sub = new Conversation("offer-tail", "offer-tail-1", "(conversation \"offer-tail\"\n (list\n  " + tail + "))");
		sub.addPolicy(tail);
		Conversation conv = new Conversation("offer", "offer-1", "(conversation \"offer\"\n (list\n  " + offer + "))");
		conv.addPolicy(offer);
		conv.addSubConversation(sub);
		agent.addConversation(conv);
		waitFor(() -> element("instanceView", "offer") != null);
		GridElement node = element("instanceView", "offer");
		Assert.assertFalse(item(node.getComponent(), "Play Animation").isEnabled());
		Assert.assertNull(item(element("instanceView", "offer-tail").getComponent(), "Play Animation"));

		apply(new Conversation("offer", "offer-2", conv.toString()), offer, "offered", "event_messageSent", "propose", "(act buy)");
		edt(() -> null);
		Assert.assertFalse(item(node.getComponent(), "Play Animation").isEnabled());

		apply(sub, tail, "done", "event_messageReceived", "accept", "(act buy)");
		apply(conv, new Policy("offer-999", "(policy `() `() \"\" :name \"offer-999\")"), "offered", "event_messageSent", "propose", "(act sell)");
		edt(() -> null);
		Assert.assertTrue(item(node.getComponent(), "Play Animation").isEnabled());
		play(node, "2. ");
		String tip = tooltip(node);
		Assert.assertTrue(tip, tip.contains("<u>Animation Sequence:</u><br>1. event_messageReceived accept (act buy): policy offer-tail-000 => done<br><u>Not Animated:</u><br>"
				+ "2. event_messageSent propose (act sell): policy offer-999 => offered<br></P>"));

		agent.removeConversation(conv);
		waitFor(() -> element("instanceView", "offer") == null);
		GridElement policy = element("instanceView", "offer-000");
		Assert.assertTrue(policy == null || !policy.getComponent().isVisible());
		Assert.assertNotNull(element("instanceView", "weather-subscription"));
	}

	// Visibility Selections on the instance view: "Policy Visibility" hides the conversation's policies there and shows them again.
	@Test
	public void b2PolicyVisibilityOnTheInstanceView() throws Exception {
		JComponent background = edt(() -> handler("instanceView").getDrawPanel());
		showTab(background);
		click(background, "Policy Visibility");
		try {
			Assert.assertNull(element("instanceView", "subscription-request-000"));
			Assert.assertNotNull(element("instanceView", "weather-subscription"));
		} finally {
			click(background, "Policy Visibility");
		}
		Assert.assertNotNull(element("instanceView", "subscription-request-000"));
	}

	// The agent finishing asks to save the changed templates (answered No: the file stays as it was),
	// closes the editor and stops the pollers: a diagram tab closed afterwards does not come back.
	@Test
	public void c1CloseWhenTheAgentFinishes() throws Exception {
		File templates = new File(home, "dataFiles" + File.separator + "policies" + File.separator + "sc3" + File.separator + "defs.process.lisp");
		byte[] before = Files.readAllBytes(templates.toPath());
		Main main = edt(() -> Main.getInstance());
		click(edt(() -> handler("speechAct").getDrawPanel()), "Create Comment Block");
		SwingUtilities.invokeLater(() -> agent.pendingFinishRun());
		waitFor(() -> dialog("Closing") != null);
		edt(() -> {
			((JOptionPane) dialog("Closing").getContentPane().getComponent(0)).setValue(JOptionPane.NO_OPTION);
			return null;
		});
		waitFor(() -> Main.getInstance() != main);
		Assert.assertArrayEquals(before, Files.readAllBytes(templates.toPath()));

		Assert.assertEquals(3, (int) edt(() -> main.getDiagrams().size()));
		edt(() -> {
			JComponent panel = main.getDiagrams().get(0).getDrawPanel();
			JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel);
			JComponent header = (JComponent) tabs.getTabComponentAt(tabs.indexOfComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, panel)));
			for (Component c : header.getComponents())
				if (c instanceof JButton)
					((JButton) c).doClick();
			return null;
		});
		Thread.sleep(4000);
		Assert.assertEquals(2, (int) edt(() -> main.getDiagrams().size()));
	}

	static Policy policy(String name, String performative, String from, String to) {
		return new Policy(name, "(policy\n  `(msgevent-descriptor event_messageSent :performative " + performative + ")\n  `((conversation.set-state \"" + to + "\"))\n  \"doc\"\n"
				+ "  :precondition '(equal (conversation.get-state) \"" + from + "\")\n  :postcondition '(equal (conversation.get-state) \"" + to + "\")\n  :name \"" + name + "\")");
	}

	// What the agent does when a policy fires: its consequent sets the state, then the observers are told.
	static void apply(Conversation c, Policy p, String state, String eventType, String performative, String message) {
		c.setState(state);
		agent.policyApplied(c, p, eventType, performative, message);
	}

	// Plays the conversation's animation; the time until its tooltip lists the frame.
	static long play(GridElement conv, String frame) throws Exception {
		long start = System.currentTimeMillis();
		click(conv.getComponent(), "Play Animation");
		waitFor(() -> tooltip(conv).contains("<br>" + frame));
		return System.currentTimeMillis() - start;
	}

	static DiagramHandler handler(String diagram) {
		for (DiagramHandler d : Main.getInstance().getDiagrams())
			if (d.getName().equals(diagram + "-SimpleUMLagent"))
				return d;
		return null;
	}

	static java.util.List<GridElement> entities(String diagram) {
		return handler(diagram).getDrawPanel().getAllEntities();
	}

	// The element whose first line is the title, or null.
	static GridElement element(String diagram, String title) throws Exception {
		return edt(() -> entities(diagram).stream().filter(e -> e.getPanelAttributes().startsWith("\t" + title + "\n")).findFirst().orElse(null));
	}

	// Selects the diagram tab that holds the component, as the user's click on the tab does.
	static void showTab(JComponent c) throws Exception {
		edt(() -> {
			JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, c);
			tabs.setSelectedComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, c));
			return null;
		});
	}

	static JMenuItem item(JComponent c, String text) throws Exception {
		return edt(() -> item((MenuElement) c.getComponentPopupMenu(), text));
	}

	// The item with this text in the menu or its submenus, or null.
	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			JMenuItem found = e instanceof JMenuItem && ((JMenuItem) e).getText().equals(text) ? (JMenuItem) e : item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void click(JComponent c, String text) throws Exception {
		JMenuItem item = item(c, text);
		Assert.assertNotNull(text, item);
		edt(() -> {
			item.doClick();
			return null;
		});
	}

	// The tooltip shown when the mouse moves over the element.
	static String tooltip(GridElement e) throws Exception {
		return edt(() -> {
			JComponent c = e.getComponent();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
			return String.valueOf(c.getToolTipText());
		});
	}

	static JDialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(condition)) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
