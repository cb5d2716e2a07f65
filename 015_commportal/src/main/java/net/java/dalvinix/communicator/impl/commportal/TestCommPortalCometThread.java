/*
 * Tests CommPortalCometWithoutDataThread with every collaborator mocked by JMockit. setUp stubs
 * the SI name, URL and session ID, builds the thread, and records the WorkItemCometWithoutData
 * constructor so the thread gets the mocked workItem, whose doWork can be scripted with Delegates.
 * Delegates that call closeThread end the run loop, which lets run() be called directly on the
 * test thread. The remaining tests check how onDataChanged reaches each registered callback and
 * what removeCallback returns or throws.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.security.InvalidParameterException;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.client.HttpClient;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestCommPortalCometThread {

	CommPortalCometWithoutDataThread cometThread;

	@Mocked
	CommPortalBackoff backoff = new CommPortalBackoff();

	@Mocked
	HttpClient httpClient;

	@Mocked
	InternalCommPortalService commportalService;

	@Mocked
	CommPortalCometTimeout cometTimeout;

	@Mocked
	CPDataRegistrationWithoutDataCallback registrationCallback;

	@Mocked
	CPOnNetworkErrorCallback networkErrorCallback;

	@Mocked
	CPDataRegistrationWithoutDataCallback registrationCallback2;

	@Mocked
	CPOnNetworkErrorCallback networkErrorCallback2;

	@Mocked
	WorkItemCometWithoutData workItem;

	/**
	 * Used as scripted doWork results; JMockit runs the delegate's doWork in place of the mocked
	 * one.
	 */
	Delegate doWorkSuccess, doWorkLast, doWorkLastException;

	@Before
	public void setup() {
		doWorkSuccess = new Delegate() {
			void doWork() {
				System.out.println("doWorkSuccess");
			}
		};
		// closeThread inside doWork ends run() after this pass; without it run() would never
		// return.
		doWorkLast = new Delegate() {
			void doWork() {
				System.out.println("doWorkLast");
				cometThread.closeThread();
			}
		};
		doWorkLastException = new Delegate() {
			void doWork() {
				System.out.println("doWorkLastException");
				cometThread.closeThread();
				throw new RuntimeException("Fail doRun");
			}
		};

		// minTimes=0 keeps these stubs from failing tests that never call them.
		new Expectations() {{
			registrationCallback.getSIName();
			result="SIName"; minTimes=0;
			registrationCallback2.getSIName();
			result="SIName"; minTimes=0;
			commportalService.getUrl();
			result = "cp.com"; minTimes=0;
			commportalService.getValidSessionId();
			result = "session123"; minTimes=0;
		}};

		cometThread = new CommPortalCometWithoutDataThread(httpClient,
				registrationCallback, networkErrorCallback,
				commportalService, cometTimeout, backoff);
		// Any WorkItemCometWithoutData built with these arguments is replaced by the mocked
		// workItem.
		new Expectations() {{
			new WorkItemCometWithoutData(
					cometThread, cometThread, commportalService,
					cometTimeout,	httpClient, backoff);
			result = workItem; minTimes=0;
		}};
	}

	@Test
	public void testRun() {
		new Expectations() {{
			// No backoff, so getBackOffTime must never be consulted.
			backoff.shouldWait();
			result = false;
			workItem.doWork();
			// The first call succeeds and the second closes the thread, giving exactly two doWork
			// calls.
			returns(
					doWorkSuccess,
					doWorkLast);
		}};
		cometThread.run();
		new Verifications() {
			{
				// The connection count is raised when run starts and lowered when it exits.
				commportalService.increaseConnections();
				backoff.getBackOffTime(); times=0;
				workItem.doWork(); times=2;
				commportalService.decreaseConnections();
			}
		};
	}

	@Test
	public void testBackoff() {
		new Expectations() {{
			backoff.shouldWait();
			result = true;
			backoff.getBackOffTime();
			// Keeps the backoff wait short before the single doWork closes the thread.
			result = 1;
			workItem.doWork();
			result = doWorkLast;
		}};
		cometThread.run();
	}


	@Test
	public void testCallback() {
		// Verification counts are cumulative, rising by one per onDataChanged.
		new Verifications() {{
			registrationCallback.onDataChanged(); times=0;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=1;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=2;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=3;
		}};
	}

	@Test
	public void testMultipleCallbacks() {
		// Both callbacks then receive every change.
		cometThread.addCallback(registrationCallback2, networkErrorCallback2);
		new Verifications() {{
			registrationCallback.onDataChanged(); times=0;
			registrationCallback2.onDataChanged(); times=0;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=1;
			registrationCallback2.onDataChanged(); times=1;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=2;
			registrationCallback2.onDataChanged(); times=2;
		}};
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=3;
			registrationCallback2.onDataChanged(); times=3;
		}};

		// Returns true only when no callbacks remain, meaning the thread should close.
		boolean isEmpty = cometThread.removeCallback(registrationCallback2);
		Assert.assertFalse("Told to close thread that should not close", isEmpty);
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=4;
			registrationCallback2.onDataChanged(); times=3;
		}};

		isEmpty = cometThread.removeCallback(registrationCallback);
		Assert.assertTrue("Told not to close thread that should close", isEmpty);
		// With no callbacks left, the change reaches neither callback.
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=4;
			registrationCallback2.onDataChanged(); times=3;
		}};

		// Adding the same callback twice with a null error callback still gives one notification
		// per change.
		cometThread.addCallback(registrationCallback2, null);
		cometThread.addCallback(registrationCallback2, null);
		cometThread.onDataChanged();
		new Verifications() {{
			registrationCallback.onDataChanged(); times=4;
			registrationCallback2.onDataChanged(); times=4;
		}};
	}

	@Test
	public void testExceptionThrownOnRemoval() {
		try {
			// Removing a callback that was never added throws InvalidParameterException.
			cometThread.removeCallback(registrationCallback2);
			Assert.fail("Expected an exception but did not get one");
		} catch (InvalidParameterException e) {
			//Expected
		} catch (Throwable t) {
			Assert.fail("Unexpected exception");
		}
	}
}
