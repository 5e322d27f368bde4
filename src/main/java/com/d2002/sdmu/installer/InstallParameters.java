package com.d2002.sdmu.installer;

import com.d2002.misc.Misc;
import com.d2002.misc.Properties;

/**
 * This class is just a container for parameters (see {@link Properties} files on different places)
 */
public class InstallParameters {

	/**
	 * Must stay above the constants: static initializers run in textual order, so the getProperty
	 * calls below would otherwise see a null properties.
	 */
	private static final Properties properties;
	static {
		// Reads properties.xml from the working directory, with backslashes flipped; C:\sdmu gives
		// file:C:/sdmu/properties.xml, /home/u/sdmu gives file:/home/u/sdmu/properties.xml.
		properties = new Properties(Misc.makeFileURL(
				System.getProperty("user.dir").replace("\\", "/") +
				"/properties.xml"), false);
	}
	
	/**
	 * Where are http files with latest SDMU version
	 */
	public final static String HTTP_PATH = properties.getProperty("http.path");

	/**
	 * JNLP file name
	 */
	public final static String JNLP_FILE = properties.getProperty("jnlp.file");
	
	
	/* Java installation->
	 */
	
	/**
	 * Needed java version for SDMU
	 */
	public final static String JAVA_VER = properties.getProperty("java.version");

	/**
	 * Java installation file http url
	 */
	public final static String JAVA_URL = properties.getProperty("java.url");
	
	/**
	 * Local java installation file name
	 */
	public final static String JAVA_FILE = properties.getProperty("java.file");
}
