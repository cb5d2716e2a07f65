/*
 * Checks that the CRM service turns a contact-page request and a number lookup into outbound
 * WebSocket request transactions, but only while the connector reports the server as available.
 * The connector, transaction, listener and phone-number service are all mocks, and the service
 * under test is built fresh for each test after the expectations are recorded. Each test first
 * runs the call with the server available, waits for the named worker thread, and checks the
 * transaction calls. It then records the server as unavailable and repeats the call, expecting no
 * transaction at all.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestListener;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.UnitTestUtils;
import org.junit.Before;
import org.junit.Test;

public class TestWebSocketApiCrmServiceImpl
{
	@Mocked WebSocketApiConnector mWebSocketApiConnector;
	@Mocked WebSocketApiOutboundRequestTransaction mRequestTransaction;
	@Mocked WebSocketApiRequestListener mWebSocketApiRequestListener;
	@Mocked PhoneNumberUtilsService mPhoneNumberUtilsService;

	private WebSocketApiCrmServiceImpl mWebSocketApiCrmServiceImpl;
	private final ServiceMap mServiceMap = new ServiceMap();
	/**
	 * The mocked extractPlainDnFromAddress returns this same value, so the number passed in and
	 * the extracted number are equal.
	 */
	private final String TEST_NUMBER = "#123456789";

	@Before
	public void init()
	{
		initDependencies();
		mWebSocketApiCrmServiceImpl = new WebSocketApiCrmServiceImpl();
	}

	private void initDependencies()
	{
		mServiceMap.put(mPhoneNumberUtilsService);

		WebSocketServerActivatorExpectations.getExpectations(mServiceMap);

		new Expectations()
		{{
			mPhoneNumberUtilsService.extractPlainDnFromAddress(anyString); result = TEST_NUMBER;
		}};

		// Emulate the plumbing a WebSocket server intance and transaction flow
		new Expectations()
		{{
			{
				WebSocketApiConnector webSocketApiConnector = mWebSocketApiConnector;
				// The static getInstance is recorded to return the mocked connector, so
				// serverAvailable is asked of the mock whose answer each test controls.
				WebSocketApiConnector.getInstance(); result = webSocketApiConnector;
				// With minTimes = 0, a test that never asks about availability still passes.
				mWebSocketApiConnector.serverAvailable(); result = true; minTimes = 0;
			}
		}};
	}

	@Test
	public void testOpenCrmContactPage() throws Exception
	{
		mWebSocketApiCrmServiceImpl.openCrmContactPage(TEST_NUMBER, mWebSocketApiRequestListener);
		// The request is sent from this named thread, so the verifications below run only after it
		// has finished.
		UnitTestUtils.waitForNamedThread("CrmOpenContactPage");

		new Verifications()
		{{
			{
				// Any parameter map matches here; only the request type and the calls on the
				// transaction are checked.
				new WebSocketApiOutboundRequestTransaction("launchCrmIntegration", (Map<String, Object>) any);
					mRequestTransaction.registerListener(mWebSocketApiRequestListener);
					mRequestTransaction.sendMessage();
			}
		}};

		new Expectations()
		{{
			{
				// Test that when the server isn't available nothing happens
				mWebSocketApiConnector.serverAvailable(); result = false;
				new WebSocketApiOutboundRequestTransaction("launchCrmIntegration", (Map<String, Object>) any); times = 0;
					mRequestTransaction.registerListener(mWebSocketApiRequestListener); times = 0;
					mRequestTransaction.sendMessage(); times = 0;
			}
		}};

		mWebSocketApiCrmServiceImpl.openCrmContactPage(TEST_NUMBER, mWebSocketApiRequestListener);
	}

	@Test
	public void testCrmDnLookup() throws Exception
	{
		mWebSocketApiCrmServiceImpl.crmDnLookup(TEST_NUMBER, mWebSocketApiRequestListener);
		// The lookup also runs on a named thread, so the test waits for it before verifying.
		UnitTestUtils.waitForNamedThread("CrmNameLookupThread");

		new Verifications()
		{{
			{
				new WebSocketApiOutboundRequestTransaction("dnLookup", (Map<String, Object>) any);
					mRequestTransaction.registerListener(mWebSocketApiRequestListener);
					mRequestTransaction.sendMessage();
			}
		}};

		new Expectations()
		{{
			{
				// Test that when the server isn't available nothing happens
				mWebSocketApiConnector.serverAvailable(); result = false;
				new WebSocketApiOutboundRequestTransaction("dnLookup", (Map<String, Object>) any); times = 0;
					mRequestTransaction.registerListener(mWebSocketApiRequestListener); times = 0;
					mRequestTransaction.sendMessage(); times = 0;
			}
		}};

		mWebSocketApiCrmServiceImpl.crmDnLookup(TEST_NUMBER, mWebSocketApiRequestListener);
	}
}
