package org.jitsi.impl.neomedia.device;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An audio system (the audio interface of the operating system). Listeners
 * are told when the selected capture or playback device changes, by the
 * property names {@link #PROP_CAPTURE_DEVICE} and {@link #PROP_PLAYBACK_DEVICE}.
 */
public abstract class AudioSystem
{
    public static final String PROP_CAPTURE_DEVICE = "captureDevice";

    public static final String PROP_PLAYBACK_DEVICE = "playbackDevice";

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Tells the listeners that a property changed.
     */
    protected void firePropertyChange(String property, Object oldValue, Object newValue)
    {
        changes.firePropertyChange(property, oldValue, newValue);
    }
}
