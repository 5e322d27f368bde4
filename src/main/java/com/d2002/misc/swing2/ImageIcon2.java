package com.d2002.misc.swing2;

import com.d2002.misc.Logger;
import com.other.Base64Coder;
import com.sun.xml.internal.messaging.saaj.util.ByteInputStream;
import com.sun.xml.internal.messaging.saaj.util.ByteOutputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidParameterException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * This ImageIcon holds only a BufferedImage, which lets getImage cast without checking.
 */
public class ImageIcon2 extends ImageIcon {

	private static final long serialVersionUID = 5772709761098983842L;

	/**
	 * Load A BufferedImage from a URL
	 * 
	 * @param url
	 * @return BufferedImage
	 * @throws Exception
	 */
	public static BufferedImage loadImageFromURL(URL url) throws Exception {

		// ImageIO.read returns null when no reader matches the data, which then fails at getWidth.
		BufferedImage loadedImage = ImageIO.read(url);

		// The image is copied into TYPE_INT_ARGB so that Transparency can write alpha 0 whatever
		// the source type.
		BufferedImage formatImage = new BufferedImage(loadedImage.getWidth(),
				loadedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D graphics2D = formatImage.createGraphics();
		graphics2D.drawImage(loadedImage, 0, 0, null);

		return formatImage;
	}

	/**
	 * add transparency to a BufferedImage.
	 * 
	 * In case of null value is provided the transparent color is the color of the first pixel of the first row.
	 * 
	 * @param BufferedImage origin
	 * @param Color transparentColor
	 * @return BufferedImage
	 */
	public static BufferedImage Transparency(BufferedImage origin,
			Color transparentColor) {

		// With a null color the top-left pixel is used. Alpha is dropped on both sides, so
		// matching compares RGB only.
		if (transparentColor == null)
			transparentColor = new Color(origin.getRGB(0, 0), false);

		for (int xxx = 0; xxx < origin.getWidth(null); xxx++) {
			for (int yyy = 0; yyy < origin.getHeight(null); yyy++) {
				Color actualColor = new Color(origin.getRGB(xxx, yyy), false);

				if (actualColor.equals(transparentColor))
					origin.setRGB(xxx, yyy, 0);
			}
		}

		return origin;
	}

	
	/**
	 * Resize a BufferedImage
	 * 
	 * In case of negative size is provided the the image ratio is preserved 
	 * 
	 * @param BufferedImage origin
	 * @return BufferedImage
	 */
	public static BufferedImage Resize(BufferedImage origin, int width,
			int height) {

		AffineTransform tx = new AffineTransform();
		
		// A negative size follows the other side's ratio, or the smaller of the two ratios when
		// both are negative. For example, 200x100 resized to
		// (-50, -40) gives ratios 0.25 and 0.4, so both become 0.25 and the result is 50x25.
		double ratioWidth =  Math.abs(width)/(double)origin.getWidth();
		double ratioHeight = Math.abs(height)/(double)origin.getHeight();
		
		double ratio = height >= 0 ? ratioHeight : width >= 0 ? ratioWidth
				: (ratioWidth < ratioHeight ? ratioWidth : ratioHeight);
		
		if (width < 0)
			ratioWidth = ratio;

		if (height < 0)
			ratioHeight = ratio;
		
		tx.scale(ratioWidth ,ratioHeight);
		AffineTransformOp op = new AffineTransformOp(tx,
				AffineTransformOp.TYPE_BILINEAR);

		// A null destination makes filter create a new image, so origin is not changed.
		return op.filter(origin, null);
	}

	/**
	 * Resize a BufferedImage with ratio kept the image is centred on 
	 * a background color in case of to ratio change 
	 * 
	 * @param BufferedImage origin
	 * @return BufferedImage
	 */
	public static BufferedImage ResizeWithPreserveRatio(BufferedImage origin, int desiredW, int desiredH, Color backGround) {

		AffineTransform tx = new AffineTransform();

		double ratioWidth = Math.abs(desiredW) / (double) origin.getWidth();
		double ratioHeight = Math.abs(desiredH) / (double) origin.getHeight();

		
		// The smaller ratio makes the whole image fit. For example, 200x100 into 64x64 scales by
		// 0.32 to 64x32, which is then centred with offsetY 16.
		double ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
		
		tx.scale(ratio, ratio);

		AffineTransformOp op = new AffineTransformOp(tx,
				AffineTransformOp.TYPE_BILINEAR);

		BufferedImage resizedImage = op.filter(origin, null);

		// Non-positive desired sizes make the BufferedImage constructor throw.
		BufferedImage iconImage = new BufferedImage(desiredW, desiredH,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D iconG2d = iconImage.createGraphics();

		int offsetX = (desiredW - resizedImage.getWidth()) / 2;
		int offsetY = (desiredH - resizedImage.getHeight()) / 2;

		iconG2d.setColor(backGround);
		iconG2d.fillRect(0, 0, desiredW, desiredH);

		iconG2d.drawImage(resizedImage, offsetX, offsetY, null);

		iconG2d.dispose();

		return iconImage;
	}
	
	/**
	 * remove Transparency from BufferedImage and fill transparency with Color
	 * 
	 * @param BufferedImage origin
	 * @return BufferedImage
	 */
	public static BufferedImage RemoveTransparency(BufferedImage origin, Color backGround) {
		
		// TYPE_INT_RGB has no alpha; the background is filled first so transparent pixels show it.
		BufferedImage iconImage = new BufferedImage(origin.getWidth(), origin.getHeight(),
				BufferedImage.TYPE_INT_RGB);

		Graphics2D iconG2d = iconImage.createGraphics();

		iconG2d.setColor(backGround);
		iconG2d.fillRect(0, 0, origin.getWidth(), origin.getHeight());

		iconG2d.drawImage(origin, 0, 0, null);

		iconG2d.dispose();

		return iconImage;
	}
	
	/**
	 * Create an empty ImageIcon
	 * 
	 * @param int width
	 * @param int height
	 */
	public ImageIcon2(int width, int height) {
		super.setImage(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	
	/**
	 * Load an Icon from URL and resize the image in case of null paramaters transparency is 
	 * the color color of the first pixel of the first row.
	 * 
	 * @param URL url
	 * @param int iconSizeX
	 * @param int iconSizeY
	 * @param Color transparentColor
	 */
	public ImageIcon2(URL url, int iconSizeX, int iconSizeY,
			Color transparentColor) {
		// The URL constructors log load failures instead of throwing; the icon is then left with
		// no image, and getImage returns null.
		super();
		try {
			// Transparency runs before Resize because bilinear scaling blends edge colors, which
			// would then no longer match the color exactly.
			setImage(Resize(
					Transparency(loadImageFromURL(url), transparentColor),
					iconSizeX, iconSizeY));
		} catch (Exception e) {
			if (url == null)
				Logger.logException(new Exception("null URL", e));
			else
				Logger.logException(new Exception(
						"Unable to load icon " + url.toString(), e));
		}
	}

	/**
	 * Load an Icon from URL and resize the image, negative sizes preserve the ratio
	 * 
	 * @param URL url
	 * @param int iconSizeX
	 * @param int iconSizeY
	 */
	public ImageIcon2(URL url, int iconSizeX, int iconSizeY) {
		super();
		try {
			setImage(Resize(loadImageFromURL(url), iconSizeX,
					iconSizeY));
		} catch (Exception e) {
			if (url == null)
				Logger.logException(new Exception("null URL", e));
			else
				Logger.logException(new Exception(
						"Unable to load icon " + url.toString(), e));
		}
	}

	
	/**
	 * Load an Icon from URL, in case of null paramaters transparency is 
	 * the color color of the first pixel of the first row.
	 * 
	 * @param URL url
	 * @param Color transparentColor
	 */
	public ImageIcon2(URL url, Color transparentColor) {
		super();
		try {
			setImage(Transparency(loadImageFromURL(url), transparentColor));
		} catch (Exception e) {
			if (url == null)
				Logger.logException(new Exception("null URL", e));
			else
				Logger.logException(new Exception(
						"Unable to load icon " + url.toString(), e));
		}
	}	

	
	/**
	 * Load an Icon from URL.
	 * 
	 * @param URL url
	 */
	public ImageIcon2(URL url) {
		super();
		try {
			setImage(loadImageFromURL(url));
		} catch (Exception e) {
			if (url == null)
				Logger.logException(new Exception("null URL", e));
			else
				Logger.logException(new Exception(
						"Unable to load icon " + url.toString(), e));
		}
	}

	
	/**
	 * Load Icon from Image.
	 * 
	 * @param Image image
	 */
	public ImageIcon2(Image image) {
		super();
		setImage(image);
	}

	
	/**
	 * The string is Base64-encoded image bytes, in any format ImageIO can read.
	 */
	public ImageIcon2(String s) throws Exception {
		super();
		
		byte[] bytes = Base64Coder.decode(s);
	    ByteInputStream in = new ByteInputStream(bytes, bytes.length);
		setImage(ImageIO.read(in));
	}

	public String getBase64Stream() throws Exception {
		    ByteOutputStream out = new ByteOutputStream();
		    BufferedImage img = getImage();
		    // The image is encoded as PNG, which keeps the ARGB image's transparency.
		    ImageIO.write(img, "png", out);
		    return new String(Base64Coder.encode(out.toByteArray()));
		    
	}

	
	/**
	 * Set the BufferedImage 
	 * 
	 * @param Image image
	 */
	@Override
	public void setImage(Image image) {

		// Any other Image type is rejected because getImage casts to BufferedImage; a null image
		// throws here.
		if (BufferedImage.class.isAssignableFrom(image.getClass()))
			super.setImage(image);
		else
			throw new RuntimeException(
					"ImageIcon2 supports BufferedImage only");
	}

	
	/**
	 * Set the BufferedImage
	 * 
	 * @param Image image
	 */
	public void setImage(BufferedImage image) {
		// Calls with a BufferedImage argument bind to this overload at compile time and skip the
		// type check.
		super.setImage(image);
	}

	
	/**
	 * @return BufferedImage the Image
	 */
	@Override
	public BufferedImage getImage() {
		return (BufferedImage) super.getImage();
	}
	

	/**
	 * resize the ImageIcon
	 * 
	 * @param int x
	 * @param int y
	 * @return ImageIcon2
	 */
	public ImageIcon2 resize(int x, int y) {
		return new ImageIcon2(Resize(getImage(), x, y));
	}

	
	/**
	 * resize the ImageIcon one case keep ratio
	 * 
	 * @param int x
	 * @param int y
	 * @return ImageIcon2
	 */
	public ImageIcon2 resizeWithPreserveRatio(int x, int y, Color backGround) {
		return new ImageIcon2(ResizeWithPreserveRatio(getImage(), x, y, backGround));
	}

	
	/**
	 * add transparency to an ImageIcon.
	 * 
	 * @param Color color
	 * @return ImageIcon2
	 */
	public ImageIcon2 transparency(Color color) {
		// Transparency edits in place, so this icon's own image changes too, not only the returned
		// one.
		return new ImageIcon2(Transparency(getImage(), color));
	}

	
	/**
	 * merge images into one icon, data is a sequence of triples
	 * (Integer x, Integer y, ImageIcon or Image)
	 * 
	 * @param int iconW
	 * @param int iconH
	 * @param Object... data
 	 * @return ImageIcon merged
	 */
	public static ImageIcon mergeIcon(int iconW, int iconH,Object ... data) {
		
		// Data must come in triples. The message counts iconW and iconH as well, while the indices
		// in later messages are positions in data.
		if (data.length % 3 !=0)
			throw new InvalidParameterException(String.format("Incorrect number of paramters: %d ",data.length + 2));
			
		BufferedImage iconImage = new BufferedImage(iconW, iconH,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D iconG2d = iconImage.createGraphics();
		
		for (int i = 0; i< data.length;i+=3){
			
			if (!(data[i] instanceof Integer))
				throw new InvalidParameterException(String.format("parameter %d shall be an Integer: %s ",i,data[i].getClass().getCanonicalName()));

			if (!(data[i+1] instanceof Integer))
				throw new InvalidParameterException(String.format("parameter %d shall be an Integer: %s ",i+1,data[i+1].getClass().getCanonicalName()));

			if ((data[i+2] instanceof ImageIcon)){
				iconG2d.drawImage(((ImageIcon)data[i+2]).getImage(), (Integer)data[i], (Integer)data[i+1], null);
			}else 	if ((data[i+2] instanceof Image)){
			
				iconG2d.drawImage(((Image)data[i+2]), (Integer)data[i], (Integer)data[i+1], null);
			}else 
				throw new InvalidParameterException(String.format("parameter %d shall be an ImageIcon: %s ",i+2,data[i+2].getClass().getCanonicalName()));
		
		}
		iconG2d.dispose();

		return new ImageIcon(iconImage);
	}

	/**
	 * This is a non-static inner class, so creating one needs an enclosing ImageIcon2 instance.
	 */
	public class MergedIcon extends ImageIcon {


		private static final long serialVersionUID = 311237727683553999L;

		public MergedIcon(int iconW, int iconH, ImageIcon image1, int x1, int y1,
				ImageIcon image2, int x2, int y2) {
			super();

			BufferedImage iconImage = new BufferedImage(iconW, iconH,
					BufferedImage.TYPE_INT_ARGB);

			Graphics2D iconG2d = iconImage.createGraphics();

			iconG2d.drawImage(image1.getImage(), x1, y1, null);
			iconG2d.drawImage(image2.getImage(), x2, y2, null);

			iconG2d.dispose();

			setImage(iconImage);
		}
	}	
	
	/**
	 * removeTransparency
	 * 
	 * @param Color backGround
	 */
	public void removeTransparency(Color backGround) {
		// This replaces this icon's image, and alpha is gone afterwards.
		setImage(RemoveTransparency(getImage(), backGround));
	}	

	/**
	 * save the image to a file
	 * 
	 * @param String format in use  jpeg
	 * @param String file output file
	 * @throws IOException 
	 */
	public void save(String format,File file) throws IOException  {
		ImageIO.write(getImage(), format, file);
	}	


}
