// Stand-in for UMLet's com.baselet.diagram.DiagramHandler: one open diagram or palette, its name, zoom
// and draw panel.
package com.baselet.diagram;

import com.baselet.control.Main;

public class DiagramHandler {
	private final Main main;
	private final String name;
	private final float zoomFactor;
	private final DrawPanel drawPanel;

	/**
	 * @param name       the file name without .uxf
	 * @param zoomFactor zoom_level / 10
	 */
	public DiagramHandler(Main main, String name, float zoomFactor) {
		this.main = main;
		this.name = name;
		this.zoomFactor = zoomFactor;
		this.drawPanel = new DrawPanel(this);
	}

	public Main getMain() {
		return main;
	}

	public DrawPanel getDrawPanel() {
		return drawPanel;
	}

	public String getName() {
		return name;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}
}
