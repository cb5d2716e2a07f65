package net.java.dalvinix.communicator.plugin.conference.impls;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A {@link MockUp} for the parts of the {@link DesktopUtilActivator} class
 * we want to mock
 */
public final class DesktopUtilActivatorExpectations extends MockUp<DesktopUtilActivator>
{

    private ResourceManagementService resourceManagementService;
    
    private BufferedImageFuture bufferedImageFuture;
    
    public DesktopUtilActivatorExpectations(ServiceMap serviceMap)
    {
        // Only the static getters faked below are replaced; the rest of
        // DesktopUtilActivator stays real.
        resourceManagementService = (ResourceManagementService)serviceMap.get("ResourceManagementService");
        bufferedImageFuture = (BufferedImageFuture)serviceMap.get("BufferedImageFuture");
    }

    // Stub the activator's static getters. Services missing from the service map
    // are returned as null.
    @Mock
    public ResourceManagementService getResources()
    {
        return resourceManagementService;
    }

    // No UI service or image loader is provided; callers receive null.
    @Mock
    public UIService getUIService()
    {
        return null;
    }

    // Matches any image key and always returns the same future from the service map.
    @Mock
    public BufferedImageFuture getImage(String imageID)
    {
        return bufferedImageFuture;
    }

    @Mock
    public ImageLoaderService getImageLoaderService()
    {
        return null;
    }
}
