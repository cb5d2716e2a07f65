/*
 * On start, keeps the bundle context in a static field and registers one
 * CredentialsStorageServiceImpl as the CredentialsStorageService. That service's constructor calls
 * getConfigService, which looks up the ConfigurationService through the kept context on first use
 * and caches it. The context must therefore be assigned before the service is made, which is the
 * order start uses.
 */
package net.java.dalvinix.communicator.impl.credentialsstorage;

import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the credentials storage service, which keeps passwords encrypted
 * in the global and user configuration.
 */
public class CredentialsStorageActivator
    implements BundleActivator
{
    private static final Logger logger =
        Logger.getLogger(CredentialsStorageActivator.class);

    private static BundleContext bundleContext;

    private static ConfigurationService configService;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Credentials storage starting");
        // Must come before the service is constructed below, because its constructor reaches
        // getConfigService, which reads this field.
        bundleContext = context;
        context.registerService(CredentialsStorageService.class.getName(),
                                new CredentialsStorageServiceImpl(),
                                null);
    }

    /**
     * Nothing is undone here, so the static context and the cached config service keep their
     * values after stop.
     */
    @Override
    public void stop(BundleContext context)
    {
    }

    /**
     * @return the configuration service the passwords are kept in.
     */
    public static ConfigurationService getConfigService()
    {
        // The lookup runs only while the cache is null, so a null result is looked up again on the
        // next call.
        if (configService == null)
        {
            configService = ServiceUtils.getService(bundleContext,
                                                    ConfigurationService.class);
        }
        return configService;
    }
}
