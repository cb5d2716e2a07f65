/*
 * Builds the CommPortal contacts protocol provider. The base factory is given the protocol name,
 * and for each account it creates a ProtocolProviderServiceCPImpl, records the account, then
 * returns the service.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.impl.protocol.commportal.contacts.ProtocolProviderServiceCPImpl;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

/**
 * This class provides the CommPortal account management service (ProtocolProviderServices) for
 * this implementation.
 *
 */
public class ProtocolProviderFactoryCPContactsImpl extends AbstractCPProtocolProviderFactory
{
    private static final Logger sLog = Logger.getLogger(ProtocolProviderFactoryCPContactsImpl.class);
    /**
     * Passed to the base factory as the protocol this factory serves.
     */
    public static final String PROTOCOL_NAME = "CommPortal";

    public ProtocolProviderFactoryCPContactsImpl(BundleContext context)
    {
        super(context, PROTOCOL_NAME);
        sLog.debug("Created CP Protocol provider factory");
    }

    @Override
    protected ProtocolProviderService createService(String userID, AccountID accountID)
    {
        sLog.info("Creating CP service for user id " + userID);
        // The account is stored only after the service is built. The user ID appears only in the
        // log message.
        ProtocolProviderService service = new ProtocolProviderServiceCPImpl(accountID);
        // done building - store it and return it
        storeAccount(accountID);
        return service;
    }
}
