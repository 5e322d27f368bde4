/*
 * Holds the connection settings. The getters for mode, server host and serial port ID replace a
 * null field with a default and store that default, so a null passed to a setter reads back as the
 * default. The numeric fields start at fixed values, and their setters store any int unchanged.
 */
package com.d2002.lenz.xpressnet30;

public class XN3CSISettings {
	/**
	 * The getter falls back to serialPort whenever the field is null.
	 */
	enum eConnectionMode { serialPort, serverLIUSB, serverLILAN };
	private static final String DEFAULTSERVERLIUSBHOST = "192.168.0.200";   //$NON-NLS-1$
	private static final String DEFAULTSERIALPORTID = "COM1";   //$NON-NLS-1$
	
	private eConnectionMode connectionMode = eConnectionMode.serialPort;
	/**
	 * Null means "use DEFAULTSERVERLIUSBHOST". It is resolved lazily by getServerLIUSBHost, which
	 * writes the default into this field.
	 */
	private String serverLIUSBHost = null;
	
	private String serialPortID = null;
	/**
	 * Initial values only; no setter checks ranges.
	 */
	private int serialBaudRate = 19200;
	private int serialPortOpenTimeout = 2000;
	private int xpressnetSlot = 0;
	private int pomIteration = 3;
	private int interMessageDelay = 150;
	
	public eConnectionMode getConnectionMode() {
		if (connectionMode == null) connectionMode = XN3CSISettings.eConnectionMode.serialPort;
		return connectionMode;
	}
	public void setConnectionMode(eConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}
	public String getServerLIUSBHost() {
		if (serverLIUSBHost == null) serverLIUSBHost = DEFAULTSERVERLIUSBHOST;
		return serverLIUSBHost;
	}
	public void setServerLIUSBHost(String serverLIUSBHost) {
		this.serverLIUSBHost = serverLIUSBHost;
	}
	public String getSerialPortID() {
		if (serialPortID == null) serialPortID = DEFAULTSERIALPORTID;
		return serialPortID;
	}
	public void setSerialPortID(String serialPortID) {
		this.serialPortID = serialPortID;
	}
	public int getSerialBaudRate() {
		return serialBaudRate;
	}
	public void setSerialBaudRate(int serialBaudRate) {
		this.serialBaudRate = serialBaudRate;
	}
	public int getSerialPortOpenTimeout() {
		return serialPortOpenTimeout;
	}
	public void setSerialPortOpenTimeout(int serialPortOpenTimeout) {
		this.serialPortOpenTimeout = serialPortOpenTimeout;
	}
	public int getXpressNetSlot() {
		return xpressnetSlot;
	}
	public void setXpressNetSlot(int xpressnetSlot) {
		this.xpressnetSlot = xpressnetSlot;
	}
	public int getPomIteration() {
		return pomIteration;
	}
	public void setPomIteration(int pomIteration) {
		this.pomIteration = pomIteration;
	}
	public int getInterMessageDelay() {
		return interMessageDelay;
	}
	public void setInterMessageDelay(int interMessageDelay) {
		this.interMessageDelay = interMessageDelay;
	}
}
