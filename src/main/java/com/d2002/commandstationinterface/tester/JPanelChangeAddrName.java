package com.d2002.commandstationinterface.tester;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.misc.swing2.JPanelBasicGrid;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks for the new address of a controller: short or long form, and its value. It starts from the
 * controller's local address.
 */
@SuppressWarnings("serial")
public class JPanelChangeAddrName extends JPanelBasicGrid {

	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton jButtonMF7 = null;
	private JRadioButton jButtonMF14 = null;
	private JTextField jTextFieldAddressValue = null;

	public JPanelChangeAddrName(DCCController controller) {
		super();
		setBorder(BorderFactory.createTitledBorder("Address"));
		jButtonMF7 = addRadioButton(1, 1, String.format("Short form Address (%d..%d)",
				EDCCAddressType.MF7.getMin(), EDCCAddressType.MF7.getMax()), buttonGroup);
		jButtonMF14 = addRadioButton(1, 1, String.format("Long form Address (%d..%d)",
				EDCCAddressType.MF14.getMin(), EDCCAddressType.MF14.getMax()), buttonGroup);
		nextLine();
		jTextFieldAddressValue = addTextField(1, 1, "Address", LABELPOSITION_LEFT, "");
		nextLine();

		// Any address type other than the long form starts on the short form.
		DCCAddress address = controller.getAddressLocal();
		if (address != null) {
			jTextFieldAddressValue.setText(Integer.toString(address.getAddressValue()));
			jButtonMF14.setSelected(address.getAddressType().equals(EDCCAddressType.MF14));
		}
	}

	/**
	 * Throws NumberFormatException when the value is not a decimal integer, and the address
	 * type's own exception when it is out of that type's range.
	 */
	public DCCAddress getDCCAddress() throws Exception {
		return DCCAddress.newInstance(jButtonMF14.isSelected() ? EDCCAddressType.MF14
				: EDCCAddressType.MF7, Integer.valueOf(jTextFieldAddressValue.getText().trim()));
	}
}
