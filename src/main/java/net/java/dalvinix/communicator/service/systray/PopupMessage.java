package net.java.dalvinix.communicator.service.systray;

/**
 * A message shown for a while in a popup near the system tray.
 */
public class PopupMessage
{
    private final String messageTitle;

    private final String message;

    private final byte[] imageIcon;

    /**
     * @param title the title
     * @param message the text
     * @param imageIcon the icon's image bytes, or null
     */
    public PopupMessage(String title, String message, byte[] imageIcon)
    {
        this.messageTitle = title;
        this.message = message;
        this.imageIcon = imageIcon;
    }

    /**
     * @return the title
     */
    public String getMessageTitle()
    {
        return messageTitle;
    }

    /**
     * @return the text
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return the icon's image bytes, or null
     */
    public byte[] getIcon()
    {
        return imageIcon;
    }
}
