package com.d2002.misc.exceptions;

/**
 * Thrown by a method that has no implementation yet.
 */
public class MethodNotImplementedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public MethodNotImplementedException()
	{
		super("Method not implemented");
	}
}
