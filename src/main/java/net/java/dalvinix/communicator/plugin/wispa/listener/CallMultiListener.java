package net.java.dalvinix.communicator.plugin.wispa.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens to the calls of the telephony operation set, their state and their peers, and tells
 * the ACTIVE_CALLS namespace handler of each call that changed or ended.
 */
public class CallMultiListener
    implements CallListener, CallChangeListener, CallPeerListener, PropertyChangeListener
{
    private static final Logger sLog = Logger.getLogger(CallMultiListener.class);

    /**
     * The name of the peer property that changes when the peer is muted.
     */
    private static final String MUTE_PROPERTY_NAME = "Mute";

    /**
     * The handler told of the calls.
     */
    private final ActiveCallsNamespaceHandler mHandler;

    /**
     * @param handler the handler to tell of the calls
     */
    public CallMultiListener(ActiveCallsNamespaceHandler handler)
    {
        mHandler = handler;
    }

    @Override
    public void incomingCallReceived(CallEvent event)
    {
        sLog.debug("Incoming call received");
        callAdded(event.getSourceCall());
    }

    @Override
    public void outgoingCallCreated(CallEvent event)
    {
        sLog.debug("Outgoing call created");
        callAdded(event.getSourceCall());
    }

    @Override
    public void callEnded(CallEvent event)
    {
        Call call = event.getSourceCall();
        sLog.debug("Call ended");
        call.removeCallChangeListener(this);
        Iterator<? extends CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            peer.removeCallPeerListener(this);
            peer.removePropertyChangeListener(this);
        }

        mHandler.notifyDeletedCall(call);

        // The calls left in the same conference have changed too.
        CallConference conference = event.getCallConference();
        if (conference != null)
        {
            for (Call otherCall : conference.getCalls())
            {
                if (otherCall != call)
                {
                    mHandler.notifyUpdateCall(otherCall);
                }
            }
        }
    }

    /**
     * Starts listening to a new call and its peers, and sends it.
     */
    private void callAdded(Call call)
    {
        call.addCallChangeListener(this);
        Iterator<? extends CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            peer.addCallPeerListener(this);
            peer.addPropertyChangeListener(this);
        }

        mHandler.notifyUpdateCall(call);
    }

    @Override
    public void callPeerAdded(CallPeerEvent evt)
    {
        evt.getSourceCallPeer().addCallPeerListener(this);
        evt.getSourceCallPeer().addPropertyChangeListener(this);
        mHandler.notifyUpdateCall(evt.getSourceCall());
    }

    @Override
    public void callPeerRemoved(CallPeerEvent evt)
    {
        evt.getSourceCallPeer().removeCallPeerListener(this);
        evt.getSourceCallPeer().removePropertyChangeListener(this);
    }

    @Override
    public void callStateChanged(CallChangeEvent evt)
    {
        // An ended call is sent as deleted by callEnded.
        if (evt.getNewValue() != CallState.CALL_ENDED)
        {
            mHandler.notifyUpdateCall(evt.getSourceCall());
        }
    }

    @Override
    public void peerStateChanged(CallPeerChangeEvent evt)
    {
        // A peer that leaves an ended call changes state after callEnded has sent the call as
        // deleted.
        Call call = evt.getSourceCallPeer().getCall();
        if (call != null && call.getCallState() != CallState.CALL_ENDED)
        {
            mHandler.notifyUpdateCall(call);
        }
    }

    @Override
    public void peerDisplayNameChanged(CallPeerChangeEvent evt)
    {
        mHandler.notifyUpdateCall(evt.getSourceCallPeer().getCall());
    }

    @Override
    public void peerAddressChanged(CallPeerChangeEvent evt)
    {
        mHandler.notifyUpdateCall(evt.getSourceCallPeer().getCall());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (MUTE_PROPERTY_NAME.equals(evt.getPropertyName()) &&
            evt.getSource() instanceof CallPeer)
        {
            mHandler.notifyUpdateCall(((CallPeer) evt.getSource()).getCall());
        }
    }
}
