package com.d2002.misc.swing2;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Text drawn turned by a quarter, in the component's font and foreground. ROTATE_LEFT reads from
 * bottom to top, ROTATE_RIGHT from top to bottom. The icon is as wide as the font is high and as
 * high as the text is wide.
 */
public class VTextIcon implements Icon {

	public static final int ROTATE_LEFT = 2;
	public static final int ROTATE_RIGHT = 4;

	private final Component component;
	private final String text;
	private final int rotation;

	public VTextIcon(Component component, String text, int rotation) {
		this.component = component;
		this.text = text;
		this.rotation = rotation;
	}

	private FontMetrics getFontMetrics() {
		return component.getFontMetrics(component.getFont());
	}

	@Override
	public int getIconWidth() {
		return getFontMetrics().getHeight();
	}

	@Override
	public int getIconHeight() {
		return getFontMetrics().stringWidth(text);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		FontMetrics fm = getFontMetrics();
		g2.setFont(component.getFont());
		g2.setColor(component.getForeground());
		if (rotation == ROTATE_RIGHT) {
			g2.translate(x + fm.getDescent(), y);
			g2.rotate(Math.PI / 2);
		} else {
			g2.translate(x + fm.getAscent(), y + getIconHeight());
			g2.rotate(-Math.PI / 2);
		}
		g2.drawString(text, 0, 0);
		g2.dispose();
	}
}
