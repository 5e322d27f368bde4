package com.d2002.misc.swing2;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * This class is a listener of mouse events on any container, from which
 * you may want to raise a popup. Put the code in the mouseEventImpl method. If the 
 * method returns true, the popup doesn't appear. Otherwise the menu appears
 * whenever a mouse click, press or release is a popup trigger.
 * This class makes it easy to raise popup menu on any container like a tree or a list.
 * 
 * Override formatPopup to adjust the menu before it is shown.
 */
public class MouseListenerForPopup implements MouseListener
{
	private JPopupMenu jPopupMenu =null;
	
	public MouseListenerForPopup(JPopupMenu jPopupMenu)
	{
		setJPopupMenu(jPopupMenu);
	}
	
	public MouseListenerForPopup()
	{
	}

	public JPopupMenu getJPopupMenu()
	{
		return jPopupMenu;
	}

	public void setJPopupMenu(JPopupMenu jPopupMenu)
	{
		this.jPopupMenu = jPopupMenu;
	}

	/**
	 * Which of click, press or release is the popup trigger differs by platform, so all three are
	 * routed here.
	 */
	public void mouseClicked(MouseEvent e)
	{
		mouseEvent(e);
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		mouseEvent(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		mouseEvent(e);
	}

	private void mouseEvent(MouseEvent e)
	{
		// Called for every click, press and release. Returning true suppresses the popup for that
		// event.
		if (mouseEventImpl(e))
			return;
		
		if (e.isPopupTrigger() && getJPopupMenu()!=null)
		{
			showPopup(e);
		}
	}
	
	public void showPopup(MouseEvent e)
	{
		// Runs before the location is computed and the menu is shown.
		formatPopup(e);
		Point position=null;
		if (e.getComponent() instanceof JComponent)
		{
			position = 
				 			((JComponent)e.getComponent()).getPopupLocation(e);
		}
		
		// A null getPopupLocation falls back to the mouse point. Both are relative to the event
		// component.
		if (position==null)
			position = e.getPoint();

		getJPopupMenu().show(e.getComponent(), position.x,position.y);
	}
	
	protected void formatPopup(MouseEvent e  // NOPMD
			)
	{
	}
	
	protected boolean mouseEventImpl(MouseEvent e//NOPMD
			)
	{	
		return false;
	}


	public static ActionEvent getActionEventFromMouseEvent(MouseEvent e, String command)
	{
		// The id is the mouse event's id, e.g. MOUSE_RELEASED, not ActionEvent.ACTION_PERFORMED.
		return new ActionEvent(e.getSource(), e.getID(), command, e.getWhen(), e.getModifiers());
	}

	/**
	 * Returns the object under the mouse if it is an instance of clazz, else null.
	 */
	@SuppressWarnings("unchecked")
	public static<T> T getTargetedObject( //NOPMD
		JTree jtree
		,MouseEvent e
		, Class<? extends T> clazz)
	{
		// Null when the point is not over a row.
		TreePath path = jtree.getPathForLocation(e.getX(), e.getY());
		
		if (path!=null && clazz.isInstance(path.getLastPathComponent()))
			return (T)path.getLastPathComponent();
		else
			return null;
	}
	
	@SuppressWarnings("unchecked")
	public static<T> T getTargetedObject( //NOPMD
		JList list
		,MouseEvent e
		, Class<? extends T> clazz)
	{
		// locationToIndex returns the nearest cell even below the last row, and -1 for an empty
		// list, hence the bounds check.
		int index = list.locationToIndex(e.getPoint());

		if (index>=0 && list.getCellBounds(index, index).contains(e.getPoint()) &&
			clazz.isInstance(list.getModel().getElementAt(index)))  // clazz.isInstance(obj) checks whether obj is null
			return (T)list.getModel().getElementAt(index);     // and throws no exception
		else
			return null;
	}

	@SuppressWarnings("unchecked")
	public static<T> T getTargetedObject( //NOPMD
		JTable table
		,MouseEvent e
		, Class<? extends T> clazz)
	{
		int columnIndex = table.columnAtPoint(e.getPoint());
		// Both are -1 outside the table's rows or columns.
		int rowIndex = table.rowAtPoint(e.getPoint());

		if (
			rowIndex>=0 && columnIndex>=0 &&
			clazz.isInstance(table.getValueAt(rowIndex,columnIndex)))  // clazz.isInstance(obj) checks whether obj is null
		{					                                                  // and throws no exception
			return (T)table.getValueAt(rowIndex,columnIndex);     
		}		
		else
			return null;
	}

	

}
