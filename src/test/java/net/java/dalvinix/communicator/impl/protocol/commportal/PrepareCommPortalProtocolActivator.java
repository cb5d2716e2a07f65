/*
 * Opens a static mock of CommPortalProtocolActivator whose service getters return the services
 * read from a ServiceMap. Callers fill the map first, call prepareMocks, and must close the
 * returned MockedStatic themselves, usually in an @After method.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareCommPortalProtocolActivator
{
    public static MockedStatic<CommPortalProtocolActivator> prepareMocks(
            ServiceMap serviceMap)
    {
        // Each service is read from the map by a fixed name string and cast to its interface; an
        // entry of the wrong type under one of these names fails here with a ClassCastException.
        ResourceManagementService resources = (ResourceManagementService) serviceMap.get("ResourceManagementService");
        ConfigurationService config = (ConfigurationService) serviceMap.get("ConfigurationService");
        CommPortalService commPortal = (CommPortalService) serviceMap.get("CommPortalService");
        AnalyticsService analytics = (AnalyticsService) serviceMap.get("AnalyticsService");
        ClassOfServiceService classOfService = (ClassOfServiceService) serviceMap.get("ClassOfServiceService");
        MetaContactListService metaContact = (MetaContactListService) serviceMap.get("MetaContactListService");
        ThreadingService threading = (ThreadingService) serviceMap.get("ThreadingService");
        PhoneNumberUtilsService phoneNumber = (PhoneNumberUtilsService) serviceMap.get("PhoneNumberUtilsService");

        // The static mock holds for the current thread until the returned handle is closed;
        // opening another one for this class on the same thread first fails.
        MockedStatic<CommPortalProtocolActivator>
                commPortalProtocolActivatorMockedStatic
                = Mockito.mockStatic(CommPortalProtocolActivator.class);
        // Each getter is stubbed to return the object read above. Activator statics not stubbed
        // here give Mockito's default answer instead of running real code.
        commPortalProtocolActivatorMockedStatic.when(
                        CommPortalProtocolActivator::getResourceService)
                .thenReturn(resources);
        commPortalProtocolActivatorMockedStatic.when(
                CommPortalProtocolActivator::getConfigService)
                .thenReturn(config);
        commPortalProtocolActivatorMockedStatic.when(
                CommPortalProtocolActivator::getCommPortalService)
                .thenReturn(commPortal);
        commPortalProtocolActivatorMockedStatic.when(
                CommPortalProtocolActivator::getAnalyticsService)
                .thenReturn(analytics);
        commPortalProtocolActivatorMockedStatic.when(
                CommPortalProtocolActivator::getCosService)
                .thenReturn(classOfService);
        commPortalProtocolActivatorMockedStatic.when(
                        CommPortalProtocolActivator::getMetaContactListService)
                .thenReturn(metaContact);
        commPortalProtocolActivatorMockedStatic.when(
                        CommPortalProtocolActivator::getThreadingService)
                .thenReturn(threading);
        commPortalProtocolActivatorMockedStatic.when(
                        CommPortalProtocolActivator::getPhoneNumberUtils)
                .thenReturn(phoneNumber);

        // Ownership passes to the caller, who is responsible for closing the handle.
        return commPortalProtocolActivatorMockedStatic;
    }
}
