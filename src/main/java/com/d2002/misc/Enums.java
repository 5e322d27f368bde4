/*
 * Finds an enum constant by ordinal or by its toString text. The enum type comes from a default
 * constant, and that default is returned when nothing matches or the reflective lookup throws.
 */
package com.d2002.misc;

import java.security.InvalidParameterException;

public class Enums
{
	public static <T> T fromOrdinal(int ordinal, T defaultValue)
	{
		// A null default fails here with a NullPointerException before any lookup.
		if(!defaultValue.getClass().isEnum())
			throw new InvalidParameterException("defaultValue shall be an enum");

		try
		{
			Object[] values = (Object[]) Classes.invokePrivateMethod(defaultValue, "values");//$NON-NLS-1$
			for(Object value : values)
				if(Classes.invokePrivateMethod(value, "ordinal").equals(ordinal)) //$NON-NLS-1$
					return (T) value;
		}
		catch(Exception e)
		{
			Logger.logWarning(e);
		}
		return defaultValue;
	}

	public static <T> T fromString(String name, T defaultValue)
	{
		if(!defaultValue.getClass().isEnum())
			throw new InvalidParameterException("defaultValue shall be an enum");

		try
		{
			Object[] values = (Object[]) Classes.invokePrivateMethod(defaultValue, "values");//$NON-NLS-1$
			for(Object value : values)
				if(value.toString().equals(name))
					return (T) value;
		}
		catch(Exception e)
		{
			Logger.logWarning(e);
		}
		return defaultValue;
	}
}
