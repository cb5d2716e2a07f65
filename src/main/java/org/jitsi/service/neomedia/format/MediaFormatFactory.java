package org.jitsi.service.neomedia.format;

import java.util.Map;

/**
 * Makes media formats by encoding and clock rate, or by static payload type.
 */
public interface MediaFormatFactory
{
    /**
     * The clock rate of a format whose rate is not given.
     */
    double CLOCK_RATE_NOT_SPECIFIED = -1;

    /**
     * @return the format of that encoding (and rate, or its default rate), or
     * null if it is not supported
     */
    MediaFormat createMediaFormat(String encoding, double clockRate);

    /**
     * @return the format with those format parameters, or null
     */
    MediaFormat createMediaFormat(String encoding, double clockRate, int channels,
                                  Map<String, String> formatParams,
                                  Map<String, String> advancedParams);

    /**
     * @return the format of a static payload type, or null
     */
    MediaFormat createMediaFormat(byte rtpPayloadType);
}
