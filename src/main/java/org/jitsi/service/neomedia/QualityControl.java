package org.jitsi.service.neomedia;

/**
 * The video quality a call sends and asks the far end to send.
 */
public interface QualityControl
{
    QualityPreset getRemoteReceivePreset();

    QualityPreset getRemoteSendMinPreset();

    QualityPreset getRemoteSendMaxPreset();

    void setRemoteSendMaxPreset(QualityPreset preset);

    void setPreferredRemoteSendMaxPreset(QualityPreset preset);
}
