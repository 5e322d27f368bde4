package com.d2002.commandstationinterface;

import com.d2002.misc.Log;
import com.d2002.misc.Misc;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Driver between a CSI and its hardware link (serial port, socket...). Bytes received are handed
 * to the CSI through processRxData; bytes to send arrive through write.
 */
public abstract class AbstractCSIConnector {

	private AbstractCommandStationInterface csi;

	/**
	 * Log of the connector; startMessenger attaches it to the CSI log panel.
	 */
	private Log log = new Log("Connector");

	/**
	 * Default control panel, made on first use.
	 */
	private JComponent controlPanel = null;

	protected AbstractCSIConnector(AbstractCommandStationInterface csi) {
		this.csi = csi;
	}

	public AbstractCommandStationInterface getCSI() {
		return csi;
	}

	public Log getLog() {
		return log;
	}

	/**
	 * Returns the panel showing the connector status. This default only names the connector;
	 * connectors with status lamps override it. Never null: the CSI panel adds it as a card.
	 */
	public JComponent getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JLabel(getClass().getSimpleName());
		}
		return controlPanel;
	}

	public abstract void open() throws Exception;

	public abstract void close();

	public abstract void write(byte[] data) throws Exception;

	/**
	 * Writes values 0..255, each as one byte.
	 */
	public void write(int[] data) throws Exception {
		write(Misc.int2Byte(data));
	}

	/**
	 * Hands received bytes to the CSI.
	 */
	protected void processRxData(byte[] data) {
		processRxData(Misc.byte2Int(data));
	}

	protected void processRxData(int[] data) {
		getCSI().processRxData(data);
	}
}
