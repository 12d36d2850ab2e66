/*
 * Lays out UML node trees and builds the draggable palette of Lisp commands. buildLayout walks
 * children left to right, moving an x cursor past each counted child, then centres a visible
 * parent over its children and places it below its own parent. reset re-runs that pass from the
 * stored initialX at the tree handler's current zoom. doPaletteLayout rebuilds the palette as a
 * column of coloured class elements. Each element carries a DragAndDropListener that, on release
 * after a press, reorders the command list and animates entries into their new slots.
 */
package velvaNo;

import casa.util.Pair;

import velvaNo.lispTree.CommentNode;
import velvaNo.lispTree.DefunNode;
import velvaNo.lispTree.LispCommandNode;
import velvaNo.umlTree.UmlCodeNode;
import velvaNo.umlTree.UmlCommentNode;
import velvaNo.umlTree.UmlConditional;
import velvaNo.umlTree.UmlContains;
import velvaNo.umlTree.UmlConversation;
import velvaNo.umlTree.UmlFileNode;
import velvaNo.umlTree.UmlNode;
import velvaNo.umlTree.UmlPolicy;
import velvaNo.umlTree.UmlTempAgent;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.EventQueue;
import java.awt.IllegalComponentStateException;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

public class UmlLayoutManager implements LayoutManager {
	private final Main main;

	private GraphicalInterface gI = null;

	private Vector<Integer> heights = new Vector<Integer>();

	/**
	 * Left edge that every layout pass starts from; set once at construction and reused by reset.
	 */
	private int initialX;

	/**
	 * Gap in unzoomed pixels added after each counted child; it is scaled by zoom together with
	 * the child's width.
	 */
	private int spacing = 10;

	public UmlLayoutManager(final UmlNode top, final Main main) {
		this.main = main;

		if (top != null) {
			this.initialX = top.getX();
			// initialX is used to guarantee that we don't shift over l/r
			// (only under and above).
			buildLayout(top, 0, initialX, (float) 1.0);
		} else {
			// Without a tree no layout is built, and later resets start at x = 10.
			this.initialX = 10;
		}
	}

	@Override
	public void reset(final UmlNode top, final UmlNode n) {
		// A node passed as n is forced visible, with visible children, before the relayout unless
		// it is the root itself; n may be null.
		if (n != null)// node that we want to override settings for
			/* children and visibility */
			if (!n.equals(top)) {
				n.setChildrenVisible(true);
				n.setVisibility(true);
			}
		// Relayout uses the root handler's current zoom, while the constructor lays out at zoom
		// 1.0.
		final float zoom = top.getHandler().getZoomFactor();
		buildLayout(top, 0, this.initialX, zoom);
	}

	/**
	 * Recursively finds the smallest x and smallest element y over n and its subtree; an invisible
	 * node contributes (0, 0) to the minimum. E.g. a visible node at (40, 30) with a visible child
	 * at (20, 50) gives (20, 30). The coord flag is only passed down.
	 */
	public Pair<Integer, Integer> getMinCoord(final UmlNode n,
	boolean coord) {
		final Pair<Integer, Integer> retVals = new Pair<Integer, Integer>(0, 0);
		if (n.isVisible()) {
			retVals.setFirst(n.getX());
			retVals.setSecond(n.getElement().getLocation().y);

		}
		for (final UmlContains c : n.getMyContainsRelations()) {
			Pair<Integer, Integer> otherVals = getMinCoord(c.getMyChild(), coord);
			if (retVals.getFirst() > otherVals.getFirst()) {
				retVals.setFirst(otherVals.getFirst());
			}
			if (retVals.getSecond() > otherVals.getSecond()) {
				retVals.setSecond(otherVals.getSecond());
			}
		}
		return retVals;
	}

