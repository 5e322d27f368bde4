/*
 * Builds a modal or modeless dialog that shows one or more properties panels over a watermark,
 * with OK and Cancel buttons at the bottom. Each constructor funnels into the mode-taking one,
 * which creates a JPanelMultiProperties, sets its display mode and lays it into the watermark; the
 * other constructors then add their panels and pack again. OK asks the panels to verify, saves
 * them only when all pass, and closes; Cancel or closing the window leaves the dialog marked as
 * canceled, which callers read with isCanceled once the dialog has closed.
 */
package com.d2002.misc.swing2.properties;

import com.d2002.misc.Misc;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.JWaterMark;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class JDialogProperties extends JDialog {

	/**
	 * Large watermark image drawn behind the panels; it is static, so every dialog instance shares
	 * it.
	 */
	private static ImageIcon iconD2002 = new ImageIcon2(
	        ResourceManager.pngD2002128, 256, 256);

	/**
	 * Small image used as the window icon when the caller passes no icon.
	 */
	private static ImageIcon iconD2002s = new ImageIcon2(
	        ResourceManager.pngD200216);

	private static final long serialVersionUID = 1L;

	private JPanel				jContentPane		= null;

	private JPanel				jPanelButtons		= null;

	private JButton				jButtonCancel		= null;

	private JButton				jButtonOk			= null;

	private JWaterMark			jWaterMark			= null;

	private JPanelMultiProperties jPanelMultiProperties	= null;

	/**
	 * Starts true so that closing the window from its frame, which disposes without touching this
	 * flag, reads as a cancel; only a successful OK sets it false.
	 */
	private boolean			canceled	= true;
	
	/**
	 * Creates a dialog showing a single properties panel
	 */
	public JDialogProperties(String title, Image picIcon, boolean modal,
	        JPanelProperties jPanelProperties) {
		this(title, picIcon, modal, JPanelMultiProperties.EMode.eMono);
		addPanel(jPanelProperties);
		// Packed again because the added panel changes the preferred size that the first pack
		// computed.
		pack();
		Misc.centerWindow(this);
	}

	/**
	 * Creates a dialog showing several properties panels, tabbed or with a button bar
	 */
	public JDialogProperties(String title, Image picIcon, boolean modal, boolean tabbed,
			JPanelProperties... jPanelPropertiesArray) {
		// With tabbed false the panels get a vertical button bar that flips between cards; with
		// true they become tabs.
		this(title, picIcon, modal, tabbed?JPanelMultiProperties.EMode.eTabbed: JPanelMultiProperties.EMode.eMulti);
		for (JPanelProperties p : jPanelPropertiesArray) {
			addPanel(p);
		}
		pack();
		Misc.centerWindow(this);
	}

	/**
	 * Creates an empty dialog in the given display mode
	 */
	public JDialogProperties(String title, Image picIcon, boolean modal, JPanelMultiProperties.EMode mode) {
		super();
		setTitle(title);
		if (picIcon == null) {
			picIcon = iconD2002s.getImage();
		}
		setIconImage(picIcon);
		setModal(modal);

		// The mode is set before any panel is added, so panels go straight into the matching
		// container instead of being moved later.
		getJPanelMultiProperties().setMode(mode);

		// initialize builds the content pane, which creates the watermark and the buttons; the
		// multi panel can only be put into the watermark afterwards.
		initialize();
		getJWaterMark().add(getJPanelMultiProperties(), BorderLayout.CENTER);
		pack();
		Misc.centerWindow(this);

	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		this.setBackground(Color.white);
		this.setContentPane(getJContentPane());
		// Closing from the frame disposes the dialog, so a modal setVisible(true) returns to the
		// caller.
		this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
	}

	public void addPanel(JPanelProperties jPanelProperties) {
		getJPanelMultiProperties().addPanel(jPanelProperties);
	}

	public void removePanel(JPanelProperties jPanelProperties) {
		getJPanelMultiProperties().removePanel(jPanelProperties);
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBackground(Color.white);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
			jContentPane.add(getJWaterMark(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelButtons() {
		if (jPanelButtons == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanelButtons = new JPanel();
			jPanelButtons.setOpaque(false);
			jPanelButtons.setLayout(flowLayout);
			jPanelButtons.add(getJButtonOk(), null);
			jPanelButtons.add(getJButtonCancel(), null);
		}
		return jPanelButtons;
	}

	/**
	 * This method initializes jButtonCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText(Messages.Cancel);
			jButtonCancel.setOpaque(false);
			jButtonCancel.setPreferredSize(new Dimension(70, 23));
			jButtonCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					canceled = true;
					dispose();
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jButtonOk
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText(Messages.OK);
			jButtonOk.setOpaque(false);
			jButtonOk.setPreferredSize(new Dimension(70, 23));
			jButtonOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Verify runs before save, so no panel is saved unless every panel verifies;
					// on failure the dialog stays open for corrections.
					if (getJPanelMultiProperties().verify()) {
						canceled = false;
						getJPanelMultiProperties().save();
						dispose();
					} else {
						JProgressReportDialog.displayExclamation(
						        "Properties not saved", "", Color.red);
					}
				}
			});
		}
		return jButtonOk;
	}

	/**
	 * This method initializes jWaterMark
	 * 
	 * @return com.d2002.misc.swing2.JWaterMark
	 */
	private JWaterMark getJWaterMark() {
		if (jWaterMark == null) {
			jWaterMark = new JWaterMark(iconD2002);
			jWaterMark.setLayout(new BorderLayout());
			jWaterMark.setOpaque(true);
			jWaterMark.setBackground(Color.white);
			// Makes the watermark image faint so the panels drawn over it stay readable.
			jWaterMark.setTransparency(30);
		}
		return jWaterMark;
	}

	/**
	 * This method initializes jPanelMultiProperties
	 * 
	 * @return com.d2002.misc.swing2.properties.JPanelMultiProperties
	 */
	private JPanelMultiProperties getJPanelMultiProperties() {
		if (jPanelMultiProperties == null) {
			jPanelMultiProperties = new JPanelMultiProperties();
			jPanelMultiProperties.setOpaque(false);
		}
		return jPanelMultiProperties;
	}

}
