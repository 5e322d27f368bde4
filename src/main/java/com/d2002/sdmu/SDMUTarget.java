package com.d2002.sdmu;

/**
 * Store setting of a SDMU Target.
 * <p>
 * The bluetooth URL is composed from the address of the bluetooth target:<br/>
 * <code>
 * Host Address:<i>000195xxxxxx</i><br/>
 * Bluetooth url of the slave: <i>btspp://000195xxxxxx:1</i>
 * </code>
 * </p>
 */
public class SDMUTarget
{

	/**
	 * Definition of URL schemes [demo://] or [btspp://xxxxxxxxxxxx:1;authenticate=false;encrypt=false;master=false]
	 */
	public static enum eURLScheme
	{
		/**
		 * Names match the URL prefixes tested in getURLScheme.
		 */
		demo, btspp, spp, file
	}

	/**
	 * URL of SDMU
	 */
	private String uRL = "demo://";

	/**
	 * Name of the target : User choise
	 */
	private String name = "No Name";

	/**
	 * Whell diameter of the target
	 */
	private int wheelDiameter = 914;

	/**
	 * Scale of the target
	 */
	private Scales scale = Scales.HO;

	/**
	 * Reconnect on connectino lost.
	 */
	private boolean reconnectOnConnectionLost = false;

	// ///////////////////////////
	// CONSTRUCTOR
	// ///////////////////////////

	/**
	 * Constructor of a demo sdmu target.
	 */
	SDMUTarget()
	{
	}

	/**
	 * Constructor building the URL from a scheme and its parameters.
	 * @param scheme enum witch defines the schem of url
	 * @param parameters parameters of the scheme
	 */
	public SDMUTarget(eURLScheme scheme, String... parameters)
	{
		System.out.print("SDMUTarget(" + scheme);
		for (int i = 0; i < parameters.length; i++)
		{
			System.out.print("," + parameters[i]);
		}
		System.out.println(")");
		// Each scheme checks its parameter count and throws a RuntimeException that wraps an
		// IllegalArgumentException.
		switch (scheme)
		{
		case btspp:
			if (parameters.length != 1)
			{
				throw new RuntimeException(new IllegalArgumentException("Invalid number of parameter. BTSPP scheme required one paremeter"));
			}
			if (parameters[0].length() != 6)
			{
				throw new RuntimeException(new IllegalArgumentException("Invalid number of parameter. BTSPP scheme required one 6-hexadigit number as paremeter"));
			}
			uRL = "btspp://000195" + parameters[0] + ":1;authenticate=false;encrypt=false;master=false";
			break;
		case spp:
			if (parameters.length != 1)
			{
				throw new RuntimeException(new IllegalArgumentException("Invalid number of parameter. SPP scheme required one paremeter"));
			}
			uRL = "spp://" + parameters[0];
			break;
		case file:
			if (parameters.length != 1)
			{
				throw new RuntimeException(new IllegalArgumentException("Invalid number of parameter. FILE scheme required one paremeter"));
			}
			uRL = "file://" + parameters[0];
			break;
		case demo:
		default:
			if (parameters.length != 0)
			{
				throw new RuntimeException(new IllegalArgumentException("Invalid number of parameter. DEMO scheme required no paremeter"));
			}
			uRL = "demo://";
			break;
		}
		System.out.println("URL = " + uRL);
		// raise an exception the scheme is not supported by the application.
		getURLScheme();
	}

	/**
	 * Constructor from an URL.
	 * @param url url of the SDMU
	 */
	public SDMUTarget(String url)
	{
		if (url == null)
		{
			url = "demo://";
		}
		if (url.length() == 0)
		{
			url = "demo://";
		}
		this.uRL = url;
		// raise an exception the URL is not correct for the application.
		getURLScheme();
	}

	// ///////////////////////////////////////
	// /// Serialization
	// ///////////////////////////////////////
	protected Object readResolve()
	{
		try
		{
			if (this.scale == null)
			{
				this.scale = Scales.O;
			}
			this.getURLScheme();
		}
		catch (Exception e)
		{
			System.out.flush();
			System.err.println("Invalid SDMUTarget url [" + uRL + "] replaced by demo://");
			System.err.flush();
			this.uRL = "demo://";
		}
		return this;
	}

	// ///////////////////////////////////////
	// /// MODEL
	// ///////////////////////////////////////
	public String toString()
	{
		switch (getURLScheme())
		{
		case btspp:
			return getSerialNumber() + " (" + getName() + ")";
		case spp:
			return getURL().substring("spp://".length()) + " (" + getName() + ")";
		default:
			return this.name;
		}
	}

	public boolean isBluetoothRequired()
	{
		return this.uRL.startsWith("btspp://");
	}

	public String getSerialNumber()
	{
		if (this.uRL.startsWith("btspp://"))
		{
			String bluetooth = this.uRL.substring(14, 20);
			return bluetooth;
		}
		return "";
	}

	public eURLScheme getURLScheme()
	{
		// Prefixes omit "//", so "file:/x" also counts as file.
		if (this.uRL.startsWith("demo:"))
		{
			return eURLScheme.demo;
		}
		if (this.uRL.startsWith("btspp:"))
		{
			return eURLScheme.btspp;
		}
		if (this.uRL.startsWith("spp:"))
		{
			return eURLScheme.spp;
		}
		if (this.uRL.startsWith("file:"))
		{
			return eURLScheme.file;
		}
		throw new RuntimeException("URL scheme not supported: [" + this.uRL + "]");
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getURL()
	{
		return this.uRL;
	}

	public int getWheelDiameter()
	{
		return this.wheelDiameter;
	}

	public void setWheelDiameter(int wheelDiameter)
	{
		this.wheelDiameter = wheelDiameter;
	}

	public Scales getScale()
	{
		return this.scale;
	}

	public void setScale(final Scales scale)
	{
		this.scale = scale;
	}

	public boolean isReconnectOnConnectionLost()
	{
		return this.reconnectOnConnectionLost;
	}

	public void setReconnectOnConnectionLost(final boolean reconnectOnConnectionLost)
	{
		this.reconnectOnConnectionLost = reconnectOnConnectionLost;
	}
}
