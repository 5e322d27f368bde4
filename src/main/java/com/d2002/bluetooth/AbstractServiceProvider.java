package com.d2002.bluetooth;

import java.io.IOException;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.d2002.misc.Logger;

/**
 * Serial port (btspp) service offered by the local device. The request completes as soon as the
 * service is registered; the connections are then accepted on the provider's own thread until
 * {@link #cancel()} withdraws the service.
 */
public abstract class AbstractServiceProvider extends AbstractRequest {

	private final UUID uuid;
	private StreamConnectionNotifier notifier = null;

	public AbstractServiceProvider(String serviceName, UUID uuid) {
		super(serviceName);
		this.uuid = uuid;
	}

	/**
	 * Called on the provider's thread for each client connected. Returning false closes the
	 * connection.
	 */
	public abstract boolean onConnectionAccepted(StreamConnection conn);

	@Override
	protected void execute() throws Exception {
		notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=" + getName());
		Logger.logln("bt", "Service " + getName() + " registered");
		new Thread(new Runnable() {
			public void run() {
				acceptConnections();
			}
		}, "Service " + getName()).start();
		setCompleted();
	}

	private void acceptConnections() {
		try {
			while (true) {
				StreamConnection conn = notifier.acceptAndOpen();
				Logger.logln("bt", "Service " + getName() + ": connection accepted");
				if (!onConnectionAccepted(conn))
					conn.close();
			}
		} catch (IOException e) {
			Logger.logln("bt", "Service " + getName() + " closed: " + e);
		}
	}

	@Override
	protected void abort() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Withdraws the service, also after the registration completed the request.
	 */
	@Override
	public void cancel() {
		super.cancel();
		abort();
	}
}
