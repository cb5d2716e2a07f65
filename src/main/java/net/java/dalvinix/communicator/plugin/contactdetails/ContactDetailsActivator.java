package net.java.dalvinix.communicator.plugin.contactdetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.gui.ContactChooserService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ViewContactService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Starts the contact details plugin: once the contact list and the
 * configuration are there, registers the services that show, add and edit
 * contacts and watch them until they are available, and the View, Edit and
 * "notify when available" items of the contact right-click menu.
 */
public class ContactDetailsActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(ContactDetailsActivator.class);

    private static BundleContext sBundleContext;
    private static UIService sUIService;
    private static MetaContactListService sContactListService;
    private static ConfigurationService sConfigService;
    private static AnalyticsService sAnalyticsService;
    private static ContactChooserService sContactChooserService;
    private static ImageLoaderService sImageLoaderService;
    private static NotifyWhenAvailableService sNwaService;
    private static PhoneNumberUtilsService sPhoneNumberUtils;
    private static ResourceManagementService sResources;

    @Override
    public void start(BundleContext bundleContext)
    {
        sBundleContext = bundleContext;

        // The "notify when available" service listens to the contact list from
        // its constructor, and the menu items read it when they are made.
        ServiceUtils.getServices(bundleContext,
            new Class<?>[] {MetaContactListService.class, ConfigurationService.class},
            () -> registerServices(bundleContext));
    }

    /**
     * Registers the services and the menu items of the plugin.
     *
     * @param bundleContext the bundle context
     */
    private static void registerServices(BundleContext bundleContext)
    {
        sLog.info("Registering contact details services");
        sNwaService = new NotifyWhenAvailableServiceImpl();
        bundleContext.registerService(NotifyWhenAvailableService.class.getName(), sNwaService, null);
        bundleContext.registerService(ManageContactService.class.getName(),
                                      new ManageContactServiceImpl(), null);
        bundleContext.registerService(ViewContactService.class.getName(),
                                      new ViewContactServiceImpl(), null);

        Hashtable<String, String> filter = new Hashtable<>();
        filter.put(Container.CONTAINER_ID, Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU.getID());
        for (PluginComponent item : new PluginComponent[] {
            new ViewContactMenuItem(), new EditContactMenuItem(), new AlertContactMenuItem()})
        {
            bundleContext.registerService(PluginComponent.class.getName(), item, filter);
        }
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    /**
     * @return the bundle context
     */
    public static BundleContext getBundleContext()
    {
        return sBundleContext;
    }

    /**
     * @return the UI service
     */
    public static UIService getUIService()
    {
        if (sUIService == null)
        {
            sUIService = ServiceUtils.getService(sBundleContext, UIService.class);
        }
        return sUIService;
    }

    /**
     * @return the contact list service
     */
    public static MetaContactListService getContactListService()
    {
        if (sContactListService == null)
        {
            sContactListService = ServiceUtils.getService(sBundleContext, MetaContactListService.class);
        }
        return sContactListService;
    }

    /**
     * @return the configuration service
     */
    public static ConfigurationService getConfigurationService()
    {
        if (sConfigService == null)
        {
            sConfigService = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    /**
     * @return the analytics service
     */
    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    /**
     * @return the service that lets the user choose a contact
     */
    public static ContactChooserService getContactChooserService()
    {
        if (sContactChooserService == null)
        {
            sContactChooserService = ServiceUtils.getService(sBundleContext, ContactChooserService.class);
        }
        return sContactChooserService;
    }

    /**
     * @return the image loader service
     */
    public static ImageLoaderService getImageLoaderService()
    {
        if (sImageLoaderService == null)
        {
            sImageLoaderService = ServiceUtils.getService(sBundleContext, ImageLoaderService.class);
        }
        return sImageLoaderService;
    }

    /**
     * @return the "notify when available" service
     */
    public static NotifyWhenAvailableService getNotifyWhenAvailableService()
    {
        if (sNwaService == null)
        {
            sNwaService = ServiceUtils.getService(sBundleContext, NotifyWhenAvailableService.class);
        }
        return sNwaService;
    }

    /**
     * @return the phone number utilities
     */
    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (sPhoneNumberUtils == null)
        {
            sPhoneNumberUtils = ServiceUtils.getService(sBundleContext, PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtils;
    }

    /**
     * @return the phone number utilities
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return getPhoneNumberUtilsService();
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResources()
    {
        if (sResources == null)
        {
            sResources = ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
        }
        return sResources;
    }

    /**
     * Returns the registered protocol providers that have an operation set.
     *
     * @param opSetClass the operation set
     * @return the providers, maybe empty
     */
    public static List<ProtocolProviderService> getProviders(Class<? extends OperationSet> opSetClass)
    {
        List<ProtocolProviderService> providers = new ArrayList<>();
        try
        {
            ServiceReference<?>[] refs = sBundleContext.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    ProtocolProviderService pps = (ProtocolProviderService) sBundleContext.getService(ref);
                    if (pps.getOperationSet(opSetClass) != null)
                    {
                        providers.add(pps);
                    }
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Could not look up protocol providers", e);
        }
        return providers;
    }
}
