/*
 * Provides a check box that can be locked: while locked it ignores user input, and unlocking
 * restores normal handling. The flag only filters events in processEvent, so calling setSelected
 * from code still changes the state.
 */
package com.d2002.misc.swing2;

import java.awt.AWTEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class JCheckBox2 extends JCheckBox {

	private static final long serialVersionUID = -1078284871375624599L;

	public JCheckBox2() {
		super();
	}

	public JCheckBox2(Icon icon) {
		super(icon);
	}

	public JCheckBox2(Icon icon, boolean selected) {
		super(icon, selected);
	}

	public JCheckBox2(String text) {
		super(text);
	}

	public JCheckBox2(Action a) {
		super(a);
	}

	public JCheckBox2(String text, boolean selected) {
		super(text, selected);
	}

	public JCheckBox2(String text, Icon icon) {
		super(text, icon);
	}

	public JCheckBox2(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}

	private boolean isLocked = false;

	public void setLocked(boolean value){
		isLocked = value;
	}
	
	public boolean isLocked(){
		return isLocked;
	}

    /**
     * While locked, mouse, key and input-method events are dropped, so clicks and typing cannot
     * toggle the box; focus, component and other events still pass through.
     */
    protected void processEvent(AWTEvent e){
        if( e instanceof MouseEvent){
            if(!isLocked)
                super.processEvent(e);
        }else if(e instanceof KeyEvent ){
            if(!isLocked)
                super.processEvent(e);
        }else if(e instanceof InputMethodEvent ){
            if(!isLocked)
                super.processEvent(e);
        }else{
            super.processEvent(e);
        }
    }
	
}
