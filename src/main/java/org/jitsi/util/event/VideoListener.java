package org.jitsi.util.event;

import java.awt.Component;
import java.util.EventListener;

/**
 * Told when a visual component showing video is added or removed.
 */
public interface VideoListener
    extends EventListener
{
    void videoAdded(Component visualComponent);

    void videoRemoved(Component visualComponent);
}
