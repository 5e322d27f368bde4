/*
 * Lets the user pick the command-station interface class for a calibration from a combo box of the
 * registered classes, listed by display name. On show, the class currently stored in the CSI
 * tester is preselected. On leave, the chosen class is written back to the tester and added to the
 * calibration summary. A properties button builds an interface of the chosen class through the
 * commander and opens its settings panels in a dialog.
 */
package com.d2002.sdmu.calibrator.commander.sdmu;

import com.d2002.commandstationinterface.CommandStationInterfaceManager;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.misc.BasicMethodInvocator;
import com.d2002.misc.Classes;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.calibrator.JWizardCalibrator;
import com.d2002.sdmu.resources.Messages;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JComboBox;

public class JPanelWizardSelectCSI extends JPanelWizardBasic<JWizardCalibrator> implements IActionPerformer
{
	private WeakReference<CalibratorCommanderSDMU2> commanderWR;
	private JComboBox jComboBox;
	/**
	 * Parallel to the combo entries: entry i stands for classes[i], which is why every lookup goes
	 * through getSelectedIndex.
	 */
	private Class[] classes;
	private final BasicAction actionProperties = BasicAction.newAction(Messages.getString("JPanelWizardSelectCSI.0"), null, true, false, this); //$NON-NLS-1$
	
	public JPanelWizardSelectCSI(CalibratorCommanderSDMU2 commander)
	{
		super();
		commanderWR = new WeakReference<CalibratorCommanderSDMU2>(commander);
		addTitle(Messages.getString("JPanelWizardSelectCSI.1")); //$NON-NLS-1$
		addLabel(20, 20, Messages.getString("JPanelWizardSelectCSI.2")); //$NON-NLS-1$
		
		classes = CommandStationInterfaceManager.getRegisteredCommandStationInterfaceClass();
		String[] csiNames = new String[classes.length];
		for (int i=0; i<classes.length; i++)
		{
			// A class without a display name is listed as "???".
			csiNames[i] = Classes.getDisplayClassName(classes[i], "???"); //$NON-NLS-1$
		}
		
		jComboBox = addComboBox(20, 20, csiNames);
		
		addEmpty(15);
		addLabel(20, 20, String.format(Messages.getString("JPanelWizardSelectCSI.5"), actionProperties.getName())); //$NON-NLS-1$
		addButton(20, 20, actionProperties, 0);
	}

	@Override
	protected void prepareShowPanel()
	{
		// The selection is matched by display name, so when two classes share a name the first
		// matching entry is selected.
		jComboBox.setSelectedItem(Classes.getDisplayClassName(getJWizard().getJSDMUFrame().getCSITester().getSelectedCSIClass(), "???")); //$NON-NLS-1$
	}

	@Override
	protected boolean prepareHidePanel()
	{
		// The class is read by index, which relies on classes and the combo entries keeping the
		// same order.
		Class<? extends AbstractCommandStationInterfaceDCC> clazz = classes[jComboBox.getSelectedIndex()];
		getJWizard().getJSDMUFrame().getCSITester().setSelectedCSIClass(clazz);
		getJWizard().getCalibration().addSummary("<P><U>Command Station:</U> %s<br><P>", Classes.getDisplayClassName(clazz, "")); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	@Override
	public void actionPerformed(BasicAction action, ActionEvent e)
			throws Exception
	{
		if (action.equals(actionProperties))
		{
			// A new interface is built for the chosen class on every press. The settings panels
			// read and write its properties through a method invocator.
			AbstractCommandStationInterfaceDCC csi = commanderWR.get().buildCSI(classes[jComboBox.getSelectedIndex()]);
			BasicMethodInvocator mi = new BasicMethodInvocator(csi);
			Class[] panelClasses = csi.getPanelSettingsClasses();
			// When an interface returns null here, pressing the button does nothing.
			if (panelClasses != null)
			{
				JPanelSettings[] panels = new JPanelSettings[panelClasses.length];
		    for (int i=0; i<panelClasses.length; i++)
		    {
			    // Each settings panel is created through its class's no-argument constructor, and
			    // all of them share the same invocator.
			    panels[i] = (JPanelSettings) panelClasses[i].newInstance();
			    panels[i].setPropertiesHolder(mi);
		    }
		    JPanelSettings.showInDialog(Messages.getString("JPanelWizardSelectCSI.6"), null, true, true, panels); //$NON-NLS-1$
			}
		}
	}
}
