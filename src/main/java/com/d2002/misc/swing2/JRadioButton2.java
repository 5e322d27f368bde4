/*
 * Radio button that can be locked. While locked it drops mouse, key and input method events so the
 * user cannot change it, and every other event still gets the normal handling.
 */
package com.d2002.misc.swing2;

import java.awt.AWTEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;

public class JRadioButton2 extends JRadioButton {

	private static final long serialVersionUID = -2073533221906476911L;

	public JRadioButton2() {
		super();
	}

	public JRadioButton2(Icon icon) {
		super(icon);
	}

	public JRadioButton2(Action action) {
		super(action);
	}

	public JRadioButton2(Icon icon, boolean selected) {
		super(icon, selected);
	}

	public JRadioButton2(String text) {
		super(text);
	}

	public JRadioButton2(String text, boolean selected) {
		super(text, selected);
	}

	public JRadioButton2(String text, Icon icon) {
		super(text, icon);
	}

	public JRadioButton2(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}

	private boolean isLocked = false;

	public void setLocked(boolean locked) {
		isLocked = locked;
	}

	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * Only user input is filtered here, so a setSelected call from code still changes the button
	 * while it is locked.
	 */
	@Override
	protected void processEvent(AWTEvent e) {

		if (e instanceof MouseEvent) {
			if (!isLocked) {
				super.processEvent(e);
			}
		} else if (e instanceof KeyEvent) {
			if (!isLocked) {
				super.processEvent(e);
			}
		} else if (e instanceof InputMethodEvent) {
			if (!isLocked) {
				super.processEvent(e);
			}
		} else {
			super.processEvent(e);
		}
	}
}
