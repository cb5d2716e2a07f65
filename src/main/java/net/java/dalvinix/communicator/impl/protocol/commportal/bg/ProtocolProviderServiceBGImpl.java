/*
 * Supplies the BG protocol provider. Its base service gets a BGContactDataHandler bound to this
 * instance, and it reports the BG protocol name.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCommPortalContactDataHandler;
import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * Implementation of a BG protocol provider service.
 *
 */
public class ProtocolProviderServiceBGImpl extends AbstractCPContactProtocolProviderService
{
    /**
     * Package-private, so only code in this package, such as the BG factory's createService, can
     * build it.
     */
    ProtocolProviderServiceBGImpl(AccountID account)
    {
        super(account);
    }

    @Override
    protected AbstractCommPortalContactDataHandler createDataHandler()
    {
        return new BGContactDataHandler(this);
    }

    @Override
    public String getProtocolName()
    {
        return ProtocolProviderFactoryBGContactsImpl.PROTOCOL_NAME;
    }
}
