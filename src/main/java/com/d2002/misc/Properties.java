package com.d2002.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Properties class is a simple way for storing and retreiving properties from a XML file.  This class is used
 * by several classes around this framework to store the properties values of the class.  By default, the class
 * chooses a directory where to store data.
 * 
 */
public class Properties extends java.util.Properties
{
	/**
	 * Default directory where to store most of the properties.
	 */
	private static File dir = new File(System.getProperty("user.home").replace("\\", "/") + "/.d2002/Java Local Files/");

	private static final long serialVersionUID = 5664528991308429353L;

	/**
	 * URL where the properties are loaded correctly.
	 */
	private URL xmlUrl;

	/**
	 * Flag indicating wether the properties are saved to the underlying file immediately.
	 */
	private boolean autoSave;

	/**
	 * Default constructor setting all of the data member of this method.
	 * 
	 * @param url
	 *            URL to the XML file where the properties will be stored.
	 * @param autoSave
	 *            Flag indicating wether the parameters are saved after each modification to the properties.
	 */
	public Properties(URL url, boolean autoSave)
	{
		xmlUrl = url;
		this.autoSave = autoSave;
		// Loads at once. A missing or unreadable file leaves the table empty.
		load(xmlUrl);
	}

	/**
	 * Default constructor.
	 */
	public Properties()
	{
		xmlUrl = null;
		autoSave = false;
	}

	/**
	 * Default constructor setting all of the data member of this method.  This method also initialize the properties
	 * stored in the string.
	 * 
	 * @param values
	 *            Collection of properties separated by ';' and with a pattern of <id>=<value>.  This method also initialize
	 *            the properties stored in the string.
	 */
	public Properties(String values)
	{
		xmlUrl = null;
		autoSave = false;
		fromString(values);
	}

	/**
	 * Default constructor setting all of the data member of this method.  This method also initialize the properties
	 * stored in the string.
	 * 
	 * @param values
	 *            Collection of properties separated by separator and with a pattern of <id>=<value>.  This method also initialize
	 *            the properties stored in the string.
	 * @param separator
	 *            Separator separating all of the different properties in the string.
	 */
	public Properties(String values, String separator)
	{
		xmlUrl = null;
		autoSave = false;
		fromString(values, separator);
	}

