// Stand-in for the element UMLet's custom element compiler builds from a script. It always has the look
// of the project's script: a box with the three circles x, _ and + at the top left (centres 10, 30 and
// 50, radius 10) and the text lines below them.
package com.umlet.element;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.Graphics2D;

public class CustomElement extends GridElement {
	public CustomElement(Main main) {
		super(main);
	}

	@Override
	protected GridElement newInstance() {
		return new CustomElement(main);
	}

	@Override
	protected void paintElement(Graphics2D g) {
		paintBox(g, true);
		g.drawOval(0, 0, 20, 20);
		g.drawString("x", 6, 15);
		g.drawOval(20, 0, 20, 20);
		g.drawString("_", 27, 9);
		g.drawOval(40, 0, 20, 20);
		g.drawString("+", 45, 15);
		paintText(g, g.getFontMetrics().getHeight() + 20);
	}
}
