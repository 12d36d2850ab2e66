// Stand-in for UMLet's com.umlet.element.Relation: a line through the points of its additional
// attributes ("x;y;x;y...", relative to its location). The lt= line gives its arrow heads (< or << at the
// first point, > or >> at the last) and dashes (a '.'), fg= its colour, bg= the fill of << and >> heads,
// m1= a label at the first point; other text lines are drawn at the middle of the line.
package com.umlet.element;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.Vector;

public class Relation extends GridElement {
	private static final int MARGIN = 15;

	// The points relative to the component's top left, and the component's offset from the location.
	private final Vector<Point> points = new Vector<Point>();
	private int offsetX = 0, offsetY = 0;

	public Relation(Main main) {
		super(main);
	}

	@Override
	protected GridElement newInstance() {
		return new Relation(main);
	}

	/**
	 * The component spans the points, the arrow heads and the labels.
	 */
	@Override
	protected void updateBounds() {
		Vector<Point> absolute = new Vector<Point>();
		String[] values = additionalAttributes.split(";");
		try {
			for (int i = 0; i + 1 < values.length; i += 2)
				absolute.add(new Point(Integer.parseInt(values[i].trim()), Integer.parseInt(values[i + 1].trim())));
		} catch (NumberFormatException e) {
			absolute.clear();
		}
		if (absolute.isEmpty()) {
			points.clear();
			getComponent().setBounds(x, y, 0, 0);
			return;
		}
		Rectangle box = new Rectangle(absolute.get(0));
		for (Point p : absolute)
			box.add(p);
		for (Rectangle label : labelBoxes(absolute))
			box.add(label);
		box.grow(MARGIN, MARGIN);
		offsetX = box.x;
		offsetY = box.y;
		points.clear();
		for (Point p : absolute)
			points.add(new Point(p.x - offsetX, p.y - offsetY));
		getComponent().setBounds(x + box.x, y + box.y, box.width, box.height);
		if (getComponent().getParent() != null)
			getComponent().getParent().revalidate();
	}

	/**
	 * Where m1 and the text lines go, in the coordinates of the given points.
	 */
	private Vector<Rectangle> labelBoxes(Vector<Point> pts) {
		Vector<Rectangle> boxes = new Vector<Rectangle>();
		FontMetrics fm = getComponent().getFontMetrics(getComponent().getFont() != null ? getComponent().getFont() : new Font(Font.DIALOG, Font.PLAIN, 12));
		String m1 = getStyle("m1");
		if (m1 != null)
			boxes.add(new Rectangle(pts.get(0).x + 5, pts.get(0).y + 5, fm.stringWidth(m1), fm.getHeight()));
		Vector<String> lines = getTextLines();
		if (!lines.isEmpty()) {
			Point mid = middle(pts);
			int width = 0;
			for (String line : lines)
				width = Math.max(width, fm.stringWidth(line));
			boxes.add(new Rectangle(mid.x + 5, mid.y - fm.getHeight() * lines.size() / 2, width, fm.getHeight() * lines.size()));
		}
		return boxes;
	}

	/**
	 * The middle of the middle segment.
	 */
	private static Point middle(Vector<Point> pts) {
		int i = Math.max(0, (pts.size() - 2) / 2);
		Point a = pts.get(i);
		Point b = pts.get(Math.min(i + 1, pts.size() - 1));
		return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	/**
	 * Only points near the line or on a label belong to the relation, so the nodes under it get their
	 * clicks.
	 */
	@Override
	protected boolean contains(int px, int py) {
		for (int i = 0; i + 1 < points.size(); i++)
			if (Line2D.ptSegDist(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y, px, py) <= 5)
				return true;
		if (points.isEmpty())
			return false;
		Vector<Point> absolute = new Vector<Point>();
		for (Point p : points)
			absolute.add(new Point(p.x + offsetX, p.y + offsetY));
		for (Rectangle label : labelBoxes(absolute))
			if (label.contains(px + offsetX, py + offsetY))
				return true;
		return false;
	}

	@Override
	protected void paintElement(Graphics2D g) {
		if (points.size() < 2)
			return;
		String lt = getStyle("lt");
		if (lt == null)
			lt = "-";
		Color fg = toColor(getStyle("fg"), Color.BLACK);
		Color bg = toColor(getStyle("bg"), Color.WHITE);
		g.setColor(fg);
		if (lt.contains("."))
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 5, 5 }, 0));
		for (int i = 0; i + 1 < points.size(); i++)
			g.drawLine(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y);
		g.setStroke(new BasicStroke(1));
		if (lt.startsWith("<"))
			paintHead(g, points.get(1), points.get(0), lt.startsWith("<<"), fg, bg);
		if (lt.endsWith(">"))
			paintHead(g, points.get(points.size() - 2), points.get(points.size() - 1), lt.endsWith(">>"), fg, bg);

		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		String m1 = getStyle("m1");
		if (m1 != null)
			g.drawString(m1, points.get(0).x + 5, points.get(0).y + 5 + fm.getAscent());
		Vector<String> lines = getTextLines();
		Point mid = middle(points);
		int textY = mid.y - fm.getHeight() * lines.size() / 2 + fm.getAscent();
		for (String line : lines) {
			g.drawString(line, mid.x + 5, textY);
			textY += fm.getHeight();
		}
	}

	/**
	 * An arrow head at tip coming from from: an open arrow, or a closed triangle filled with bg.
	 */
	private static void paintHead(Graphics2D g, Point from, Point tip, boolean closed, Color fg, Color bg) {
		double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
		int size = 12;
		Point left = new Point((int) Math.round(tip.x - size * Math.cos(angle - Math.PI / 6)), (int) Math.round(tip.y - size * Math.sin(angle - Math.PI / 6)));
		Point right = new Point((int) Math.round(tip.x - size * Math.cos(angle + Math.PI / 6)), (int) Math.round(tip.y - size * Math.sin(angle + Math.PI / 6)));
		if (closed) {
			Polygon head = new Polygon(new int[] { tip.x, left.x, right.x }, new int[] { tip.y, left.y, right.y }, 3);
			g.setColor(bg);
			g.fillPolygon(head);
			g.setColor(fg);
			g.drawPolygon(head);
		}
		else {
			g.drawLine(tip.x, tip.y, left.x, left.y);
			g.drawLine(tip.x, tip.y, right.x, right.y);
		}
	}
}
