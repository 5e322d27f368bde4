/*
 * Process-wide registry of Log instances keyed by name, created on the first getInstance call.
 * Entries hold weak references, so registration alone does not keep a log alive, and cleared
 * entries are skipped or dropped on lookup. Listeners hear about additions and removals through
 * onLogAdded and onLogRemoved events.
 */
package com.d2002.misc;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LogManager extends PersistentEventNotifier<ILogManagerListener>
{
	private static LogManager instance = null;
	private HashMap<String, WeakReference<Log>> logMap;
	private ReferenceQueue logReferenceQueue = new ReferenceQueue<>();

	public static LogManager getInstance()
	{
		if (LogManager.instance == null)
			LogManager.instance = new LogManager();
		return LogManager.instance;
	}

	private LogManager()
	{
		this.logMap = new HashMap<>();
	}

	@Override
	public void addListener(ILogManagerListener listener)
	{
		super.addListener(listener);
		// A new listener is first told about every log still alive, so a late subscriber sees the
		// same set as an early one.
		for (WeakReference<Log> wr : this.logMap.values())
			if (wr.get() != null)
				listener.onLogAdded(wr.get());
	}

	@Override
	public void removeListener(ILogManagerListener listener)
	{
		super.removeListener(listener);
	}

	public Log getLog(String name)
	{
		WeakReference<Log> wr = this.logMap.get(name);
		// A cleared reference is removed and reported as absent.
		if ((wr != null) && (wr.get() == null))
		{
			this.logMap.remove(name);
			return null;
		}
		if (wr == null)
			return null;
		return wr.get();
	}

	void addLog(Log log)
	{
		// A second log with the same name replaces the earlier entry.
		this.logMap.put(log.getName(), new WeakReference<>(log, this.logReferenceQueue));
		notifyEvent("onLogAdded", new Object[]
		{ log });
	}

	void removeLog(Log log)
	{
		this.logMap.remove(log.getName());
		notifyEvent("onLogRemoved", new Object[]
		{ log.getName() });
	}

	public String[] getLogNames()
	{
		ArrayList<String> names = new ArrayList<>();
		for (WeakReference<Log> wr : this.logMap.values())
		{
			Log log = wr.get();
			if (log != null)
				names.add(log.getName());
		}
		return names.toArray(new String[0]);
	}
}
