/*
 * Two shared Swing actions, reset error and reset distance, are built once as static instances,
 * and both start disabled. SDMU enables them from each received sample and disables them when the
 * connection closes. A click is routed to the running SDMU kernel by checking which instance
 * fired.
 */
package com.d2002.sdmu;

import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.resources.ResourceManager;
import com.d2002.sdmu.util.ImageIcon2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SDMUAction extends AbstractAction {
	private static final long serialVersionUID = 7461377681359381702L;

	// S D M U A C T I O N
	private static ImageIcon rstdst = new ImageIcon2(ResourceManager.pngRstDst40, 16, 16, null);
	private static ImageIcon rsterr = new ImageIcon2(ResourceManager.pngRstErr40, 16, 16, null);

	public static final SDMUAction resetErrorAction = new SDMUAction(
			Messages.getString("com.d2002.sdmu.SDMUAction.ResetError"), rsterr, false);
	public static final SDMUAction resetDistanceAction = new SDMUAction(
			Messages.getString("com.d2002.sdmu.SDMUAction.ResetDistance"), rstdst, false);

	private SDMUAction(String label, Icon icon, boolean enable) {
		super(label, icon);
		this.setEnabled(enable);
	}

	/**
	 * Dispatch works by identity against the two static instances. Main.getSdmu() is non-null by
	 * then, because both actions stay disabled until SDMU enables them.
	 */
	public void actionPerformed(ActionEvent event) {
		if (this.equals(resetErrorAction)) {
			Main.getSdmu().resetError();
		}
		if (this.equals(resetDistanceAction)) {
			Main.getSdmu().resetDistance();
		}
	}

}
