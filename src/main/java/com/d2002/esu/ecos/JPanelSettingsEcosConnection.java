/*
 * Shows a settings panel with one text field for the ECoS host. load fills the field and save
 * writes it back through the properties holder, calling getSettings() and then getEcosHost or
 * setEcosHost by name. Errors in either direction are logged, not thrown. A failed load therefore
 * leaves the field as it was, and a failed save keeps the old setting.
 */
package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.ImageIcon2;

import javax.swing.JTextField;

/**
 * Panel displaying settings to configure the connection with the ECOS command station
 *
 */

public class JPanelSettingsEcosConnection extends JPanelSettings {
	/**
	 * Loaded once per class from the ESU.png resource beside this class and scaled to 32x32.
	 */
	public static final ImageIcon2 iconESU=new ImageIcon2(JPanelSettingsEcosConnection.class.getResource("ESU.png"),32,32,null);
	private static final long serialVersionUID = 1L;
	private JTextField jTextFieldHost;
	
	public JPanelSettingsEcosConnection(){
		super();
		//Title
		setTitle("Connection settings");
		setIcon(iconESU);
		
			
		//Information about the connection
		Misc.setHtmlLabelPreferredSize(addLabel("<html>Please indicate below the settings to connect with your ECOS command station :"), true, 250);
		addEmpty(20);
		
		
		//TextField for host name
		addLabel(20, 20, "ECOS IP address");
		jTextFieldHost=addTextField(20, 20, "");
	}
	

	@Override
	public void refresh() {
	}
	@Override
	public void load(){
		try{
			jTextFieldHost.setText(getPropertiesHolder().invokeMethod("getSettings()", "getEcosHost").toString());
		}catch (Exception e) {
			Logger.logException(e);
		}
	}
	@Override
	public void save() {
		try{
			getPropertiesHolder().invokeMethod("getSettings()", "setEcosHost",jTextFieldHost.getText());
		}catch (Exception e) {
			Logger.logException(e);
		}
	}
	@Override
	public boolean verify() {
		// Any text is accepted, including an empty host.
		return true;
	}

}
