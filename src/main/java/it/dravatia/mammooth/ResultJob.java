/*
 * Serves blocking calls: run invokes the method through the callee's Execute and assigns its
 * return value to the Future, waking any thread blocked in get.
 */
package it.dravatia.mammooth;

import java.lang.reflect.Method;

public class ResultJob<T> extends Job {

	private Future<T> future_;
	
	ResultJob(Future<T> future, ActiveObject callee, Method method, Object... params)
	{
		super(callee, method, 0, params);
		if (future == null) throw new IllegalArgumentException("Future cannot be null");
		future_ = future;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void run() { 
		T result = (T) callee_.Execute(method_, parameters_); 
		future_.assign(result);
	}
}
