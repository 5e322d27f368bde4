package com.d2002.sdmu;

import com.d2002.misc.Logger;
import com.d2002.misc.TransientEventNotifier;
import com.d2002.sdmu.connector.AbstractSDMUConnector;
import com.d2002.sdmu.connector.BTConnector;
import com.d2002.sdmu.connector.DemoConnector;
import com.d2002.sdmu.connector.FileConnector;
import com.d2002.sdmu.connector.SSPConnector;
import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.Properties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns the raw sensor lines delivered by a connector into distance, speed and acceleration. It
 * forwards these, together with connection events and errors, to SDMUListener instances. Only one
 * connection may exist at a time.
 */
public class SDMU extends TransientEventNotifier<SDMUListener> {

	private static final double SPEEDVALIDITYTHRESHOLD = 1000.0;
	private static final double GAMMAVALIDITYTHRESHOLD = 20.0;

	/**
	 * Duration of one sensor tick in microseconds, used in the speed formula.
	 */
	public static double USECPERTICK = 34.5;

	private SDMUTarget currentTarget;
	private String firmwareVersion = "?";

	private AbstractSDMUConnector connector = null;
	private OutputStream outputStream = null;

	private long timeStamp = 0;
	private long previousWheelTurnCounter = 0;
	private int sampleCount = 0;
	private int previousTicksCounter = 0;
	private double previousSpeedMPS = 0;// m/s
	private double previousGamma = 0;// m/s**2

	private long graphicCurrentTimeOffset = 0;

	/**
	 * Throws if a connector already exists. Per-connection counters are reset before the new
	 * connector is made, so no delta is computed against a previous session. An open failure is
	 * reported to listeners as not disconnected and then rethrown.
	 */
	public void open(SDMUTarget target) throws Exception {
		notifyEvent("onConnectionOpening", target);

		if (connector != null) {
			throw new IOException(Messages.getString("com.d2002.sdmu.SDMU.AlreayInUsed"));
		}
		currentTarget = target;

		// Reset for next connection.
		timeStamp = 0;
		previousWheelTurnCounter = 0;
		previousTicksCounter = 0;
		previousSpeedMPS = 0;
		previousGamma = 0;
		sampleCount = 0;

		// 1- Create the connector.
		switch (target.getURLScheme()) {
		case demo:
			connector = new DemoConnector(this, target.getURL());
			break;
		case btspp:
			connector = new BTConnector(this, target.getURL());
			break;
		case spp:
			connector = new SSPConnector(this, target.getURL());
			break;
		case file:
			System.out.println("target.getURL()= " + target.getURL());
			connector = new FileConnector(this, target.getURL());
			break;
		default:
			break;
		}

		graphicCurrentTimeOffset = 0;
		try {
			// 2- Open the connection
			connector.open();
		} catch (Exception ex) {
			connector = null;
			currentTarget = null;

			notifyException(ex, false);
			throw ex;
		}

		// 4-Save the last opened connection, if it is a listed one (a played record is not)
		if (Main.getSdmuData() != null && Main.getSdmuData().getSDMUTargets().contains(target)) {
			Main.getSdmuData().setSelectedSDMUTarget(target);
		}

		// 5-Notify the UI on the change
		notifyEvent("onConnectionOpen", target);
	}

	public void close() {
		close(false);
	}

	/**
	 * bException is true when the link is already lost, in which case the connector's own close is
	 * skipped. Recording stops first. currentTarget is cleared only after the close event, so
	 * listeners still receive it.
	 */
	private void close(boolean bException) {

		if (connector != null) {
			this.record(null);
			if (!bException) {
				connector.close();
			}
			connector = null;
			SDMUAction.resetErrorAction.setEnabled(false);
			SDMUAction.resetDistanceAction.setEnabled(false);

			notifyEvent("onConnectionClose", currentTarget);
			currentTarget = null;
		}

	}

	public boolean isOpen() {
		if (connector == null) {
			return false;
		} else {
			return connector.isOpen();
		}
	}

	public AbstractSDMUConnector getConnector() {
		return connector;
	}

	public void resetError() {
		if (connector != null) {
			connector.resetError();
		}
	}

	public void resetDistance() {
		if (connector != null) {
			connector.resetDistance();
		}
	}

