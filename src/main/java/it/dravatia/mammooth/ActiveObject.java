package it.dravatia.mammooth;

import java.lang.reflect.Method;

/**
 * <p>The ActiveObject class represent the atomic actor of mammooth paradigm.
 * ActiveObject is an interface for defining asynchronous and synchronoous calls
 * between actors. Calls can be made passing a Method class (preferred method) or a string
 * indicating the name of the method (across the OOP hierarchy). This last way is due to java 
 * reflection limitations when compared with other OOPL like c++. Moreover a task is implicitly defined by a virtual processor
 * which classifies a set of actors that share the same processor</p>
 * @see VirtualProcessor
 * @see ProcessorFactory
 */
public abstract class ActiveObject {

	/**
	 * Policy matters only to the ActiveObject(Policy) constructor: SHARED reuses the processor
	 * registered under the class name, while SINGLE always builds a new one.
	 */
	public static enum Policy {
		/**
		 * Shared them to allow more than one ActiveObject to use the same VirtualProcessor.
		 * In this way every ActiveObject sharing the same VirtualProcessor will not cause data race
		 * of its internals
		 */
		SHARED,
		/**
		 * The caller has its dedicated virtual processor
		 */
		SINGLE
	};

	/**
	 * Every job queued by Do, WaitDo, FutureDo and SetTimer goes to this processor, and actors
	 * holding the same reference have their jobs run by it.
	 */
	private VirtualProcessor processor_; 

	/**
	 * Allocates a virtual processor by the name of the ActiveObject class
	 * @see VirtualProcessor
	 * @see ProcessorFactory
	 */
	protected ActiveObject() { processor_ = ProcessorFactory.GetProcessor(this.getClass().getName()); }
	
	/**
	 * Allocates a virtual processor by the name provided
	 * @param poolName the name of the virtual processor or task
	 * @see VirtualProcessor 
	 * @see ProcessorFactory
	 */
	protected ActiveObject(String poolName) { processor_ = ProcessorFactory.GetProcessor(poolName); }

	/**
	 * Shared another actor virtual processor
	 * @param shared another actor
	 * @see VirtualProcessor 
	 * @see ProcessorFactory
	 */
	protected ActiveObject(ActiveObject shared) {
		// The reference is copied without going through ProcessorFactory.GetProcessor, so the
		// count is raised here by hand; each actor's Release later drops one reference.
		processor_ = shared.processor_;
		processor_.add_reference();
	}
	
	/**
	 * Select the policy sharing
	 * @see Policy
	 * @see VirtualProcessor 
	 * @see ProcessorFactory
	 */
	protected ActiveObject(Policy policy) {
		
		switch (policy) {
		case SINGLE:
			// MakeProcessor never stores the processor in the factory map, so no other actor can
			// reach it by name.
			processor_ = ProcessorFactory.MakeProcessor(this.getClass().getName());
			break;
		case SHARED:
			processor_ = ProcessorFactory.GetProcessor(this.getClass().getName());
			break;
		}
	}
	
	/**
	 * Use this method to make an asynchronous invokation to the named function, defined as in example:
	 * <code>
	 * public class Example extends ActiveObject {
	 * 		public void fooAsync() { System.out.println("foo!"); }
	 * 		public void fooAsyncArguments(String a, Object b) { }
	 * 		public void foo() throws NoSuchMethodException { Do("fooAsync"); }
	 *		public void foo2() throws NoSuchMethodException { Do("fooAsyncArguments", "asd", new Object()); } 
	 *	}
	 *	</code>
	 * @param method_name the method name
	 * @param params the parameters (null are allowed)
	 * @throws NoSuchMethodException
	 * @see ActiveObject#Do(Method, Object...)
	 */
	protected void Do(String method_name, Object ... params) throws NoSuchMethodException {
		// The lookup uses the arguments' runtime classes, so a null argument matches only a
		// parameter declared as Object, and a primitive parameter matches its wrapper class.
		Method m = JobFactory.GetMethod(this, method_name, params);
		Do(m, params);
	}			

