/*
 * Each overridden mutator lets Vector change the data first, then reports the affected index range
 * to the ListDataListeners as INTERVAL_ADDED or INTERVAL_REMOVED. Removing the selected item also
 * clears the selection. Selection changes fire CONTENTS_CHANGED over -1..-1. Both the listener
 * list and the selection are transient: a deserialized copy starts with no listeners and nothing
 * selected.
 */
package com.d2002.misc;

import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A Vector that is also a list and combo box model: the changes made through it are sent to the
 * ListDataListeners, and it keeps a selected item.
 */
public class VectorList<E> extends Vector<E> implements ComboBoxModel<E>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created on first use by getListenerList, so it may be null, for example after
	 * deserialization.
	 */
	private transient EventListenerList listenerList;
	private transient Object selectedItem;

	// ***************** Changes ******************

	@Override
	public synchronized boolean add(E e)
	{
		super.add(e);
		// The new element sits at size()-1: adding to a list of 3 reports index 2 to 2.
		fireIntervalAdded(size() - 1, size() - 1);
		return true;
	}

	@Override
	public synchronized void addElement(E e)
	{
		// Routed through add so the event fires exactly once.
		add(e);
	}

	@Override
	public synchronized void insertElementAt(E e, int index)
	{
		super.insertElementAt(e, index);
		fireIntervalAdded(index, index);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends E> c)
	{
		int first = size();
		boolean res = super.addAll(c);
		// With 2 elements and 3 added, first is 2 and the event covers 2 to 4; an empty collection
		// returns false and fires nothing.
		if (res) fireIntervalAdded(first, size() - 1);
		return res;
	}

	@Override
	public synchronized E remove(int index)
	{
		E res = super.remove(index);
		removed(res, index);
		return res;
	}

	@Override
	public synchronized void removeElementAt(int index)
	{
		// The element is read before removal because removed() compares it with the selection.
		E e = get(index);
		super.removeElementAt(index);
		removed(e, index);
	}

	@Override
	public synchronized void removeAllElements()
	{
		// Taken before clearing; an empty list fires no event.
		int last = size() - 1;
		super.removeAllElements();
		selectedItem = null;
		if (last >= 0) fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, 0, last);
	}

	private void removed(E e, int index)
	{
		// Compared by identity, so an equal but distinct object stays selected.
		if (e == selectedItem) selectedItem = null;
		fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
	}

	/**
	 * Tells the listeners that the entry has changed.
	 */
	public void fireEntryChange(E e)
	{
		// indexOf uses equals and reports only the first match.
		int index = indexOf(e);
		if (index >= 0) fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, index, index);
	}

	// ***************** Selection ******************

	public int getSelectedIndex()
	{
		// Also -1 when the selected item is not in the list.
		return selectedItem == null ? -1 : indexOf(selectedItem);
	}

	/**
	 * Selects the item at index; -1 clears the selection.
	 */
	public void setSelectedIndex(int index)
	{
		setSelectedItem(index < 0 ? null : get(index));
	}

	@SuppressWarnings("unchecked")
	public E getSelectedItem()
	{
		return (E) selectedItem;
	}

	public void setSelectedItem(Object item)
	{
		selectedItem = item;
		// No check that item is in the list.
		fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, -1, -1);
	}

	// ***************** ListModel ******************

	public int getSize()
	{
		return size();
	}

	public E getElementAt(int index)
	{
		return get(index);
	}

	public void addListDataListener(ListDataListener l)
	{
		getListenerList().add(ListDataListener.class, l);
	}

	public void removeListDataListener(ListDataListener l)
	{
		getListenerList().remove(ListDataListener.class, l);
	}

	private EventListenerList getListenerList()
	{
		if (listenerList == null) listenerList = new EventListenerList();
		return listenerList;
	}

	private void fireIntervalAdded(int first, int last)
	{
		fireListDataEvent(ListDataEvent.INTERVAL_ADDED, first, last);
	}

	private void fireListDataEvent(int type, int first, int last)
	{
		ListDataEvent event = new ListDataEvent(this, type, first, last);
		for (ListDataListener l : getListenerList().getListeners(ListDataListener.class))
		{
			// Each event type goes to its own listener method; CONTENTS_CHANGED takes the final
			// else.
			if (type == ListDataEvent.INTERVAL_ADDED) l.intervalAdded(event);
			else if (type == ListDataEvent.INTERVAL_REMOVED) l.intervalRemoved(event);
			else l.contentsChanged(event);
		}
	}
}
