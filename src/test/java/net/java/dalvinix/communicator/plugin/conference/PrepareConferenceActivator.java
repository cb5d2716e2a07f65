/*
 * Gives tests one static mock of ConferenceActivator whose service getters return the services
 * stored in a ServiceMap. Each service is fetched by the simple name of its interface, cast, and
 * then returned by the matching getter. The caller owns the returned MockedStatic and must close
 * it. While it is open, any ConferenceActivator static method not stubbed here returns Mockito
 * defaults.
 */
package net.java.dalvinix.communicator.plugin.conference;

import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareConferenceActivator
{
    public static MockedStatic<ConferenceActivator> prepareMocks(
            ServiceMap serviceMap)
    {
        // Each entry is cast to its interface, so an entry of the wrong type under one of these
        // keys throws ClassCastException here, before any stubbing happens.
        WISPAService wispaService = (WISPAService) serviceMap.get(
                "WISPAService");
        ResourceManagementService resourceManagementService =
                (ResourceManagementService) serviceMap.get(
                        "ResourceManagementService");
        NotificationService notificationService =
                (NotificationService) serviceMap.get("NotificationService");
        InsightsService insightsService =
                (InsightsService) serviceMap.get("InsightsService");
        ConfigurationService configurationService =
                (ConfigurationService) serviceMap.get("ConfigurationService");
        ThreadingService threadingService =
                (ThreadingService) serviceMap.get("ThreadingService");
        MetaContactListService metaContactListService =
                (MetaContactListService) serviceMap.get(
                        "MetaContactListService");
        ClassOfServiceService cosService =
                (ClassOfServiceService) serviceMap.get("ClassOfServiceService");
        GlobalDisplayDetailsService globalDisplayDetailsService =
                (GlobalDisplayDetailsService) serviceMap.get(
                        "GlobalDisplayDetailsService");

        // Opening this fails if the calling thread already has a static mock of
        // ConferenceActivator open, so callers must not mock the class themselves as well.
        MockedStatic<ConferenceActivator>
                conferenceActivatorMockedStatic = Mockito.mockStatic(
                ConferenceActivator.class);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getInsightsService)
                .thenReturn(insightsService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getConfigService)
                .thenReturn(configurationService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getThreadingService)
                .thenReturn(threadingService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getResources)
                .thenReturn(resourceManagementService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getNotificationService)
                .thenReturn(notificationService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getWISPAService)
                .thenReturn(wispaService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getContactListService)
                .thenReturn(metaContactListService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getCosService)
                .thenReturn(cosService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getGlobalDisplayDetailsService)
                .thenReturn(globalDisplayDetailsService);

        // The mock stays open after return, so until the caller closes it the ConferenceActivator
        // statics stay stubbed for the rest of that thread.
        return conferenceActivatorMockedStatic;
    }
}
