/*
 * Callbacks through which BTManager reports initialization, scans, devices, connection changes,
 * received lines and debug text. Several of them run on BTManager's worker or Bluetooth callback
 * threads.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface BTManagerListener {

	public void onInitializationCompleted(boolean status);

	public void onScanError(String msg);

	public void onScanCompleted(Vector records);

	public void onDeviceDiscovered(RemoteDevice device);

	public void onServiceDiscovered(ServiceRecord service);

	public void onMessageReceived(String message);

	public void onConnectionChange(boolean status);

	public void onConnectionLost(Exception e);

	public void onDebug(String msg);
}
