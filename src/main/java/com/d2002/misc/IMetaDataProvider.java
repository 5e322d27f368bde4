/*
 * Typed key-value metadata access: each getter takes a key and a default of its type, and each has
 * a matching setter.
 */
package com.d2002.misc;

public interface IMetaDataProvider
{
	int getMetaData(String key, int defaultValue);
	void setMetaData(String key, int value);
	boolean getMetaData(String key, boolean defaultValue);
	void setMetaData(String key, boolean value);
	String getMetaData(String key, String defaultValue);
	void setMetaData(String key, String value);
	Object getMetaData(String key, Object defaultValue);
	void setMetaData(String key, Object value);
}
