/*
 * Flat button whose look follows the mouse: refreshUI picks an outer border and cursor for the
 * pressed, over, out or disabled state and wraps it around an empty padding border. The mouse
 * listener keeps isMouseEntered and isMousePressed current. getBackground and isOpaque read the
 * same state to return a per-state color, falling back to the stored background and opacity.
 * Nearly every setter ends in refreshUI, and repaint calls it too, guarded by refreshingUI against
 * recursion.
 */
package com.d2002.misc.swing2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class JLightButton extends JButton {
	private static final long serialVersionUID = -5456781921482925670L;
	/**
	 * Inbuilt border settings for 3D Effect
	 */
	public static Border raised = BorderFactory.createCompoundBorder(
			BorderFactory
					.createMatteBorder(1, 1, 0, 0, SystemColor.controlHighlight),
			BorderFactory.createMatteBorder(0, 0, 1, 1, SystemColor.controlShadow));
	/**
	 * Inverse of raised, with shadow on top and left and highlight on bottom and right, so the
	 * button looks pushed in.
	 */
	public static Border lowered = BorderFactory.createCompoundBorder(
			BorderFactory
					.createMatteBorder(1, 1, 0, 0, SystemColor.controlShadow),
			BorderFactory.createMatteBorder(0, 0, 1, 1, SystemColor.controlHighlight));
	/**
	 * One pixel of blank space, the same thickness as the matte borders, so the content does not
	 * shift when the state changes.
	 */
	public static Border empty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	public static Border line = BorderFactory.createLineBorder(UIManager
			.getColor("TextField.selectionBackground"));
	/**
	 * Both flags are kept in step by the mouse listener and read by refreshUI, getBackground and
	 * isOpaque.
	 */
	private boolean isMousePressed = false;
	private boolean isMouseEntered = false;
	/**
	 * Padding in pixels added on each side inside the outer border.
	 */
	private int innerBorderSize = 3;
	private Border outterBorderMousePressed = lowered;
	private Border outterBorderMouseOver = raised;
	private Border outterBorderMouseOut = empty;
	private Border outterBorderDisabled = empty;
	private Cursor cursorPressed = Cursor
			.getPredefinedCursor(Cursor.HAND_CURSOR);
	private Cursor cursorOver = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	/**
	 * Returned by getBackground when the current state has no color of its own.
	 */
	private Color background = null;
	private boolean isOpaque = true;
	/**
	 * Per-state colors; a null entry makes that state fall back to background and the stored
	 * opacity.
	 */
	private Color colorOver = null;
	private Color colorPressed = null;
	private Color colorOut = null;
	private Color colorDisabled = null;

	public JLightButton(String text) {
		super(text);
		initialize();
	}

	public JLightButton(Icon icon) {
		super(icon);
		initialize();
	}

	public JLightButton(Action action) {
		super(action);
		initialize();
	}

	public JLightButton(String text, Icon icon, Border outterBorderMousePressed,
			Border outterBorderMouseOver, Border outterBorderMouseOut,
			Border outterBorderDisabled) {
		super(text, icon);
		this.outterBorderMousePressed = outterBorderMousePressed;
		this.outterBorderMouseOver = outterBorderMouseOver;
		this.outterBorderMouseOut = outterBorderMouseOut;
		this.outterBorderDisabled = outterBorderDisabled;
		initialize();
	}

	/**
	 * The six-argument constructor may pass nulls, so each outer border falls back to its default
	 * here.
	 */
	private void initialize() {
		background = super.getBackground();
		isOpaque = super.isOpaque();
		outterBorderMousePressed = (outterBorderMousePressed == null) ? lowered
				: outterBorderMousePressed;
		outterBorderMouseOver = (outterBorderMouseOver == null) ? raised
				: outterBorderMouseOver;
		outterBorderMouseOut = (outterBorderMouseOut == null) ? empty
				: outterBorderMouseOut;
		outterBorderDisabled = (outterBorderDisabled == null) ? empty
				: outterBorderDisabled;
		// Goes through the overridden setOpaque, so the opacity read from the superclass just
		// above is replaced with false. The background is then filled only in states that have a
		// color.
		setOpaque(false);
		// Installs the basic button UI instead of the look-and-feel default, so painting uses
		// these borders and colors.
		setUI(BasicButtonUI.createUI(this));
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				isMousePressed = true;
				refreshUI();
			}

			public void mouseReleased(MouseEvent e) {
				isMousePressed = false;
				refreshUI();
			}

			public void mouseEntered(MouseEvent e) {
				isMouseEntered = true;
				refreshUI();
			}

			public void mouseExited(MouseEvent e) {
				isMouseEntered = false;
				refreshUI();
			}
		});
		refreshUI();
	}

	/**
	 * @param bg
	 *            the background to set
	 */
	public void setBackground(Color bg) {
		this.background = bg;
		refreshUI();
	}

	/**
	 * @return the background
	 */
	public Color getBackground() {
		// Picks the color of the current state. Example: enabled, mouse inside and pressed,
		// colorPressed null gives background, not colorOver.
		if (isEnabled()) {
			if (isMouseEntered) {
				if (isMousePressed) {
					if (colorPressed != null)
						return colorPressed;
				} else {
					if (colorOver != null)
						return colorOver;
				}
			} else {
				if (colorOut != null)
					return colorOut;
			}
		} else {
			if (colorDisabled != null)
				return colorDisabled;
		}
		return background;
	}

	/**
	 * @param isOpaque
	 *            the isOpaque to set
	 */
	public void setOpaque(boolean isOpaque) {
		this.isOpaque = isOpaque;
		refreshUI();
	}

	/**
	 * @return the isOpaque
	 */
	public boolean isOpaque() {
		// Reports opaque whenever the current state has a color, because Swing fills the
		// background only for opaque components; otherwise it returns the stored flag.
		if (isEnabled()) {
			if (isMouseEntered) {
				if (isMousePressed) {
					if (colorPressed != null)
						return true;
				} else {
					if (colorOver != null)
						return true;
				}
			} else {
				if (colorOut != null)
					return true;
			}
		} else {
			if (colorDisabled != null)
				return true;
		}
		return isOpaque;
	}

	/**
	 * Refreshes so the disabled border is swapped in or out at once.
	 */
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		refreshUI();
	}

	public void setText(String text) {
		super.setText(text);
		refreshUI();
	}

	public void setIcon(Icon icon) {
		super.setIcon(icon);
		refreshUI();
	}

	public int getInnerBorderSize() {
		return innerBorderSize;
	}

	public void setInnerBorderSize(int innerBorderSize) {
		this.innerBorderSize = innerBorderSize;
		refreshUI();
	}

	public Border getOutterBorderMousePressed() {
		return outterBorderMousePressed;
	}

	public void setOutterBorderMousePressed(Border value) {
		this.outterBorderMousePressed = (value == null) ? lowered : value;
		refreshUI();
	}

	public Border getOutterBorderMouseOver() {
		return outterBorderMouseOver;
	}

	public void setOutterBorderMouseOver(Border value) {
		this.outterBorderMouseOver = (value == null) ? raised : value;
		refreshUI();
	}

	public Border getOutterBorderMouseOut() {
		return outterBorderMouseOut;
	}

	public void setOutterBorderMouseOut(Border value) {
		this.outterBorderMouseOut = (value == null) ? empty : value;
		refreshUI();
	}

	public Border getOutterBorderDisabled() {
		return outterBorderDisabled;
	}

	public void setOutterBorderDisabled(Border value) {
		this.outterBorderDisabled = (value == null) ? empty : value;
		refreshUI();
	}

	public Cursor getCursorPressed() {
		return cursorPressed;
	}

	public void setCursorPressed(Cursor cursor) {
		this.cursorPressed = cursor;
		// The cursor is applied only while the mouse is inside, so there is nothing to refresh
		// otherwise.
		if (isMouseEntered)
			refreshUI();
	}

	public void setCursorPressed(int cursor) {
		this.cursorPressed = Cursor.getPredefinedCursor(cursor);
		if (isMouseEntered)
			refreshUI();
	}

	public Cursor getCursorOver() {
		return cursorOver;
	}

	public void setCursorOver(Cursor cursor) {
		this.cursorOver = cursor;
		if (isMouseEntered)
			refreshUI();
	}

	public void setCursorOver(int cursor) {
		this.cursorOver = Cursor.getPredefinedCursor(cursor);
		if (isMouseEntered)
			refreshUI();
	}

	/**
	 * @return the colorOver
	 */
	public Color getColorOver() {
		return colorOver;
	}

	/**
	 * @param colorOver
	 *            the colorOver to set
	 */
	public void setColorOver(Color colorOver) {
		this.colorOver = colorOver;
		refreshUI();
	}

	/**
	 * @return the colorPressed
	 */
	public Color getColorPressed() {
		return colorPressed;
	}

	/**
	 * @param colorPressed
	 *            the colorPressed to set
	 */
	public void setColorPressed(Color colorPressed) {
		this.colorPressed = colorPressed;
		refreshUI();
	}

	/**
	 * @return the colorOut
	 */
	public Color getColorOut() {
		return colorOut;
	}

	/**
	 * @param colorOut
	 *            the colorOut to set
	 */
	public void setColorOut(Color colorOut) {
		this.colorOut = colorOut;
		refreshUI();
	}

	/**
	 * @return the colorDisabled
	 */
	public Color getColorDisabled() {
		return colorDisabled;
	}

	/**
	 * @param colorDisabled
	 *            the colorDisabled to set
	 */
	public void setColorDisabled(Color colorDisabled) {
		this.colorDisabled = colorDisabled;
		refreshUI();
	}

	public boolean isMouseEntered() {
		return isMouseEntered;
	}

	public boolean isMousePressed() {
		return isMousePressed;
	}

	private boolean refreshingUI = false;

	/**
	 * Setting the border or cursor in refreshUI can trigger repaint, which calls refreshUI again;
	 * the refreshingUI flag stops that loop.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		super.repaint(tm, x, y, width, height);
		refreshUI();
	}

	protected void refreshUI() {
		if (refreshingUI)
			return;
		refreshingUI = true;
		Border outter = empty;
		// Clears the cursor so it is inherited from the parent, unless the over or pressed state
		// sets one below.
		setCursor(null);
		if (isEnabled()) {
			if (isMouseEntered) {
				if (isMousePressed) {
					outter = outterBorderMousePressed;
					setCursor(cursorPressed);
				} else {
					outter = outterBorderMouseOver;
					setCursor(cursorOver);
				}
			} else {
				outter = outterBorderMouseOut;
			}
		} else {
			outter = outterBorderDisabled;
		}
		// Example: with the mouse over and innerBorderSize 3, the border is raised outside, with 3
		// pixels of empty space on each side inside it.
		super.setBorder(BorderFactory.createCompoundBorder(outter,
				BorderFactory.createEmptyBorder(innerBorderSize, innerBorderSize,
						innerBorderSize, innerBorderSize)));
		refreshingUI = false;
	}

	/**
	 * Any caller data attached to the button; transient, so it is left out of serialization.
	 */
	private transient Object tag;

	/**
	 * @return the tag
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}
}
