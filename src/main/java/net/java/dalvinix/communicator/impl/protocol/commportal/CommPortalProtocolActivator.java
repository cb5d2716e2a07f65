/*
 * Registers the CommPortal protocol provider factories as OSGi services and also serves as a
 * static locator for the platform services the protocol code needs. start stores the bundle
 * context in a static field, then creates and registers three factories and keeps each
 * registration; stop unregisters them in the order they were added. Every static getter depends on
 * that stored context, so they can only be relied on after start has run. Each getter caches its
 * lookup result in a static field and repeats the lookup on later calls for as long as the cached
 * value is null.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.commportal.bg.ProtocolProviderFactoryBGContactsImpl;
import net.java.dalvinix.communicator.impl.protocol.commportal.ctd.ProtocolProviderFactoryCtdImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.ContactSyncBarService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiCrmService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the CommPortal protocol provider factories.
 */
public class CommPortalProtocolActivator implements BundleActivator
{
    /**
     * Fixed two-letter region code, visible to this package and to subclasses.
     */
    protected static final String DEFAULT_REGION_CODE = "US";
    /**
     * Key in the global configuration whose string value getEASRegion returns; the value itself is
     * not stored in this class.
     */
    private static final String
            EAS_REGION_KEY = "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";

    private static Logger sLog = Logger.getLogger(CommPortalProtocolActivator.class);

    /**
     * Cached service references, one per service type. Each stays null until its getter's lookup
     * finds something; a null result is not remembered, so the next call looks up again.
     */
    private static CommPortalService sCommPortalService;
    private static ResourceManagementService sResourceService;
    private static MetaContactListService sContactList;
    private static PhoneNumberUtilsService sPhoneNumberUtils;
    private static ConfigurationService sConfig;
    private static ContactSyncBarService sContactSyncComponent;
    private static ClassOfServiceService sCosService;
    private static ShutdownService sShutdownService;
    private static WebSocketApiCrmService sWebSocketApiCrmService;
    private static UIService sUIService;
    private static AnalyticsService sAnalyticsService;
    /**
     * Set by start and read by registerFactory, getBundleContext and every service lookup; it is
     * null until start has run.
     */
    private static BundleContext sBundleContext;
    private static ThreadingService sThreadingService;
    /**
     * The registrations of the three factories.
     */
    private final List<ServiceRegistration<?>> mServiceRegistrations = new ArrayList<>();

    /**
     * Starts this bundle. Creates one provider factory for each
     * protocol ("CP" contacts, "BG" background contacts and "CTD")
     */
    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the CP Protocol Activator");
        // This must be stored before the factories are registered, because registerFactory reads
        // the static context instead of taking it as a parameter.
        sBundleContext = context;

        // C protocol (i.e. Contacts)
        registerFactory(new ProtocolProviderFactoryCPContactsImpl(context));

        // BG protocol (i.e for BackGround contacts)
        registerFactory(new ProtocolProviderFactoryBGContactsImpl(context));

