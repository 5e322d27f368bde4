/*
 * Runs added tasks one at a time, in the order they were added, on one background thread. add puts
 * a task in the concurrent queue and then releases one semaphore permit, so each permit the worker
 * acquires matches one queued task. stop clears the thread field and releases a permit, which
 * wakes the waiting worker so it can leave its loop.
 */
package com.d2002.misc;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class RunnableQueue {
    
	private ConcurrentLinkedQueue<Runnable> queue=null;
	private Thread thread=null;
	private Semaphore semaphore=null;
	
	public RunnableQueue() {
		queue=new ConcurrentLinkedQueue<Runnable>();
		semaphore=new Semaphore(0, true);
		thread=new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable runnable=null;
				System.out.println("Start runnable queue");
				while (thread!=null) {
					System.out.println("Runnable queue wait for task...");
					runnable=null;
					
					try {
						semaphore.acquire();
						runnable=queue.poll();
						System.out.println("Starts task "+runnable.toString());
						runnable.run();
						System.out.println("Ends task "+runnable.toString());
					}
					catch (InterruptedException e) {}
					catch (Throwable t) {
						// A task that throws is reported, and the worker goes on to wait for the
						// next one.
						System.out.println("Task stoped on exception "+runnable);
					}
				}
				System.out.println("Stop runnable queue");
			}
		});
		// A queue's worker does not keep the program alive once the program's own threads have ended.
		thread.setDaemon(true);
		thread.start();
	}
	
	public void add(Runnable runnable) {
		System.out.println("Add task "+runnable.toString());
		queue.add(runnable);
		semaphore.release();
	}
	
	public void stop() {
		thread=null;
		semaphore.release();
	}
	public boolean isEmpty() {
		return queue.isEmpty();
	}
	
}
