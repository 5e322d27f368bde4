/*
 * Keeps an overlay panel on top of a tracked component by placing it in the JLayeredPane of that
 * component's JFrame or JDialog, at a given layer depth. Hierarchy, component and viewport
 * listeners call back into analyseHierarchy, doSetVisible and computeBounds. This lets the overlay
 * follow reparenting, visibility changes, moves, resizes and scrolling. topLevelAncestor is the
 * shared state: it is non-null only while the panel sits in that ancestor's layered pane, and most
 * handlers do nothing while it is null. The panel consumes mouse events over its area, and its
 * background alpha comes from the transparency setting.
 */
package com.d2002.misc.swing2;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class JLayeringPanel extends JPanel {
	private static final long serialVersionUID = -4359635828587699670L;
	/**
	 * The covered component; its visible rectangle becomes this panel's bounds.
	 */
	private JComponent layeredComponent;
	/**
	 * Layer constraint passed to JLayeredPane.add; higher layers paint above lower ones.
	 */
	private int depth;
	private ViewportChangeListener viewportChangeListener = new ViewportChangeListener();
	/**
	 * Window or Applet found above layeredComponent, or null while the panel is not attached to a
	 * layered pane.
	 */
	private Container topLevelAncestor;
	/**
	 * Used as the alpha of the background: 0 leaves it fully see-through and 255 paints it solid.
	 */
	private int transparency = 0;
	private Color backGroundColor = super.getBackground();

	public JLayeringPanel(JComponent layeredComponent_, int depth_) {
		super();
		this.layeredComponent = layeredComponent_;
		this.depth = depth_;
		super.setOpaque(true);

		// Mouse Events are not propagated to components that are below this
		// panel
		MouseInterceptor mouseInterceptor = new MouseInterceptor();
		addMouseListener(mouseInterceptor);
		addMouseMotionListener(mouseInterceptor);
		addMouseWheelListener(mouseInterceptor);

		// Monitor layeredComponent visibility, hierarchy, changes
		layeredComponent.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
					// The component has left every window. Listeners and the panel are detached
					// before the ancestor is cleared, because getLayeredPane reads
					// topLevelAncestor.
					if (layeredComponent.getTopLevelAncestor() == null) {
						viewportChangeListener.unregisterViewports();
						if (topLevelAncestor != null) {
							getLayeredPane().remove(JLayeringPanel.this);
						}
						topLevelAncestor = null;
					} else {
						analyseHierarchy();
					}
				}
				// Uses ==, so this fires only when SHOWING_CHANGED is the event's sole flag, and
				// only while the panel is attached.
				if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED
						&& e.getID() == HierarchyEvent.HIERARCHY_CHANGED
						&& topLevelAncestor != null) {
					doSetVisible();
				}
			}
		});
		layeredComponent.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
				if (topLevelAncestor != null) {
					computeBounds();
				}
			}

			public void componentResized(ComponentEvent e) {
				if (topLevelAncestor != null) {
					computeBounds();
				}
			}

			public void componentShown(ComponentEvent e) {
			}
		});
		// Determine top ancestor and add JLayeringPanel to it.
		analyseHierarchy();
	}

	public JComponent getLayeredComponent() {
		return layeredComponent;
	}

	public int getDepth() {
		return depth;
	}

	private boolean isVisibleByUser = true;

	/**
	 * Records the caller's wish separately, since actual visibility also needs the covered
	 * component to be showing.
	 */
	public void setVisible(boolean aFlag) {
		this.isVisibleByUser = aFlag;
		doSetVisible();
	}

	/**
	 * Returns at once when the ancestor is unchanged, including when both are null because the
	 * component is in no window yet; otherwise it moves the panel to the new ancestor's pane.
	 */
	private void analyseHierarchy() {
		// the layeredComponent is still under the same top-level ancestor
		if (topLevelAncestor == layeredComponent.getTopLevelAncestor())
			return;
		// the layeredComponent was moved to another ancestor
		if (topLevelAncestor != null) {
			getLayeredPane().remove(this);
		}
		topLevelAncestor = null;

		// search for the top-level container where the LayeredComponent exists
		Container p = layeredComponent;
		// Each JViewport passed on the way up gets a change listener, so scrolling any enclosing
		// scroll pane re-runs computeBounds.
		while (p != null) {
			if (p instanceof JViewport) {
				viewportChangeListener.registerViewport((JViewport) p);
			}
			if (p instanceof Window || p instanceof Applet)
				break;
			p = p.getParent();
		}
		topLevelAncestor = p;
		JLayeredPane pane = getLayeredPane();
		// Only a JFrame or JDialog yields a pane; under any other Window or an Applet the panel
		// stays detached and the viewport listeners are dropped.
		if (pane != null) {
			pane.add(this, new Integer(depth));
			doSetVisible();
		} else {
			viewportChangeListener.unregisterViewports();
			topLevelAncestor = null;
		}
	}

	private void doSetVisible() {
		// Shown only if the user has not hidden it and every container from the component up to
		// the window is visible.
		if (isVisibleByUser && isVisibleOnScreen(layeredComponent)) {
			super.setVisible(true);
			// By invokeNow & invokeLater, make sure this JLayeringPanel
			// is put in a correct position when being shown
			boolean invokeNow = true;
			boolean invokeLater = true;
			if (invokeNow) {
				computeBounds();
				layeredComponent.getParent().repaint();
			}
			if (invokeLater) {
				// The deferred pass recomputes after pending events, such as layout, have run on
				// the event thread, in case the first pass saw stale positions.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						computeBounds();
						layeredComponent.getParent().repaint();
					}
				});
			}
		} else {
			super.setVisible(false);
		}
	}

	/**
	 * @return the transparency
	 */
	public int getTransparency() {
		return transparency;
	}

	/**
	 * @param transparency
	 *            the transparency to set
	 */
	public void setTransparency(int transparency) {
		// Keeps the low eight bits, so 300 becomes 44 and -1 becomes 255.
		this.transparency = transparency & 0xFF;
		setBackground();
	}

	/**
	 * @param bg
	 *            the background color to set
	 */
	public void setBackground(Color bg) {
		backGroundColor = bg;
		setBackground();
	}

	private void setBackground() {
		super.setBackground(new Color(backGroundColor.getRed(), backGroundColor
				.getGreen(), backGroundColor.getBlue(), transparency));
	}

	private JLayeredPane getLayeredPane() {
		if (topLevelAncestor instanceof JFrame)
			return ((JFrame) topLevelAncestor).getLayeredPane();
		if (topLevelAncestor instanceof JDialog)
			return ((JDialog) topLevelAncestor).getLayeredPane();
		return null;
	}

	private boolean isVisibleOnScreen(Container comp) {
		if (topLevelAncestor == null)
			return false;
		// Walks parent links, so topLevelAncestor must be an ancestor of comp.
		for (; comp != topLevelAncestor; comp = comp.getParent()) {
			if (!comp.isVisible())
				return false;
		}
		return topLevelAncestor.isVisible();
	}

	private void computeBounds() {
		// getLocationOnScreen throws when a component is not showing; the empty catch then leaves
		// the bounds as they were.
		try {
			// Maps the visible rectangle from component to layered-pane coordinates. Example:
			// component on screen at (300,200), pane at (100,50), visible rect (0,10,80,40) gives
			// bounds (200,160,80,40).
			Point point = layeredComponent.getLocationOnScreen();
			Point point2 = getLayeredPane().getLocationOnScreen();
			Rectangle r = layeredComponent.getVisibleRect();
			r.x += point.x - point2.x;
			r.y += point.y - point2.y;
			this.setBounds(r);
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the viewports it listens to, so all of them can be released when the component leaves
	 * its window.
	 */
	class ViewportChangeListener implements ChangeListener {
		private ArrayList<JViewport> registeredViewportList = new ArrayList<JViewport>();

		public void stateChanged(ChangeEvent e) {
			computeBounds();
		}

		public synchronized void registerViewport(JViewport jViewport) {
			registeredViewportList.add(jViewport);
			jViewport.addChangeListener(this);
		}

		public synchronized void unregisterViewports() {
			for (Iterator<JViewport> it = registeredViewportList.iterator(); it
					.hasNext();) {
				it.next().removeChangeListener(this);
			}
			// Replaces the list rather than clearing it, leaving it empty for the next
			// registration round.
			registeredViewportList = new ArrayList<JViewport>();
		}
	}

	/**
	 * Marks every mouse, motion and wheel event over the panel consumed.
	 */
	class MouseInterceptor extends MouseInputAdapter {
		public void mouseClicked(MouseEvent e) {
			e.consume();
		}

		public void mousePressed(MouseEvent e) {
			e.consume();
		}

		public void mouseReleased(MouseEvent e) {
			e.consume();
		}

		public void mouseEntered(MouseEvent e) {
			e.consume();
		}

		public void mouseExited(MouseEvent e) {
			e.consume();
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			e.consume();
		}

		public void mouseDragged(MouseEvent e) {
			e.consume();
		}

		public void mouseMoved(MouseEvent e) {
			e.consume();
		}
	}
}
