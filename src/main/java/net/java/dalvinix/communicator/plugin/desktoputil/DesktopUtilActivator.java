/*
 * Keeps the bundle context it is started with in a static field and offers static lookups of the
 * services the desktop widgets use. Each getter asks ServiceUtils for its service through that
 * context on every call, so no service is held in this class and one registered later is still
 * found. start must have run before any getter is used; CrmButtonSetter checks bundleContext for
 * null before its own lookup.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the shared Swing widgets of the program and gives them the services
 * they use.
 */
public class DesktopUtilActivator
    implements BundleActivator
{
    private static final Logger logger
        = Logger.getLogger(DesktopUtilActivator.class);

    /**
     * Set by start and never cleared, since stop does nothing; it is shared by every static getter
     * here and read directly by ErrorDialog and CrmButtonSetter.
     */
    public static BundleContext bundleContext;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Desktop util bundle starting");
        // Until this runs, bundleContext is null and every lookup below goes through a null
        // context.
        bundleContext = context;
    }

    /**
     * Releases nothing: the stored context stays set after the bundle stops.
     */
    @Override
    public void stop(BundleContext context)
    {
    }

    public static ResourceManagementService getResources()
    {
        // Looked up anew on each call; CrmButtonSetter handles a null result by giving its button
        // no text.
        return ServiceUtils.getService(bundleContext,
                                       ResourceManagementService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext,
                                       ConfigurationService.class);
    }

    public static UIService getUIService()
    {
        return ServiceUtils.getService(bundleContext, UIService.class);
    }

    public static ImageLoaderService getImageLoaderService()
    {
        return ServiceUtils.getService(bundleContext, ImageLoaderService.class);
    }

    public static WISPAService getWISPAService()
    {
        return ServiceUtils.getService(bundleContext, WISPAService.class);
    }

    public static CredentialsStorageService getCredentialsService()
    {
        return ServiceUtils.getService(bundleContext,
                                       CredentialsStorageService.class);
    }

    public static InsightsService getInsightsService()
    {
        return ServiceUtils.getService(bundleContext, InsightsService.class);
    }

    public static CDAPService getCdapService()
    {
        return ServiceUtils.getService(bundleContext, CDAPService.class);
    }

    public static CommPortalService getCommPortalService()
    {
        return ServiceUtils.getService(bundleContext, CommPortalService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext,
                                       PhoneNumberUtilsService.class);
    }

    /**
     * The image of the given resource key.
     *
     * @param imageID the key of the image in the resources
     * @return the image, loaded when first needed
     */
    public static BufferedImageFuture getImage(String imageID)
    {
        // Dereferences getResources() directly, so the resource service must be registered before
        // this is called; the result is a future whose image is loaded when first resolved.
        return getResources().getBufferedImage(imageID);
    }
}
