/*
 * Repeating job: keeps its original delay, and UpdateDelay moves the inherited absolute_time_
 * forward by exactly that amount.
 */
package it.dravatia.mammooth;

import java.lang.reflect.Method;

public class Timer extends Job {
	private long timer_delay_;
	
	protected Timer(ActiveObject callee,Method method,long delay,Object... params)
	{
		super(callee,method,delay,params);
		timer_delay_ = delay;
	}
	void UpdateDelay()
	{
		this.absolute_time_ += timer_delay_;
	}
}
