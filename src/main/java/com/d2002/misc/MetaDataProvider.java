package com.d2002.misc;

import com.d2002.misc.xstream.XStreamProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * {@link MetaDataProvider} is a simple Meta Data container and provides easy methods for access to the meta data
 * elements.
 * 
 * @see IMetaDataProvider
 */
public class MetaDataProvider implements IMetaDataProvider
{
	private HashMap<String, Object> metaData = new HashMap<String, Object>();

	/**
	 * Reads the Meta Data object and create the internal data structures in memory assuming that they have not been
	 * initialized properly prior to this operation.
	 * 
	 * @return Returns the full reference to the internal data structures.
	 */
	protected Object readResolve()
	{
		// Deserialization can leave metaData null when the stored form has no map, so an empty one
		// is put in its place.
		if (metaData == null) metaData = new HashMap<String, Object>();
		return this;
	}

	/**
	 * Deletes and destroy all of the Meta Data currently present in the object. They won't be accessible anymore.
	 */
	protected void deleteData()
	{
		metaData = new HashMap<String, Object>();
	}

	/**
	 * Retrieves a Meta Data from the container if it is present or returns the default value.
	 * 
	 * @param key
	 *            Key corresponding to the Meta Data to be retrieved.
	 * @param defaultValue
	 *            The default value of the Meta Data when it has not been set.
	 */
	public Object getMetaData(String key, Object defaultValue)
	{
		Object obj = metaData.get(key);
		// Stored values are never null, because setMetaData removes the key instead. A null from
		// the map therefore means the key is absent.
		if (obj == null) return defaultValue;
		return obj;
	}

	/**
	 * Retrieves a Meta Data from the container if it is present or returns the default value.
	 * 
	 * @param key
	 *            Key corresponding to the Meta Data to be retrieved.
	 * @param defaultValue
	 *            The default value of the Meta Data when it has not been set.
	 */
	public String getMetaData(String key, String defaultValue)
	{
		return (String) getMetaData(key, (Object) defaultValue);
	}

	/**
	 * Retrieves a Meta Data from the container if it is present or returns the default value.
	 * 
	 * @param key
	 *            Key corresponding to the Meta Data to be retrieved.
	 * @param defaultValue
	 *            The default value of the Meta Data when it has not been set.
	 */
	public int getMetaData(String key, int defaultValue)
	{
		// A stored value of another type throws ClassCastException. Only a missing key yields the
		// default.
		return (Integer) getMetaData(key, (Object) defaultValue);
	}

	/**
	 * Retrieves a Meta Data from the container if it is present or returns the default value.
	 * 
	 * @param key
	 *            Key corresponding to the Meta Data to be retrieved.
	 * @param defaultValue
	 *            The default value of the Meta Data when it has not been set.
	 */
	public boolean getMetaData(String key, boolean defaultValue)
	{
		return (Boolean) getMetaData(key, (Object) defaultValue);
	}

	/**
	 * Associate a Meta Data to the Meta Data container.
	 */
	public void setMetaData(String key, Object value)
	{
		// Passing null removes the entry, which keeps the never-null rule that getMetaData relies
		// on.
		if (value == null) metaData.remove(key);
		else
			metaData.put(key, value);
	}

	/**
	 * Associate a Meta Data to the Meta Data container.
	 */
	public void setMetaData(String key, String value)
	{
		setMetaData(key, (Object) value);
	}

	/**
	 * Associate a Meta Data to the Meta Data container.
	 */
	public void setMetaData(String key, int value)
	{
		setMetaData(key, (Object) value);
	}

	/**
	 * Associate a Meta Data to the Meta Data container.
	 */
	public void setMetaData(String key, boolean value)
	{
		setMetaData(key, (Object) value);
	}

	/**
	 * Saves the current Meta Data into a file for later usage.
	 */
	public void save(File file) throws FileNotFoundException
	{
		// Goes through the format overload, so file fills the %s.
		Logger.logln("", "Save metadata to file %s", file);
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			XStreamProvider.getDefaultXStream().toXML(this, out);
		}
		finally
		{
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			// Nothing more can be done once the stream fails to close.
		}
	}

	/**
	 * Loads a Meta Data class from a file.
	 */
	public static MetaDataProvider load(File file) throws FileNotFoundException
	{
		Logger.logln("", "Load metadata from file %s", file);

		try
		{
			MetaDataProvider provider;
			FileInputStream in = new FileInputStream(file);
			try
			{
				provider = (MetaDataProvider) XStreamProvider.getDefaultXStream().fromXML(in);
			}
			finally
			{
				closeQuietly(in);
			}
			if (provider == null) provider = new MetaDataProvider();
			return provider;
		}
		catch (Exception e)
		{
			// Any read failure, including unparsable XML or an object of another type, gives an
			// empty provider. Only a missing file is created with it; an existing one is kept.
			MetaDataProvider provider = new MetaDataProvider();
			if (!file.exists()) provider.save(file);
			return provider;
		}
	}
}
