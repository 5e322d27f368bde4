/*
 * Shows an append-only log: addText adds styled text at the end of a text pane. The text pane sits
 * in a BorderLayout panel inside a scroll pane, so lines keep their own width instead of wrapping
 * to the viewport, and the panel's preferred size is read from and written to the scroll pane.
 */
package com.d2002.sdmu.util;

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
	JTextPane textPane;
	JScrollPane scrollPane;
	GridLayout gridLayout1 = new GridLayout();
	

	/** Creates a new log panel. */
	public JLogPanel()
	{
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void addText(String text, AttributeSet attr)
	{
		try
		{
			// Inserting at the document length appends. Moving the caret to the new end makes the
			// scroll pane follow the latest text, and any insertion error is dropped.
			textPane.getDocument().insertString(textPane.getDocument().getLength(), text, attr);
			textPane.setCaretPosition(textPane.getDocument().getLength());
		}
		catch (Exception e)
		{
		}
	}

	public void setPreferredSize(Dimension preferredSize)
	{
		scrollPane.setPreferredSize(preferredSize);
	}

	public Dimension getPreferredSize()
	{
		return scrollPane.getPreferredSize();
	}

	/** This method is called from within the constructor to initialize the form. */
	private void jbInit() throws Exception
	{
		setLayout(gridLayout1);
		textPane = new JTextPane();
		JPanel noWrapPanel = new JPanel();
		noWrapPanel.setLayout(new BorderLayout());
		gridLayout1.setColumns(0);
		noWrapPanel.add(textPane);
		scrollPane = new JScrollPane(noWrapPanel);
		this.add(scrollPane, null);
	}

}
