/*
 * Wraps a JMF Format with its RTP view. The encoding name is rewritten from the JMF form at
 * construction, the media type follows from whether the format is a VideoFormat, and the static
 * payload type is looked up once from the encoding and clock rate. Parameter maps are copied in
 * and handed out read-only, except codec settings, which callers change in place. Matching treats
 * rates and channel counts of zero or less as wildcards and compares only the parameters both
 * sides give, whereas equals demands identical parameters.
 */
package org.jitsi.impl.neomedia.format;

import java.util.*;

import javax.media.Format;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A media format over a JMF format: the RTP encoding name, clock rate,
 * channels, static payload type (if the encoding has one) and format parameters.
 */
public class MediaFormatImpl
    implements MediaFormat
{
    /**
     * JMF encodings whose RTP encoding name is not the JMF name less "/rtp".
     */
    private static final Map<String, String> JMF_TO_RTP = new HashMap<>();

    /**
     * Keys are lower case because toRtpEncoding lowercases before the lookup, so a JMF name
     * matches in any case.
     */
    static
    {
        JMF_TO_RTP.put("ulaw/rtp", "PCMU");
        JMF_TO_RTP.put("alaw/rtp", "PCMA");
        JMF_TO_RTP.put("gsm/rtp", "GSM");
        JMF_TO_RTP.put("g722/rtp", "G722");
        JMF_TO_RTP.put("dvi/rtp", "DVI4");
        JMF_TO_RTP.put("ilbc/rtp", "iLBC");
        JMF_TO_RTP.put("speex/rtp", "speex");
        JMF_TO_RTP.put("opus/rtp", "opus");
        JMF_TO_RTP.put("silk/rtp", "SILK");
        JMF_TO_RTP.put("h264/rtp", "H264");
    }

    private final Format format;

    private final MediaType mediaType;

    private final String encoding;

    private final double clockRate;

    private final int channels;

    private final byte payloadType;

    private final Map<String, String> formatParameters;

    private final Map<String, String> advancedAttributes;

    /**
     * This map is not copied, not read-only and not part of equals or hashCode;
     * getAdditionalCodecSettings hands out the map itself for callers to fill.
     */
    private final Map<String, String> codecSettings = new HashMap<>();

    /**
     * @param format the JMF format
     * @param clockRate the RTP clock rate
     * @param formatParameters the "a=fmtp" parameters, or null
     * @param advancedAttributes other SDP attributes of the format, or null
     * @return the media format
     */
    public static MediaFormatImpl createInstance(Format format, double clockRate,
                                                 Map<String, String> formatParameters,
                                                 Map<String, String> advancedAttributes)
    {
        // Always one channel; use the constructor for formats with more.
        return new MediaFormatImpl(format, clockRate, 1, formatParameters, advancedAttributes);
    }

    public MediaFormatImpl(Format format, double clockRate, int channels,
                           Map<String, String> formatParameters,
                           Map<String, String> advancedAttributes)
    {
        this.format = format;
        this.mediaType = (format instanceof VideoFormat) ? MediaType.VIDEO : MediaType.AUDIO;
        this.encoding = toRtpEncoding(format.getEncoding());
        this.clockRate = clockRate;
        this.channels = channels;
        // Copies the map so later changes to the caller's map do not alter this format; null
        // becomes an empty map.
        this.formatParameters = formatParameters == null
            ? new HashMap<>() : new HashMap<>(formatParameters);
        this.advancedAttributes = advancedAttributes == null
            ? new HashMap<>() : new HashMap<>(advancedAttributes);
        // Computed after encoding is set, since the lookup uses the converted RTP name.
        this.payloadType = MediaUtils.getStaticPayloadType(encoding, clockRate);
    }

    /**
     * @param jmfEncoding a JMF encoding such as "ULAW/rtp"
     * @return the RTP encoding name, such as "PCMU"
     */
    public static String toRtpEncoding(String jmfEncoding)
    {
        // Example: "ULAW/rtp" lowercases to "ulaw/rtp" and maps to "PCMU"; "H263/rtp" is not in
        // the table, so the suffix is cut to give "H263"; a name without "/rtp" comes back
        // unchanged, in its original case.
        String mapped = JMF_TO_RTP.get(jmfEncoding.toLowerCase(Locale.ROOT));
        if (mapped != null)
            return mapped;
        return jmfEncoding.toLowerCase(Locale.ROOT).endsWith("/rtp")
            ? jmfEncoding.substring(0, jmfEncoding.length() - 4) : jmfEncoding;
    }

    public Format getFormat()
    {
        return format;
    }

    public int getChannels()
    {
        return channels;
    }

    @Override
    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public MediaType getMediaType()
    {
        return mediaType;
    }

    @Override
    public double getClockRate()
    {
        return clockRate;
    }

    @Override
    public String getClockRateString()
    {
        // Truncates toward zero, e.g. 8000.0 gives "8000" and 44100.5 gives "44100".
        return String.valueOf((long) clockRate);
    }

    @Override
    public String getRealUsedClockRateString()
    {
        // G.722 samples at 16 kHz although RFC 3551 gives its RTP clock as 8000.
        return "G722".equalsIgnoreCase(encoding) ? "16000" : getClockRateString();
    }

    @Override
    public byte getRTPPayloadType()
    {
        return payloadType;
    }

    @Override
    public Map<String, String> getFormatParameters()
    {
        return Collections.unmodifiableMap(formatParameters);
    }

    @Override
    public Map<String, String> getAdvancedAttributes()
    {
        return Collections.unmodifiableMap(advancedAttributes);
    }

    @Override
    public Map<String, String> getAdditionalCodecSettings()
    {
        return codecSettings;
    }

    @Override
    public boolean formatParametersMatch(Map<String, String> fmtps)
    {
        // Only parameters both sides give must agree (RFC 4733 events and the
        // like are negotiated separately).
        if (fmtps == null)
            return true;
        // Example: with own {mode=30}, given {mode=20} fails, but given {annexb=no} passes because
        // this side has no annexb.
        for (Map.Entry<String, String> entry : fmtps.entrySet())
        {
            String mine = formatParameters.get(entry.getKey());
            if (mine != null && !mine.equals(entry.getValue()))
                return false;
        }
        return true;
    }

    @Override
    public boolean matches(MediaFormat other)
    {
        // A format of another class counts as one channel, since its channel count cannot be read
        // here.
        return other != null
            && matches(other.getMediaType(), other.getEncoding(), other.getClockRate(),
                       other instanceof MediaFormatImpl ? ((MediaFormatImpl) other).channels : 1,
                       other.getFormatParameters());
    }

    @Override
    public boolean matches(MediaType mediaType, String encoding, double clockRate,
                           int channels, Map<String, String> formatParameters)
    {
        // A clock rate or channel count of zero or less matches anything; the encoding compares
        // ignoring case.
        return this.mediaType == mediaType
            && this.encoding.equalsIgnoreCase(encoding)
            && (clockRate <= 0 || this.clockRate == clockRate)
            && (channels <= 0 || this.channels == channels)
            && formatParametersMatch(formatParameters);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MediaFormatImpl))
            return false;
        MediaFormatImpl other = (MediaFormatImpl) o;
        // Stricter than matches: the parameter maps must be equal, while payload type, advanced
        // attributes and codec settings are ignored.
        return encoding.equalsIgnoreCase(other.encoding) && clockRate == other.clockRate
            && channels == other.channels && mediaType == other.mediaType
            && formatParameters.equals(other.formatParameters);
    }

    @Override
    public int hashCode()
    {
        // Lowercases the encoding to agree with the case-insensitive equals; leaving out format
        // parameters still gives equal objects equal hashes.
        return Objects.hash(encoding.toLowerCase(Locale.ROOT), clockRate, channels, mediaType);
    }

    @Override
    public String toString()
    {
        // Example: opus at 48000 with two channels and {useinbandfec=1} prints "opus/48000/2
        // {useinbandfec=1}"; with one channel the count is left out.
        return encoding + "/" + getClockRateString()
            + (channels > 1 ? "/" + channels : "")
            + (formatParameters.isEmpty() ? "" : " " + formatParameters);
    }
}
