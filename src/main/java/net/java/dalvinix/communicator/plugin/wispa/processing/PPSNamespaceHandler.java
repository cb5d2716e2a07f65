package net.java.dalvinix.communicator.plugin.wispa.processing;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Abstract base class for namespace handlers that track protocol providers.
 * The base class implements most of the functionality.
 */
public abstract class PPSNamespaceHandler
    extends NamespaceHandler
    implements ServiceListener, RegistrationStateChangeListener
{
    /** Logger for PPS namespace and derived handlers. */
    private static final Logger sLog = Logger.getLogger(PPSNamespaceHandler.class);

    /** The protocol names we are watching for. */
    private String[] mProtocolNames = null;

    /**
     * Constructor
     * @param connector The connector to the wispa api
     * @param protocolNames The protocols to watch for, e.g. "Jabber", "SIP"
     */
    public PPSNamespaceHandler(AbstractAPIConnector connector,
                                     String[] protocolNames)
    {
        super(connector);

        // Set before the service listener is added, because serviceChanged reads the protocol
        // names as soon as it can be called.
        mProtocolNames = protocolNames;

        // Listen for protocol providers being registered/unregistered
        WISPAActivator.getBundleContext().addServiceListener(this);

        // Retrieve service refs for already registered protocol providers.
        // This is the initialization step if the wispa plugin is loaded after
        // the providers have been initialized and registered.
        ServiceReference<?>[] protocolProviderRefs = null;
        // The listener is added before existing providers are queried, so a provider registered
        // between the two steps can reach handleProviderAdded twice. Subclasses must tolerate a
        // repeated add.
        try
        {
            // A null filter matches every ProtocolProviderService. The result is null, not empty,
            // when none are registered. InvalidSyntaxException is only raised for a bad filter
            // string.
            protocolProviderRefs =
                WISPAActivator.getBundleContext().
                    getServiceReferences(ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException ex)
        {
            sLog.error("Error while retrieving service refs", ex);
        }

        // In case any protocol providers are already registered we add them
        // here.
        if (protocolProviderRefs != null)
        {
            for (ServiceReference<?> protocolProviderRef : protocolProviderRefs)
            {
                ProtocolProviderService provider = (ProtocolProviderService)
                    WISPAActivator.getBundleContext().
                        getService(protocolProviderRef);

                // A name listed twice in the protocol names gives one handleProviderAdded call per
                // match.
                for (String protocolName : mProtocolNames)
                {
                    if (provider.getProtocolName().equals(protocolName))
                    {
                        handleProviderAdded(provider);
                    }
                }
            }
        }
    }

    /** Implements RegistrationStateChangeListener. */
    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        sLog.entry();

        // Any registration state change re-runs the queued actions, whatever the new state is.
        processQueuedActions();

        sLog.exit();
    }

    /** Implements ServiceListener. */
    @Override
    public void serviceChanged(ServiceEvent serviceEvent)
    {
        sLog.entry();

        // If the event is caused by a bundle being stopped, we don't want to
        // know
        ServiceReference<?> serviceRef = serviceEvent.getServiceReference();
        // While the owning bundle is stopping, UNREGISTERING events are dropped too, so
        // handleProviderRemoved is not called during shutdown.
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            sLog.exit("shutting down");
            return;
        }

        // The listener was added without a filter, so it sees events for every service in the
        // framework, not just providers.
        Object service =
            WISPAActivator.getBundleContext().getService(serviceRef);
        WISPAActivator.getBundleContext().ungetService(serviceRef);

        // We don't care if the source service is not a protocol provider
        if (!(service instanceof ProtocolProviderService))
        {
            sLog.exit("not a protocol provider");
            return;
        }

        ProtocolProviderService provider =
            (ProtocolProviderService) service;

        for (String protocolName : mProtocolNames)
        {
            if (provider.getProtocolName().equals(protocolName))
            {
                // MODIFIED events are ignored; only registration and unregistration are acted on.
                if (serviceEvent.getType() == ServiceEvent.REGISTERED)
                {
                    sLog.debug("Jabber or SIP service has registered");
                    handleProviderAdded(provider);
                }
                else if (serviceEvent.getType() == ServiceEvent.UNREGISTERING)
                {
                    sLog.debug("Jabber or SIP service has UNregistered");
                    handleProviderRemoved(provider);
                }
            }
        }

        sLog.exit();
    }

    /**
     * Handle the provider being added.
     *
     * @param provider The new protocol provider
     */
    abstract void handleProviderAdded(ProtocolProviderService provider);

    /**
     * Handle the provider being removed.
     *
     * @param provider The removed provider
     */
    abstract void handleProviderRemoved(ProtocolProviderService provider);
}
