package com.d2002.misc;

import javax.swing.SwingUtilities;

/**
 * Runs construct() in a new thread, then finished() on the event dispatch thread. Create an
 * instance, override construct() (and finished() if needed), then call start().
 */
public abstract class SwingWorker
{
	private Object value;
	private Thread thread;

	/**
	 * Work done in the background thread; its result is returned by get().
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread once construct() has returned.
	 */
	public void finished()
	{
	}

	public SwingWorker()
	{
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					setValue(construct());
				}
				finally
				{
					clearThread();
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						finished();
					}
				});
			}
		}, "SwingWorker");
	}

	/**
	 * Starts the background thread.
	 */
	public synchronized void start()
	{
		if (thread != null) thread.start();
	}

	/**
	 * Interrupts the background thread.
	 */
	public synchronized void interrupt()
	{
		if (thread != null) thread.interrupt();
		thread = null;
	}

	/**
	 * Waits for construct() to end and returns its result (null when the caller is interrupted).
	 */
	public Object get()
	{
		while (true)
		{
			Thread t;
			synchronized (this)
			{
				t = thread;
			}
			if (t == null) return getValue();
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	private synchronized Object getValue()
	{
		return value;
	}

	private synchronized void setValue(Object value)
	{
		this.value = value;
	}

	private synchronized void clearThread()
	{
		thread = null;
	}
}
