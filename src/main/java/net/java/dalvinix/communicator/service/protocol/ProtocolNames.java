package net.java.dalvinix.communicator.service.protocol;

/**
 * The names of the protocols the program knows.
 */
public interface ProtocolNames
{
    /** SIP. */
    String SIP = "SIP";

    /** XMPP. */
    String JABBER = "Jabber";
}
