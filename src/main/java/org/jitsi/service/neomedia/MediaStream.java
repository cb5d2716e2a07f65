package org.jitsi.service.neomedia;

import java.util.Map;

import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * One RTP session with the far end: what the local device captures is sent
 * in the stream's format to the target, what arrives is played.
 */
public interface MediaStream
{
    void start();

    void stop();

    void close();

    boolean isStarted();

    void setConnector(StreamConnector connector);

    void setTarget(MediaStreamTarget target);

    MediaStreamTarget getTarget();

    void setDevice(MediaDevice device);

    MediaDevice getDevice();

    void setFormat(MediaFormat format);

    MediaFormat getFormat();

    void setDirection(MediaDirection direction);

    MediaDirection getDirection();

    void setMute(boolean mute);

    boolean isMute();

    void setName(String name);

    String getName();

    void addDynamicRTPPayloadType(byte payloadType, MediaFormat format);

    Map<Byte, MediaFormat> getDynamicRTPPayloadTypes();

    SrtpControl getSrtpControl();

    void setRTPTranslator(RTPTranslator translator);

    /**
     * @return the SSRC this stream sends with
     */
    long getLocalSourceID();

    /**
     * @return the SSRC last heard from the far end, or -1
     */
    long getRemoteSourceID();

    /**
     * @return the number of RTP packets received so far
     */
    long getPacketsReceived();

    /**
     * @return the number of RTP packets sent so far
     */
    long getPacketsSent();
}
