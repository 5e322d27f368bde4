package com.d2002.esu.ecos;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A locomotive picture made into the 190x40 ECoS bitmap (run under Xvfb).
 */
@Timeout(30)
class ECOSHelperTest {

	@Test
	void convertImageFitsPictureInto190x40Bitmap() throws Exception {
		File dir = Files.createTempDirectory("ecos-image").toFile();
		File png = new File(dir, "loco.png");
		BufferedImage picture = new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB);
		// A red locomotive on white: the colour of the top left pixel becomes transparent
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				picture.setRGB(x, y, x >= 100 && x < 300 && y >= 20 && y < 80 ? Color.RED.getRGB() : Color.WHITE.getRGB());
		ImageIO.write(picture, "PNG", png);

		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		Thread conversion = new Thread(() -> {
			try {
				ECOSHelper.convertImage(png);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		conversion.start();
		// The result is shown in a modal dialog first; the bitmap is written once it is closed
		JDialog dialog = null;
		while (dialog == null) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
		}
		final JDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> shown.dispose());
		conversion.join();
		assertNull(failure.get());

		BufferedImage bitmap = ImageIO.read(new File(dir, "loco.bmp"));
		assertEquals(190, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		// 400x100 keeps its ratio as 160x40, centred on the ECoS grey, which also fills the transparent white
		int grey = new Color(182, 182, 182).getRGB();
		assertEquals(grey, bitmap.getRGB(2, 20));
		assertEquals(grey, bitmap.getRGB(30, 20));
		assertEquals(Color.RED.getRGB(), bitmap.getRGB(95, 20));
	}
}
