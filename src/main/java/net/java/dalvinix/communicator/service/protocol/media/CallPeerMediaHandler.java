package net.java.dalvinix.communicator.service.protocol.media;

import java.net.InetAddress;
import java.util.*;

import net.java.dalvinix.communicator.service.analytics.*;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.QualityControlImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.event.SrtpListener;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * The media of one call peer: its streams, the formats agreed, hold and
 * mute, and the analytics of a failed call.
 *
 * @param <T> the call peer type
 */
public abstract class CallPeerMediaHandler<T extends MediaAwareCallPeer<?, ?, ?>>
{
    private static final Logger logger = Logger.getLogger(CallPeerMediaHandler.class);

    private static final String TELEPHONE_EVENT = "telephone-event";

    /**
     * The global config property holding the subscriber's number, sent as
     * the analytics marker of a failed call.
     */
    private static final String PROP_SUBSCRIBER_DN =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    private final T peer;

    private final SrtpListener srtpListener;

    private final MediaHandler mediaHandler = new MediaHandler();

    private final DynamicPayloadTypeRegistry dynamicPayloadTypes = new DynamicPayloadTypeRegistry();

    private boolean locallyOnHold;

    private boolean mute;

    private QualityControl qualityControl;

    protected CallPeerMediaHandler(T peer, SrtpListener srtpListener)
    {
        this.peer = peer;
        this.srtpListener = srtpListener;
    }

    public T getPeer()
    {
        return peer;
    }

    public SrtpListener getSrtpListener()
    {
        return srtpListener;
    }

    /**
     * @return the transport manager holding the sockets of the streams
     */
    protected abstract TransportManager<T> getTransportManager();

    public DynamicPayloadTypeRegistry getDynamicPayloadTypes()
    {
        return dynamicPayloadTypes;
    }

    public MediaHandler getMediaHandler()
    {
        return mediaHandler;
    }

    /**
     * @return the stream of a media type, or null
     */
    public MediaStream getStream(MediaType mediaType)
    {
        return mediaHandler.getStream(mediaType);
    }

    /**
     * Creates or reconfigures the stream of a media type.
     */
    protected MediaStream initStream(StreamConnector connector,
                                     org.jitsi.service.neomedia.device.MediaDevice device,
                                     MediaFormat format, MediaStreamTarget target,
                                     MediaDirection direction,
                                     List<RTPExtension> rtpExtensions, boolean masterStream)
        throws OperationFailedException
    {
        MediaStream stream = mediaHandler.initStream(this, connector, device, format, target,
            locallyOnHold ? holdDirection(direction) : direction, rtpExtensions, masterStream);
        stream.setMute(mute);
        return stream;
    }

    /**
     * Starts the streams not yet started.
     */
    public void start()
    {
        for (MediaType type : MediaType.values())
        {
            MediaStream stream = getStream(type);
            if (stream != null && !stream.isStarted() && stream.getTarget() != null)
                stream.start();
        }
    }

    /**
     * Closes the streams and their sockets.
     */
    public void close()
    {
        for (MediaType type : MediaType.values())
            mediaHandler.closeStream(this, type);
        TransportManager<T> transportManager = getTransportManager();
        if (transportManager != null)
            transportManager.close();
    }

    /**
     * Puts the streams on hold (they only receive, at most) or takes them off.
     */
    public void setLocallyOnHold(boolean onHold)
    {
        this.locallyOnHold = onHold;
        for (MediaType type : MediaType.values())
        {
            MediaStream stream = getStream(type);
            if (stream != null)
            {
                MediaDirection direction = stream.getDirection();
                stream.setDirection(onHold ? holdDirection(direction)
                                           : direction.or(MediaDirection.SENDONLY));
            }
        }
    }

    private static MediaDirection holdDirection(MediaDirection direction)
    {
        return direction.and(MediaDirection.SENDONLY);
    }

    public boolean isLocallyOnHold()
    {
        return locallyOnHold;
    }

    /**
     * Mutes or unmutes what is sent.
     */
    public void setMute(boolean mute)
    {
        this.mute = mute;
        MediaStream audio = getStream(MediaType.AUDIO);
        if (audio != null)
            audio.setMute(mute);
    }

    public boolean isMute()
    {
        return mute;
    }

