/*
 * Paints a title banner: centered text on the left, a logo image on the right whose black pixels
 * take the border color with an optional icon drawn over it, a vertical band carrying the title
 * rotated to read upward, and a bar along the bottom. Setters store values, replace nulls with
 * defaults through checkParameters, and repaint.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.resources.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JMRTMSTitle extends JComponent {
	private static final long serialVersionUID = -8599266547072369481L;
	/**
	 * Shared by all instances; each paint recolors a fresh copy, so the shared image itself is
	 * left untouched.
	 */
	private static ImageIcon iconMRTMS = new ImageIcon2(
			ResourceManager.pngMRTMS64, null);
	private String title;
	private String text;
	private Icon icon;
	private Color borderColor;

	public JMRTMSTitle() {
		checkParameters();
	}

	public JMRTMSTitle(String title, String text, Icon icon, Color color) {
		super();
		super.setPreferredSize(new Dimension(84, 72));
		this.title = title;
		this.text = text;
		this.icon = icon;
		this.borderColor = color;
		checkParameters();
	}

	protected void paintComponent(Graphics g) {
		Insets insets = getInsets();
		Graphics2D g2d = (Graphics2D) g.create();
		// The right-hand 84 pixels hold the logo area; the title band starts 64 pixels into it and
		// is 20 wide.
		int iconX = getWidth() - insets.right - 84;
		int iconY = insets.top + 4;
		if (isOpaque()) {
			g2d.setColor(getBackground());
			g2d.fillRect(0, 0, getWidth(), getHeight());
			g2d.setColor(getForeground());
		}
		if (iconMRTMS != null) {
			BufferedImage iconImage = new BufferedImage(
					iconMRTMS.getIconWidth(), iconMRTMS.getIconHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D iconG2d = iconImage.createGraphics();

			iconG2d.drawImage(iconMRTMS.getImage(), 0, 0, null);
			// recolor the black pixels of the logo with the border color
			int xxx, yyy;
			for (xxx = 0; xxx < iconImage.getWidth(null); xxx++) {
				for (yyy = 0; yyy < iconImage.getHeight(null); yyy++) {
					// Only pixels exactly equal to opaque black are replaced; any other shade
					// keeps its color.
					if (iconImage.getRGB(xxx, yyy) == Color.black.getRGB()) {
						iconImage.setRGB(xxx, yyy, borderColor.getRGB());
					}
				}
			}
			if (icon != null) {
				// Centers the icon on point (41,39) of the logo copy, so it is painted on top of
				// the recolored logo.
				icon.paintIcon(this, iconG2d, 41 - icon.getIconWidth() / 2,
						39 - icon.getIconHeight() / 2);
			}
			g2d.drawImage(iconImage, iconX, iconY, null);
			iconG2d.dispose();
		}
		g2d.setColor(borderColor);
		g2d.fillRect(insets.left, getHeight() - insets.bottom - 4,
				getWidth() - insets.left - insets.right, 4);
		g2d.setColor(getForeground());
		g2d.setFont(new Font("Tahoma", Font.BOLD, 30));
		// Centers the text in the width left after the 84-pixel logo area, with its middle near y
		// 32.
		g2d.drawString(text, (getWidth() - g2d.getFontMetrics().stringWidth(
				text)
				- 84)
				/ 2, 32 + g2d.getFontMetrics().getAscent() / 2);
		g2d.setColor(borderColor);
		g2d.fillRect(iconX + 64, insets.top, 20, getHeight() - insets.top
				- insets.bottom);
		// Moves the origin to the band's center, then rotates a quarter turn counterclockwise. The
		// title, centered on that origin, reads bottom to top in the background color.
		g2d.translate(iconX + 64 + 10 - 1, (getHeight() - insets.top - insets.bottom) / 2);
		g2d.rotate(-Math.toRadians(90));
		g2d.setColor(getBackground());
		g2d.setFont(new Font("Tahoma", Font.BOLD, 16));
		g2d.drawString(title, -g2d.getFontMetrics().stringWidth(title) / 2,
				+g2d.getFontMetrics().getAscent() / 2);
		g2d.dispose();
	}

	/**
	 * Nulls become an empty title or text and a dark gray border color; icon may stay null because
	 * paintComponent checks it.
	 */
	private void checkParameters() {
		if (title == null)
			title = "";
		if (text == null)
			text = "";
		if (borderColor == null)
			borderColor = Color.gray.darker();
	}

	public void setBorderColor(Color color) {
		this.borderColor = color;
		checkParameters();
		repaint();
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setText(String text) {
		this.text = text;
		checkParameters();
		repaint();
	}

	public String getText() {
		return text;
	}

	public void setTitle(String title) {
		this.title = title;
		checkParameters();
		repaint();
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		repaint();
	}

	public Icon getIcon() {
		return icon;
	}
}
