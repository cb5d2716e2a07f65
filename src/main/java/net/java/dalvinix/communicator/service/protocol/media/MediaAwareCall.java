/*
 * Keeps one call's peers, listeners and state, and derives the call state from its peers' states.
 * Each added peer is watched through peerStateChanged. A peer that reaches DISCONNECTED or FAILED
 * is removed, and losing the last peer ends the call and takes it out of its conference. Reaching
 * CONNECTED, or connecting with early media, puts the call in progress and stamps its connected
 * time once. The peer and listener lists each have their own lock and are copied before iterating,
 * so listeners run with no lock held.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.MediaUseCase;
import org.jitsi.service.neomedia.RTPTranslator;
import org.jitsi.service.neomedia.device.MediaDevice;

/**
 * A call whose peers' media go through the media service: its peers, state,
 * conference, devices and mute. The call ends when its last peer goes.
 *
 * @param <T> the call peer type
 * @param <U> the telephony operation set type
 * @param <V> the provider type
 */
public abstract class MediaAwareCall<T extends MediaAwareCallPeer<?, ?, V>,
                                     U extends OperationSetBasicTelephony<V>,
                                     V extends ProtocolProviderService>
    implements Call, CallPeerListener
{
    private static final Logger logger = Logger.getLogger(MediaAwareCall.class);

    private final U parentOpSet;

    /**
     * A random UUID per call, used as the call ID and in the log lines and toString.
     */
    private final String callID = UUID.randomUUID().toString();

    private final List<T> peers = new ArrayList<>();

    private final List<CallChangeListener> listeners = new ArrayList<>();

    /**
     * Volatile so getCallState sees the latest state without taking a lock.
     */
    private volatile CallState state = CallState.CALL_INITIALIZATION;

    private CallConference conference = new MediaAwareCallConference();

    private final Map<MediaType, MediaDevice> devices = new EnumMap<>(MediaType.class);

    private final Map<MediaType, RTPTranslator> translators = new EnumMap<>(MediaType.class);

    private boolean mute;

    private final long createdTime = System.currentTimeMillis();

    /**
     * Stays 0 until the call first goes in progress; 0 means never connected.
     */
    private long connectedTime;

    protected MediaAwareCall(U parentOpSet)
    {
        this.parentOpSet = parentOpSet;
        // The call joins its conference on construction and leaves it only when setCallState
        // reaches CALL_ENDED.
        conference.addCall(this);
    }

    public U getParentOperationSet()
    {
        return parentOpSet;
    }

    @Override
    public String getCallID()
    {
        return callID;
    }

    @Override
    public V getProtocolProvider()
    {
        return parentOpSet.getProtocolProvider();
    }

    @Override
    public Iterator<T> getCallPeers()
    {
        return getCallPeerList().iterator();
    }

    public List<T> getCallPeerList()
    {
        synchronized (peers)
        {
            // A copy, so callers iterate without the lock and later adds or removals don't reach
            // them.
            return new ArrayList<>(peers);
        }
    }

    @Override
    public int getCallPeerCount()
    {
        synchronized (peers)
        {
            return peers.size();
        }
    }

    @Override
    public CallState getCallState()
    {
        return state;
    }

    @Override
    public CallConference getConference()
    {
        return conference;
    }

    @Override
    public long getUserPerceivedCallStartTime()
    {
        // Example: created at 1000 and connected at 5000 gives 5000; a call that never connected
        // gives 1000.
        return connectedTime == 0 ? createdTime : connectedTime;
    }

    /**
     * Adds a peer and follows its state.
     */
    public void addCallPeer(T peer)
    {
        synchronized (peers)
        {
            // Adding a peer twice does nothing, so it gets no second listener and no second event.
            if (peers.contains(peer))
                return;
            peers.add(peer);
        }
        // Done outside the lock so listeners can call back into this call.
        peer.addCallPeerListener(this);
        fireCallPeerEvent(peer, CallPeerEvent.CALL_PEER_ADDED);
    }

    /**
     * Removes a peer; the call ends with its last peer.
     */
    public void removeCallPeer(T peer)
    {
        synchronized (peers)
        {
            // Removing an unknown peer does nothing, so a peer that reports DISCONNECTED and then
            // FAILED ends the call only once.
            if (!peers.remove(peer))
                return;
        }
        peer.removeCallPeerListener(this);
        fireCallPeerEvent(peer, CallPeerEvent.CALL_PEER_REMOVED);
        // The count is read again after listeners have heard of the removal.
        if (getCallPeerCount() == 0)
            setCallState(CallState.CALL_ENDED);
    }

    /**
     * Sets the state of the call and tells the listeners.
     */
    public void setCallState(CallState newState)
    {
        CallState old = state;
        // Setting the same state again fires no event, so CALL_ENDED removes the call from its
        // conference once per change into that state.
        if (old == newState)
            return;
        state = newState;
        // Only the first move into CALL_IN_PROGRESS sets the connected time; leaving and
        // re-entering that state keeps it.
        if (newState == CallState.CALL_IN_PROGRESS && connectedTime == 0)
            connectedTime = System.currentTimeMillis();
        logger.info("Call " + callID + ": " + old + " -> " + newState);
        CallChangeEvent event
            = new CallChangeEvent(this, CallChangeEvent.CALL_STATE_CHANGE, old, newState);
        for (CallChangeListener listener : getListeners())
            listener.callStateChanged(event);
        // The conference is left only after every listener has been told the call ended.
        if (newState == CallState.CALL_ENDED)
            conference.removeCall(this);
    }

    private void fireCallPeerEvent(T peer, int eventID)
    {
        CallPeerEvent event = new CallPeerEvent(peer, this, eventID);
        for (CallChangeListener listener : getListeners())
        {
            // Any event ID other than CALL_PEER_ADDED goes to callPeerRemoved.
            if (eventID == CallPeerEvent.CALL_PEER_ADDED)
                listener.callPeerAdded(event);
            else
                listener.callPeerRemoved(event);
        }
    }

    private List<CallChangeListener> getListeners()
    {
        synchronized (listeners)
        {
            // A snapshot, so a listener can add or remove listeners while events are dispatched.
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void addCallChangeListener(CallChangeListener listener)
    {
        synchronized (listeners)
        {
            // A listener already added is ignored, so each listener hears each event once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removeCallChangeListener(CallChangeListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * A connected peer puts the call in progress; the last peer to leave ends it.
     */
    @Override
    public void peerStateChanged(CallPeerChangeEvent evt)
    {
        CallPeerState newState = (CallPeerState) evt.getNewValue();
        // Either end state removes the peer. States not matched here leave the call unchanged.
        if (CallPeerState.DISCONNECTED.equals(newState) || CallPeerState.FAILED.equals(newState))
        {
            @SuppressWarnings("unchecked")
            T peer = (T) evt.getSourceCallPeer();
            removeCallPeer(peer);
        }
        else if (CallPeerState.CONNECTED.equals(newState)
            || CallPeerState.CONNECTING_WITH_EARLY_MEDIA.equals(newState))
        {
            // Early media also counts as in progress, so the connected time can start before
            // CONNECTED.
            setCallState(CallState.CALL_IN_PROGRESS);
        }
    }

    @Override
    public void peerDisplayNameChanged(CallPeerChangeEvent evt)
    {
    }

    @Override
    public void peerAddressChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * @param mediaType a media type
     * @return the device used for it in this call: the one set, else the
     * media service's default, or null
     */
    public MediaDevice getDefaultDevice(MediaType mediaType)
    {
        synchronized (devices)
        {
            MediaDevice device = devices.get(mediaType);
            // A device set for this call wins over the default. Only audio has a setter here, so
            // other types always fall back to the media service.
            if (device != null)
                return device;
        }
        MediaService mediaService = ProtocolMediaActivator.getMediaService();
        return mediaService == null ? null
            : mediaService.getDefaultDevice(mediaType, MediaUseCase.CALL);
    }

    /**
     * Sets the audio device of this call.
     */
    public void setAudioDevice(MediaDevice device)
    {
        synchronized (devices)
        {
            devices.put(MediaType.AUDIO, device);
        }
    }

    /**
     * @return the translator of a media type, made on first use, or null
     */
    public RTPTranslator getRTPTranslator(MediaType mediaType)
    {
        // With fewer than two peers no translator is made. One already made stays in the map after
        // peers leave.
        if (getCallPeerCount() < 2)
            return null;
        synchronized (translators)
        {
            // If the media service is missing, computeIfAbsent stores nothing for the null result,
            // so a later call tries again.
            return translators.computeIfAbsent(mediaType, type ->
            {
                MediaService mediaService = ProtocolMediaActivator.getMediaService();
                return mediaService == null ? null : mediaService.createRTPTranslator();
            });
        }
    }

    /**
     * Mutes or unmutes what the call sends.
     */
    public void setMute(boolean mute)
    {
        this.mute = mute;
        // Only the peers present now get the setting. The field keeps it for isMute.
        for (T peer : getCallPeerList())
            peer.setMute(mute);
    }

    public boolean isMute()
    {
        return mute;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + callID + ", " + state + ")";
    }
}