	/**
	 * Use this method to make an asynchronous invokation to the named function as a reflection Method, defined as in example:
	 * 	<code>
	 * 	public class Example extends ActiveObject {
	 * 		public void fooAsync() { System.out.println("foo!"); }
	 * 		public void fooAsyncArguments(String a, Object b) { }
	 * 		
	 *  	public void foo() throws NoSuchMethodException { 
	 *  		Do(this.getClass().getDeclaredMethod("fooAsync")); 
	 *  	}
	 *  
	 *  	private static Method _foo2;
	 *  	static {
	 *  		try {
	 *  			_foo2 = Example.class.getDeclaredMethod("fooAsyncArguments", String.class, Object.class);
	 *  		} catch (NoSuchMethodException e) {
	 *  			// Here you should deal with modifying method and/or the parameters in a backward compatible 
	 *  			// way! (Without using exception trying to exploit more future implementation 
	 *  			 
	 *  			// In this short example we just print the error
	 *  			e.printStackTrace();
	 *  		}
	 *  	}
	 *  	public void foo2() { Do(_foo2, "asd", new Object()); } 
	 *  }	
	 *  </code>
	 * @param method the method to call
	 * @param params the parameters matching the method signature
	 * @see ActiveObject#Do(String, Object...)
	 */
	protected void Do(Method method, Object ... params) {
		Job job = JobFactory.MakeAsync(this, method, params);
		// On the processor's own thread the job runs inline and has finished when Do returns; from
		// any other thread it is only queued.
		if (processor_.is_in_thread_call())
			job.run();
		else
			processor_.Execute(job);
	}
	
	/**
	 * Set or reset a timer as a method (reflection)
	 * 
	 * @param delay the time length expressed in milliseconds
	 * @param repeat true if it should be autimatically reloaded
	 * @param method_name the method used on timeout
	 * @param params the method parameters
	 * @return the id of the job
	 * @throws NoSuchMethodException the method is not an actor's method
	 * @see ActiveObject#SetTimer(long, boolean, Method, Object...)
	 */
	protected int SetTimer(long delay, boolean repeat, String method_name, Object ... params) throws NoSuchMethodException {		
		Method m = JobFactory.GetMethod(this, method_name, params);
		return SetTimer(delay, repeat, m, params);
	}
	
	/**
	 * Set or reset a timer as a method (reflection)
	 * 
	 * @param delay the delay expressed in milliseconds
	 * @param repeat true if it should be automatically reloaded
	 * @param method the method used on timeout
	 * @param params the method's parametes
	 * @return the id of the job
	 * @see ActiveObject#SetTimer(long, boolean, String, Object...)
	 */
	protected int SetTimer(long delay, boolean repeat, Method method, Object ... params) {
		// The returned id is the one StopTimer accepts to kill this timer.
		Job job = JobFactory.MakeTimer(this, method, delay, repeat, params);
		int id = job.get_id();
		processor_.Execute(job);
		return id;
	}
	
	protected void StopTimer(int timer_id) {
		// This must be called on the processor's own thread; the check runs only when assertions
		// are enabled.
		assert IsInThreadCall();
		processor_.KillJob(timer_id);
	}

	
	/**
	 * Blocking invoke method, used as WaitDo.<T>("method_name", param) even on void methods.
	 * If called from the actor's own thread, the method is run directly.
	 * <code><pre> 
	 * // Suppose v1 and v2 are integers already instantiated
	 *  
	 * // We should check for exceptions (NoSuchMethodException for invalid method name, InterruptedException)
	 * // The cast is needed as Java generics allow for casting, it transform to java.lang.object to i.e., Integer.
	 * try {
	 *         int x1 = (Integer) WaitDo("SumOf", v1, v2); 	// it's the same as int x1 = SumOf(v1,v2) 
	 *         WaitDo("ThisIsAVoidMethod");					// Same ThisIsAVoidMethod() in standard function call
	 *         
	 *         // You can also invoke methods not of the caller:
	 *         ActiveObject invoked = ... // or another one
	 *         double remote = (Double) invoked.WaitDo("AnotherMethod", 42); // double remote = invoked.AnotherMethod(42);
	 * } catch (NoSuchMethodException nsme) {
	 *        throw nsme;
	 * } catch(InterruptedException ie) {
	 *         // Deal with it
	 * }
	 * </pre></code>
	 * @param <T> the return type
	 * @param method_name the method name
	 * @param params the method's parameters
	 * @return the result/null
	 * @throws NoSuchMethodException
	 * @throws InterruptedException
	 * @see ActiveObject#WaitDo(Method, Object...)
	 */
	@SuppressWarnings("unchecked")
	protected <T> T WaitDo(String method_name, Object ... params) throws NoSuchMethodException, InterruptedException {		
		Method m = JobFactory.GetMethod(this, method_name, params);
		return WaitDo(m, params);
	}
	
