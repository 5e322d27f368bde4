package com.d2002.misc;

import java.io.InputStream;

/**
 * Name, description, version and build of a library, read from the Version.properties file beside
 * its Library class (keys name, description, version, build). It never throws: a missing file or
 * key leaves the default value (the package name, an empty description, version and build "0").
 */
public class VersionControl
{
	private String name;
	private String description = "";
	private String version = "0";
	private String build = "0";

	public VersionControl(Class<?> libraryClass)
	{
		name = libraryClass.getPackage() == null ? libraryClass.getName() : libraryClass.getPackage().getName();
		try
		{
			java.util.Properties properties = new java.util.Properties();
			InputStream in = libraryClass.getResourceAsStream("Version.properties");
			if (in != null)
			{
				properties.load(in);
				in.close();
			}
			name = properties.getProperty("name", name);
			description = properties.getProperty("description", description);
			version = properties.getProperty("version", version);
			build = properties.getProperty("build", build);
		}
		catch (Throwable t)
		{
			Logger.logWarning(t);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * Returns e.g. "1.2 build 34".
	 */
	public String getVersionAndBuild()
	{
		return version + " build " + build;
	}

	/**
	 * Returns e.g. "Misc 1.2 build 34".
	 */
	@Override
	public String toString()
	{
		return name + " " + getVersionAndBuild();
	}
}
