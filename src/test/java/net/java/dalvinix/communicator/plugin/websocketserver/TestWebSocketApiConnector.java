package net.java.dalvinix.communicator.plugin.websocketserver;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.UnitTestUtils;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for WebSocketApiConnector. Every collaborator, including the local server, JSON
 * parsing and the message map, is a JMockit mock, so no socket is opened and no real JSON is
 * parsed.
 */
public final class TestWebSocketApiConnector
{
	@Mocked WebSocketApiErrorServiceImpl mWebSocketApiErrorService;
	@Mocked WebSocketApiEventServiceImpl mWebSocketApiEventService;
	@Mocked ResourceManagementServiceImpl mResourceManagementService;
	@Mocked WebSocketApiError mWebSocketApiError;
	@Mocked WebSocketApiMessageMap mWebSocketApiMessageMap;
	@Mocked WebSocketApiOutboundRequestTransaction mOutboundRequestTransaction;
	@Mocked WebSocketApiInboundRequestTransaction mInboundRequestTransaction;
	@Mocked ConfigurationServiceImpl mConfigurationService;
	@Mocked ScopedConfigurationService mGlobalConfiguration;
	@Mocked ScopedConfigurationService mUserConfiguration;
	@Mocked LocalWebSocketServer mLocalWebSocketServer;
	@Mocked JSONObject mJSONObject;

	private WebSocketApiConnector mWebSocketApiConnector;
	private final ServiceMap mServiceMap = new ServiceMap();
	/**
	 * Kept short so the outbound request in testSendRequest times out and leaves the queue while
	 * the test waits.
	 */
	private static final int TEST_OUTBOUND_REQUEST_TIMEOUT = 100;
	private static final String DEFAULT_MESSAGE_VALUE = "request";
	private static final String DEFAULT_TYPE_VALUE = "configInit";
	/**
	 * Id that the mocked message map reports for every parsed message. A request queued under this
	 * key is what an incoming error or requestResponse is matched against.
	 */
	private static final String DEFAULT_ID_VALUE = "1";

