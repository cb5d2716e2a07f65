package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.commportal.bg.ProtocolProviderFactoryBGContactsImpl;
import net.java.dalvinix.communicator.impl.protocol.commportal.ctd.ProtocolProviderFactoryCtdImpl;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.ContactSyncBarService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator for the bundle with protocols that allow connecting to EAS/CP.
 * Registers 3 new Protocols providers
 * <ul>
 * <li>CP
 * <li>BG
 * <li>CTD
 * </ul>
 */
public class CommPortalProtocolActivator implements BundleActivator
{
    /**
     * If the EAS region is undefined, the default region to pass to
     * libphonenumber (this is the country code to assume if a phone number
     * doesn't include a country code).
     */
    protected static final String DEFAULT_REGION_CODE = "US";

    /**
     * Property giving the EAS_REGION
     */
    private static final String EAS_REGION_KEY =
            "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";

    /**
     * Our class logger.
     */
    private static Logger sLog =
        Logger.getLogger(CommPortalProtocolActivator.class);

    /**
     * These caches are filled lazily by the getters below and are never cleared, so a service
     * looked up once stays cached across stop and start.
     */
    private static CommPortalService sCommPortalService;
    private static ResourceManagementService sResourceService;
    private static MetaContactListService sContactList;
    private static PhoneNumberUtilsService sPhoneNumberUtils;
    private static ConfigurationService sConfig;
    private static ContactSyncBarService sContactSyncComponent;
    private static ClassOfServiceService sCosService;
    private static ShutdownService sShutdownService;

    /**
     * BundleContext instance.
     */
    private static BundleContext sBundleContext;

    /**
     * The <tt>ServiceRegistration</tt> for the
     * <code>ProtocolProviderFactory</code> implementation.
     */
    private ServiceRegistration<?> mServiceRegistration;

    /**
     * The <tt>ServiceRegistration</tt>s for every registered
     * <code>ProtocolProviderFactory</code> implementation.
     */
    private final List<ServiceRegistration<?>> mServiceRegistrations =
        new ArrayList<ServiceRegistration<?>>();

    /**
     * Register the ProtocolProvider service.
     * @param context BundleContext
     */
    public void start(BundleContext context)
    {
        sLog.info("Starting the CP Protocol Activator");
        // This must be set before the factories are registered, because registerFactory registers
        // through sBundleContext rather than through the parameter.
        sBundleContext = context;
        registerFactory(new ProtocolProviderFactoryCPContactsImpl(context));
        registerFactory(new ProtocolProviderFactoryBGContactsImpl(context));
        registerFactory(new ProtocolProviderFactoryCtdImpl(context));
    }

    /**
     * Registers the ProtocolProviderFactory to the OSGi context.
     * @param providerFactory ProtocolProviderFactory.
     */
    private void registerFactory(final ProtocolProviderFactory providerFactory)
    {
        String name = providerFactory.getProtocolName();
        sLog.debug("Registering Factory with name " + name);

        // We need to specify the name of the protocol when
        // registering the service
        Dictionary<String, String> properties = new Hashtable<String, String>();
        // The protocol name is published as a service property so consumers can pick out one
        // factory among several registered under the same interface.
        properties.put(ProtocolProviderFactory.PROTOCOL_NAME, name);

        // register the service
        mServiceRegistration =
            sBundleContext.registerService(
                ProtocolProviderFactory.class.getName(),
                providerFactory,
                properties);
        mServiceRegistrations.add(mServiceRegistration);
    }

    /**
     * Stop and unregister the protocol provider factory service.
     * @param bundleContext BundleContext.
     */
    public void stop(final BundleContext bundleContext)
    {
        for (ServiceRegistration<?> registration : mServiceRegistrations)
        {
            registration.unregister();
        }
        mServiceRegistrations.clear();
    }

    /**
     * Learn from the current activator how to get hold of the CommPortalService object.
     *
     * @return  instance of CommPortalService interface.
     */
    public static CommPortalService getCommPortalService()
    {
        // If the lookup yields null, nothing is cached and the next call repeats the lookup.
        if (sCommPortalService == null)
        {
            sCommPortalService = ServiceUtils.getService(
                    sBundleContext,
                    CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Learn from the current activator how to get hold of the Resource Service.
     *
     * @return  instance of ResourceManagementService interface.
     */
    public static ResourceManagementService getResourceService()
    {
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(sBundleContext,
                    ResourceManagementService.class);
        }
        return sResourceService;
    }

    /**
     * Learn from the current activator how to get hold of the PhoneNumberUtils
     * Service.
     *
     * @return  instance of PhoneNumberUtilsService interface.
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        if (sPhoneNumberUtils == null)
        {
            sPhoneNumberUtils =
                ServiceUtils.getService(
                        sBundleContext,
                        PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtils;
    }

    /**
     * Looks up the MetaContactListService on first use and caches it, in the same way as the
     * getters above.
     */
    public static MetaContactListService getMetaContactListService()
    {
        if (sContactList == null)
        {
            sContactList = ServiceUtils.getService(sBundleContext,
                                                   MetaContactListService.class);
        }
        return sContactList;
    }

    /**
     * Learn from the current activator how to get hold of the configuration service.
     *
     * @return instance of ConfigurationService interface
     */
    public static ConfigurationService getConfigService()
    {
        if (sConfig == null)
        {
            sConfig = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        }

        return sConfig;
    }

    /**
     * Learn from the current activator how to get hold of the ContactSyncBarService object.
     *
     * @return  instance of ContactSyncBarService.
     */
    public static ContactSyncBarService getContactSyncBarService()
    {
        if (sContactSyncComponent == null)
        {
            sContactSyncComponent = ServiceUtils.getService(
                    sBundleContext, ContactSyncBarService.class);
        }
        return sContactSyncComponent;
    }

    /**
     * No default is applied here, and DEFAULT_REGION_CODE is not used. The value is returned
     * exactly as the configuration service gives it for EAS_REGION_KEY.
     */
    public static String getEASRegion()
    {
        ConfigurationService conf = getConfigService();
        String NumUserOptional = conf.global().getString(EAS_REGION_KEY);
        return NumUserOptional;
    }

    /**
     * Accessor for current BundleContext. Used for accessing services, factories etc.
     *
     * @return current BundleContext used to start the protocol provider.
     */
    public static BundleContext getBundleContext() {
        return sBundleContext;
    }

    /**
     * Learn from the current activator how to get hold of the ClassOfServiceService object
     *
     * @return instance of ClassOfServiceService interface
     */
    public static ClassOfServiceService getCosService() {
        if (sCosService == null) {
            sCosService = ServiceUtils.getService(sBundleContext, ClassOfServiceService.class);
        }

        return sCosService;
    }

    /**
     * Looks up the ShutdownService on first use and caches it. A null lookup is retried on the
     * next call.
     */
    public static ShutdownService getShutdownService()
    {
        if (sShutdownService ==null)
            sShutdownService =  ServiceUtils.getService(sBundleContext , ShutdownService.class) ;
        return sShutdownService;
    }
}
