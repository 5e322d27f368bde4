package com.d2002.misc;

/**
 * {@link OperationAbortedByUserException} is an exception that indicates that the user has aborted the current
 * operation for which the Java code was waiting for input.
 */
public class OperationAbortedByUserException extends Exception
{
	/**
	 * Checked exception: callers must catch or declare it. Every constructor only forwards to
	 * Exception.
	 */
	public OperationAbortedByUserException()
	{
		super();
	}

	public OperationAbortedByUserException(String message)
	{
		super(message);
	}

	public OperationAbortedByUserException(Throwable cause)
	{
		super(cause);
	}

	public OperationAbortedByUserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
