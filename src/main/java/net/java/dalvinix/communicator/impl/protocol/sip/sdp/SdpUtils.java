/*
 * Converts between SDP text or objects and the media model. It parses incoming descriptions and
 * reads formats, direction, media type and the far end's RTP/RTCP addresses from a media line. It
 * also builds outgoing session and media descriptions from local sockets and formats. Outgoing
 * lines get an rtpmap per format, an fmtp where the format has parameters (or 0-15 for
 * telephone-event), an rtcp attribute with the control socket port, and a direction attribute
 * unless sendrecv. Dynamic payload types pass through a DynamicPayloadTypeRegistry in both
 * directions: createMediaDescription obtains numbers from it, and extractFormats records the far
 * end's numbers in it.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.sdp;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.sdp.*;
import javax.sip.message.Message;

import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.media.DynamicPayloadTypeRegistry;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Reads and writes SDP (RFC 4566) for the offer/answer exchange (RFC 3264):
 * media lines with their payload types, rtpmap, fmtp, rtcp and direction
 * attributes, and the 3GPP media security attribute on SRTP lines.
 */
public class SdpUtils
{
    private static final Logger logger = Logger.getLogger(SdpUtils.class);

    private static final SdpFactory sdpFactory = SdpFactory.getInstance();

    /**
     * Builds MediaFormat objects in extractFormats, either from an rtpmap encoding or from a
     * static payload type number.
     */
    private static final MediaFormatFactoryImpl formatFactory = new MediaFormatFactoryImpl();

    /**
     * The 3GPP end-to-access-edge media security attribute (TS 24.229).
     */
    private static final String ATTR_3GPP = "3ge2ae";

    /**
     * @return the body of a message as text, or null
     */
    public static String getContentAsString(Message message)
    {
        byte[] raw = message.getRawContent();
        // Decodes the raw body as UTF-8; a message with no body gives null, not an empty string.
        return raw == null ? null : new String(raw, StandardCharsets.UTF_8);
    }

    /**
     * @return the session description in the text
     * @throws IllegalArgumentException if it is not SDP
     */
    public static SessionDescription parseSdpString(String sdp)
    {
        try
        {
            SessionDescription description = sdpFactory.createSessionDescription(sdp);
            // A description that parses but has no m= line is rejected too, so a returned
            // description always has at least one media description.
            if (description.getMediaDescriptions(false) == null
                || description.getMediaDescriptions(false).isEmpty())
                throw new IllegalArgumentException("SDP has no media: " + sdp);
            return description;
        }
        catch (SdpException e)
        {
            // Wraps the checked SdpException so that callers handle one unchecked exception type
            // for bad input.
            throw new IllegalArgumentException("Not SDP: " + sdp, e);
        }
    }

    /**
     * @return the media descriptions of a session description
     */
    @SuppressWarnings("unchecked")
    public static Vector<MediaDescription> extractMediaDescriptions(SessionDescription description)
    {
        try
        {
            Vector<MediaDescription> mds = description.getMediaDescriptions(false);
            // Never returns null: a missing media list, or a failure reading it, gives an empty
            // vector that callers can iterate directly.
            return mds == null ? new Vector<>() : mds;
        }
        catch (SdpException e)
        {
            return new Vector<>();
        }
    }

