package com.d2002.misc.swing2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class JTextField2 extends JTextField {

	private static final long serialVersionUID = 4439699919900034959L;

	public JTextField2() {

		super();
		initListener();
	}

	public JTextField2(String text) {

		super(text);
		initListener();
	}

	public JTextField2(int columns) {

		super(columns);
		initListener();
	}

	public JTextField2(String text, int columns) {

		super(text, columns);
		initListener();
	}

	public JTextField2(Document doc, String text, int columns) {

		super(doc, text, columns);
		initListener();
	}

	/**
	 * Last committed text, set at construction, on Enter and by setText, so text set from code
	 * never counts as a user edit.
	 */
	private String oldText;
	private FocusListener forwardFocusOut = null;

	private void initListener() {

		// Enregistrement de l'ancienne valeur
		oldText = getText();

		// Sur validation (touche ENTREE), on mémorise la nouvelle valeur.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				oldText = getText();
			}
		});
	}

	/**
	 * Any previous focus listener is removed first so repeated calls never stack listeners.
	 */
	public void setForwardingOfFocusOut(boolean forward) {

		// On détruit le FocusListener, s'il existe
		if (forwardFocusOut != null) {
			removeFocusListener(forwardFocusOut);
		}

		if (forward) {
			// Le nouveau FocusListener transmet l'information du FocusOut au ActionListener si la valeur à été modifée au sein du composant
			forwardFocusOut = new FocusListener() {

				@Override
				public void focusGained(FocusEvent arg0) {
					// NOP
				}

				// On focus loss, an edited value is passed to every ActionListener as if Enter had
				// been pressed. The internal listener among them then records the text, so leaving
				// the field again without edits fires nothing.
				@Override
				public void focusLost(FocusEvent e) {

					// Si la valeur à été modifée.
					if (!getText().equals(getOldText())) {

						ActionEvent actionEvent = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, getText(), System.currentTimeMillis(),
								0);

						// On appelle tous les ActionListener
						ActionListener[] clone = getActionListeners();
						for (int i = 0; i < clone.length; i++) {
							clone[i].actionPerformed(actionEvent);
						}
					}
				}
			};
			addFocusListener(forwardFocusOut);
		} else {
			forwardFocusOut = null;
		}
	}

	public boolean getForwardingOfFocusOut() {

		if (forwardFocusOut != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setText(String t) {
		// oldText is updated before the text changes, so the focus-loss check sees no edit.
		oldText = t;
		super.setText(t);
	}

	public String getOldText() {
		return oldText;
	}
}
