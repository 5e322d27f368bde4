package com.d2002.misc.swing2;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A simple watermark panel. You can easily set the image, transparency and
 * style to your liking.
 */
public class JWaterMark extends JPanel
{

	private static final long serialVersionUID = -3393859165079149140L;

	/**
	 * Centers the image horizontally and vertically.
	 */
	public static final int CENTERED = 1;

	/**
	 * Stretches the image to make it fill the entire panel.
	 */
	public static final int STRECHED = 2;

	/**
	 * Resizes the image so one (width or height) fills the complete panel
	 * (smallest ratio) & the other is smaller to keep the image's ratio.
	 */
	public static final int STRECHEDMIN = 3;

	/**
	 * Resizes the image so one (width or height) fills the complete panel & the
	 * other is larger to keep the image's ratio.
	 */
	public static final int STRECHEDMAX = 4;

	private ImageIcon icon;

	/**
	 * Alpha from 0 to 255 applied to every pixel; only the low 8 bits are used.
	 */
	private int transparency = 127;

	private int style = CENTERED;

	public JWaterMark(LayoutManager layout, boolean isDoubleBuffered, ImageIcon icon)
	{
		super(layout, isDoubleBuffered);
		this.icon = icon;
	}

	public JWaterMark(LayoutManager layout, ImageIcon icon)
	{
		super(layout);
		this.icon = icon;
	}

	public JWaterMark(boolean isDoubleBuffered, ImageIcon icon)
	{
		super(isDoubleBuffered);
		this.icon = icon;
	}

	public JWaterMark(ImageIcon icon)
	{
		super();
		this.icon = icon;
	}

	/**
	 * @return the icon
	 */
	public ImageIcon getIcon()
	{
		return icon;
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(ImageIcon icon)
	{
		this.icon = icon;
		// Clears the cached image so the next paint rebuilds it from the new icon.
		iconImage = null;
		repaint();
	}

	/**
	 * @return the transparency
	 */
	public int getTransparency()
	{
		return transparency;
	}

	/**
	 * @param transparency
	 *            the transparency to set
	 */
	public void setTransparency(int transparency)
	{
		this.transparency = transparency;
		iconImage = null;
		repaint();
	}

	/**
	 * @return the style
	 */
	public int getStyle()
	{
		return style;
	}

	/**
	 * @param style
	 *            the style to set
	 */
	public void setStyle(int style)
	{
		// The cache is kept because scaling happens on each paint.
		this.style = style;
		repaint();
	}

	/**
	 * Icon copy with its alpha replaced; null means it must be rebuilt on the next paint.
	 */
	private BufferedImage iconImage = null;

	@Override
	protected void paintComponent(Graphics g)
	{
		// Works on a copy so colour changes do not leak into the caller's Graphics. The copy is
		// disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		if (isOpaque()) {
			g2d.setColor(getBackground());
			g2d.fillRect(0, 0, getWidth(), getHeight());
			g2d.setColor(getForeground());
		}
		if (this.icon != null) {
			if (iconImage == null) {
				iconImage = new BufferedImage(this.icon.getIconWidth(), this.icon.getIconHeight(),
						BufferedImage.TYPE_INT_ARGB);

				Graphics2D iconG2d = iconImage.createGraphics();

				iconG2d.drawImage(this.icon.getImage(), 0, 0, null);
				int xxx;
				int yyy;
				// replace the alpha channel of every pixel with the transparency value
				for (xxx = 0; xxx < iconImage.getWidth(null); xxx++) {
					for (yyy = 0; yyy < iconImage.getHeight(null); yyy++) {
						// Clears the old alpha and sets the new one, so + acts as OR. With
						// transparency 127, 0xFF336699 becomes 0x7F336699. Fully transparent
						// pixels also become 127.
						iconImage.setRGB(xxx, yyy, (iconImage.getRGB(xxx, yyy) & 0xFFFFFF)
								+ ((this.transparency & 0xFF) << 24));
					}
				}
				iconG2d.dispose();
			}
			// Example: a 400x200 panel and a 100x100 icon give 4.0 and 2.0. STRECHEDMIN uses 2.0,
			// drawing 200x200 at x 100. STRECHEDMAX uses 4.0, drawing 400x400 at y -100.
			double ratioWidth = (double) this.getWidth() / this.icon.getIconWidth();
			double ratioHeight = (double) this.getHeight() / this.icon.getIconHeight();
			// Any other style value draws no image.
			switch (this.style) {

				case CENTERED:
					g2d.drawImage(iconImage, getWidth() / 2 - icon.getIconWidth() / 2, getHeight() / 2
							- icon.getIconHeight() / 2, null);
					break;

				case STRECHED:
					AffineTransform tx = new AffineTransform();
					tx.scale(ratioWidth, ratioHeight);
					AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
					g2d.drawImage(op.filter(iconImage, null), 0, 0, null);
					break;

				case STRECHEDMIN:
					double ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
					tx = new AffineTransform();
					tx.scale(ratio, ratio);
					op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
					g2d.drawImage(op.filter(iconImage, null), this.getWidth() / 2 - (int) (this.icon.getIconWidth()
							* ratio / 2), this.getHeight() / 2 - (int) (this.icon.getIconHeight() * ratio / 2), null);
					break;
				case STRECHEDMAX:
					ratio = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
					tx = new AffineTransform();
					tx.scale(ratio, ratio);
					op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
					g2d.drawImage(op.filter(iconImage, null), this.getWidth() / 2 - (int) (this.icon.getIconWidth()
							* ratio / 2), this.getHeight() / 2 - (int) (this.icon.getIconHeight() * ratio / 2), null);
					break;
			}
		}
		g2d.dispose();
	}
}
