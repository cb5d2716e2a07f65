package it.dravatia.mammooth;

import java.lang.reflect.Method;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Class representing a job, that virtual can be executed by
 * using different execution policy depending on the job type.
 * Virtual processor decides when, where and on which thread
 * to execute the job but the method is invoked on the processor
 * itself, protecting actors by deterministic deadlock situation.
 */
public class Job implements Runnable, Delayed {

	protected ActiveObject callee_;
	protected Method method_;
	protected long absolute_time_;									/// < When to execute
	private static AtomicInteger Id_ = new AtomicInteger(0);		/// < jobs' timer ids
	private final int id_ = Id_.getAndIncrement();					///< job id
	protected Object[] parameters_;

	protected Job(ActiveObject callee, Method method, long delay, Object ... params)
	{
		callee_ = callee;
		method_ = method;
		// This holds an absolute deadline in milliseconds, so a delay of 0 makes the job due at
		// once.
		absolute_time_ = System.currentTimeMillis() + delay;
		parameters_ = params;
	}
	
	public long getDelay(TimeUnit unit) { 
		return unit.convert(absolute_time_ - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public void run() {
		callee_.Execute( method_, parameters_); 
	}

	@Override
	public int compareTo(Delayed o) {
		// Jobs are ordered by remaining delay, and ties go to the lower id. For example, two jobs
		// both due now run as id 3 before id 7. The cast assumes the other Delayed is a Job.
		long delay = getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS);
		return delay == 0 ? (id_ - ((Job)o).id_) : (delay < 0) ? -1 : 1;
	}

	public int get_id() { return id_;	}

}
