package net.java.dalvinix.communicator.service.gui;

/**
 * The settings window, holding the configuration forms.
 */
public interface ConfigurationContainer
{
    /**
     * Shows or hides the window.
     *
     * @param isVisible whether to show it
     */
    void setVisible(boolean isVisible);

    /**
     * Selects the form of a title.
     *
     * @param title the title of the form
     */
    void setSelected(String title);

    /**
     * Shows the window on the form of a title, in front.
     *
     * @param title the title of the form
     */
    void bringToFront(String title);
}
