/*
 * Provides the CommPortal contact-sync protocol provider for one account, giving its abstract base
 * a CommPortal contact data handler through the createDataHandler hook and naming its protocol.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCommPortalContactDataHandler;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Protocol provider implementation for contact sync with CommPortal.
 */
public class ProtocolProviderServiceCPImpl extends
        AbstractCPContactProtocolProviderService
{
    /**
     * Static, so one logger serves every provider instance.
     */
    private static final Logger sLog
            = Logger.getLogger( ProtocolProviderServiceCPImpl.class );

    /**
     * Create a new protocol provider instance
     * @param accountID account ID
     */
    public ProtocolProviderServiceCPImpl( AccountID accountID )
    {
        super( accountID );
        sLog.debug( "Created CP protocol provider" );
    }

    @Override
    protected AbstractCommPortalContactDataHandler createDataHandler()
    {
        // Builds a new handler on each call, handing it this provider.
        return new CommPortalContactDataHandler( this );
    }

    @Override
    public String getProtocolName()
    {
        // Fixed name, the same for every account.
        return "CommPortal";
    }
}
