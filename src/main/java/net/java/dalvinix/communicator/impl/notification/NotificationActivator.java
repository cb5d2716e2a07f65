/*
 * Builds the notification service with a sound handler and a popup handler, each given the bundle
 * context, and registers it; stop does nothing.
 */
package net.java.dalvinix.communicator.impl.notification;

import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the NotificationService, with the handlers that play sounds and
 * that show popups (through the SystrayService).
 */
public class NotificationActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(NotificationActivator.class);

    @Override
    public void start(BundleContext context)
    {
        NotificationServiceImpl service = new NotificationServiceImpl();
        // Both handlers are added before registration, so a client that finds the service already
        // has both kinds handled; each is filed under its own action type.
        service.addActionHandler(new SoundNotificationHandlerImpl(context));
        service.addActionHandler(new PopupMessageNotificationHandlerImpl(context));
        context.registerService(NotificationService.class.getName(), service, null);
        logger.info("Notification service registered");
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
