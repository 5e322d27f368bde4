/*
 * Settings page for choosing how to connect: one of three modes (serverLIUSB, serverLILAN or
 * serial port), plus the host, serial port, baud rate and open timeout. `load` reads each value
 * through `getPropertiesHolder().invokeMethod`, calling a getter named by string on the object
 * that "getSettings()" names, and fills the widgets. `save` sends the widget values back through
 * the matching setters. `refresh` enables only the fields that belong to the selected mode.
 * `verify` rejects a baud rate or timeout that is not an integer.
 */
package com.d2002.lenz.xpressnet30;

import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.commandstationinterface.resources.ResourceManager;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JProgressReportDialog;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class JPanelSettingsConnection extends JPanelSettings 
{
	/**
	 * Puts the three mode radio buttons in one group so at most one is selected; `refresh` and
	 * `save` each test all three, and rely on this to act on a single mode.
	 */
	private ButtonGroup connectionModeButtonGroup = new ButtonGroup();
	private JRadioButton serialPortModeRadioButton;
	private JRadioButton serverLIUSBModeRadioButton;
	private JRadioButton serverLILANModeRadioButton;
	private JTextField jTextFieldHost;
	/**
	 * Editable, so a port ID that is missing from the detected list can still be typed or shown;
	 * `load` clears and refills its items each time.
	 */
	private JComboBox jComboBoxPort;
	private JComboBox jComboBoxBaudRate;
	private JTextField jTextFieldTimeout;
	
	/**
	 * Created once when the class loads and shared by every instance as the page icon.
	 */
	public static final ImageIcon2 iconSPP = new ImageIcon2(
		ResourceManager.pngSerial200,
		32,
		32,
		null
	);

	private static final long serialVersionUID = 1L;

	/**
	 * The order of the add calls sets the order of the rows: intro text, mode label, the
	 * serverLIUSB, serverLILAN and serial radio buttons, then host, port, baud rate and timeout.
	 * Each radio button calls `refresh`, so the enabled fields follow a click at once.
	 */
	public JPanelSettingsConnection()
	{
		super();
		
		setTitle(Messages.JPanelSettingsSPP_0);
		setIcon(iconSPP);

		Misc.setHtmlLabelPreferredSize(
			addLabel(Messages.JPanelSettingsSPP_1),
			true,
			250
		);
		
		addEmpty(20);
		addLabel(20, 20, Messages.JPanelSettingsConnection_0);
		serverLIUSBModeRadioButton = addRadioButton(40, 20, Messages.JPanelSettingsConnection_2, connectionModeButtonGroup);
		serverLIUSBModeRadioButton.addActionListener(this.getRefreshActionListener());
		serverLILANModeRadioButton = addRadioButton(40, 20, Messages.JPanelSettingsConnection_3, connectionModeButtonGroup);
		serverLILANModeRadioButton.addActionListener(this.getRefreshActionListener());
		serialPortModeRadioButton = addRadioButton(40, 20, Messages.JPanelSettingsConnection_1, connectionModeButtonGroup);
		serialPortModeRadioButton.addActionListener(this.getRefreshActionListener());
		addEmpty(10);

		addLabel(20, 20, Messages.JPanelSettingsServerLIUSB_2);			
		jTextFieldHost = addTextField(20, 20, "");
		
		addLabel(20, 20, Messages.JPanelSettingsSPP_2);
		jComboBoxPort = addComboBox(20, 20, new String[0]);
		jComboBoxPort.setEditable(true);
		
		addLabel(20, 20, Messages.JPanelSettingsSPP_3);
		// Choices are held as strings, so `load` converts the stored rate with `toString` to match
		// one of them; a stored 19200 selects "19200".
		jComboBoxBaudRate = addComboBox(20, 20, new String[] { "19200", "38400", "57600", "115200" });
		addLabel(20, 20, Messages.JPanelSettingsSPP_10);
		// "2000" stays only until `load` overwrites it with the stored timeout.
		jTextFieldTimeout = addTextField(20, 20, "2000");
	}
	
	public void load() 
	{
		try
		{
			// A null mode makes the switch throw `NullPointerException`; the catch below logs it
			// and none of the fields after it are loaded.
			XN3CSISettings.eConnectionMode cm = (XN3CSISettings.eConnectionMode)getPropertiesHolder().invokeMethod("getSettings()", "getConnectionMode");			
			
			switch (cm)
			{
			// Serial mode enables port, baud rate and timeout and disables host; both server modes
			// do the reverse, matching `refresh`.
			case serialPort:
				serialPortModeRadioButton.setSelected(true);
				jComboBoxPort.setEnabled(true);
				jComboBoxBaudRate.setEnabled(true);
				jTextFieldTimeout.setEnabled(true);
				jTextFieldHost.setEnabled(false);
				break;
			case serverLIUSB:
				serverLIUSBModeRadioButton.setSelected(true);
				serverLILANModeRadioButton.setSelected(false);
				jComboBoxPort.setEnabled(false);
				jComboBoxBaudRate.setEnabled(false);
				jTextFieldTimeout.setEnabled(false);
				jTextFieldHost.setEnabled(true);
				break;
			case serverLILAN:
				serverLIUSBModeRadioButton.setSelected(false);
				serverLILANModeRadioButton.setSelected(true);
				jComboBoxPort.setEnabled(false);
				jComboBoxBaudRate.setEnabled(false);
				jTextFieldTimeout.setEnabled(false);
				jTextFieldHost.setEnabled(true);
				break;
			}
			
			// The list is cleared before refilling, so repeated loads do not stack duplicate port
			// entries.
			jComboBoxPort.removeAllItems();
			
			for(String option : (String[])getPropertiesHolder().invokeMethod("this", "getSerialPortList"))
			{
				jComboBoxPort.addItem(option);
			}
			
			// The port is selected after the refill, because `removeAllItems` drops the selection;
			// since the combo is editable, a stored ID that is not in the list is still shown.
			jComboBoxPort.setSelectedItem(getPropertiesHolder().invokeMethod("getSettings()", "getSerialPortID"));
			jComboBoxBaudRate.setSelectedItem(getPropertiesHolder().invokeMethod("getSettings()", "getSerialBaudRate").toString());
			jTextFieldTimeout.setText(getPropertiesHolder().invokeMethod("getSettings()", "getSerialPortOpenTimeout").toString());
			// Both server modes use the one host value, stored through the ServerLIUSBHost getter.
			jTextFieldHost.setText(getPropertiesHolder().invokeMethod("getSettings()", "getServerLIUSBHost").toString());
			
		}
		catch (Exception e)
		{
			// Any failure is only logged, which can leave the form part filled.
			Logger.logException(e);
		}
	}

	/**
	 * Enabled states are recomputed from the current radio selection; if no button is selected,
	 * nothing changes.
	 */
	public void refresh() 
	{
		if (serialPortModeRadioButton.isSelected())
		{
			jComboBoxPort.setEnabled(true);
			jComboBoxBaudRate.setEnabled(true);
			jTextFieldTimeout.setEnabled(true);
			jTextFieldHost.setEnabled(false);
		}
		
		if (serverLIUSBModeRadioButton.isSelected())
		{
			jComboBoxPort.setEnabled(false);
			jComboBoxBaudRate.setEnabled(false);
			jTextFieldTimeout.setEnabled(false);
			jTextFieldHost.setEnabled(true);
		}

		if (serverLILANModeRadioButton.isSelected())
		{
			jComboBoxPort.setEnabled(false);
			jComboBoxBaudRate.setEnabled(false);
			jTextFieldTimeout.setEnabled(false);
			jTextFieldHost.setEnabled(true);
		}		
	}

	/**
	 * Every field is written whatever the mode, so values in disabled fields are stored as well;
	 * the mode is set last.
	 */
	public void save() 
	{
		try
		{
			// A null selection or a non-integer text throws here or on the next lines; setters
			// that already ran stay applied, and the rest are skipped.
			getPropertiesHolder().invokeMethod("getSettings()", "setSerialPortID", jComboBoxPort.getSelectedItem().toString());
			getPropertiesHolder().invokeMethod("getSettings()", "setSerialBaudRate", Integer.valueOf(jComboBoxBaudRate.getSelectedItem().toString()));
			getPropertiesHolder().invokeMethod("getSettings()", "setSerialPortOpenTimeout", Integer.valueOf(jTextFieldTimeout.getText()));
			getPropertiesHolder().invokeMethod("getSettings()", "setServerLIUSBHost", jTextFieldHost.getText());

			// The button group lets at most one of these three calls run; with none selected, the
			// stored mode is left as it was.
			if (serialPortModeRadioButton.isSelected())
				getPropertiesHolder().invokeMethod("getSettings()", "setConnectionMode", XN3CSISettings.eConnectionMode.serialPort);

			if (serverLIUSBModeRadioButton.isSelected())
				getPropertiesHolder().invokeMethod("getSettings()", "setConnectionMode", XN3CSISettings.eConnectionMode.serverLIUSB);
			if (serverLILANModeRadioButton.isSelected())
				getPropertiesHolder().invokeMethod("getSettings()", "setConnectionMode", XN3CSISettings.eConnectionMode.serverLILAN);
		}
		catch (Exception e)
		{
			Logger.logException(e);			
		}
	}

	/**
	 * Only baud rate and timeout are checked, in that order; the first one that fails shows a red
	 * exclamation and returns false. Host and port are not checked, and any integer timeout, even
	 * 0 or a negative one, passes.
	 */
	public boolean verify() 
	{
		try
		{
			// The parsed value is discarded, since only the parse matters: "57600" passes, while
			// "abc" or a null item throws and is rejected.
			Integer.valueOf(jComboBoxBaudRate.getSelectedItem().toString());
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation(Messages.JPanelSettingsSPP_26, "", Color.RED);
			return false;			
		}
		try
		{
			Integer.valueOf(jTextFieldTimeout.getText());
			return true;
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation(Messages.JPanelSettingsSPP_28, "", Color.RED);
			return false;			
		}
	}
}
