/*
 * Runs the subclass's run method on its own named thread and tracks its life in a volatile state:
 * starting, running, then stopped when run returns, or stopping then terminated through stop.
 * start blocks until the new thread sets running and releases startSemaphore, waiting at most
 * timeout milliseconds. stop interrupts the thread and joins it within the same limit. An
 * InterruptedException from run calls the interrupted hook; any other Throwable is logged.
 */
package com.d2002.misc;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class ExtendedThread
{
	private Thread	runningThread;

	public enum		eState
	{
		starting,
		running,
		stopping,
		stopped,
		terminated
	}

	private volatile eState	state	= eState.stopped;

	private Semaphore startSemaphore = new Semaphore(0, true);
	
	/**
	 * Milliseconds for both the start wait and the stop join; with 0, tryAcquire does not wait
	 * while join waits without limit.
	 */
	private int		timeout;
	private String name;

	protected abstract void run() throws InterruptedException;

	protected void interrupted()
	{}

	public ExtendedThread(String name, int timeout)
	{
		this.timeout = timeout;
		this.name = name;
	}

	public synchronized eState getState()
	{
		return state;
	}

	public void start() throws Exception
	{
		System.out.println("Start thread " + name);
		
		state = eState.starting;
		System.out.println("Thread " + name + " state: " + state);
		
		final ExtendedThread superThis = this;
		runningThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					if(Thread.currentThread().getId() != runningThread.getId())
					{
						ErrorBox.display(new Exception("Current thread and thread " + name + " mismatch"));
						System.exit(1);
					}
						
					state = eState.running;
					System.out.println("Thread " + name + " state: " + state);
					// Released before run, so start returns once the thread is running, not when
					// run ends.
					startSemaphore.release();
					superThis.run();
				}
				catch(InterruptedException e)
				{
					System.out.println("Thread " + name + " interrupted");
					interrupted();
				}
				catch(Throwable e)
				{
					Logger.logException(e);
				}
				synchronized(superThis)
				{
					state = eState.stopped;
					System.out.println("Thread " + name + " state: " + state);
				}
			}
		});

		runningThread.setName(name);
		runningThread.start();

		try
		{
			System.out.println("Wait for Thread " + name + " start");
			if(!startSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS))
				throw new Exception("Semaphore aquisition timeout.");
		}
		catch(Exception e)
		{
			throw new Exception("Unable to acquire semaphare indicating start of XN3TxThread.", e);
		}

		System.out.println("Thread " + name + " started");
	}

	public void stop() throws Exception
	{
		synchronized(this)
		{
			// Only a running thread is stopped; calls in any other state, including after run has
			// ended, return without waiting.
			if(state != eState.running)
				return;
			
			System.out.println("Stop thread " + name);
			
			state = eState.stopping;
			System.out.println("Thread " + name + " state: " + state);
		}
		
		
		runningThread.interrupt();

		try
		{
			runningThread.join(timeout);
			// join also returns when the limit passes with the thread still alive, so liveness is
			// checked to report the timeout.
			if(runningThread.isAlive())
				throw new Exception("Thread has not stop in the required delay.");
		}
		catch(Exception e)
		{
			throw new Exception("Unable to stop thread " + name, e);
		}

		runningThread = null;
		state = eState.terminated;
		System.out.println("Thread " + name + " state: " + state);
	}
}
