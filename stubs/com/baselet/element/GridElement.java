// Stand-in for UMLet's com.baselet.element.GridElement: an element of a diagram. It keeps its panel
// attributes verbatim, its additional attributes, bounds and handler, and draws itself on its own
// component. A click selects it, dragging moves it, and a double-click on a palette entry adds a copy
// of it to the current diagram.
package com.baselet.element;

import com.baselet.control.Main;
import com.baselet.diagram.DiagramHandler;
import com.baselet.diagram.DrawPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class GridElement {
	protected final Main main;
	private DiagramHandler handler = null;
	private String panelAttributes = "";
	protected String additionalAttributes = "";
	protected int x = 0, y = 0, w = 100, h = 50;
	private final JComponent component = new ElementComponent();

	protected GridElement(Main main) {
		this.main = main;
		component.setBounds(x, y, w, h);
		MouseAdapter mouse = new SelectAndDragListener();
		component.addMouseListener(mouse);
		component.addMouseMotionListener(mouse);
	}

	/**
	 * A new element of the same kind with default values.
	 */
	protected abstract GridElement newInstance();

	/**
	 * Draws the element on its component, in the component's coordinates.
	 */
	protected abstract void paintElement(Graphics2D g);

	/**
	 * A copy of this element with a new component that carries only the editor's own listeners; it is
	 * on no panel.
	 */
	public GridElement CloneFromMe() {
		GridElement clone = newInstance();
		clone.panelAttributes = panelAttributes;
		clone.additionalAttributes = additionalAttributes;
		clone.handler = handler;
		clone.x = x;
		clone.y = y;
		clone.w = w;
		clone.h = h;
		clone.updateBounds();
		return clone;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		updateBounds();
	}

	public Point getLocation() {
		return new Point(x, y);
	}

	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
		updateBounds();
	}

	public Dimension getSize() {
		return new Dimension(w, h);
	}

	public void repaint() {
		component.repaint();
	}

	public String getPanelAttributes() {
		return panelAttributes;
	}

	/**
	 * Keeps the text as it is; the property pane is refreshed when it shows this element.
	 */
	public void setPanelAttributes(String panelAttributes) {
		this.panelAttributes = panelAttributes;
		updateBounds();
		repaint();
		if (main != null)
			main.getGUI().getPropertyPane().elementChanged(this);
	}

	public void setAdditionalAttributes(String additionalAttributes) {
		this.additionalAttributes = additionalAttributes;
		updateBounds();
		repaint();
	}

	/**
	 * Replaces the handler. The select and drag listeners are installed once, with the component.
	 */
	public void setHandlerAndInitListeners(DiagramHandler handler) {
		this.handler = handler;
	}

	public DiagramHandler getHandler() {
		return handler;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Places the component at the element's bounds.
	 */
	protected void updateBounds() {
		component.setBounds(x, y, w, h);
		if (component.getParent() != null)
			component.getParent().revalidate();
	}

	/**
	 * Whether a point of the component (in its coordinates) belongs to the element.
	 */
	protected boolean contains(int px, int py) {
		return px >= 0 && py >= 0 && px < component.getWidth() && py < component.getHeight();
	}

	/**
	 * The panel the component is on, or null.
	 */
	private DrawPanel getDrawPanel() {
		return component.getParent() instanceof DrawPanel ? (DrawPanel) component.getParent() : null;
	}

	// ---- helpers for drawing the panel attributes ----

	/**
	 * Lines such as bg=red that set the look; they are not drawn as text.
	 */
	protected static boolean isStyleLine(String line) {
		return line.matches("^(bg|fg|lt|m1|m2|lw)=.*");
	}

	/**
	 * The value of the last key= style line, or null.
	 */
	protected String getStyle(String key) {
		String value = null;
		for (String line : panelAttributes.split("\n"))
			if (isStyleLine(line) && line.startsWith(key + "="))
				value = line.substring(key.length() + 1).trim();
		return value;
	}

	/**
	 * The text lines: the panel attributes without style lines.
	 */
	protected Vector<String> getTextLines() {
		Vector<String> lines = new Vector<String>();
		for (String line : panelAttributes.split("\n"))
			if (!isStyleLine(line))
				lines.add(line);
		if (panelAttributes.isEmpty())
			lines.clear();
		return lines;
	}

	/**
	 * A named colour (red, white, ...) or #RRGGBB; the default for anything else.
	 */
	protected static Color toColor(String name, Color defaultColor) {
		if (name == null)
			return defaultColor;
		try {
			if (name.startsWith("#"))
				return new Color(Integer.parseInt(name.substring(1), 16));
			return (Color) Color.class.getField(name.toLowerCase()).get(null);
		} catch (Exception e) {
			return defaultColor;
		}
	}

	/**
	 * Draws a box of w x h filled with bg and outlined in fg, when withBorder.
	 */
	protected void paintBox(Graphics2D g, boolean withBorder) {
		Color bg = toColor(getStyle("bg"), null);
		if (bg != null) {
			g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128));
			g.fillRect(0, 0, w - 1, h - 1);
		}
		g.setColor(toColor(getStyle("fg"), Color.BLACK));
		if (withBorder)
			g.drawRect(0, 0, w - 1, h - 1);
	}

	/**
	 * Draws the text lines from baseline y on, 20 px apart: lines before the first -- centred, a --
	 * line as a horizontal rule, after that tab-indented lines at x 10 and others at x 5. A line
	 * written _text_ is underlined.
	 */
	protected void paintText(Graphics2D g, int y) {
		FontMetrics fm = g.getFontMetrics();
		int separators = 0;
		for (String line : getTextLines()) {
			if (line.trim().equals("--")) {
				g.drawLine(0, y - fm.getAscent(), w - 1, y - fm.getAscent());
				separators++;
				continue;
			}
			int tabs = 0;
			while (tabs < line.length() && line.charAt(tabs) == '\t')
				tabs++;
			String text = line.substring(tabs);
			boolean underline = text.length() > 1 && text.startsWith("_") && text.endsWith("_");
			if (underline)
				text = text.substring(1, text.length() - 1);
			int textX;
			if (separators == 0)
				textX = (w - fm.stringWidth(text)) / 2;
			else if (tabs > 0)
				textX = 10 * tabs;
			else
				textX = 5;
			g.drawString(text, textX, y);
			if (underline)
				g.drawLine(textX, y + 2, textX + fm.stringWidth(text), y + 2);
			y += 20;
		}
	}

	/**
	 * The element's component: paints the element, and outlines it in blue while selected.
	 */
	private class ElementComponent extends JComponent {
		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(getFont() != null ? getFont() : g.getFont());
			paintElement(g);
			DrawPanel panel = getDrawPanel();
			if (panel != null && panel.getSelector().isSelected(GridElement.this)) {
				g.setColor(Color.BLUE);
				g.setStroke(new BasicStroke(2));
				g.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
			}
			g.dispose();
		}

		@Override
		public boolean contains(int px, int py) {
			return GridElement.this.contains(px, py);
		}
	}

	/**
	 * Press selects, drag moves, double-click on a palette entry copies it to the current diagram.
	 */
	private class SelectAndDragListener extends MouseAdapter {
		private Point pressedAt = null;
		private Point startLocation = null;

		@Override
		public void mousePressed(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			DrawPanel panel = getDrawPanel();
			if (panel != null) {
				panel.getSelector().deselectAll();
				panel.getSelector().select(GridElement.this);
			}
			pressedAt = e.getLocationOnScreen();
			startLocation = getLocation();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (pressedAt == null)
				return;
			setLocation(startLocation.x + e.getXOnScreen() - pressedAt.x, startLocation.y + e.getYOnScreen() - pressedAt.y);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			pressedAt = null;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e) || main == null || getDrawPanel() == null || getDrawPanel() != main.getPalettePanel())
				return;
			DrawPanel target = main.getGUI().getCurrentDiagram();
			if (target == null)
				return;
			GridElement copy = CloneFromMe();
			copy.setHandlerAndInitListeners(target.getHandler());
			Rectangle visible = target.getVisibleRect();
			copy.setLocation(visible.x + 20, visible.y + 20);
			target.addElement(copy);
		}
	}
}
