/*
 * Shows a message as an HTML label with a status icon on its left. setMessageType chooses the icon
 * and text color for warning, information or question, and getMessageType reads the type back from
 * the icon. setText replaces the message and hides the panel when it is empty, while addText shows
 * the panel and appends a line.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMessage extends JPanel {
	private static final long serialVersionUID = -2043799247084147900L;
	/**
	 * Type codes accepted by setMessageType and returned by getMessageType.
	 */
	public static final int WARNING = 0; // Exclamation
	public static final int INFORMATION = 1;
	public static final int QUESTION = 2;
	private static ImageIcon iconExclamation = new ImageIcon2(
			ResourceManager.pngError64, 16, 16, null);
	private static ImageIcon iconQuestion = new ImageIcon2(
			ResourceManager.pngQuestion32, 16, 16, null);
	private static ImageIcon iconInformation = new ImageIcon2(
			ResourceManager.pngInformation32, 16, 16, null);
	JLabel jLabelMessage = new JLabel();
	JLabel jLabelIcon = new JLabel();
	BorderLayout borderLayout1 = new BorderLayout();

	public JMessage() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JMessage(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JMessage(LayoutManager layout) {
		super(layout);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JMessage(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// Sets an icon first, so getMessageType has one to compare.
		setMessageType(WARNING);
		setLayout(borderLayout1);
		setOpaque(false);
		jLabelMessage.setText("Message");
		// Ten pixels between the icon and the message.
		borderLayout1.setHgap(10);
		add(jLabelMessage, BorderLayout.CENTER);
		add(jLabelIcon, BorderLayout.WEST);
	}

	public int getMessageType() {
		if (jLabelIcon.getIcon().equals(iconInformation))
			return INFORMATION;
		if (jLabelIcon.getIcon().equals(iconQuestion))
			return QUESTION;
		return WARNING;
	}

	public void setMessageType(int messageType) {
		// Other values match no case and leave the icon and color unchanged.
		switch (messageType) {
		case WARNING:
			jLabelIcon.setIcon(iconExclamation);
			jLabelMessage.setForeground(Color.RED);
			break;
		case INFORMATION:
			jLabelIcon.setIcon(iconInformation);
			jLabelMessage.setForeground(Color.GREEN.darker());
			break;
		case QUESTION:
			jLabelIcon.setIcon(iconQuestion);
			jLabelMessage.setForeground(Color.BLUE.darker());
			break;
		}
	}

	public String getText() {
		// Returns the stored text, including the leading html tag that setText and addText add.
		return jLabelMessage.getText();
	}

	public void setText(String text) {
		setVisible(text.length() != 0);
		// The html prefix makes JLabel render the text as HTML, so markup in it is honored.
		jLabelMessage.setText(new StringBuilder("<html>").append(text)
				.toString());
	}

	public void addText(String text) {
		setVisible(true);
		// Longer than six characters means more than the bare html tag, so there is content to
		// append to; for example, "<html>A" plus "B" becomes "<html>A<BR>B". Otherwise the text
		// starts over.
		if (jLabelMessage.getText().startsWith("<html>") && jLabelMessage.getText().length() > 6)
			jLabelMessage.setText(jLabelMessage.getText().concat(
					new StringBuilder("<BR>").append(text).toString()));
		else
			jLabelMessage.setText(new StringBuilder("<html>").append(text)
					.toString());
	}
}
