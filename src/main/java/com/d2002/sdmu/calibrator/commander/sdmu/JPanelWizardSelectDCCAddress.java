/*
 * Lets the user choose the DCC address used for testing: a multifunction address of the MF7 or
 * MF14 type, whose ranges are shown in the labels, or an address in the command station's own
 * format. The user enters the value as text. When the panel is left with wizard action 1, the
 * address is built, an existing controller for it is reused or a new one named "SDMU" is created,
 * and the commander receives both the controller handler and the address. A failure shows a
 * message and returns false, which keeps the wizard on this panel.
 */
package com.d2002.sdmu.calibrator.commander.sdmu;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.calibrator.JWizardCalibrator;
import com.d2002.sdmu.resources.Messages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel of the Calibration Wizard to select the test DCC address
 */
public class JPanelWizardSelectDCCAddress extends JPanelWizardBasic<JWizardCalibrator> implements IActionPerformer
{
	private WeakReference<CalibratorCommanderSDMU2> commanderWR;
	private final BasicAction actionDetect = BasicAction.newAction(Messages.getString("JPanelWizardSelectDCCAddress.0"), null, false, false, this); //$NON-NLS-1$
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton jButtonMF7 = null;
	private JRadioButton jButtonMF14 = null;
	private JRadioButton jButtonMFCS = null;
	private JTextField jTextFieldAddressValue = null;
	
	/**
	 * Constructor
	 * @param commander Parent commander
	 */
	public JPanelWizardSelectDCCAddress(CalibratorCommanderSDMU2 commander)
	{
		super();
		commanderWR = new WeakReference<CalibratorCommanderSDMU2>(commander);
		addTitle(Messages.getString("JPanelWizardSelectDCCAddress.1")); //$NON-NLS-1$
		addLabel(20, 20, Messages.getString("JPanelWizardSelectDCCAddress.2")); //$NON-NLS-1$
		// The MF7 and MF14 labels show the minimum and maximum values taken from the address type
		// enum.
		jButtonMF7 = addRadioButton(20, 20, String.format(Messages.getString("JPanelWizardSelectDCCAddress.3"), EDCCAddressType.MF7.getMin(), EDCCAddressType.MF7.getMax()), buttonGroup); //$NON-NLS-1$
		jButtonMF14 = addRadioButton(20, 20, String.format(Messages.getString("JPanelWizardSelectDCCAddress.4"), EDCCAddressType.MF14.getMin(), EDCCAddressType.MF14.getMax()), buttonGroup); //$NON-NLS-1$
		jButtonMFCS = addRadioButton(20, 20, String.format("Command Station Address"), buttonGroup); //$NON-NLS-1$
		addEmpty(15);
		addLabel(20, 20, Messages.getString("JPanelWizardSelectDCCAddress.5")); //$NON-NLS-1$ 
		// The field starts at 3 until prepareShowPanel loads the commander's stored address.
		jTextFieldAddressValue = addTextField(20, 20, "3"); //$NON-NLS-1$
		addEmpty(15);
		addLabel(20, 20, String.format(Messages.getString("JPanelWizardSelectDCCAddress.7"), actionDetect.getName())); //$NON-NLS-1$
		addButton(20, 20, actionDetect, 0);
	}
	
	@Override
	protected void prepareShowPanel()
	{
		// Only the MF7 and MF14 buttons are set from the stored address type. With any other type
		// both end up deselected.
		if (getJWizard().getAction() == 1)
		{
			DCCAddress addr = commanderWR.get().getSelectedDCCAddress();
			jTextFieldAddressValue.setText(Integer.toString(addr.getAddressValue()));
			jButtonMF7.setSelected(addr.getAddressType().equals(EDCCAddressType.MF7));
			jButtonMF14.setSelected(addr.getAddressType().equals(EDCCAddressType.MF14));
		}
	}
	
	@Override
	protected boolean prepareHidePanel()
	{
		// Input is checked and applied only for action 1. Any other action leaves the panel
		// without building an address.
		if (getJWizard().getAction() == 1)
		{
			try
			{
				DCCAddress addr = DCCAddress.IDLE;
				if (jButtonMFCS.isSelected())
				{
					// In command-station mode the raw text is passed to the interface for
					// conversion, with no parsing here.
					addr = commanderWR.get().getCSI().toDCCAddress(jTextFieldAddressValue.getText());
				}
				else
				{
					// Any choice other than MF14, including no selection at all, is treated as
					// MF7.
					EDCCAddressType addrType = jButtonMF14.isSelected() ? EDCCAddressType.MF14 : EDCCAddressType.MF7;
					// Text that is not a number, such as "3a", makes Integer.valueOf throw. The
					// catch then keeps the wizard on this panel.
					addr = DCCAddress.newInstance(addrType, Integer.valueOf(jTextFieldAddressValue.getText()));
					commanderWR.get().getCSI().toGUIAddress(addr);
				}
				// When the interface already has controllers for the address, the first one is
				// reused. Otherwise a new controller named "SDMU" is created.
				DCCController[] controllers = commanderWR.get().getCSI().getControllers(addr);
				if (controllers.length == 0)
				{
					commanderWR.get().createDCCControllerHandler(commanderWR.get().getCSI().createNewController(addr, "SDMU")); //$NON-NLS-1$
				}
				else
				{
					commanderWR.get().createDCCControllerHandler(controllers[0]);
				}
				commanderWR.get().setSelectedDCCController(addr);
				getJWizard().getCalibration().addSummary(Messages.getString("JPanelWizardSelectDCCAddress.6"), addr); //$NON-NLS-1$
				return true;
			}
			catch (Exception e)
			{
				// Any failure in parsing, conversion or controller setup ends here. Returning
				// false stops the wizard from moving on.
				JProgressReportDialog.displayExclamation(
						Messages.getString("JPanelWizardSelectDCCAddress.10"),  //$NON-NLS-1$
						Messages.getString("JPanelWizardSelectDCCAddress.9"), 
						Color.GRAY);
				return false;
			}
		}
		return true; 
	}

	@Override
	public void actionPerformed(BasicAction action, ActionEvent e)
			throws Exception
	{
		if (action.equals(actionDetect))
		{
		}
	}
}
