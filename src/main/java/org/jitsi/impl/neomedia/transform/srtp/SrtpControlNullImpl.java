package org.jitsi.impl.neomedia.transform.srtp;

import org.jitsi.service.neomedia.SrtpControl;
import org.jitsi.service.neomedia.event.SrtpListener;

/**
 * The SRTP control of a stream that is not secured: plain RTP.
 */
public class SrtpControlNullImpl
    implements SrtpControl
{
    private SrtpListener listener;

    @Override
    public void setSrtpListener(SrtpListener listener)
    {
        this.listener = listener;
    }

    /**
     * @return the listener set, or null
     */
    public SrtpListener getSrtpListener()
    {
        return listener;
    }

    @Override
    public boolean getSecureCommunicationStatus()
    {
        return false;
    }

    @Override
    public void cleanup()
    {
        listener = null;
    }
}
