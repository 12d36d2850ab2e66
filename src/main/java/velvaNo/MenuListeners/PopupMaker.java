/*
 * Builds the right-click popup menus and left-click handlers that let a user edit nodes on three
 * UML diagrams: the speech act level, the action level and the instance level. Each public entry
 * point takes a node, chains private helpers that each append a group of menu items, and attaches
 * the finished menu and mouse listeners to the node's GridElement component. Each menu item wraps
 * an anonymous ActionEventRunner or MouseEventRunner through makeActionListener, makeMouseListener
 * or a SpecialMouseListener, so the real work runs only when the user picks the item. All of them
 * read the static gI and isTestSuite fields at that moment, which the constructor must set first.
 * Most edits end with gI.manager.reset on the changed diagram so the display is redrawn.
 */
package velvaNo.MenuListeners;

import casa.util.CASAUtil;
import casa.util.Pair;
import casa.util.Trace;

import velvaNo.GraphicalInterface;
import velvaNo.LispTokenizer;
import velvaNo.PopupForMetaVar;
import velvaNo.lispTree.AbstractLispFile;
import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlAgentBox;
import velvaNo.umlTree.UmlBlankNode;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditional;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlConversationInstance;
import velvaNo.umlTree.UmlConversationSpeechAct;
import velvaNo.umlTree.UmlFileNode;
import velvaNo.umlTree.UmlLispVariable;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlObjectValue;
import velvaNo.umlTree.UmlPolicy;
import velvaNo.umlTree.UmlPolicyAction;
import velvaNo.umlTree.UmlPolicySpeechAct;

