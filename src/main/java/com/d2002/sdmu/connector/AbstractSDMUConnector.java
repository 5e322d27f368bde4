package com.d2002.sdmu.connector;

import com.d2002.sdmu.SDMU;

import java.lang.ref.WeakReference;

/**
 * 	A SDMUConnector is able to receive data from SDMU unit.
 * 
 *	It supports opening/closing of a connection and 
 *	passes the received data to its SDMU.
 */
public abstract class AbstractSDMUConnector {

	/**
	 * Held weakly so that this connector alone does not keep the SDMU reachable.
	 */
	private WeakReference<SDMU> sdmuWR = null;

	/**
	 * Instantialize a new SDMUConnector. 
	 * 
	 * 	@param sdmu the SDMU receiving the data, held through a weak reference
	 */
	protected AbstractSDMUConnector (SDMU sdmu) {
		sdmuWR = new WeakReference<SDMU>(sdmu);
	}
	
	/** 
	 * Opens the connection. Connections must be opened before
	 * calling any other method. 
	 * 
	 * @throw Exception if opening the connection failed
	 */
	public abstract void open () throws Exception;
	
	/** 
	 * Closes the connection 
	 */
	public abstract void close ();
	
	/** 
	 * Returns the connection status
	 */
	public abstract boolean isOpen ();

	/** 
	 * Send serial command to reset Error Register 
	 */
	public abstract void resetError ();
	
	/** 
	 * Send serial command to reset Distance Odometer 
	 */
	public abstract void resetDistance ();
	
	/**
	 * Returns null once the SDMU has been garbage collected. Every connector here dereferences the
	 * result directly, so the SDMU must stay referenced elsewhere.
	 */
	public SDMU getSDMU () {
		return sdmuWR.get();
	}
	
}
