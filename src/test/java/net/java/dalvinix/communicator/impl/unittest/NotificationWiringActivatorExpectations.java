/*
 * Supplies a JMockit fake of NotificationWiringActivator. Its four @Mock methods replace the
 * static getters of the same name, and each one looks up a fixed key in the ServiceMap when it is
 * called. Unlike the GUI fake, it leaves every bundle context untouched.
 */
package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.plugin.notificationwiring.NotificationWiringActivator;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.notification.NotificationService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Fakes NotificationWiringActivator's static service getters (JMockit) for the
 * current test so that they hand out the services held in a ServiceMap.
 */
public class NotificationWiringActivatorExpectations
    extends MockUp<NotificationWiringActivator>
{
    private final ServiceMap serviceMap;

    public NotificationWiringActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }

    @Mock
    public NotificationService getNotificationService()
    {
        return serviceMap.get("NotificationService");
    }

    @Mock
    public UIService getUIService()
    {
        // This reads the UIService key, while the GUI fake's getUIService reads
        // StandardUIServiceImpl, so a test using both fakes needs both entries.
        return serviceMap.get("UIService");
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return serviceMap.get("ResourceManagementService");
    }

    @Mock
    public ConferenceService getConferenceService()
    {
        return serviceMap.get("ConferenceService");
    }
}
