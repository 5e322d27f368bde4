/*
 * Settings page for the emulator, with an off-line check box and a text field for the address of
 * the decoder on the service track. load and save reach the emulator through
 * getPropertiesHolder().invokeMethod by method name: getOffLine and setOffLine on the interface
 * itself, getDecoderOnTrack and setDecoderOnTrack on its settings, so those names must stay in
 * step with the emulator code.
 */
package com.d2002.commandstationinterface.emulator;

import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.Logger;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JProgressReportDialog;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class JPanelSettingsEmu extends JPanelSettings
{
	public static final ImageIcon2	iconD2002		= new ImageIcon2(ResourceManager.pngD200232, 32, 32);

	public JPanelSettingsEmu()
	{
		super();
		setTitle("Emulator");
		setIcon(iconD2002);
		
		jCheckBox = addCheckBox(20, 20, "Off-line");
		addLabel(20, 20, "Decoder on service track");
		// The initial text is replaced by load, which shows an empty field when no decoder on
		// track is set.
		jTextField = addTextField(20, 20, "MF7.3");
	}
	
	private JCheckBox 	jCheckBox 	= null;
	private JTextField 	jTextField	= null;
	
	@Override
	public void load() 
	{
		try
		{
			jCheckBox.setSelected((Boolean)getPropertiesHolder().invokeMethod("","getOffLine"));
			DCCAddress addr = (DCCAddress) getPropertiesHolder().invokeMethod("getSettings()","getDecoderOnTrack");			// get decoder on service track
			if (addr==null)
				jTextField.setText("");
			else
				jTextField.setText(addr.toString());
		}
		catch(Exception e)
		{
			ErrorBox.display(e);
		}
	}

	@Override
	public void refresh()
	{
	}
	
	@Override
	public void save() 
	{
		try
		{
			getPropertiesHolder().invokeMethod("","setOffLine",jCheckBox.isSelected());
			// Relies on verify having already checked that the text parses; a parse failure here
			// is only logged.
			getPropertiesHolder().invokeMethod("getSettings()","setDecoderOnTrack",DCCAddress.fromString(jTextField.getText()));
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	@Override
	public boolean verify() 
	{
		try
		{
			// Only checks that DCCAddress.fromString accepts the text; the parsed value is
			// discarded.
			DCCAddress.fromString(jTextField.getText());
			return true;
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation("Invalid address", "", Color.RED);
			return false;
		}
	}
	
	private static final long serialVersionUID = 1L;
	


}
