/*
 * Checked exception with only a message, a cause, or both; it adds no fields of its own.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

class CVNotSupportedException extends Exception
{
	public CVNotSupportedException(String message)
	{
		super(message);
	}
	
	public CVNotSupportedException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public CVNotSupportedException(Throwable cause)
	{
		super(cause);
	}
}
