package net.java.dalvinix.communicator.service.gui;

/**
 * A place in the user interface where plugin components are shown. A
 * PluginComponent is registered with the {@link #CONTAINER_ID} property set to
 * the id of the container it goes in.
 */
public class Container
{
    /**
     * The name of the service property that holds a container's id.
     */
    public static final String CONTAINER_ID = "CONTAINER_ID";

    /**
     * The main window.
     */
    public static final Container CONTAINER_HELP_MENU =
        new Container("CONTAINER_HELP_MENU");

    public static final Container CONTAINER_MAIN_WINDOW =
        new Container("CONTAINER_MAIN_WINDOW");

    private final String id;

    public Container(String id)
    {
        this.id = id;
    }

    /**
     * @return the id of this container
     */
    public String getID()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
