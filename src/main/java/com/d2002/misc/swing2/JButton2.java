package com.d2002.misc.swing2;

import java.awt.AWTEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * 
 * The JButton implementation with the "lock" feature
 *
 */
public class JButton2 extends JButton {
	private static final long serialVersionUID = 1688583901959757966L;

	public JButton2() {
	}

	public JButton2(Icon icon) {
		super(icon);
		
	}

	public JButton2(String text) {
		super(text);
	}

	public JButton2(Action action) {
		super(action);
	}

	public JButton2(String text, Icon icon) {
		super(text, icon);
	}

	/**
	 * This makes a flat icon button with no fill and no border, showing the given tooltip.
	 */
	public JButton2(Icon icon,String tooltip){
		super(icon);
		
		
		this.setOpaque(false);
		this.setContentAreaFilled(false);
		this.setToolTipText(tooltip);
		this.setBorder(null);
		
	}

	/**
	 * Locking only filters input; it changes neither the enabled state nor the appearance.
	 */
	private boolean isLocked = false;
	
	
	public void setLocked(boolean value){
		isLocked = value;
	}
	
	public boolean isLocked(){
		return isLocked;
	}

    /**
     * While locked, mouse, key and input-method events and this button's key bindings are dropped,
     * so the user cannot press the button; focus, component and other events still pass.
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

    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed){
        if(isLocked)
            return false;
        return super.processKeyBinding(ks, e, condition, pressed);
    }
	
}
