/*
 * Lets tests feed WebSocketServerActivator's services from a ServiceMap rather than a running
 * framework. Calling getExpectations with a filled map fakes the activator's service getters so
 * each returns the map entry under a fixed string key, and fakes isDevBuild to return false. Tests
 * must call it before running code that reaches these getters.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiErrorService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiEventService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestHandlerTelephonyService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;

public class WebSocketServerActivatorExpectations
{
    /**
     * Makes WebSocketServerActivator's static getters return the services in the map (a MockUp:
     * JMockit 1.49 has no partial mocking of a class's statics).
     */
    public static void getExpectations(final ServiceMap serviceMap)
    {
        // Creating the MockUp applies the fakes at once; each @Mock method stands in for the
        // same-named method of WebSocketServerActivator.
        new MockUp<WebSocketServerActivator>()
        {
            @Mock
            WebSocketApiEventService getWebSocketApiEventService()
            {
                // Keys must match exactly the names under which the test registered its services.
                return serviceMap.get("WebSocketApiEventService");
            }

            @Mock
            WebSocketApiErrorService getWebSocketApiErrorService()
            {
                return serviceMap.get("WebSocketApiErrorService");
            }

            @Mock
            ResourceManagementService getResourceManagementService()
            {
                return serviceMap.get("ResourceManagementService");
            }

            @Mock
            ProvisioningService getProvisioningService()
            {
                return serviceMap.get("ProvisioningService");
            }

            @Mock
            WebSocketApiRequestHandlerTelephonyService getWebSocketTelephonyHandlerService()
            {
                // This key carries an Impl suffix unlike the others, so tests must register the
                // telephony handler under that exact name.
                return serviceMap.get("WebSocketApiRequestHandlerTelephonyServiceImpl");
            }

            @Mock
            PhoneNumberUtilsService getPhoneNumberUtilsService()
            {
                return serviceMap.get("PhoneNumberUtilsService");
            }

            @Mock
            boolean isDevBuild()
            {
                // Pinned to false so tests always see the non-development behaviour, whatever the
                // real build.
                return false;
            }
        };
    }
}
