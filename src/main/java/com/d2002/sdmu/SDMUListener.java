package com.d2002.sdmu;

/**
 * Definition the interface to handle the SDMU dialog
 */
public interface SDMUListener
{

	/**
	 * Callback invoked when a json information is received.
	 * @param sdmuInformation data receive
	 * @param lengthByteSDMU count of bytes from the SDMU
	 * @param lengthByteBluetooth count of bytes from the connection
	 * @param jsonMessage string of the json information
	 */
	public void onDataReceived(SDMUInformation sdmuInformation, long lengthByteSDMU, int lengthByteBluetooth, String jsonMessage);

	/**
	 * Callback invoked when an exception is occured.
	 * @param e Java exception
	 * @param isBluetoothRelated true if this exception related to bluetooth,
	 *          false else
	 */
	public void onException(Exception e, boolean isBluetoothRelated);

	/**
	 * Callback invoked when a new connection is being opened
	 * @param sdmuTarget target of the connection
	 */
	public void onConnectionOpening(final SDMUTarget sdmuTarget);

	/**
	 * Callback invoked when a new connection is opened
	 * @param sdmuTarget target of the connection
	 */
	public void onConnectionOpen(final SDMUTarget sdmuTarget);

	/**
	 * Callback invoked when a connection is closed
	 * @param sdmuTarget target of the connection
	 */
	public void onConnectionClose(final SDMUTarget sdmuTarget);
}
