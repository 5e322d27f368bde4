/*
 * Declares how a panel builds a form: each add method places a component, and each typed one
 * returns the Swing component it created so the caller can keep setting it up. Most come in pairs,
 * one with two leading int arguments and a shorter form without them.
 */
package com.d2002.misc.swing2;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public interface IPanelBasic {
	void add(int x, int y, Component comp);
	void addEmpty(int w);
	JLabel addLabel(int w, int h, String label);
	JLabel addLabel(String label);
	JTextField addTextField(int w, int h, String initial);
	JTextField addTextField(String text);
	JRadioButton addRadioButton(int w, int h, String text, ButtonGroup group);
	JRadioButton addRadioButton(String text, ButtonGroup group);
	/**
	 * Items are passed as varargs, so any number of entries, even none, can be given.
	 */
	JComboBox addComboBox(int w, int h, Object... item);
	JComboBox addComboBox(Object... item);
	JCheckBox addCheckBox(int w, int h, String text);
	JCheckBox addCheckBox(String text);
	JProgressBar addProgressBar(int x, int y, int horizontalPositioning, int width);
	JProgressBar addProgressBar(int horizontalPositioning, int width);
	JButton addButton(int w, int h, Object f, int horizontalPositionning);
	JButton addButton(Object obj, int horizontalPositioning);
	
	void setVerticalFill(boolean direction) ;
	
	boolean getVerticalFill() ;


}
