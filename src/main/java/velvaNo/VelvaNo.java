package velvaNo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

/**
 * The stand-alone start: a frame whose only content is the internal frame that the
 * GraphicalInterface fills with the editor, run without an agent.
 * Arguments: [templates.lisp] [--eclipse] [--test], read by the GraphicalInterface.
 */
public class VelvaNo {

	private final JFrame frame;
	private final GraphicalInterface graphicalInterface;

	public VelvaNo(String[] args) {
		frame = new JFrame("VelvaNo");
		frame.setSize(1200, 800);
		JInternalFrame jif = new JInternalFrame();
		frame.add(jif);
		jif.setVisible(true);
		graphicalInterface = new GraphicalInterface(null, jif, args);
		// Closing the window runs the close actions (save prompt, pollers stopped) and ends the program.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				graphicalInterface.doUMLcloseActions();
				frame.dispose();
				System.exit(0);
			}
		});
	}

	public GraphicalInterface getGraphicalInterface() {
		return graphicalInterface;
	}

	public JFrame getFrame() {
		return frame;
	}

	public static void main(String[] args) {
		new VelvaNo(args).getFrame().setVisible(true);
	}
}
