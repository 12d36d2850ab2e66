/*
 * Mutable holder for a mouse event, a string, a linked runner and a y coordinate, whose run() does
 * nothing unless a subclass overrides it.
 */
package velvaNo.MenuListeners;

import java.awt.event.MouseEvent;

public class MouseEventRunner implements Runnable {
	public MouseEvent me;
	public String to = null;
	public MouseEventRunner sub = null;
	public int ycoord = 0;

	@Override
	public void run() {}

	public void setE(MouseEvent e) {
		me = e;
	}

	public void setTo(String t) {
		to = t;
	}

	public void setY(int y) {
		ycoord = y;
	}
	
	public int getY() {
		return ycoord;
	}
}
