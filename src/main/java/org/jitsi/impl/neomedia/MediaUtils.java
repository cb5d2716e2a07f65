/*
 * Builds a fixed, process-wide table of media formats and a map of static RTP payload types once,
 * in the static initializer, then answers read-only lookups over them. Lookups walk the formats in
 * the order they were added, so that order decides which entry comes back first. The payload-type
 * map is keyed separately from the format table.
 */
package org.jitsi.impl.neomedia;

import java.util.*;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * The table of media formats the program knows, with their RTP encodings,
 * clock rates and static payload types (RFC 3551).
 */
public final class MediaUtils
{
    /**
     * The RFC 4733 telephone-event encoding (DTMF).
     */
    public static final String TELEPHONE_EVENT = "telephone-event";

    /**
     * Filled only by the static initializer. Its order is the search order of every lookup below.
     */
    private static final List<MediaFormat> FORMATS = new ArrayList<>();

    /**
     * Keys are the lowercase encoding, a slash and the whole-number clock rate, the same form that
     * getStaticPayloadType builds.
     */
    private static final Map<String, Byte> STATIC_PAYLOAD_TYPES = new HashMap<>();

    static
    {
        STATIC_PAYLOAD_TYPES.put("pcmu/8000", (byte) 0);
        STATIC_PAYLOAD_TYPES.put("gsm/8000", (byte) 3);
        STATIC_PAYLOAD_TYPES.put("dvi4/8000", (byte) 5);
        STATIC_PAYLOAD_TYPES.put("dvi4/16000", (byte) 6);
        STATIC_PAYLOAD_TYPES.put("pcma/8000", (byte) 8);
        STATIC_PAYLOAD_TYPES.put("g722/8000", (byte) 9);

        // Each audio entry has one channel unless a channel count is given.
        audio("ULAW/rtp", 8000);
        audio("ALAW/rtp", 8000);
        audio("g722/rtp", 8000);
        // The SILK rates run highest first, so a lookup that ignores the rate meets the 24000
        // entry first.
        audio("SILK/rtp", 24000);
        audio("SILK/rtp", 16000);
        audio("SILK/rtp", 12000);
        audio("SILK/rtp", 8000);
        audio("opus/rtp", 48000, 2);
        audio("speex/rtp", 32000);
        audio("speex/rtp", 16000);
        audio("speex/rtp", 8000);
        audio("ilbc/rtp", 8000);
        audio("gsm/rtp", 8000);
        audio("dvi/rtp", 16000);
        audio("dvi/rtp", 8000);
        audio(TELEPHONE_EVENT, 8000);
        // The video entry carries a packetization-mode format parameter. It has no key in the
        // payload-type map, so its static payload type is unknown.
        FORMATS.add(MediaFormatImpl.createInstance(
            new VideoFormat("h264/rtp"), 90000,
            Collections.singletonMap("packetization-mode", "1"), null));
    }

    private MediaUtils()
    {
    }

    private static void audio(String jmfEncoding, double clockRate)
    {
        audio(jmfEncoding, clockRate, 1);
    }

    private static void audio(String jmfEncoding, double clockRate, int channels)
    {
        // The JMF format always gets a 16-bit sample size. The same rate and channel count are
        // passed again to MediaFormatImpl.
        Format format = new AudioFormat(jmfEncoding, clockRate, 16, channels);
        FORMATS.add(new MediaFormatImpl(format, clockRate, channels, null, null));
    }

    /**
     * @return the static RTP payload type of an encoding at a rate, or
     * {@link MediaFormat#RTP_PAYLOAD_TYPE_UNKNOWN}
     */
    public static byte getStaticPayloadType(String encoding, double clockRate)
    {
        // The cast truncates the rate, so "PCMU" with 8000.0 or 8000.9 both build "pcmu/8000" and
        // give 0. A miss gives RTP_PAYLOAD_TYPE_UNKNOWN.
        Byte pt = STATIC_PAYLOAD_TYPES.get(
            encoding.toLowerCase(Locale.ROOT) + "/" + (long) clockRate);
        return pt == null ? MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN : pt;
    }

    /**
     * @return every known format
     */
    public static List<MediaFormat> getAllFormats()
    {
        // Returns a read-only view, not a copy. Writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(FORMATS);
    }

    /**
     * @param mediaType a media type
     * @return the known formats of that media type
     */
    public static MediaFormat[] getMediaFormats(MediaType mediaType)
    {
        // Builds a new array on each call, which is empty when no format has that type.
        List<MediaFormat> formats = new ArrayList<>();
        for (MediaFormat format : FORMATS)
        {
            if (format.getMediaType() == mediaType)
                formats.add(format);
        }
        return formats.toArray(new MediaFormat[0]);
    }

    /**
     * @return the known format of that encoding and rate, or null
     */
    public static MediaFormat getMediaFormat(String encoding, double clockRate)
    {
        for (MediaFormat format : FORMATS)
        {
            // A clock rate of zero or below matches any rate, so the first format of that encoding
            // in table order wins. The encoding test ignores case, and null comes back when
            // nothing matches.
            if (format.getEncoding().equalsIgnoreCase(encoding)
                && (clockRate <= 0 || format.getClockRate() == clockRate))
                return format;
        }
        return null;
    }
}
