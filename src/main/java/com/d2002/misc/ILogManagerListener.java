/*
 * Notified when a Log is added, or removed by name.
 */
package com.d2002.misc;

public interface ILogManagerListener
{
	void onLogAdded(Log log);
	void onLogRemoved(String logName);
}
