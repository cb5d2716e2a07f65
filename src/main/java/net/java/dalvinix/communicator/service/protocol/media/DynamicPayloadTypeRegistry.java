package net.java.dalvinix.communicator.service.protocol.media;

import java.util.*;

import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * The dynamic RTP payload types (96-127) of a call's media: those the far
 * end gave, kept as given, and those handed out to formats that have none;
 * telephone-event prefers 101.
 */
public class DynamicPayloadTypeRegistry
{
    private static final byte TELEPHONE_EVENT_PT = 101;

    private final Map<MediaFormat, Byte> mappings = new LinkedHashMap<>();

    /**
     * @param format a format
     * @return its payload type: its static one, the one it was given, or a free
     * dynamic one (which it keeps)
     * @throws IllegalStateException if no dynamic payload type is free
     */
    public synchronized byte obtainPayloadTypeNumber(MediaFormat format)
    {
        if (format.getRTPPayloadType() != MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN)
            return format.getRTPPayloadType();
        Byte known = findPayloadType(format);
        if (known != null)
            return known;
        byte pt = "telephone-event".equalsIgnoreCase(format.getEncoding())
            && !mappings.containsValue(TELEPHONE_EVENT_PT)
            ? TELEPHONE_EVENT_PT : nextFree();
        mappings.put(format, pt);
        return pt;
    }

    private byte nextFree()
    {
        for (int pt = MediaFormat.MIN_DYNAMIC_PAYLOAD_TYPE;
             pt <= MediaFormat.MAX_DYNAMIC_PAYLOAD_TYPE; pt++)
        {
            if (pt != TELEPHONE_EVENT_PT && !mappings.containsValue((byte) pt))
                return (byte) pt;
        }
        throw new IllegalStateException("No free dynamic payload type");
    }

    /**
     * Keeps the payload type the far end gave a format.
     */
    public synchronized void addMapping(MediaFormat format, byte payloadType)
    {
        mappings.entrySet().removeIf(e -> e.getKey().matches(format)
            || e.getValue() == payloadType);
        mappings.put(format, payloadType);
    }

    /**
     * @return the payload type given to a format, or null
     */
    public synchronized Byte findPayloadType(MediaFormat format)
    {
        for (Map.Entry<MediaFormat, Byte> entry : mappings.entrySet())
        {
            if (entry.getKey().matches(format))
                return entry.getValue();
        }
        return null;
    }

    /**
     * @return the format a dynamic payload type was given to, or null
     */
    public synchronized MediaFormat findFormat(byte payloadType)
    {
        for (Map.Entry<MediaFormat, Byte> entry : mappings.entrySet())
        {
            if (entry.getValue() == payloadType)
                return entry.getKey();
        }
        return null;
    }

    /**
     * @return the formats with their payload types
     */
    public synchronized Map<MediaFormat, Byte> getMappings()
    {
        return new LinkedHashMap<>(mappings);
    }
}
