package velvaNo.MenuListeners;

import java.awt.event.ActionEvent;

/**
 * Runnable that carries an action event, a string input, a sub-runner
 * and a y coordinate; run() does nothing by default.
 */
public class ActionEventRunner implements Runnable {
	
	/**
	 * Event that occurred
	 */
	public ActionEvent ae;
	/**
	 * String input
	 */
	public String to = null;
	/**
	 * Associated runner
	 */
	public ActionEventRunner sub = null;
	/**
	 * Y coordinate on the screen
	 */
	public int ycoord = 0;

	/**
	 * Does nothing
	 */
	@Override
	public void run() {
	}

	/**
	 * Sets the action
	 * @param e	Value to be set
	 */
	public void setE(ActionEvent e) {
		// The fields are public, so setting them directly also works. run() here ignores all of
		// them, so a subclass must override it to act on them.
		ae = e;
	}

	/**
	 * Sets input
	 * @param t 	The input
	 */
	public void setTo(String t) {
		to = t;
	}

	/**
	 * Sets the y coord
	 * @param y	y coord to be set
	 */
	public void setY(int y) {
		ycoord = y;
	}
	
	/**
	 * Returns the y coord
	 * @return		The y coordinate
	 */
	public int getY() {
		return ycoord;
	}
}
