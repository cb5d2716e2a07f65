package net.java.dalvinix.communicator.plugin.conference.impls;

import mockit.NonStrictExpectations;

import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A {@link NonStrictExpectations} for the parts of the {@link DesktopUtilActivator} class
 * we want to mock
 */
public final class DesktopUtilActivatorExpectations extends NonStrictExpectations
{

    private ResourceManagementService resourceManagementService;
    
    private BufferedImageFuture bufferedImageFuture;
    
    public DesktopUtilActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing the class partially mocks DesktopUtilActivator, so only the static calls
        // recorded below are stubbed.
        super(DesktopUtilActivator.class);
        
        resourceManagementService = (ResourceManagementService)serviceMap.get("ResourceManagementService");
        bufferedImageFuture = (BufferedImageFuture)serviceMap.get("BufferedImageFuture");
        
        // Stub the activator's static getters. Services missing from the service map
        // are returned as null.
        {
            DesktopUtilActivator.getResources();
            
            result = resourceManagementService;
            minTimes = 0;  // not expected to be called every run
        }
        {
            DesktopUtilActivator.getUIService();
            // No UI service or image loader is provided; callers receive null.
            result = null;
            minTimes = 0;
        }
        {
            // Matches any image key and always returns the same future from the service map.
            DesktopUtilActivator.getImage(anyString);
            
            result = bufferedImageFuture;
            minTimes = 0;
        }
        {
            DesktopUtilActivator.getImageLoaderService();
            result = null;
            minTimes = 0;
        }
    }
}
