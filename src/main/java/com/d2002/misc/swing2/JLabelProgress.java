package com.d2002.misc.swing2;

import com.d2002.misc.resources.ResourceManager;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * One step of a progress checklist: a 16-pixel bullet left of the text shows the step status.
 * Status codes: 0 pending, 1 done, 2 failed, 3 running, 4 skipped, 5 imprecise.
 */
public class JLabelProgress extends JLabel {

	private static final long serialVersionUID = -2954218741105503127L;

	/**
	 * Indexed by status code.
	 */
	static final Icon[] statusIcons = new Icon[] {
			new ImageIcon2(ResourceManager.pngBulletEmpty16),
			new ImageIcon2(ResourceManager.pngBulletGreen16),
			new ImageIcon2(ResourceManager.pngBulletRed16),
			new ImageIcon2(ResourceManager.pngBulletTriangleGreen16),
			new ImageIcon2(ResourceManager.pngBulletBlue16),
			new ImageIcon2(ResourceManager.pngBulletYellow16) };

	public JLabelProgress(String text) {
		super(text);
		setProgressStatus(0);
	}

	/**
	 * Called from worker threads as well; setIcon only schedules the repaint.
	 */
	public void setProgressStatus(int status) {
		setIcon(statusIcons[status]);
	}
}
