/*
 * Icon that holds only BufferedImages. It loads an image from a URL as ARGB, can make one colour
 * transparent and can scale the result. The constructors chain these steps in the order load, then
 * transparency, then resize. The resize and transparency methods replace the held image with a
 * processed copy.
 */
package com.d2002.sdmu.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageIcon2 extends ImageIcon
{
	private static final long serialVersionUID = 5772709761098983842L;

  public static BufferedImage loadImageFromURL(URL url) throws Exception 
  {
    BufferedImage loadedImage = ImageIO.read(url);
    // Redrawing into TYPE_INT_ARGB gives every image an alpha channel, which Transparency needs so
    // that writing 0 makes a pixel see-through.
    BufferedImage formatImage = new BufferedImage(loadedImage.getWidth(), loadedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics2D = formatImage.createGraphics();
    
    graphics2D.drawImage(loadedImage, 0, 0, null);
    
    return formatImage;
  }

  public static BufferedImage Transparency(BufferedImage origin,Color transparentColor)
  {
    if (transparentColor == null)
    {
      // A null colour takes the top-left pixel's colour. Alpha is ignored here and in the
      // comparison below.
      transparentColor = new Color(origin.getRGB(0, 0), false);
    }

    for (int x = 0; x < origin.getWidth(null); x++) 
    {
      for (int y = 0; y < origin.getHeight(null); y++) 
      {
        if (new Color(origin.getRGB(x, y),false).equals(transparentColor)) 
        {
          // The value 0 is fully transparent black. The image is changed in place, and the same
          // object is returned.
          origin.setRGB(x, y, 0);
        }
      }
    }

    return origin;
  }
  
  /**
   * A negative size means "fit while keeping the aspect ratio": both negative axes get the smaller
   * ratio. For a 200x100 image with width -50 and height -50, the ratios are 0.25 and 0.5, the
   * smaller is 0.25, and the result is 50x25. A positive size is used exactly.
   */
  public static BufferedImage Resize(BufferedImage origin,int width,int height) 
  {
    double ratioWidth  = ((double)Math.abs(width)/(double)origin.getWidth());
    double ratioHeight = ((double)Math.abs(height)/(double)origin.getHeight());
   
    double ratio = ratioWidth<ratioHeight?ratioWidth:ratioHeight;
    
    if (width < 0)
    {
      ratioWidth = ratio;
    }
    if (height < 0)
    {
      ratioHeight = ratio;
    }
    
    AffineTransform tx = new AffineTransform();
    tx.scale(ratioWidth, ratioHeight);
    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
    // Passing null as the destination makes the filter create a new image, so the original is left
    // unchanged.
    return op.filter(origin, null);
  }
  
  public ImageIcon2(URL url,int width,int height,Color transparentColor)
  {
    try
    {
      setImage(Resize(Transparency(loadImageFromURL(url),transparentColor),width,height));
    }
    catch(Exception e)
    {
      // If loading fails, the icon has no image, and getImage then returns null.
      e.printStackTrace();
    }
  }

  public ImageIcon2(URL url,int width,int height)
  {
    try
    {
      setImage(Resize(loadImageFromURL(url),width,height));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public ImageIcon2(URL url,Color transparentColor)
  {
    try
    {
      setImage(Transparency(loadImageFromURL(url),transparentColor));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public ImageIcon2(URL url)
  {
    try
    {
      setImage(loadImageFromURL(url));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public ImageIcon2(Image image)
  {
    setImage(image);
  }

  @Override
  public void setImage(Image image)
  {
    // This rejects any Image that is not a BufferedImage, which keeps the cast in getImage valid.
    if (BufferedImage.class.isAssignableFrom(image.getClass()))
    {
      super.setImage(image);
    }
    else
    {
      throw new RuntimeException("ImageIcon2 supports BufferedImage only");
    }
  }

  /**
   * A call with a BufferedImage argument binds to this overload at compile time and skips the type
   * check.
   */
  public void setImage(BufferedImage image)
  {
      super.setImage(image);
  }

  @Override
  public BufferedImage getImage()
  {
    return (BufferedImage)super.getImage();
  }
  
  public void resize(int width,int height)
  {
    setImage(Resize(getImage(),width,height));
  }
  
  public void transparency(Color color)
  {
    setImage(Transparency(getImage(),color));
  }
}
