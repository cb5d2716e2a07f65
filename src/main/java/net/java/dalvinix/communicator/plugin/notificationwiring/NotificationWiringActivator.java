/*
 * Starts a NotificationManager when the bundle starts and keeps the bundle context in a static
 * field, from which the static getters look up the notification, UI, resource and conference
 * services.
 */
package net.java.dalvinix.communicator.plugin.notificationwiring;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the NotificationManager, which turns the calls and messages of the
 * protocol providers into notifications.
 */
public class NotificationWiringActivator
    implements BundleActivator
{
    private static BundleContext sContext;

    @Override
    public void start(BundleContext context)
    {
        // Stored before the manager starts, so getters called during its start already have a
        // context.
        sContext = context;
        new NotificationManager().start(context);
    }

    /**
     * Does nothing, so sContext keeps the stopped bundle's context.
     */
    @Override
    public void stop(BundleContext context)
    {
    }

    public static NotificationService getNotificationService()
    {
        // Looks the service up on every call; no getter here caches its result.
        return ServiceUtils.getService(sContext, NotificationService.class);
    }

    public static UIService getUIService()
    {
        return ServiceUtils.getService(sContext, UIService.class);
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(sContext, ResourceManagementService.class);
    }

    public static ConferenceService getConferenceService()
    {
        return ServiceUtils.getService(sContext, ConferenceService.class);
    }
}
