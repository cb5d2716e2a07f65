package net.java.dalvinix.communicator.plugin.websocketserver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;

public class TestWebSocketApiInboundRequestTransaction
{
    @Mocked
    WebSocketApiConnector mWebSocketApiConnector;
    
    @Mocked
    WebSocketApiMessageMap mWebSocketApiMessageMap;                                                
    
    @Mocked
    WebSocketApiErrorServiceImpl mWebSocketApiErrorService;
    
    @Mocked
    ProvisioningService mProvisioningService;
    
    @Mocked
    WebSocketApiRequestHandlerTelephonyServiceImpl mWebSocketApiRequestHandlerTelephonyService;
    
    @Mocked
    WebSocketApiError mWebSocketApiError;
    
    @Mocked
    ResourceManagementService mResourceManagementService;
    
    @Mocked
    Hasher mHasher;
    
    /**
     * Services put here are passed to WebSocketServerActivatorExpectations, which serves them to
     * the code under test.
     */
    private final ServiceMap mServiceMap = new ServiceMap();

    private WebSocketApiInboundRequestTransaction mWebSocketApiInboundRequestTransaction;
    
    /**
     * getTypeField() returns this value, so tests that don't overwrite mTransactionType take the
     * config-init path.
     */
    private final static String DEFAULT_TYPE_VALUE = "configInit";
    private final static String DEFAULT_ID_VALUE = "1";
    private final static String DEFAULT_USER_ID = "123";
	private static final String DEFAULT_APPLICATION_NAME = "Application";
    
    /**
     * Executed before every
     * @Test method.
     *
     * @throws Exception
     */
    @Before
    public void init() throws Exception
    {
        // The expectations are recorded before construction so that anything the constructor reads
        // from the mocked map gets these defaults.
        initDependencies();
        mWebSocketApiInboundRequestTransaction = new WebSocketApiInboundRequestTransaction(mWebSocketApiMessageMap);
    }
    
    /**
     * Method initializing mocked dependencies
     *
     * @throws Exception
     */
    private void initDependencies() throws Exception
    {
        mServiceMap.put(mWebSocketApiErrorService);
        mServiceMap.put(mProvisioningService);
        mServiceMap.put(mWebSocketApiRequestHandlerTelephonyService);
        // Mock Resource Management Service for run time dependency
        mServiceMap.put(mResourceManagementService);
        WebSocketServerActivatorExpectations.getExpectations(mServiceMap);
        
        // minTimes = 0 makes each recording optional, so tests that never reach a call still pass.
        new Expectations() {{
            
            // Mock inner functionality of the mocked class. JMockit 1.49 can't have a constructor
            // return this mock, and a recorded constructor would bind new maps to a recorded
            // instance; unrecorded, every new map answers like this mock.
            mWebSocketApiMessageMap.getTypeField(); minTimes = 0;
                result = DEFAULT_TYPE_VALUE;
            mWebSocketApiMessageMap.getIdField(); minTimes = 0;
                result = DEFAULT_ID_VALUE;
            
            // Mock dependencies 
            WebSocketApiConnector.getInstance(); minTimes = 0; 
                result = mWebSocketApiConnector; 
            mWebSocketApiConnector.setConfigInitiated(anyString); minTimes = 0;
            mProvisioningService.getProvisioningNumber(); minTimes = 0;
                result = DEFAULT_USER_ID;
        }};
        
        
        // The defaults are all valid: the first trusted application ID, the supported API versions
        // and the minimum required operations. Config init therefore succeeds unless a test
        // overrides one field.
        new Expectations() {{
            // Mock default valid return values
            mWebSocketApiMessageMap.getFieldOfType(
                    WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_APPLICATION_ID);
                minTimes = 0; result = WebSocketApiConstants.WEBSOCKET_TRUSTED_APPLICATIONS.get(0);
            mWebSocketApiMessageMap.getFieldOfType(
                    WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_APPLICATION_NAME);
                minTimes = 0; result = DEFAULT_APPLICATION_NAME;
            mWebSocketApiMessageMap.getFieldOfType(
                    WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_USER_ID);
                // This matches the mocked provisioning number DEFAULT_USER_ID ("123"), so the user
                // ID check passes by default.
                minTimes = 0; result = DEFAULT_USER_ID;
            mWebSocketApiMessageMap.getFieldOfType(
                    WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_API_VERSIONS);
                minTimes = 0; result = WebSocketApiConstants.SUPPORTED_API_VERSIONS;
            mWebSocketApiMessageMap.getFieldOfType(
                    WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_SUPPORTED_OPERATIONS);
                minTimes = 0; result = WebSocketApiConstants.MINIMUM_REQUIRED_API_OPERATIONS;
                
            // Setters are just ignored
            mWebSocketApiMessageMap.setMessageMap(
                    (Map<WebSocketApiConstants.WebSocketApiMessageField, Object>) any); minTimes = 0;
        }};
        
        // getI18NString and the application-name field both default to DEFAULT_APPLICATION_NAME.
        // setConfigInitiated therefore gets the same value whichever source is used.
        new Expectations() {{
            mResourceManagementService.getI18NString(anyString); minTimes = 0; 
                result = DEFAULT_APPLICATION_NAME;
            Hasher.logHasher(anyString); minTimes = 0; result = "";
        }};
    }
    
