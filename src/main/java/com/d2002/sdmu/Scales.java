/*
 * Fixed scales, each pairing the label toString returns with a ratio, such as HO printing HO with
 * ratio 87.0 and REAL printing 1 with ratio 1.
 */
package com.d2002.sdmu;

public enum Scales
{
	O("O", 43.5), OO("OO", 76.0), HO("HO", 87.0), N("N", 160.0), REAL("1", 1d);
	private String name;
	private double scaleRatio;

	private Scales(String name, double scaleRatio)
	{
		this.name = name;
		this.scaleRatio = scaleRatio;
	}

	public String toString()
	{
		return this.name;
	}

	public double getScaleRatio()
	{
		return this.scaleRatio;
	}
}
