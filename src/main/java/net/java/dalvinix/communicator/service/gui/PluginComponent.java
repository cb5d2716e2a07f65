package net.java.dalvinix.communicator.service.gui;

/**
 * A component a plugin adds to a container of the user interface.
 */
public interface PluginComponent
{
    /**
     * @return the component's name
     */
    String getName();

    /**
     * @return the Swing component to add
     */
    Object getComponent();

    /**
     * @return the container the component goes in
     */
    Container getContainer();

    /**
     * @return the component's position in its container, -1 for the end
     */
    int getPositionIndex();
}
