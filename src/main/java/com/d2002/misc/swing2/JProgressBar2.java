/*
 * Progress bar that can advance itself from its minimum to its maximum, one value per second, in a
 * SwingWorker task. isRunning guards start and stop, and notifyEndOfProgress is the hook
 * subclasses override to learn that the loop has ended.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.Logger;
import com.d2002.misc.SwingWorker;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

public class JProgressBar2 extends JProgressBar {

	private static final long serialVersionUID = 6447907268846625559L;

	private SwingWorker sw = null;

	public JProgressBar2() {
		super();
	}

	public JProgressBar2(int orient) {
		super(orient);
	}

	public JProgressBar2(int min, int max) {
		super(min, max);
	}

	public JProgressBar2(int orient, int min, int max) {
		super(orient, min, max);
	}

	public JProgressBar2(BoundedRangeModel newModel) {
		super(newModel);
	}

	/**
	 * Cleared only by stop, so after a run ends by itself, start stays ignored until stop is
	 * called.
	 */
	private boolean isRunning = false;

	/**
	 * start incrementing the progress bar, one step per second
	 *  
	 */
	public void start() {
		if (isRunning)
			return;

		isRunning = true;

		sw = new SwingWorker() {
			public Object construct() {
				synchronized (this) {
					for (int i = JProgressBar2.this.getMinimum(); i <= JProgressBar2.this.getMaximum(); i++) {
						JProgressBar2.this.setValue(i);
						Logger.log("", "PB = " + i + "\n");
						// wait one second, stop when interrupted
						try {
							// wait needs the monitor held by the enclosing synchronized block.
							// With minimum 0 and maximum 10, the bar passes through 11 values in
							// about 11 seconds. Any exception, such as an interrupt, ends the loop
							// early.
							this.wait(1000);
						} catch (Exception e) {
							break;
						}
					}
					JProgressBar2.this.notifyEndOfProgress();
				}

				return null;
			}
		};

		sw.start();
	}

	/**
	 * force progress thread to stop incrementing
	 *  
	 */
	public void stop() {
		if (!isRunning)
			return;

		isRunning = false;

		sw.interrupt();
	}

	/**
	 * callback when progress has finished
	 *  
	 */
	protected void notifyEndOfProgress() {
	}
}
