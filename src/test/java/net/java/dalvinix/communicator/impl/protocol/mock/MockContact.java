package net.java.dalvinix.communicator.impl.protocol.mock;

import net.java.dalvinix.communicator.service.protocol.ContactSkeleton;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * A test contact with a fixed address, owned by the given provider.
 */
public class MockContact
    extends ContactSkeleton
{
    private final String mAddress;

    private final ProtocolProviderService mProvider;

    /**
     * @param address the contact's address
     * @param provider the provider the contact belongs to (may be null)
     */
    public MockContact(String address, ProtocolProviderService provider)
    {
        mAddress = address;
        mProvider = provider;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }
}
