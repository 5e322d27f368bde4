/*
 * Settings page for three integer values: XpressNet slot, POM retry count and inter-message delay.
 * `load` copies the stored values into text fields, `save` parses them and writes them back, and
 * `verify` checks that each is an integer in its range (0–31, 1–5, 0–5000) before they are
 * accepted.
 */
package com.d2002.lenz.xpressnet30;

import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.commandstationinterface.resources.ResourceManager;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JProgressReportDialog;

import java.awt.Color;

import javax.swing.JTextField;

public class JPanelSettingsXN extends JPanelSettings
{
	/**
	 * The three text fields start empty and are filled by `load`.
	 */
	private JTextField jTextFieldXNSlot;
	private JTextField jTextFieldPOMRetry;
	private JTextField jTextFieldInterMessageDelay;
	
	public static final ImageIcon2 iconXN = new ImageIcon2(
		ResourceManager.pngXpressNet300,
		32,
		32,
		null
	);	

	private static final long serialVersionUID = 1L;

	public JPanelSettingsXN()
	{
		super();
		
		setTitle(Messages.JPanelSettingsXN_0);
		setIcon(iconXN);

		Misc.setHtmlLabelPreferredSize(
			addLabel(Messages.JPanelSettingsXN_1),
			true,
			250
		);

		addEmpty(10);
		
		addLabel(20, 20,  Messages.JPanelSettingsXN_2);
		jTextFieldXNSlot = addTextField(20, 20,  "");

		addLabel(20, 20, Messages.JPanelSettingsXN_4);
		jTextFieldPOMRetry = addTextField(20, 20,  "");

		addLabel(20, 20, Messages.JPanelSettingsXN_6);
		jTextFieldInterMessageDelay = addTextField(20, 20,  "");
	}
	
	public void load() 
	{
		try
		{
			jTextFieldXNSlot.setText(getPropertiesHolder().invokeMethod("getSettings()", "getXpressNetSlot").toString());
			jTextFieldPOMRetry.setText(getPropertiesHolder().invokeMethod("getSettings()", "getPomIteration").toString());
			jTextFieldInterMessageDelay.setText(getPropertiesHolder().invokeMethod("getSettings()", "getInterMessageDelay").toString());
		}
		catch (Exception e)
		{
			// A load failure is shown to the user in an error box, not only logged.
			ErrorBox.display(e);				
		}		
	}

	/**
	 * Left empty because no field's enabled state depends on another field.
	 */
	public void refresh() 
	{
	}

	/**
	 * Fields are parsed in order; a non-integer stops at that field, setters already called stay
	 * applied, and the exception is only logged.
	 */
	public void save() 
	{
		try
		{
			
			getPropertiesHolder().invokeMethod("getSettings()", "setXpressNetSlot", Integer.valueOf(jTextFieldXNSlot.getText()));
			getPropertiesHolder().invokeMethod("getSettings()", "setPomIteration", Integer.valueOf(jTextFieldPOMRetry.getText()));
			getPropertiesHolder().invokeMethod("getSettings()", "setInterMessageDelay", Integer.valueOf(jTextFieldInterMessageDelay.getText()));
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	/**
	 * Each check throws inside its own try, so an out-of-range value and an unparseable one take
	 * the same path: that field's message and a return of false. Checking stops at the first
	 * failure, so later fields are not examined.
	 */
	public boolean verify() 
	{
		try
		{
			// Accepts 0 to 31 inclusive: "31" passes, while "32" fails the range test and "" fails
			// to parse; both show message XN_20.
			int value = Integer.valueOf(jTextFieldXNSlot.getText());

			if (value < 0 || value > 31)
			{
				throw new Exception(Messages.JPanelSettingsXN_20);
			}
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation(Messages.JPanelSettingsXN_20, "", Color.RED);
			return false;						
		}
		try
		{
			// Accepts 1 to 5 inclusive, so "0" is rejected and "5" accepted.
			int value = Integer.valueOf(jTextFieldPOMRetry.getText());

			if (value < 1 || value > 5)
			{
				throw new Exception(Messages.JPanelSettingsXN_23);
			}
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation(Messages.JPanelSettingsXN_23, "", Color.RED);
			return false;						
		}
		
		try
		{
			// Accepts 0 to 5000 inclusive; "5001" is rejected.
			int value = Integer.valueOf(jTextFieldInterMessageDelay.getText());

			if (value < 0 || value > 5000)
			{
				throw new Exception(Messages.JPanelSettingsXN_26);
			}
		}
		catch (Exception e)
		{
			JProgressReportDialog.displayExclamation(Messages.JPanelSettingsXN_26, "", Color.RED);
			return false;						
		}

		return true;
	}
}
