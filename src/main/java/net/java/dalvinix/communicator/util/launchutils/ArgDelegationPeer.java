package net.java.dalvinix.communicator.util.launchutils;

/**
 * Receives the URIs the program is started with (or that a second start hands
 * on) and passes each to the UriHandler registered for its scheme.
 */
public interface ArgDelegationPeer
{
    void handleUri(String uri);
}
