package net.java.dalvinix.communicator.service.systray;

/**
 * The icon of the program in the system tray and its popup messages.
 */
public interface SystrayService
{
    /**
     * Shows a popup message for the usual time.
     *
     * @param popupMessage the message
     */
    void showPopupMessage(PopupMessage popupMessage);

    /**
     * Shows a popup message.
     *
     * @param popupMessage the message
     * @param timeout how many seconds it is shown
     */
    void showPopupMessage(PopupMessage popupMessage, int timeout);
}
