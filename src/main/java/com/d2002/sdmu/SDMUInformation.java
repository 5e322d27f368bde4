package com.d2002.sdmu;

/**
 * Defines an information coming from SDMU.
 */
public class SDMUInformation
{
	/**
	 * Milage
	 */
	public double milage;

	/**
	 * Speed
	 */
	public double speed;
	/**
	 * Acceleration
	 */
	public double acceleration;
}
