/*
 * Small Swing window that DemoConnector uses to steer its simulation: a speed slider, an
 * acceleration text field and a "Connection Lost" toggle. The getters create each component on the
 * first call and return the same instance afterwards. As a result, the components placed in the
 * layout by getJContentPane() are the same ones DemoConnector reads on every simulation step.
 */
package com.d2002.sdmu.connector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class DemoControlForm extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel jLabelSpeed = null;
	private JSlider jSliderSpeed = null;
	private JLabel jLabelGamma = null;
	private JTextField jTextFieldGamma = null;
	private JToggleButton jToggleButton = null;
	/**
	 * This is the default constructor
	 */
	public DemoControlForm() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// Uses a fixed size of 300 by 150 instead of sizing the window from its contents.
		this.setSize(300, 150);
		this.setContentPane(getJContentPane());
		this.setTitle("Demo control frame");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Labels sit in column 0 and controls in column 1: row 0 holds the speed label and
			// slider, row 1 the acceleration label and text field, and row 2 the toggle button
			// alone in column 1.
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 1;
			gridBagConstraints21.gridy = 2;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			// The text field keeps its preferred width of four columns and stays left-aligned in
			// its cell, while the slider (fill BOTH, weightx 1) takes the spare width.
			gridBagConstraints3.fill = GridBagConstraints.NONE;
			gridBagConstraints3.gridy = 1;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.gridx = 1;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			// Labels get 4-pixel insets on every side and are left-aligned.
			gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints2.gridy = 1;
			jLabelGamma = new JLabel();
			jLabelGamma.setText("Acceleration:");
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.gridx = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints.gridy = 0;
			jLabelSpeed = new JLabel();
			jLabelSpeed.setText("Speed:");
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabelSpeed, gridBagConstraints);
			jContentPane.add(getJSliderSpeed(), gridBagConstraints1);
			jContentPane.add(jLabelGamma, gridBagConstraints2);
			jContentPane.add(getJTextFieldGamma(), gridBagConstraints3);
			jContentPane.add(getJToggleButton(), gridBagConstraints21);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jSliderSpeed	
	 */
	public JSlider getJSliderSpeed() {
		// Range 0 to 300, with major ticks every 50 and minor ticks every 10. The JSlider default
		// value of 50 is kept after the range change, so the demo starts aiming at 50 / 3.6, about
		// 13.9 m/s.
		if (jSliderSpeed == null) {
			jSliderSpeed = new JSlider();
			jSliderSpeed.setMaximum(300);
			jSliderSpeed.setMinimum(0);
			jSliderSpeed.setMinorTickSpacing(10);
			jSliderSpeed.setPaintTicks(true);
			jSliderSpeed.setPaintLabels(true);
			jSliderSpeed.setMajorTickSpacing(50);
		}
		return jSliderSpeed;
	}

	/**
	 * This method initializes jTextFieldGamma	
	 */
	public JTextField getJTextFieldGamma() {
		if (jTextFieldGamma == null) {
			jTextFieldGamma = new JTextField();
			// The default "2" must stay parseable by Double.valueOf, which DemoConnector applies
			// on every step.
			jTextFieldGamma.setText("2");
			jTextFieldGamma.setColumns(4);
		}
		return jTextFieldGamma;
	}

	/**
	 * This method initializes jToggleButton	
	 */
	public JToggleButton getJToggleButton() {
		if (jToggleButton == null) {
			// While this toggle is selected, DemoConnector's thread reports a lost connection and
			// stops at its next step.
			jToggleButton = new JToggleButton("Connection Lost");
		}
		return jToggleButton;
	}

}