import com.baselet.diagram.DiagramHandler;
import com.baselet.diagram.DrawPanel;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PopupMaker
{
    /**
     * Static, so it is shared by every PopupMaker and by the static listener factories. The
     * anonymous runners read it when they fire, not when the menu is built.
     */
    private static GraphicalInterface gI;
    /**
     * Passed on to the error and parsing helpers. In deleteNodeFromTemplatesSpeechAct it also
     * replaces the confirmation dialog with an automatic OK.
     */
    private static boolean isTestSuite;
    
    /**
     * Writes the two statics, so the most recently constructed instance decides gI and isTestSuite
     * for every menu, including menus built earlier by other instances.
     */
    public PopupMaker(GraphicalInterface gI, boolean isTestSuite)
    {
        PopupMaker.gI = gI;
        PopupMaker.isTestSuite = isTestSuite;
    }
    /**
     * Refreshes the instance, speech act and action diagrams in that order. Each refresh is
     * independent, so the order only affects which diagram is redrawn first.
     */
    public void refreshAll()
    {
        this.refreshInstance();
        this.refreshSpeechAct();
        this.refreshAction();
    }
    
    /**
     * Pushes the diagram's visibility settings to its nodes before resetting the manager. The null
     * second argument resets with no focus node, whereas other calls pass the node to center on.
     */
    public void refreshInstance()
    {
        gI.instanceDiagram.propogateVisibilitySettings();
        gI.manager.reset(gI.instanceDiagram, null);
    }
    
    /**
     * Same two steps as refreshInstance, applied to the speech act diagram.
     */
    public void refreshSpeechAct()
    {
        gI.speechActDiagram.propogateVisibilitySettings();
        gI.manager.reset(gI.speechActDiagram, null);
    }
    
    /**
     * Same two steps as refreshInstance, applied to the action level diagram.
     */
    public void refreshAction()
    {
        gI.actionLevelDiagram.propogateVisibilitySettings();
        gI.manager.reset(gI.actionLevelDiagram, null);
    }
    
    
    /**
     * creates a mouse listener to be attached to a UMLNode's main part.
     * The listener allows the surrounding method to register the implementation
     * of specific events and ties them to the mouse released event.
     * 
     * @param r
     *            the runnable class to setup
     * @param diagram
     *            which diagram the click occurred on
     * @return the mouseListener wrapping the passed in runnable
     */
    public static MouseListener makeMouseListener(final MouseEventRunner r, final UmlNode diagram)
    {
        // Only the release handler does anything. Presses, clicks, enters and exits are ignored,
        // so the runner fires once per button release, whichever button it was. Each call returns
        // a new listener, and the diagram argument is not read inside it.
        return new MouseListener()
        {
            
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // The event is handed to the runner before run, so run's code can read the
                // coordinates and button of this release.
                r.setE(e);
                r.run();
            }
            
            @Override
            public void mousePressed(MouseEvent e)
            {
            }
            
            @Override
            public void mouseExited(MouseEvent e)
            {
            }
            
            @Override
            public void mouseEntered(MouseEvent e)
            {
            }
            
            @Override
            public void mouseClicked(MouseEvent e)
            {
            }
        };
    }
    
    /**
     * creates an action listener to be attached to a options item on the popup
     * menu for a UmlNode.
     * 
     * @param r
     *            the runnable class to setup
     * @return the actionListener wrapping the passed in runnable
     */
    public static ActionListener makeActionListener(final ActionEventRunner r)
    {
        // Each selection of the menu item passes its ActionEvent to the runner and then runs it. A
        // new listener is made per call, so two items never share one.
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                r.setE(e);
                r.run();
            }
        };
    }
    
    /**
     * calls the specifc menu options for the passed in
     * node from the speech act level diagram.
     * 
     * @param n
     *            the node to add menu options and listeners to
     */
    public void speechMouseListeners(UmlNode n)
    {
        // The topmost parent and the handler are captured as finals because the runners below read
        // them later, at click time. The ToolTipListener is also handed to the special-option
        // helpers, which ask it which part of the node lies under a click.
        final UmlNode diagram = n.getTopmostParent();
        final DiagramHandler handler = n.getHandler();
        // create right click popup menu for link
        JPopupMenu popupMenu = new JPopupMenu();
        GridElement el = n.getElement();
        final ToolTipListener ttl = new ToolTipListener(n.getMenu(),
                "speech");
        ttl.setNode(n);
        el.getComponent().addMouseMotionListener(ttl);
        
        // Sections go in a fixed order: help and focus, then the template options, then the child
        // options, then type-specific extras. The template and child options are always added, but
        // each group is disabled unless its own parent test passes.
        popupMenu = this.addGeneralSpeechActMenuOptions(popupMenu, n, diagram);
        popupMenu.addSeparator();
        // add options for conversation|comment|code
        // editing outside of using popup items
        // delete from templates option (disabled unless the parent is the blank node)
        popupMenu = this.addTopParentOnlySpeechActMenuOptions(popupMenu, n,
                diagram);
        popupMenu.addSeparator();
        // add options for children outside of child only
        // (unlink, change ordinality)
        popupMenu = this.addTopChildrenOnlySpeechActMenuOptions(popupMenu, n,
                diagram);
        
        // A node directly under the blank node is a top-level template. A node whose parent
        // conversation is top-level is a child of that template. Any deeper node gets neither
        // extra group.
        if (n.getParent() instanceof UmlBlankNode)
            // documentation, comments and adding nodes
            popupMenu = this.addSpecialSpeechActParentMenuOptions(popupMenu, n,
                    diagram, ttl);
        else if (n.getParentConversation() != null
                && n.getParentConversation().getParent() instanceof UmlBlankNode)
            // options for children of the top most conversation
            popupMenu = this.addSpecialSpeechActChildMenuOptions(popupMenu, n,
                    diagram, ttl);
        
        // Only conversations and conditionals get the header-button handler, which also starts
        // highlighting on left clicks lower in the node.
        if (n instanceof UmlConversation || n instanceof UmlConditional)
        {
            // minimize/maximize/delete buttons
            MouseEventRunner rButtons = new MouseEventRunner()
            {
                // The button strip in unzoomed pixels runs from x 0 to 60 and y 0 to 20. Every
                // bound is multiplied by the zoom factor before it is compared with the raw event
                // position.
                int minX = 0;
                int minY = 0;
                int maxX = 60;
                int maxY = 20;
                
                /**
                 * runs the mouse listener to try for minimize, maximize,
                 * close.
                 * Also initiates highlighting if the user has clicked in an
                 * appropriate location.
                 */
                public void run()
                {
                    int x = me.getX(); // get the X from the event
                    int y = me.getY();
                    float zoomLevel = handler.getZoomFactor();
                    if (me.getButton() == MouseEvent.BUTTON1) // left click
                    {
                        // if the y is within the min/max button range
                        if ((y >= minY * zoomLevel)
                                && (y <= maxY * zoomLevel))
                        {
                            if ((x >= minX * zoomLevel)
                                    && (x <= maxX * zoomLevel))
                                gI.executeMinMaxCloseOp(n, x);
                        }
                        else if (y > (maxY + 20) * zoomLevel
                                && y < n.getHeight() * zoomLevel)
                            gI.tryHighlights(n, y);
                    }
                }
            };
            el.getComponent().addMouseListener(
                    PopupMaker.makeMouseListener(rButtons, diagram));
        }
        // setComponentPopupMenu replaces any earlier popup on this component. The mouse and motion
        // listeners above are added rather than replaced, so calling this twice for the same node
        // leaves both sets active.
        el.getComponent().setComponentPopupMenu(popupMenu);
    }
    
    /**
     * Adds Help and Set As Focus. Both are always enabled and do not depend on where the node
     * sits.
     */
    private JPopupMenu addGeneralSpeechActMenuOptions(JPopupMenu popupMenu,
            final UmlNode n, final UmlNode diagram)
    {
        // help (constructs popup menu)
        ActionEventRunner rHelp = new ActionEventRunner()
        {
            public void run()
            {
                // The text area's preferred size is pinned at 1000 by 1000 inside a 600 by 500
                // scroll pane, so long help text scrolls instead of stretching the dialog. Types
                // that getHelpForNode does not cover show an empty area.
                JPanel jp = new JPanel();
                // Stacks the label, the strut and the text vertically.
                jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
                JLabel label = new JLabel("How To Use This Node:");
                label.setAlignmentX(Component.LEFT_ALIGNMENT);
                label.setAlignmentY(Component.TOP_ALIGNMENT);
                jp.add(label);
                jp.add(Box.createVerticalStrut(15));
                JTextArea jtb = new JTextArea(getHelpForNode(n));
                jtb.setAlignmentX(Component.LEFT_ALIGNMENT);
                jtb.setAlignmentY(Component.TOP_ALIGNMENT);
                jtb.setEditable(false);
                jtb.setSize(1000, 1000);
                jtb.setPreferredSize(jtb.getSize());
                JScrollPane jsp = new JScrollPane(jtb);
                jsp.setAlignmentX(Component.LEFT_ALIGNMENT);
                jsp.setAlignmentY(Component.TOP_ALIGNMENT);
                jsp.setPreferredSize(new Dimension(600, 500));
                jp.add(jsp);
                jp.setPreferredSize(new Dimension(600, 500));
                jp.validate();
                // A single-button dialog used only for display; its return value is discarded.
                JOptionPane.showConfirmDialog(gI.jf, jp,
                        "Help Documentation", JOptionPane.DEFAULT_OPTION);
                
            }
        };
        JMenuItem jmi = new JMenuItem("Help");
        jmi.setToolTipText("information on how to use this node");
        jmi.addActionListener(PopupMaker.makeActionListener(rHelp));
        popupMenu.add(jmi);
        
        // set as focus (constructs popup menu)
        ActionEventRunner rFocus = new ActionEventRunner()
        {
            public void run()
            {
                // Uses the topmost parent captured when the menu was built as the diagram to
                // refocus.
                gI.setAsFocus(diagram, n);
            }
        };
        jmi = new JMenuItem("Set As Focus");
        jmi.addActionListener(PopupMaker.makeActionListener(rFocus));
        popupMenu.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * Adds four template-level items: delete, save, revert and remove. They are enabled only when
     * the node sits directly under the blank node, and that test is made once, when the menu is
     * built.
     */
    private JPopupMenu addTopParentOnlySpeechActMenuOptions(
            JPopupMenu popupMenu, final UmlNode n, final UmlNode diagram)
    {
        boolean activateOptions = false;
        if (n.getParent() instanceof UmlBlankNode)
            activateOptions = true;
        
        // delete from templates (constructs popup menu)
        ActionEventRunner rDelete = new ActionEventRunner()
        {
            public void run()
            {
                // Delegates to deleteNodeFromTemplatesSpeechAct, which asks for confirmation
                // itself.
                deleteNodeFromTemplatesSpeechAct(n);
            }
        };
        JMenuItem jmi = new JMenuItem("Delete From Templates");
        jmi.addActionListener(PopupMaker.makeActionListener(rDelete));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        // save node changes (constructs popup menu)
        ActionEventRunner rUpdate = new ActionEventRunner()
        {
            public void run()
            {
                // The template is saved under the node's name only when updateDiagramChanges
                // reports success. Otherwise an error is shown and the stored template is left as
                // it was.
                if (n.updateDiagramChanges(gI))
                    gI.saveTemplateChanges(n.getName());
                else
                    UmlNode.errorMessage(
                            "Errors Prevent This Node From Being Saved ",
                            isTestSuite);
            }
        };
        jmi = new JMenuItem("Save Changes To Template");
        jmi.setToolTipText("updates the template this represents");
        jmi.addActionListener(PopupMaker.makeActionListener(rUpdate));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        // restore replace (constructs popup menu)
        ActionEventRunner rRevert = new ActionEventRunner()
        {
            // On OK the node is taken off the diagram first and only then looked up by name, in
            // the local commands and in the imports. If neither has it, the error dialog is shown
            // and the method returns with the node already removed.
            public void run()
            {
                JPanel jp = new JPanel();
                jp.add(new JLabel("Are you sure you want to revert this node?"));
                int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                        "Undo Changes?", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION)
                {
                    diagram.removeChild(n);
                    // The error label names the kind by type: UmlConversation is a conversation,
                    // UmlCodeNode a code block, and any other type a comment block.
                    if (gI.lispCommandNodes.getCommand(n.getName()) == null
                            && gI.searchThroughImports(n.getName()) == null)
                    {
                        JPanel jp2 = new JPanel();
                        jp2.add(new JLabel(
                                "There is no "
                                        + (n instanceof UmlConversation
                                                ? "conversation"
                                                : n instanceof UmlCodeNode
                                                        ? "code block"
                                                        : "comment block")
                                        + " in templates by the name: "
                                        + n.getName()));
                        JOptionPane.showConfirmDialog(gI.jf, jp2, "Error",
                                JOptionPane.OK_CANCEL_OPTION);
                        return;
                    }
                    else if (n instanceof UmlConversation)
                    {
                        // The node is rebuilt from its template with the matching parser.
                        // Conversations go by plain name. Comment and other nodes get their name
                        // with the fixed prefix string each parser is given here.
                        gI.conversationParser(n.getName(), diagram);
                    }
                    else if (n instanceof UmlCommentNode)
                        gI.commentNodeParser(
                                "Comment Node:\n" + n.getName(), diagram);
                    else
                        gI.codeNodeParser(
                                "Generic Code Node:\n" + n.getName(), diagram);
                }
            }
        };
        jmi = new JMenuItem("Revert to Template");
        jmi.addActionListener(PopupMaker.makeActionListener(rRevert));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        // remove from diagram (constructs popup menu)
        ActionEventRunner rRemove = new ActionEventRunner()
        {
            // Builds a two-line, one-column confirmation panel. removeNodeFromDiagram shows it and
            // performs the removal only on OK.
            public void run()
            {
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(0, 1));
                jp.add(new JLabel("Are you sure you want to remove this node?"));
                jp.add(new JLabel("Unsaved changes will not be retained."));
                removeNodeFromDiagram(n, gI.speechActDP, jp,
                        "Remove From Diagram");
            }
        };
        jmi = new JMenuItem("Remove From Diagram");
        jmi.addActionListener(PopupMaker.makeActionListener(rRemove));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * Adds unlink and reorder items. They are enabled only when the node has a parent conversation
     * and that conversation sits directly under the blank node.
     */
    private JPopupMenu addTopChildrenOnlySpeechActMenuOptions(
            JPopupMenu popupMenu, final UmlNode n, final UmlNode diagram)
    {
        boolean activateOptions = false;
        // The null check comes first because a node with no parent conversation cannot be a child
        // of a top-level one.
        if (n.getParentConversation() != null)
            if (n.getParentConversation().getParent() instanceof UmlBlankNode)
                activateOptions = true;
            
        // unlink from parent (constructs popup menu)
        ActionEventRunner rUnlink = new ActionEventRunner()
        {
            // Unlinking uses the same removal path as Remove From Diagram, with different wording.
            // The parent's stored code is not re-parsed, as the dialog tells the user.
            public void run()
            {
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(0, 1));
                jp.add(new JLabel("Are you sure you want to unlink this node?"));
                jp.add(new JLabel(
                        "It will no longer appear as a child however changes to the parent"));
                jp.add(new JLabel(
                        "will not be reflected without a call to 'Parse Diagram Changes'."));
                removeNodeFromDiagram(n, gI.speechActDP, jp,
                        "Unlink Child");
            }
        };
        JMenuItem jmi = new JMenuItem("Unlink from parent");
        jmi.addActionListener(PopupMaker.makeActionListener(rUnlink));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        // change Ordinality (constructs popup menu)
        ActionEventRunner rOrdinality = new ActionEventRunner()
        {
            // Offers only sibling indices that keep instantiating (global) policies ahead of all
            // others. If siblings are [G0, G1, N2, N3] with G global and N not, moving G1 offers
            // indices 0 and 1, and moving N3 offers 2 and 3. The node's own index is always among
            // the choices.
            public void run()
            {
                JPanel myPanel = new JPanel();
                myPanel.add(new JLabel("Specify new position:"));
                
                JComboBox<String> options = new JComboBox<String>();
                for (int i = 0; i < n.getParent().getMyUmlChildren()
                        .size(); i++)
                {
                    // This branch applies when the node is a global policy, or a conditional whose
                    // then or else child is a global policy. Such a node may only take an index
                    // now held by a sibling of the same kind.
                    if ((n instanceof UmlPolicy
                            && ((UmlPolicySpeechAct) n).isGlobal())
                            || (n instanceof UmlConditional
                                    && ((((UmlConditional) n).getThenChild() != null
                                            && ((UmlConditional) n).getThenChild() instanceof UmlPolicy
                                            && ((UmlPolicySpeechAct) ((UmlConditional) n).getThenChild()).isGlobal())
                                            || (((UmlConditional) n).getElseChild() != null
                                                    && ((UmlConditional) n).getElseChild() instanceof UmlPolicy
                                                    && ((UmlPolicySpeechAct) ((UmlConditional) n).getElseChild()).isGlobal()))))
                    {
                        // only add if the node is
                        // an instantiating policy
                        // or contains one as a
                        // descendant.
                        if (n.getParent().getMyUmlChildren().get(i) instanceof UmlPolicy
                                && ((UmlPolicySpeechAct) n.getParent().getMyUmlChildren().get(i)).isGlobal()
                                || n.getParent().getMyUmlChildren().get(i) instanceof UmlConditional
                                        && ((((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild() != null
                                                && ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild() instanceof UmlPolicy
                                                && ((UmlPolicySpeechAct) ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild()).isGlobal())
                                                || (((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild() != null
                                                        && ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild() instanceof UmlPolicy
                                                        && ((UmlPolicySpeechAct) ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild()).isGlobal())))
                            options.addItem("index " + i);
                    }
                    // if the new position is
                    // before all globals
                    else if ((!(n.getParent().getMyUmlChildren().get(i) instanceof UmlPolicy)
                            || !((UmlPolicySpeechAct) n.getParent().getMyUmlChildren().get(i)).isGlobal())
                            && (!(n.getParent().getMyUmlChildren().get(i) instanceof UmlConditional)
                                    || ((((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild() == null
                                            || !(((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild() instanceof UmlPolicy)
                                            || !((UmlPolicySpeechAct) ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getElseChild()).isGlobal())
                                            && (((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild() == null
                                                    || !(((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild() instanceof UmlPolicy)
                                                    || !((UmlPolicySpeechAct) ((UmlConditional) n.getParent().getMyUmlChildren().get(i)).getThenChild()).isGlobal()))))
                        options.addItem("index " + i);
                }
                myPanel.add(options);
                int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                        "Change Ordinality", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION)
                {
                    // "index " is six characters, so substring(6) leaves the number: "index 3"
                    // becomes 3. A move is made only when the chosen index differs from the node's
                    // current one.
                    int selection = Integer
                            .parseInt(((String) options.getSelectedItem())
                                    .substring(6));
                    if (selection != n.getParent().getMyUmlChildren()
                            .indexOf(n))
                        changePositionOfChild(n, selection);
                    
                }
            }
        };
        jmi = new JMenuItem("Change Ordinality");
        jmi.addActionListener(PopupMaker.makeActionListener(rOrdinality));
        jmi.setEnabled(activateOptions);
        popupMenu.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * Adds extras for top-level nodes. Conversations and policies get Edit Documentation, and
     * conversations also get Edit Comments and the Add Node submenu. Other types get nothing here.
     */
    private JPopupMenu addSpecialSpeechActParentMenuOptions(
            JPopupMenu popupMenu, final UmlNode n, final UmlNode diagram,
            final ToolTipListener ttl)
    {
        if (n instanceof UmlConversation || n instanceof UmlPolicy)
        {
            popupMenu.addSeparator();
            ActionEventRunner rDocumentation = new ActionEventRunner()
            {
                public void run()
                {
                    setDocumentationSpeechAct(n);
                }
            };
            JMenuItem jmi = new JMenuItem("Edit Documentation");
            jmi.addActionListener(PopupMaker.makeActionListener(rDocumentation));
            popupMenu.add(jmi);
        }
        if (n instanceof UmlConversation)
        {
            // edit comments
            MouseEventRunner rComments = new MouseEventRunner()
            {
                // Reacts only to a left-button release on the menu item. The ToolTipListener maps
                // the stored y and the zoom to a display name and the command node under it. When
                // no command node is found, the whole conversation's Lisp representation is edited
                // instead.
                public void run()
                {
                    if (me.getButton() == MouseEvent.BUTTON1) // left click
                    {
                        float zoomLevel = n.getHandler().getZoomFactor();
                        Pair<String, LispCommandNode> focus = ttl
                                .getFocusObject(n, ycoord, zoomLevel);
                        JTextArea tb = new JTextArea();
                        
                        if (focus.getSecond() == null)
                            focus.setSecond(n.getLispRepresentation());
                        
                        // Existing comments are listed one per line. When there are none, a
                        // placeholder beginning with a semicolon is shown so the box starts as
                        // valid comment text.
                        String text = "";
                        for (CommentNode c : focus.getSecond().getComments())
                            text += c.toString() + "\n";
                        if (text.length() == 0)
                            text = ";don't forget the semicolon!";
                        tb.setText(text);
                        tb.setSize(1000, 1000);
                        tb.setPreferredSize(tb.getSize());
                        JScrollPane jsp = new JScrollPane(tb);
                        jsp.setPreferredSize(new Dimension(500, 100));
                        JPanel myPanel = new JPanel();
                        myPanel.add(new JLabel(
                                "Edit the comments as desired for '"
                                        + focus.getFirst()
                                        + "' then press OK"));
                        myPanel.add(jsp);
                        myPanel.setLayout(new GridLayout(2, 1));
                        int result = JOptionPane.showConfirmDialog(gI.jf,
                                myPanel, "Edit Comments",
                                JOptionPane.OK_CANCEL_OPTION);
                        if (result == JOptionPane.OK_OPTION)
                        {
                            // The edited text is parsed by a fresh tokenizer. A thrown exception
                            // or a null result shows the tokenizer's message and leaves the
                            // comments unchanged.
                            ArrayList<CommentNode> comments = new ArrayList<CommentNode>();
                            Vector<Pair<String, LispCommandNode>> parsedComments = null;
                            // kick back if a failure in parsing occurs
                            try
                            { // collect the comments to be attached to this
                              // node
                                LispTokenizer tokenizer = new LispTokenizer();
                                parsedComments = tokenizer
                                        .parseFile(tb.getText(), isTestSuite);
                                // parseFile gives null on a parse error and keeps the reason in logError
                                if (parsedComments == null)
                                    throw new Exception(tokenizer.logError);
                            }
                            catch (Exception e)
                            { UmlNode.errorMessageLisp(
                                    "the provided comments where the following occurred:\n"
                                            + e.getMessage()
                                            + "\nno update will be performed",
                                    isTestSuite);
                                return;
                            }
                            // add the comments to the function obj
                            for (Pair<String, LispCommandNode> comment : parsedComments)
                                if (comment
                                        .getSecond() instanceof CommentNode)
                                {
                                    // add a new line to the start of each comment
                                    ((CommentNode) comment.getSecond()).setNextLine();
                                    // add node
                                    comments.add(
                                            (CommentNode) comment.getSecond());
                                }
                            
                            // since defuns can only have comments that preceed
                            // them no need to evaluate for order
                            focus.getSecond().clearComments();
                            focus.getSecond().addAllComments(comments);
                            // update so comments are on different lines
                            focus.getSecond().organizeComments();
                        }
                    }
                }
            };
            // The item is driven by a SpecialMouseListener built around rComments rather than by
            // makeActionListener. That listener is the one given the y position recorded on the
            // node.
            JMenuItem jmi = new JMenuItem("Edit Comments");
            jmi.setToolTipText(
                    "edit comments associated with the focus variable");
            // getFocusObject picks the focused part from ycoord. The click listener below keeps
            // that y up to date: a click or release on the node while its popup menu is showing
            // stores its y in every SpecialMouseListener on this item.
            jmi.addMouseListener(
                    new SpecialMouseListener(rComments, diagram,
                            n.getElement().getComponent()));
            // The item is kept in a final local so the node listener below can reach its mouse
            // listeners.
            final JMenuItem commentsItem = jmi;
            // add listener to update location for menu item
            n.getElement().getComponent().addMouseListener(new MouseListener()
            {
                
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // where the menu opens on the press, the release is what reaches the node
                    mouseClicked(e);
                }
                
                @Override
                public void mousePressed(MouseEvent e)
                {
                }
                
                @Override
                public void mouseExited(MouseEvent e)
                {
                }
                
                @Override
                public void mouseEntered(MouseEvent e)
                {
                }
                
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // The node's popup is the one set by speechMouseListeners. A y value is
                    // recorded only while that popup is visible, so ordinary clicks on the node
                    // leave the stored position alone.
                    JPopupMenu nodeMenu = n.getElement().getComponent()
                            .getComponentPopupMenu();
                    if (nodeMenu.isVisible())
                    {
                        // Every SpecialMouseListener on the item receives the same y. Only the one
                        // added above is expected, but none is skipped.
                        for (MouseListener ml : commentsItem.getMouseListeners())
                        {
                            if (ml instanceof SpecialMouseListener)
                            {
                                ((SpecialMouseListener) ml).setY(e.getY());
                            }
                        }
                    }
                }
            });
            popupMenu.add(jmi);
            
            // add nodes
            popupMenu = addNodesMenuForSpeechAct(popupMenu, n,
                    diagram);
        }
        return popupMenu;
    }
    
    /**
     * Adds extras for children of a top-level conversation: swap and add for conditionals; open,
     * bind and unbind for conversations; documentation and comments for policies. Other types add
     * nothing.
     */
    private JPopupMenu addSpecialSpeechActChildMenuOptions(
            JPopupMenu popupMenu, final UmlNode n, final UmlNode diagram,
            ToolTipListener ttl)
    {
        if (n instanceof UmlConditional)
        {
            // add swap then-else
            popupMenu.addSeparator();
            ActionEventRunner rSwapConditionPosition = new ActionEventRunner()
            {
                public void run()
                {
                    ((UmlConditional) n).swapChildren();
                    // reset display
                    gI.manager.reset(diagram, n);
                }
            };
            JMenuItem jmi = new JMenuItem("Swap Then-Else");
            jmi.setToolTipText(
                    "trades nodes between the true and false branches");
            jmi.addActionListener(
                    PopupMaker.makeActionListener(rSwapConditionPosition));
            popupMenu.add(jmi);
            
            // add nodes
            popupMenu = addNodesMenuForSpeechAct(popupMenu, n,
                    diagram);
        }
        else if (n instanceof UmlConversation)
        {
            // open/edit conversation
            popupMenu.addSeparator();
            ActionEventRunner rEditConversation = new ActionEventRunner()
            {
                public void run()
                {
                    // Looks for a top-level diagram child with the same name, ignoring case, so an
                    // already-open conversation is reused. Only when none is found is the template
                    // parsed onto the diagram under its trimmed name.
                    UmlConversationSpeechAct c = null;
                    // check if this conversation already exists on the diagram
                    for (UmlNode node : diagram.getMyUmlChildren())
                        if (node.getName().equalsIgnoreCase(n.getName()))
                        {
                            c = (UmlConversationSpeechAct) node;
                            break;
                        }
                    
                    // if it doesn't we must parse it anew
                    if (c == null)
                        c = gI.conversationParser(n.getName().trim(),
                                diagram);
                    gI.setAsFocus(diagram, c);
                }
            };
            JMenuItem jmi = new JMenuItem("Open For Editing");
            jmi.addActionListener(
                    PopupMaker.makeActionListener(rEditConversation));
            // prevents opening an imported conversation
            if (((UmlConversation) n).isImported())
            {
                jmi.setEnabled(false);
                jmi.setToolTipText("open "
                        + ((UmlConversation) n).getImportFile() + " to edit");
            }
            else
                jmi.setToolTipText("opens the selected conversation");
            popupMenu.add(jmi);
            
            ActionEventRunner rBindVars = new ActionEventRunner()
            {
                // The child list shows each error-free value found under the child's "state" or
                // "binds" entries in its first attribute group, labeled like "STATE: x". The
                // parent list is built the same way from the parent conversation.
                public void run()
                {
                    JPanel myPanel = new JPanel();
                    myPanel.setLayout(new GridLayout(2, 1));
                    myPanel.add(new JLabel(
                            "Select Bindings to Create. (Note that this will override any previous bindings)"));
                    JPanel subP = new JPanel();
                    subP.add(new JLabel("Child Variable:"));
                    JComboBox<String> options = new JComboBox<String>();
                    
                    // add all non error states of the childs conversation
                    for (UmlLispVariable var : n
                            .getMyUmlAttributes().get(0)
                                    .getChildren())
                    {                    
                        if (var.getStringParse().getParam1()
                                .equalsIgnoreCase("state") || var.getStringParse().getParam1()
                        .equalsIgnoreCase("binds"))
                        {
                            for (UmlLispVariable val : var.getChildren())
                                if (!val.getStringParse().hasErrors())
                                {
                                    
                                    options.addItem(var.getStringParse()
                                            .getParam1().toUpperCase() + ": "  + val.getStringParse().getParam1());
                                }
                        }
                    }
                    // The prototype value fixes the combo box width no matter how long or short
                    // the entries are.
                    options.setPrototypeDisplayValue(
                            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    subP.add(options);
                    subP.add(Box.createHorizontalStrut(15));
                    subP.add(new JLabel("Parent Variable:"));
                    JComboBox<String> options2 = new JComboBox<String>();
                    for (UmlLispVariable var : n
                            .getParentConversation().getMyUmlAttributes()
                            .get(0).getChildren())
                        if (var.getStringParse().getParam1()
                                .equalsIgnoreCase("state") || var.getStringParse().getParam1()
                                .equalsIgnoreCase("binds"))
                    {
                        for (UmlLispVariable val : var.getChildren())
                            if (!val.getStringParse().hasErrors())
                            {
                                
                                options2.addItem(var.getStringParse()
                                        .getParam1().toUpperCase() + ": "  + val.getStringParse().getParam1());
                            }
                    }
                    options2.setPrototypeDisplayValue(
                            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    subP.add(options2);
                    myPanel.add(subP);
                    int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                            "Bind Variables", JOptionPane.OK_CANCEL_OPTION);
                    // an empty list has nothing selected, and nothing is bound
                    if (result == JOptionPane.OK_OPTION && options.getSelectedItem() != null
                            && options2.getSelectedItem() != null)
                    {
                        // Cuts through the first colon and trims, then through the first plus:
                        // "BINDS: +foo" becomes "+foo", then "foo". The two bare names go to
                        // performBinding, child first.
                        String selection = (String) options.getSelectedItem();
                        selection = selection
                                .substring(selection.indexOf(":") + 1).trim();
                        String selection2 = (String) options2.getSelectedItem();
                        selection2 = selection2
                                .substring(selection2.indexOf(":") + 1).trim();
                        if (selection.contains("+"))
                            selection = selection
                                    .substring(selection.indexOf("+") + 1);
                        if (selection2.contains("+"))
                            selection2 = selection2
                                    .substring(selection2.indexOf("+") + 1);
                        performBinding(selection, selection2, n);
                    }
                }
            };
            ActionEventRunner rRemoveBinds = new ActionEventRunner()
            {
                // Same child list as Bind Variables, but the entries carry no kind prefix, so only
                // a leading plus has to be stripped.
                public void run()
                {
                    JPanel myPanel = new JPanel();
                    myPanel.setLayout(new GridLayout(2, 1));
                    myPanel.add(new JLabel("Select Binding to Remove"));
                    JPanel subP = new JPanel();
                    subP.add(new JLabel("Child Variable:"));
                    JComboBox<String> options = new JComboBox<String>();
                    
                    // add all non error states of the child conversation
                    for (UmlLispVariable var : n
                            .getMyUmlAttributes().get(0)
                                    .getChildren())
                        if (var.getStringParse().getParam1()
                                .equalsIgnoreCase("state") || var.getStringParse().getParam1()
                        .equalsIgnoreCase("binds"))
                    {
                        for (UmlLispVariable val : var.getChildren())
                            if (!val.getStringParse().hasErrors())
                            {
                                
                                options.addItem(val.getStringParse().getParam1());
                            }
                    }
                    options.setPrototypeDisplayValue(
                            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    subP.add(options);
                    myPanel.add(subP);
                    // This dialog is shown with no parent component, unlike the others here.
                    int result = JOptionPane.showConfirmDialog(null, myPanel,
                            "Remove Binding", JOptionPane.OK_CANCEL_OPTION);
                    if (result == JOptionPane.OK_OPTION && options.getSelectedItem() != null)
                    {
                        String selection = (String) options.getSelectedItem();
                        if (selection.contains("+"))
                            selection = selection
                                    .substring(selection.indexOf("+") + 1);
                        removeBinding(selection, n);
                    }
                }
            };
            // Both binding items are always enabled. Whether a binding is allowed is decided
            // later, in performBinding.
            jmi = new JMenuItem("Bind Variables");
            jmi.addActionListener(PopupMaker.makeActionListener(rBindVars));
            popupMenu.add(jmi);
            jmi = new JMenuItem("Remove Binding");
            jmi.addActionListener(PopupMaker.makeActionListener(rRemoveBinds));
            popupMenu.add(jmi);
        }
        else if (n instanceof UmlPolicy)
        {
            popupMenu.addSeparator();
            // edit documentation
            ActionEventRunner rDocumentation = new ActionEventRunner()
            {
                public void run()
                {
                    setDocumentationSpeechAct(n);
                }
            };
            JMenuItem jmi = new JMenuItem("Edit Documentation");
            jmi.setToolTipText("edit the doc string for the policy");
            jmi.addActionListener(PopupMaker.makeActionListener(rDocumentation));
            popupMenu.add(jmi);
            
            // edit comments
            MouseEventRunner rComments = new MouseEventRunner()
            {
                // Same flow as the conversation comment editor: focus lookup by stored y,
                // comment-only parse, then a full replacement of the focused node's comments.
                public void run()
                {
                    if (me.getButton() == MouseEvent.BUTTON1) // left click
                    {
                        float zoomLevel = n.getHandler().getZoomFactor();
                        Pair<String, LispCommandNode> focus = ttl
                                .getFocusObject(n, ycoord, zoomLevel);
                        JTextArea tb = new JTextArea();
                        
                        if (focus.getSecond() == null)
                            focus.setSecond(n.getLispRepresentation());
                        
                        String text = "";
                        for (CommentNode c : focus.getSecond().getComments())
                            text += c.toString() + "\n";
                        if (text.length() == 0)
                            text = ";don't forget the semicolon!";
                        tb.setText(text);
                        tb.setSize(1000, 1000);
                        tb.setPreferredSize(tb.getSize());
                        JScrollPane jsp = new JScrollPane(tb);
                        jsp.setPreferredSize(new Dimension(500, 100));
                        JPanel myPanel = new JPanel();
                        myPanel.add(new JLabel(
                                "Edit the comments as desired for '"
                                        + focus.getFirst()
                                        + "' then press OK"));
                        myPanel.add(jsp);
                        myPanel.setLayout(new GridLayout(2, 1));
                        int result = JOptionPane.showConfirmDialog(gI.jf,
                                myPanel, "Edit Comments",
                                JOptionPane.OK_CANCEL_OPTION);
                        if (result == JOptionPane.OK_OPTION)
                        {
                            ArrayList<CommentNode> comments = new ArrayList<CommentNode>();
                            Vector<Pair<String, LispCommandNode>> parsedComments = null;
                            // kick back if a failure in parsing occurs
                            try
                            {
                                LispTokenizer tokenizer = new LispTokenizer();
                                parsedComments = tokenizer
                                        .parseFile(tb.getText(), isTestSuite);
                                // parseFile gives null on a parse error and keeps the reason in logError
                                if (parsedComments == null)
                                    throw new Exception(tokenizer.logError);
                            }
                            catch (Exception e)
                            { UmlNode.errorMessageLisp(
                                    "the provided comments where the following occurred:\n"
                                            + e.getMessage()
                                            + "\nno update will be performed",
                                    isTestSuite);
                                return;
                            }
                            // add the comments to the function obj
                            for (Pair<String, LispCommandNode> comment : parsedComments)
                                if (comment
                                        .getSecond() instanceof CommentNode)
                                {
                                    // add a new line to the start of each comment
                                    ((CommentNode) comment.getSecond()).setNextLine();
                                    // add node
                                    comments.add(
                                            (CommentNode) comment.getSecond());
                                }
                            
                            // since defuns can only have comments that preceed
                            // them no need to evaluate for order
                            focus.getSecond().clearComments();
                            focus.getSecond().addAllComments(comments);
                            // update so comments are on different lines
                            focus.getSecond().organizeComments();
                        }
                    }
                }
            };
            jmi = new JMenuItem("Edit Comments");
            jmi.setToolTipText(
                    "edit comments associated with the focus section");
            jmi.addMouseListener(
                    new SpecialMouseListener(rComments, diagram,
                            n.getElement().getComponent()));
            final JMenuItem commentsItem = jmi;
            // add listener to update location for menu item
            n.getElement().getComponent().addMouseListener(new MouseListener()
            {
                
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // where the menu opens on the press, the release is what reaches the node
                    mouseClicked(e);
                }
                
                @Override
                public void mousePressed(MouseEvent e)
                {
                }
                
                @Override
                public void mouseExited(MouseEvent e)
                {
                }
                
                @Override
                public void mouseEntered(MouseEvent e)
                {
                }
                
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    JPopupMenu nodeMenu = n.getElement().getComponent()
                            .getComponentPopupMenu();
                    if (nodeMenu.isVisible())
                    {
                        for (MouseListener ml : commentsItem.getMouseListeners())
                        {
                            if (ml instanceof SpecialMouseListener)
                            {
                                ((SpecialMouseListener) ml).setY(e.getY());
                            }
                        }
                    }
                }
            });
            popupMenu.add(jmi);
        }
        return popupMenu;
    }
    
    /**
     * Builds the Add Node submenu for a conversation or conditional n. Each item creates a child
     * under n and then redraws.
     */
    private JPopupMenu addNodesMenuForSpeechAct(JPopupMenu popupMenu,
            final UmlNode n, final UmlNode diagram)
    {
        // add nodes
        JMenu addNodes = new JMenu("Add Node");
        ActionEventRunner rConversation = new ActionEventRunner()
        {
            
            // Two guards apply to conditionals. Already having two non-comment children blocks any
            // addition. A topmost conditional whose first valid policy is global blocks
            // conversation calls.
            public void run()
            {
                // prevent conditional nodes from getting too many children
                if (n instanceof UmlConditional
                        && n.getNumberOfNonCommentNodes() == 2)
                {
                    UmlNode.errorMessage(
                            "Conditional nodes can only have two children. You need to delete a child first",
                            isTestSuite);
                    return;
                }
                else if (n instanceof UmlConditional
                        && ((UmlConditional) n).getParentConditional()
                                .getValidPolicies().size() > 0)
                {
                    if (((UmlConditional) n)
                            .getParentConditional().getValidPolicies().get(0)
                                    .isGlobal())
                    {
                        UmlNode.errorMessage(
                                "Conditional nodes containing instantiating policies cannot call conversations.",
                                isTestSuite);
                        return;
                    }
                }
                
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(2, 1));
                jp.add(new JLabel(
                        "Please select a pre-exsiting conversation or provide a name for a new conversation"));
                JPanel jpsub = new JPanel();
                jpsub.add(new JLabel("Specify Name:"));
                JTextArea jtb = new JTextArea("new-name");
                jtb.setSize(1000, 20);
                jtb.setPreferredSize(jtb.getSize());
                jtb.getDocument().putProperty("filterNewlines",
                        Boolean.TRUE);
                JScrollPane jsp = new JScrollPane(jtb);
                jsp.setPreferredSize(new Dimension(100, 40));
                jpsub.add(jsp);
                jpsub.add(new JLabel("Or Select From:"));
                JComboBox<String> options = new JComboBox<String>();
                // The dashed entry means no template is chosen and the text box is used instead.
                // Local defuns are listed by name; imported ones as "name FromFile file".
                options.addItem("-------");
                
                // add each of the defuns
                for (Pair<String, LispCommandNode> n1 : gI.lispCommandNodes
                        .getCommands())
                {
                    if (n1.getSecond() instanceof DefunNode)
                        options.addItem(n1.getFirst());
                }
                
                for (Pair<String, AbstractLispFile> imported : gI.importedLispCommandNodes)
                    for (Pair<String, LispCommandNode> n1 : imported
                            .getSecond().getCommands())
                        if (n1.getSecond() instanceof DefunNode)
                            options.addItem(n1.getFirst() + " FromFile "
                                    + imported.getFirst());
                
                jpsub.add(options);
                jp.add(jpsub);
                // update as long as the dialog returns an okay code
                boolean validName = false;
                // The same panel is shown again after each rejected name, so the typed text and
                // the combo choice carry over to the next round. Cancel or close leaves without
                // changes.
                while (!validName)
                {
                    int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                            "Add Conversation", JOptionPane.OK_CANCEL_OPTION);
                    if (result == JOptionPane.OK_OPTION)
                    {
                        String nameSelected = "";
                        // check if a template was selected
                        if (!((String) options.getSelectedItem())
                                .equalsIgnoreCase("-------"))
                            nameSelected = (String) options
                                    .getSelectedItem();
                        else
                        // otherwise parse their entry from the textbox
                        {
                            // Typed names are normalised: newlines and spaces become hyphens and
                            // tabs are dropped, so "my new convo" becomes "my-new-convo".
                            try
                            {
                                nameSelected = jtb.getText().trim();
                            }
                            // null pointer exception has occurred - fatal error
                            catch (NullPointerException ex)
                            {
                                jp = new JPanel();
                                jp.add(new JLabel("Error: Null Pointer Exception\n"
                                        + ex.getStackTrace()));
                                JOptionPane.showConfirmDialog(gI.jf, jp,
                                        "Internal Error",
                                        JOptionPane.DEFAULT_OPTION);
                                return;
                            }
                            // replace spaces and newlines with hyphens
                            nameSelected = nameSelected
                                    .replaceAll("\n", "-").replaceAll("\t", "")
                                    .replaceAll(" ", "-");
                        }
                        
                        // first check if the name exits for other convos
                        UmlConversationSpeechAct test = null;
                        boolean recursiveCall = false;
                        // The recursion check runs only for names that resolve to a stored or
                        // imported template. A throwaway conversation is built under n to collect
                        // every conversation name it calls. A brand-new name skips the check.
                        if (gI.lispCommandNodes
                                .getCommand(nameSelected) != null
                                || nameSelected.contains(" FromFile "))
                        {
                            // check for a call back to the conversation itself
                            test = new UmlConversationSpeechAct(nameSelected.trim(), null, n);
                            if (n instanceof UmlConversation)
                            {
                                // A conversation may not call itself. A conditional is checked
                                // against the name of its parent conversation, because that is
                                // where the call would land.
                                if (containsIgnoreCase(test.getAllConvoNames(),
                                        n.getName()))
                                    recursiveCall = true;
                            }
                            else if (n instanceof UmlConditional) 
                                    if (containsIgnoreCase(test.getAllConvoNames(),
                                    ((UmlConditional) n)
                                            .getParentConversation()
                                            .getName()))
                                recursiveCall = true;
                            // The trial conversation's children are removed before the reference
                            // is dropped, so the check leaves nothing attached.
                            test.removeChildren();
                        }
                        test = null;
                        
                        // make sure someone doesn't accidentally name their
                        // conversation new-name 
                        if (nameSelected.equalsIgnoreCase("new-name"))
                        {
                            JPanel jpErr = new JPanel();
                            jpErr.add(
                                    new JLabel(
                                            "Error: You cannot use the default name"));
                            JOptionPane.showConfirmDialog(gI.jf, jpErr,
                                    "Invalid Operation", JOptionPane.DEFAULT_OPTION);
                            continue;
                        }
                        // make sure a recursive call isn't being made 
                        else if (recursiveCall)
                        {
                            JPanel jpErr = new JPanel();
                            jpErr.setLayout(new GridLayout(0, 1));
                            jpErr.add(
                                    new JLabel(
                                            "Error: A conversation cannot call itself recursively"));
                            JOptionPane.showConfirmDialog(gI.jf, jpErr,
                                    "Invalid Operation", JOptionPane.DEFAULT_OPTION);
                            continue;
                        }
                        else 
                        {
                        // if the name has passed all checks we can accept this result
                        // and repaint the diagram from the entry point of n 
                        validName = true;
                        // Parsing with n as the parent attaches the chosen conversation under the
                        // node whose menu was used.
                        gI.conversationParser(nameSelected, n);
                        }
                    }
                    else
                        return;
                }
            }
        };
        ActionEventRunner rPolicy = new ActionEventRunner()
        {
            
            // Same two-child guard as the other add items. Comment children are not counted toward
            // the limit.
            public void run()
            {
                // prevent conditional nodes from getting too many children
                if (n instanceof UmlConditional
                        && n.getNumberOfNonCommentNodes() == 2)
                {
                    UmlNode.errorMessage(
                            "Conditional nodes can only have two children. You need to delete a child first.",
                            isTestSuite);
                    return;
                }
                
                boolean global = false;
                boolean childrenOfCondPresent = false;
                // Under a conditional whose topmost conditional already holds valid policies, the
                // new policy's global status is copied from those policies and the user is not
                // asked.
                if (n instanceof UmlConditional)
                {
                    UmlConditional topMostCond = ((UmlConditional) n)
                            .getParentConditional();
                    childrenOfCondPresent = topMostCond.getValidPolicies()
                            .size() > 0;
                    if (childrenOfCondPresent)
                    {
                        global = topMostCond.globalPolicies();
                    }
                }
                // we can only ask to change global status
                // if there is no policy in which to base
                // the global/non-global difference on.
                if (!childrenOfCondPresent)
                {
                    JPanel jp = new JPanel();
                    jp.add(new JLabel("Should this be an instantiating policy?"));
                    int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                            "Add Policy", JOptionPane.YES_NO_CANCEL_OPTION);
                    // Yes makes the policy global and Cancel aborts. No, or closing the dialog,
                    // continues with a non-global policy.
                    if (result == JOptionPane.YES_OPTION)
                        global = true;
                    else if (result == JOptionPane.CANCEL_OPTION)
                        return;
                }
                
                // determine the preferred ordinality of the new policy.
                // This is required as all instantiating policy children have to
                // be placed before
                // all non instantiating policy children
                // modifying their position after creation is necessary
                int preferredIndex = 0;
                // A global policy belongs just after the last existing global policy of the
                // conversation (n itself, or n's parent conversation). With globals at 0 and 1 the
                // target is index 2.
                if (global)
                {
                    preferredIndex = (n instanceof UmlConversation
                            ? ((UmlConversationSpeechAct) n)
                                    .getIndexOfLastOccurringGlobalPolicy()
                            : ((UmlConversationSpeechAct) n
                                    .getParentConversation())
                                            .getIndexOfLastOccurringGlobalPolicy())
                            + 1;
                }
                
                // addPolicy appends the new node. For a conversation that last child is moved to
                // the computed index. For a conditional the topmost conditional is moved instead,
                // since the policy sits inside it.
                UmlNode p = n.addPolicy(global);
                
                // move the globally visible policy to the appropriate location
                if (global)
                    if (n instanceof UmlConversation)
                        n.getMyUmlChildren().get(
                                n.getMyUmlChildren().size() - 1)
                                        .setOrdinality(preferredIndex);
                    else
                        n.getParentConditional().setOrdinality(preferredIndex);
                
                // reset the diagram with this node as main focus
                gI.manager.reset(diagram, p);
            }
        };
        ActionEventRunner rConditional = new ActionEventRunner()
        {
            
            // Same two-child guard. Cancel or close aborts, and an empty condition falls back to
            // the placeholder text.
            public void run()
            {
                // prevent conditional nodes from getting too many
                // children
                if (n instanceof UmlConditional
                        && n.getNumberOfNonCommentNodes() == 2)
                {
                    UmlNode.errorMessage(
                            "Conditional nodes can only have two children. You need to delete a child first",
                            isTestSuite);
                    return;
                }
                
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(0, 1));
                jp.add(new JLabel(
                        "Please specify a condition."));
                jp.add(new JLabel(
                        "If a variable it's preferable (but not neccessary) to be present in the parent conversation."));
                jp.add(new JLabel(
                        "You can also use a command but its variables will not be evaluated."));
                JPanel subP = new JPanel();
                subP.add(new JLabel("Condition: "));
                JTextArea jtb = new JTextArea("replace-with-condition");
                jtb.setSize(1000, 20);
                jtb.setPreferredSize(jtb.getSize());
                jtb.getDocument().putProperty("filterNewlines",
                        Boolean.TRUE);
                JScrollPane jsp = new JScrollPane(jtb);
                jsp.setPreferredSize(new Dimension(150, 40));
                subP.add(jsp);
                jp.add(subP);
                int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                        "Add Conditional", JOptionPane.OK_CANCEL_OPTION);
                
                if (result == JOptionPane.OK_OPTION)
                {
                    if (jtb.getText() != null && jtb.getText().length() > 0)
                        n.addConditional(jtb.getText());
                    else
                        n.addConditional("replace-with-condition");
                }
                else // cancelled or closed
                    return;
                
                // reset the diagram with this node as main focus
                gI.manager.reset(diagram,
                        n.getMyUmlChildren().lastElement());
            }
            
        };
        
        ActionEventRunner rCodeNode = new ActionEventRunner()
        {
            
            // Same two-child guard, then a default code node is parsed under n.
            public void run()
            {
                // prevent conditional nodes from getting too many children
                if (n instanceof UmlConditional
                        && n.getNumberOfNonCommentNodes() == 2)
                {
                    UmlNode.errorMessage(
                            "Conditional nodes can only have two children. You need to delete a child first.",
                            isTestSuite);
                    return;
                }
                
                // create the code node
                gI.codeNodeParser("UmlCodeNode", n);
            }
        };
        
        ActionEventRunner rCommentNode = new ActionEventRunner()
        {
            
            // No two-child check here, so any number of comments can be added, even under a full
            // conditional.
            public void run()
            {
                // create the comment node
                gI.commentNodeParser("UmlCommentNode", n);
            }
        };
        
        // Item order in the submenu: conversation, policy, conditional, general code, comment.
        JMenuItem jmi = new JMenuItem("Conversation...");
        jmi.addActionListener(
                PopupMaker.makeActionListener(rConversation));
        addNodes.add(jmi);
        
        jmi = new JMenuItem("Policy");
        jmi.addActionListener(PopupMaker.makeActionListener(rPolicy));
        addNodes.add(jmi);
        
        jmi = new JMenuItem("Conditional");
        jmi.addActionListener(PopupMaker.makeActionListener(rConditional));
        addNodes.add(jmi);
        
        jmi = new JMenuItem("General Lisp Code");
        jmi.addActionListener(PopupMaker.makeActionListener(rCodeNode));
        addNodes.add(jmi);
        
        jmi = new JMenuItem("Comment");
        jmi.addActionListener(PopupMaker.makeActionListener(rCommentNode));
        addNodes.add(jmi);
        
        popupMenu.add(addNodes);
        
        return popupMenu;
    }
    
    /**
     * The instanceof tests run in a fixed order: conversation, policy, conditional, code, comment,
     * file. The first match wins, and any other type gets an empty string.
     */
    private String getHelpForNode(UmlNode n)
    {
        StringBuilder content = new StringBuilder("");
        if (n instanceof UmlConversation)
        {
            content.append(
                    "Conversation's are just function definitions that can call other functions\n");
            content.append(
                    "or change their local variable's based on event driven data structures like policies.\n\n");
            content.append(
                    "The UML conversation node's form is:\n\tname\n\t--\n\tbg=#hexColor\n\tfg=#hexColor\n\t--\n\t_Variables_\n\tTYPE\n\t+typevar0 -> value\n\t+typevar1 -> value :: indicator\n\t...\n\n");
            content.append("Types are as follows:\n'REQ' parameters required by the function call, can't have default values nor indicators");
            content.append("\n'OPTIONAL' optional parameters that will default to NIL, can have both default values and indicators");
            content.append("\n'REST' aka 'BODY' all parameters provided after REQ and OPTIONAL have been evaluated, can't have default values nor indicators, only one variable permitted");
            content.append("\n'KEY' parameters that can be overridden in this function's call ':keyparam1 overrideValue', can have both default values and indicators");
            content.append("\nNOTE:\n    specifying a KEY parameter but not OPTIONAL ones will cause");
            content.append("\n    ':keyparam1' and 'overrideValue' to be interpreted as OPTIONAL");
            content.append(
                    "\n    parameters hence the reason for auto-NIL in OPTIONAL.");
            content.append("\n    Further, REST/BODY will also collect KEY parameters individually");
            content.append("\n    but the parameters will still be evaluated as KEY parameters.");
            content.append("\n    They are merely interpreted as both REST/BODY and KEY.");
            content.append("\n'AUX' parameters that can depend on the other parameters, non-overrideable, default values only\n\n");
            content.append(
                    "Conversations also have four other 'types' relating to CASA:");
            content.append(
                    "\n'VARS' variables like those in the function definition but with no indicator support.");
            content.append(
                    "\n    Typically used for variable's we wish to bind with child function calls");
            content.append(
                    "\n'BINDS' variables that are actually being bound with child function calls ");
            content.append(
                    "\n    No default values supported, these are typically also found in vars.");
            content.append(
                    "\n'STATE' these variables can be added to and are auto generated from policies.");
            content.append(
                    "\n    Note that if the state variable is not used (by bindings or in policies)");
            content.append(
                    "\n    it will not be written anywhere in the output code.");
            content.append(
                    "\n'EXTRAS' these are any other KEYS used by CASA that haven't been classified");
            content.append("\n\nPARAMETERS: changing, adding, modifying");
            content.append(
                    "\n    Parameters can only be added, modified and removed when a conversation is the top most in the diagram.");
            content.append(
                    "\n    Parameter values can only be overridden when the conversation is parented (or called) by a conversation that is top most.");
            content.append("\n\nERRORS: name already used, incorrect lisp code");
            content.append(
                    "\n    Errors with parameters come with mouse over text to describe the errors. Bad parameters will not be written to lisp.");
            content.append("\n\nMOUSE OVER TEXT: lisp comments");
            content.append(
                    "\n    Mouse over text shows any comments associated with a given parameter, these can be added to, modified and removed through the popup menu.");
            content.append(
                    "\n\nCOPYING CONVERSATIONS: change of name warning");
            content.append(
                    "\n    Changing the conversation name is possible but comes with the option of specifying a new conversation instead.");
            content.append(
                    "\n    In that sense you can 'copy' other conversations.");
            content.append(
                    "\n\nDECLARATION ORDER: children evaluated left to right");
            content.append(
                    "\n    Since declaration order can matter you are permitted to change the order of any children under a conversation through the popup menu.");
            content.append("\n\nBINDING: variables and state");
            content.append(
                    "\n    Child conversation's can share variables with their parent conversation provided the variable has been added to BINDS.");
            content.append(
                    "\n    Additionally you can bind states so that one state in the parent maps to another state in the child.");
            content.append(
                    "\n    Bindings are disabled in the Action Level Diagram in which only conversation calls are of concern.");
            content.append(
                    "\n    NOTE: child conversation's that do not have an override-able 'conversation-name' parameter cannot have bindings to the parent");
            content.append(
                    "\n      due to the lack of an alias that can be used by the parent's background code. This alias should be a non-NIL string but in the");
            content.append(
                    "\n      interest of leaving control with the user no check is performed.");
        }
        else if (n instanceof UmlPolicy)
        {
            content.append(
                    "Policies are event driven objects that can change the conversation state and/or add/cancel social commitments in the agent.\n\n");
            content.append(
                    "The UML policy node's default form is:\n\t<<global or last-resort or always-apply>>\n\tghost\n\t\"auto-generated-name\"\n\t--\n\tbg=orange\n\tfg=#hexColor\n\t--\n\t_antecedent:_\n\t\tnil\n\t--\n\t_precondition:_\n\t\tnil\n\t--\n\t_postcondition:_\n\t\tnil\n\t--\n\t_consequent:_\n\t\tnil\n\n");
            content.append("Polcies can consist of seven elements:");
            content.append(
                    "\n    The Name: This should be a unique identifier otherwise an error message is shown and update is halted.");
            content.append(
                    "\n    Global type: If the policy is globally visible, specify what kind out of the three.");
            content.append(
                    "\n    Ghost: If the policy should be a ghost type, write 'ghost'");
            content.append(
                    "\nNOTE: Global and Ghost don't have to occur together but should follow the above order when they do.");
            content.append(
                    "\n    Antecedent: This is the event that causes the policy to be executed");
            content.append(
                    "\n    Precondition: This is the requirement before the policy can be executed, usually conversation state");
            content.append(
                    "\n    PostCondition: Expectations as to what holds after the policy is executed");
            content.append(
                    "\n    Consequent: The actions performed when the policy is chosen to be executed");
            content.append(
                    "\n\nERRORS: name already used, incorrect lisp code, bad states");
            content.append(
                    "\n    If the name is already in use a popup will inform the user.");
            content.append(
                    "\n    If any of the four fields have errors a popup will inform the user.");
            content.append(
                    "\n    If precondition and postcondition states do not match with each other and/or consequents a popup will inform the user.");
            content.append(
                    "\n    Evaluation of consequents that refer to a variable in the parent conversation will be attempted.");
            content.append("\n\nMOUSE OVER TEXT: lisp comments");
            content.append(
                    "\n    Mouse over text shows any comments associated with a given parameter, these can be added to, modified and removed through the popup menu.");
            content.append(
                    "\n    If you add comments to the lisp codes they will be eaten into the mouse over and added to the output code.");
        }
        else if (n instanceof UmlConditional)
        {
            content.append(
                    "Conditionals indicate logical conditions that result in changing the structure of a conversation.\n\n");
            content.append(
                    "The UML conditional node's form is:\n\tcondition-variable\n\t--\n\tbg=#hexColor\n\tfg=#hexColor\n\t--\n\n");
            content.append(
                    "Conditional's perform variable lookup in the parent to verify that the variable exists, otherwise a warning is displayed.\n\n");
            content.append(
                    "In Lisp, NIL is FALSE and everything else is evaluated to TRUE.\n\n");
            content.append(
                    "Any number of comment nodes can be added to conditionals but only two non comment nodes can exist, one for true and one for false.\n\n");
            content.append(
                    "As with change of ordering for node's under a conversation you can swap the true and false children through the popup menu.");
        }
        else if (n instanceof UmlCodeNode)
        {
            content.append(
                    "A block of lisp code that does not fit the definition of a conversation, policy, conditional, or comment.\n");
            content.append(
                    "Code node's may however perform background operations that are needed by the rest of the file.\n\n");
            content.append(
                    "The UML code node's default form is:\n\tUmlCodeNode\n\t--\n\tbg=blue\n\tfg=#hexColor\n\t--\n\t()\n\n");
            content.append(
                    "Any code can be placed inside these nodes. If the inserted code matches any of the other structures it will not\n");
            content.append(
                    "transform the node as such until either the structure or file is reparsed depending on the change.\n");
        }
        else if (n instanceof UmlCommentNode)
        {
            content.append(
                    "A block of comments you may wish to insert between nodes.\n");
            content.append(
                    "The UML comment node's default form is:\n\tUmlCommentNode\n\t--\n\tbg=#45A864\n\tfg=#hexColor\n\t--\n\t;comment\n\n");
            content.append(
                    "Single line comments begin with semicolon ';'\n");
            content.append(
                    "Multi line comment begin with HashBar '#|' and end with BarHash '|#'\n\n");
            content.append(
                    "Code inserted into these will be automatically wrapped by multiline comments.");
        }
        else if (n instanceof UmlFileNode)
        {
            content.append(
                    "A file node meant for (but not limited to) containing conversation calls.\n");
            content.append(
                    "The UML file node's default form is:\n\tpackageName.className.init.lisp\n\tbg=black\n\n");
            content.append(
                    "You may change the name though the text box or through the save dialogue.\n");
            content.append(
                    "Any nodes that have errors will not be saved to the file and an error message will be shown.\n");
        }
        return content.toString();
    }
    
    /**
     * calls the specifc menu options for the passed in
     * node from the action level diagram.
     * 
     * @param n
     *            the node to add menu options and listeners to
     */
    public void actionMouseListeners(UmlNode n)
    {
        // One call on a root wires that node and, through the recursion at the end, its whole
        // subtree. The header-button handler is skipped for policies, blank nodes and comment
        // nodes.
        final UmlNode diagram = n.getTopmostParent();
        final DiagramHandler handler = n.getHandler();
        // create right click popup menu for link
        JPopupMenu popupMenu = new JPopupMenu();
        GridElement el = n.getElement();
        
        // Policy, blank and comment nodes do not get the header-button handler that the other node
        // types get.
        if (!(n instanceof UmlPolicy) && !(n instanceof UmlBlankNode)
                && !(n instanceof UmlCommentNode))
        {
            // minimize/maximize/delete buttons
            MouseEventRunner rButtons = new MouseEventRunner()
            {
                int minX = 0;
                int minY = 0;
                int maxX = 60;
                int maxY = 20;
                
                @Override
                public void run()
                {
                    // Same strip and highlight geometry as on the speech act diagram: 0..60 by
                    // 0..20 for buttons, with highlights starting below y 40, all scaled by zoom.
                    int x = me.getX(); // get the X from the event
                    int y = me.getY();
                    float zoomLevel = handler.getZoomFactor();
                    if (me.getButton() == MouseEvent.BUTTON1) // left click
                    {
                        // if the y is within the min/max button range
                        if ((y >= minY * zoomLevel)
                                && (y <= maxY * zoomLevel))
                        {
                            if ((x >= minX * zoomLevel)
                                    && (x <= maxX * zoomLevel))
                                gI.executeMinMaxCloseOp(n, x);
                        }
                        else if (y > (maxY + 20) * zoomLevel
                                && y < n.getHeight() * zoomLevel)
                            gI.tryHighlights(n, y);
                    }
                }
            };
            el.getComponent().addMouseListener(
                    PopupMaker.makeMouseListener(rButtons, diagram));
            
        }
        popupMenu = addGeneralActionMenuOptions(popupMenu, n, diagram);
        // File nodes get file operations. Nodes directly under the blank node or under a file node
        // get the move, reorder and delete operations. Deeper nodes get only help and focus.
        if (n instanceof UmlFileNode)
        {
            popupMenu.addSeparator();
            popupMenu = addFileOnlyActionMenuOptions(popupMenu, n, diagram);
        }
        else if (n.getParent() instanceof UmlBlankNode
                || n.getParent() instanceof UmlFileNode)
        {
            popupMenu.addSeparator();
            popupMenu = addTopNodeOnlyActionMenuOptions(popupMenu, n, diagram);
        }
        // add popup menu and listeners
        if (!(n instanceof UmlBlankNode))
            el.getComponent().setComponentPopupMenu(popupMenu);
        // Calling this again on a node already wired adds a second set of mouse listeners. New
        // nodes are therefore wired one at a time, right after they are created.
        for (UmlNode child : n.getMyUmlChildren())
            actionMouseListeners(child);
    }
    
    /**
     * Same Help and Set As Focus items as the speech act menu, built from the same help text.
     */
    private JPopupMenu addGeneralActionMenuOptions(JPopupMenu popupMenu,
            final UmlNode n, final UmlNode diagram)
    {
        // help (constructs popup menu)
        ActionEventRunner rHelp = new ActionEventRunner()
        {
            public void run()
            {
                JPanel jp = new JPanel();
                jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
                JLabel label = new JLabel("How To Use This Node:");
                label.setAlignmentX(Component.LEFT_ALIGNMENT);
                label.setAlignmentY(Component.TOP_ALIGNMENT);
                jp.add(label);
                jp.add(Box.createVerticalStrut(15));
                JTextArea jtb = new JTextArea(getHelpForNode(n));
                jtb.setAlignmentX(Component.LEFT_ALIGNMENT);
                jtb.setAlignmentY(Component.TOP_ALIGNMENT);
                jtb.setEditable(false);
                jtb.setSize(1000, 1000);
                jtb.setPreferredSize(jtb.getSize());
                JScrollPane jsp = new JScrollPane(jtb);
                jsp.setAlignmentX(Component.LEFT_ALIGNMENT);
                jsp.setAlignmentY(Component.TOP_ALIGNMENT);
                jsp.setPreferredSize(new Dimension(600, 500));
                jp.add(jsp);
                jp.setPreferredSize(new Dimension(600, 500));
                jp.validate();
                JOptionPane.showConfirmDialog(gI.jf, jp,
                        "Help Documentation", JOptionPane.DEFAULT_OPTION);
                
            }
        };
        JMenuItem jmi = new JMenuItem("Help");
        jmi.setToolTipText("information on how to use this node");
        jmi.addActionListener(PopupMaker.makeActionListener(rHelp));
        popupMenu.add(jmi);
        
        // set as focus (constructs popup menu)
        ActionEventRunner rFocus = new ActionEventRunner()
        {
            public void run()
            {
                gI.setAsFocus(diagram, n);
            }
        };
        jmi = new JMenuItem("Set As Focus");
        jmi.addActionListener(PopupMaker.makeActionListener(rFocus));
        popupMenu.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * Adds Save To Init File, Close File Node and an Add Node submenu that puts comment, code,
     * global policy or conversation children into the file node.
     */
    private JPopupMenu addFileOnlyActionMenuOptions(JPopupMenu popupMenu,
            final UmlNode n, final UmlNode diagram)
    {
        // save to init file
        ActionEventRunner rSaveToInit = new ActionEventRunner()
        {
            public void run()
            {
                gI.saveFileNodeToFile((UmlFileNode) n);
            }
        };
        JMenuItem jmi = new JMenuItem("Save To Init File...");
        jmi.addActionListener(PopupMaker.makeActionListener(rSaveToInit));
        popupMenu.add(jmi);
        
        // close node and remove it from the diagram
        ActionEventRunner rCloseFile = new ActionEventRunner()
        {
            public void run()
            {
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(0, 1));
                jp.add(new JLabel("Close this file?"));
                jp.add(new JLabel("Unsaved changes will be lost"));
                int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                        "Close File Node", JOptionPane.OK_CANCEL_OPTION);
                // Detaches the file node from the diagram, clears its children and removes its
                // element before redrawing with no focus. Nothing is written to disk first.
                if (result == JOptionPane.OK_OPTION)
                {
                    diagram.removeChild(n);
                    n.removeChildren();
                    n.removeElement();
                    gI.manager.reset(diagram, null);
                }
            }
        };
        jmi = new JMenuItem("Close File Node");
        jmi.addActionListener(PopupMaker.makeActionListener(rCloseFile));
        popupMenu.add(jmi);
        
        // add a submenu for adding various nodes
        JMenu addNodes = new JMenu("Add Node");
        ActionEventRunner AddComment = new ActionEventRunner()
        {
            public void run()
            {
                // The number is one more than the count of existing comment children, so a file
                // with two comments gets "Comment 3". The default content is the first command
                // parsed from a one-line comment.
                int id = 1;
                for (UmlNode node : n.getMyUmlChildren())
                    if (node instanceof UmlCommentNode)
                        id++;
                
                String name = "Comment " + id;
                LispCommandNode defaultComment = gI.parser
                        .parseFile(";comment", isTestSuite).get(0)
                        .getSecond();
                UmlCommentNode c = new UmlCommentNode(name, defaultComment, n);
                n.addComment(c);
                // The new node is wired before the reset so its menus exist as soon as it is
                // drawn.
                actionMouseListeners(c);
                gI.manager.reset(diagram, c);
            }
        };
        jmi = new JMenuItem("Comment Block");
        jmi.addActionListener(PopupMaker.makeActionListener(AddComment));
        addNodes.add(jmi);
        
        ActionEventRunner AddGenericCode = new ActionEventRunner()
        {
            public void run()
            {
                // The counter starts at 1 and rises for each command in the file's Lisp that is
                // neither a comment nor a conversation defun. A defun counts as a conversation
                // when its last non-comment child's command is "conversation". One conversation,
                // one comment and two other forms give "Code 3".
                int codeCounter = 1;
                for (Pair<String, LispCommandNode> c : n
                        .getLispFile().getCommands())
                {
                    // code is whatever is neither a comment nor a conversation defun
                    if (!(c.getSecond() instanceof CommentNode)
                            && !((c.getSecond() instanceof DefunNode)
                                    && c.getSecond().getNonCommentChildNumber(
                                            c.getSecond()
                                                    .getNumberOfNonCommentNodes())
                                            .getCommand()
                                            .equalsIgnoreCase("conversation")))
                        codeCounter++;
                }
                String name = "Code " + codeCounter;
                // The default body is the first command parsed from an empty list expression.
                LispCommandNode defaultCode = gI.parser
                        .parseFile("()", isTestSuite).get(0).getSecond();
                UmlCodeNode c = new UmlCodeNode(name, defaultCode, n);
                n.addCode(c);
                actionMouseListeners(c);
                gI.manager.reset(diagram, c);
            }
        };
        jmi = new JMenuItem("Code Block");
        jmi.addActionListener(PopupMaker.makeActionListener(AddGenericCode));
        addNodes.add(jmi);
        
        ActionEventRunner AddPolicy = new ActionEventRunner()
        {
            public void run()
            {
                // A null result means the user canceled or the build failed, and nothing is added.
                LispCommandNode builtPolicy = gI.buildGlobalPolicyPopup();
                // user canceled operation or an error occurred
                if (builtPolicy == null)
                    return;
                
                UmlPolicyAction p = new UmlPolicyAction(builtPolicy, n, true);
                n.addPolicy(p);
                actionMouseListeners(p);
                gI.manager.reset(diagram, p);
            }
        };
        jmi = new JMenuItem("Global Policy...");
        jmi.addActionListener(PopupMaker.makeActionListener(AddPolicy));
        addNodes.add(jmi);
        
        ActionEventRunner AddConversation = new ActionEventRunner()
        {
            // Local entries list only defuns whose last non-comment child is "conversation".
            // Imported files contribute every defun, labeled with " FromFile " and the file name.
            public void run()
            {
                JPanel jp = new JPanel();
                jp.setLayout(new GridLayout(2, 1));
                jp.add(new JLabel("Please select one of the defined templates"));
                JComboBox<String> options = new JComboBox<String>();
                options.addItem("-------");
                
                // populate options
                for (Pair<String, LispCommandNode> n1 : gI.lispCommandNodes
                        .getCommands())
                    if (n1.getSecond() instanceof DefunNode
                            && n1.getSecond()
                                    .getNonCommentChildNumber(n1.getSecond()
                                            .getNumberOfNonCommentNodes())
                                    .getCommand()
                                    .equalsIgnoreCase("conversation"))
                        options.addItem(n1.getFirst());
                for (Pair<String, AbstractLispFile> imported : gI.importedLispCommandNodes)
                    for (Pair<String, LispCommandNode> n1 : imported
                            .getSecond().getCommands())
                        if (n1.getSecond() instanceof DefunNode)
                            options.addItem(n1.getFirst() + " FromFile "
                                    + imported.getFirst());
                jp.add(options);
                boolean validName = false;
                while (!validName)
                {
                    int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                            "Add Conversation", JOptionPane.OK_CANCEL_OPTION);
                    if (result == JOptionPane.OK_OPTION)
                    {
                        String nameSelected = "";
                        // check if a template was selected
                        if (!((String) options.getSelectedItem())
                                .equalsIgnoreCase("-------"))
                            nameSelected = (String) options
                                    .getSelectedItem();
                        else
                            // if not then ask again
                            continue;
                        
                        validName = true;
                        // let the user edit their metavar
                        final String name = nameSelected;
                        // The metavariable popup is opened in a later event-queue task, after this
                        // dialog has returned, so both are not handled in the same event.
                        EventQueue.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                LispCommandNode convRep = gI.lispCommandNodes
                                        .getCommand(name);
                                // An imported template, listed as "name FromFile file", comes
                                // from that file, and its name carries the ";;;;file" comment
                                // that marks an imported call.
                                if (name.contains(" FromFile "))
                                    try
                                    {
                                        // The file name is the text after "FromFile", trimmed. If
                                        // the import lookup or the comment insertion throws, a
                                        // null representation is given to the popup.
                                        convRep = diagram.searchThroughImports(name);
                                        convRep.getNonCommentChildNumber(1).addComment(new CommentNode(0, 0, "single",
                                                ";;;;" + name.substring(name.indexOf("FromFile") + 8).trim(), new LispTokenizer(), false, -1));
                                    }
                                    catch (Exception e)
                                    {
                                        convRep = null;
                                    }
                                PopupForMetaVar pfmv = new PopupForMetaVar(null,
                                        convRep, gI, isTestSuite);
                                pfmv.setVisible(true);
                                waitForCompletion(pfmv, n);
                            }
                            
                            // Polls the popup by re-posting itself to the event queue while the
                            // return value is 0, rather than blocking, so the popup keeps
                            // receiving events on the same thread. A value of 1 accepts the
                            // result. Any other value ends the polling with no change.
                            private void waitForCompletion(
                                    final PopupForMetaVar pfmv,
                                    final UmlNode n)
                            {
                                // still open, check again later
                                if (pfmv.getRetValue() == 0)
                                {
                                    EventQueue.invokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            waitForCompletion(pfmv, n);
                                        }
                                    });
                                }
                                else if (pfmv.getRetValue() == 1)
                                {
                                    // The node last appended to the action level diagram is taken
                                    // as the new conversation and moved under the file node. This
                                    // depends on nothing else being appended to that diagram while
                                    // the popup is open.
                                    UmlNode conv = gI.actionLevelDiagram
                                            .getMyUmlChildren()
                                            .lastElement();
                                    gI.actionLevelDiagram.removeChild(conv);
                                    n.addChild(conv);
                                    
                                    // manually reset the manager based on
                                    // new node
                                    gI.manager.reset(diagram, n);
                                }
                            }
                        });
                    }
                    
                    else
                        return;
                }
            }
        };
        jmi = new JMenuItem("Conversation...");
        jmi.addActionListener(PopupMaker.makeActionListener(AddConversation));
        addNodes.add(jmi);
        
        popupMenu.add(addNodes);
        return popupMenu;
    }
    
    /**
     * Adds Add To File, Change Ordinality and Delete Node for nodes at the top of the action
     * diagram or directly inside a file.
     */
    private JPopupMenu addTopNodeOnlyActionMenuOptions(JPopupMenu popupMenu,
            final UmlNode n, final UmlNode diagram)
    {
        // add to file
        ActionEventRunner rAddToFile = new ActionEventRunner()
        {
            public void run()
            {
                JPanel myPanel = new JPanel();
                myPanel.add(new JLabel("Specify file to add to:"));
                
                // The file list is rebuilt on each use, so renamed or newly added file nodes
                // appear.
                JComboBox<String> options = new JComboBox<String>();
                // populate files to add to - this needs to be
                // recalculated every time in case the file is
                // saved under a new name
                for (UmlFileNode f : diagram.getAllFileNodes())
                    options.addItem(f.getName());
                myPanel.add(options);
                int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                        "Add To File", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION)
                {
                    String fileName = (String) options.getSelectedItem();
                    // A null selection (no file nodes) or the current parent's own name, compared
                    // ignoring case, does nothing. Otherwise the node moves to the first file
                    // whose name matches, ignoring case.
                    if (fileName != null && !fileName
                            .equalsIgnoreCase(n.getParent().getName()))
                        // no need to attempt to add to itself
                        {
                        for (UmlFileNode f : diagram.getAllFileNodes())
                            // remove from previous parent only if a match
                            // is found
                            if (f.getName().equalsIgnoreCase(fileName))
                            {
                                n.getParent().removeChild(n);
                                f.addChild(n);
                                gI.manager.reset(diagram, f);
                                break;
                            }
                    }
                }
            }
        };
        JMenuItem jmi = new JMenuItem("Add To File...");
        jmi.addActionListener(PopupMaker.makeActionListener(rAddToFile));
        popupMenu.add(jmi);
        
        // change ordinality
        ActionEventRunner rOrdinality = new ActionEventRunner()
        {
            // Unlike the speech act reorder, every sibling index is offered here, with no
            // global-policy rule.
            public void run()
            {
                
                JPanel myPanel = new JPanel();
                myPanel.add(new JLabel("Specify new position:"));
                
                JComboBox<String> options = new JComboBox<String>();
                for (int i = 0; i < n.getParent().getMyUmlChildren()
                        .size(); i++)
                    options.addItem("index " + i);
                myPanel.add(options);
                int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                        "Change Ordinality", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION)
                {
                    // The same "index N" parsing as the speech act reorder. The node moves only
                    // when the chosen index differs from its current one.
                    int selection = Integer
                            .parseInt(((String) options.getSelectedItem())
                                    .substring(6));
                    // if the index changes adjust it refresh
                    if (selection != n.getParent().getMyUmlChildren()
                            .indexOf(n))
                    {
                        // adjust position and refresh display
                        n.setOrdinality(selection);
                        gI.manager.reset(diagram, null);
                    }
                }
            }
        };
        jmi = new JMenuItem("Change Ordinality");
        jmi.addActionListener(PopupMaker.makeActionListener(rOrdinality));
        popupMenu.add(jmi);
        
        // delete node
        ActionEventRunner rDelete = new ActionEventRunner()
        {
            public void run()
            {
                JPanel myPanel = new JPanel();
                myPanel.add(new JLabel("Delete this node?"));
                int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                        "Delete Node", JOptionPane.OK_CANCEL_OPTION);
                
                if (result == JOptionPane.OK_OPTION)
                {
                    // Children are cleared before the node is detached from its parent. No
                    // template or file on disk is touched.
                    n.removeChildren();
                    n.getParent().removeChild(n);
                    gI.manager.reset(diagram, null);
                }
            }
        };
        jmi = new JMenuItem("Delete Node");
        jmi.addActionListener(PopupMaker.makeActionListener(rDelete));
        popupMenu.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * calls the specifc menu options for the passed in
     * node from the instance level diagram.
     * 
     * @param n
     *            the node to add menu options and
     *            listeners to
     */
    public void instanceMouseListeners(UmlNode n)
    {
        // Agent boxes get Help. Agent boxes and conversations get Set As Focus, the popup and the
        // header-button handler. Other node types get only the tooltip motion listener.
        final UmlNode diagram = n.getTopmostParent();
        final DiagramHandler handler = n.getHandler();
        // create right click popup menu for link
        JMenuItem jmi = null;
        JPopupMenu contextMenu = new JPopupMenu();
        GridElement el = n.getElement();
        final ToolTipListener ttl = new ToolTipListener(n.getMenu(),
                "instance");
        ttl.setNode(n);
        el.getComponent().addMouseMotionListener(ttl);
        
        if (n instanceof UmlAgentBox)
        {
            ActionEventRunner rHelp = new ActionEventRunner()
            {
                
                @Override
                public void run()
                {
                    JPanel jp = new JPanel();
                    jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
                    JLabel label = new JLabel("How To Use This Node:");
                    label.setAlignmentX(Component.LEFT_ALIGNMENT);
                    label.setAlignmentY(Component.TOP_ALIGNMENT);
                    jp.add(label);
                    jp.add(Box.createVerticalStrut(15));
                    JTextArea jtb = new JTextArea(getInstanceHelp());
                    jtb.setAlignmentX(Component.LEFT_ALIGNMENT);
                    jtb.setAlignmentY(Component.TOP_ALIGNMENT);
                    jtb.setEditable(false);
                    jtb.setSize(1000, 1000);
                    jtb.setPreferredSize(jtb.getSize());
                    JScrollPane jsp = new JScrollPane(jtb);
                    jsp.setAlignmentX(Component.LEFT_ALIGNMENT);
                    jsp.setAlignmentY(Component.TOP_ALIGNMENT);
                    jsp.setPreferredSize(new Dimension(600, 500));
                    jp.add(jsp);
                    jp.setPreferredSize(new Dimension(600, 500));
                    jp.validate();
                    JOptionPane.showConfirmDialog(gI.jf, jp,
                            "Help Documentation", JOptionPane.DEFAULT_OPTION);
                    
                }
            };
            jmi = new JMenuItem("Help");
            jmi.setToolTipText("information on how to use this diagram");
            jmi.addActionListener(PopupMaker.makeActionListener(rHelp));
            contextMenu.add(jmi);
        }
        if (n instanceof UmlAgentBox || n instanceof UmlConversation)
        {
            // set as focus
            ActionEventRunner rFocus = new ActionEventRunner()
            {
                public void run()
                {
                    gI.setAsFocus(diagram, n);
                }
            };
            jmi = new JMenuItem("Set As Focus");
            jmi.setToolTipText("hides all other nodes");
            jmi.addActionListener(PopupMaker.makeActionListener(rFocus));
            contextMenu.add(jmi);
            if (n instanceof UmlConversation)
            {
                // print lisp code
                ActionEventRunner rPrintLispCode = new ActionEventRunner()
                {
                    public void run()
                    {
                        // Conversations on this diagram are cast to UmlConversationInstance. Their
                        // code is printed only while an agent is running, and nothing happens
                        // otherwise.
                        String lispCode = ((UmlConversationInstance) n)
                                .getConvo().toString();
                        // only attempt to print if running an agent
                        if (gI.myAgent != null)
                            CASAUtil.printui(
                                    lispCode,
                                    gI.myAgent.getUI(), null, gI.myAgent);
                    }
                };
                jmi = new JMenuItem("Print Lisp Code");
                jmi.setToolTipText("Prints to the command window");
                jmi.addActionListener(
                        PopupMaker.makeActionListener(rPrintLispCode));
                contextMenu.add(jmi);
                
                // animate-sub diagram and reset
                if (n.getParent() instanceof UmlAgentBox)
                {
                    ActionEventRunner rPlayAnimation = new ActionEventRunner()
                    {
                        public void run()
                        {
                            // The animation is reset and the children made visible before it
                            // starts from the current clock time.
                            n.resetForAnimation();
                            n.setChildrenVisible(true);
                            n.animate(System.currentTimeMillis());
                        }
                    };
                    jmi = new JMenuItem("Play Animation");
                    jmi.addActionListener(
                            PopupMaker.makeActionListener(rPlayAnimation));
                    jmi.setToolTipText("Plays the collected events");
                    // The key frames are checked once, when the menu is built, so the enabled
                    // state reflects the frames present at that moment.
                    if (((UmlConversationInstance) n).getKeyFrames()
                            .size() == 0)
                        jmi.setEnabled(false);
                    contextMenu.add(jmi);
                    ActionEventRunner rResetAnimation = new ActionEventRunner()
                    {
                        public void run()
                        {
                            n.resetForAnimation();
                        }
                    };
                    jmi = new JMenuItem("Reset Animation");
                    jmi.addActionListener(
                            PopupMaker.makeActionListener(rResetAnimation));
                    jmi.setToolTipText("Just clears the animated elements");
                    contextMenu.add(jmi);
                }
            }
            // create right click popup menu for link
            el.getComponent().setComponentPopupMenu(contextMenu);
            // minimize/maximize/delete buttons
            MouseEventRunner rButtons = new MouseEventRunner()
            {
                int minX = 0;
                int minY = 0;
                int maxX = 60;
                int maxY = 20;
                
                @Override
                public void run()
                {
                    int x = me.getX(); // get the X from the event
                    int y = me.getY();
                    float zoomLevel = handler.getZoomFactor();
                    if (me.getButton() == MouseEvent.BUTTON1) // left click
                    {
                        // if the y is within the min/max button range
                        if ((y >= minY * zoomLevel)
                                && (y <= maxY * zoomLevel))
                        {
                            if ((x >= minX * zoomLevel)
                                    && (x <= maxX * zoomLevel))
                                gI.executeMinMaxCloseOp(n, x);
                        }
                        else if (y > (maxY + 20) * zoomLevel
                                && y < n.getHeight() * zoomLevel)
                            gI.tryHighlights(n, y);
                    }
                }
            };
            el.getComponent().addMouseListener(
                    PopupMaker.makeMouseListener(rButtons, diagram));
        }
    }
    
    /**
     * Causes the passed in node to be removed from the
     * template list and from the speech act diagram.
     * A popup is rendered to the user for their confirmation
     * unless running as a test suite.
     * 
     * @param n
     *            the node to remove from LispFiles
     */
    public void deleteNodeFromTemplatesSpeechAct(UmlNode n)
    {
        // create dialogue to confirm delete
        boolean isConv = n instanceof UmlConversation;
        JPanel jp = new JPanel();
        jp.setLayout(new GridLayout(0, 1));
        jp.add(new JLabel(
                "Are you sure you want to delete this from the template list?"));
        if (isConv)
            jp.add(new JLabel(
                    "(NOTE: This may cause errors if other conversations depend on this one)"));
        else
            jp.add(new JLabel(
                    "(NOTE: This may cause errors if the code performed background operations)"));
        int result;
        // In a test suite the confirmation is skipped and treated as OK.
        if (isTestSuite)
            result = JOptionPane.OK_OPTION;
        else
            result = JOptionPane.showConfirmDialog(gI.jf, jp,
                    "Delete " + (isConv ? "Conversation Type" : "Code Block"),
                    JOptionPane.OK_CANCEL_OPTION);
        
        if (result == JOptionPane.OK_OPTION)
        {
            // The template is removed from the command list and from the palette under the node's
            // name before the node is detached.
            gI.lispCommandNodes.removeCommand(n.getName());
            gI.removeFromPalette(n.getName());
            // the parent is the Blank Node
            n.getParent().removeChild(n);
            
            // Marks the palettes as changed after a deletion.
            gI.dirtyPalettes = true;
        }
    }
    
    /**
     * Causes the passed in node to be removed from the
     * passed in diagram.
     * A popup is rendered to the user for their confirmation.
     * 
     * @param n
     *            the node to remove
     * @param d
     *            the panel to repaint
     * @param jp
     *            the confirmation panel to show
     * @param panelTitle
     *            the title of the confirmation dialog
     */
    public void removeNodeFromDiagram(UmlNode n, DrawPanel d, JPanel jp,
            String panelTitle)
    {
        // Only the diagram changes; templates and files are untouched. The node is detached, its
        // children hidden and its element removed before the given panel is repainted and the
        // manager reset.
        int result = JOptionPane.showConfirmDialog(gI.jf, jp,
                panelTitle, JOptionPane.OK_CANCEL_OPTION);
        
        if (result == JOptionPane.OK_OPTION)
        {
            n.getParent().removeChild(n);
            n.setChildrenVisible(false);
            n.removeElement();
            d.repaint();
            gI.manager.reset(n.getTopmostParent(), null);
        }
    }
    
    /**
     * Changes the position of the indicated nodes ordinality and reflows
     * the diagram from the node's topmost parent.
     * 
     * @param n
     *            the node to change position of
     * @param newIndex
     *            the index to move n to
     */
    public void changePositionOfChild(UmlNode n, int newIndex)
    {
        // adjust position and refresh display
        n.setOrdinality(newIndex);
        gI.manager.reset(n.getTopmostParent(), null);
        
    }
    
    /**
     * Opens a dialog that allows the user
     * to specify the documentation of
     * the passed in node.
     * This method is only for speech act level
     * nodes.
     * @param n
     *            the node to set the doc string on
     */
    public void setDocumentationSpeechAct(UmlNode n)
    {
        // The editor is prefilled with the current text. OK replaces the documentation wholesale,
        // including with an empty string. Cancel leaves it unchanged.
        JPanel myPanel = new JPanel();
        myPanel.add(new JLabel("Set The Documentation as desired and press OK"));
        JTextArea tb = new JTextArea(n.getDocumentation());
        tb.setSize(1000, 1000);
        tb.setPreferredSize(tb.getSize());
        JScrollPane jsp = new JScrollPane(tb);
        jsp.setPreferredSize(new Dimension(500, 100));
        myPanel.add(jsp);
        myPanel.setLayout(new GridLayout(2, 1));
        int result = JOptionPane.showConfirmDialog(gI.jf, myPanel,
                "Edit Documentation", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION)
        // update doc text
        {
            n.setDocumentation(tb.getText());
        }
    }
    
    /**
     * removes the binding that maps childVariableName to a variable
     * in n's parent (if any).
     * If no binding by the provided name exists in n-> this method silently
     * returns
     * 
     * @param childVariableName
     *            the variable in n to unbind
     * @param n
     *            should be a conversation node that has a parent
     *            for binds variables to be found in.
     */
    public void removeBinding(String childVariableName, UmlNode n)
    {
        // The child variable is looked up among the BINDS entries of the node's first attribute
        // group. When it is found, the parent conversation drops whatever binding it holds for it.
        UmlLispVariable childLisp = null;
        // child lisp represents the variable in the child
        // that could potentially be bound
        if ((childLisp = n.getMyUmlAttributes().get(0)
                .getChildValByName(childVariableName, "BINDS")) != null)
            n.getParentConversation().removeBinding(childLisp); // remove
                                                          // any
                                                          // binding
    }
    
    /**
     * Performs binding operations between the passed in
     * parent and child variables for the specified nodes.
     * Both bindable variables must be of a similar kind
     * to perform binding. i.e. state->state or bind->bind
     * Additionally binding is only performed if both variables
     * have been added to the "BINDS" list before calling this method.
     * If the binding is successful all states that are equivalenced
     * become dynamically updated.
     * 
     * No binding is performed, silently, if one of the elements
     * provided is blank or null.
     * @param childVariableName
     *            the child variable that names how to bind
     * @param parentVariableName
     *            the parent variable that names how to bind
     * @param child
     *            the child conversation
     */
    public void performBinding(String childVariableName,
            String parentVariableName, UmlNode child)
    {
        // prevent null pointer exceptions
        if (child == null || !(child instanceof UmlConversation)
                || childVariableName == null || parentVariableName == null
                || childVariableName.length() == 0
                || parentVariableName.length() == 0)
            return;
        
        // firstly make sure 'conversation-name' is
        // overridable. If an attempt is made to force
        // remotely the parent code will likely not
        // be in parity with whatever child was used.
        UmlObjectValue val = ((UmlConversation) child)
                .getMyUmlAttributes().get(0).getChildValByName(
                        "conversation-name", "REQ");
        // Binding needs the child's "conversation-name" value to be of type REQ, KEY or OPTIONAL.
        // Any other type shows an error and binds nothing.
        String type = val.getType();
        if (!(type.equalsIgnoreCase("REQ")
                || type.equalsIgnoreCase("KEY")
                || type.equalsIgnoreCase("OPTIONAL")))
        {
            UmlNode.errorMessage("The selected child "
                    + child.getName()
                    + " cannot be used for binding.\n"
                    + "Since 'conversation-name' cannot be overridden no alias can be used."
                    , isTestSuite);
            return;
        }
        
        // Both names are looked up under BINDS, the child's in its own first attribute group and
        // the parent's in the parent conversation's.
        UmlLispVariable childLisp = null,
                parentLisp = null;
        // child lisp represents the variable in the child
        // that could potentially be bound
        childLisp = child
                .getMyUmlAttributes().get(0)
                        .getChildValByName(childVariableName,
                                "BINDS");
        
        parentLisp = child.getParentConversation()
                .getMyUmlAttributes().get(0)
                        .getChildValByName(parentVariableName,
                                "BINDS");
        
        // error message if types don't match
        // up. States can only match to states, binds to binds etc.
        if (childLisp != null && parentLisp != null
                && childLisp.getParent().getUmlString()
                        .equalsIgnoreCase(
                                parentLisp.getParent().getUmlString()))
        {
            // clear anything the child might be bound to
            child.getParentConversation().removeBinding(childLisp);
            UmlConversationSpeechAct.addEquivRelationDynamically(
                    parentLisp, childLisp);
        }
        else
        {
            UmlNode.errorMessage(
                            "Only Items of a matching kinds can be bound. "
                                    + "State to State or Bind to Bind"
                                    , isTestSuite);
            // A failed binding is reported both to the user and to the trace log.
            Trace.log(
                    "CASA Umlet - Error",
                    "bad binding code in UML's Graphical Interface, "
                            + "selected options are not of a matching kind");
        }
    }
    /**
     * Returns fixed help text for the instance diagram; it does not depend on any node.
     */
    private String getInstanceHelp()
    {
        StringBuilder content = new StringBuilder("");
        content.append(
                "This diagram allows you to see animations of conversations that occurred while this project was running.\n\n");
        content.append("You can play the animation any number of times which shows the execution order of policies along with\n");
        content.append("the messages that caused their execution and the state changes on their relation to the parent.\n\n");
        content.append("Conversation's will bold the states they move through as the animation progresses. A sub-conversation\n");
        content.append("that has no states bolded by the end of the animation is understood to have not been executed.\n\n");
        content.append("The top most conversation's mouse over text updates with the execution order of policies showing which\n");
        content.append("ones were animated and which weren't. Policies that were not animated are due to their lack of presence\n");
        content.append("in the diagram.");
        return content.toString();
    }

    // Lisp names ignore case, as the template lookup does.
    private static boolean containsIgnoreCase(Vector<String> names, String name)
    {
        // A linear scan. An empty vector returns false.
        for (String s : names)
            if (s.equalsIgnoreCase(name))
                return true;
        return false;
    }
}
