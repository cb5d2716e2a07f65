package net.java.dalvinix.communicator.service.gui;

/**
 * A place in the user interface that plugin components are added to.
 */
public class Container
{
    /**
     * The name of the service property that says which container a
     * registered plugin component goes in.
     */
    public static final String CONTAINER_ID = "CONTAINER_ID";

    /**
     * The Help menu.
     */
    public static final Container CONTAINER_HELP_MENU =
        new Container("CONTAINER_HELP_MENU");

    private final String mId;

    /**
     * @param id the container's ID
     */
    public Container(String id)
    {
        mId = id;
    }

    /**
     * @return the container's ID
     */
    public String getID()
    {
        return mId;
    }
}