	@Before
	public void init() throws Exception
	{
		initDependencies();

		// Reset the WebSocketApiConnector instance
		Field instance = WebSocketApiConnector.class.getDeclaredField("sWebSocketApiConnectorInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		mWebSocketApiConnector = WebSocketApiConnector.getInstance();
	}

	private void initDependencies() throws Exception
	{
		mServiceMap.put(mConfigurationService);
		mServiceMap.put(mResourceManagementService);
		mServiceMap.put(mWebSocketApiErrorService);
		mServiceMap.put(mWebSocketApiEventService);

		ConfigurationServiceExpectations.record(mConfigurationService, mGlobalConfiguration, mUserConfiguration);

		new UtilActivatorExpectations(mServiceMap);
		new ConfigurationUtilsExpectations(mServiceMap);
		WebSocketServerActivatorExpectations.getExpectations(mServiceMap);

		// minTimes = 0 turns these into optional stubs, so a test that never reaches a call
		// doesn't fail. Later Expectations blocks in a test override individual results.
		new Expectations()
		{{
			// Defaults to an open connection. testSendRequestWhenNoAvailableConnection overrides
			// this with false.
			mLocalWebSocketServer.connectionsAvailable();
				result = true;
				minTimes = 0;

			// Every message map the connector builds answers like this shared mock, so each received
			// string parses as a request of type configInit with id "1". (JMockit 1.49 can't have a
			// constructor return this mock, and a recorded constructor would bind new maps to a
			// recorded instance, so no constructor is recorded.)
			mWebSocketApiMessageMap.setMessageMap((Map<String, Object>) any);
				minTimes = 0;

			mWebSocketApiMessageMap.getMessageField();
				result = DEFAULT_MESSAGE_VALUE;
				minTimes = 0;

			mWebSocketApiMessageMap.getTypeField();
				result = DEFAULT_TYPE_VALUE;
				minTimes = 0;

			mWebSocketApiMessageMap.getIdField();
				result = DEFAULT_ID_VALUE;
				minTimes = 0;

			// The user has the WebSocket server on; other settings keep their defaults.
			mUserConfiguration.getBoolean(anyString, anyBoolean);
				result = new Delegate<Object>()
				{
					boolean getBoolean(String name, boolean defaultValue)
					{
						return name.equals("plugin.websocketserver.WEBSOCKET_SERVER_ENABLED") || defaultValue;
					}
				};
				minTimes = 0;
		}};
	}

	@Test
	public void testSingleton()
	{
		WebSocketApiConnector newConnector1 = WebSocketApiConnector.getInstance();
		WebSocketApiConnector newConnector2 = WebSocketApiConnector.getInstance();
		Assert.assertEquals(newConnector1, newConnector2);
	}

	@Test
	public void testStartingServer()
	{
		// Verify that calling startServer() starts the server.
		mWebSocketApiConnector.startServer();

		new Verifications()
		{{
			// Verify that the server was started
			mLocalWebSocketServer.start(); times = 1;

			// Verify that the server's underlying started flag is updated
			verifyServerStatus(true);
		}};

		// Verify that calling startServer() while already started doesn't start the server again
		mWebSocketApiConnector.startServer();

		new Verifications()
		{{
			// Verify that the server wasn't started again
			mLocalWebSocketServer.start(); times = 1;

			// Verify that the server's underlying started flag is still updated
			verifyServerStatus(true);
		}};
	}

	@Test
	public void testStoppingServer() throws Exception
	{
		// Verify that calling stopServer() when not started results in no server stopped.
		mWebSocketApiConnector.stopServer(false);

		new Verifications()
		{{
			// Verify that the server wasn't stopped
			mLocalWebSocketServer.stop(); times = 0;

			// Verify that the server is correctly set as disabled
			verifyServerStatus(false);
		}};

		// Check that we can actually stop the server if it's running
		mWebSocketApiConnector.startServer();
		verifyServerStatus(true);

		mWebSocketApiConnector.stopServer(false);
		new Verifications()
		{{
			// Verify that the server was actually stopped
			mLocalWebSocketServer.stop(); times = 1;

			// Verify that the server's underlying started flag is updated
			verifyServerStatus(false);
		}};
	}

	@Test
	public void testPropertyChangeEvent() throws Exception
	{
		// Verify that an unrelated property change doesn't start the Web Socket Server
		PropertyChangeEvent event = new PropertyChangeEvent(new Object(), "net.java.dalvinix.communicator.impl.gui.main.NETWORK_CALL_HISTORY_ENABLED", false, true);
		mWebSocketApiConnector.propertyChange(event);
		new Verifications()
		{{
			// Verify that the server wasn't started
			mLocalWebSocketServer.start(); times = 0;

			// Verify that the server was not started
			verifyServerStatus(false);
		}};

		// Verify that the "plugin.websocketserver.WEBSOCKET_SERVER_ENABLED" update causes the server to start
		event = new PropertyChangeEvent(new Object(), "plugin.websocketserver.WEBSOCKET_SERVER_ENABLED", false, true);
		mWebSocketApiConnector.propertyChange(event);
		new Verifications()
		{{
			// Verify that the server was started
			mLocalWebSocketServer.start(); times = 1;

			// Verify that the server's underlying started flag is updated
			verifyServerStatus(true);
		}};

		// Verify that an "integrationDisabled" event is generated when the Web Socket Server is disabled
		event = new PropertyChangeEvent(new Object(), "plugin.websocketserver.WEBSOCKET_SERVER_ENABLED", true, false);
		mWebSocketApiConnector.propertyChange(event);
		new Verifications()
		{{
			// Verify that the server was stopped
			mLocalWebSocketServer.stop(); times = 1;

			// Verify the integrationDisabled event was broadcast
			mWebSocketApiEventService.broadcastApiEvent("integrationDisabled", new HashMap<String, Object>());
				times = 1;

			// Verify that the server's underlying started flag is updated
			verifyServerStatus(false);
		}};

		// Verify that the integrationDisabled event DOESN'T fire if an event occurs when already disabled
		event = new PropertyChangeEvent(new Object(), "plugin.websocketserver.WEBSOCKET_SERVER_ENABLED", true, false);
		mWebSocketApiConnector.propertyChange(event);
		new Verifications()
		{{
			// Verify that the server wasn't stopped again
			mLocalWebSocketServer.stop(); times = 1;

			// Verify the integrationDisabled event was only broadcast once
			mWebSocketApiEventService.broadcastApiEvent("integrationDisabled", new HashMap<String, Object>());
				times = 1;

			// Verify that the server's underlying started flag is updated
			verifyServerStatus(false);
		}};
	}

	@Test
	public void testSendMessageNoResponse()
	{
		// Not started
		mWebSocketApiConnector.sendMessageNoResponse(mWebSocketApiMessageMap);
		new Verifications()
		{{
			mLocalWebSocketServer.sendMessage(anyString);
				times = 0;
		}};

		// No message, not started
		mWebSocketApiConnector.sendMessageNoResponse(null);
		new Verifications()
		{{
			mLocalWebSocketServer.sendMessage(anyString);
				times = 0;
		}};

		// Started
		mWebSocketApiConnector.startServer();
		verifyServerStatus(true);
		mWebSocketApiConnector.sendMessageNoResponse(mWebSocketApiMessageMap);
		new Verifications()
		{{
			mLocalWebSocketServer.sendMessage(anyString);
				times = 1;
		}};
	}

	@Test
	public void testSendRequest() throws InterruptedException
	{
		// Not started
		mWebSocketApiConnector.sendMessage(mOutboundRequestTransaction, mWebSocketApiMessageMap, TEST_OUTBOUND_REQUEST_TIMEOUT);
		new Verifications()
		{{
			mLocalWebSocketServer.sendMessage(anyString);
				times = 0;
			testOutboundRequestQueue(null);
		}};

		// No message, not started
		mWebSocketApiConnector.sendMessage(mOutboundRequestTransaction, null, TEST_OUTBOUND_REQUEST_TIMEOUT);
		new Verifications()
		{{
			mLocalWebSocketServer.sendMessage(anyString);
				times = 0;
			testOutboundRequestQueue(null);
		}};

		// Started
		mWebSocketApiConnector.startServer();
		verifyServerStatus(true);
		mWebSocketApiConnector.sendMessage(mOutboundRequestTransaction, mWebSocketApiMessageMap, TEST_OUTBOUND_REQUEST_TIMEOUT);
		new Verifications()
		{{
			// Check that the message was sent
			mLocalWebSocketServer.sendMessage(anyString);
				times = 1;
			// A sent request stays in the queue until it gets a response or its timeout expires.
			testOutboundRequestQueue(mOutboundRequestTransaction);

			// Wait for the request to time out
			UnitTestUtils.waitForNamedThread("OutboundRequestTimerThread");

			// Check that the request was removed from the queue
			testOutboundRequestQueue(null);
		}};
	}

	@Test
	public void testSendRequestWhenNoAvailableConnection()
	{
		mWebSocketApiConnector.startServer();
		verifyServerStatus(true);

		// Does not send the request since there is no available connection
		new Expectations()
		{{
			mLocalWebSocketServer.connectionsAvailable();
				result = false;
			mLocalWebSocketServer.sendMessage(anyString);
				times = 0;
			testOutboundRequestQueue(null);
		}};
		mWebSocketApiConnector.sendMessage(mOutboundRequestTransaction, mWebSocketApiMessageMap, TEST_OUTBOUND_REQUEST_TIMEOUT);
	}

	/**
	 * A parse failure has no readable id, so the jsonError is raised with a null id.
	 */
	@Test
	public void testMessageReceivedJsonError() throws Exception
	{
		new Expectations()
		{{
			// Simulate an error converting the string to a JSON object. JMockit 1.49 can't record
			// JSONObject(String), which delegates to another constructor, so the conversion to a
			// map in the same try throws instead.
			mJSONObject.toMap();
				times = 1;
				result = new JSONException("Test JSON exception");

			// Verify that an error was raised
			mWebSocketApiErrorService.raiseError(new WebSocketApiError(null, "jsonError"));
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	/**
	 * When filling the message map throws WebSocketApiMessageException, the error reported is the
	 * one the map itself supplies through getApiError.
	 */
	@Test
	public void testMessageReceivedApiError() throws Exception
	{
		new Expectations()
		{{
			// Simulate an error creating the message map
			mWebSocketApiMessageMap.setMessageMap((Map<String, Object>) any);
				result = new WebSocketApiError.WebSocketApiMessageException("Test WebSocketApiMessageException");

			// Verify that an error was raised
			mWebSocketApiMessageMap.getApiError();
				result = mWebSocketApiError;
		}};
		mWebSocketApiConnector.receiveMessage("", true);
		new Verifications() {{ new WebSocketApiMessageMap(); }};
	}

	/**
	 * An unrecognised message field is answered with unsupportedOperationError carrying the
	 * message's own id.
	 */
	@Test
	public void testMessageReceivedUnknownVariant()
	{
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "test";
			mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE, "unsupportedOperationError"));
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	@Test
	public void testMessageReceivedConfigInit()
	{
		// Verify that a configInit message is only handled when the second argument is false
		mWebSocketApiConnector.receiveMessage("", true);
		new Verifications()
		{{
			mInboundRequestTransaction.handleRequest();
				times = 0;
		}}; 
		mWebSocketApiConnector.receiveMessage("", false);
		new Verifications()
		{{
			mInboundRequestTransaction.handleRequest();
				times = 1;
		}}; 

		new Expectations()
		{{
			// Verify that no API error is raised for an event message
			mWebSocketApiMessageMap.getMessageField(); result = "event";
			mWebSocketApiErrorService.raiseError((WebSocketApiError) any); times = 0;
		}}; 
		mWebSocketApiConnector.receiveMessage("", false);
		new Expectations()
		{{
			// Verify that no API error is raised for a request of an unknown type
			mWebSocketApiMessageMap.getMessageField(); result = "request";
			// With false, a request of unknown type is silently dropped rather than reported.
			mWebSocketApiMessageMap.getTypeField(); result = "test";
			mWebSocketApiErrorService.raiseError((WebSocketApiError) any); times = 0;
		}}; 
		mWebSocketApiConnector.receiveMessage("", false);
	}

	@Test
	public void testMessageReceivedInboundRequest()
	{
		new Expectations()
		{{
			// A request type other than configInit, received with true, is handed to a new inbound
			// transaction.
			mWebSocketApiMessageMap.getTypeField(); result = "startCall";
			mInboundRequestTransaction.handleRequest(); times = 1;
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	@Test
	public void testMessageReceivedEvent()
	{
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "event";
			mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE, "unsupportedOperationError")); times = 1;
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	@Test
	public void testMessageReceivedError() throws Exception
	{
		// No request created
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "error";
			mOutboundRequestTransaction.terminateRequest(); times = 0;
		}};
		mWebSocketApiConnector.receiveMessage("", true);

		// Matching request
		getOutboundRequestQueue().put(DEFAULT_ID_VALUE, mOutboundRequestTransaction);
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "error";
			mOutboundRequestTransaction.terminateRequest(); times = 1;
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	@Test
	public void testMessageReceivedRequestResponse() throws Exception
	{
		// No request created
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "requestResponse";
			mOutboundRequestTransaction.forwardResponse(withInstanceOf(WebSocketApiMessageMap.class)); times = 0;
		}};
		mWebSocketApiConnector.receiveMessage("", true);

		// Matching request
		getOutboundRequestQueue().put(DEFAULT_ID_VALUE, mOutboundRequestTransaction);
		new Expectations()
		{{
			mWebSocketApiMessageMap.getMessageField(); result = "requestResponse";
			mOutboundRequestTransaction.forwardResponse(withInstanceOf(WebSocketApiMessageMap.class)); times = 1;
		}};
		mWebSocketApiConnector.receiveMessage("", true);
	}

	/**
	 * Reads the private started flag, since the connector's own accessors are not what is under
	 * test here.
	 */
	private void verifyServerStatus(boolean expectedStatus)
	{
		try
		{
			Field instance = WebSocketApiConnector.class.getDeclaredField("sServerStarted");
			instance.setAccessible(true);
			Assert.assertEquals(expectedStatus, instance.getBoolean(mWebSocketApiConnector));
		}
		catch (Exception e)
		{
			Assert.fail(e.toString());
		}
	}

	/**
	 * Null means the queue must be empty. Otherwise the given request must be queued under any
	 * key.
	 */
	private void testOutboundRequestQueue(WebSocketApiOutboundRequestTransaction request)
	{
		try
		{
			Map<String, WebSocketApiOutboundRequestTransaction> requests = getOutboundRequestQueue();
			if(request == null)
			{
				Assert.assertEquals(0, requests.size());
			}
			else
			{
				Assert.assertTrue(requests.containsValue(request));
			}
		}
		catch (Exception e)
		{
			Assert.fail(e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, WebSocketApiOutboundRequestTransaction> getOutboundRequestQueue() throws Exception
	{
		Field instance = WebSocketApiConnector.class.getDeclaredField("sOngoingOutboundRequests");
		instance.setAccessible(true);
		return (Map<String, WebSocketApiOutboundRequestTransaction>) instance.get(mWebSocketApiConnector);
	}
}
