package net.java.dalvinix.communicator.service.gui;

/**
 * A form of the settings window.
 */
public interface ConfigurationForm
{
    /**
     * Returns the title of the form.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Returns the Swing component of the form.
     *
     * @return the component
     */
    Object getForm();
}
