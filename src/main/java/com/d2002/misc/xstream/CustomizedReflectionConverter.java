package com.d2002.misc.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Reflection converter of the framework's XStream; subclasses change how single fields are
 * written and read.
 */
public class CustomizedReflectionConverter extends ReflectionConverter
{
	private final com.thoughtworks.xstream.XStream xstream;

	public CustomizedReflectionConverter(com.thoughtworks.xstream.XStream xstream)
	{
		super(xstream.getMapper(), xstream.getReflectionProvider());
		this.xstream = xstream;
	}

	/**
	 * Returns an instance of the converter class named by an XStreamConverter annotation, built with
	 * a no-argument, (Mapper) or (Mapper, ReflectionProvider) constructor; null when it cannot be
	 * built.
	 */
	protected Converter getConverter(Class<?> converterClass)
	{
		Object[][] arguments = { {}, { xstream.getMapper() }, { xstream.getMapper(), xstream.getReflectionProvider() } };
		Class<?>[][] types = { {}, { Mapper.class }, { Mapper.class, ReflectionProvider.class } };
		for (int i = 0; i < types.length; i++)
		{
			try
			{
				return (Converter) converterClass.getConstructor(types[i]).newInstance(arguments[i]);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}
}
