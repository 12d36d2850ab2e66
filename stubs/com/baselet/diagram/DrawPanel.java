// Stand-in for UMLet's com.baselet.diagram.DrawPanel: the surface of one diagram or palette. It has no
// layout manager; its children are the components of its elements, placed at the elements' bounds.
package com.baselet.diagram;

import com.baselet.element.GridElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class DrawPanel extends JPanel implements Scrollable {
	private final DiagramHandler handler;
	private final Vector<GridElement> entities = new Vector<GridElement>();
	private final Selector selector = new Selector();

	public DrawPanel(DiagramHandler handler) {
		super(null);
		this.handler = handler;
		setBackground(Color.WHITE);
		// A click on the background clears the selection.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e))
					selector.deselectAll();
			}
		});
	}

	public DiagramHandler getHandler() {
		return handler;
	}

	/**
	 * A copy of the elements on this panel.
	 */
	public List<GridElement> getAllEntities() {
		return new Vector<GridElement>(entities);
	}

	/**
	 * Registers e (giving it this panel's handler if it has none) before its component is added, so
	 * that container listeners can already look it up.
	 */
	public void addElement(GridElement e) {
		if (e.getHandler() == null)
			e.setHandlerAndInitListeners(handler);
		if (!entities.contains(e))
			entities.add(e);
		add(e.getComponent());
		revalidate();
		repaint();
	}

	/**
	 * Always drops e from the registry and the selection, whether or not its component is still here.
	 */
	public void removeElement(GridElement e) {
		entities.remove(e);
		selector.deselect(e);
		if (e != null && e.getComponent().getParent() == this)
			remove(e.getComponent());
		revalidate();
		repaint();
	}

	/**
	 * Clears the elements along with their components.
	 */
	@Override
	public void removeAll() {
		entities.clear();
		selector.deselectAll();
		super.removeAll();
	}

	/**
	 * Ignores null (there may be no popup menu to remove).
	 */
	@Override
	public void remove(Component c) {
		if (c != null)
			super.remove(c);
	}

	public Selector getSelector() {
		return selector;
	}

	/**
	 * The element on this panel whose component is c, or null.
	 */
	public GridElement getElementToComponent(Component c) {
		for (GridElement e : getAllEntities())
			if (e.getComponent() == c)
				return e;
		return null;
	}

	/**
	 * Elements may overlap, so repainting one repaints the others around it.
	 */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	/**
	 * Big enough for every element.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension d = new Dimension(0, 0);
		for (Component c : getComponents()) {
			d.width = Math.max(d.width, c.getX() + c.getWidth() + 20);
			d.height = Math.max(d.height, c.getY() + c.getHeight() + 20);
		}
		return d;
	}

	// Scrollable: fill the viewport when smaller than it, so the background takes every click.
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 10;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 100;
	}

	public boolean getScrollableTracksViewportWidth() {
		return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}

	/**
	 * The selected elements of this panel; the last one selected is shown in the property pane.
	 */
	public class Selector {
		private final Vector<GridElement> selected = new Vector<GridElement>();

		public void select(GridElement e) {
			if (!selected.contains(e))
				selected.add(e);
			e.repaint();
			handler.getMain().getGUI().getPropertyPane().switchToElement(e);
		}

		public void deselectAll() {
			for (GridElement e : new Vector<GridElement>(selected))
				deselect(e);
		}

		public boolean isSelected(GridElement e) {
			return selected.contains(e);
		}

		private void deselect(GridElement e) {
			if (selected.remove(e)) {
				e.repaint();
				handler.getMain().getGUI().getPropertyPane().switchToElement(null);
			}
		}
	}
}