	@Override
	public int buildLayout(final UmlNode n, final int depth, int x,
	final float zoom) {
		int ave = 0;
		int xcoord = x;
		int numKids = n.getMyUmlChildren().size();

		// A node still at the default y of 10 is placed below its parent: parent y plus twice the
		// parent height, or parent height plus 200 when that height exceeds 200. E.g. a parent at
		// y 100 with height 80 gives 260; with height 300 it gives 600.
		if (n.getParent() != null)
			if (n.getY() == 10)
				n.initY(n.getParent().getY()
						+ (n.getParent().getHeight() > 200 ? n.getParent().getHeight() + 200 : 2 * n
								.getParent().getHeight()));

		// Iterates a shallow copy of the children vector, so changes to the node's own list cannot
		// disturb this loop.
		final Vector<UmlNode> clones = (Vector<UmlNode>) n
				.getMyUmlChildren().clone();
		if (clones.size() > 1) {
			for (final UmlNode pn : clones) {
				// Conversation, conditional, temp-agent and file nodes are always laid out first,
				// and are dropped from numKids only afterwards if hidden without visible or
				// activated children.
				if ((pn instanceof UmlConversation)
						|| (pn instanceof UmlConditional)
						|| (pn instanceof UmlTempAgent)
						|| (pn instanceof UmlFileNode)) {
					xcoord = buildLayout(pn, depth + 1, xcoord, zoom);
					if (!pn.isVisible()
							&& (!pn.hasVisibleChildren() || !pn
									.hasActivatedChildren()))
						numKids--;
					else {
						ave += pn.getTempX();
						// The cursor advances by the child's width plus spacing, both scaled by
						// zoom; e.g. width 200 and spacing 10 at zoom 0.5 move it 105.
						xcoord = (int) (xcoord + ((pn.getWidth() + spacing) * zoom));
					}
				} else if (((pn instanceof UmlPolicy)
						|| (pn instanceof UmlCommentNode) || (pn instanceof UmlCodeNode))) {
					// Policy, comment and code nodes are laid out only when visible and activated;
					// otherwise they leave the average.
					if ((!pn.isVisible() || !pn.isActivated())) {
						numKids--;
					} else {
						xcoord = buildLayout(pn, depth + 1, xcoord, zoom);
						ave += pn.getTempX();
						xcoord = (int) (xcoord + ((pn.getWidth() + spacing) * zoom)); /* increment by spacing */
					}
				}
			}
		} else {
			// A single child is laid out and added to ave whatever its visibility, and the cursor
			// is not moved past it.
			if (clones.size() > 0) {
				xcoord =buildLayout(clones.get(0), depth + 1, xcoord, zoom);
				ave+= clones.get(0).getTempX();
			}
		}

		if (n.isVisible()) {
			int newX = xcoord;

			// With several counted children the node sits at the mean of their tempX. With one, it
			// is centred over the visible child: a child at 100 of width 200 and a node of width
			// 100 at zoom 1 give 150. With none, it takes the cursor.
			if (numKids > 1)
				newX = ave / numKids;
			else if (numKids == 1) {
				for (UmlContains c : n.getMyContainsRelations()) {
					if (c.isVisible())
						newX = (int) (c.getMyChild().getTempX() + ((c
								.getMyChild().getWidth() - n.getWidth())
								* zoom / 2));
				}
			}

			if ((n.getParent() != null) && (n.isVisible())) {
				n.initY(n.getParent().getY()
						+ (n.getParent().getHeight() > 200 ? n.getParent()
								.getHeight() + 200 : 2 * n.getParent()
								.getHeight()));
			}

			n.getDestination().x = newX;

			n.setTempX(newX, zoom);
			// Size is scaled by zoom and rounded down to a multiple of the zoomed grid step; e.g.
			// width 205 at zoom 1 becomes 200.
			n.setW((int) ((n.getWidth() * zoom) - ((n.getWidth() * zoom) % ((int) (10 * zoom)))));
			n.setH((int) ((n.getHeight() * zoom) - ((n.getHeight() * zoom) % ((int) (10 * zoom)))));
			// Runs after position and size are set so relations see the new geometry.
			n.updateRelations();
		}

		// The returned cursor is where the caller continues with the next sibling.
		return xcoord;
	}

	@Override
	public void doPaletteLayout(
			final Vector<Pair<String, LispCommandNode>> commands,
			final GraphicalInterface gi, final boolean showComments) {
		final float zoom = main.getPalettePanel().getHandler().getZoomFactor();
		main.getPalettePanel().removeAll();
		// The entity collection is read afresh on each pass, and its first element is removed
		// until none remain.
		while (main.getPalettePanel().getAllEntities().size() > 0)
			main.getPalettePanel().removeElement(
					(GridElement) main.getPalettePanel().getAllEntities()
							.toArray()[0]);

		int y = (int) (10 * zoom);
		// Sizes snap down to the zoomed step of 10: at zoom 1 they are 200 by 60, and entries sit
		// height plus 10 apart, i.e. 70 per slot.
		final int width = (int) ((201 * zoom) - ((201 * zoom) % (10 * zoom)));
		final int height = (int) ((61 * zoom) - ((61 * zoom) % (10 * zoom)));

		for (final Pair<String, LispCommandNode> lcn : commands) {
			if ((lcn.getSecond() instanceof CommentNode) && !showComments)
				continue;
			final String name = lcn.getFirst();
			// A command is a template when it is a defun whose non-comment child, fetched by the
			// count of non-comment nodes, has the command conversation, ignoring case.
			final boolean isTemplate = (lcn.getSecond() instanceof DefunNode && lcn
					.getSecond()
					.getNonCommentChildNumber(
							lcn.getSecond().getNumberOfNonCommentNodes())
					.getCommand().equalsIgnoreCase("conversation"));
			final GridElement element = new com.umlet.element.Class(main);
			element.setLocation(10, y);
			element.setSize(width, height);
			element.setAdditionalAttributes("");
			element.setHandlerAndInitListeners(main.getPalette());
			final StringBuilder attr = new StringBuilder();

			// The first attribute line is the kind label; the drag listener finds comment entries
			// by searching for comment node: in these attributes, so the two must match.
			if (isTemplate) {
				attr.append("Template:\n");
				attr.append(name + "\n");
				attr.append("--\n");
				attr.append("bg=red\n");
				attr.append("--");
			} else if (lcn.getSecond() instanceof CommentNode) {
				attr.append("Comment Node:\n");
				attr.append(name + "\n");
				attr.append("--\n");
				attr.append("bg=green\n");
				attr.append("--");
			} else {
				attr.append("Generic Code Node:\n");
				attr.append(name + "\n");
				attr.append("--\n");
				attr.append("bg=blue\n");
				attr.append("--");
			}
			element.setPanelAttributes(attr.toString());
			DragAndDropListener d = new DragAndDropListener(gi, element,
					showComments);
			element.getComponent().addComponentListener(d);
			element.getComponent().addMouseListener(d);
			main.getPalettePanel().addElement(element);
			y += height + (10 * zoom);
		}
		main.getPalettePanel().repaint();
	}

