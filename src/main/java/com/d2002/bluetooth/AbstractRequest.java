package com.d2002.bluetooth;

import com.d2002.misc.Logger;

/**
 * A Bluetooth operation handed to {@link BTManager#addRequest(AbstractRequest)}. The manager runs the
 * requests one at a time on its own thread: {@link #run()} starts the operation and holds the
 * manager's thread until the request completes. A request completes when its operation ends, when it
 * is cancelled, or at once when Bluetooth is off, so {@link #waitForCompletion()} always returns.
 */
public abstract class AbstractRequest implements Runnable {

	private String name = null;
	private boolean running = false;
	private boolean cancelled = false;
	private boolean completed = false;

	protected AbstractRequest(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Starts the operation; its end is reported by {@link #setCompleted()}.
	 */
	protected abstract void execute() throws Exception;

	/**
	 * Stops the operation started by {@link #execute()}.
	 */
	protected abstract void abort();

	/**
	 * Called by the manager's thread. A request cancelled while queued never starts.
	 */
	public void run() {
		synchronized (this) {
			if (completed)
				return;
			running = true;
		}
		try {
			execute();
		} catch (Exception e) {
			Logger.logln("bt", getName() + " failed: " + e);
			setCompleted();
		}
		// A cancel that came while the operation was being started could not stop it yet.
		if (isCancelled())
			abort();
		waitForCompletion();
	}

	/**
	 * Blocks until the request completes (done, cancelled, or refused because Bluetooth is off).
	 * An interrupt also ends the wait.
	 */
	public synchronized void waitForCompletion() {
		while (!completed) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Cancels the request: a queued one never starts, a running one is stopped, and the waiters are
	 * released. Calling it again, or after completion, does nothing.
	 */
	public void cancel() {
		boolean wasRunning;
		synchronized (this) {
			if (completed)
				return;
			cancelled = true;
			wasRunning = running;
		}
		Logger.logln("bt", "Cancel " + getName());
		if (wasRunning)
			abort();
		setCompleted();
	}

	protected synchronized void setCompleted() {
		completed = true;
		notifyAll();
	}

	public synchronized boolean isCompleted() {
		return completed;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}
}
