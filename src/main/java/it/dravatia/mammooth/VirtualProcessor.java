/*
 * Runs Jobs on one dedicated thread, which the constructor starts, taking each from a DelayQueue
 * once its delay has expired. After a Timer runs, it is put back with its time advanced. terminate
 * refuses new jobs and wakes the thread. references_ is a counter that this class only increments
 * and decrements.
 */
package it.dravatia.mammooth;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtualProcessor implements Runnable {
	private DelayQueue<Job> queue_;
	private AtomicBoolean terminate_ = new AtomicBoolean(false);
	public AtomicInteger references_ = new AtomicInteger(1);
	Thread thread_;
	public VirtualProcessor(String name)
	{
		queue_ = new DelayQueue<Job>();
		thread_ = new Thread(this,name);
		thread_.start();
	}
	public boolean is_in_thread_call()
	{
		return (Thread.currentThread() == thread_);
	}
	public void terminate()
	{
		terminate_.set(true);
		thread_.interrupt();
	}
	public boolean Execute(Job job)
	{
		if (!terminate_.get()) {
			queue_.add(job);
			return true;
		} else { // terminated: drop the job
			return false;
		}
	}
	public void KillJob(int id)
	{
		// Must run on the processor thread, and removes only the first job with the matching id.
		assert(is_in_thread_call());
		for (Job job : queue_)
			if (job.get_id() == id) {
				queue_.remove(job);
				return;
			}
	}

	public void run()
	{
		// After terminate, the loop keeps going until the queue is empty, so already-queued jobs
		// still run when they fall due.
		while (!terminate_.get() || !queue_.isEmpty()) {
			Job job = null;
			try {
				job = queue_.take();
				}
			catch (InterruptedException e)
				{continue;}
			job.run();
			// Timers are not rescheduled once terminate has been called, which lets the queue
			// drain.
			if (job instanceof Timer && !terminate_.get()) {
				Timer t = (Timer)job;
				t.UpdateDelay();
				queue_.add(t);
			}
		}
	}
	public int add_reference()
	{
		return references_.incrementAndGet();
	}
	public int remove_reference()
	{
		return references_.decrementAndGet();
	}
}
