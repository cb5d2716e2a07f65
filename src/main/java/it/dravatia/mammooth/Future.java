package it.dravatia.mammooth;

/*
 * Class used to wait/retrieve results from blocking method invocation
 * The result can be retrieved by assigning it from another thread and 
 * waiting in the other (calling thread)
 */
public class Future<T> {
	private T result_;
	boolean assigned_;
	boolean interrupted_ = false;
	
	public Future() { assigned_ = false; }
	
	/**
	 * This is set when the job could not be queued; get() then throws instead of waiting.
	 */
	protected synchronized void setInterrupted() { interrupted_ = true; }
	
	public synchronized void assign(T result) { 
		assigned_ = true;
		result_ = result;
		notifyAll();
	}
	
	public synchronized T get() throws InterruptedException { 
		if (interrupted_)
			throw new InterruptedException("Virtual processor already terminated");
		
		// Completion is marked by assigned_ rather than result_, since null is a valid result. The
		// loop also covers spurious wakeups.
		while (!assigned_)
			wait();
		return result_;
	}
}
