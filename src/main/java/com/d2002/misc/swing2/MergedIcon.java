/*
 * Builds one ARGB image of the given size by drawing two icons at their own offsets. The second
 * icon paints over the first where they overlap, and the result becomes this ImageIcon's image.
 */
package com.d2002.misc.swing2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class MergedIcon extends ImageIcon
{
	private static final long serialVersionUID = 311237727683553999L;

	public MergedIcon(int width, int height, 
		ImageIcon icon1, int top1, int left1, 
		ImageIcon icon2, int top2, int left2)
	{
		BufferedImage iconImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D iconG2d = iconImage.createGraphics();
		iconG2d.drawImage(icon1.getImage(), top1,left1,null);
		iconG2d.drawImage(icon2.getImage(), top2,left2,null);
		// Releases the graphics context once both draws are done.
		iconG2d.dispose();

		setImage(iconImage);
	}

}
