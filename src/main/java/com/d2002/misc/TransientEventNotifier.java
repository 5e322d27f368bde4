package com.d2002.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as {@link PersistentEventNotifier}, but the list of listeners is not stored with the object:
 * it is rebuilt empty when it is missing (e.g. after the object has been read back from XML).
 */
public class TransientEventNotifier<L>
{
	private transient List<L> listeners = null;

	/**
	 * Returns the list of listeners, creating it when it is missing.
	 */
	private synchronized List<L> getListenerList()
	{
		if (listeners == null) listeners = new ArrayList<L>();
		return listeners;
	}

	/**
	 * Adds a listener (null and already-registered listeners are ignored).
	 */
	protected synchronized void addListener(L listener)
	{
		if (listener == null || getListenerList().contains(listener)) return;
		getListenerList().add(listener);
	}

	/**
	 * Removes a listener.
	 */
	protected synchronized void removeListener(L listener)
	{
		getListenerList().remove(listener);
	}

	/**
	 * Invokes the method on every listener in registration order. A failing listener is logged as a
	 * warning and the others are still called. Listeners may be added or removed meanwhile, from any
	 * thread: the call runs over a copy of the list.
	 */
	protected void notifyEvent(String methodName, Object... parameters)
	{
		List<L> copy;
		synchronized (this)
		{
			copy = new ArrayList<L>(getListenerList());
		}
		for (L listener : copy)
		{
			try
			{
				Classes.invokePrivateMethod(listener, methodName, parameters);
			}
			catch (Exception e)
			{
				Logger.logWarning(new Exception(String.format("Unable to dispatch event %s of class %s on class %s", methodName, getClass().getCanonicalName(),
						listener.getClass().getCanonicalName()), e));
			}
		}
	}
}
