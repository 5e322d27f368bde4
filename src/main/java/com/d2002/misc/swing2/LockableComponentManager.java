package com.d2002.misc.swing2;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * This class implements locking of a component.
 * Once locked, mouse events on the locked component, or on a component whose direct
 * parent is locked, are ignored. Key events are ignored while such a component
 * owns the focus.
 * 
 * To lock a component call setLocked(comp, true).<br>
 * To unlock a previously locked component use setLocked(comp, false)<br>
 * 
 * E.g. For Panel 'p'<br>
 * <code>
 * LockableComponentManager.getLockableComponentManager().setLocked(p, true);
 * </code>
 */
public class LockableComponentManager
{
	/**
	 * Eager instance. Creating it pushes the filtering event queue, so loading this class installs
	 * the filter for the whole application.
	 */
	private static LockableComponentManager instance = new LockableComponentManager();

	private EventProcessor eventProcessor;
	
	public static LockableComponentManager getLockableComponentManager()
	{
		return instance;
	}
	
	/**
	 * Holds strong references until unlocked. contains and remove use equals, which for components
	 * is identity.
	 */
	private ArrayList<Component> lockedComponents = new ArrayList<Component>();

	private LockableComponentManager()
	{
		eventProcessor = new EventProcessor();
	}

	public void setLocked(Component comp, boolean locked)
	{
		if (locked)
		{
			if (!lockedComponents.contains(comp))
				lockedComponents.add(comp);
		}	
		else
			lockedComponents.remove(comp);
	}
	
	public boolean isLocked(Component comp)
	{
		return lockedComponents.contains(comp);

	}
	
	class EventProcessor extends EventQueue 
	{                    
		public EventProcessor()
		{    
			// Pushing replaces the system queue, so every AWT event passes through dispatchEvent
			// below.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(this);
		}
		
		/**
		 * Only the component and its direct parent are checked. Locking panel p blocks a button in
		 * p but not a button in a sub-panel of p.
		 */
		private boolean isComponentLocked(Component comp)
		{
			if (LockableComponentManager.this.isLocked(comp))
				return true;
			else if (comp.getParent()!=null)
				return LockableComponentManager.this.isLocked(comp.getParent());
			else
				return false;
		}
		
		protected void dispatchEvent(AWTEvent e) 
		{   
			if (e instanceof MouseEvent) 
			{    
				MouseEvent me = (MouseEvent)e;    
				Point p = me.getPoint();    
				Component panel = (Component)me.getSource();    
				// Points outside the source's bounds, as during a drag, are not filtered.
				if (panel.contains(p)) 
				{     
					Component target = SwingUtilities.getDeepestComponentAt(
						panel,p.x,p.y);     
					if (target != null && isComponentLocked(target))
						return;    
				}   
			}  
			
			if (e instanceof KeyEvent)
			{
				// Key events go by focus owner, not by event source.
				Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (target!=null && isComponentLocked(target))
					return;
			}
			
			super.dispatchEvent(e);  
		}
	}
}
