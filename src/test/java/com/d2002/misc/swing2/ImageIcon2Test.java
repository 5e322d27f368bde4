package com.d2002.misc.swing2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ImageIcon2Test {

	/**
	 * The Base64 form is how icons are stored in XStream files: reading it back gives the same
	 * size and pixels, alpha included.
	 */
	@Test
	void base64FormKeepsSizeAndTransparency() throws Exception {
		ImageIcon2 icon = new ImageIcon2(10, 6);
		icon.getImage().setRGB(1, 1, 0x80ff0000);
		ImageIcon2 back = new ImageIcon2(icon.getBase64Stream());
		assertEquals(10, back.getIconWidth());
		assertEquals(6, back.getIconHeight());
		assertEquals(0x80ff0000, back.getImage().getRGB(1, 1));
		assertEquals(0, back.getImage().getRGB(0, 0) >>> 24);
	}
}
