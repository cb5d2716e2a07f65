package net.java.dalvinix.communicator.impl.protocol.commportal;

import net.java.dalvinix.communicator.service.protocol.AbstractProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;
import net.java.dalvinix.communicator.service.protocol.TransportProtocol;

/**
 * Base of the CommPortal protocol providers (contacts, business group
 * contacts, click-to-dial). They reach the server through the CommPortal
 * service, which keeps the session, so they have no connection, transport
 * or presence of their own; subclasses say how they register.
 */
public abstract class AbstractCPProtocolProviderService
    extends AbstractProtocolProviderService
{
    /**
     * The account of this provider.
     */
    private final AccountID mAccountID;

    /**
     * The icon of the CommPortal protocols.
     */
    private final ProtocolIcon mProtocolIcon = new CommPortalProtocolIcon();

    /**
     * Creates a provider for an account.
     *
     * @param accountID the account
     */
    protected AbstractCPProtocolProviderService(AccountID accountID)
    {
        mAccountID = accountID;
    }

    @Override
    public AccountID getAccountID()
    {
        return mAccountID;
    }

    @Override
    public ProtocolIcon getProtocolIcon()
    {
        return mProtocolIcon;
    }

    /**
     * The CommPortal service talks to the server; there is no signalling of
     * this provider's own.
     */
    @Override
    public boolean isSignalingTransportSecure()
    {
        return false;
    }

    @Override
    public TransportProtocol getTransportProtocol()
    {
        return TransportProtocol.UNKNOWN;
    }

    /**
     * CommPortal providers have no presence status of the user.
     */
    @Override
    public boolean supportsStatus()
    {
        return false;
    }

    @Override
    public boolean useRegistrationForStatus()
    {
        return false;
    }

    /**
     * The CommPortal service reconnects itself.
     */
    @Override
    public boolean supportsReconnection()
    {
        return false;
    }
}
