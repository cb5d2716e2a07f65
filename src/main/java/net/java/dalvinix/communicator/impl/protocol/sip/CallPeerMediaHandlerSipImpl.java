package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetAddress;
import java.net.URL;
import java.util.*;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.CallIdHeader;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.media.CallPeerMediaHandler;
import net.java.dalvinix.communicator.service.protocol.media.TransportManager;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * The SDP offer/answer (RFC 3264) of a SIP call peer: offers what the call's
 * devices support, answers with the formats both sides support, and sets the
 * streams up from what is agreed.
 */
public class CallPeerMediaHandlerSipImpl
    extends CallPeerMediaHandler<CallPeerSipImpl>
{
    private static final Logger logger = Logger.getLogger(CallPeerMediaHandlerSipImpl.class);

    private final TransportManagerSipImpl transportManager;

    private URL callInfoURL;

    public CallPeerMediaHandlerSipImpl(CallPeerSipImpl peer)
    {
        super(peer, null);
        transportManager = new TransportManagerSipImpl(peer);
    }

    @Override
    protected TransportManager<CallPeerSipImpl> getTransportManager()
    {
        return transportManager;
    }

    /**
     * @return the transport of a media line over the connector: RTP/AVP, or
     * RTP/SAVP with 3GPP media security, over TCP where the connector is TCP
     * (RFC 4571)
     */
    private String rtpTransport(StreamConnector connector)
    {
        String profile = getPeer().getProtocolProvider().is3GPPMediaSecurityEnabled()
            ? "RTP/SAVP" : "RTP/AVP";
        return connector.getProtocol() == StreamConnector.Protocol.TCP ? "TCP/" + profile : profile;
    }

    /**
     * @return an SDP offer of the call's media: each media type that has a
     * device and a bound RTP port
     * @throws OperationFailedException if there is no such media to offer
     */
    public String createOffer()
        throws OperationFailedException
    {
        List<MediaDescription> media = new ArrayList<>();
        for (MediaType type : MediaType.values())
        {
            MediaDevice device = getPeer().getCall().getDefaultDevice(type);
            if (device == null)
                continue;
            MediaDirection direction = device.getDirection();
            if (isLocallyOnHold())
                direction = direction.and(MediaDirection.SENDONLY);
            StreamConnector connector = getTransportManager().getStreamConnector(type);
            if (connector.getDataSocket().getLocalPort() <= 0)
            {
                logger.warn("No RTP port for " + type + ": not offered");
                continue;
            }
            media.add(SdpUtils.createMediaDescription(rtpTransport(connector),
                device.getSupportedFormats(), connector, direction, null,
                getDynamicPayloadTypes(), type));
        }
        if (media.isEmpty())
            throwOperationFailedException("No media to offer",
                                          OperationFailedException.GENERAL_ERROR, null);
        return SdpUtils.createSessionDescription(localHost(), media).toString();
    }

    private InetAddress localHost()
    {
        InetAddress local = transportManager.getLastUsedLocalHost();
        return local == null ? InetAddress.getLoopbackAddress() : local;
    }

    /**
     * Sets the streams up from an offer and answers it.
     *
     * @param offer the far end's SDP offer
     * @return the SDP answer
     * @throws OperationFailedException if no media can be agreed
     * @throws IllegalArgumentException if the offer is not SDP
     */
    public String processOffer(String offer)
        throws OperationFailedException
    {
        SessionDescription session = SdpUtils.parseSdpString(offer);
        List<MediaDescription> answer = new ArrayList<>();
        boolean anyAccepted = false;
        for (MediaDescription remote : SdpUtils.extractMediaDescriptions(session))
        {
            MediaType type = SdpUtils.getMediaType(remote);
            MediaDevice device = type == null ? null : getPeer().getCall().getDefaultDevice(type);
            List<MediaFormat> remoteFormats = SdpUtils.extractFormats(remote, getDynamicPayloadTypes());
            List<MediaFormat> formats = device == null ? Collections.emptyList()
                : intersectFormats(remoteFormats, device.getSupportedFormats());
            StreamConnector connector = getTransportManager().getStreamConnector(
                type == null ? MediaType.AUDIO : type);
            if (formats.isEmpty())
            {
                MediaDescription rejected = SdpUtils.createMediaDescription(rtpTransport(connector),
                    remoteFormats.isEmpty() ? formats : remoteFormats.subList(0, 1), connector,
                    MediaDirection.INACTIVE, null, getDynamicPayloadTypes(), type);
                try
                {
                    rejected.getMedia().setMediaPort(0);
                }
                catch (javax.sdp.SdpException e)
                {
                    logger.warn("Could not reject media line: " + e.getMessage());
                }
                answer.add(rejected);
                continue;
            }
            MediaDirection direction = device.getDirection()
                .and(SdpUtils.getDirection(remote).getReverseDirection());
            MediaStreamTarget target = SdpUtils.extractDefaultTarget(remote, session);
            initStream(connector, device, formats.get(0), target, direction, null, true);
            answer.add(SdpUtils.createMediaDescription(rtpTransport(connector), formats, connector,
                direction, null, getDynamicPayloadTypes(), type));
            anyAccepted = true;
        }
        if (!anyAccepted)
            throwOperationFailedException("No media in common with the offer",
                                          OperationFailedException.ILLEGAL_ARGUMENT, null);
        return SdpUtils.createSessionDescription(localHost(), answer).toString();
    }

    /**
     * Sets the streams up from the far end's answer to our offer.
     *
     * @param answer the SDP answer
     * @throws IllegalArgumentException if it is not SDP
     * @throws OperationFailedException if it agrees no media
     */
    public void processAnswer(String answer)
        throws OperationFailedException
    {
        SessionDescription session = SdpUtils.parseSdpString(answer);
        boolean anyAgreed = false;
        for (MediaDescription remote : SdpUtils.extractMediaDescriptions(session))
        {
            MediaType type = SdpUtils.getMediaType(remote);
            MediaDevice device = type == null ? null : getPeer().getCall().getDefaultDevice(type);
            if (device == null)
                continue;
            List<MediaFormat> formats = SdpUtils.extractFormats(remote, getDynamicPayloadTypes());
            List<MediaFormat> agreed = intersectFormats(formats, device.getSupportedFormats());
            if (agreed.isEmpty())
                continue;
            MediaDirection direction = device.getDirection()
                .and(SdpUtils.getDirection(remote).getReverseDirection());
            initStream(getTransportManager().getStreamConnector(type), device, agreed.get(0),
                       SdpUtils.extractDefaultTarget(remote, session), direction, null, true);
            anyAgreed = true;
        }
        if (!anyAgreed)
            throwOperationFailedException("No media in common with the answer",
                                          OperationFailedException.ILLEGAL_ARGUMENT, null);
    }

    /**
     * Starts the streams not yet started, logging the Call-ID of the dialog
     * they belong to.
     */
    @Override
    public void start()
    {
        Dialog dialog = getPeer().getDialog();
        CallIdHeader callId = dialog == null ? null : dialog.getCallId();
        logger.info("Starting the media of call "
            + (callId == null ? null : callId.getCallId()));
        super.start();
    }

    /**
     * @return the far end's direction of the audio in an SDP, or null
     */
    public static MediaDirection remoteAudioDirection(String sdp)
    {
        for (MediaDescription md : SdpUtils.extractMediaDescriptions(SdpUtils.parseSdpString(sdp)))
        {
            if (SdpUtils.getMediaType(md) == MediaType.AUDIO)
                return SdpUtils.getDirection(md);
        }
        return null;
    }

    /**
     * @return the Call-Info URL the far end gave, or null
     */
    public URL getCallInfoURL()
    {
        return callInfoURL;
    }

    public void setCallInfoURL(URL url)
    {
        this.callInfoURL = url;
    }
}
