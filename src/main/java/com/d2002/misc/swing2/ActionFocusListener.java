package com.d2002.misc.swing2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * One listener for a text field's Enter key and its loss of focus: leaving the field commits its
 * value as Enter does, through actionPerformed.
 */
public abstract class ActionFocusListener implements ActionListener, FocusListener {

	@Override
	public abstract void actionPerformed(ActionEvent e);

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, ""));
	}
}