    /**
     * Tests behavior if there is no Service to handle the message type
     *
     * @throws Exception
     */
    @Test
    public void testNoServiceMatched() throws Exception
    {
        // mTransactionType is declared on the superclass WebSocketApiMessageTransaction, and
        // getDeclaredField only finds fields declared on the class it is called on.
        final Field instance = WebSocketApiMessageTransaction.class.
                getDeclaredField("mTransactionType");
        // The field is private, so it must be made accessible before it can be set.
        instance.setAccessible(true);
        instance.set(mWebSocketApiInboundRequestTransaction, "startCall");
        
        // A null handler overrides the one supplied through the ServiceMap. The expected error
        // reply is then built and sent through sendMessageNoResponse.
        // No service implementation matched
        mServiceMap.put("WebSocketApiRequestHandlerTelephonyServiceImpl", null);
        new Expectations() {{
            // Expect an Error response to be sent if no Service can handle the request
            mWebSocketApiMessageMap.setMessageMap((Map<WebSocketApiConstants.WebSocketApiMessageField, Object>) any);
        
            mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
        }};

        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
        new Verifications() {{ new WebSocketApiMessageMap(); }};
    }
    
    /**
     * Tests that requests with unknown types are error'd
     *
     * @throws Exception
     */
    @Test
    public void testUnknownRequestType() throws Exception
    {
        // Use reflection to manipulate the private member to "test"
        final Field instance = WebSocketApiMessageTransaction.class.
                getDeclaredField("mTransactionType");
        instance.setAccessible(true);
        
        // "test" should raise an unsupportedOperationError
        instance.set(mWebSocketApiInboundRequestTransaction, "test");
        // times = 1 requires exactly one error for this call. The block is recorded again below
        // for the second handleRequest().
        new Expectations() {{
            mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,
                    "unsupportedOperationError"));
            times = 1;
        }};
        
        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
        
        // "DnLookup" should raise an unsupportedOperationError
        instance.set(mWebSocketApiInboundRequestTransaction, "dnLookup");
        new Expectations() {{
            mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,
                    "unsupportedOperationError"));
            times = 1;
        }};
        
        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
    }
    
    /**
     * Test normal processing of a request message of an arbitrary type.
     *
     * @throws Exception
     */
    @Test
    public void testGenericRequestProcessing() throws Exception
    {
        final Field instance = WebSocketApiMessageTransaction.class.
                getDeclaredField("mTransactionType");
        instance.setAccessible(true);
        instance.set(mWebSocketApiInboundRequestTransaction, "startCall");
        
        // Expect no response if the mock service returns null
        new Expectations() {{
            // A null result from the handler must produce no reply: no new map is built and
            // nothing is sent.
            mWebSocketApiRequestHandlerTelephonyService.handleApiRequest("startCall", mWebSocketApiMessageMap); result = null;
            
            mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class)); times = 0;
        }};
        
        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
        new Verifications() {{ new WebSocketApiMessageMap(); times = 0; }};
        
        /**
         * Expect a message to the API if a Map is returned.
         */
        new Expectations() {{
            // With no result recorded, the mocked handler returns the default value for its return
            // type instead of null, so a reply map is built and sent.
            mWebSocketApiRequestHandlerTelephonyService.handleApiRequest("startCall", mWebSocketApiMessageMap);
            
            mWebSocketApiMessageMap.setMessageMap(
                    (Map<WebSocketApiConstants.WebSocketApiMessageField, Object>) any);
            
            mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
        }};
        
        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
        new Verifications() {{ new WebSocketApiMessageMap(); }};
        
        /**
         * Do not expect anything when the service starts an asynchronous
         * transaction.
         */
        new Expectations() {{
            mWebSocketApiRequestHandlerTelephonyService.handleApiRequest("startCall", mWebSocketApiMessageMap);
            
            // Expect no message to be set!
            // times = 0 fails the test if the request map itself is sent back. JMockit 1.49 gives
            // the unrecorded result as an empty map, which the transaction answers in a new map.
            mWebSocketApiConnector.sendMessageNoResponse(
                mWebSocketApiMessageMap); times = 0;
        }};
        
        // Process the request
        mWebSocketApiInboundRequestTransaction.handleRequest();
        new Verifications() {{ new WebSocketApiMessageMap(); }};
    }
    
    /**
     * Test config Init basic normal flow. 
     */
    @Test
    public void testConfigInitNormalWithoutApplicationName()
    {
        // The type defaults to "configInit" and every field is valid, so this is the success path.
        mWebSocketApiInboundRequestTransaction.handleRequest();
        
        new Verifications() {{
            mWebSocketApiConnector.setConfigInitiated(DEFAULT_APPLICATION_NAME);                                     
            mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
        }};
    }
    
    /**
     * Test config Init normal flow with appname. 
     */
    @Test
    public void testConfigInitNormalWithApplicationName() throws Exception
    {
        final String testApplicationName = "Test";
        
        new Expectations() {{
               // This later recording overrides the optional default from initDependencies for
               // this one field only.
               mWebSocketApiMessageMap.getFieldOfType(
                       WebSocketApiConstants.WebSocketApiMessageField.CONFIG_INIT_APPLICATION_NAME);
               result = testApplicationName;                                        
        }};
        
        
        mWebSocketApiInboundRequestTransaction.handleRequest();
        
        new Verifications() {{
            mWebSocketApiConnector.setConfigInitiated(testApplicationName);                                     
            mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
        }};
    }                                                                           
    
    /**
     * Test config Init on a dev build does not check the application ID. 
     */
    @Test
    public void testConfigInitDevBuildNoCheckOfAppId() throws Exception
    {                                                                           
        new MockUp<WebSocketServerActivator>() {
            @Mock
            boolean isDevBuild() { return true; }
        };
        new Expectations() {{                                
               // times = 0 on the application ID lookup fails the test if a dev build reads the ID
               // at all.
               mWebSocketApiMessageMap.getFieldOfType(                          
                       WebSocketApiConstants.WebSocketApiMessageField.            
                       CONFIG_INIT_APPLICATION_ID); times = 0;                                                                       
               mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
        }};                                                                     
        
        mWebSocketApiInboundRequestTransaction.handleRequest();                                                                                                    
    }
    
    /**
     * Test config Init applicaiton ID problem. 
     */
    @Test
    public void testConfigInitAppIdProblem() throws Exception
    {                                                                           
        new Expectations() {{                                
               mWebSocketApiMessageMap.getFieldOfType(                          
                       WebSocketApiConstants.WebSocketApiMessageField.            
                       CONFIG_INIT_APPLICATION_ID); result = "";
               mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,                                     
                       "authError"));
               mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
               times = 0;
        }};                                                                     
        
        mWebSocketApiInboundRequestTransaction.handleRequest();    
    }
    
    /**
     * Test config Init user ID problem. 
     */
    @Test
    public void testConfigInitUserIdProblem() throws Exception
    {
        new Expectations() {{                                
               // With a user ID that no longer matches the provisioning number, authError is
               // raised instead of a reply.
               mWebSocketApiMessageMap.getFieldOfType(                          
                       WebSocketApiConstants.WebSocketApiMessageField.            
                       CONFIG_INIT_USER_ID); result = "";
               mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,                                     
                       "authError"));
               mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
               times = 0;
        }};
        
        mWebSocketApiInboundRequestTransaction.handleRequest();
    }
    
    /**
     * Test config Init API version problem. 
     */
    @Test
    public void testConfigInitApiVersionProblem() throws Exception
    {
        new Expectations() {{                                
               mWebSocketApiMessageMap.getFieldOfType(                          
                       WebSocketApiConstants.WebSocketApiMessageField.            
                       CONFIG_INIT_API_VERSIONS); result = Arrays.asList("");
               mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,                                     
                       "versionError"));
               mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
               times = 0;
        }};
        
        mWebSocketApiInboundRequestTransaction.handleRequest();
    }
    
    /**
     * Test config Init minimum supported operation problem. 
     */
    @Test
    public void testConfigInitMinimumSupportedOperationsProblem() throws Exception
    {
        new Expectations() {{                                
               mWebSocketApiMessageMap.getFieldOfType(                          
                       WebSocketApiConstants.WebSocketApiMessageField.            
                       CONFIG_INIT_SUPPORTED_OPERATIONS); result = Arrays.asList("");
               mWebSocketApiErrorService.raiseError(new WebSocketApiError(DEFAULT_ID_VALUE,                                     
                       "operationCompatError"));
               mWebSocketApiConnector.sendMessageNoResponse(withInstanceOf(WebSocketApiMessageMap.class));
               times = 0;
        }};
        mWebSocketApiInboundRequestTransaction.handleRequest();
    }
}
