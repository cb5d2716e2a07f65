package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.*;

/**
 * Starts the protocol layer: creates the {@link AccountManager}, which loads
 * the accounts stored in the configuration through the protocol factories
 * (those registered now and later), and registers it as a service.
 */
public class ProtocolProviderActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(ProtocolProviderActivator.class);

    /** The bundle context. */
    private static BundleContext bundleContext;

    /** The account manager. */
    private static AccountManager accountManager;

    /** The registration of the account manager. */
    private ServiceRegistration<AccountManager> accountManagerRegistration;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Starting protocol provider layer");
        bundleContext = context;
        accountManager = new AccountManager(context);
        accountManagerRegistration
            = context.registerService(AccountManager.class, accountManager, null);
    }

    @Override
    public void stop(BundleContext context)
    {
        if (accountManagerRegistration != null)
        {
            accountManagerRegistration.unregister();
            accountManagerRegistration = null;
        }
        if (accountManager != null)
        {
            accountManager.stop();
            accountManager = null;
        }
        bundleContext = null;
    }

    /**
     * Returns the account manager.
     *
     * @return the account manager, null before start
     */
    public static AccountManager getAccountManager()
    {
        return accountManager;
    }

    /**
     * Returns the resource service.
     *
     * @return the resource service, or null
     */
    public static ResourceManagementService getResourceService()
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }

    /**
     * Returns the configuration service.
     *
     * @return the configuration service, or null
     */
    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }
}
