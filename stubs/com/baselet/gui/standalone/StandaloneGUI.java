// Stand-in for UMLet's com.baselet.gui.standalone.StandaloneGUI: the editor window's parts. A main split
// holds the diagram tabs on the left and, on the right, a split of the palette (chooser and panel) over the
// property pane. The frame is built only when a display exists and is never shown by the stand-in.
package com.baselet.gui.standalone;

import com.baselet.control.Main;
import com.baselet.diagram.DiagramHandler;
import com.baselet.diagram.DrawPanel;
import com.baselet.element.GridElement;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class StandaloneGUI {
	private final GuiBuilder guiBuilder;
	private final PropertyPane propertyPane = new PropertyPane();
	private JFrame mainFrame = null;

	public StandaloneGUI(Main main) {
		guiBuilder = new GuiBuilder(main, propertyPane);
		if (!GraphicsEnvironment.isHeadless()) {
			mainFrame = new JFrame("UMLet");
			mainFrame.setJMenuBar(new JMenuBar());
			mainFrame.getContentPane().add(guiBuilder.getMainSplit());
			mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			mainFrame.setSize(1000, 700);
		}
	}

	/**
	 * The draw panel of the selected diagram tab, or null while no diagram is open.
	 */
	public DrawPanel getCurrentDiagram() {
		Component tab = guiBuilder.diagramTabs.getSelectedComponent();
		return tab == null ? null : (DrawPanel) ((JScrollPane) tab).getViewport().getView();
	}

	public PropertyPane getPropertyPane() {
		return propertyPane;
	}

	public GuiBuilder getGuiBuilder() {
		return guiBuilder;
	}

	/**
	 * null when headless.
	 */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * The handlers of the open tabs, in tab order.
	 */
	public List<DiagramHandler> getDiagramHandlers() {
		Vector<DiagramHandler> handlers = new Vector<DiagramHandler>();
		for (int i = 0; i < guiBuilder.diagramTabs.getTabCount(); i++)
			handlers.add(((DrawPanel) ((JScrollPane) guiBuilder.diagramTabs.getComponentAt(i)).getViewport().getView()).getHandler());
		return handlers;
	}

	/**
	 * Adds the diagram as a new tab with a close button and selects it.
	 */
	public void addDiagram(DiagramHandler handler) {
		final JTabbedPane tabs = guiBuilder.diagramTabs;
		final JScrollPane scroll = new JScrollPane(handler.getDrawPanel());
		tabs.addTab(handler.getName(), scroll);
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		header.setOpaque(false);
		header.add(new JLabel(handler.getName()));
		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 3, 0, 3));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tabs.remove(scroll);
			}
		});
		header.add(close);
		tabs.setTabComponentAt(tabs.indexOfComponent(scroll), header);
		tabs.setSelectedComponent(scroll);
	}

	/**
	 * Adds a palette to the chooser; the first one added becomes the selected palette.
	 */
	public void addPalette(DiagramHandler handler) {
		guiBuilder.paletteCards.add(new JScrollPane(handler.getDrawPanel()), handler.getName());
		guiBuilder.paletteList.addItem(handler.getName());
	}

	/**
	 * The window's layout: diagram tabs | (palette chooser + palette over the property pane).
	 */
	public static class GuiBuilder {
		private final JTabbedPane diagramTabs = new JTabbedPane();
		private final JComboBox<String> paletteList = new JComboBox<String>();
		private final JPanel paletteCards = new JPanel(new CardLayout());
		private final JSplitPane rightSplit;
		private final JSplitPane mainSplit;

		private GuiBuilder(final Main main, PropertyPane propertyPane) {
			// Selecting a palette switches Main's current palette and the shown panel at once.
			paletteList.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					main.paletteSelected(paletteList.getSelectedIndex());
					if (paletteList.getSelectedItem() != null)
						((CardLayout) paletteCards.getLayout()).show(paletteCards, (String) paletteList.getSelectedItem());
				}
			});
			JPanel paletteArea = new JPanel(new BorderLayout());
			paletteArea.add(paletteList, BorderLayout.NORTH);
			paletteArea.add(paletteCards, BorderLayout.CENTER);
			rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, paletteArea, new JScrollPane(propertyPane.textArea));
			rightSplit.setResizeWeight(0.5);
			mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, diagramTabs, rightSplit);
			mainSplit.setResizeWeight(0.7);
		}

		public JComboBox<String> getPaletteList() {
			return paletteList;
		}

		public JSplitPane getMainSplit() {
			return mainSplit;
		}

		public JSplitPane getRightSplit() {
			return rightSplit;
		}
	}

	/**
	 * Shows the panel attributes of the selected element; edits are written back with setPanelAttributes.
	 */
	public static class PropertyPane {
		private final JTextArea textArea = new JTextArea();
		private GridElement element = null;
		private boolean updating = false;

		private PropertyPane() {
			textArea.setEditable(false);
			textArea.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					edited();
				}
				public void removeUpdate(DocumentEvent e) {
					edited();
				}
				public void changedUpdate(DocumentEvent e) {
				}
			});
		}

		private void edited() {
			if (!updating && element != null)
				element.setPanelAttributes(textArea.getText());
		}

		public JTextComponent getTextComponent() {
			return textArea;
		}

		/**
		 * Shows e's panel attributes, or nothing for null.
		 */
		public void switchToElement(GridElement e) {
			element = e;
			textArea.setEditable(e != null);
			show(e == null ? "" : e.getPanelAttributes());
		}

		/**
		 * Called when e's panel attributes were set; refreshes the text if e is the one shown.
		 */
		public void elementChanged(GridElement e) {
			if (e == element && !textArea.getText().equals(e.getPanelAttributes()))
				show(e.getPanelAttributes());
		}

		private void show(String text) {
			updating = true;
			textArea.setText(text);
			textArea.setCaretPosition(0);
			updating = false;
		}
	}
}
