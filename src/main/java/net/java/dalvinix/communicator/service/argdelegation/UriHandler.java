package net.java.dalvinix.communicator.service.argdelegation;

/**
 * Handles the URIs of one scheme, named by the "ProtocolName" property it is
 * registered with.
 */
public interface UriHandler
{
    String PROTOCOL_PROPERTY = "ProtocolName";

    String getProtocol();

    void handleUri(String uri);
}
