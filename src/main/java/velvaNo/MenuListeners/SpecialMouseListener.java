/*
 * Mouse listener that reacts only to a button release: it stores the event in the shared
 * MouseEventRunner and then runs it, so the runner sees the event that triggered it.
 */
package velvaNo.MenuListeners;

import velvaNo.umlTree.UmlNode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class SpecialMouseListener implements MouseListener {
	MouseEventRunner r = null;
	UmlNode diagram = null;
	JComponent jp = null;

	public SpecialMouseListener(MouseEventRunner r, UmlNode diagram,
			JComponent jp) {
		this.r = r;
		this.diagram = diagram;
		this.jp = jp;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		r.setE(e);
		r.run();
	}

	/**
	 * Passes y through to the runner, which keeps it for its own run.
	 */
	public void setY(int y) {
		r.setY(y);
	}

}