	// Recording
	/**
	 * wil start a new record or stop the current one as soon as this method is called. At the end of the record the
	 * file is left open.
	 * 
	 * @param url
	 *            if null the current recording is closed and no other data is stored in a file. Otherwise the url is
	 *            checked (only file:// url are supported) and recording is started.
	 */
	public void record(String url) {
		try {
			synchronized (this) {
				if (outputStream != null) {
					// Stop the recording.
					outputStream.close();
					outputStream = null;
				}
				if (url != null) {
					if (!url.startsWith("file://")) {
						throw new RuntimeException(
								Messages.getString("com.d2002.sdmu.SDMU.InvalidURLScheme", url));
					}
					// Intialize the file:
					// - opens the file
					// - add the tyre information and time information.
					outputStream = new FileOutputStream(url.substring(7));
					outputStream.write(new String(currentTarget.getName() + "\n").getBytes());
					outputStream.write(
							String.format("%d;%s\n", currentTarget.getWheelDiameter(), System.currentTimeMillis(), "")
									.getBytes());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isRecording() {
		if (outputStream != null) {
			return true;
		} else {
			return false;
		}
	}

	public void addListener(SDMUListener listener) {
		super.addListener(listener);
	}

	public void removeListener(SDMUListener listener) {
		super.removeListener(listener);
	}

	public void notifyException(Exception exception, boolean disconnected) {
		try {
			// Backup the currentTarget as it is reset by close().
			final SDMUTarget lastTarget = currentTarget;
			if (disconnected) {
				// Connection has been lost then close.
				close(true);
			}
			// Notify the exception before any automatic reconnection.
			notifyEvent("onException", exception, disconnected);

			if (disconnected && (lastTarget != null) && (lastTarget.isReconnectOnConnectionLost())) {
				// Try to reconnect.
				Thread thread = new Thread(new Runnable() {

					public void run() {
						// Wait one second before reconnecting.
						Object object = new Object();
						try {
							synchronized (object) {
								object.wait(1000);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						// Attempt the reconnection
						try {
							// Reconnects to the target that was lost. A failure is
							// reported as not disconnected, so no further attempt follows.
							Main.getSdmu().open(lastTarget);
						} catch (Exception e1) {
							notifyException(e1, false);
						}
					}
				});
				thread.start();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Reads keys E (error code), D (wheel-turn counter) and T (tick counter) as hex, and V as the
	 * firmware version. A missing E gives 255; a missing D or T gives 0.
	 */
	public void processAndNotify(String str) {

		// Empty lines are written to the recording but do not advance sampleCount.

		synchronized (this) {
			if (outputStream != null) {
				try {
					outputStream.write(new String(str + "\n").getBytes());
					outputStream.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (str.length() == 0) {
			// Ignore empty lines.
			return;
		}
		sampleCount++;
		System.out.println("Rx payload = [" + str + "]");
		Properties data = new Properties(str, ";");
		int errorCode = Integer.parseInt(data.getProperty("E", "FF"), 16);
		long currentWheelTurnCounter = Long.parseLong(data.getProperty("D", "0"), 16);
		int currentTicksCounter = Integer.parseInt(data.getProperty("T", "0"), 16);
		this.firmwareVersion = data.getProperty("V", this.firmwareVersion);

		// Only the first sample uses the clock. Later ones add 998 ms each, assuming one sample
		// per second whatever the arrival time.
		if (timeStamp == 0) {
			timeStamp = System.currentTimeMillis();
		} else {
			// add 1000ms minus a 2ms offset
			timeStamp += 998;
		}

		double currentSpeedMPS = 0;// m/s;
		// Deltas are masked to 16 bits so a counter wrap still yields a positive difference.
		// Example: a 700 mm wheel gives 2.199 m per turn, and 2 turns in 28986 ticks is
		// 34.5*28986/2 ≈ 500000 µs per turn, giving 4.4 m/s. A zero tick delta gives infinite
		// speed, which the 565 check then zeroes.
		if (currentWheelTurnCounter > previousWheelTurnCounter) {
			// Sensor is in synch do compute the speed.
			currentSpeedMPS = getDistancePerWheelTurnMeter() * 1E6
					/ (USECPERTICK * ((currentTicksCounter - previousTicksCounter) & 0xFFFF)
							/ ((currentWheelTurnCounter - previousWheelTurnCounter) & 0xFFFFL));
		} else if (currentWheelTurnCounter < previousWheelTurnCounter) {
			// Invalid data

			notifyException(
					new Exception(String.format(Messages.getString("SDMU.6"), previousTicksCounter,
							currentTicksCounter, previousWheelTurnCounter, currentWheelTurnCounter, sampleCount)),
					false);
			currentSpeedMPS = 0;
		} else {
			// No wheel turn since the previous sample.
			currentSpeedMPS = 0;
		}

		// Speed change from the previous sample in m/s, which is per second given one sample per
		// second.
		double currentGamma = currentSpeedMPS - previousSpeedMPS;
		SDMUInformation sdmuInformation = new SDMUInformation();
		sdmuInformation.milage = currentWheelTurnCounter * getDistancePerWheelTurnMeter();
		sdmuInformation.speed = currentSpeedMPS * 3.6;// Km/h
		sdmuInformation.acceleration = currentGamma;
		// Sample 1 has no prior counters, so its speed is unusable; sample 2 has no prior speed,
		// so its acceleration is unusable.
		switch (sampleCount) {
		case 0:
		case Integer.MAX_VALUE:
			notifyException(new Exception(Messages.getString("SDMU.7")), false);
			sdmuInformation.milage = 0;
			sdmuInformation.speed = 0;
			sdmuInformation.acceleration = 0;
			break;

		case 1:
			// First sample invalid
			sdmuInformation.speed = 0;
			sdmuInformation.acceleration = 0;
			break;
		case 2:
			// Second sample without acceleration
			sdmuInformation.acceleration = 0;
			break;
		default:
			break;
		}
		// Speed is in km/h here, so the limit is 1000 km/h.
		if (sdmuInformation.speed > SPEEDVALIDITYTHRESHOLD || sdmuInformation.speed < 0) {
			// Invalid data
			notifyException(new Exception(String.format(Messages.getString("SDMU.8"), sdmuInformation.speed,
					previousTicksCounter, currentTicksCounter, previousWheelTurnCounter, currentWheelTurnCounter,
					sampleCount)), false);
			sdmuInformation.speed = 0;
		}
		if (Math.abs(sdmuInformation.acceleration) > GAMMAVALIDITYTHRESHOLD) {
			// Invalid data
			notifyException(new Exception(String.format(Messages.getString("SDMU.9"), sdmuInformation.acceleration,
					previousTicksCounter, currentTicksCounter, previousWheelTurnCounter, currentWheelTurnCounter,
					sampleCount)), false);
			sdmuInformation.acceleration = 0;
		}

		// Resets are offered only for a live device, never a file connector: error reset when the
		// error code is non-zero, distance reset when the turn counter is non-zero.
		SDMUAction.resetErrorAction.setEnabled((errorCode > 0) && !(connector instanceof FileConnector));
		SDMUAction.resetDistanceAction
				.setEnabled((currentWheelTurnCounter > 0) && !(connector instanceof FileConnector));
		notifyEvent("onDataReceived", sdmuInformation, timeStamp + this.graphicCurrentTimeOffset, errorCode, str);
		// History takes this sample's raw counters and computed speed, even when the notified
		// values were zeroed.
		previousWheelTurnCounter = currentWheelTurnCounter;
		previousTicksCounter = currentTicksCounter;
		previousSpeedMPS = currentSpeedMPS;
		previousGamma = currentGamma;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	/**
	 * The division by 1000 gives metres, so the diameter is taken as millimetres. An open target
	 * is required.
	 */
	public double getDistancePerWheelTurnMeter() {
		return currentTarget.getWheelDiameter() * Math.PI / 1E3;
	}

	public SDMUTarget getCurrentTarget() {
		return currentTarget;
	}

	/**
	 * set the current 'time' in the graphics. As a result, the getGraphicCurrentTimeOffset will return a value to be
	 * compare to System.currentTimeMillis() to find the delta.
	 * 
	 * @param timestamp
	 *            set to 0 to clear.
	 */
	public void setGraphicCurrentTime(long timestamp) {
		if (timestamp == 0) {
			this.graphicCurrentTimeOffset = 0;
		} else {
			// This offset is added to every sample timestamp sent in onDataReceived.
			this.graphicCurrentTimeOffset = timestamp - System.currentTimeMillis();
		}
	}

	public long getGraphicCurrentTimeOffset() {
		return this.graphicCurrentTimeOffset;
	}
}
