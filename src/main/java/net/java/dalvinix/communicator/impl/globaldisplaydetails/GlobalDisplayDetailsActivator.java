/*
 * On start, builds GlobalDisplayDetailsServiceImpl from the configuration and resource services.
 * It then adds a listener that hands each newly registered ProtocolProviderService to
 * providerAdded, hands every provider already registered to providerAdded, and registers the
 * service last. The listener is added before the existing providers are read, so a provider
 * registered in between is not missed. Such a provider may be handed over twice; the second time
 * providerAdded finds the name already kept and returns early.
 */
package net.java.dalvinix.communicator.impl.globaldisplaydetails;

import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * Registers the service that gives the user's own name, number and avatar,
 * and hands it each protocol provider that is or becomes registered.
 */
public class GlobalDisplayDetailsActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(GlobalDisplayDetailsActivator.class);

    /** The service registered, null while stopped. */
    private GlobalDisplayDetailsServiceImpl service;

    @Override
    public void start(BundleContext context)
        throws InvalidSyntaxException
    {
        service = new GlobalDisplayDetailsServiceImpl(
            ServiceUtils.getService(context, ConfigurationService.class),
            ServiceUtils.getService(context, ResourceManagementService.class));
        context.addServiceListener(event ->
        {
            Object provider = context.getService(event.getServiceReference());
            // Only REGISTERED events are acted on; the filter limits events to this service class,
            // and the instanceof check guards the cast.
            if (event.getType() == ServiceEvent.REGISTERED
                && provider instanceof ProtocolProviderService)
                service.providerAdded((ProtocolProviderService) provider);
        }, "(objectClass=" + ProtocolProviderService.class.getName() + ")");

        // A null filter matches every provider; null is returned when none is registered, hence
        // the check.
        ServiceReference<?>[] refs = context.getServiceReferences(
            ProtocolProviderService.class.getName(), null);
        if (refs != null)
        {
            for (ServiceReference<?> ref : refs)
                service.providerAdded((ProtocolProviderService) context.getService(ref));
        }

        // Registered after the existing providers are handled, so the service's first users
        // already see a name taken from them.
        context.registerService(GlobalDisplayDetailsService.class.getName(), service, null);
        logger.info("Global display details service registered");
    }

    @Override
    public void stop(BundleContext context)
    {
        // The OSGi framework itself unregisters the services and removes the listeners of a bundle
        // that stops.
        service = null;
    }
}
