/*
 * Starts a task on a new thread after a delay, through a one-shot Timer whose own thread launches
 * the task.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.task;

import java.util.Timer;
import java.util.TimerTask;

public final class DelayedTaskRunner
{
	private static final long DEFAULT_DELAY = 1000;
	
	public static void execute(final Runnable task, long delay, final boolean block)
	{
		final Timer timer = new Timer();
		TimerTask delayedThreadStartTask = new TimerTask() {
			@Override
			public void run() {
				Thread t = new Thread(task);
				t.start();
				// With block set, only the Timer thread waits for the task; the caller of execute
				// returns at once.
				if(block)
				{
					try 
					{
						t.join();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				// Cancelling ends the Timer thread, so each call leaves no idle timer behind.
				timer.cancel();
			}
		};
		timer.schedule(delayedThreadStartTask, delay);
	}
	public static void execute(Runnable task)
	{
		execute(task, DEFAULT_DELAY, false);
	}
}
