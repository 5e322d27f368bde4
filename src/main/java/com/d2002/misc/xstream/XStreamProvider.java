package com.d2002.misc.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Creates the XStream instances of the framework, all set up the same way.
 */
public class XStreamProvider
{
	private static XStream defaultXStream = null;
	private static HierarchicalStreamDriver defaultDomDriver = null;

	/**
	 * Creates a new XStream on the default DOM driver. The framework's own types (and the classes
	 * it stores) are allowed before anything is read: XStream refuses unknown types.
	 */
	public static XStream createXStream()
	{
		XStream xstream = new XStream(getDefaultDomDriver());
		xstream.allowTypesByWildcard(new String[] { "com.d2002.**" });
		xstream.allowTypes(new Class[] { Class.class });
		return xstream;
	}

	/**
	 * Shared instance for plain toXML / fromXML calls.
	 */
	public static synchronized XStream getDefaultXStream()
	{
		if (defaultXStream == null) defaultXStream = createXStream();
		return defaultXStream;
	}

	/**
	 * Shared DOM driver, with no forced encoding: a document is read in the encoding it declares.
	 */
	public static synchronized HierarchicalStreamDriver getDefaultDomDriver()
	{
		if (defaultDomDriver == null) defaultDomDriver = new DomDriver();
		return defaultDomDriver;
	}
}
