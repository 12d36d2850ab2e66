// Stand-in for UMLet's text element (type com.umlet.element.custom.Text in .uxf files): its text lines
// without a border.
package com.umlet.element;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.Graphics2D;

public class Text extends GridElement {
	public Text(Main main) {
		super(main);
	}

	@Override
	protected GridElement newInstance() {
		return new Text(main);
	}

	@Override
	protected void paintElement(Graphics2D g) {
		paintBox(g, false);
		paintText(g, g.getFontMetrics().getAscent());
	}
}
