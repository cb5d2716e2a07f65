package net.java.dalvinix.communicator.impl.protocol.sip;

import mockit.Mock;
import mockit.MockUp;

import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.codec.EncodingConfiguration;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Fakes the codec priorities of the media service (and of the devices made
 * beside it) for the current test, as the mocked configuration answers none:
 * every format the media streams can code is enabled, at one priority.
 */
public class MediaServiceImplExpectations
    extends MockUp<EncodingConfiguration>
{
    /**
     * @param mediaService the media service of the test; its codec priorities
     * are faked with those of every other encoding configuration
     */
    public MediaServiceImplExpectations(MediaServiceImpl mediaService)
    {
    }

    @Mock
    public int getPriority(MediaFormat format)
    {
        return 1;
    }
}
