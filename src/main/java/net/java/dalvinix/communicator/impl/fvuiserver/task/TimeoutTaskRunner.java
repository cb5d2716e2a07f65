/*
 * Runs a task on its own thread and waits for it up to a timeout. If the task overruns, or the
 * waiting caller is interrupted, the task thread is interrupted and a TimeoutStateException is
 * thrown.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.task;

public final class TimeoutTaskRunner 
{
	public static final String unknownCause = "Timeout cause unknown";
	public static class TimeoutStateException extends Exception
	{
		TimeoutStateException(String message)
		{
			super("TimeoutStateException: " + message);
		}
	}
	public static void execute(Runnable task, long timeout, String errorMessage) throws TimeoutStateException
	{
		Thread thread = new Thread(task,"TimeoutTaskRunner Thread");
		thread.start();
		try {
			// A timeout of 0 waits with no limit, following Thread.join.
			thread.join(timeout);
			if(thread.isAlive())
			{
				// This only requests a stop, so a task that ignores interrupts keeps running after
				// the exception.
				thread.interrupt();
				throw new TimeoutStateException(errorMessage);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			thread.interrupt();
			Thread.currentThread().interrupt();
			throw new TimeoutStateException(errorMessage);
		}
	}
	public static void execute(Runnable task) throws TimeoutStateException
	{
		execute(task,30000,unknownCause);
	}
	
	
}
