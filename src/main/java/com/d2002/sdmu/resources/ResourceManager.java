/*
 * Resolves the application's image files to URLs once, when the class is initialised, and keeps
 * them in public constants. Each name is looked up relative to this class's package on the class
 * path. If any listed file is missing, getResource throws, so the class fails to initialise. The
 * names must match the files exactly, including the ".PNG" and ".png" case, when they are loaded
 * from a jar.
 */
package com.d2002.sdmu.resources;

import java.net.URL;

/**
 * Resources
 */
public class ResourceManager
{
	public static final URL pngSplash    = getResource("SDMUSplash.png");
	public static final URL pngWizard    = getResource("SDMUWizard.png");  
	public static final URL pngLogo      = getResource("SDMULogo.png");    
	public static final URL jpgMiniPass  = getResource("minipass.jpg");    

	public static final URL pngD2002     = getResource("D2002.64.png");    
	public static final URL pngIE64      = getResource("IE32.png");    
  public static final URL pngError32   = getResource("Error32.PNG");    
  public static final URL pngJava32    = getResource("Java32.png");    

  public static final URL jpgDBT120    = getResource("DBT120.jpg");
	public static final URL jpgScan      = getResource("scan.jpg");
	public static final URL jpgSerial    = getResource("serial.jpg");
	public static final URL jpgJAAS1     = getResource("JAAS1.jpg");
	
	public static final URL pngStart16   = getResource("Start.PNG");
  public static final URL pngStop16    = getResource("Stop.PNG");
  public static final URL pngHelp16    = getResource("help.PNG");

  public static final URL pngSpp16     = getResource("spp.PNG");
  public static final URL pngBt16      = getResource("bt.PNG");
  public static final URL pngPlay16    = getResource("play.PNG");
  public static final URL pngRecord16  = getResource("record.PNG");
  public static final URL pngStopB16   = getResource("Stop2.PNG");
  
  public static final URL pngRstDst40  = getResource("rstdst.PNG");
  public static final URL pngRstErr40  = getResource("rsterr.PNG");

  public static final URL pngConnect16 = getResource("connect.PNG");
  public static final URL pngDisconnect16 = getResource("disconnect.PNG");

  public static final URL pngWizard16 = getResource("wizard.png");

  public static final URL pngCalibration = getResource("calibration.png");

	
	/**
	 * Loads the class by name and calls Class.getResource, so a name without a leading "/"
	 * resolves inside this class's package. A missing file throws a RuntimeException. The method
	 * returns null only when the class lookup itself fails.
	 */
	public static URL getResource(String URL)
	{
    try
    {
      Class resourceClass = Class.forName("com.d2002.sdmu.resources.ResourceManager");

      URL url = resourceClass.getResource(URL);
      if (url != null)
      {
        return url;
      }
      else
      {
        throw new RuntimeException("Invalid resource URL: " + URL);
      }
    }
    catch (ClassNotFoundException e)
    {
      // NOP
    }

    return null;
	}	
}