	/**
	 * Moves an element one pixel per run toward the target y, requeueing itself on the AWT event
	 * queue until within 5 pixels, then snapping to the target at x = 10.
	 */
	public class animateTo implements Runnable {
		int dest = 0;

		GridElement ge = null;

		public animateTo(final GridElement g, final int y) {
			this.dest = y;
			this.ge = g;
		}

		@Override
		public void run() {
			if (Math.abs(dest - ge.getLocation().y) < 5)
				ge.setLocation(10, dest);
			else {
				ge.setLocation(
						10,
						ge.getLocation().y
								+ (int) Math.signum(dest - ge.getLocation().y));
				EventQueue.invokeLater(this);
			}
		}
	}

	/**
	 * A move counts as a drop only when a press was seen and the mouse has since been released;
	 * mouseReleased calls componentMoved directly to handle the drop.
	 */
	public class DragAndDropListener implements ComponentListener,
			MouseListener {
		boolean mouseWasPressed = false;

		boolean released = true;

		GraphicalInterface gI = null;

		GridElement ge = null;

		boolean showComments = true;

		public DragAndDropListener(final GraphicalInterface gi,
				final GridElement g, final boolean commentsVisible) {
			this.gI = gi;
			this.ge = g;
			this.showComments = commentsVisible;
		}

		@Override
		public void componentHidden(final ComponentEvent e) {
		}

		@Override
		public void componentMoved(final ComponentEvent e) {
			final float zoom = main.getPalettePanel().getHandler()
					.getZoomFactor();
			// At zoom 1 this gives 70, the same slot height doPaletteLayout uses.
			final int spacing = (int) ((71 * zoom) - ((71 * zoom) % (10 * zoom)));

			if (released && mouseWasPressed) {
				int myymin = 0;
				// If reading the position throws, the drop is abandoned and mouseWasPressed stays
				// set.
				try {
					myymin = ge.getComponent().getY();
				} catch (final IllegalComponentStateException ex) {
					return;
				}
				// Picks the nearest other shown entry whose top is at or below this one's, and
				// puts the dragged command before it; with none below, the order is unchanged.
				GridElement nextGuy = null;
				int smallestY = 1000000;
				for (final GridElement g : main.getPalettePanel()
						.getAllEntities())
					if ((g != ge)
							&& (!g.getPanelAttributes().toLowerCase()
									.contains("comment node:") || showComments)) {
						final int ymin = g.getComponent().getY();
						if ((ymin >= myymin) && (ymin < smallestY)) {
							smallestY = ymin;
							nextGuy = g;
						}
					}
				if (nextGuy != null)
					gI.getLispCommandNodes().putBefore(ge, nextGuy);
				for (final GridElement g : main.getPalettePanel()
						.getAllEntities()) {
					if (g.getPanelAttributes().toLowerCase()
							.contains("comment node:")
							&& !showComments)
						continue;
					// Each shown entry moves to 10 * zoom plus its list position times the slot
					// spacing; e.g. position 2 at zoom 1 gives 150.
					final int destY = (int) ((10 * zoom) + (gI
							.getLispCommandNodes().getPosition(g, showComments) * spacing));
					// Calling run() directly makes the first step happen now, and the remaining
					// steps are queued.
					new animateTo(g, destY).run();
				}
				// Clearing the flag means one press yields at most one reorder.
				mouseWasPressed = false;
			}
		}

		@Override
		public void componentResized(final ComponentEvent e) {
		}

		@Override
		public void componentShown(final ComponentEvent e) {
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
		}

		@Override
		public void mouseExited(final MouseEvent e) {
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			mouseWasPressed = true;
			released = false;
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			released = true;
			componentMoved(null);
		}
	}
}
