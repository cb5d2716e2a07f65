package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

/**
 * This class provides the BG account management service (ProtocolProviderServices) for
 * this implementation.
 *
 */
public class ProtocolProviderFactoryBGContactsImpl extends AbstractCPProtocolProviderFactory
{
    private static final Logger sLog = Logger.getLogger(ProtocolProviderFactoryBGContactsImpl.class);
    /**
     * Package-private so ProtocolProviderServiceBGImpl can report the same name.
     */
    static final String PROTOCOL_NAME = "BG_CommPortal";

    public ProtocolProviderFactoryBGContactsImpl(BundleContext context)
    {
        super(context, PROTOCOL_NAME);
        sLog.debug("Created BG protocol provider factory");
    }

    @Override
    protected ProtocolProviderService createService(String userID, AccountID accountID)
    {
        sLog.info("Creating BG service for user id " + userID);

        // Now create a BG Protocol Provider Service
        ProtocolProviderServiceBGImpl service =
                new ProtocolProviderServiceBGImpl(accountID);

        // done building - store it and return it
        storeAccount(accountID);
        return service;
    }
}
