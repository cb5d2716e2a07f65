package org.jitsi.service.neomedia.format;

import java.util.Map;

import org.jitsi.service.neomedia.MediaType;

/**
 * An RTP media format: encoding, clock rate, payload type and format
 * parameters, as SDP "a=rtpmap" and "a=fmtp" lines carry them.
 */
public interface MediaFormat
{
    /**
     * The payload type of a format that has none yet.
     */
    byte RTP_PAYLOAD_TYPE_UNKNOWN = -1;

    /**
     * The lowest dynamic payload type.
     */
    byte MIN_DYNAMIC_PAYLOAD_TYPE = 96;

    /**
     * The highest dynamic payload type.
     */
    byte MAX_DYNAMIC_PAYLOAD_TYPE = 127;

    String getEncoding();

    MediaType getMediaType();

    double getClockRate();

    String getClockRateString();

    String getRealUsedClockRateString();

    byte getRTPPayloadType();

    Map<String, String> getFormatParameters();

    Map<String, String> getAdvancedAttributes();

    Map<String, String> getAdditionalCodecSettings();

    boolean formatParametersMatch(Map<String, String> fmtps);

    boolean matches(MediaFormat format);

    boolean matches(MediaType mediaType, String encoding, double clockRate, int channels,
                    Map<String, String> formatParameters);
}