	/**
	 * Default constructor creating and if needed initialize a properties file stored just for the application.
	 * 
	 * @param application
	 *            Application name where the properties will be stored.
	 * @param autoSave
	 *            Flag indicating wether the parameters are saved after each modification to the properties.
	 */
	public Properties(String application, boolean autoSave)
	{
		try
		{
			// Application "app" resolves to <default directory>/app/properties.xml.
			xmlUrl = Misc.makeFileURL(getLocalDataDirectory(application) + File.separator + "properties.xml");
			System.out.println("Property file URL: " + xmlUrl);

			this.autoSave = autoSave;
			load(xmlUrl);
		}
		catch (Exception e)
		{
			// Any failure, including building the URL, surfaces unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The load method use the current URL to fetch the XML file and decode the different
	 * elements that are present in the XML file and update the values to work with the current class.
	 * 
	 * @param url
	 *            URL of the file to load the properties.
	 */
	public void load(URL url)
	{
		// A null URL leaves the table unchanged.
		if (url == null) return;

		try
		{
			InputStream xmlread = url.openConnection().getInputStream();
			try
			{
				// Loaded entries overwrite keys already present. Other existing keys keep their
				// values.
				super.loadFromXML(xmlread);
			}
			finally
			{
				xmlread.close();
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable file leaves the properties unchanged.
		}
	}

	/**
	 * Set a property value into the properties table.
	 * 
	 * @param key
	 *            Key for the given value.
	 * @param value
	 *            Value for the given key.
	 */
	public synchronized Object setProperty(String key, String value)
	{
		// With autoSave on, every single set rewrites the whole file.
		Object res = super.setProperty(key, value);
		if (autoSave) save();
		return res;
	}

	/**
	 * The save method writes the properties into the XML file for later usage.
	 */
	public synchronized void save()
	{
		// Avoid saving when the object has been constructed with an empty URL element.
		if (xmlUrl == null) return;

		// Creates the parent directories so the first save can create the file.
		new File(xmlUrl.getFile()).getParentFile().mkdirs();

		try
		{
			FileOutputStream xmlwrite = new FileOutputStream(xmlUrl.getFile());
			try
			{
				super.storeToXML(xmlwrite, "config");
			}
			finally
			{
				xmlwrite.close();
			}
		}
		catch (Exception e)
		{
			// A write failure is only printed; the in-memory values stay as they are.
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves the properties file for this properties object.
	 * 
	 * @return Returns the file reference or <code>null</code>.
	 */
	public URL getURL()
	{
		return xmlUrl;
	}

	/**
	 * Sets the URL for this properties object.
	 * 
	 * @param url
	 *            URL to set to the Properties object for later initialization.
	 */
	public void setURL(URL url)
	{
		// Setting the URL does not load from it; call load(URL) for that.
		xmlUrl = url;
	}

	/**
	 * Sets the auto-save flag indicating wether the properties are automatically saved or not to the disk.
	 * 
	 * @param autoSave
	 *            Flag indicating if the properties are automatically saved or not.
	 */
	public void setAutoSave(boolean autoSave)
	{
		this.autoSave = autoSave;
	}

	/**
	 * Retrieves the auto-save flag indicating wether the properties are automatically saved or not to the disk.
	 * 
	 * @return Returns the flag indicating wether the properties are saved or not on the disk.
	 */
	public boolean isAutoSave()
	{
		return autoSave;
	}

	/**
	 * The method returns a string built with the string representation of each property that have previously
	 * been set (using String.toString()).  That means that if the property value is an array, the elements of
	 * the array won't appear in the returned string...
	 * 
	 * @return Returns a string built with the string representation of each property
	 */
	@Override
	public String toString()
	{
		return toString(";");
	}

	/**
	 * The method returns a string built with the string representation of each property that have previously
	 * been set (using String.toString()).  That means that if the property value is an array, the elements of
	 * the array won't appear in the returned string...
	 * 
	 * @param sep
	 *            Element separator of the returned string.
	 * 
	 * @return Returns a string built with the string representation of each property
	 */
	public String toString(String sep)
	{
		String res = "";

		// Iterator on the keys for the properties
		Enumeration e = keys();
		while (e.hasMoreElements())
		{
			Object k = e.nextElement();
			Object v = get(k);
			// Only pairs where both key and value are Strings are included. Their order follows
			// the hashtable enumeration, not insertion.
			if (k instanceof String && v instanceof String) res = res + sep + ((String) k) + "=" + ((String) v);
		}

		// Return the string by removing the initial separator, for consistency reasons
		if (res.length() == 0) return res;
		// Drops the leading separator: ";a=1;b=2" becomes "a=1;b=2".
		return res.substring(sep.length());
	}

	/**
	 * The string is loaded into the instance of the class.  The string is formatted <param>=<value> where each
	 * couple is separated by ';' by default.
	 * 
	 * @param value
	 *            String value from which the properties will be set for this class.
	 */
	public void fromString(String value)
	{
		fromString(value, ";");
	}

	/**
	 * The string is loaded into the instance of the class.  The string is formatted <param>=<value> where each
	 * couple is separated by ';' by default.
	 * 
	 * @param value
	 *            String value from which the properties will be set for this class.
	 * @param separator
	 *            String element separating the elements from the string.
	 */
	public void fromString(String value, String separator)
	{
		if (value == null || value.length() == 0) return;

		// split takes a regular expression, so a separator such as "|" or "." must be escaped.
		// Trailing empty pieces are discarded.
		String[] values = value.split(separator);

		for (int i = 0; i < values.length; i++)
		{
			int idx = values[i].indexOf("=");
			// A piece with no '=' or with an empty key is rejected. Pieces before it are already
			// set. Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
			if (idx <= 0) throw new RuntimeException("Syntaxe error: [" + values[i] + "]");
			// Going through super skips autoSave per entry, so the file is written once at the
			// end.
			super.setProperty(values[i].substring(0, idx), values[i].substring(idx + 1));
		}

		if (autoSave) save();
	}

	/**
	 * Shortcut function to retrieves a properties as a boolean value. If the value does not represents a boolean
	 * value, then the default value that has been set is returned.
	 * 
	 * @param key
	 *            Key corresponding to the value to be retrieved.
	 * @param defaultValue
	 *            Default value to return if the specific value is not set.
	 * 
	 * @return Returns the parsed boolean or eventually the default value passed as a parameter.
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		try
		{
			// Boolean.valueOf never throws. Any text other than "true", ignoring case, gives false
			// rather than the default.
			return Boolean.valueOf(getProperty(key, Boolean.toString(defaultValue)));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Shortcut function to assign a boolean properties to this class.
	 * 
	 * @param key
	 *            Key corresponding to the value to be set.
	 * @param value
	 *            Value to set in the class.
	 */
	public void setPropertyBoolean(String key, boolean value)
	{
		setProperty(key, Boolean.toString(value));
	}

	/**
	 * Shortcut function to retrieves a properties as a byte value. If the value does not represents a byte value,
	 * then the default value that has been set is returned.
	 * 
	 * @param key
	 *            Key corresponding to the value to be retrieved.
	 * @param defaultValue
	 *            Default value to return if the specific value is not set.
	 * 
	 * @return Returns the parsed byte or eventually the default value passed as a parameter.
	 */
	public byte getPropertyByte(String key, byte defaultValue)
	{
		try
		{
			// Unparsable or out-of-range text, such as "300", throws NumberFormatException and
			// yields the default.
			return Byte.valueOf(getProperty(key, Byte.toString(defaultValue)));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Shortcut function to assign a byte properties to this class.
	 * 
	 * @param key
	 *            Key corresponding to the value to be set.
	 * @param value
	 *            Value to set in the class.
	 */
	public void setPropertyByte(String key, byte value)
	{
		setProperty(key, Byte.toString(value));
	}

	/**
	 * Shortcut function to retrieves a properties as a integer value. If the value does not represents a integer value,
	 * then the default value that has been set is returned.
	 * 
	 * @param key
	 *            Key corresponding to the value to be retrieved.
	 * @param defaultValue
	 *            Default value to return if the specific value is not set.
	 * 
	 * @return Returns the parsed integer value or eventually the default value passed as a parameter.
	 */
	public int getPropertyInteger(String key, int defaultValue)
	{
		try
		{
			return Integer.valueOf(getProperty(key, Integer.toString(defaultValue)));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Shortcut function to assign a properties as an integer to this class.
	 * 
	 * @param key
	 *            Key corresponding to the value to be set.
	 * @param value
	 *            Value to set in the class.
	 */
	public void setPropertyInteger(String key, int value)
	{
		setProperty(key, Integer.toString(value));
	}

	/**
	 * Shortcut function to retrieves a properties as a long value. If the value does not represents a long value,
	 * then the default value that has been set is returned.
	 * 
	 * @param key
	 *            Key corresponding to the value to be retrieved.
	 * @param defaultValue
	 *            Default value to return if the specific value is not set.
	 * 
	 * @return Returns the parsed long value or eventually the default value passed as a parameter.
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		try
		{
			return Long.valueOf(getProperty(key, Long.toString(defaultValue)));
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Shortcut function to assign a properties as a long to this class.
	 * 
	 * @param key
	 *            Key corresponding to the value to be set.
	 * @param value
	 *            Value to set in the class.
	 */
	public void setPropertyLong(String key, long value)
	{
		setProperty(key, Long.toString(value));
	}

	/**
	 * Returns the unique application local data directory for the current application.
	 * 
	 * @param application
	 *            Application name for which the local data are associated.
	 * 
	 * @return Returns the unique local data directory specific to each application.
	 */
	public static File getLocalDataDirectory(String application)
	{
		// Each application gets its own subdirectory of the default directory.
		return new File(dir + File.separator + application);
	}

	/**
	 * Retrieves the default storing directory for this properties object.
	 * 
	 * @return Returns the default storing directory for this properties object.
	 */
	public static File getDefaultStoringDirectory()
	{
		return dir;
	}

	/**
	 * Returns the URL (percent-encoded, ending with '/') of the local data directory of the
	 * application, so that new URL(getDirectoryURL(app), "log.txt") names a file in it.
	 */
	public static URL getDirectoryURL(String application)
	{
		try
		{
			String url = getLocalDataDirectory(application).toURI().toString();
			return new URL(url.endsWith("/") ? url : url + "/");
		}
		catch (Exception e)
		{
			throw Misc.makeRuntimeException(e);
		}
	}

	/**
	 * Returns the XML file of this properties object, or null when it has no URL.
	 */
	public File getFile()
	{
		return xmlUrl == null ? null : new File(xmlUrl.getFile());
	}
}
