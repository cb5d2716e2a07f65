/*
 * Tests that broadcasting an API event builds and sends an "event" outbound message transaction
 * when the connector reports the server available, and sends nothing when it does not. JMockit
 * mocks the connector singleton and the transaction class. The connector expectations are recorded
 * before the service is built. The first broadcast is verified only after the thread named
 * WebSocketOutboundEvent has finished.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.HashMap;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import org.jitsi.impl.unittest.UnitTestUtils;
import org.junit.Before;
import org.junit.Test;

public class TestWebSocketApiEventServiceImpl
{
    @Mocked
    WebSocketApiConnector mWebSocketApiConnector;
    
    @Mocked
    WebSocketApiOutboundMessageTransaction mMessageTransaction;
    
    private WebSocketApiEventServiceImpl mWebSocketApiEventServiceImpl;
    
    /**
     * Executed before every
     * @Test method.
     */
    @Before
    public void init() 
    {
        initDependencies();
        // Built after the expectations are recorded, so any connector lookup it makes returns the
        // mock.
        mWebSocketApiEventServiceImpl = new WebSocketApiEventServiceImpl();
    }
    
    /**
     * Method initializing mocked dependencies
     */
    private void initDependencies()
    {
        new Expectations() {{
            // Mock a connection to the browser
            WebSocketApiConnector.getInstance(); 
            result = mWebSocketApiConnector; 
            
            mWebSocketApiConnector.serverAvailable(); result = true; 
        }};
    }
    
    /**
     * Test broadcastApiEvent()
     *
     * @throws Exception
     */
    @Test
    public void testBroadcastApiEvent() throws Exception
    {
        mWebSocketApiEventServiceImpl.broadcastApiEvent("", new HashMap<String, Object>());
        // Without this wait, the verifications could run before the broadcast's thread has sent
        // the message.
        UnitTestUtils.waitForNamedThread("WebSocketOutboundEvent");
        
        // Verify that the API Event message was sent to the Browser.
        new Verifications() {{
            WebSocketApiOutboundMessageTransaction msgTrans = new WebSocketApiOutboundMessageTransaction(
                    "event", anyString, (Map<String, Object>) any);
            mMessageTransaction.sendMessage();
        }};
        
        // Second phase: serverAvailable now returns false, and both the transaction constructor
        // and sendMessage must not be called during the broadcast that follows.
        new Expectations() {{
            // No clients connected
            mWebSocketApiConnector.serverAvailable(); result = false;
            
            // Make sure that no Broadcast is attempted
            WebSocketApiOutboundMessageTransaction msgTrans = new WebSocketApiOutboundMessageTransaction(
                    "event", anyString, (Map<String, Object>) any); times = 0;
            mMessageTransaction.sendMessage(); times = 0;
        }};
        
        mWebSocketApiEventServiceImpl.broadcastApiEvent("", new HashMap<String, Object>());
    }
}
