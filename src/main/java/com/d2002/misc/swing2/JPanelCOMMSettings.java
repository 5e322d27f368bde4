/*
 * Shows a Swing form of label and combo box pairs for editing a COMMSettings object: port name,
 * baud rate, data bits, stop bits, parity and flow control. The constructor builds the layout,
 * which creates every combo through its lazy getter and fills the port list once from the serial
 * ports found by the javax.comm API. setCOMMSettings stores the object and selects its values;
 * getCOMMSettings writes the current selections back into that same object and returns it.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.COMMSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JPanelCOMMSettings extends JPanel {

	/**
	 * Shared with the caller: setCOMMSettings stores it, and getCOMMSettings changes and returns
	 * this same instance. It stays null until setCOMMSettings is called.
	 */
	private COMMSettings settings;

	private JLabel jLabelPortName = null;

	private JLabel jLabelBaudRate = null;

	private JLabel jLabelDataBit = null;

	private JLabel jLabelStopBit = null;

	private JLabel jLabelParity = null;

	private JComboBox jComboBoxPortName = null;

	private JComboBox jComboBoxBaudRate = null;

	private JComboBox jComboBoxDataBit = null;

	private JComboBox jComboBoxStopBit = null;

	private JComboBox jComboBoxParity = null;

	private JLabel jLabelFlowControl = null;

	private JComboBox jComboBoxFlowControl = null;

	public JPanelCOMMSettings() {
		super();
		// initialize calls every combo getter, so all six combos exist and the port list is filled
		// once the constructor returns.
		initialize();
	}

	/**
	 * Fills the stored object rather than a new one, so setCOMMSettings must come first. Every
	 * combo needs a selected item, which means at least one serial port must be listed.
	 */
	public COMMSettings getCOMMSettings() {

		settings.setPortName(getJComboBoxPortName().getSelectedItem().toString());
		// Baud rate items are strings and the combo is editable, so the text is parsed: "19200"
		// gives 19200, while typed text that is not an integer makes Integer.valueOf throw
		// NumberFormatException.
		settings.setBaudRate(Integer.valueOf(getJComboBoxBaudRate().getSelectedItem().toString()).intValue());
		// These casts hold because the data bit, stop bit, parity and flow control combos are
		// filled only with constants of the matching COMMSettings types.
		settings.setDataBit((COMMSettings.DataBit) getJComboBoxDataBit().getSelectedItem());
		settings.setStopBit((COMMSettings.StopBit) getJComboBoxStopBit().getSelectedItem());
		settings.setParity((COMMSettings.Parity) getJComboBoxParity().getSelectedItem());
		settings.setFlowControl((COMMSettings.FlowControl) getJComboBoxFlowControl().getSelectedItem());
		return settings;
	}

	/**
	 * Keeps a reference to the given object for later getCOMMSettings calls, then selects each
	 * value by equals against the items already added. On a non-editable combo, a value not in its
	 * list leaves the previous selection in place.
	 */
	public void setCOMMSettings(COMMSettings settings) {

		this.settings = settings;

		getJComboBoxPortName().setSelectedItem(settings.getPortName());
		getJComboBoxBaudRate().setSelectedItem(settings.getBaudRate());
		getJComboBoxDataBit().setSelectedItem(settings.getDataBit());
		getJComboBoxStopBit().setSelectedItem(settings.getStopBit());
		getJComboBoxParity().setSelectedItem(settings.getParity());
		getJComboBoxFlowControl().setSelectedItem(settings.getFlowControl());
	}

	/**
	 * Builds a two-column grid, with labels in column 0 and combos in column 1. Rows 3 to 8 hold
	 * port name, baud rate, data bits, stop bits, parity and flow control. Only the combo cells
	 * have weightx 1.0, so they take any extra width while labels keep their preferred width, and
	 * every cell has 4-pixel insets.
	 */
	private void initialize() {

		GridBagConstraints gridBagConstraintsJComboBoxFlowControl = new GridBagConstraints();
		gridBagConstraintsJComboBoxFlowControl.fill = GridBagConstraints.BOTH;
		gridBagConstraintsJComboBoxFlowControl.gridy = 8;
		gridBagConstraintsJComboBoxFlowControl.weightx = 1.0D;
		gridBagConstraintsJComboBoxFlowControl.insets = new Insets(4, 4, 4, 4);
		gridBagConstraintsJComboBoxFlowControl.gridx = 1;
		GridBagConstraints gridBagConstraintsJLabelFlowControl = new GridBagConstraints();
		gridBagConstraintsJLabelFlowControl.gridx = 0;
		gridBagConstraintsJLabelFlowControl.insets = new Insets(4, 4, 4, 4);
		gridBagConstraintsJLabelFlowControl.fill = GridBagConstraints.BOTH;
		gridBagConstraintsJLabelFlowControl.gridy = 8;
		jLabelFlowControl = new JLabel();
		jLabelFlowControl.setText("Flow Control:");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints5.gridy = 3;
		jLabelPortName = new JLabel();
		jLabelPortName.setText("Port name:");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.gridy = 7;
		gridBagConstraints4.weightx = 1.0D;
		gridBagConstraints4.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints4.gridx = 1;
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.gridy = 6;
		gridBagConstraints3.weightx = 1.0D;
		gridBagConstraints3.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints3.gridx = 1;
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.gridy = 5;
		gridBagConstraints2.weightx = 1.0D;
		gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints2.gridx = 1;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints1.gridy = 7;
		jLabelParity = new JLabel();
		jLabelParity.setText("Parity:");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.gridy = 6;
		jLabelStopBit = new JLabel();
		jLabelStopBit.setText("Stop bit length:");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.fill = GridBagConstraints.BOTH;
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints8.gridy = 5;
		jLabelDataBit = new JLabel();
		jLabelDataBit.setText("Data byte length:");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.gridy = 4;
		gridBagConstraints7.weightx = 1.0D;
		gridBagConstraints7.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints7.gridx = 1;
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints6.gridy = 4;
		jLabelBaudRate = new JLabel();
		jLabelBaudRate.setText("Baud rate:");
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.fill = GridBagConstraints.BOTH;
		gridBagConstraints10.gridy = 3;
		gridBagConstraints10.weightx = 1.0D;
		gridBagConstraints10.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints10.gridx = 1;

		// Each add carries an explicit gridx and gridy, so the order of the add calls does not
		// change placement. Rows 0 to 2 hold nothing and take no space.
		this.setLayout(new GridBagLayout());
		this.add(getJComboBoxPortName(), gridBagConstraints10);
		this.add(jLabelBaudRate, gridBagConstraints6);
		this.add(getJComboBoxBaudRate(), gridBagConstraints7);
		this.add(jLabelDataBit, gridBagConstraints8);
		this.add(jLabelStopBit, gridBagConstraints);
		this.add(jLabelParity, gridBagConstraints1);
		this.add(getJComboBoxDataBit(), gridBagConstraints2);
		this.add(getJComboBoxStopBit(), gridBagConstraints3);
		this.add(getJComboBoxParity(), gridBagConstraints4);
		this.add(jLabelPortName, gridBagConstraints5);
		this.add(jLabelFlowControl, gridBagConstraintsJLabelFlowControl);
		this.add(getJComboBoxFlowControl(), gridBagConstraintsJComboBoxFlowControl);
	}

	/**
	 * Built on the first call and filled from CommPortIdentifier.getPortIdentifiers, keeping only
	 * ports of type PORT_SERIAL. The list is read only once, so ports that appear later are not
	 * offered by this panel.
	 */
	private JComboBox getJComboBoxPortName() {

		if (jComboBoxPortName == null) {

			jComboBoxPortName = new JComboBox();

			Enumeration portListEnum = CommPortIdentifier.getPortIdentifiers();

			while (portListEnum.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) portListEnum.nextElement();

				// list serial ports only
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					jComboBoxPortName.addItem(portId.getName());
				}
			}
		}
		return jComboBoxPortName;
	}

	/**
	 * Offers common rates as strings. Because the combo is editable, the user can also type any
	 * other rate, which getCOMMSettings then parses.
	 */
	private JComboBox getJComboBoxBaudRate() {

		if (jComboBoxBaudRate == null) {
			jComboBoxBaudRate = new JComboBox();
			jComboBoxBaudRate.addItem("2400");
			jComboBoxBaudRate.addItem("4800");
			jComboBoxBaudRate.addItem("9600");
			jComboBoxBaudRate.addItem("19200");
			jComboBoxBaudRate.addItem("115200");
			jComboBoxBaudRate.setEditable(true);
		}
		return jComboBoxBaudRate;
	}

	private JComboBox getJComboBoxDataBit() {

		if (jComboBoxDataBit == null) {
			jComboBoxDataBit = new JComboBox();
			jComboBoxDataBit.addItem(COMMSettings.DataBit.five);
			jComboBoxDataBit.addItem(COMMSettings.DataBit.six);
			jComboBoxDataBit.addItem(COMMSettings.DataBit.seven);
			jComboBoxDataBit.addItem(COMMSettings.DataBit.height);
		}
		return jComboBoxDataBit;
	}

	private JComboBox getJComboBoxStopBit() {

		if (jComboBoxStopBit == null) {
			jComboBoxStopBit = new JComboBox();
			jComboBoxStopBit.addItem(COMMSettings.StopBit.one);
			jComboBoxStopBit.addItem(COMMSettings.StopBit.oneAndHalf);
			jComboBoxStopBit.addItem(COMMSettings.StopBit.two);
		}
		return jComboBoxStopBit;
	}

	private JComboBox getJComboBoxParity() {

		if (jComboBoxParity == null) {
			jComboBoxParity = new JComboBox();
			jComboBoxParity.addItem(COMMSettings.Parity.none);
			jComboBoxParity.addItem(COMMSettings.Parity.odd);
			jComboBoxParity.addItem(COMMSettings.Parity.even);
			jComboBoxParity.addItem(COMMSettings.Parity.space);
			jComboBoxParity.addItem(COMMSettings.Parity.mark);
		}
		return jComboBoxParity;
	}

	private JComboBox getJComboBoxFlowControl() {

		if (jComboBoxFlowControl == null) {
			jComboBoxFlowControl = new JComboBox();
			jComboBoxFlowControl.addItem(COMMSettings.FlowControl.none);
			jComboBoxFlowControl.addItem(COMMSettings.FlowControl.rtscts);
			jComboBoxFlowControl.addItem(COMMSettings.FlowControl.xonxoff);
		}
		return jComboBoxFlowControl;
	}

}
