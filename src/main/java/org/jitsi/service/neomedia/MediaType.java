package org.jitsi.service.neomedia;

/**
 * The kinds of media a stream carries, named as in SDP "m=" lines.
 */
public enum MediaType
{
    AUDIO("audio"),
    VIDEO("video");

    private final String name;

    MediaType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * @param name an SDP media name such as "audio"
     * @return the media type of that name
     * @throws IllegalArgumentException if no media type has that name
     */
    public static MediaType parseString(String name)
        throws IllegalArgumentException
    {
        for (MediaType type : values())
        {
            if (type.name.equalsIgnoreCase(name))
                return type;
        }
        throw new IllegalArgumentException(name + " is not a known media type");
    }
}
