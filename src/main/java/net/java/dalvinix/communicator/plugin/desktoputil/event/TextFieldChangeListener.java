package net.java.dalvinix.communicator.plugin.desktoputil.event;

/**
 * Told when the text of a text field changes.
 */
public interface TextFieldChangeListener
{
    /**
     * Text was removed from the field.
     */
    void textRemoved();

    /**
     * Text was inserted into the field.
     */
    void textInserted();
}
