package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

/**
 * Instances of this class are responsible for storing accounts related to
 * CTD, creating CTD services and providers for them so they can be used.
 */
public class ProtocolProviderFactoryCtdImpl extends AbstractCPProtocolProviderFactory
{
    /** The logger for this class. */
    private static final Logger sLog = Logger.getLogger(ProtocolProviderFactoryCtdImpl.class);

    /**
     * The protocol name of this factory.
     */
    static final String PROTOCOL_NAME = "CTD_CommPortal";

    /**
     * Creates a new instances of this factory.
     *
     * @param bundleContext the BundleContext in the context of which this
     * protocol factory is to operate
     */
    public ProtocolProviderFactoryCtdImpl(BundleContext bundleContext)
    {
        // PROTOCOL_NAME is handed to the superclass and identifies this factory's protocol.
        super(bundleContext, PROTOCOL_NAME);
        sLog.debug("Created CTD protocol provider factory");
    }

    /**
     * Creates a ProtocolProviderService over the specified
     * <tt>accountID</tt>.
     *
     * @param userID the user identifier for the user on whose behalf we're
     * creating a provider service.
     * @param accountID the account identifier
     *
     * @return the newly created service
     */
    protected ProtocolProviderService createService(String userID, AccountID accountID)
    {
        // userID is only logged. The provider is built from accountID alone.
        sLog.info("Creating CTD service for user id " + userID);
        ProtocolProviderServiceCtdImpl service =
            new ProtocolProviderServiceCtdImpl(accountID);
        // The account is stored every time a service is created for it, after the provider has
        // been constructed.
        storeAccount(accountID);
        return service;
    }
}
