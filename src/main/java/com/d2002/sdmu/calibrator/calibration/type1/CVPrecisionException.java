/*
 * Checked exception that carries, besides its message, the best integer value reached and the
 * error measured for it. Both can be read back, or replaced, through the getters and setters.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

class CVPrecisionException extends Exception
{
	private int bestValue;
	private double bestError;
	
	public CVPrecisionException(String message, int bestValue, double bestError)
	{
		super(message);
		this.bestValue = bestValue;
		this.bestError = bestError;
	}

	public int getBestValue()
	{
		return bestValue;
	}

	public void setBestValue(int bestValue)
	{
		this.bestValue = bestValue;
	}

	public double getBestError()
	{
		return bestError;
	}

	public void setBestError(double bestError)
	{
		this.bestError = bestError;
	}
}
