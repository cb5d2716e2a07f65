package org.jitsi.impl.neomedia;

import org.jitsi.service.neomedia.QualityControl;
import org.jitsi.service.neomedia.QualityPreset;

/**
 * Keeps the video quality presets of a call: the most the far end may send
 * (never above its own maximum) and the quality asked of it.
 */
public class QualityControlImpl
    implements QualityControl
{
    private QualityPreset remoteSendMaxPreset;

    private QualityPreset preferredSendPreset;

    @Override
    public QualityPreset getRemoteReceivePreset()
    {
        return preferredSendPreset;
    }

    @Override
    public QualityPreset getRemoteSendMinPreset()
    {
        return null;
    }

    @Override
    public QualityPreset getRemoteSendMaxPreset()
    {
        return remoteSendMaxPreset;
    }

    @Override
    public void setRemoteSendMaxPreset(QualityPreset preset)
    {
        this.remoteSendMaxPreset = preset;
    }

    @Override
    public void setPreferredRemoteSendMaxPreset(QualityPreset preset)
    {
        // The preferred quality is what is asked for; the maximum stays as
        // the far end gave it.
        if (remoteSendMaxPreset == null || preset == null
            || preset.compareTo(remoteSendMaxPreset) <= 0)
            this.preferredSendPreset = preset;
        else
            this.preferredSendPreset = remoteSendMaxPreset;
    }
}
