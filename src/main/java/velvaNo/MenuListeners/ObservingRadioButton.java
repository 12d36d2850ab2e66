/*
 * Radio menu item kept in step with a VisibilityItem both ways. A click flips the item's
 * visibility, and for items whose index is above zero it also pushes the settings into the
 * instance, action-level and speech-act diagrams, resets their layouts and repaints their panels.
 * The item notifies this observer in turn, and the observer fixes the button's selection.
 */
package velvaNo.MenuListeners;

import velvaNo.GraphicalInterface;
import velvaNo.VisibilityMenu.VisibilityItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JRadioButtonMenuItem;

public class ObservingRadioButton extends JRadioButtonMenuItem implements
		Observer {

	private GraphicalInterface gI;

	private VisibilityItem item;

	public ObservingRadioButton(final VisibilityItem item,
			final GraphicalInterface gI) {
		super(item.getLabel(), true); // initially selected
		this.item = item;
		this.gI = gI;
		item.addObserver(this);
		ConstructButton();
	}

	private void ConstructButton() {
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				item.flipVisibility();
				if (item.getIndexOfItem() > 0) {
					gI.instanceDiagram.propogateVisibilitySettings();
					gI.actionLevelDiagram.propogateVisibilitySettings();
					gI.speechActDiagram.propogateVisibilitySettings();
					gI.manager.reset(gI.instanceDiagram, null);
					gI.manager.reset(gI.actionLevelDiagram, null);
					gI.manager.reset(gI.speechActDiagram, null);
					gI.instanceDP.repaint();
					gI.speechActDP.repaint();
					gI.actionDP.repaint();
				}
			}
		});
	}

	@Override
	public void update(final Observable o, final Object arg) {
		// XOR is true only when the button and the item disagree, so setSelected runs only to
		// correct a mismatch.
		if (isSelected() ^ item.getVisibility())
			setSelected(item.getVisibility());
	}

}
