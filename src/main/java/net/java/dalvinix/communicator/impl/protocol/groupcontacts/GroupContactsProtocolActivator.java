package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Dictionary;
import java.util.Hashtable;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator for the group contacts protocol. Services are held in statics so that other
 * classes in this bundle can reach them through the static getters.
 */
public class GroupContactsProtocolActivator implements BundleActivator
{
    /** The logger */
    private static Logger sLog = Logger.getLogger( GroupContactsProtocolActivator.class );

    /** The bundle context of the bundle */
    private static BundleContext sBundleContext;

    /** The resource management service. */
    private static ResourceManagementService sResourceService;

    /** The meta contact list service. */
    private static MetaContactListService sContactList;

    /** The UI service to provide event notifications. */
    private static UIService sUiService;

    /** The account manager providing load/unload for accounts. */
    private static AccountManager sAccountManager;

    /** The configuration service (static for ease of use). */
    private static ConfigurationService sConfigurationService;

    /**
     * Configuration flag as to whether group contacts should be allowed.
     */
    private static final String ALLOW_GROUP_CONTACT_PROPERTY =
                                     "net.java.dalvinix.communicator.impl.protocol.groupcontacts.SUPPORT_GROUP_CONTACTS";

    /** Service registration */
    private ServiceRegistration<?> mServiceRegistration;

    /** The account listener */
    private GroupContactAccountListener mGroupContactAccountListener;




    public void start(BundleContext context)
    {
        // The context is stored before the configuration check because getConfigService looks the
        // service up through it.
        sBundleContext = context;

        // Only enable this feature if it is set to be allowed
        if (!getConfigService().global().getBoolean( ALLOW_GROUP_CONTACT_PROPERTY, false ))
        {
            sLog.info( "Not starting the Group Contacts Protocol Activator, " +
                    "group contacts not supported" );
            return;
        }

        sLog.info( "Starting the Group Contacts Protocol Activator" );

        final ProtocolProviderFactory factory =
                                      new ProtocolProviderFactoryGroupContactsImpl(context);

        // Create a listener for when accounts change allowing the group contacts to be created/removed
        // It starts before the factory is registered: the account manager loads the factory's
        // stored accounts and tells its listeners so (STORED_ACCOUNTS_LOADED, on which the group
        // contacts account of the IM account already loaded is loaded) as the factory is
        // registered, when the factory is there to load the account.
        mGroupContactAccountListener = new GroupContactAccountListener( factory );
        mGroupContactAccountListener.start();

        // Register the factory once with the framework. This will correspond to a protocol provider
        // being registered.
        registerFactory(factory);
    }


    /**
     * Registers group contacts as a protocol provider factory so contacts can be created.
     *
     * @param providerFactory factory to register
     */
    private void registerFactory( final ProtocolProviderFactory providerFactory )
    {
        final String name = providerFactory.getProtocolName();
        sLog.debug( "Registering Factory with name " + name );
        final Dictionary<String, String> properties = new Hashtable<String, String>();
        // This property lets service lookups filter factories by protocol name.
        properties.put( "PROTOCOL_NAME", name );
        mServiceRegistration =
                sBundleContext.registerService( ProtocolProviderFactory.class.
                                                     getName(),
                                                providerFactory,
                                                properties );
    }


    @Override
    public void stop(BundleContext bundleContext)
    {
        // These null checks cover the case where start returned early because the feature was
        // disabled.
        if (mServiceRegistration != null)
        {
            mServiceRegistration.unregister();
        }
        if (mGroupContactAccountListener != null)
        {
            mGroupContactAccountListener.stop();
        }
    }


    /**
     * Returns the <tt>ResourceManagementService</tt> obtained from the bundle context.
     *
     * @return the <tt>ResourceManagementService</tt> obtained from the bundle context
     */
    public static ResourceManagementService getResourceService()
    {
        // The service is looked up on the first call and then cached. A null result is not cached,
        // so the lookup runs again on the next call. The same pattern applies to the getters
        // below.
        if (sResourceService == null)
        {
            sResourceService = ServiceUtils.getService(sBundleContext,
                                                       ResourceManagementService.class);
        }
        return sResourceService;
    }


    /**
     * Returns the <tt>MetaContactListService</tt> obtained from the bundle context.
     * @return the <tt>MetaContactListService</tt> obtained from the bundle context
     */
    public static MetaContactListService getMetaContactListService()
    {
        if (sContactList == null)
        {
            sContactList =
              ServiceUtils.getService(sBundleContext, MetaContactListService.class);
        }
        return sContactList;
    }


    /**
     * Returns the <tt>UIService</tt> obtained from the bundle context.
     * @return the <tt>UIService</tt> obtained from the bundle context
     */
    public static UIService getUIService()
    {
        if (sUiService == null)
        {
            sUiService =
              ServiceUtils.getService(sBundleContext, UIService.class);
        }
        return sUiService;
    }


    /**
     * Returns the <tt>AccountManager</tt> obtained from the bundle context.
     * @return the <tt>AccountManager</tt> obtained from the bundle context
     */
    public static AccountManager getAccountManager()
    {
        if (sAccountManager == null)
        {
            sAccountManager =
              ServiceUtils.getService(sBundleContext, AccountManager.class);
        }
        return sAccountManager;
    }


    /**
     * Returns the <tt>ConfigurationService</tt> currently registered.
     * @return the <tt>ConfigurationService</tt> obtained from the bundle
     * context.
     */
    public static ConfigurationService getConfigService()
    {
        if (sConfigurationService == null)
        {
            sConfigurationService =
                ServiceUtils.getService(sBundleContext,
                                        ConfigurationService.class);
        }
        return sConfigurationService;
    }


    /**
     * Register a state dumper.
     *
     * @param dumper the StateDumper to register
     */
    static void registerDumper( final StateDumper dumper )
    {
        // Registration goes through the stored bundle context, so this only works after start has
        // run.
        DiagnosticsServiceRegistrar.registerStateDumper(dumper, sBundleContext);
    }


    /**
     * Unregister a state dumper.
     *
     * @param dumper the StateDumper to unregister
     */
    static void unregisterDumper( final StateDumper dumper )
    {
        DiagnosticsServiceRegistrar.unregisterStateDumper(dumper);
    }
}
