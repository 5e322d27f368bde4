/*
 * Shows a modal dialog with no owner frame, holding a message label of a given width above a
 * right-aligned Close button that disposes it. The constructor stores the message and width,
 * builds the content pane through lazy getters, and then hands the window to
 * Misc.packAndCenterWindow. Each getter creates its component on the first call and returns the
 * cached instance after that.
 */
package com.d2002.sdmu;

import com.d2002.misc.Misc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog displaying a message with a Close button.
 */
public class JSDMUMessage extends JDialog {

	private static final long	serialVersionUID	= 1L;

	private JPanel				jContentPane		= null;

	private JPanel				jPanelButtons		= null;

	private JButton				jButtonClose		= null;

	private JLabel				jLabelMessage		= null;

	private String				msg					= null;

	private int					preferedWidth		= 400;

	/**
	 * Default constructor.
	 * 
	 * @param title
	 * @param msg
	 * @param preferedWidth
	 */
	public JSDMUMessage(String title, String msg, int preferedWidth) {
		// The null Frame cast selects the JDialog(Frame, String, boolean) constructor, and true
		// makes the dialog modal.
		super((Frame) null, title, true);

		// These two fields must be set before initialize(), because getJContentPane reads msg and
		// preferedWidth when it builds the label.
		this.msg = msg;
		this.preferedWidth = preferedWidth;
		initialize();
		Misc.packAndCenterWindow(this);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(300, 200);
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {

			jLabelMessage = new JLabel();
			jLabelMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			jLabelMessage.setText(msg);
			// The text is set first, so the helper works on the final message when it sizes the
			// label against preferedWidth.
			com.d2002.misc.Misc.setHtmlLabelPreferredSize(jLabelMessage, true, preferedWidth);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// BorderLayout gives the buttons a strip at the bottom, and the label in CENTER takes
			// the remaining space.
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
			jContentPane.add(jLabelMessage, BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes this.jPanelButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelButtons() {
		if (jPanelButtons == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanelButtons = new JPanel();
			jPanelButtons.setLayout(flowLayout);
			jPanelButtons.add(getJButtonClose(), null);
		}
		return jPanelButtons;
	}

	/**
	 * This method initializes this.jButtonClose
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonClose() {
		if (jButtonClose == null) {
			jButtonClose = new JButton();
			jButtonClose.setText("Close");
			jButtonClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Disposing the dialog closes it, which ends the modal wait of whoever showed
					// it.
					dispose();
				}
			});
		}
		return jButtonClose;
	}

}