        // CTD protocol (i.e for Call and dial)
        registerFactory(new ProtocolProviderFactoryCtdImpl(context));
    }

    /**
     * Register a provider fctory with the OSGi
     */
    private void registerFactory(ProtocolProviderFactory providerFactory)
    {
        // The factory's own protocol name becomes the PROTOCOL service property, so service
        // lookups can filter factories by protocol.
        String name = providerFactory.getProtocolName();
        sLog.debug("Registering Factory with name " + name);
        Dictionary<String, String> properties = new Hashtable<>();
        properties.put(ProtocolProviderFactory.PROTOCOL, name);
        // The factory is registered under the ProtocolProviderFactory interface name. The returned
        // registration is kept so that stop can withdraw exactly the services this activator
        // added.
        mServiceRegistrations.add(sBundleContext.registerService(ProtocolProviderFactory.class
                                                                      .getName(), providerFactory, properties));
    }

    /**
     * Stops this bundle.
     */
    public void stop(BundleContext bundleContext)
    {
        // Unregisters in the order start registered them: the CP factory, then BG, then CTD.
        for (ServiceRegistration<?> registration : mServiceRegistrations)
        {
            registration.unregister();
        }
        // With the list emptied, a second stop has nothing to unregister and a later start begins
        // from an empty list. The static service caches and the context are left as they are.
        mServiceRegistrations.clear();
    }

    /*---------  Start OSGi services ----------*/

    /**
     * Returns a reference to a CommPortalService implementation currently registered in the bundle
     * context or null if no such implementation was found.
     */
    public static CommPortalService getCommPortalService()
    {
        // Once a reference is cached, it is returned without consulting the bundle context again,
        // so a service registered later in its place is not seen through this getter.
        if (sCommPortalService == null)
        {
            // The contact data handler's constructor reads this into its mCommPortalService field.
            sCommPortalService = ServiceUtils.getService(sBundleContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Returns a reference to a ResourceManagementService implementation
     * currently registered in the bundle context or null if no such
     * implementation was found.
     */
    public static ResourceManagementService getResourceService()
    {
        // Also reached from the CPPresenceStatus static initializer and from
        // CommPortalProtocolIcon, which both load their images through it.
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(sBundleContext,
                                                       ResourceManagementService.class);
        }
        return sResourceService;
    }

    /**
     * @return {@link PhoneNumberUtilsService}
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        if (sPhoneNumberUtils == null)
        {
            // Same lazy lookup as the other getters; the lookup is repeated on each call until it
            // succeeds.
            sPhoneNumberUtils = ServiceUtils.getService(sBundleContext,
                                                        PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtils;
    }

    /**
     * Find and return the MetaContact service
     *
     * @return the MetaContactListService
     */
    public static MetaContactListService getMetaContactListService()
    {
        // Used when deleted and edited contact events are fired, to map a protocol Contact back to
        // its MetaContact.
        if (sContactList == null)
        {
            sContactList = ServiceUtils.getService(sBundleContext, MetaContactListService.class);
        }
        return sContactList;
    }

    public static AnalyticsService getAnalyticsService()
    {
        if (sAnalyticsService == null)
        {
            sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    /**
     * Gives access to jitsi configuration service
     *
     * @return the ConfigurationService
     */
    public static ConfigurationService getConfigService()
    {
        // getEASRegion goes through this getter, so the region key is read from whichever
        // ConfigurationService was found first.
        if (sConfig == null)
        {
            sConfig = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        }
        return sConfig;
    }

    /**
     * @return the ContactSyncBarService
     */
    public static ContactSyncBarService getContactSyncBarService()
    {
        // fireContactSyncEvent checks this result for null and then skips the sync event, so
        // contact updates still go ahead without a sync bar service.
        if (sContactSyncComponent == null)
        {
            sContactSyncComponent = ServiceUtils.getService(sBundleContext, ContactSyncBarService.class);
        }
        return sContactSyncComponent;
    }

    public static String getEASRegion()
    {
        // The key is read from global configuration on every call instead of being cached, so a
        // changed region is picked up on the next call.
        return getConfigService().global().getString(EAS_REGION_KEY);
    }

    /**
     * @return the bundle context
     */
    public static BundleContext getBundleContext()
    {
        // The contact data handler reads this to register itself as a state dumper; the value is
        // null before start.
        return sBundleContext;
    }

    /**
     * @return {@link ClassOfServiceService}
     */
    public static ClassOfServiceService getCosService()
    {
        if (sCosService == null)
        {
            // Like the other cached references, this one is held in a static field and shared by
            // all callers, so it outlives any one provider instance.
            sCosService = ServiceUtils.getService(sBundleContext, ClassOfServiceService.class);
        }
        return sCosService;
    }

    /**
     * @return ShutdownService
     */
    public static ShutdownService getShutdownService()
    {
        if (sShutdownService == null)
        {
            sShutdownService = ServiceUtils.getService(sBundleContext, ShutdownService.class);
        }
        return sShutdownService;
    }

    public static WebSocketApiCrmService getWebSocketApiCrmService()
    {
        if (sWebSocketApiCrmService == null)
        {
            sWebSocketApiCrmService = ServiceUtils.getService(sBundleContext, WebSocketApiCrmService.class);
        }
        return sWebSocketApiCrmService;
    }

    public static UIService getUIService()
    {
        if (sUIService == null)
        {
            // Once a UIService is found, every later caller gets the same static reference.
            sUIService = ServiceUtils.getService(sBundleContext, UIService.class);
        }
        return sUIService;
    }

    /**
     * @return the ThreadingService
     */
    public static ThreadingService getThreadingService()
    {
        if (sThreadingService == null)
        {
            // Each lookup is keyed by the service's interface class, here ThreadingService.class.
            sThreadingService = ServiceUtils.getService(sBundleContext, ThreadingService.class);
        }
        return sThreadingService;
    }
}
