package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

/**
 * Fakes GuiActivator's static service getters (JMockit) for the current test
 * so that they hand out the services held in a ServiceMap (null for those it
 * lacks). The GUI's bundle context is the map's BundleContext, or null.
 */
public class GuiActivatorExpectations
    extends MockUp<GuiActivator>
{
    private final ServiceMap serviceMap;

    public GuiActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
        GuiActivator.bundleContext = serviceMap.<BundleContext>get("BundleContext");
    }

    @Mock
    public ImageLoaderService getImageLoaderService()
    {
        return serviceMap.get("ImageLoaderService");
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return serviceMap.get("ResourceManagementService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return serviceMap.get("ConfigurationService");
    }

    @Mock
    public ThreadingService getThreadingService()
    {
        return serviceMap.get("ThreadingService");
    }

    @Mock
    public MetaContactListService getContactListService()
    {
        return serviceMap.get("MetaContactListService");
    }

    @Mock
    public NotificationService getNotificationService()
    {
        return serviceMap.get("NotificationService");
    }
}
