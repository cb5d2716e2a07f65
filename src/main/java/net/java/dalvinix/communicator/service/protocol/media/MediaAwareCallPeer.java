/*
 * Keeps a call peer's state, mute flag and listeners, and leaves media work to a media handler
 * that subclasses set. State changes made through setState are logged and sent to
 * CallPeerListeners as CALL_PEER_STATE_CHANGE events. Mute changes go to PropertyChangeListeners
 * under the name "Mute". Listeners are called on a copy of the list taken under its lock, so a
 * listener may add or remove listeners while it is being called. The call and the handler can be
 * replaced later, and the provider is always read through the current call.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A call peer whose media is handled by a {@link CallPeerMediaHandler}: its
 * state, display name, mute and listeners.
 *
 * @param <T> the call type
 * @param <U> the media handler type
 * @param <V> the provider type
 */
public abstract class MediaAwareCallPeer<T extends MediaAwareCall<?, ?, V>,
                                         U extends CallPeerMediaHandler<?>,
                                         V extends ProtocolProviderService>
    implements CallPeer
{
    private static final Logger logger = Logger.getLogger(MediaAwareCallPeer.class);

    private T call;

    private U mediaHandler;

    /**
     * Volatile so that getState on another thread sees the latest value without taking a lock.
     */
    private volatile CallPeerState state = CallPeerState.UNKNOWN;

    private final List<CallPeerListener> listeners = new ArrayList<>();

    private final java.beans.PropertyChangeSupport propertyListeners =
        new java.beans.PropertyChangeSupport(this);

    /**
     * A fresh random UUID for each instance, so two peers with the same address still get
     * different ids.
     */
    private final String peerID = UUID.randomUUID().toString();

    private boolean mute;

    protected MediaAwareCallPeer(T call)
    {
        this.call = call;
    }

    @Override
    public String getPeerID()
    {
        return peerID;
    }

    @Override
    public T getCall()
    {
        return call;
    }

    public void setCall(T call)
    {
        this.call = call;
    }

    public U getMediaHandler()
    {
        return mediaHandler;
    }

    protected void setMediaHandler(U mediaHandler)
    {
        this.mediaHandler = mediaHandler;
    }

    @Override
    public V getProtocolProvider()
    {
        // Delegates to the current call, so a call must be set before this is used.
        return call.getProtocolProvider();
    }

    @Override
    public String getLoggableAddress()
    {
        // The hashed address is the form used in the log lines of setState and in toString.
        return Hasher.logHasher(getAddress());
    }

    @Override
    public MetaContact getMetaContact()
    {
        return null;
    }

    @Override
    public CallPeerState getState()
    {
        return state;
    }

    /**
     * Sets the state and tells the listeners.
     */
    public void setState(CallPeerState newState)
    {
        // A reason of null and a code of -1 mean "no reason given".
        setState(newState, null, -1);
    }

    /**
     * Sets the state and tells the listeners, with the reason for it.
     */
    public void setState(CallPeerState newState, String reason, int reasonCode)
    {
        CallPeerState old = state;
        // Setting the state it already has does nothing: nothing is logged and no event is sent.
        // For example, CONNECTED to CONNECTED is dropped.
        if (old == newState)
            return;
        state = newState;
        logger.info("Peer " + getLoggableAddress() + ": " + old.getStateString() + " -> "
            + newState.getStateString() + (reason == null ? "" : " (" + reason + ")"));
        CallPeerChangeEvent event = new CallPeerChangeEvent(
            this, CallPeerChangeEvent.CALL_PEER_STATE_CHANGE, old, newState, reason, reasonCode);
        // Walks a snapshot, so listeners are called outside the lock and a listener added during
        // the loop is not called for this event.
        for (CallPeerListener listener : getListeners())
            listener.peerStateChanged(event);
    }

    @Override
    public boolean isMute()
    {
        return mute;
    }

    /**
     * Mutes or unmutes what is sent to this peer.
     */
    public void setMute(boolean mute)
    {
        boolean old = this.mute;
        this.mute = mute;
        // The handler is told on every call, even when the flag does not change, so its mute state
        // is set again each time.
        if (mediaHandler != null)
            mediaHandler.setMute(mute);
        // The event fires only on a real change, for example false to true. A repeated call with
        // the same value fires nothing.
        if (old != mute)
            propertyListeners.firePropertyChange(new CallPeerChangeEvent(this, "Mute", old, mute));
    }

    @Override
    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
    {
        propertyListeners.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener)
    {
        propertyListeners.removePropertyChangeListener(listener);
    }

    private List<CallPeerListener> getListeners()
    {
        synchronized (listeners)
        {
            // Copies the list under its lock so callers can iterate it without holding the lock.
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void addCallPeerListener(CallPeerListener listener)
    {
        synchronized (listeners)
        {
            // A listener already present is not added again, so each listener receives each event
            // once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removeCallPeerListener(CallPeerListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + getLoggableAddress() + ", " + state + ")";
    }
}
