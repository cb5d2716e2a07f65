/*
 * Handles SIP calls as the telephony operation set. The constructor registers this object as the
 * processor for six request methods. Every createCall overload ends in the four-argument URI
 * version, which sends the INVITE through a new CallSipImpl. Incoming requests, INVITE responses
 * and timeouts are matched to a CallPeerSipImpl in one of two ways: by the dialog's Call-ID, or by
 * the identity of the peer's latest INVITE transaction. Both lookups walk a snapshot of
 * activeCalls, a list guarded by its own lock. Each call leaves that list through a state listener
 * once it reaches CALL_ENDED, and call listeners hear of received, initiated and ended calls.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.*;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.*;
import javax.sip.message.*;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.Recorder;

/**
 * SIP calls: INVITE, ACK, BYE, CANCEL and REFER (RFC 3261, RFC 3515) and the
 * responses to them, for calls made and received.
 */
public class OperationSetBasicTelephonySipImpl
    implements OperationSetBasicTelephony<ProtocolProviderServiceSipImpl>, MethodProcessor
{
    private static final Logger logger = Logger.getLogger(OperationSetBasicTelephonySipImpl.class);

    private final ProtocolProviderServiceSipImpl provider;

    /**
     * Calls that have not yet reached CALL_ENDED. The list is locked on itself, and readers
     * iterate over the copies made by getActiveCalls.
     */
    private final List<CallSipImpl> activeCalls = new ArrayList<>();

    /**
     * Holds no duplicates. fireCallEvent copies it before any callback runs.
     */
    private final List<CallListener> callListeners = new ArrayList<>();

    public OperationSetBasicTelephonySipImpl(ProtocolProviderServiceSipImpl provider)
    {
        this.provider = provider;
        // NOTIFY is registered so that transfer progress reaches processRequest. That method
        // returns false for every other NOTIFY, leaving it unclaimed.
        for (String method : new String[] {Request.INVITE, Request.ACK, Request.BYE,
                                           Request.CANCEL, Request.REFER, Request.NOTIFY})
            provider.registerMethodProcessor(method, this);
    }

    @Override
    public ProtocolProviderServiceSipImpl getProtocolProvider()
    {
        return provider;
    }

    @Override
    public Call createCall(String uri)
        throws OperationFailedException, ParseException
    {
        // Each URI overload fills the display name, conference and context it lacks with null,
        // then delegates to the four-argument version.
        return createCall(uri, null, null, null);
    }

    @Override
    public Call createCall(String uri, String displayName)
        throws OperationFailedException, ParseException
    {
        return createCall(uri, displayName, null, null);
    }

    @Override
    public Call createCall(Contact callee)
        throws OperationFailedException
    {
        return createCall(callee, null, null);
    }

    @Override
    public Call createCall(String uri, CallConference conference, EmergencyCallContext context)
        throws OperationFailedException, ParseException
    {
        return createCall(uri, null, conference, context);
    }

    @Override
    public Call createCall(String uri, String displayName, CallConference conference,
                           EmergencyCallContext context)
        throws OperationFailedException, ParseException
    {
        // Checked before anything else, so an unregistered account creates no call and fires no
        // event.
        if (!provider.isRegistered())
            throw new OperationFailedException("The SIP account is not registered",
                                               OperationFailedException.PROVIDER_NOT_REGISTERED);
        // A malformed URI throws ParseException here, before any call object exists.
        Address callee = provider.parseAddressString(uri);
        if (displayName != null)
            callee.setDisplayName(displayName);
        CallSipImpl call = new CallSipImpl(this);
        // The call is listed, and CALL_INITIATED fired, before the INVITE goes out. A response
        // that arrives quickly can then be matched by findPeer, which only searches listed calls.
        addActiveCall(call);
        fireCallEvent(CallEvent.CALL_INITIATED, call);
        call.invite(callee);
        return call;
    }

    @Override
    public Call createCall(Contact callee, CallConference conference, EmergencyCallContext context)
        throws OperationFailedException
    {
        try
        {
            return createCall(callee.getAddress(), callee.getDisplayName(), conference, context);
        }
        catch (ParseException e)
        {
            // The Contact overload reports a malformed contact address as ILLEGAL_ARGUMENT, with
            // the ParseException as the cause.
            throw new OperationFailedException("Bad address " + callee.getAddress(),
                                               OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
    }

    /**
     * Lists the call and attaches a listener that delists it. This is how every listed call
     * eventually leaves activeCalls and produces exactly one CALL_ENDED event.
     */
    private void addActiveCall(CallSipImpl call)
    {
        synchronized (activeCalls)
        {
            activeCalls.add(call);
        }
        call.addCallChangeListener(new CallChangeListener()
        {
            @Override
            public void callPeerAdded(CallPeerEvent evt)
            {
            }

            @Override
            public void callPeerRemoved(CallPeerEvent evt)
            {
            }

            @Override
            public void callStateChanged(CallChangeEvent evt)
            {
                // Only the transition to CALL_ENDED matters; every other state change is ignored.
                if (CallState.CALL_ENDED.equals(evt.getNewValue()))
                {
                    synchronized (activeCalls)
                    {
                        activeCalls.remove(call);
                    }
                    fireCallEvent(CallEvent.CALL_ENDED, call);
                }
            }
        });
    }

    /**
     * Maps the event type to a listener method. Any type other than CALL_RECEIVED or
     * CALL_INITIATED goes to callEnded.
     */
    private void fireCallEvent(int type, CallSipImpl call)
    {
        CallEvent event = new CallEvent(call, type);
        List<CallListener> listeners;
        synchronized (callListeners)
        {
            // Listeners run on a copy and outside the lock, so a listener may add or remove
            // listeners during its callback.
            listeners = new ArrayList<>(callListeners);
        }
        for (CallListener listener : listeners)
        {
            if (type == CallEvent.CALL_RECEIVED)
                listener.incomingCallReceived(event);
            else if (type == CallEvent.CALL_INITIATED)
                listener.outgoingCallCreated(event);
            else
                listener.callEnded(event);
        }
    }

    @Override
    public void addCallListener(CallListener listener)
    {
        synchronized (callListeners)
        {
            // The contains check keeps a listener from being added twice, so each listener gets
            // each event once.
            if (!callListeners.contains(listener))
                callListeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallListener listener)
    {
        synchronized (callListeners)
        {
            callListeners.remove(listener);
        }
    }

    @Override
    public void answerCallPeer(CallPeer peer)
        throws OperationFailedException
    {
        ((CallPeerSipImpl) peer).answer();
    }

    @Override
    public void putOnHold(CallPeer peer)
        throws OperationFailedException
    {
        ((CallPeerSipImpl) peer).putOnHold(true);
    }

    @Override
    public void putOffHold(CallPeer peer)
        throws OperationFailedException
    {
        ((CallPeerSipImpl) peer).putOnHold(false);
    }

    @Override
    public void hangupCallPeer(CallPeer peer)
        throws OperationFailedException
    {
        // Passes -1 as the reason code and no reason on to the peer's hangup.
        hangupCallPeer(peer, -1, null);
    }

    @Override
    public void hangupCallPeer(CallPeer peer, int reasonCode, String reason)
        throws OperationFailedException
    {
        ((CallPeerSipImpl) peer).hangup(reasonCode, reason);
    }

    /**
     * Transfers the call with a peer to another address (blind transfer).
     */
    public void transfer(CallPeer peer, String target)
        throws OperationFailedException, ParseException
    {
        ((CallPeerSipImpl) peer).transfer(provider.parseAddressString(target));
    }

    @Override
    public Iterator<CallSipImpl> getActiveCalls()
    {
        synchronized (activeCalls)
        {
            // Returns an iterator over a snapshot. Callers iterate without the lock and see no
            // changes made later.
            return new ArrayList<>(activeCalls).iterator();
        }
    }

    @Override
    public Call getCall(String callID)
    {
        synchronized (activeCalls)
        {
            for (CallSipImpl call : activeCalls)
            {
                // Linear search by Call-ID; returns null when no active call has the given ID.
                if (call.getCallID().equals(callID))
                    return call;
            }
        }
        return null;
    }

    @Override
    public void setMute(Call call, boolean mute)
    {
        ((CallSipImpl) call).setMute(mute);
    }

    @Override
    public Recorder createRecorder(Call call)
        throws OperationFailedException
    {
        throw new OperationFailedException("Recording is not supported",
                                           OperationFailedException.GENERAL_ERROR);
    }

    @Override
    public boolean requiresLocalMedia()
    {
        return true;
    }

    @Override
    public boolean usesLocationInformation()
    {
        return false;
    }

    /**
     * Ends every call.
     */
    public void shutdown()
    {
        // Hangs up every peer of every active call. A failed hang-up is only logged, so one
        // failure does not stop the others.
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext();)
        {
            for (CallPeerSipImpl peer : calls.next().getCallPeerList())
            {
                try
                {
                    peer.hangup(-1, "Shutdown");
                }
                catch (OperationFailedException e)
                {
                    logger.warn("Could not end a call: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Matches by the Call-ID string rather than by dialog identity. A null dialog, or a missing
     * Call-ID on either side, matches nothing, and the first match in call order wins.
     */
    private CallPeerSipImpl findPeer(Dialog dialog)
    {
        if (dialog == null)
            return null;
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext();)
        {
            for (CallPeerSipImpl peer : calls.next().getCallPeerList())
            {
                Dialog peerDialog = peer.getDialog();
                if (peerDialog != null && peerDialog.getCallId() != null && dialog.getCallId() != null
                    && peerDialog.getCallId().getCallId().equals(dialog.getCallId().getCallId()))
                    return peer;
            }
        }
        return null;
    }

    /**
     * Compares by identity with each peer's latest INVITE transaction. After an authentication
     * retry replaces that transaction, the earlier one no longer matches.
     */
    private CallPeerSipImpl findPeer(Transaction transaction)
    {
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext();)
        {
            for (CallPeerSipImpl peer : calls.next().getCallPeerList())
            {
                if (peer.getLatestInviteTransaction() == transaction)
                    return peer;
            }
        }
        return null;
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent)
    {
        Request request = requestEvent.getRequest();
        SipProvider jainSipProvider = (SipProvider) requestEvent.getSource();
        // Only the NOTIFYs of a transfer are ours (the others are left, with
        // no transaction made for them, to the processors of their events).
        if (Request.NOTIFY.equals(request.getMethod())
            && (findPeer(requestEvent.getDialog()) == null || !isReferEvent(request)))
            return false;
        try
        {
            // A request that arrives without a server transaction gets a new one. ACK is the
            // exception and is handled without one.
            ServerTransaction transaction = requestEvent.getServerTransaction();
            if (transaction == null && !Request.ACK.equals(request.getMethod()))
                transaction = jainSipProvider.getNewServerTransaction(request);
            switch (request.getMethod())
            {
            case Request.INVITE:
                processInvite(jainSipProvider, transaction, requestEvent.getDialog());
                return true;
            case Request.ACK:
                return true;
            case Request.BYE:
                processBye(transaction, requestEvent.getDialog());
                return true;
            case Request.CANCEL:
                processCancel(transaction);
                return true;
            case Request.REFER:
                // Every REFER is answered 603 Decline, so incoming transfer requests are refused.
                transaction.sendResponse(provider.getMessageFactory()
                    .createResponse(Response.DECLINE, request));
                return true;
            case Request.NOTIFY:
                return processReferNotify(transaction, requestEvent.getDialog());
            default:
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error("Could not handle " + request.getMethod(), e);
            // After an exception is logged, the request still counts as handled, so no other
            // processor gets it.
            return true;
        }
    }

    private void processInvite(SipProvider jainSipProvider, ServerTransaction transaction,
                               Dialog dialog)
        throws Exception
    {
        // An INVITE inside a dialog that already belongs to a peer is a re-INVITE, not a new call.
        CallPeerSipImpl existing = findPeer(dialog);
        if (existing != null)
        {
            processReInvite(existing, transaction);
            return;
        }
        CallSipImpl call = new CallSipImpl(this);
        addActiveCall(call);
        CallPeerSipImpl peer = call.processInvite(jainSipProvider, transaction, false);
        // If no peer came out of the INVITE, ending the call right away makes the listener delist
        // it and fire CALL_ENDED. CALL_RECEIVED is never fired for it.
        if (peer == null)
        {
            call.setCallState(CallState.CALL_ENDED);
            return;
        }
        fireCallEvent(CallEvent.CALL_RECEIVED, call);
    }

    private void processReInvite(CallPeerSipImpl peer, ServerTransaction transaction)
        throws Exception
    {
        Request reInvite = transaction.getRequest();
        String offer = SdpUtils.getContentAsString(reInvite);
        // The media handler builds the SDP answer from the offer, and that answer is sent in the
        // 200 OK.
        String answer = peer.getMediaHandler().processOffer(offer);
        Response ok = provider.getMessageFactory().createResponse(Response.OK, reInvite);
        ok.setContent(answer, provider.getHeaderFactory().createContentTypeHeader("application", "sdp"));
        transaction.sendResponse(ok);
        MediaDirection remote = CallPeerMediaHandlerSipImpl.remoteAudioDirection(offer);
        // The far end holds the call when it no longer takes our media
        // (sendonly or inactive, RFC 3264 8.4).
        boolean remoteHold = remote != null && !remote.allowsReceiving();
        boolean localHold = peer.getMediaHandler().isLocallyOnHold();
        // Combines the two hold flags. For example, a sendonly offer while we are not holding
        // gives ON_HOLD_REMOTELY, and the same offer while we are holding gives ON_HOLD_MUTUALLY.
        if (remoteHold)
            peer.setState(localHold ? CallPeerState.ON_HOLD_MUTUALLY : CallPeerState.ON_HOLD_REMOTELY);
        else
            peer.setState(localHold ? CallPeerState.ON_HOLD_LOCALLY : CallPeerState.CONNECTED);
        // Media starts only after the 200 OK has been sent and the state set.
        peer.getMediaHandler().start();
    }

    private void processBye(ServerTransaction transaction, Dialog dialog)
        throws Exception
    {
        // The BYE gets 200 OK before the peer lookup, so a BYE for an unknown dialog is still
        // answered.
        transaction.sendResponse(provider.getMessageFactory()
            .createResponse(Response.OK, transaction.getRequest()));
        CallPeerSipImpl peer = findPeer(dialog);
        if (peer != null)
            peer.disconnect("Remote hang-up", -1);
    }

    private void processCancel(ServerTransaction transaction)
        throws Exception
    {
        Request cancel = transaction.getRequest();
        // The CANCEL itself gets 200 OK. The pending INVITE with the same branch ID (RFC 3261 9.2)
        // then gets 487 Request Terminated, and its peer is disconnected.
        transaction.sendResponse(provider.getMessageFactory().createResponse(Response.OK, cancel));
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext();)
        {
            for (CallPeerSipImpl peer : calls.next().getCallPeerList())
            {
                Transaction invite = peer.getLatestInviteTransaction();
                // Only server transactions, that is incoming INVITEs, can be cancelled here. Peers
                // whose latest INVITE is a client transaction are skipped.
                if (invite instanceof ServerTransaction && invite.getBranchId() != null
                    && invite.getBranchId().equals(transaction.getBranchId()))
                {
                    ((ServerTransaction) invite).sendResponse(provider.getMessageFactory()
                        .createResponse(Response.REQUEST_TERMINATED, invite.getRequest()));
                    peer.disconnect("Cancelled", Response.REQUEST_TERMINATED);
                }
            }
        }
    }

    private static boolean isReferEvent(Request request)
    {
        EventHeader event = (EventHeader) request.getHeader(EventHeader.NAME);
        // The event type is compared without regard to case, so "Refer" also qualifies.
        return event != null && "refer".equalsIgnoreCase(event.getEventType());
    }

    private boolean processReferNotify(ServerTransaction transaction, Dialog dialog)
        throws Exception
    {
        Request notify = transaction.getRequest();
        CallPeerSipImpl peer = findPeer(dialog);
        transaction.sendResponse(provider.getMessageFactory().createResponse(Response.OK, notify));
        String fragment = SdpUtils.getContentAsString(notify);
        logger.info("Transfer progress: " + fragment);
        // The body is a sipfrag. A final 2xx, such as "SIP/2.0 200 OK", means the transfer target
        // answered, so our leg is hung up. Any 1xx, such as "SIP/2.0 180 Ringing", is only logged.
        // The (?s) flag lets the rest of the fragment span lines.
        if (fragment != null && fragment.matches("(?s)SIP/2\\.0 2\\d\\d.*"))
            peer.hangup(-1, "Transferred");
        return true;
    }

    @Override
    public boolean processResponse(ResponseEvent responseEvent)
    {
        Response response = responseEvent.getResponse();
        // The method is read from CSeq, because a response's status line does not name it.
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        // Responses to BYE, CANCEL and REFER are claimed with no further work; responses to any
        // other non-INVITE method are left unclaimed.
        if (!Request.INVITE.equals(method))
            return Request.BYE.equals(method) || Request.CANCEL.equals(method)
                || Request.REFER.equals(method);
        ClientTransaction transaction = responseEvent.getClientTransaction();
        // The transaction is tried first and the dialog second. If the transaction lookup fails,
        // the dialog is tried as well.
        CallPeerSipImpl peer = transaction == null ? findPeer(responseEvent.getDialog())
                                                   : findPeer(transaction);
        if (peer == null)
            peer = findPeer(responseEvent.getDialog());
        // An INVITE response that matches no peer is claimed and dropped.
        if (peer == null)
            return true;
        int status = response.getStatusCode();
        try
        {
            if (status == Response.RINGING)
            {
                peer.setState(CallPeerState.ALERTING_REMOTE_SIDE);
            }
            else if (status == Response.SESSION_PROGRESS)
            {
                peer.setState(CallPeerState.CONNECTING_WITH_EARLY_MEDIA);
            }
            else if (status / 100 == 2)
            {
                Dialog dialog = responseEvent.getDialog();
                // For a 2xx, the dialog is stored and acknowledged with the response's CSeq
                // number; for example, a 200 OK to CSeq 2 INVITE gets an ACK with CSeq 2. A
                // non-empty SDP answer is then applied. A hold on either side keeps its state
                // instead of turning to CONNECTED.
                peer.setDialog(dialog);
                long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                dialog.sendAck(dialog.createAck(cseq));
                String answer = SdpUtils.getContentAsString(response);
                if (answer != null && !answer.isEmpty())
                    peer.getMediaHandler().processAnswer(answer);
                if (!peer.getMediaHandler().isLocallyOnHold()
                    && !CallPeerState.ON_HOLD_REMOTELY.equals(peer.getState()))
                    peer.setState(CallPeerState.CONNECTED);
                peer.getMediaHandler().start();
            }
            else if (status == Response.UNAUTHORIZED
                || status == Response.PROXY_AUTHENTICATION_REQUIRED)
            {
                // For 401 and 407, the security manager builds the retried INVITE. It becomes the
                // peer's latest INVITE transaction so that its responses match in findPeer, and
                // its dialog replaces the stored one.
                ClientTransaction retry = provider.getSipSecurityManager().handleChallenge(
                    response, transaction, peer.getJainSipProvider());
                peer.setLatestInviteTransaction(retry);
                peer.setDialog(retry.getDialog());
                retry.sendRequest();
            }
            else if (status >= 300)
            {
                // The reason combines code and phrase, for example "486 Busy Here".
                String reason = status + " " + response.getReasonPhrase();
                // 486 and 600 mark the peer BUSY before disconnecting. 487, which follows a
                // CANCEL, only disconnects. Every other status from 300 up, 3xx included, sets
                // FAILED and closes the media. A 1xx other than 180 or 183 changes nothing.
                if (status == Response.BUSY_HERE || status == Response.BUSY_EVERYWHERE)
                {
                    peer.setState(CallPeerState.BUSY, reason, status);
                    peer.disconnect(reason, status);
                }
                else if (status == Response.REQUEST_TERMINATED)
                {
                    peer.disconnect(reason, status);
                }
                else
                {
                    peer.getMediaHandler().callFailed(reason, status);
                    peer.setState(CallPeerState.FAILED, reason, status);
                    peer.getMediaHandler().close();
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Could not handle the INVITE response " + status, e);
            // A failure while handling a response fails the media and disconnects the peer, using
            // the exception message and the status.
            peer.getMediaHandler().callFailed(e.getMessage(), status);
            peer.disconnect(e.getMessage(), status);
        }
        return true;
    }

    @Override
    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        // The transaction is taken from whichever side timed out. Only a peer's latest INVITE
        // transaction can match; other timeouts are left unclaimed.
        Transaction transaction = timeoutEvent.isServerTransaction()
            ? timeoutEvent.getServerTransaction() : timeoutEvent.getClientTransaction();
        CallPeerSipImpl peer = findPeer(transaction);
        if (peer == null)
            return false;
        peer.getMediaHandler().callFailed("Timed out", Response.REQUEST_TIMEOUT);
        // A matched timeout fails the peer with 408 Request Timeout and closes its media.
        peer.setState(CallPeerState.FAILED, "Timed out", Response.REQUEST_TIMEOUT);
        peer.getMediaHandler().close();
        return true;
    }
}
