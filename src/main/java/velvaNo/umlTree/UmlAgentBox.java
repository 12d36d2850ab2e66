package velvaNo.umlTree;

import casa.TransientAgent;
import casa.conversation2.Conversation;

import velvaNo.GraphicalInterface;
import velvaNo.MenuListeners.PopupMaker;
import velvaNo.VisibilityMenu.VisMenu;
import velvaNo.lispTree.AbstractLispFile;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The root of the instance view: the agent running this tool. Its children are the agent's
 * running conversations, one UmlConversationInstance each. It observes the agent: conversations
 * are added and removed as they start and end, and every policy the agent applies becomes a key
 * frame of the conversation it was applied in, to be played back by "Play Animation".
 * Without an agent (stand-alone) it is an empty box.
 */
public class UmlAgentBox extends UmlNode implements Observer
{
	private final TransientAgent agent;
	
	public UmlAgentBox(TransientAgent agent, DiagramHandler dh, GridElement custom, GridElement regularClass, GridElement relation, VisMenu menu, PopupMaker popupMaker, AbstractLispFile lispFile, boolean isTestSuite)
	{
		super(null, dh, custom, regularClass, relation, menu, popupMaker, lispFile, isTestSuite);
		this.agent = agent;
		name = agent == null ? "No Agent" : agent.getAgentName();
		width = 200;
		height = 60;
		defaultColor = "#FFFFCC";
		makeElement();
		if(agent == null)
			return;
		makeChildren();
		agent.addObserver(this);
	}
	
	/**
	 * One conversation node for each conversation the agent is running.
	 */
	@Override
	public void makeChildren()
	{
		for(Conversation c : agent.getConversations())
			addConversationNode(c);
	}
	
	// Builds the node of a conversation and shows it with its policies and transitions.
	private void addConversationNode(Conversation c)
	{
		UmlConversationInstance uC = new UmlConversationInstance(c, this);
		addConversation(uC);
		uC.setVisibility(true);
		uC.setChildrenVisible(true);
	}
	
	/**
	 * Called by the agent, on its own thread; the diagram is changed on the event thread.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		if(!(arg instanceof TransientAgent.Notification))
			return;
		final TransientAgent.Notification n = (TransientAgent.Notification) arg;
		// The state is read now: by the time the event thread runs, later policies may have changed it.
		final String state = n.getConversation().getState();
		EventQueue.invokeLater(new Runnable(){
			public void run(){
				if(n.getType().equals(TransientAgent.EVENT_CONVERSATION_STARTED))
					addConversationNode(n.getConversation());
				else if(n.getType().equals(TransientAgent.EVENT_CONVERSATION_ENDED))
				{
					UmlConversationInstance uC = findConversation(n.getConversation().getId());
					if(uC != null)
						removeChild(uC);
				}
				else if(n.getType().equals(TransientAgent.EVENT_POLICY_APPLIED))
				{
					UmlConversationInstance uC = findConversation(n.getConversation().getId());
					if(uC == null)
						return;
					uC.addKeyFrame(n.getEventType(), n.getPerformative(), n.getMessage(), n.getPolicy().getName(), state);
					enablePlay(uC);
				}
				popupMaker.refreshInstance();
			}
		});
	}
	
	/**
	 * The top-level conversation whose tree holds the conversation with this CASA id: frames of a
	 * sub-conversation are played from its top-level conversation (UmlConversationInstance.serviceKeyFrame).
	 */
	private UmlConversationInstance findConversation(String casaId)
	{
		for(UmlNode n : myUmlChildren)
			if(n instanceof UmlConversationInstance && holds((UmlConversationInstance) n, casaId))
				return (UmlConversationInstance) n;
		return null;
	}
	
	private boolean holds(UmlConversationInstance c, String casaId)
	{
		if(c.getCasaId().equals(casaId))
			return true;
		for(UmlNode n : c.getMyUmlChildren())
			if(n instanceof UmlConversationInstance && holds((UmlConversationInstance) n, casaId))
				return true;
		return false;
	}
	
	/**
	 * PopupMaker disables "Play Animation" when a conversation's menu is built before it has key
	 * frames, which is always the case here; the first frame enables it.
	 */
	private void enablePlay(UmlConversationInstance uC)
	{
		if(uC.getElement() == null || uC.getElement().getComponent().getComponentPopupMenu() == null)
			return;
		JPopupMenu popup = uC.getElement().getComponent().getComponentPopupMenu();
		for(Component c : popup.getComponents())
			if(c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Play Animation"))
				c.setEnabled(true);
	}
	
	/**
	 * Doubles the time between animation frames (UmlConversationInstance.animate reads it here).
	 */
	public void increaseAnimationTime()
	{
		animationTime *= 2;
	}
	
	/**
	 * Halves the time between animation frames.
	 */
	public void decreaseAnimationTime()
	{
		animationTime /= 2;
	}
	
	@Override
	public void makeElement()
	{
		if(handler == null)
			return;
		if(element == null)
		{
			element = custom.CloneFromMe();
			element.setAdditionalAttributes("");
			makeListeners();
			setPositionAndDimensions();
		}
		StringBuilder attr = new StringBuilder();
		attr.append("\t").append(name).append("\n--\n");
		attr.append("bg=").append(highlighted ? highlightColor : defaultColor).append("\n");
		attr.append("fg=").append(fontColor).append("\n");
		element.setPanelAttributes(attr.toString());
		attributes = attr;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String s)
	{
		name = s;
	}
	
	// The instance view is read-only: there is no Lisp behind it, nothing to parse back and no
	// values to highlight.
	@Override
	protected void makeDefaultLispRep() {}
	
	@Override
	public void updateLispRepresentation() {}
	
	@Override
	public boolean updateDiagramChanges(GraphicalInterface gI)
	{
		return true;
	}
	
	@Override
	public void runErrorMessages() {}
	
	@Override
	public void makeHighlight(String s) {}
	
	@Override
	public void undoHighlight(long time) {}
}
