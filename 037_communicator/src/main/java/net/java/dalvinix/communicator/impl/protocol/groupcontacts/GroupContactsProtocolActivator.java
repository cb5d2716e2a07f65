/*
 * Acts as the OSGi activator for group contacts: it registers a group-contacts
 * ProtocolProviderFactory under its protocol name and starts an account listener built on that
 * factory. The bundle context is kept in a static field so other classes in the package can reach
 * platform services through lazily cached static getters. Those getters and the dumper methods
 * therefore work only after start has run.
 */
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

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GroupContactsProtocolActivator
    implements BundleActivator
{
    private static Logger sLog =
        Logger.getLogger(GroupContactsProtocolActivator.class);
    /**
     * Set by start and read by every static getter, registerFactory and registerDumper.
     */
    private static BundleContext sBundleContext;
    private static ResourceManagementService sResourceService;
    private static MetaContactListService sContactList;
    private static UIService sUiService;
    private static AccountManager sAccountManager;
    /**
     * Kept so stop can unregister the factory that start registered.
     */
    private ServiceRegistration<?> mServiceRegistration;
    private GroupContactAccountListener mGroupContactAccountListener;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the Group Contacts Protocol Activator");
        // Must be stored before registerFactory, which registers the factory through this static
        // context.
        sBundleContext = context;
        ProtocolProviderFactory factory =
            new ProtocolProviderFactoryGroupContactsImpl(context);
        registerFactory(factory);
        mGroupContactAccountListener = new GroupContactAccountListener(factory);
        mGroupContactAccountListener.start();
    }

    private void registerFactory(ProtocolProviderFactory providerFactory)
    {
        String name = providerFactory.getProtocolName();
        sLog.debug("Registering Factory with name " + name);
        // The protocol name is attached as the PROTOCOL property so consumers can filter
        // ProtocolProviderFactory services by protocol.
        Dictionary<String, String> properties = new Hashtable<>();
        properties.put(ProtocolProviderFactory.PROTOCOL, name);
        mServiceRegistration =
            sBundleContext.registerService(ProtocolProviderFactory.class.getName(),
                providerFactory, properties);
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        // Assumes start has completed, since both fields are only set there.
        mServiceRegistration.unregister();
        mGroupContactAccountListener.stop();
    }

    /**
     * The service is cached once found; a null result is not cached, so the lookup is retried on
     * the next call. The other getters below follow the same pattern.
     */
    public static ResourceManagementService getResourceService()
    {
        if (sResourceService == null)
        {
            sResourceService =
                (ResourceManagementService) ServiceUtils.getService(
                    sBundleContext, ResourceManagementService.class);
        }

        return sResourceService;
    }

    public static MetaContactListService getMetaContactListService()
    {
        if (sContactList == null)
        {
            sContactList =
                (MetaContactListService) ServiceUtils.getService(sBundleContext,
                    MetaContactListService.class);
        }

        return sContactList;
    }

    public static UIService getUIService()
    {
        if (sUiService == null)
        {
            sUiService = (UIService) ServiceUtils.getService(sBundleContext,
                UIService.class);
        }

        return sUiService;
    }

    public static AccountManager getAccountManager()
    {
        if (sAccountManager == null)
        {
            sAccountManager = (AccountManager) ServiceUtils.getService(sBundleContext,
                AccountManager.class);
        }

        return sAccountManager;
    }

    /**
     * Uses the static bundle context, so it relies on start having run first.
     */
    static void registerDumper(StateDumper dumper)
    {
        DiagnosticsServiceRegistrar.registerStateDumper(dumper, sBundleContext);
    }

    static void unregisterDumper(StateDumper dumper)
    {
        DiagnosticsServiceRegistrar.unregisterStateDumper(dumper);
    }
}
