/*
 * Drives an ActiveObject through each style of call. main names its private methods as strings in
 * FutureDo, Do, WaitDo and SetTimer, and prints a millisecond timestamp after every request and
 * inside every method, so call times and run times can be compared. Execute performs the
 * reflective invocation on this instance.
 */
package it.dravatia.mammooth;

import java.lang.reflect.Method;

public class Test extends ActiveObject {
	private void AsyncTest0()
	{
		System.out.println(" AsyncTest0 @ " + String.valueOf(System.currentTimeMillis()));
	}
	private void AsyncTest1(Integer i)
	{
		System.out.println(" AsyncTest1(" + String.valueOf(i) + ") @ " + String.valueOf(System.currentTimeMillis()));
	}
	private Integer SyncTest2(Integer uno,Integer due)
	{
		System.out.println(" SyncTest2(" + uno.toString() + ", " + due.toString() + ") @ " + String.valueOf(System.currentTimeMillis()));
		return uno + due;
	}
	private void AsyncTest1bis(Integer i)
	{
		System.out.println(" AsyncTest1bis(" + i.toString() + ") @ " + String.valueOf(System.currentTimeMillis()));
		// i is the id that SetTimer returned for the repeating AsyncTest1 timer, so this call
		// stops that timer.
		StopTimer(i);
		try {
			SetTimer(500,false,"Release");
			}
		catch (Exception e)
			{e.printStackTrace();}
	}
	public static void main(String[] args)
	{
		Test test = new Test();
		try {
			Future<Integer> res = test.FutureDo("SyncTest2",1,2);
			System.out.println("FutureDo @ " + String.valueOf(System.currentTimeMillis()));
			test.Do("AsyncTest0");
			System.out.println("Do @ " + String.valueOf(System.currentTimeMillis()));
			int i = test.SetTimer(100,true,"AsyncTest1",0);
			System.out.println("SetTimer @ " + String.valueOf(System.currentTimeMillis()));
			test.SetTimer(500,false,"AsyncTest1bis",i);
			System.out.println("SetTimer @ " + String.valueOf(System.currentTimeMillis()));
			System.out.println(" future result = " + res.get().toString() + " @ " + String.valueOf(System.currentTimeMillis()));
			Integer res2 = test.WaitDo("SyncTest2",1, 2);
			System.out.println("WaitDo @ " + String.valueOf(System.currentTimeMillis()));
			System.out.println(" waitDo result = " + res2.toString() + " @ " + String.valueOf(System.currentTimeMillis()));
		}
		catch (Exception e)
			{e.printStackTrace();}
	}
	protected Object Execute(Method m, Object[] params)
	{
		Object res = null;
		try {
			// The invoking code sits inside Test, so its private methods pass reflection's access
			// check. Any exception is printed, and res stays null, which is also the result for
			// void methods.
			res = m.invoke(this, params);
			}
		catch (Exception e)
			{e.printStackTrace();}
		return res;
	}
}
