/*
 * Shows a borderless, always-on-top splash window with a static image, and below it a CardLayout
 * panel whose first card holds a progress bar. The constructor builds the content pane, makes the
 * window visible, and then packs and centres it. Callers report progress through
 * getJProgressBarInit. They can add panels to getJPanelSouth and show one with swicthJPanelSouth,
 * which picks the card by the panel's component name. Component getters create each part once and
 * return the cached one after that.
 */
package com.d2002.sdmu;

import com.d2002.sdmu.resources.ResourceManager;
import com.d2002.sdmu.util.ImageIcon2;
import com.d2002.misc.Misc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class JSDMUSplash extends JWindow {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The image is loaded once, when the class loads, and every splash instance shares it.
	 */
	static private ImageIcon	splash				= new ImageIcon2(ResourceManager.pngSplash);

	private JPanel				jContentPane		= null;

	public JSDMUSplash() {
		initialize();

	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setContentPane(getJContentPane());
		addWindowListener(closeWindow);
		// The window is shown before it is set always-on-top and then packed and centred by Misc.
		setVisible(true);
		this.setAlwaysOnTop(true);
		Misc.packAndCenterWindow(this);

	}

	/**
	 * Calling this ends the whole JVM with status 0.
	 */
	public void actionPerformed(ActionEvent ae) {
		System.exit(0);
	}

	/**
	 * A single static listener is shared by all instances, and it disposes whichever window sent
	 * the closing event.
	 */
	private static WindowListener	closeWindow			= new WindowAdapter() {
															public void windowClosing(WindowEvent e) {
																e.getWindow().dispose();
															}
														};

	private JLabel					jLabelPicture		= null;

	private JPanel					jPanelInit			= null;

	private JProgressBar			jProgressBarInit	= null;

	private JPanel					jPanelSouth			= null;

	public JLabel getJLabelPicture() {
		return jLabelPicture;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabelPicture = new JLabel();
			jLabelPicture.setIcon(splash);
			String protocol;
			try {
				// This takes the first letter of the URL protocol of the jar that holds Main, so
				// "file" gives "f". Any exception here, including a null result, falls back to
				// "?".
				protocol = Misc.getClassJar(Main.class).getProtocol().substring(0, 1);
			} catch (Exception e) {
				protocol = "?";
			}
			jLabelPicture.setText("<html>");
			// These two settings centre the label's text over the icon and centre the whole
			// content within the label.
			jLabelPicture.setHorizontalTextPosition(SwingConstants.CENTER);
			jLabelPicture.setHorizontalAlignment(SwingConstants.CENTER);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaption, 2));
			jContentPane.add(getJPanelSouth(), BorderLayout.SOUTH);
			jContentPane.add(jLabelPicture, BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelInit
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelInit() {
		if (jPanelInit == null) {
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.weightx = 1.0;
			// The 20-pixel side insets keep the bar off the edges. weightx 1 with HORIZONTAL fill
			// stretches it across the rest of the width.
			gridBagConstraints2.insets = new Insets(0, 20, 0, 20);
			gridBagConstraints2.anchor = GridBagConstraints.CENTER;
			jPanelInit = new JPanel();
			jPanelInit.setLayout(new GridBagLayout());
			jPanelInit.setName("jPanelInit");
			jPanelInit.setOpaque(true);
			jPanelInit.setBackground(new Color(32, 41, 48));
			jPanelInit.add(getJProgressBarInit(), gridBagConstraints2);
		}
		return jPanelInit;
	}

	/**
	 * This method initializes jProgressBarInit
	 * 
	 * @return javax.swing.JProgressBar
	 */
	public JProgressBar getJProgressBarInit() {
		if (jProgressBarInit == null) {
			jProgressBarInit = new JProgressBar();
			// "0%" is stored but not drawn until a caller turns on setStringPainted(true).
			jProgressBarInit.setString("0%");
			jProgressBarInit.setStringPainted(false);

		}
		return jProgressBarInit;
	}

	/**
	 * This method initializes jPanelSouth
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getJPanelSouth() {
		if (jPanelSouth == null) {
			jPanelSouth = new JPanel();
			jPanelSouth.setLayout(new CardLayout());
			// The init panel is the first card added, so CardLayout shows it until another card is
			// selected.
			jPanelSouth.add(getJPanelInit(), getJPanelInit().getName());
		}
		return jPanelSouth;
	}

	/**
	 * This method switches the panel shown in the south CardLayout
	 * 
	 * @param panel
	 */
	public void swicthJPanelSouth(JPanel panel) {
		((CardLayout) getJPanelSouth().getLayout()).show(getJPanelSouth(), panel.getName());
	}
}
