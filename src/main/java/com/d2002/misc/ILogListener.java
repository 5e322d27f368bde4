/*
 * Callback for each line written to a Log, with its category and text style.
 */
package com.d2002.misc;

import javax.swing.text.AttributeSet;

public interface ILogListener
{
	public static enum ELogType
	{
		trace,
		information,
		warning,
		exception
	}
	
	void log(Log log, ELogType type, String line, AttributeSet style);
}
