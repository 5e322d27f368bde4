/*
 * A JFrame whose content pane uses a BorderLayout. The two-argument constructor adds the given
 * panel at CENTER, sets the title and packs, and closing the window disposes only this frame.
 */
package com.d2002.misc;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A simple Frame, containing a Panel in a BorderLayout.Center
 */
public class BasicFrame extends JFrame {
	private static final long serialVersionUID = 5631001907077152169L;
	JPanel contentPane;
	BorderLayout borderLayout3 = new BorderLayout();

	public BasicFrame() {
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Errors here go to ErrorBox, while the no-argument constructor only prints them.
	 */
	public BasicFrame(String title, JPanel panel) {
		try {
			jbInit();
			setTitle(title);
			this.contentPane.add(panel, BorderLayout.CENTER);
			this.pack();
		} catch (Exception exception) {
			ErrorBox.display(exception);
		}
	}

	private void jbInit() throws Exception {
		this.contentPane = (JPanel)getContentPane();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.contentPane.setLayout(this.borderLayout3);
	}
}
