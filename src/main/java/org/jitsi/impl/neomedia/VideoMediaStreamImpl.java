/*
 * Adds video state to MediaStreamImpl: a lock-guarded list of video listeners, and one
 * QualityControlImpl made with the stream and returned for its whole life.
 */
package org.jitsi.impl.neomedia;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.util.event.VideoListener;

/**
 * A video stream. The build drives no camera and renders nothing, so it only
 * keeps its listeners and its quality control.
 */
public class VideoMediaStreamImpl
    extends MediaStreamImpl
    implements VideoMediaStream
{
    /**
     * Serves as its own lock, and every access to it happens inside synchronized.
     */
    private final List<VideoListener> videoListeners = new ArrayList<>();

    private final QualityControl qualityControl = new QualityControlImpl();

    public VideoMediaStreamImpl(StreamConnector connector, MediaDevice device,
                                SrtpControl srtpControl)
    {
        super(connector, device, srtpControl);
    }

    @Override
    public void addVideoListener(VideoListener listener)
    {
        synchronized (videoListeners)
        {
            // The contains check stops duplicates, so each listener is called once per event.
            if (!videoListeners.contains(listener))
                videoListeners.add(listener);
        }
    }

    @Override
    public void removeVideoListener(VideoListener listener)
    {
        synchronized (videoListeners)
        {
            videoListeners.remove(listener);
        }
    }

    /**
     * Tells the listeners a visual component was removed.
     */
    protected void fireVideoRemoved(Component component)
    {
        List<VideoListener> listeners;
        synchronized (videoListeners)
        {
            // Copying under the lock and calling outside it lets a listener add or remove
            // listeners during the callback without a ConcurrentModificationException.
            listeners = new ArrayList<>(videoListeners);
        }
        for (VideoListener listener : listeners)
            listener.videoRemoved(component);
    }

    @Override
    public QualityControl getQualityControl()
    {
        return qualityControl;
    }
}
