/*
 * Shows log text in a scrolling text pane. The constructor creates a listener that appends each
 * logged line with its style, plus a Log named after the panel's hash code that feeds it. getLog
 * lazily makes a second Log named "Default" wired to the same listener. While frozen, new text is
 * still appended but the caret no longer jumps to the end.
 */
package com.d2002.misc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;

public class JLogPanel extends JPanel
{
	private static final long serialVersionUID = 5624345153303442774L;
	private boolean isFrozen = false;
	
	public boolean isFrozen()
	{
		return isFrozen;
	}

	public void setFrozen(boolean isFrozen)
	{
		this.isFrozen = isFrozen;
	}

	JTextPane textPane;
	JScrollPane scrollPane;
	GridLayout gridLayout1 = new GridLayout();
	Log defaultLog = null;
	ILogListener logListener = null;
	
	public void addText(String text, AttributeSet attr)
	{
		try
		{
			// Appends at the end of the document with the given style; if insertion throws, the
			// error is swallowed and the line is dropped.
			textPane.getDocument().insertString(textPane.getDocument().getLength(), text, attr);
			if(!isFrozen)
				textPane.setCaretPosition(textPane.getDocument().getLength());
		}
		catch(Exception e){}
	}

	public String getText()
	{
		try
		{
			return textPane.getDocument().getText(0, textPane.getDocument().getLength());
		}
		catch(Exception e)
		{
		}
		return "x";
	}

	public void clear()
	{
		try
		{
			textPane.getDocument().remove(0, textPane.getDocument().getLength());
			// Caret returns to 0 so it stays inside the emptied document.
			textPane.setCaretPosition(0);
		}
		catch(Exception e)
		{
		}
	}

	public JLogPanel()
	{
		try
		{
			logListener = new ILogListener()
			{
				@Override
				public void log(Log log, ELogType type, String msg, AttributeSet style)
				{
					addText(msg, style);
				}
			};
			defaultLog = new Log("Log Panel " + hashCode());
			defaultLog.addListener(logListener);
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Size hints go to the scroll pane, which exists only once jbInit has run.
	 */
	public void setPreferredSize(Dimension preferredSize)
	{
		scrollPane.setPreferredSize(preferredSize);
	}

	public Dimension getPreferredSize()
	{
		return scrollPane.getPreferredSize();
	}

	public Log getDefaultLog()
	{
		return defaultLog;
	}

	public ILogListener getLogListener()
	{
		return logListener;
	}

	private Log log;

	public Log getLog()
	{
		// Created on the first call and reused afterwards.
		if(log == null)
		{
			log = new Log("Default");
			log.addListener(getLogListener());
		}
		return log;
	}

	private void jbInit() throws Exception
	{
		setLayout(gridLayout1);
		textPane = new JTextPane();
		JPanel noWrapPanel = new JPanel();
		noWrapPanel.setLayout(new BorderLayout());
		gridLayout1.setColumns(0);
		noWrapPanel.add(textPane);
		scrollPane = new JScrollPane(noWrapPanel);
		add(scrollPane, null);
	}
}