    /**
     * Picks the formats to answer with: the first format of the far end's
     * list that is also supported here, then telephone-event if both support
     * it. With no other format in common the answer is empty (telephone-event
     * alone carries no call).
     *
     * @param remoteFormats the far end's formats, in its order of preference
     * @param localFormats the formats supported here
     * @return the formats to answer with
     */
    public List<MediaFormat> intersectFormats(List<MediaFormat> remoteFormats,
                                              List<MediaFormat> localFormats)
    {
        List<MediaFormat> result = new ArrayList<>();
        MediaFormat telephoneEvent = null;
        for (MediaFormat remote : remoteFormats)
        {
            MediaFormat local = findMatch(remote, localFormats);
            if (local == null)
                continue;
            if (TELEPHONE_EVENT.equalsIgnoreCase(remote.getEncoding()))
            {
                if (telephoneEvent == null)
                    telephoneEvent = remote;
            }
            else if (result.isEmpty())
            {
                result.add(remote);
            }
        }
        if (!result.isEmpty() && telephoneEvent != null)
            result.add(telephoneEvent);
        return result;
    }

    private static MediaFormat findMatch(MediaFormat remote, List<MediaFormat> localFormats)
    {
        for (MediaFormat local : localFormats)
        {
            if (local.matches(remote))
                return local;
        }
        return null;
    }

    /**
     * Raises the call-failed analytic: the reason, and the network the call
     * went over (wifi or not and its SSID, plain for the SAS copy and hashed
     * for the other).
     *
     * @param reason why the call failed
     * @param reasonCode the SIP or internal code
     */
    public void callFailed(String reason, int reasonCode)
    {
        logger.warn("Call failed: " + reason + " (" + reasonCode + ")");
        AnalyticsService analytics = ProtocolMediaActivator.getAnalyticsService();
        if (analytics == null)
            return;

        InetAddress localHost = null;
        TransportManager<T> transportManager = getTransportManager();
        if (transportManager != null)
            localHost = transportManager.getLastUsedLocalHost();

        boolean wifi = false;
        String ssid = null;
        NetworkAddressManagerService network
            = ProtocolMediaActivator.getNetworkAddressManagerService();
        if (network != null && localHost != null)
        {
            wifi = network.isAddressWifi(localHost);
            ssid = wifi ? network.getSSID(localHost) : null;
        }

        List<AnalyticsParameter> forCP = new ArrayList<>();
        List<AnalyticsParameter> forMSW = new ArrayList<>();
        for (List<AnalyticsParameter> params : Arrays.asList(forCP, forMSW))
        {
            params.add(new AnalyticsParameterSimple("reason", String.valueOf(reason)));
            params.add(new AnalyticsParameterSimple("code", String.valueOf(reasonCode)));
        }
        forCP.add(networkInfo(wifi, ssid, localHost == null ? null : localHost.getHostAddress()));
        forMSW.add(networkInfo(wifi, ssid == null ? null : Hasher.hashPII(ssid), null));

        ConfigurationService config = ProtocolMediaActivator.getConfigurationService();
        String dn = config == null ? "" : config.global().getString(PROP_SUBSCRIBER_DN, "");
        analytics.onEvent(AnalyticsEventType.CALL_FAILED,
                          new ArrayList<>(forCP), new ArrayList<>(forMSW),
                          new int[] {0}, new String[] {dn});
    }

    private static AnalyticsParameter networkInfo(boolean wifi, String ssid, String address)
    {
        List<AnalyticsParameter> values = new ArrayList<>();
        values.add(new AnalyticsParameterSimple("wifi", String.valueOf(wifi)));
        if (ssid != null)
            values.add(new AnalyticsParameterSimple("ssid", ssid));
        if (address != null)
            values.add(new AnalyticsParameterSimple("ip", address));
        return new AnalyticsParameterComplex("nwi", values);
    }

    /**
     * Throws an OperationFailedException (logged first).
     */
    protected void throwOperationFailedException(String message, int errorCode, Throwable cause)
        throws OperationFailedException
    {
        logger.error(message, cause);
        throw new OperationFailedException(message, errorCode, cause);
    }

    /**
     * Switches the video quality control on or off.
     */
    public void setSupportQualityControls(boolean supported)
    {
        if (supported)
        {
            if (qualityControl == null)
                qualityControl = new QualityControlImpl();
        }
        else
        {
            qualityControl = null;
        }
    }

    /**
     * @return the video quality control, or null where it is off
     */
    public QualityControl getQualityControl()
    {
        return qualityControl;
    }
}
