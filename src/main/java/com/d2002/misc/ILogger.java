/*
 * Sink for categorised messages, system messages and exceptions flagged fatal or not.
 */
package com.d2002.misc;

import javax.swing.text.AttributeSet;

public interface ILogger
{
	void log(String category, String msg, AttributeSet style);
	void logSystemMessage(String category, String msg);
	void logException(boolean fatal, Throwable exception);
}
