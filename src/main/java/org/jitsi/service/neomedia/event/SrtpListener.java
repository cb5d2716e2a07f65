package org.jitsi.service.neomedia.event;

import org.jitsi.service.neomedia.MediaType;

/**
 * Told when the security of a media stream is switched on or off.
 */
public interface SrtpListener
{
    /**
     * @param mediaType the media whose stream is now secured
     * @param cipher the cipher in use
     */
    void securityTurnedOn(MediaType mediaType, String cipher);

    /**
     * @param mediaType the media whose stream is no longer secured
     */
    void securityTurnedOff(MediaType mediaType);
}
