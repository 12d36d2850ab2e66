// Stand-in for UMLet's com.baselet.control.Main: the editor's one instance. It opens .uxf diagrams as
// tabs, loads the palettes found in <java.io.tmpdir>/palettes/ and hands out the custom element compiler.
package com.baselet.control;

import com.baselet.diagram.DiagramHandler;
import com.baselet.element.GridElement;
import com.baselet.gui.standalone.StandaloneGUI;
import com.umlet.element.Class;
import com.umlet.element.CustomElement;
import com.umlet.element.Relation;
import com.umlet.element.Text;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main {
	private static Main instance = null;

	private final StandaloneGUI gui;
	private final CustomElementCompiler customElementCompiler = new CustomElementCompiler();

	// Palettes in the order of the palette chooser; the palette names are their file names without .uxf.
	private final Vector<String> paletteNames = new Vector<String>();
	private final Vector<DiagramHandler> palettes = new Vector<DiagramHandler>();
	private DiagramHandler palette = null;

	/**
	 * The editor is built on the first call. Without a display (headless) it has no frame.
	 */
	public static synchronized Main getInstance() {
		if (instance == null)
			instance = new Main();
		return instance;
	}

	private Main() {
		gui = new StandaloneGUI(this);
		getPaletteNames();
	}

	public StandaloneGUI getGUI() {
		return gui;
	}

	/**
	 * The open diagrams, one per tab; a closed tab is no longer listed. Palettes are not diagrams.
	 */
	public List<DiagramHandler> getDiagrams() {
		return gui.getDiagramHandlers();
	}

	/**
	 * Reads the .uxf file and opens it as a new, selected tab. A file that can't be read is only reported.
	 */
	public void doOpen(String path) {
		DiagramHandler handler = readUxf(new File(path));
		if (handler != null)
			gui.addDiagram(handler);
	}

	/**
	 * Names of the .uxf files in <java.io.tmpdir>/palettes/; palette files that appeared since the last
	 * call are loaded and added to the palette chooser.
	 */
	public List<String> getPaletteNames() {
		File[] files = new File(System.getProperty("java.io.tmpdir"), "palettes").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName();
				if (!f.isFile() || !name.endsWith(".uxf") || paletteNames.contains(name.substring(0, name.length() - 4)))
					continue;
				DiagramHandler handler = readUxf(f);
				if (handler != null) {
					paletteNames.add(handler.getName());
					palettes.add(handler);
					gui.addPalette(handler);
				}
			}
		}
		return new Vector<String>(paletteNames);
	}

	/**
	 * Called by the palette chooser when its selection changes; -1 keeps the current palette.
	 */
	public void paletteSelected(int index) {
		if (index >= 0 && index < palettes.size())
			palette = palettes.get(index);
	}

	public DiagramHandler getPalette() {
		return palette;
	}

	public com.baselet.diagram.DrawPanel getPalettePanel() {
		return palette == null ? null : palette.getDrawPanel();
	}

	public CustomElementCompiler getCustomelementcompiler() {
		return customElementCompiler;
	}

	/**
	 * Disposes the editor's frame without exiting the JVM. The next getInstance builds a new editor.
	 */
	public void closeProgram() {
		if (gui.getMainFrame() != null)
			gui.getMainFrame().dispose();
		synchronized (Main.class) {
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * Reads zoom_level and the elements of a .uxf file into a new handler named after the file.
	 */
	private DiagramHandler readUxf(File file) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			String name = file.getName();
			if (name.toLowerCase().endsWith(".uxf"))
				name = name.substring(0, name.length() - 4);
			float zoom = 1.0f;
			NodeList zoomLevel = doc.getElementsByTagName("zoom_level");
			if (zoomLevel.getLength() > 0)
				zoom = Integer.parseInt(zoomLevel.item(0).getTextContent().trim()) / 10f;
			DiagramHandler handler = new DiagramHandler(this, name, zoom);

			NodeList elements = doc.getElementsByTagName("element");
			for (int i = 0; i < elements.getLength(); i++) {
				Element e = (Element) elements.item(i);
				GridElement ge = newElement(text(e, "type"));
				ge.setLocation(Integer.parseInt(text(e, "x")), Integer.parseInt(text(e, "y")));
				ge.setSize(Integer.parseInt(text(e, "w")), Integer.parseInt(text(e, "h")));
				ge.setPanelAttributes(text(e, "panel_attributes"));
				ge.setAdditionalAttributes(text(e, "additional_attributes"));
				ge.setHandlerAndInitListeners(handler);
				handler.getDrawPanel().addElement(ge);
			}
			return handler;
		} catch (Exception e) {
			System.err.println("UMLet: cannot open " + file + ": " + e);
			return null;
		}
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private GridElement newElement(String type) {
		type = type.trim();
		if (type.endsWith(".Relation"))
			return new Relation(this);
		else if (type.endsWith(".custom.Text"))
			return new Text(this);
		else if (type.contains("CustomElement"))
			return new CustomElement(this);
		else
			return new Class(this);
	}

	/**
	 * Stands in for UMLet's custom element compiler. The script is not compiled: every custom element
	 * gets the one look CustomElement draws.
	 */
	public class CustomElementCompiler {
		public GridElement genEntity(String code) {
			return new CustomElement(Main.this);
		}
	}
}
