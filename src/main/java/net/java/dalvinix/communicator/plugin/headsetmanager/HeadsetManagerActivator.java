/*
 * OSGi bundle activator that creates the headset manager, registers it as the
 * HeadsetManagerService and subscribes it to audio system property changes when a media service is
 * present. Only then does it start the manager. The bundle context and services are kept in static
 * fields so the rest of the plugin can reach them through static getters. Configuration, resource
 * and conference services are looked up only on first request and then cached.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HeadsetManagerActivator implements BundleActivator {
    /**
     * The logger.
     */
    private final static Logger logger =
            Logger.getLogger(HeadsetManagerActivator.class);

    /**
     * The HeadsetManager instance.
     */
    private static HeadsetManagerImpl headsetManager = null;

    /**
     * The currently valid bundle context.
     */
    private static BundleContext bundleContext;

    /**
     * The currently valid device configuration.
     */
    private static DeviceConfiguration deviceConfiguration = null;

    /**
     * Configuration.
     */
    private static ConfigurationService configurationService = null;

    /**
     * Resources.
     */
    private static ResourceManagementService resourceService = null;

    /**
     * ConferenceService
     */
    private static ConferenceService conferenceService = null;

    @Override
    public void start(BundleContext context) {
        logger.debug("Service Impl: " + this.getClass().getName() + " [  STARTED ]");
        // Saved first because every lazy getter below looks services up through this context.
        bundleContext = context;

        // create and register the headset manager
        headsetManager = new HeadsetManagerImpl();
        bundleContext.registerService(HeadsetManagerService.class.getName(),
                headsetManager, null);

        MediaService mediaService =
                ServiceUtils.getService(bundleContext, MediaService.class);
        // Without a media service, deviceConfiguration stays null and the manager gets no audio
        // system events.
        if (mediaService != null) {
            deviceConfiguration = mediaService.getDeviceConfiguration();
            deviceConfiguration.getAudioSystem()
                    .addPropertyChangeListener(headsetManager);
        }

        // The listener is attached before this call, so property events can reach the manager
        // before it has started.
        headsetManager.start();

        logger.debug("Service Impl: " + this.getClass().getName() + " [REGISTERED]");
    }

    /**
     * Null until start() has found a MediaService.
     */
    public static DeviceConfiguration getDeviceConfiguration()
    {
        return deviceConfiguration;
    }

    public static ConfigurationService getConfigurationService()
    {
        // A null lookup result is not cached, so the next call tries again; a non-null result is
        // kept for good.
        if(configurationService == null)
            configurationService = ServiceUtils.getService(
                    bundleContext,
                    ConfigurationService.class);
        return configurationService;
    }

    public static ResourceManagementService getResources()
    {
        if(resourceService == null)
            resourceService = ServiceUtils.getService(
                    bundleContext,
                    ResourceManagementService.class);
        return resourceService;
    }

    public static ConferenceService getConferenceService() {
        // Same pattern as above: a null result is retried on the next call.
        if (conferenceService == null) {
            conferenceService =
                    ServiceUtils.getService(bundleContext,
                            ConferenceService.class);
        }
        return conferenceService;
    }

    /**
     * Null before start() and after stop().
     */
    public static HeadsetManagerService getHeadsetManager()
    {
        return headsetManager;
    }

    @Override
    public void stop(BundleContext context)
    {
        logger.debug("Service Impl: " + this.getClass().getName() + " [  STOPPED ]");

        // Only the static reference is cleared, so getHeadsetManager() returns null afterwards
        // while the cached services keep their values.
        if(headsetManager != null)
        {
            headsetManager = null;
        }
    }
}
