package com.d2002.misc.swing2;

import java.awt.AWTEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;

public class JSlider2 extends JSlider {

	private static final long serialVersionUID = -3470351245205515461L;

	public JSlider2() {
		super();
	}

	public JSlider2(int orientation) {
		super(orientation);
	}

	public JSlider2(int min, int max) {
		super(min, max);
	}

	public JSlider2(int min, int max, int value) {
		super(min, max, value);
	}

	public JSlider2(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	public JSlider2(BoundedRangeModel brm) {
		super(brm);
	}

	private boolean setValueInProgress = false;

	private boolean keyEventInProgress = false;

	@Override
	public void setValue(int value) {
		// Flags the call so that fireStateChanged drops the change event raised by this value
		// change, unless the user's arrow keys made it through the slider UI.
		setValueInProgress = !keyEventInProgress;
		super.setValue(value);
		setValueInProgress = false;
	}

	private boolean cancelChangeEvent = false;

	public void setCancelChangeEvent(boolean cancelChangeEvent) {
		this.cancelChangeEvent = cancelChangeEvent;
	}

	public boolean IsCancelChangeEvent() {
		return cancelChangeEvent;
	}

	/**
	 * ChangeListeners hear nothing for changes made by code through setValue, nor for any change
	 * while cancelChangeEvent is set. Other model changes, such as a new minimum, still notify them.
	 */
	@Override
	protected void fireStateChanged() {
		if (!setValueInProgress) {
			if (!cancelChangeEvent) {
				super.fireStateChanged();
			}
		}
	}

	private boolean isLocked = false;

	public void setLocked(boolean locked) {
		isLocked = locked;
	}

	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * While locked, mouse, key and input-method events are dropped so the user cannot move the
	 * slider. Other events pass.
	 */
	@Override
	protected void processEvent(AWTEvent e) {

		if (e instanceof MouseEvent) {
			if (!isLocked) {
				super.processEvent(e);
			}
		} else if (e instanceof KeyEvent) {
			if (!isLocked) {
				keyEventInProgress = true;
				super.processEvent(e);
				keyEventInProgress = false;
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
