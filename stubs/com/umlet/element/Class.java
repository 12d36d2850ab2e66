// Stand-in for UMLet's com.umlet.element.Class: a plain box with the text of its panel attributes.
package com.umlet.element;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.Graphics2D;

public class Class extends GridElement {
	public Class(Main main) {
		super(main);
	}

	@Override
	protected GridElement newInstance() {
		return new Class(main);
	}

	@Override
	protected void paintElement(Graphics2D g) {
		paintBox(g, true);
		paintText(g, 5 + g.getFontMetrics().getAscent());
	}
}
