package net.java.dalvinix.communicator.service.gui;

/**
 * The places of the GUI where plugin components can go. A plugin registers
 * its {@link PluginComponent} with the service property
 * {@link #CONTAINER_ID} set to the ID of its container.
 */
public class Container
{
    /** The service property holding the ID of a component's container. */
    public static final String CONTAINER_ID = "CONTAINER_ID";

    /** The main window. */
    public static final Container CONTAINER_MAIN_WINDOW
        = new Container("MAIN_WINDOW");

    /** The main tool bar. */
    public static final Container CONTAINER_MAIN_TOOL_BAR
        = new Container("MAIN_TOOL_BAR");

    /** The area under the account status. */
    public static final Container CONTAINER_ACCOUNT_SOUTH
        = new Container("ACCOUNT_SOUTH");

    /** The File menu. */
    public static final Container CONTAINER_FILE_MENU
        = new Container("FILE_MENU");

    /** The Tools menu. */
    public static final Container CONTAINER_TOOLS_MENU
        = new Container("TOOLS_MENU");

    /** The Help menu. */
    public static final Container CONTAINER_HELP_MENU
        = new Container("HELP_MENU");

    /** The right-click menu of a contact. */
    public static final Container CONTAINER_CONTACT_RIGHT_BUTTON_MENU
        = new Container("CONTACT_RIGHT_BUTTON_MENU");

    /** The ID of the container. */
    private final String containerName;

    /**
     * Creates a container.
     *
     * @param containerName the ID of the container
     */
    public Container(String containerName)
    {
        this.containerName = containerName;
    }

    /**
     * Returns the ID of the container.
     *
     * @return the ID
     */
    public String getID()
    {
        return containerName;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Container
            && containerName.equals(((Container) obj).containerName);
    }

    @Override
    public int hashCode()
    {
        return containerName.hashCode();
    }

    @Override
    public String toString()
    {
        return containerName;
    }
}
