package net.java.dalvinix.communicator.service.gui;

/**
 * A window that other bundles can show and hide through the UI service.
 */
public interface ExportedWindow
{
    /** The main window. */
    WindowID MAIN_WINDOW = new WindowID("MainWindow");

    /** The window adding a contact. */
    WindowID ADD_CONTACT_WINDOW = new WindowID("AddContactWindow");

    /**
     * Returns the identifier of the window.
     *
     * @return the identifier
     */
    WindowID getIdentifier();

    /**
     * Shows or hides the window.
     *
     * @param isVisible whether to show it
     */
    void setVisible(boolean isVisible);

    /**
     * Brings the window to the front.
     */
    void bringToFront();

    /**
     * Returns the Swing window.
     *
     * @return the window
     */
    Object getSource();
}
