/*
 * Deprecated checked exception that carries only a message string.
 */
package com.d2002.misc;

@Deprecated
public class InvalidJavaNavigatorPath extends Exception
{
	private static final long serialVersionUID = -3578676147996019334L;

	public InvalidJavaNavigatorPath(String msg)
	{
		super(msg);
	}
}
