package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;

/**
 * The other party of a call.
 */
public interface CallPeer
{
    /**
     * Returns the ID of the peer.
     *
     * @return the ID
     */
    String getPeerID();

    /**
     * Returns the address of the peer.
     *
     * @return the address
     */
    String getAddress();

    /**
     * Returns the address of the peer, hashed for logs.
     *
     * @return the hashed address
     */
    String getLoggableAddress();

    /**
     * Returns the name to show for the peer.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the call the peer is in.
     *
     * @return the call
     */
    Call getCall();

    /**
     * Returns the contact of the peer, if known.
     *
     * @return the meta contact, or null
     */
    MetaContact getMetaContact();

    /**
     * Returns the provider of the peer's call.
     *
     * @return the provider
     */
    ProtocolProviderService getProtocolProvider();

    /**
     * Returns the state of the peer.
     *
     * @return the state
     */
    CallPeerState getState();

    /**
     * Whether the peer is muted.
     *
     * @return whether it is
     */
    boolean isMute();

    /**
     * Adds a listener for the changes of the peer.
     *
     * @param listener the listener
     */
    void addCallPeerListener(CallPeerListener listener);

    /**
     * Removes a listener for the changes of the peer.
     *
     * @param listener the listener
     */
    void removeCallPeerListener(CallPeerListener listener);
}
