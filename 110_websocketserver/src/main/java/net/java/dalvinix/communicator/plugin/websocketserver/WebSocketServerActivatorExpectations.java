package net.java.dalvinix.communicator.plugin.websocketserver;

import mockit.Expectations;

import org.jitsi.impl.unittest.ServiceMap;

public class WebSocketServerActivatorExpectations
{
    /**
     * Get generic, optional expectations for the services provided by the
     * WebSocketServerActivator
     *
     * @param serviceMap a map that provides service instances to the
     *                   WebSocketServerActivator
     */
    public static void getExpectations(final ServiceMap serviceMap)
    {
        // Passing the class makes this a partial mock, so only the static getters recorded below
        // are replaced and other activator methods keep their real behaviour.
        new Expectations(WebSocketServerActivator.class)
        {{
            WebSocketServerActivator.getWebSocketApiEventService();
            result = serviceMap.get("WebSocketApiEventService");
            // minTimes of zero keeps each expectation optional, so tests that never call a getter
            // still pass.
            minTimes = 0;

            WebSocketServerActivator.getWebSocketApiErrorService();
            result = serviceMap.get("WebSocketApiErrorService");
            minTimes = 0;

            WebSocketServerActivator.getResourceManagementService();
            result = serviceMap.get("ResourceManagementService");
            minTimes = 0;

            WebSocketServerActivator.getProvisioningService();
            result = serviceMap.get("ProvisioningService");
            minTimes = 0;

            WebSocketServerActivator.getWebSocketTelephonyHandlerService();
            // The map key is the implementation name, not the getter's name, so it must match how
            // tests fill the map.
            result = serviceMap.get("WebSocketApiRequestHandlerTelephonyServiceImpl");
            minTimes = 0;

            WebSocketServerActivator.getPhoneNumberUtilsService();
            result = serviceMap.get("PhoneNumberUtilsService");
            minTimes = 0;

            // Always reports a non-dev build.
            WebSocketServerActivator.isDevBuild();
            result = false;
            minTimes = 0;
        }};
    }
}
