package org.jitsi.service.neomedia;

import java.net.URI;

/**
 * An RTP header extension (RFC 5285) and the direction it is used in.
 */
public class RTPExtension
{
    private final URI uri;

    private final MediaDirection direction;

    public RTPExtension(URI uri, MediaDirection direction)
    {
        this.uri = uri;
        this.direction = direction;
    }

    public URI getURI()
    {
        return uri;
    }

    public MediaDirection getDirection()
    {
        return direction;
    }
}
