/*
 * Keeps a bar of buttons in which every added button also joins one ButtonGroup, so selecting one
 * deselects the others. Plain adds go into a leading unsorted block, while addSorted marks its
 * call with Integer.MIN_VALUE so that addImpl slots the button alphabetically after that block.
 */
package com.d2002.misc.swing2;

import com.l2fprod.common.swing.JButtonBar;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class JButtonBar2 extends JButtonBar {

	private static final long serialVersionUID = 3313654408170759255L;

	private int countOfUnsortedComponent = 0;

	private ButtonGroup buttonGroup = new ButtonGroup();

	public JButtonBar2() {
		super();
	}

	public JButtonBar2(int orientation) {
		super(orientation);
	}

	public Component add(Component comp) {
		return super.add(comp);
	}

	/**
	 * Integer.MIN_VALUE is only a marker read by addImpl, not a real index.
	 */
	public Component addSorted(Component comp) {
		return super.add(comp, Integer.MIN_VALUE);
	}

	@Override
	public void remove(Component comp) {

		if (comp instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) comp;
			buttonGroup.remove(button);
		}

		super.remove(comp);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {

		if (comp instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) comp;
			buttonGroup.add(button);
		}

		// This is a case-insensitive insertion sort. With one unsorted item and buttons Apple and
		// Cherry at 1 and 2, adding banana stops at Cherry and goes to index 2. If no button sorts
		// later, the new one goes at the end.
		if (index == Integer.MIN_VALUE && (comp instanceof AbstractButton)) {
			AbstractButton button = (AbstractButton) comp;

			int lastNodeIndex = getComponentCount();

			boolean alreadyInserted = false;
			String newNodeString = button.getText();

			if (lastNodeIndex != 0) {
				for (int i = countOfUnsortedComponent; i < lastNodeIndex; i++) {

					AbstractButton button2 = (AbstractButton) getComponent(i);

					if (newNodeString.compareToIgnoreCase(button2.getText()) < 0) {

						super.addImpl(comp, constraints, i);

						alreadyInserted = true;

						break;
					}
				}

				if (!alreadyInserted)
					super.addImpl(comp, constraints, lastNodeIndex);

			} else
				super.addImpl(comp, constraints, lastNodeIndex);

		} else {

			// A MIN_VALUE insert of a non-button also counts here, as unsorted. Without an index,
			// an unsorted component goes after the other unsorted ones, before the sorted buttons.
			countOfUnsortedComponent++;
			super.addImpl(comp, constraints, index < 0 ? countOfUnsortedComponent - 1 : index);
		}

	}
}
