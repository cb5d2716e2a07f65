/*
 * Turns a method name or a reflective Method plus arguments into a Job for a virtual processor:
 * GetMethod resolves a name by walking the callee's class chain, and the Make methods pick the Job
 * kind, a plain Job for one-off or delayed calls, a Timer when repeat is set, or a ResultJob that
 * fills a Future.
 */
package it.dravatia.mammooth;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public class JobFactory {
	protected static boolean Match(Method method, Class<?>[] params)
	{
		Class<?>[] p = method.getParameterTypes();

		if (p.length != params.length) return false;
		// Example: an Integer argument fits an int or Number parameter but not a long one, because
		// long wraps to Long and Long is not assignable from Integer.
		for (int i = 0; i != p.length; i++)
			if (!MethodType.methodType(p[i]).wrap().returnType().isAssignableFrom(params[i])) return false;

		return true;
	}

	protected static Method GetMethod(ActiveObject callee, String method_name, Object ... params) throws NoSuchMethodException
	{
		Class<?>[] param_types = new Class<?>[params.length];

		for (int i = 0; i < params.length; ++i)
			param_types[i] = (params[i] == null) ? Object.class : params[i].getClass();

		Class<?> c = callee.getClass();
		Method method = null;
		do {
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method_name) && 
						Match(m, param_types)) 
				{
					method = m;
					break;
				}
			// A subclass's declarations are searched before its superclass's, and the search ends
			// after Object.
			c = (c != Object.class) ? c.getSuperclass() : null;
		} while (method == null && c != null);
		
		if (method == null) throw new NoSuchMethodException();

		return method;
	}

	static Job MakeAsync(ActiveObject callee, Method m, Object ... params)
	{
		return new Job(callee, m, 0, params);
	}

	static Job MakeTimer(ActiveObject callee, Method m, long delay, boolean repeat, Object... params)
	{
		if (repeat)
			return new Timer(callee, m, delay, params);
		else
			return new Job(callee, m, delay, params);
	}

	static <T> Job MakeSync(Future<T> future, ActiveObject callee, Method m, Object ... params)
	{
		return new ResultJob<T>(future, callee, m, params);
	}

}
