package net.java.dalvinix.communicator.impl.protocol.jabber;

/**
 * A contact who is not in the roster (e.g. someone who wrote to us, or a
 * chat-room member), kept in the volatile group.
 */
public class VolatileContactJabberImpl
    extends ContactJabberImpl
{
    /**
     * @param address the bare JID
     * @param ssclCallback the contact list
     * @param displayName the name, or null for the address
     */
    public VolatileContactJabberImpl(String address,
                                     ServerStoredContactListJabberImpl ssclCallback,
                                     String displayName)
    {
        super(address, ssclCallback, false, displayName);
    }
}
