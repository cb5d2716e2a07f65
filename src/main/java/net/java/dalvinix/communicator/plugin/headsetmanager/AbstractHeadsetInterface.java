package net.java.dalvinix.communicator.plugin.headsetmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.java.dalvinix.communicator.util.StateChangeApiAckTrackerManager;

/**
 * Abstract class implementing some aspects of an Headset Interface
 */
public abstract class AbstractHeadsetInterface implements HeadsetInterface {
    /**
     * Possible request types for calls to {@link HeadsetInterface} API methods.
     */
    private enum RequestType {
        IN_CALL_TRUE,
        IN_CALL_FALSE,
        MUTE_TRUE,
        MUTE_FALSE
    }

    /**
     * Keyed by RequestType, so each direction of each state (mute on or off, in call or not) is
     * tracked on its own.
     */
    protected final StateChangeApiAckTrackerManager<RequestType>
            ackTrackerManager =
                        new StateChangeApiAckTrackerManager<>(RequestType.class);
    
    /**
     * Vector's own monitor is also locked explicitly below, so that check-then-add and the
     * snapshot copy are each atomic.
     */
    protected final List<HeadsetInterfaceListener> headsetInterfaceListeners
        = new Vector<>();
    
    /**
     * Adds the given {@link HeadsetInterfaceListener} to be notified about the
     * headset events
     * @param listener {@link HeadsetInterfaceListener} to add
     */
    @Override
    public void addHeadsetInterfaceListener(HeadsetInterfaceListener listener) {
        synchronized (headsetInterfaceListeners) {
            // Check and add under one lock keep each listener registered at most once, so it is
            // notified once per event.
            if (!headsetInterfaceListeners.contains(listener))
                headsetInterfaceListeners.add(listener);
        }
    }
    
    /**
     * Removes the given {@link HeadsetInterfaceListener}
     * @param listener {@link HeadsetInterfaceListener}
     */
    @Override
    public void removeHeadsetInterfaceListener(
                                            HeadsetInterfaceListener listener) {
        synchronized (headsetInterfaceListeners) {
            headsetInterfaceListeners.remove(listener);
        }
    }
    
    /**
     * Notify the registered {@link HeadsetInterfaceListener}s about the headset
     * button action.
     * @param mute the state of the microphone
     */
    protected void notifyListenersHeadsetMuteChanged(boolean mute) {
        Iterator<HeadsetInterfaceListener> listeners;
        
        // The list is copied under the lock and notified outside it. A listener can then add or
        // remove listeners from its callback without a ConcurrentModificationException, and the
        // lock is never held during callbacks.
        synchronized (headsetInterfaceListeners) {
            listeners
                = new ArrayList<>(headsetInterfaceListeners).iterator();
        }
        
        while (listeners.hasNext())
        {
            HeadsetInterfaceListener listener = listeners.next();
            listener.headsetMicrophoneMuteChanged(mute);
        }
    }
    
    /**
     * Notify the registered {@link HeadsetInterfaceListener}s about the headset
     * button action.
     * @param inCall the state of the call to set
     */
    protected void notifyListenersHeadsetCallButtonPressed(boolean inCall) {
        Iterator<HeadsetInterfaceListener> listeners;
        
        synchronized (headsetInterfaceListeners) {
            listeners
                = new ArrayList<>(headsetInterfaceListeners).iterator();
        }
        
        while (listeners.hasNext())
        {
            HeadsetInterfaceListener listener = listeners.next();
            listener.headsetCallButtonPressed(inCall);
        }
    }
    
    /**
     * Notify the registered {@link HeadsetInterfaceListener}s about the headset
     * button action.
     */
    protected void notifyListenersHeadsetRejectedCall() {
        Iterator<HeadsetInterfaceListener> listeners;
        
        synchronized (headsetInterfaceListeners) {
            listeners
                = new ArrayList<>(headsetInterfaceListeners).iterator();
        }
        
        while (listeners.hasNext())
        {
            HeadsetInterfaceListener listener = listeners.next();
            listener.rejectIncomingCall();
        }
    }

    /**
     * Notify the registered {@link HeadsetInterfaceListener}s that a headset
     * was added.
     * @param headsetName the name of the added headset
     */
    protected void notifyListenersHeadsetAdded(String headsetName) {
        Iterator<HeadsetInterfaceListener> listeners;

        synchronized (headsetInterfaceListeners) {
            listeners
                    = new ArrayList<>(headsetInterfaceListeners).iterator();
        }

        while (listeners.hasNext())
        {
            HeadsetInterfaceListener listener = listeners.next();
            listener.headsetAdded(headsetName);
        }
    }

    @Override
    public void reset() {
        // This clears both ringing and in-call state through the subclass's
        // setRingingAndInCallStates.
        setRingingAndInCallStates(false, false);
    }

    /**
     * The mute flag selects the matching request type. The result reports whether this event
     * answers a request recorded by muteRequestSent with the same value.
     */
    protected boolean isReceivedMuteEventAnAck(boolean mute) {
        return ackTrackerManager.isReceivedMessageAnAck(
                mute ? RequestType.MUTE_TRUE : RequestType.MUTE_FALSE);
    }

    /**
     * Call this when the request is sent, before the device's event can arrive, so that
     * isReceivedMuteEventAnAck can match it.
     */
    protected void muteRequestSent(boolean mute) {
        ackTrackerManager.requestSent(
                mute ? RequestType.MUTE_TRUE : RequestType.MUTE_FALSE);
    }

    /**
     * This is the in-call counterpart of isReceivedMuteEventAnAck, paired with inCallRequestSent.
     */
    protected boolean isReceivedInCallEventAnAck(boolean inCall) {
        return ackTrackerManager.isReceivedMessageAnAck(
                inCall ? RequestType.IN_CALL_TRUE : RequestType.IN_CALL_FALSE);
    }

    protected void inCallRequestSent(boolean inCall) {
        ackTrackerManager.requestSent(
                inCall ? RequestType.IN_CALL_TRUE : RequestType.IN_CALL_FALSE);
    }
}
