/*
 * Stand-in for com.other.Watchdog (a small timer class shipped outside any package registry).
 * Written from the callers: a daemon timer thread, started by the constructor, that calls
 * watchdogException() once when clear() has not been called within the timeout; stop() ends it.
 */
package com.other;

public abstract class Watchdog {

	private final long timeoutNanos;
	private volatile long deadline;
	private volatile boolean stopped = false;
	private final Thread thread;

	public Watchdog(long timeoutMs) {
		this.timeoutNanos = timeoutMs * 1000000L;
		this.deadline = System.nanoTime() + timeoutNanos;
		thread = new Thread(new Runnable() {
			public void run() {
				watch();
			}
		}, "Watchdog");
		thread.setDaemon(true);
		thread.start();
	}

	/** Restarts the timeout. */
	public void clear() {
		deadline = System.nanoTime() + timeoutNanos;
	}

	/** Ends the timer without firing. */
	public void stop() {
		stopped = true;
		thread.interrupt();
	}

	/** Called once, from the timer thread, when the timeout passed without clear(). */
	protected abstract void watchdogException();

	private void watch() {
		try {
			while (!stopped) {
				long left = deadline - System.nanoTime();
				if (left <= 0) {
					watchdogException();
					return;
				}
				Thread.sleep(left / 1000000L + 1);
			}
		} catch (InterruptedException e) {
			// stop() was called
		}
	}
}
