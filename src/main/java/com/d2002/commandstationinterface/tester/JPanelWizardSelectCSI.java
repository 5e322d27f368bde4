/*
 * Shows a wizard page that lists the registered command station interface classes by display name.
 * When shown, it preselects the class currently chosen in the tester frame; when left, it stores
 * the chosen class back there. The combo box index maps directly into the classes array. The
 * Properties button builds an interface for the current selection and opens its settings panels in
 * a dialog.
 */
package com.d2002.commandstationinterface.tester;

import com.d2002.commandstationinterface.CommandStationInterfaceManager;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.misc.BasicMethodInvocator;
import com.d2002.misc.Classes;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class JPanelWizardSelectCSI extends JPanelWizardBasic<JWizardOpenCSI> implements IActionPerformer {
	private JComboBox jComboBox;
	private BasicAction actionProperties=BasicAction.newAction("Properties", null, true, false, this);
	
	/**
	 * Same order as the combo box entries, so a selected index picks the matching class.
	 */
	private Class<? extends AbstractCommandStationInterfaceDCC>[] classes;
	@SuppressWarnings("unchecked")
	public JPanelWizardSelectCSI(){
		//Title
		addTitle("Select the type of your command station:");

		//Info text
		addLabel(20, 20,"<html>In order to control the decoder you shall select the type of command station used to command your train layout");
		
		//Box
		classes=CommandStationInterfaceManager.getRegisteredCommandStationInterfaceClass();
		String[] csiNames=new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Classes with no display name show as ???.
			csiNames[i]=Classes.getDisplayClassName(classes[i], "???");
		}
		jComboBox=addComboBox(20, 20, csiNames);
		
		//Space
		addEmpty(15);
		
		//Properties
		addLabel(20,20,String.format("<html>Press the button below if you want to change the properties for connecting to the command station", actionProperties.getName()));
		addButton(20, 20, actionProperties, 0);
	}
	
	@Override
	protected void prepareShowPanel(){
		// Matching is by display name; a name not in the list leaves the combo box selection
		// unchanged.
		jComboBox.setSelectedItem(Classes.getDisplayClassName(getJWizard().getJFrameCSITester().getSelectedCSIClass(),"???"));
	}
	@Override
	protected boolean prepareHidePanel(){
		@SuppressWarnings("cast")
		Class<? extends AbstractCommandStationInterfaceDCC> clazz=(Class<? extends AbstractCommandStationInterfaceDCC>)classes[jComboBox.getSelectedIndex()];
		getJWizard().getJFrameCSITester().setSelectedCSIClass(clazz);
		// Leaving the page is always allowed.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(BasicAction action, ActionEvent e)throws Exception {
		if (action.equals(actionProperties)){
			//Getting command station interface and settings
			AbstractCommandStationInterfaceDCC csi=getJWizard().getJFrameCSITester().buildCSI(classes[jComboBox.getSelectedIndex()]);
			// Each settings panel reaches the new instance's properties by method name through
			// this invocator, as the ECoS panel does with getSettings().
			BasicMethodInvocator mi=new BasicMethodInvocator(csi);
			
			Class<? extends JPanelSettings>[] panelClasses=(Class<? extends JPanelSettings>[])csi.getPanelSettingsClasses();
			// An interface that returns no panel classes opens no dialog.
			if (panelClasses!=null){
				JPanelSettings[] panels=new JPanelSettings[panelClasses.length];
				for (int i = 0; i < panelClasses.length; i++) {
					panels[i]=panelClasses[i].newInstance();
					panels[i].setPropertiesHolder(mi);
				}
				JPanelSettings.showInDialog("Command Station Properties", null, true, true, panels);
			}
	
		}
	}
}
