package com.d2002.sdmu.util;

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

/**
 * JLayeringPanel is semi transparent panel to be placed on top a specific
 * component but below a window e.g a dialog. This is especially useful for
 * disabling a complex component during some processing.
 * 
 */
public class JLayeringPanel extends JPanel
{
	private static final long serialVersionUID = -4359635828587699670L;
	private JComponent layeredComponent;
	private int depth;
	private ViewportChangeListener viewportChangeListener = new ViewportChangeListener();
	private Container topLevelAncestor;
	private int transparency = 0;
	private Color backGroundColor = super.getBackground();;

	/**
	 * Constructor of a layered panel.
	 * 
	 * @param layeredComponent
	 *            the component to which this panel will be applied.
	 * @param layerDepth
	 *            the depth at which this panel must be located. Must be above
	 *            the depth of the component to layer but below the dept of its
	 *            toplevel ancestor e.g a dialog or a frame.
	 */
	public JLayeringPanel(JComponent layeredComponent, int layerDepth)
	{
		super();
		this.layeredComponent = layeredComponent;
		this.depth = layerDepth;
		super.setOpaque(true);
		// Any registered mouse listener makes this panel the target of mouse events over its area,
		// so components beneath it receive none.
		MouseInterceptor mouseInterceptor = new MouseInterceptor();
		addMouseListener(mouseInterceptor);
		addMouseMotionListener(mouseInterceptor);
		addMouseWheelListener(mouseInterceptor);

		// Listen to this.layeredComponent for when it is added and removed from
		// a container
		layeredComponent.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				// If a component has been added or removed
				if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED && e.getID() == HierarchyEvent.HIERARCHY_CHANGED)
				{
					if (JLayeringPanel.this.layeredComponent.getTopLevelAncestor() == null)
					{
						// this.layeredComponent has been removed from his
						// parent
						viewportChangeListener.unregisterViewports();
						// getLayeredPane() derives the pane from topLevelAncestor, so removal must
						// happen before it is cleared.
						if (topLevelAncestor != null)
							getLayeredPane().remove(JLayeringPanel.this);
						topLevelAncestor = null;
					}
					else
					{
						// this.layeredComponent has been added to a parent, try
						// to find the parent frame or dialog
						analyseHierarchy();
					}
				}
				// If the showing of a component's hierarchy changes.
				else if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED && e.getID() == HierarchyEvent.HIERARCHY_CHANGED && topLevelAncestor != null)
				{
					// Possibly make visible or invisible this panel
					doSetVisible();
				}
			}
		});

		// Listen to this.layeredComponent for when it is moved or resized and
		// adjust the size of this panel accordingly
		layeredComponent.addComponentListener(new ComponentListener()
		{
			public void componentHidden(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
				if (topLevelAncestor != null)
					computeBounds();
			}

			public void componentResized(ComponentEvent e)
			{
				if (topLevelAncestor != null)
					computeBounds();
			}

			public void componentShown(ComponentEvent e)
			{
			}
		});

		// This covers a component that is already inside a frame or dialog when this panel is
		// created.
		analyseHierarchy();
	}

	/**
	 * @return the layeredComponent
	 */
	public JComponent getLayeredComponent()
	{
		return layeredComponent;
	}

	/**
	 * @return the depth
	 */
	public int getDepth()
	{
		return depth;
	}

	/**
	 * This is the caller's wish only. The actual visibility also requires the layered component to
	 * be showing; see doSetVisible.
	 */
	private boolean isVisibleByUser = true;

	public void setVisible(boolean aFlag)
	{
		isVisibleByUser = aFlag;
		doSetVisible();
	}

	/**
	 * Find out if the component to which this panel is overlaying is showing
	 * somewhere on a dialog or a frame.
	 */
	private void analyseHierarchy()
	{
		// Remove self from the layered pane which contains it
		if (topLevelAncestor != null)
		{
			// Remove self from pane layer
			getLayeredPane().remove(this);
		}

		topLevelAncestor = null;

		// Find the new toplevel ancester of the layeredComponent
		for (Container parent = layeredComponent; parent != null; parent = parent.getParent())
		{
			// Every viewport up to the window is watched, because scrolling an outer viewport
			// shifts the component on screen without moving it within its own parent.
			if (parent instanceof JViewport)
			{
				viewportChangeListener.registerViewport((JViewport) parent);
			}

			// An Applet also ends the walk, but getLayeredPane() returns a pane only for JFrame
			// and JDialog. Anywhere else the panel is not added and the viewports are released.
			if (parent instanceof Window || parent instanceof Applet)
			{
				topLevelAncestor = parent;
				break;
			}
		}

		// If a new toplevel ancester is found
		// then add self to the corresponding layeredpane
		JLayeredPane layeredPane = getLayeredPane();

		if (layeredPane != null)
		{
			// Register self with the new layeredPane
			layeredPane.add(this, new Integer(depth));

			// Perhaps make self visible
			doSetVisible();
		}
		else
		{
			// There doesn't either exist a toplevel ancestor
			viewportChangeListener.unregisterViewports();
			topLevelAncestor = null;
		}
	}

	/**
	 * Determines if this panel must be visible, it depends on
	 * layeredComponent's visibility
	 */
	private void doSetVisible()
	{
		// The panel is shown only if the caller allows it and every container from the component
		// up to its window is visible.
		if (isVisibleByUser && isVisibleOnScreen(layeredComponent))
		{
			super.setVisible(true);

			// Calc the bounds of self later on the event thread to ensure it
			// happens after the validate
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					computeBounds();
					layeredComponent.getParent().repaint();
				}
			});
		}
		else
		{
			super.setVisible(false);
			// Note there is no need to call get parent repaint, because the
			// entire area is already painted over. When this
			// panel is again shown then computeBounds will cause layeredComponent
			// to repaint its portion of this overlapped area
		}
	}

	public int getTransparency()
	{ 
		return transparency;
	}
	public void setTransparency(int transparency)
	{ 
		// Only the low 8 bits are kept, giving an alpha from 0 (fully transparent) to 255
		// (opaque). For example, 300 becomes 44.
		this.transparency = transparency & 0xFF;
		setBackground();
	}
	/**
	 * The color's own alpha is dropped; the transparency value always supplies the alpha.
	 */
	public void setBackground(Color bg)
	{
		this.backGroundColor = bg;
		setBackground();
	}
	private void setBackground()
	{
		super.setBackground(new Color(backGroundColor.getRed(), backGroundColor.getGreen(), backGroundColor.getBlue(), transparency));
	}

	/**
	 * Gets the layered panel associated with the top level ancestor of the
	 * <code>layeredComponent</code>
	 * 
	 * @return the layered panel associated with the top level ancestor of the
	 *         <code>layeredComponent</code>
	 */
	private JLayeredPane getLayeredPane()
	{
		if (topLevelAncestor instanceof JFrame)
			return ((JFrame) topLevelAncestor).getLayeredPane();
		else if (topLevelAncestor instanceof JDialog)
			return ((JDialog) topLevelAncestor).getLayeredPane();
		else
			return null;
	}

	/**
	 * Determine if the component <code>component</code> is visible.
	 */
	private boolean isVisibleOnScreen(Container component)
	{
		if (topLevelAncestor == null)
			return false;

		while (component != topLevelAncestor)
		{
			if (!component.isVisible())
				return false;
			component = component.getParent();
		}
		return topLevelAncestor.isVisible();
	}

	/**
	 * This method needs to be called if the layeredComponent changes size or
	 * location or if the layeredComponent is in a container which has
	 * viewports, then the viewport scrolling causes changes in the bounds of
	 * layeredComponent relative to other screen components requiring a
	 * recomputation of the bounds.
	 */
	private void computeBounds()
	{
		try
		{
			// getLocationOnScreen throws when the component is not showing. The catch then leaves
			// the bounds unchanged.
			Point locationOnScreen = layeredComponent.getLocationOnScreen();
			Point layeredPanelLocationOnScreen = getLayeredPane().getLocationOnScreen();
			// Only the visible part is covered. For example, a component at screen (300,200) with
			// its visible rect starting at (0,40), under a layered pane at (100,50), gives bounds
			// starting at (200,190).
			Rectangle rect = layeredComponent.getVisibleRect();
			rect.x = rect.x + (locationOnScreen.x - layeredPanelLocationOnScreen.x);
			rect.y = rect.y + (locationOnScreen.y - layeredPanelLocationOnScreen.y);
			setBounds(rect);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Detect scrolling events and call computeBounds() accordingly
	 */
	class ViewportChangeListener implements ChangeListener
	{
		private ArrayList<JViewport> registeredViewportList = new ArrayList<JViewport>();

		public void stateChanged(ChangeEvent e)
		{
			// There has been a recent scroll.
			computeBounds();
		}

		/**
		 * Listen for change events on the viewport <code>jViewport</code>.
		 * 
		 * @param jViewport
		 */
		public synchronized void registerViewport(JViewport jViewport)
		{
			registeredViewportList.add(jViewport);
			jViewport.addChangeListener(this);
		}

		/**
		 * After calling this method the instance is no longer change listener
		 * for viewport changes.
		 */
		public synchronized void unregisterViewports()
		{
			Iterator<JViewport> iterator = registeredViewportList.iterator();
			while (iterator.hasNext())
			{
				iterator.next().removeChangeListener(this);
			}
			// The list is replaced, so a later registerViewport starts from an empty list.
			registeredViewportList = new ArrayList<JViewport>();
		}
	}

	/**
	 * Consumes all mouse events on this panel.
	 */
	class MouseInterceptor extends MouseInputAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			e.consume();
		}

		public void mousePressed(MouseEvent e)
		{
			e.consume();
		}

		public void mouseReleased(MouseEvent e)
		{
			e.consume();
		}

		public void mouseEntered(MouseEvent e)
		{
			e.consume();
		}

		public void mouseExited(MouseEvent e)
		{
			e.consume();
		}

		public void mouseWheelMoved(MouseWheelEvent e)
		{
			e.consume();
		}

		public void mouseDragged(MouseEvent e)
		{
			e.consume();
		}

		public void mouseMoved(MouseEvent e)
		{
			e.consume();
		}
	}

}
