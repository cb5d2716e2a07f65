package net.java.dalvinix.communicator.impl.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the GUI. Gives the GUI classes the services they use.
 */
public class GuiActivator
    implements BundleActivator
{
    /**
     * The bundle context of the GUI.
     */
    public static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
        throws Exception
    {
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context)
        throws Exception
    {
    }

    /**
     * @return the image loader service
     */
    public static ImageLoaderService getImageLoaderService()
    {
        return ServiceUtils.getService(bundleContext, ImageLoaderService.class);
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }

    /**
     * @return the configuration service
     */
    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }

    /**
     * @return the threading service
     */
    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(bundleContext, ThreadingService.class);
    }

    /**
     * @return the meta contact list service
     */
    public static MetaContactListService getContactListService()
    {
        return ServiceUtils.getService(bundleContext, MetaContactListService.class);
    }

    /**
     * @return the notification service
     */
    public static NotificationService getNotificationService()
    {
        return ServiceUtils.getService(bundleContext, NotificationService.class);
    }

    /**
     * @return the phone number utils service
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
    }
}