	/**
	 * blocking invoke method, used as WaitDo.<T>(this.class.getMethod("foo"), param) even on void methods.
	 * If called from the actor's own thread, the method is run directly.
	 * <code><pre> 
	 * // Suppose v1 and v2 are integers already instantiated
	 *  
	 * // We should check for exceptions (NoSuchMethodException for invalid method name, InterruptedException)
	 * // The cast is needed as Java generics allow for casting, it transform to java.lang.object to i.e., Integer.
	 * try {
	 *         int x1 = WaitDo(class_.getMethod("SumOf"), v1, v2); 	// it's the same as int x1 = SumOf(v1,v2)
	 *         WaitDo(class_.getMethod("ThisIsAVoidMethod"));               // Same ThisIsAVoidMethod() in standard function call
	 * } catch (NoSuchMethodException nsme) {
	 *        throw nsme;
	 * } catch(InterruptedException ie) {
	 *         // Deal with it
	 * }
	 * </pre></code>
	 * @param <T> result type
	 * @param method the method to invoke
	 * @param params the parameters
	 * @return the result or null
	 * @throws InterruptedException (the virtual processor is already terminated)
	 * @see ActiveObject#WaitDo(String, Object...)
	 */
	@SuppressWarnings("unchecked")
	protected <T> T WaitDo(Method method, Object ... params) throws InterruptedException {
		Future<T> f = new Future<T>();
		Job job = JobFactory.MakeSync( f, this, method, params);
		// On the processor's own thread the job runs inline, so f is already assigned before get()
		// is reached.
		if (processor_.is_in_thread_call())
			job.run();
		else 
			if (!processor_.Execute(job)) 
				throw new InterruptedException("Virtual Processor already terminated");

		// This blocks until the job assigns a result. With the Execute implementations that return
		// Method.invoke's result, a void method yields null.
		return f.get();
	}

	/**
	 * This is the non-blocking form: the Future comes back at once, and only its get() waits.
	 */
	protected <T> Future<T> FutureDo(String method, Object ... params) throws NoSuchMethodException {
		Method m = JobFactory.GetMethod(this, method, params);
		return FutureDo(m, params);
	}
	
	protected <T> Future<T> FutureDo(Method method, Object ... params) {
		Future<T> f = new Future<T>();
		Job job = JobFactory.MakeSync(f, this, method, params);
		if (processor_.is_in_thread_call()) {
			job.run();
		} else {
			// A refused job would never assign f, so f is marked interrupted and get() throws
			// instead of waiting forever.
			if (!processor_.Execute(job)) {
				f.setInterrupted();
			}
		}
		return f;
	}
	
	/**
	 * Return true if the calling thread is the one running this actor's virtual processor.
	 * @return true if it's executing the calling actor virtual processor
	 */
	public boolean IsInThreadCall() { return processor_.is_in_thread_call(); }
	
	/**
	 * Return true if the other actor is sharing this actor's vp.
	 * @param shared another actor
	 * @return the virtual processor used by the actor
	 */
	public boolean IsShared(ActiveObject shared) { 
		// This is an identity comparison, true only when both actors hold the same
		// VirtualProcessor object.
		return processor_ == shared.processor_;
	}						
	
	/**
	 * User defined execution method, where the user shall define how to invoke the method.
	 * Moreover it is used to catch any exception (if considered relevant) and to deal with the result
	 * just like a return. If the result is relevant too, as in Do("foobar();") but not in WaitDo<Integer>("SumOf"), the
	 * user shall define used defined exceptions for return values (for example return something like "return VOID_RESULT;")
	 * @param m the method to invoke
	 * @param params the parameters (null are allowed)
	 * @return the result
	 */
	protected abstract Object Execute(Method m, Object[] params);
	
	/**
	 * This drops one reference; ProcessorFactory terminates the processor when the count reaches
	 * zero.
	 */
	public void Release() { ProcessorFactory.Release(processor_); }
	
	public void Join() throws InterruptedException {
		// The reference is released before joining. The join is skipped on the processor's own
		// thread, because a thread joining itself would wait forever.
		Release();
		if (!IsInThreadCall())
			processor_.thread_.join();
	}
}
