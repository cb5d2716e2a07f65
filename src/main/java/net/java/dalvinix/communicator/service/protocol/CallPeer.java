package net.java.dalvinix.communicator.service.protocol;

import java.util.ListIterator;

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

    /**
     * Adds a listener for the peer's properties: "Mute" when what is sent to it is muted or
     * unmuted.
     *
     * @param listener the listener
     */
    void addPropertyChangeListener(java.beans.PropertyChangeListener listener);

    /**
     * Removes a listener for the peer's properties.
     *
     * @param listener the listener
     */
    void removePropertyChangeListener(java.beans.PropertyChangeListener listener);

    /**
     * Returns the headers of a name that the peer's call request carried
     * (e.g. what a PBX tells about a fax call).
     *
     * @param name the header name
     * @return the headers, or null where the protocol has none
     */
    default ListIterator<?> getHeaders(String name)
    {
        return null;
    }
}
