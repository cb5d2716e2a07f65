package org.jitsi.impl.neomedia.codec;

import java.util.*;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Which media formats are enabled and in which order of preference. Each
 * format's priority is read from the global config property
 * {@code <PREFIX><encoding>/<clock rate>}: 0 disables it, a higher value
 * puts it earlier.
 */
public class EncodingConfiguration
{
    /**
     * The prefix of the priority properties.
     */
    public static final String PROP_PREFIX =
        "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.";

    /**
     * The formats that the media streams can send (the stand-in audio device
     * gives raw samples, which are coded as G.711; telephone-event carries DTMF).
     */
    private static final Set<String> CODABLE =
        new HashSet<>(Arrays.asList("pcmu", "pcma", MediaUtils.TELEPHONE_EVENT));

    private final ConfigurationService configService;

    /**
     * @param configService where the priorities are read from, or null to use
     * the formats' default priorities
     */
    public EncodingConfiguration(ConfigurationService configService)
    {
        this.configService = configService;
    }

    /**
     * @param format a format
     * @return its priority (0 = disabled)
     */
    public int getPriority(MediaFormat format)
    {
        String key = PROP_PREFIX + format.getEncoding() + "/" + format.getClockRateString();
        int defaultPriority = defaultPriority(format);
        if (configService == null || configService.global() == null)
            return defaultPriority;
        return configService.global().getInt(key, defaultPriority);
    }

    /**
     * @param format a format
     * @param priority its new priority (0 disables it)
     */
    public void setPriority(MediaFormat format, int priority)
    {
        if (configService == null || configService.global() == null)
            return;
        configService.global().setProperty(
            PROP_PREFIX + format.getEncoding() + "/" + format.getClockRateString(),
            Integer.toString(priority));
    }

    /**
     * @param mediaType a media type
     * @return the enabled formats that the streams can send, highest priority first
     */
    public MediaFormat[] getEnabledEncodings(MediaType mediaType)
    {
        List<MediaFormat> enabled = new ArrayList<>();
        for (MediaFormat format : MediaUtils.getMediaFormats(mediaType))
        {
            if (getPriority(format) > 0
                && CODABLE.contains(format.getEncoding().toLowerCase(Locale.ROOT)))
                enabled.add(format);
        }
        enabled.sort((a, b) -> Integer.compare(getPriority(b), getPriority(a)));
        return enabled.toArray(new MediaFormat[0]);
    }

    private static int defaultPriority(MediaFormat format)
    {
        switch (format.getEncoding().toLowerCase(Locale.ROOT))
        {
        case "pcma":
            return 16;
        case "pcmu":
            return 15;
        case MediaUtils.TELEPHONE_EVENT:
            return 14;
        default:
            return 0;
        }
    }
}
