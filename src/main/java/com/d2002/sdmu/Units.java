/*
 * Two unit systems, each holding label strings looked up from Messages and three conversion
 * factors. Metric uses 1 for all three; Imperial uses 0.621371192 for speed and milage and 1 for
 * acceleration.
 */
package com.d2002.sdmu;

import com.d2002.sdmu.resources.Messages;

public enum Units
{
	Metric(1, 1, 1), Imperial(1, 0.621371192, 0.621371192);

	/**
	 * Keys are built from the constant name, so Imperial reads JSDMUFrame.Units.Imperial and the
	 * matching Acceleration, Speed and Milage keys.
	 */
	private String displayName = Messages.getString("JSDMUFrame.Units." + this);
	private String acceleration = Messages.getString("JSDMUFrame.Acceleration." + this);
	private String speed = Messages.getString("JSDMUFrame.Speed." + this);
	private String milage = Messages.getString("JSDMUFrame.Milage." + this);
	private double ratioAcceleration;
	private double ratioSpeed;
	private double ratioMilage;

	/**
	 * The third argument, ratioDistance, is stored as the milage factor.
	 */
	Units(double ratioAcceleration, double ratioSpeed, double ratioDistance)
	{
		this.ratioAcceleration = ratioAcceleration;
		this.ratioSpeed = ratioSpeed;
		this.ratioMilage = ratioDistance;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getAcceleration()
	{
		return this.acceleration;
	}

	public String getMilage()
	{
		return this.milage;
	}

	public String getSpeed()
	{
		return this.speed;
	}

	public double getRatioMilage()
	{
		return this.ratioMilage;
	}

	public double getRatioSpeed()
	{
		return this.ratioSpeed;
	}

	public double getRatioAcceleration()
	{
		return this.ratioAcceleration;
	}
}