    /**
     * @return a session description from our address with these media
     */
    public static SessionDescription createSessionDescription(InetAddress localAddress,
                                                              List<MediaDescription> media)
        throws OperationFailedException
    {
        try
        {
            SessionDescription description = sdpFactory.createSessionDescription();
            // The address family chooses the SDP address type (an Inet6Address gives IP6, any
            // other address IP4), and the same type and host go into both o= and c=.
            String addrType = localAddress instanceof Inet6Address ? "IP6" : "IP4";
            String host = localAddress.getHostAddress();
            // Milliseconds are divided down to seconds, which serve as both session id and
            // version; for example, 12345678 ms gives 12345.
            long id = System.currentTimeMillis() / 1000;
            description.setOrigin(sdpFactory.createOrigin("-", id, id, "IN", addrType, host));
            description.setSessionName(sdpFactory.createSessionName("-"));
            description.setConnection(sdpFactory.createConnection("IN", addrType, host));
            Vector<TimeDescription> times = new Vector<>();
            // SDP requires at least one t= line, so one default time description is added.
            times.add(sdpFactory.createTimeDescription());
            description.setTimeDescriptions(times);
            // The caller's list is copied into a new Vector, so later changes to that list do not
            // alter the description.
            description.setMediaDescriptions(new Vector<>(media));
            return description;
        }
        catch (SdpException e)
        {
            throw new OperationFailedException("Could not make SDP",
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Writes one media line.
     *
     * @param transport "RTP/AVP" or "RTP/SAVP"
     * @param formats the formats, most preferred first
     * @param connector the local sockets (their ports go in m= and a=rtcp)
     * @param direction the direction (omitted where it is sendrecv)
     * @param extensions RTP header extensions, or null
     * @param registry where dynamic payload types are obtained, or null
     * @param mediaType the media type, or null to take it from the formats
     * @return the media description
     * @throws OperationFailedException if it cannot be written
     */
    public static MediaDescription createMediaDescription(String transport,
                                                          List<MediaFormat> formats,
                                                          StreamConnector connector,
                                                          MediaDirection direction,
                                                          List<RTPExtension> extensions,
                                                          DynamicPayloadTypeRegistry registry,
                                                          MediaType mediaType)
        throws OperationFailedException
    {
        try
        {
            // An explicit mediaType wins; otherwise the first format's type is used, and an empty
            // format list falls back to AUDIO.
            MediaType type = mediaType != null ? mediaType
                : (formats.isEmpty() ? MediaType.AUDIO : formats.get(0).getMediaType());
            int[] payloadTypes = new int[formats.size()];
            List<Attribute> attributes = new ArrayList<>();
            // The 3GPP attribute goes only on RTP/SAVP lines, and only when some provider has 3GPP
            // media security enabled; it comes first among the attributes.
            if ("RTP/SAVP".equals(transport) && shouldAdd3GPPAttribute())
                attributes.add(sdpFactory.createAttribute(ATTR_3GPP, "Requested"));
            for (int i = 0; i < formats.size(); i++)
            {
                MediaFormat format = formats.get(i);
                byte pt = format.getRTPPayloadType();
                // A format without a static payload type needs the registry, and a missing
                // registry is an error rather than a gap in the m= line.
                if (pt == MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN)
                {
                    if (registry == null)
                        throw new OperationFailedException("No payload type for " + format,
                                                           OperationFailedException.INTERNAL_ERROR);
                    pt = registry.obtainPayloadTypeNumber(format);
                }
                // payloadTypes keeps the order of formats, which is the preference order written
                // on the m= line.
                payloadTypes[i] = pt;
                // For example, payload type 0 with encoding PCMU and clock rate string 8000 gives
                // rtpmap "0 PCMU/8000".
                attributes.add(sdpFactory.createAttribute("rtpmap",
                    pt + " " + format.getEncoding() + "/" + format.getClockRateString()));
                if (!format.getFormatParameters().isEmpty())
                {
                    // Parameters are joined as key=value with ';' between them, in the map's
                    // iteration order; for example, {mode=30} with payload type 97 gives fmtp "97
                    // mode=30".
                    StringBuilder fmtp = new StringBuilder();
                    for (Map.Entry<String, String> p : format.getFormatParameters().entrySet())
                    {
                        if (fmtp.length() > 0)
                            fmtp.append(';');
                        fmtp.append(p.getKey()).append('=').append(p.getValue());
                    }
                    attributes.add(sdpFactory.createAttribute("fmtp", pt + " " + fmtp));
                }
                else if (MediaUtils.TELEPHONE_EVENT.equalsIgnoreCase(format.getEncoding()))
                {
                    // A telephone-event format without parameters of its own is advertised with
                    // events 0-15.
                    attributes.add(sdpFactory.createAttribute("fmtp", pt + " 0-15"));
                }
            }
            // The m= port is the data socket's local port, and a=rtcp carries the control socket's
            // port, so the far end need not assume that RTCP uses port+1.
            int port = connector.getDataSocket().getLocalPort();
            attributes.add(sdpFactory.createAttribute("rtcp",
                String.valueOf(connector.getControlSocket().getLocalPort())));
            // Both null and sendrecv, the SDP default, write no attribute; any other direction is
            // written as a valueless attribute named by its toString.
            if (direction != null && direction != MediaDirection.SENDRECV)
                attributes.add(sdpFactory.createAttribute(direction.toString(), null));

            // Writes one port (count 1), followed by the payload types in preference order.
            MediaDescription md = sdpFactory.createMediaDescription(
                type.toString(), port, 1, transport, payloadTypes);
            md.setAttributes(new Vector<>(attributes));
            return md;
        }
        catch (SdpException e)
        {
            throw new OperationFailedException("Could not write the media line",
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * @return whether SRTP media lines carry the 3GPP media security attribute
     */
    static boolean shouldAdd3GPPAttribute()
    {
        for (ProtocolProviderServiceSipImpl provider : ProtocolProviderServiceSipImpl.getAllInstances())
        {
            if (provider.is3GPPMediaSecurityEnabled())
                return true;
        }
        return false;
    }

    /**
     * @return the formats of a media line, in its order, with the far end's
     * dynamic payload types kept in the registry
     */
    public static List<MediaFormat> extractFormats(MediaDescription md,
                                                   DynamicPayloadTypeRegistry registry)
    {
        // Returns whatever formats were read before a failure, and never throws for bad SDP.
        List<MediaFormat> formats = new ArrayList<>();
        try
        {
            Vector<?> pts = md.getMedia().getMediaFormats(false);
            if (pts == null)
                return formats;
            for (Object ptObject : pts)
            {
              try
              {
                // Payload types are parsed as signed bytes, so a value above 127 or a non-number
                // throws NumberFormatException, and only that format is skipped, by the inner
                // catch.
                byte pt = Byte.parseByte(ptObject.toString());
                // The rtpmap search is skipped when the line has no rtpmap attribute at all; a
                // line whose rtpmaps are only for other types also gives null.
                String rtpmap = md.getAttribute("rtpmap") == null ? null : findAttribute(md, "rtpmap", pt);
                MediaFormat format;
                if (rtpmap != null)
                {
                    // For example, "opus/48000/2" gives encoding opus, rate 48000.0 and 2
                    // channels; "PCMU/8000" gives 1 channel; with no rate part the rate is -1.
                    String[] parts = rtpmap.split("/");
                    double rate = parts.length > 1 ? Double.parseDouble(parts[1]) : -1;
                    int channels = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
                    Map<String, String> fmtps = parseFmtp(findAttribute(md, "fmtp", pt));
                    // A telephone-event format is created without any fmtp parameters the far end
                    // sent.
                    if (MediaUtils.TELEPHONE_EVENT.equalsIgnoreCase(parts[0]))
                        fmtps = null;
                    format = formatFactory.createMediaFormat(parts[0], rate, channels, fmtps, null);
                }
                else
                {
                    // Without an rtpmap, the number alone must name a static payload type the
                    // factory knows.
                    format = formatFactory.createMediaFormat(pt);
                }
                // Formats the factory cannot create are left out silently.
                if (format == null)
                    continue;
                // Only formats without a static payload type are recorded, so the registry keeps
                // the number the far end chose for them.
                if (format.getRTPPayloadType() == MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN
                    && registry != null)
                    registry.addMapping(format, pt);
                formats.add(format);
              }
              catch (NumberFormatException e)
              {
                logger.warn("Bad format on media line: " + e.getMessage());
              }
            }
        }
        catch (SdpException | NumberFormatException e)
        {
            // A failure reading the media line itself ends the loop, and the formats read so far
            // are still returned.
            logger.warn("Bad media line: " + e.getMessage());
        }
        return formats;
    }

    /**
     * Returns, trimmed, the rest of the first attribute with the given name whose value starts
     * with the payload type and a space; for example, pt 96 and a=rtpmap:96 H264/90000 give
     * H264/90000. Attributes without a value or without a leading token are skipped.
     */
    private static String findAttribute(MediaDescription md, String name, byte pt)
        throws SdpParseException
    {
        for (Object o : md.getAttributes(false))
        {
            Attribute attribute = (Attribute) o;
            if (name.equals(attribute.getName()) && attribute.getValue() != null)
            {
                String value = attribute.getValue().trim();
                int space = value.indexOf(' ');
                if (space > 0 && value.substring(0, space).equals(String.valueOf(pt)))
                    return value.substring(space + 1).trim();
            }
        }
        return null;
    }

    /**
     * Splits on ';' and then at the first '=', trimming both sides; for example, "mode=30;
     * annexb=no" gives {mode=30, annexb=no}. Entries with no '=' or an empty name are dropped, and
     * a null fmtp gives an empty map, never null.
     */
    private static Map<String, String> parseFmtp(String fmtp)
    {
        Map<String, String> params = new HashMap<>();
        if (fmtp == null)
            return params;
        for (String param : fmtp.split(";"))
        {
            int eq = param.indexOf('=');
            if (eq > 0)
                params.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
        }
        return params;
    }

    /**
     * @return the direction of a media line (sendrecv where none is given;
     * inactive where its port is 0)
     */
    public static MediaDirection getDirection(MediaDescription md)
    {
        try
        {
            // Port 0 marks a rejected or disabled stream, so the line is INACTIVE whatever its
            // attributes say.
            if (md.getMedia().getMediaPort() == 0)
                return MediaDirection.INACTIVE;
            // The first pass looks up each direction by exact attribute name, in enum order; the
            // second pass also accepts names that differ only in case.
            for (MediaDirection direction : MediaDirection.values())
            {
                if (md.getAttribute(direction.toString()) != null)
                    return direction;
            }
            for (Object o : md.getAttributes(false))
            {
                String name = ((Attribute) o).getName();
                for (MediaDirection direction : MediaDirection.values())
                {
                    if (direction.toString().equalsIgnoreCase(name))
                        return direction;
                }
            }
        }
        catch (SdpException e)
        {
            logger.warn("Bad media line: " + e.getMessage());
        }
        // No direction attribute, or an SDP error, gives SENDRECV.
        return MediaDirection.SENDRECV;
    }

    /**
     * @return the media type of a media line, or null if it is not audio or video
     */
    public static MediaType getMediaType(MediaDescription md)
    {
        try
        {
            // An SDP error, or an IllegalArgumentException from parseString, gives null.
            return MediaType.parseString(md.getMedia().getMediaType());
        }
        catch (SdpException | IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return where the far end receives the media of a line
     */
    public static MediaStreamTarget extractDefaultTarget(MediaDescription md,
                                                         SessionDescription session)
        throws OperationFailedException
    {
        try
        {
            // A media-level c= line overrides the session-level one.
            Connection connection = md.getConnection() != null
                ? md.getConnection() : session.getConnection();
            if (connection == null)
                throw new OperationFailedException("No connection address in SDP",
                                                   OperationFailedException.ILLEGAL_ARGUMENT);
            InetAddress address = InetAddress.getByName(connection.getAddress());
            int port = md.getMedia().getMediaPort();
            // RTCP defaults to the RTP port plus one (49170 gives 49171) unless a=rtcp names a
            // port; only its first token is used, so "53020 IN IP4 ..." yields 53020.
            int rtcpPort = port + 1;
            String rtcp = md.getAttribute("rtcp");
            if (rtcp != null)
                rtcpPort = Integer.parseInt(rtcp.trim().split(" ")[0]);
            return new MediaStreamTarget(new InetSocketAddress(address, port),
                                         new InetSocketAddress(address, rtcpPort));
        }
        catch (SdpException | UnknownHostException | NumberFormatException e)
        {
            // Hosts that will not resolve and malformed rtcp ports are all reported as
            // ILLEGAL_ARGUMENT.
            throw new OperationFailedException("Bad SDP address",
                                               OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
    }
}
