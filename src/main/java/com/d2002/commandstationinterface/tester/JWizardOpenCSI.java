package com.d2002.commandstationinterface.tester;

import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.wizard.JWizard;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Modal wizard run by the tester when it is shown: select the type of command station, then
 * connect to it. The tester keeps the CSI only when the wizard ends through Next on its last page.
 */
@SuppressWarnings("serial")
public class JWizardOpenCSI extends JWizard {

	public JWizardOpenCSI(JFrameCSITester frame) {
		super(frame);
		setForeground(Color.BLUE);
		setTitle("Command Station Interface Tester");
		setWizardIcon(new ImageIcon2(ResourceManager.pngD200264, 64, 64));
		setWizardTitle("Open a command station interface");
		setModal(true);
		setCancelButtonVisible(true);
		setPreferredSize(new Dimension(500, 500));

		addPanel("SelectCSI", new JPanelWizardSelectCSI());
		addPanel("ConnectCSI", new JPanelWizardConnectCSI());
	}

	/**
	 * The tester is the owner the wizard was built with.
	 */
	public JFrameCSITester getJFrameCSITester() {
		return (JFrameCSITester) getOwner();
	}

	@Override
	public void setVisible(boolean b) {
		// The wizard is modal, so this returns once it is closed. Only the last page's Next leaves
		// ACTIONNEXT as the result; Cancel and the window's close button leave another one, and
		// the CSI the connect page may have opened is then deleted.
		super.setVisible(b);
		if (b && getAction() != ACTIONNEXT) {
			getJFrameCSITester().deleteCSI();
		}
	}
}
