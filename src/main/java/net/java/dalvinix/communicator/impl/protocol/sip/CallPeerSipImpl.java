/*
 * Represents the far end of a SIP call: its address, the JAIN SIP provider, the dialog and the
 * latest INVITE transaction, with each request or response built by the provider's message
 * factory. For an incoming call, preAnswer turns the INVITE's SDP into an answer through the media
 * handler and keeps it, and answer sends it in a 200 OK, takes the dialog from the server
 * transaction and starts the media. Hold, transfer and in-dialog hang-up need that dialog, so they
 * work only after answer or setDialog has supplied one. Every hang-up path ends in disconnect,
 * which closes the media and marks the peer DISCONNECTED.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.ListIterator;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallPeer;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.AudioMediaStream;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.MediaType;

/**
 * The far end of a SIP call: its dialog, the INVITE transaction under way,
 * and what is sent to it (answer, hang-up, hold, DTMF, transfer).
 */
public class CallPeerSipImpl
    extends MediaAwareCallPeer<CallSipImpl, CallPeerMediaHandlerSipImpl, ProtocolProviderServiceSipImpl>
{
    private static final Logger logger = Logger.getLogger(CallPeerSipImpl.class);

    /**
     * May be null, in which case getAddress returns null and getDisplayName falls back to it.
     */
    private final Address peerAddress;

    private final SipProvider jainSipProvider;

    /**
     * A ServerTransaction for an incoming call and a ClientTransaction for an outgoing one: answer
     * and the INCOMING_CALL branch of hangup cast to the former, the early outgoing states of
     * hangup to the latter.
     */
    private Transaction latestInviteTransaction;

    /**
     * Null until answer or setDialog sets it; sendReInvite and transfer throw without it, and
     * hangup sends BYE only when it is set and not terminated.
     */
    private Dialog dialog;

    /**
     * The SDP that answer sends; null means preAnswer has not run or could not handle the offer.
     */
    private String preparedAnswer;

    public CallPeerSipImpl(Address peerAddress, CallSipImpl owningCall,
                           Transaction containingTransaction, SipProvider sourceProvider)
    {
        super(owningCall);
        this.peerAddress = peerAddress;
        this.latestInviteTransaction = containingTransaction;
        this.jainSipProvider = sourceProvider;
        setMediaHandler(new CallPeerMediaHandlerSipImpl(this));
    }

    @Override
    public String getAddress()
    {
        if (peerAddress == null)
            return null;
        if (peerAddress.getURI() instanceof SipURI)
        {
            SipURI uri = (SipURI) peerAddress.getURI();
            return uri.getUser() == null ? uri.getHost() : uri.getUser() + "@" + uri.getHost();
        }
        return peerAddress.getURI().toString();
    }

    public Address getPeerAddress()
    {
        return peerAddress;
    }

    @Override
    public String getDisplayName()
    {
        String name = peerAddress == null ? null : peerAddress.getDisplayName();
        // An empty display name counts as missing, so the address is shown instead.
        return name == null || name.isEmpty() ? getAddress() : name;
    }

    public SipProvider getJainSipProvider()
    {
        return jainSipProvider;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    public void setDialog(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public Transaction getLatestInviteTransaction()
    {
        return latestInviteTransaction;
    }

    public void setLatestInviteTransaction(Transaction transaction)
    {
        this.latestInviteTransaction = transaction;
    }

    private SipMessageFactory messageFactory()
    {
        return getProtocolProvider().getMessageFactory();
    }

    @Override
    public ListIterator<?> getHeaders(String name)
    {
        // Headers come from the request of the latest INVITE, not from later in-dialog requests.
        return latestInviteTransaction == null ? null
            : latestInviteTransaction.getRequest().getHeaders(name);
    }

    /**
     * Gets the media ready for an incoming call: the offer is processed and
     * the answer kept for when the user answers.
     */
    public void preAnswer()
    {
        Request invite = latestInviteTransaction.getRequest();
        String offer = SdpUtils.getContentAsString(invite);
        try
        {
            // An INVITE with no SDP leaves the offer to us, so the stored text is then our own
            // offer rather than an answer.
            preparedAnswer = offer == null || offer.isEmpty()
                ? getMediaHandler().createOffer() : getMediaHandler().processOffer(offer);
        }
        catch (OperationFailedException | IllegalArgumentException e)
        {
            // Leaving null here makes answer reject the call with 488 instead of throwing.
            logger.warn("Cannot handle the offer: " + e.getMessage());
            preparedAnswer = null;
        }
    }

    /**
     * Answers the incoming call (200 OK with the SDP answer).
     *
     * @throws OperationFailedException if it cannot be answered
     */
    public synchronized void answer()
        throws OperationFailedException
    {
        // Only a ringing incoming call is answered; a second call of this method, or one in any
        // other state, returns without sending anything.
        if (!CallPeerState.INCOMING_CALL.equals(getState()))
            return;
        ServerTransaction transaction = (ServerTransaction) latestInviteTransaction;
        Request invite = transaction.getRequest();
        try
        {
            // Covers answer being called without preAnswer, and retries once if preAnswer failed.
            if (preparedAnswer == null)
                preAnswer();
            if (preparedAnswer == null)
            {
                // No usable SDP: the call is refused with 488 Not Acceptable Here and marked
                // FAILED, and this method returns normally rather than throwing.
                transaction.sendResponse(messageFactory().createResponse(
                    Response.NOT_ACCEPTABLE_HERE, invite));
                setState(CallPeerState.FAILED, "No media in common", Response.NOT_ACCEPTABLE_HERE);
                getMediaHandler().callFailed("No media in common", Response.NOT_ACCEPTABLE_HERE);
                return;
            }
            Response ok = messageFactory().createResponse(Response.OK, invite);
            ok.setContent(preparedAnswer, getProtocolProvider().getHeaderFactory()
                .createContentTypeHeader("application", "sdp"));
            transaction.sendResponse(ok);
            // The dialog exists only once the 200 OK is sent; storing it lets later BYE, re-INVITE
            // and REFER go out in it.
            setDialog(transaction.getDialog());
            setState(CallPeerState.CONNECTED);
            getMediaHandler().start();
        }
        catch (ParseException | SipException | InvalidArgumentException e)
        {
            throw new OperationFailedException("Could not answer",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Ends the call with this peer: BYE once connected, CANCEL while ours
     * rings, or a rejection (486 or the given code) while theirs rings.
     *
     * @param reasonCode the SIP status to reject with, or -1
     * @param reason why, or null
     * @throws OperationFailedException if the request cannot be sent
     */
    public synchronized void hangup(int reasonCode, String reason)
        throws OperationFailedException
    {
        CallPeerState state = getState();
        try
        {
            if (CallPeerState.INCOMING_CALL.equals(state))
            {
                ServerTransaction transaction = (ServerTransaction) latestInviteTransaction;
                // Codes below 400, including -1, become 486 Busy Here; a 603 is passed through, a
                // 200 would become 486.
                int code = reasonCode >= 400 ? reasonCode : Response.BUSY_HERE;
                transaction.sendResponse(messageFactory().createResponse(code, transaction.getRequest()));
            }
            else if (CallPeerState.INITIATING_CALL.equals(state)
                || CallPeerState.CONNECTING.equals(state)
                || CallPeerState.ALERTING_REMOTE_SIDE.equals(state)
                || CallPeerState.CONNECTING_WITH_EARLY_MEDIA.equals(state))
            {
                // In these states our INVITE is still pending, so it is cancelled; the CANCEL goes
                // out on its own client transaction.
                ClientTransaction invite = (ClientTransaction) latestInviteTransaction;
                Request cancel = invite.createCancel();
                jainSipProvider.getNewClientTransaction(cancel).sendRequest();
            }
            else if (dialog != null && dialog.getState() != null
                && dialog.getState() != DialogState.TERMINATED)
            {
                // Any other state with no live dialog sends nothing and only disconnects.
                Request bye = messageFactory().createRequest(dialog, Request.BYE);
                dialog.sendRequest(jainSipProvider.getNewClientTransaction(bye));
            }
        }
        catch (SipException | ParseException | InvalidArgumentException e)
        {
            logger.warn("Could not end the call cleanly: " + e.getMessage());
            throw new OperationFailedException("Could not end the call cleanly",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
        finally
        {
            // Runs even when sending failed or nothing was sent, so the peer always ends
            // DISCONNECTED; a caught failure is still rethrown after this.
            disconnect(reason, reasonCode);
        }
    }

    /**
     * Marks the peer disconnected and closes its media.
     */
    void disconnect(String reason, int reasonCode)
    {
        // Media is closed before the state change, so listeners of DISCONNECTED see it already
        // closed.
        getMediaHandler().close();
        setState(CallPeerState.DISCONNECTED, reason, reasonCode);
    }

    /**
     * Puts the call on hold, or takes it off, by re-INVITE (RFC 3264 8.4).
     *
     * @throws OperationFailedException if the re-INVITE cannot be sent
     */
    public synchronized void putOnHold(boolean onHold)
        throws OperationFailedException
    {
        CallPeerState previous = getState();
        // Must precede the re-INVITE because createOffer reads this flag to narrow each direction
        // with SENDONLY.
        getMediaHandler().setLocallyOnHold(onHold);
        try
        {
            sendReInvite();
        }
        catch (OperationFailedException e)
        {
            // On failure the flag is rebuilt from the state before the call: true only for
            // ON_HOLD_LOCALLY or ON_HOLD_MUTUALLY.
            getMediaHandler().setLocallyOnHold(CallPeerState.ON_HOLD_LOCALLY.equals(previous)
                || CallPeerState.ON_HOLD_MUTUALLY.equals(previous));
            throw e;
        }
        // The state changes as soon as the re-INVITE is sent, not on its response: holding turns
        // ON_HOLD_REMOTELY into ON_HOLD_MUTUALLY and anything else into ON_HOLD_LOCALLY; releasing
        // turns ON_HOLD_MUTUALLY into ON_HOLD_REMOTELY and anything else into CONNECTED.
        if (onHold)
            setState(CallPeerState.ON_HOLD_REMOTELY.equals(getState())
                ? CallPeerState.ON_HOLD_MUTUALLY : CallPeerState.ON_HOLD_LOCALLY);
        else
            setState(CallPeerState.ON_HOLD_MUTUALLY.equals(getState())
                ? CallPeerState.ON_HOLD_REMOTELY : CallPeerState.CONNECTED);
    }

    private void sendReInvite()
        throws OperationFailedException
    {
        if (dialog == null)
            throw new OperationFailedException("No dialog",
                                               OperationFailedException.INTERNAL_ERROR);
        try
        {
            // The body is a fresh offer of every device with a bound port, not a copy of the
            // earlier SDP.
            Request reInvite = messageFactory().createRequest(dialog, Request.INVITE);
            reInvite.setContent(getMediaHandler().createOffer(), getProtocolProvider()
                .getHeaderFactory().createContentTypeHeader("application", "sdp"));
            // The request URI is cast to SipURI, so a dialog whose remote target has another
            // scheme fails here with a ClassCastException.
            ContactHeader contact = getProtocolProvider().getContactHeader(
                (SipURI) reInvite.getRequestURI());
            // When the provider has no Contact header for that URI, the one the factory set is
            // kept.
            if (contact != null)
                reInvite.setHeader(contact);
            ClientTransaction transaction = jainSipProvider.getNewClientTransaction(reInvite);
            dialog.sendRequest(transaction);
        }
        catch (SipException | ParseException e)
        {
            throw new OperationFailedException("Could not send re-INVITE",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Starts sending a DTMF tone (RFC 4733) until {@link #stopSendingDTMF()}.
     */
    public void startSendingDTMF(char tone)
    {
        MediaStream stream = getMediaHandler().getStream(MediaType.AUDIO);
        // Does nothing when there is no audio stream yet or it cannot send DTMF; the same holds
        // for stopSendingDTMF.
        if (stream instanceof AudioMediaStream)
            ((AudioMediaStream) stream).startSendingDTMF(tone);
    }

    /**
     * Ends the DTMF tone being sent.
     */
    public void stopSendingDTMF()
    {
        MediaStream stream = getMediaHandler().getStream(MediaType.AUDIO);
        if (stream instanceof AudioMediaStream)
            ((AudioMediaStream) stream).stopSendingDTMF();
    }

    /**
     * Asks the far end to call another address instead (blind transfer,
     * RFC 3515 REFER); the call ends when the far end reports success.
     *
     * @param target the address to transfer to
     * @throws OperationFailedException if the REFER cannot be sent
     */
    public void transfer(Address target)
        throws OperationFailedException
    {
        if (dialog == null)
            throw new OperationFailedException("No dialog", OperationFailedException.INTERNAL_ERROR);
        try
        {
            Request refer = messageFactory().createRequest(dialog, Request.REFER);
            // The Refer-To header names the target; the far end makes the new call itself.
            refer.setHeader(getProtocolProvider().getHeaderFactory().createReferToHeader(target));
            dialog.sendRequest(jainSipProvider.getNewClientTransaction(refer));
            // This method only sends the REFER; it does not change the peer's state or end the
            // call.
            logger.info("Transfer requested to " + target.getURI());
        }
        catch (SipException e)
        {
            throw new OperationFailedException("Could not send REFER",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }
}
