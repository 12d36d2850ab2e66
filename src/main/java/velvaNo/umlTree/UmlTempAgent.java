package velvaNo.umlTree;

import casa.TransientAgent;

import velvaNo.GraphicalInterface;

import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The agent running this tool, in the action-level view. Its children are UmlFileNodes for the
 * agent's init files (<package>.<class>.init.lisp). The files are looked up and read by a
 * background worker, which adds the nodes on the event thread when it is done.
 */
public class UmlTempAgent extends UmlNode
{
	private final TransientAgent agent;
	private SwingWorker<Vector<String>, Void> worker;
	
	public UmlTempAgent(TransientAgent agent, UmlNode parent)
	{
		super(parent);
		this.agent = agent;
		name = agent.getAgentName();
		width = 200;
		height = 60;
		defaultColor = "#FFFFCC";
		makeElement();
		makeChildren();
	}
	
	/**
	 * Starts the worker that finds the agent's init files; their nodes are added when it is done.
	 */
	@Override
	public void makeChildren()
	{
		worker = new SwingWorker<Vector<String>, Void>() {
			@Override
			protected Vector<String> doInBackground()
			{
				return agent.getInitFiles();
			}
			
			@Override
			protected void done()
			{
				if(isCancelled())
					return;
				try
				{
					for(String path : get())
						addFile(new UmlFileNode(path, UmlTempAgent.this));
				}
				catch(InterruptedException | ExecutionException e)
				{
					errorMessage("The init files of agent " + name + " could not be read:\n" + e.getMessage(), isTestSuite);
					return;
				}
				setChildrenVisible(isVisible());
				popupMaker.refreshAction();
			}
		};
		worker.execute();
	}
	
	/**
	 * Stops the worker if it has not finished; safe to call any number of times.
	 */
	public void stopWorkerIfRunning()
	{
		if(worker != null && !worker.isDone())
			worker.cancel(true);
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
	
	// The agent node has no Lisp of its own; its files are saved through their file nodes.
	@Override
	protected void makeDefaultLispRep() {}
	
	@Override
	public void updateLispRepresentation() {}
	
	/**
	 * Nothing of the agent node itself can be edited, so it always parses.
	 */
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
