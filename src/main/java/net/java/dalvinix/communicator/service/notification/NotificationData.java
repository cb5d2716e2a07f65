package net.java.dalvinix.communicator.service.notification;

import java.util.*;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A notification being shown: its event type, title, message, icon and
 * extra data.
 */
public class NotificationData
{
    private final String eventType;

    private final String title;

    private final String message;

    private final BufferedImageFuture icon;

    private final Map<String, Object> extras;

    /**
     * Creates a notification.
     *
     * @param eventType the event type
     * @param title the title
     * @param message the message
     * @param icon the icon, may be null
     * @param extras the extra data, may be null
     */
    public NotificationData(String eventType, String title, String message,
                            BufferedImageFuture icon, Map<String, Object> extras)
    {
        this.eventType = eventType;
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.extras = extras == null ? new HashMap<>() : new HashMap<>(extras);
    }

    /**
     * Returns the event type.
     *
     * @return the event type
     */
    public String getEventType()
    {
        return eventType;
    }

    /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the message.
     *
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Returns the icon.
     *
     * @return the icon, may be null
     */
    public BufferedImageFuture getIcon()
    {
        return icon;
    }

    /**
     * Returns an extra datum.
     *
     * @param key the key
     * @return the datum, or null
     */
    public Object getExtra(String key)
    {
        return extras.get(key);
    }

    /**
     * Returns the extra data.
     *
     * @return the extra data
     */
    public Map<String, Object> getExtras()
    {
        return Collections.unmodifiableMap(extras);
    }
}
