package net.java.dalvinix.communicator.service.gui;

/**
 * A component that a plugin adds to a container of the user interface. It is
 * registered as a service, with the container's id in the
 * {@link Container#CONTAINER_ID} property.
 */
public interface PluginComponent
{
    /**
     * @return the name of the component
     */
    String getName();

    /**
     * @return the Swing component to show
     */
    Object getComponent();

    /**
     * @return the container the component goes in
     */
    Container getContainer();
}
