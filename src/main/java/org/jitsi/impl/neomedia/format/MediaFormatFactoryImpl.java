/*
 * Answers format requests by searching the table from MediaUtils.getAllFormats on every call, with
 * no caching. The lookups by encoding go through getSupportedMediaFormats, which filters by
 * encoding name and clock rate. The fuller overload then narrows the result by channels and builds
 * a new format with merged parameters. The lookup by payload type scans the table itself.
 */
package org.jitsi.impl.neomedia.format;

import java.util.*;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * Makes media formats from the table of formats the program knows
 * ({@link MediaUtils}).
 */
public class MediaFormatFactoryImpl
    implements MediaFormatFactory
{
    @Override
    public MediaFormat createMediaFormat(String encoding, double clockRate)
    {
        // Table order decides: the first known format of that encoding and rate wins, and null
        // means none is known.
        List<MediaFormat> formats = getSupportedMediaFormats(encoding, clockRate);
        return formats.isEmpty() ? null : formats.get(0);
    }

    @Override
    public MediaFormat createMediaFormat(String encoding, double clockRate, int channels,
                                         Map<String, String> formatParams,
                                         Map<String, String> advancedParams)
    {
        for (MediaFormat format : getSupportedMediaFormats(encoding, clockRate))
        {
            // Each match is cast to MediaFormatImpl, so the table must hold only that type; a
            // channels value of zero or less accepts any count.
            MediaFormatImpl known = (MediaFormatImpl) format;
            if (channels > 0 && known.getChannels() != channels)
                continue;
            // Caller parameters overwrite known ones of the same key, e.g. known {mode=30} with
            // given {mode=20} yields {mode=20}.
            Map<String, String> fmtps = new HashMap<>(known.getFormatParameters());
            if (formatParams != null)
                fmtps.putAll(formatParams);
            return new MediaFormatImpl(known.getFormat(), known.getClockRate(),
                                       known.getChannels(), fmtps, advancedParams);
        }
        return null;
    }

    @Override
    public MediaFormat createMediaFormat(byte rtpPayloadType)
    {
        for (MediaFormat format : MediaUtils.getAllFormats())
        {
            // A format with no static payload type never matches, so asking with
            // RTP_PAYLOAD_TYPE_UNKNOWN returns null.
            if (format.getRTPPayloadType() == rtpPayloadType
                && rtpPayloadType != MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN)
                return format;
        }
        return null;
    }

    /**
     * @param encoding the RTP encoding name
     * @param clockRate the clock rate, or {@link #CLOCK_RATE_NOT_SPECIFIED}
     * @return the known formats of that encoding (and rate)
     */
    protected List<MediaFormat> getSupportedMediaFormats(String encoding, double clockRate)
    {
        List<MediaFormat> formats = new ArrayList<>();
        for (MediaFormat format : MediaUtils.getAllFormats())
        {
            // Encoding names compare ignoring case, and a rate of zero or less matches every rate;
            // a null encoding matches nothing and gives an empty list.
            if (format.getEncoding().equalsIgnoreCase(encoding)
                && (clockRate <= 0 || format.getClockRate() == clockRate))
                formats.add(format);
        }
        return formats;
    }
}
