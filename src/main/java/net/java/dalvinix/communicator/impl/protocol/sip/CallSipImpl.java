package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;
import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCall;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.MediaType;

/**
 * A SIP call: its peers, and the INVITEs that start it.
 */
public class CallSipImpl
    extends MediaAwareCall<CallPeerSipImpl, OperationSetBasicTelephonySipImpl,
                           ProtocolProviderServiceSipImpl>
{
    private static final Logger logger = Logger.getLogger(CallSipImpl.class);

    private final SipMessageFactory messageFactory;

    public CallSipImpl(OperationSetBasicTelephonySipImpl parentOpSet)
    {
        super(parentOpSet);
        ProtocolProviderServiceSipImpl provider = parentOpSet.getProtocolProvider();
        logger.debug("New call on " + provider.getAccountID());
        messageFactory = provider.getMessageFactory();
    }

    /**
     * Takes an incoming INVITE: a peer is made for its caller (the far end of
     * the dialog it opens), with video quality control where video is offered;
     * without VoIP it is refused (486); otherwise the peer's media are got
     * ready and the caller told it rings (180).
     *
     * @param jainSipProvider the provider it came through
     * @param serverTransaction its transaction
     * @param isUpdate whether it updates an existing call
     * @return the new peer, or null if refused
     */
    public CallPeerSipImpl processInvite(SipProvider jainSipProvider,
                                         ServerTransaction serverTransaction, boolean isUpdate)
    {
        Request invite = serverTransaction.getRequest();
        CallPeerSipImpl peer = new CallPeerSipImpl(serverTransaction.getDialog().getRemoteParty(),
                                                   this, serverTransaction, jainSipProvider);
        String sdp = SdpUtils.getContentAsString(invite);
        SessionDescription offer = null;
        try
        {
            offer = SdpUtils.parseSdpString(sdp);
        }
        catch (IllegalArgumentException e)
        {
            logger.debug("INVITE without an offer");
        }
        Vector<MediaDescription> media = SdpUtils.extractMediaDescriptions(offer);
        logger.info("Incoming call offering " + media.size() + " media");
        boolean video = false;
        for (MediaDescription md : media)
            video |= SdpUtils.getMediaType(md) == MediaType.VIDEO;
        peer.getMediaHandler().setSupportQualityControls(video);

        try
        {
            if (!ConfigurationUtils.isVoIPEnabled())
            {
                logger.info("VoIP is off: refusing the call");
                serverTransaction.sendResponse(messageFactory.createResponse(Response.BUSY_HERE, invite));
                return null;
            }
            addCallPeer(peer);
            peer.setState(CallPeerState.INCOMING_CALL);
            peer.preAnswer();
            serverTransaction.sendResponse(messageFactory.createResponse(Response.RINGING, invite));
            peer.setDialog(serverTransaction.getDialog());
            return peer;
        }
        catch (ParseException | SipException | InvalidArgumentException e)
        {
            logger.error("Could not answer the INVITE", e);
            if (CallPeerState.INCOMING_CALL.equals(peer.getState()))
                peer.disconnect("Could not answer the INVITE", -1);
            return null;
        }
    }

    /**
     * Calls an address: makes the peer and sends the INVITE with our offer.
     *
     * @param callee the address to call
     * @return the peer
     * @throws OperationFailedException if the INVITE cannot be sent
     */
    public CallPeerSipImpl invite(Address callee)
        throws OperationFailedException
    {
        ProtocolProviderServiceSipImpl provider = getProtocolProvider();
        SipProvider jainSipProvider = provider.getDefaultJainSipProvider();
        CallPeerSipImpl peer = new CallPeerSipImpl(callee, this, null, jainSipProvider);
        addCallPeer(peer);
        peer.setState(CallPeerState.INITIATING_CALL);
        try
        {
            String offer = peer.getMediaHandler().createOffer();
            Request invite = messageFactory.createRequest(Request.INVITE, callee, offer,
                                                          "application", "sdp");
            ClientTransaction transaction = jainSipProvider.getNewClientTransaction(invite);
            peer.setLatestInviteTransaction(transaction);
            peer.setDialog(transaction.getDialog());
            transaction.sendRequest();
            peer.setState(CallPeerState.CONNECTING);
            return peer;
        }
        catch (SipException e)
        {
            peer.disconnect("Could not send INVITE", -1);
            throw new OperationFailedException("Could not send INVITE",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
        catch (OperationFailedException e)
        {
            peer.disconnect(e.getMessage(), -1);
            throw e;
        }
    }
}
