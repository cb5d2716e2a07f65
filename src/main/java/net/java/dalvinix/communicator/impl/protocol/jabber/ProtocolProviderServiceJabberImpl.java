package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.AbstractProtocolProviderService;

/**
 * The provider of an XMPP (IM) account. The contact list tells IM contacts
 * from others by their provider being one of these.
 */
public abstract class ProtocolProviderServiceJabberImpl
    extends AbstractProtocolProviderService
{
}
