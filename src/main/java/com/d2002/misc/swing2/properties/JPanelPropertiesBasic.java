/*
 * An abstract properties panel that stacks controls top to bottom, each stretched to the panel
 * width. Every addX method creates one Swing control, wraps it in a transparent padded row through
 * add(lindent, rindent, comp), and returns the control so the caller can read it or attach
 * listeners. The overloads without indents pass zero for both. The two vertical-fill methods reach
 * the layout installed by initialize by casting getLayout.
 */
package com.d2002.misc.swing2.properties;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.swing2.IPanelBasic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public abstract class JPanelPropertiesBasic<T> extends JPanelProperties<T> implements IPanelBasic {
	
	private static final long serialVersionUID = -8165427765265913036L;
	
	public JPanelPropertiesBasic () {
		super();
		initialize ();
	}
	
	public JPanelPropertiesBasic (final T propertiesHolder) {
		super(propertiesHolder);
		initialize ();
	}
	
	/**
	 * Both constructors call this after the superclass constructor. It sets a starting size of 300
	 * by 200 and a vertical flow layout with horizontal fill, so each row takes the panel's full
	 * width.
	 */
	private void initialize () {
		setSize(300, 200);
		VerticalFlowLayout layout = new VerticalFlowLayout();
		layout.setHorizontalFill(true);
		setLayout(layout);
	}
	


	/**
	 * The empty border turns the indents into pixel margins, and BORDER CENTER stretches the
	 * control across what is left. For example, add(10, 5, c) leaves 10 pixels on the left and 5
	 * on the right. The wrapper is transparent so the panel background shows through.
	 */
	public void add (int lindent, int rindent, final Component comp) {
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setOpaque(false);
		jPanel.setBorder(BorderFactory.createEmptyBorder(0, lindent, 0, rindent));
		jPanel.add(comp, BorderLayout.CENTER);
		add(jPanel);
	}
	
	/**
	 * The spacer's only height is its top inset, so addEmpty(8) adds an 8-pixel vertical gap.
	 */
	public void addEmpty(int height) {
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setOpaque(false);
		jPanel.setBorder(BorderFactory.createEmptyBorder(height, 0, 0, 0));
		add(jPanel);
	}
	
	public JLabel addLabel(int lindent, int rindent, final String text) {
		JLabel label = new JLabel(text);
		add(lindent, rindent, label);
		return label;
	}
	
	@Override
	public JLabel addLabel(final String text) {
		return this.addLabel(0, 0, text);
	}

	public JTextField addTextField(int lindent, int rindent, final String value) {
		JTextField jtf = new JTextField(value);
		jtf.setOpaque(false);
		add(lindent, rindent, jtf);
		return jtf;
	}
	
	@Override
	public JTextField addTextField(final String value) {
		return addTextField(0, 0, value);
	}

	
	public JRadioButton addRadioButton(int lindent, int rindent, final String text, ButtonGroup bg) {
		JRadioButton btn = new JRadioButton(text);
		btn.setOpaque(false);
		btn.setVerticalTextPosition(SwingConstants.TOP);
		if (bg != null) {
			// The first button added to a group starts selected and the later ones start
			// unselected. A group with 0 buttons gives true, and one with 2 buttons gives false.
			// With a null group, the button stays unselected and works on its own.
			btn.setSelected(bg.getButtonCount() == 0);
			bg.add(btn);
		}
		add(lindent, rindent, btn);
		return btn;
	}
	
	@Override
	public JRadioButton addRadioButton(final String text, ButtonGroup bg) {
		return addRadioButton(0, 0, text, bg);
	}


	public JComboBox addComboBox(int lindent, int rindent, Object ... options) {
		JComboBox jcb = new JComboBox();
		for (Object option : options)
			jcb.addItem(option);
		jcb.setOpaque(false);
		add(lindent, rindent, jcb);
		return jcb;
	}
	
	@Override
	public JComboBox addComboBox(Object ... options) {
		// The cast to Object[] passes the caller's array as the varargs array itself, rather than
		// wrapping it as a single item.
		return (JComboBox)addComboBox(0, 0, (Object[])options);
	}

	public JCheckBox addCheckBox(int lindent, int rindent, final String text) {
		JCheckBox jcb = new JCheckBox(text);
		jcb.setOpaque(false);
		jcb.setVerticalTextPosition(SwingConstants.TOP);
		add(lindent, rindent, jcb);
		return jcb;
	}

	@Override
	public JCheckBox addCheckBox(final String text) {
		return addCheckBox(0, 0, text);
	}

	
	public JProgressBar addProgressBar(int lindent, int rindent, int min, int max) {
		JProgressBar jpb = new JProgressBar(min, max);
		jpb.setOpaque(false);
		add(lindent, rindent, jpb);
		return jpb;
	}
	
	@Override
	public JProgressBar addProgressBar(int min, int max) {
		 return addProgressBar(0, 0, min, max); 
	}

	/**
	 * An Action supplies the button's text, icon and handler. Any other object only gives its
	 * toString() as the label, and a null action throws NullPointerException.
	 */
	public JButton addButton(int lindent, int rindent, Object action, int align) {
		JButton jb = null;
		
		if (action instanceof Action)
			 jb = new JButton((Action)action);
		else jb = new JButton(action.toString());
		
		jb.setOpaque(false);
		// A flow layout with zero gaps keeps the button at its preferred size. Without it, the
		// BorderLayout row would stretch the button across the width. The align value picks the
		// side, for example FlowLayout.LEFT.
		JPanel jp = new JPanel(new FlowLayout(align, 0, 0));
		jp.setOpaque(false);
		jp.add(jb);
		add(lindent, rindent, jp);
		return jb;
	}
	
	@Override
	public JButton addButton(Object action, int align) {
		return addButton(0, 0, action, align);
	}

	//-- Vertical Flow Layout --------------------------------------------------
	@Override
	public void setVerticalFill(boolean fill) {
		((VerticalFlowLayout)getLayout()).setVerticalFill(fill);
	}

	/**
	 * Like setVerticalFill, this relies on the VerticalFlowLayout set in initialize still being
	 * the panel's layout.
	 */
	@Override
	public boolean getVerticalFill() {
		return ((VerticalFlowLayout)getLayout()).getVerticalFill();
	}


}
