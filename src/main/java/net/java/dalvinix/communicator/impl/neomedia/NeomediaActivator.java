/*
 * Starts and stops the media layer as an OSGi bundle. Start keeps the bundle context in a static
 * field, builds and registers the media service, logs the selected audio devices and hooks the
 * device notice listener onto the device configuration; stop undoes the hook and the registration.
 * The static getters let other classes of the package, such as the device listener, reach the
 * context and look up shared services lazily through it.
 */
package net.java.dalvinix.communicator.impl.neomedia;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the media layer: registers the MediaService, applies the audio
 * devices selected in config and listens for device changes to tell the
 * user of them.
 */
public class NeomediaActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(NeomediaActivator.class);

    private static BundleContext bundleContext;

    private static MediaServiceImpl mediaService;

    private static ConfigurationService configurationService;

    private static ResourceManagementService resources;

    private ServiceRegistration<MediaService> registration;

    private AudioDeviceConfigurationListener deviceListener;

    @Override
    public void start(BundleContext context)
    {
        // This must come first, because getConfigurationService below, and getResources called by
        // the listener's constructor, look their services up through this context.
        bundleContext = context;
        mediaService = new MediaServiceImpl(getConfigurationService());
        registration = context.registerService(MediaService.class, mediaService, null);

        DeviceConfiguration deviceConfiguration = mediaService.getDeviceConfiguration();
        // The audio system may be null, and then no devices are logged.
        if (deviceConfiguration.getAudioSystem() != null)
        {
            logger.info("Audio capture device: " + deviceConfiguration.getAudioSystem()
                .getAndRefreshSelectedDevice(DataFlow.CAPTURE));
            logger.info("Audio playback device: " + deviceConfiguration.getAudioSystem()
                .getAndRefreshSelectedDevice(DataFlow.PLAYBACK));
        }
        // With a null form, the listener's notices name no configuration form.
        deviceListener = new AudioDeviceConfigurationListener(null);
        deviceConfiguration.addPropertyChangeListener(deviceListener);
        logger.info("Media service registered");
    }

    @Override
    public void stop(BundleContext context)
    {
        // Both are null if start never ran; the listener is detached before the service is
        // unregistered and dropped.
        if (mediaService != null && deviceListener != null)
            mediaService.getDeviceConfiguration().removePropertyChangeListener(deviceListener);
        if (registration != null)
            registration.unregister();
        registration = null;
        // After this, getMediaServiceImpl and getBundleContext return null, while the cached
        // configuration and resource services stay set.
        mediaService = null;
        bundleContext = null;
    }

    /**
     * @return the bundle context of the media layer
     */
    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * @return the media service started by this activator, or null
     */
    public static MediaServiceImpl getMediaServiceImpl()
    {
        return mediaService;
    }

    /**
     * @return the configuration service, or null
     */
    public static ConfigurationService getConfigurationService()
    {
        // The service is looked up once and cached; while the lookup returns null, each call tries
        // again.
        if (configurationService == null)
            configurationService
                = ServiceUtils.getService(bundleContext, ConfigurationService.class);
        return configurationService;
    }

    /**
     * @return the resource service, or null
     */
    public static ResourceManagementService getResources()
    {
        if (resources == null)
            resources = ServiceUtils.getService(bundleContext, ResourceManagementService.class);
        return resources;
    }
}
